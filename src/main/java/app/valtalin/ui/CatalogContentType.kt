/*
 * Answers the per-index content-type query for a grid over items.
 */
package app.valtalin.ui

// Every cell shares the null content type; the lookup only checks the index.
private class CatalogContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An out-of-range i throws here instead of returning null.
        items[i]
        return null
    }
}
