/*
 * Disposer that shows the system bars again when its effect leaves composition; with a null
 * controller it does nothing.
 */
package app.valtalin.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class RestoreSystemBars(private val ctl: WindowInsetsControllerCompat?) : DisposableEffectResult {
    override fun dispose() {
        ctl?.show(WindowInsetsCompat.Type.systemBars())
    }
}
