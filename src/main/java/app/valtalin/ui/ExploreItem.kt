/*
 * Draws a chip for the Group at index i, tied to the shared group-name state: it is selected when
 * the name matches and sets the name on click.
 */
package app.valtalin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.valtalin.data.Group

internal class ExploreItem(
    private val items: List<Group>,
    private val groupState: MutableState<String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val g = items[i]
        // For "A/B" the label reads "A › B", but the state stores and compares the raw name.
        Chip(
            g.name.replace("/", " › "),
            selected = groupState.value == g.name,
            onClick = { groupState.value = g.name },
        )
    }
}
