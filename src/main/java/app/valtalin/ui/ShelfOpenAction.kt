/*
 * Binds one item to onOpen so PosterCard gets a parameterless open action.
 */
package app.valtalin.ui

import app.valtalin.data.Item

/** onOpen preso a um item. */
internal class ShelfOpenAction(
    private val onOpen: (Item) -> Unit,
    private val item: Item,
) : () -> Unit {
    override fun invoke() = onOpen.invoke(item)
}
