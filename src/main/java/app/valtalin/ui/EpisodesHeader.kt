/*
 * Renders the section title shown above the episode list as a lazy list item.
 */
package app.valtalin.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class EpisodesHeader(
    val gutter: Int,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The gutter sets only the start inset; the end inset is zero and the vertical padding is
        // fixed at 18 and 8 dp.
        Text(
            "Episódios",
            Modifier.padding(start = gutter.dp, end = 0.dp, top = 18.dp, bottom = 8.dp),
            color = C.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
