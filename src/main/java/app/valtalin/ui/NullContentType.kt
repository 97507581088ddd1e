/*
 * Puts every list item in one shared content type.
 */
package app.valtalin.ui

// Default content type for list items: always null.
object NullContentType : Function1<Any?, Void?> {
    override operator fun invoke(item: Any?): Void? = null
}
