/*
 * Binds one item to the shelf's onFocus callback, giving PosterCard a parameterless focus action.
 */
package app.valtalin.ui

import app.valtalin.data.Item

/** onFocus preso a um item (lembrado por item no laço da Shelf). */
internal class ShelfFocusAction(
    private val onFocus: (Item) -> Unit,
    private val item: Item,
) : () -> Unit {
    override fun invoke() = onFocus.invoke(item)
}
