/*
 * Draws the hero slot of a lazy list, picking its item from the constructor's flag and state on
 * each composition.
 */
package app.valtalin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.valtalin.data.Item

// On TV the focused item replaces the featured one; without either, a placeholder keeps the hero's height.
internal class HomeFeaturedItem(
    private val tv: Boolean,
    private val featured: Item?,
    private val s: AppState,
    private val gutter: Int,
    private val focused: MutableState<Item?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The elvis is inside the TV branch, so only TV falls back from focused to featured;
        // elsewhere a set focused value is ignored. Reading focused.value recomposes the slot when
        // focus moves.
        val feat = if (tv) focused.value ?: featured else featured
        // With no item, the empty Box is 300dp tall on TV and 220dp elsewhere.
        if (feat != null) Hero(s, feat, gutter, tv = tv)
        else Box(Modifier.fillMaxWidth().height(if (tv) 300.dp else 220.dp))
    }
}
