/*
 * Checks the update notice on a phone: a signed-in start shows the newer release's version, size
 * and notes, the download button opens the server's /baixar page in an ACTION_VIEW intent and
 * closes the notice, and on the next launch the notice returns and Depois closes it without
 * starting anything.
 */
package app.valtalin

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A newer release on the server. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {
    @Test fun newerReleaseOnThePhone() {
        launchSignedIn()
        waitFor("Nova versão disponível")
        waitFor("A versão 1.5 está disponível. (18 MB)")
        waitFor("Perfis com avatar, continuar assistindo em séries e correções no player.")
        tap("Baixar nova versão")
        // Takes the intent Robolectric recorded when the app started an activity.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://${server.address}/baixar", opened.dataString)
        until { gone("Nova versão disponível") }
        // Next start: "Depois" just closes it.
        scenario!!.close()
        launch()
        tap("Depois")
        until { gone("Nova versão disponível") }
        // Null means Depois started nothing, since the earlier intent was already taken above.
        assertTrue(shadowOf(app).nextStartedActivity == null)
    }
}
