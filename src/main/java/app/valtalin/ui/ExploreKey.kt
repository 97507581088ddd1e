/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package app.valtalin.ui

private class ExploreKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key.invoke(items[i])
    }
}
