/*
 * Draws the "Tudo" chip, which is selected while the shared group state is empty; clicking it
 * resets that state to the empty string.
 */
package app.valtalin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ExploreAllChip(
    private val groupState: MutableState<String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Reading value during composition makes the chip recompose whenever the group changes.
        val group = groupState.value
        Chip("Tudo", selected = group == "", onClick = {
            groupState.value = ""
        })
    }
}
