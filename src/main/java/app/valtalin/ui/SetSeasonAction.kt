/*
 * Click handler that makes the stored index the selected season.
 */
package app.valtalin.ui

class SetSeasonAction(
    val index: Int,
    val season: androidx.compose.runtime.MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        season.intValue = index
    }
}
