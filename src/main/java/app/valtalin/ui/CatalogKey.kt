/*
 * Adapts a two-argument key function to the index-based key lookup over items.
 */
package app.valtalin.ui

private class CatalogKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key.invoke(i, items[i])
    }
}
