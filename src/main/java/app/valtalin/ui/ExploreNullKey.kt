/*
 * A single shared function that maps any argument to null.
 */
package app.valtalin.ui

private object ExploreNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
