/*
 * Runs one cast session from start to end. A film plays on the phone and is paused. Then a Cast
 * route is added to MediaRouter while the cast dialog is already searching, so the dialog has to
 * list a route that shows up late. Choosing the route moves playback to the TV, and stopping the
 * cast ends it there.
 */
package app.valtalin

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Casting to a TV (a Chromecast route added to the mediarouter stand-in). */
@RunWith(RobolectricTestRunner::class)
class CastTest : AppTest() {
    @Test fun castAndBack() {
        // castable refuses loopback hosts (see RulesTest.castRules), so the media address must be
        // one a TV could reach before casting is offered.
        serveOnHostName()
        launchSignedIn()
        open("Rio de Vidro")
        tap("Assistir")
        play { gone("Preparando Rio de Vidro") }
        pause()
        rule.onNode(hasContentDescription("Transmitir para a TV")).performClick()
        waitFor("Procurando Chromecast na mesma rede Wi-Fi…")
        val category = CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
        MediaRouter.getInstance(app).addRoute("TV da Sala", "Chromecast", category)
        tap("TV da Sala")
        waitFor("Tocando em TV da Sala")
        rule.onNode(hasContentDescription("Transmitir para a TV")).performClick()
        waitFor("Transmitindo para TV da Sala")
        tap("Parar transmissão")
        until { gone("Tocando em TV da Sala") }
    }
}
