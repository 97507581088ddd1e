/*
 * Draws a blank card for a carousel slot: a box of the given width in dp with a 2:3 aspect ratio,
 * clipped to posterShape and filled with C.surface.
 */
package app.valtalin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** Cartão vazio da prateleira enquanto os itens não chegam. */
internal class ShelfPosterPlaceholder(
    private val cardWidth: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // A width of 150 gives a 150 by 225 dp box, and the index is ignored, so every slot looks
        // the same.
        Box(
            Modifier.width(cardWidth.dp).aspectRatio(2f / 3f)
                .clip(posterShape)
                .background(C.surface)
        )
    }
}
