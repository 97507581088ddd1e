/*
 * A callable that stores the given item in the shared focused state, replacing the previous one.
 */
package app.valtalin.ui

import androidx.compose.runtime.MutableState
import app.valtalin.data.Item

internal class FocusItemHandler(private val focused: MutableState<Item?>) : Function1<Item, Unit> {
    override operator fun invoke(item: Item) {
        focused.value = item
    }
}
