/*
 * Gives every row index a null content type, though reading items[index] still throws for an
 * out-of-range index.
 */
package app.valtalin.ui

import app.valtalin.data.Item

/** contentType() da LazyRow da prateleira: sem tipo de conteúdo. */
class ShelfContentType(
    private val items: List<Item>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
