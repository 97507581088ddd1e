/*
 * Packages the detail screen's inputs into one object that can be passed wherever a LazyListScope
 * builder function is expected, so the list content is built by calling it with a scope.
 */
package app.valtalin.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.valtalin.data.Item
import app.valtalin.data.Progress
import app.valtalin.data.Season

class DetailLazyListContent(
    val item: Item,
    val edge: Int,
    val state: AppState,
    val progress: Progress?,
    val isTv: Boolean,
    val seasons: MutableState<List<Season>?>,
    val err: MutableState<String?>,
    val season: MutableIntState,
) : Function1<LazyListScope, Unit> {
    /**
     * Forwards every stored value unchanged to detailLazyListContent on the given scope.
     */
    override fun invoke(scope: LazyListScope) {
        scope.detailLazyListContent(
            item = item,
            edge = edge,
            state = state,
            progress = progress,
            isTv = isTv,
            seasons = seasons,
            err = err,
            season = season,
        )
    }
}
