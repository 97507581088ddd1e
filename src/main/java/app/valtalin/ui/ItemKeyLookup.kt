/*
 * Turns a per-item key function into a lookup by list index.
 */
package app.valtalin.ui

class ItemKeyLookup(private val key: Function1<Any, Any>, private val items: List<Any>) :
    Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
