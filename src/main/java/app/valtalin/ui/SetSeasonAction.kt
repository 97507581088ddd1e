/*
 * Click handler that makes the stored index the selected season.
 */
package app.valtalin.ui

import androidx.compose.runtime.MutableIntState

class SetSeasonAction(
    val index: Int,
    val season: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        season.intValue = index
    }
}
