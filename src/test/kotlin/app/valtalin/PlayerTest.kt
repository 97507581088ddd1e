package app.valtalin

import android.os.Looper
import android.view.View
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import java.time.Duration
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Watching, with progress saved and the next episode; the server's refusals. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTest() {
    private fun progress(profile: String = "p-ana") = server.users.getValue("ana").prefsOf(profile).progress

    private fun position(profile: String = "p-ana") =
        progress(profile).firstOrNull()?.get("position")?.jsonPrimitive?.content?.toDouble() ?: 0.0

    /** The player that the screen's PlayerView shows. */
    private fun shown(): Player? {
        var player: Player? = null
        scenario!!.onActivity { a ->
            val frame = a.findViewById<View>(androidx.media3.ui.R.id.exo_content_frame)
            player = generateSequence(frame) { it.parent as? View }.filterIsInstance<PlayerView>().first().player
        }
        return player
    }

    @Test fun watchMovie() {
        // Long enough not to end while the clock runs below (under Robolectric it plays as fast as it loads).
        server.mediaSeconds = 3600
        launchSignedIn()
        open("Rio de Vidro")
        tap("Assistir")
        waitFor("Preparando Rio de Vidro")
        play { gone("Preparando Rio de Vidro") }
        // Saved while playing (every 15 s), and again on leaving.
        rule.mainClock.advanceTimeBy(16_000)
        play { position() > 0 }
        val playing = position()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        back()
        until { position() > playing }
        tap("Início")
        waitFor("Continuar assistindo")
        waitFor("Rio de Vidro")
    }

    @Test fun nextEpisode() {
        server.mediaSeconds = 600
        launchSignedIn()
        open("Fronteira Sul")
        tap("Assistir T1 E1")
        tap(" Próximo: T1 E2")
        waitFor("T1 E2")
        play { shown()?.isPlaying == true }
        // At the end of an episode the next one plays, and at the end of the last one the app
        // goes back, with the last episode saved as seen.
        server.mediaSeconds = 5
        tap(" Próximo: T1 E3")
        play { progress().firstOrNull()?.toString()?.contains("t2e3") == true && !gone("Fronteira Sul") && gone("T2 E3") }
        scrollTo("T2")
        tap("T2")
        scrollTo("S02-E03 A Ponte")
        waitFor("✓ visto  ", substring = true)
    }

    @Test fun serverRefusals() {
        // Beto and Lia are already watching: Ana's account allows two streams.
        val token = login("ana")
        http("POST", "/api/login", token = token)
        for (p in listOf("p-beto", "p-lia")) http("POST", "/api/play", """{"title":"x","address":"serie/a-turma-do-quintal/t1e1"}""", token = token, profile = p)
        launchSignedIn()
        open("Rio de Vidro")
        tap("Assistir")
        waitFor("Muitas transmissões ao mesmo tempo no ValtaLin. Tente daqui a pouco.")
        scenario!!.close()
        // A kids profile can't play an adult title.
        launchSignedIn(profile = "p-lia")
        open("Rio de Vidro")
        tap("Assistir")
        waitFor("Fora do perfil infantil")
        waitFor("Este título não está liberado no perfil infantil.")
    }
}
