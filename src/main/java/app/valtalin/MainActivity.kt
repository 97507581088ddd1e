/*
 * The activity checks once, at creation, whether the device is in television UI mode. It passes
 * that flag, the theme and an exit callback to the Compose root.
 */
package app.valtalin

import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import app.valtalin.ui.AppRoot
import app.valtalin.ui.ValtaLinTheme
import app.valtalin.ui.LocalIsTv

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val modeMgr = getSystemService(UI_MODE_SERVICE) as UiModeManager
        // This is read only in onCreate, so every composable sees the same value for the
        // activity's lifetime.
        val isTv = modeMgr.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        setContent {
            CompositionLocalProvider(LocalIsTv provides isTv) {
                ValtaLinTheme {
                    AppRoot(exit = { finish() })
                }
            }
        }
    }
}
