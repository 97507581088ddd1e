/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package app.valtalin.ui

private class ExploreContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType.invoke(items[i])
    }
}
