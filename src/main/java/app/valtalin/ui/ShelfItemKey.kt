/*
 * Turns a key function of index and item into a per-index key lookup over items.
 */
package app.valtalin.ui

import app.valtalin.data.Item

/** key() da LazyRow da prateleira: chave pelo índice e pelo item. */
class ShelfItemKey(
    private val key: (Int, Item) -> Any,
    private val items: List<Item>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
