/*
 * A callable that navigates through s to an item's detail screen.
 */
package app.valtalin.ui

import app.valtalin.data.Item

internal class OpenDetailHandler(private val s: AppState) : Function1<Item, Unit> {
    override operator fun invoke(item: Item) {
        s.go(Screen.Detail(item))
    }
}
