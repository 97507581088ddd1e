/*
 * Turns a key function of index and item into a per-index key lookup over items.
 */
package app.valtalin.ui

import app.valtalin.data.Item

/** Closure de key() para la lazy row: clave según índice e ítem */
class ShelfItemKey(
    private val key: (Int, Item) -> Any,
    private val items: List<Item>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
