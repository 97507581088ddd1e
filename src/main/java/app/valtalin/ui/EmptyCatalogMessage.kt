/*
 * Placeholder text item for the home list, padded by the gutter on every side.
 */
package app.valtalin.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class EmptyCatalogMessage(private val s: AppState, private val gutter: Int) {
    @Composable
    fun LazyItemScope.Content() {
        // While the catalog loads, the text says so. Once catalogReady is true, it says this
        // profile has nothing to watch yet.
        Text(
            if (s.catalogReady) "Nada para assistir neste perfil ainda." else "Carregando o catálogo…",
            modifier = Modifier.padding(gutter.dp),
            color = C.ink3,
        )
    }
}
