/*
 * Builds the resume shelf on the home list from saved progress entries, showing each entry's item
 * as a card.
 */
package app.valtalin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.valtalin.data.Item
import app.valtalin.data.Progress

internal class ContinueWatchingShelf(
    private val cont: List<Progress>,
    private val gutter: Int,
    private val card: Int,
    private val s: AppState,
    private val focused: MutableState<Item?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Progress is looked up by address through s on every call, not read from cont. This way
        // the bar and the click both use current progress instead of the list's snapshot.
        Shelf(
            "Continuar assistindo", cont.map { it.item }, gutter, card,
            progressOf = { s.progressOf(it.address) },
            onFocus = { focused.value = it },
            onOpen = {
                // Resume where the user stopped, otherwise open the detail page.
                val progress = s.progressOf(it.address)
                if (progress != null) s.resume(progress) else s.go(Screen.Detail(it))
            },
        )
    }
}
