/*
 * Shows a lazy list row saying episodes are still loading, inset horizontally by the gutter.
 */
package app.valtalin.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class EpisodesLoading(
    val gutter: Int,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text("Carregando episódios…", Modifier.padding(horizontal = gutter.dp), color = C.ink3)
    }
}
