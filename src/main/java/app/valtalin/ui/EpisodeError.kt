/*
 * Shows a lazy list row saying episodes failed to load, with the stored error text appended.
 */
package app.valtalin.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class EpisodeError(
    val gutter: Int,
    val err: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reads err.value during composition, so a null value appears as the text null.
        Text(
            "Não deu para carregar os episódios: ${err.value}",
            Modifier.padding(horizontal = gutter.dp),
            color = C.ink2,
        )
    }
}
