/*
 * Turns a per-item content-type function into a lookup by index; an out-of-range index throws.
 */
package app.valtalin.ui

class ItemContentTypeLookup(
    private val contentType: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
