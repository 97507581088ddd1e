/*
 * Lists every destination the app can show, with each variant carrying the arguments its screen
 * needs. Object variants take no arguments.
 */
package app.valtalin.ui

import app.valtalin.data.Item
import app.valtalin.data.Profile

/**
 * Because Screen is sealed, a when over it must handle every variant, so adding one forces each
 * such when to be updated.
 */
sealed interface Screen {
    data object Boot : Screen
    data object Home : Screen
    data object Search : Screen
    data class Explore(val group: String? = null) : Screen
    data class Detail(val item: Item) : Screen
    data object Login : Screen
    data class Profiles(val note: String = "", val focus: String? = null) : Screen
    data class ProfileEdit(val profile: Profile?) : Screen
    data object Renew : Screen
    data class Player(val req: PlayReq) : Screen
    data class Setup(val msg: String = "") : Screen
}
