/*
 * Tests the rules behind the screens by calling the data and view-model classes directly. It
 * covers server address normalizing, sign-in errors, provider re-login, device-code sign-in,
 * update checks, cast rules, next episode and start positions, profile-save errors, and dropping a
 * stale profile list. Suspend calls run inside runBlocking. The view-model tests take the real
 * AppState from a launched activity, so its init has already acted on the stored session.
 */
package app.valtalin

import androidx.lifecycle.ViewModelProvider
import app.valtalin.data.Api
import app.valtalin.data.ApiError
import app.valtalin.data.Episode
import app.valtalin.data.Item
import app.valtalin.data.Profile
import app.valtalin.data.Season
import app.valtalin.data.Updater
import app.valtalin.ui.AppState
import app.valtalin.ui.PlayReq
import app.valtalin.ui.Screen
import app.valtalin.ui.castItem
import app.valtalin.ui.castable
import app.valtalin.ui.openPicker
import app.valtalin.ui.saveProfile
import androidx.media3.common.MimeTypes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules behind the screens, through the app's own classes (no screen). */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {
    /**
     * A new Api on each read. signInErrors relies on the call using the address put in store just
     * before it.
     */
    private val api get() = Api(store)

    /**
     * Casts whatever the block threw to ApiError. If the block returns without throwing, the cast
     * of null throws, and the test fails.
     */
    private fun error(block: suspend () -> Unit): ApiError =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ApiError

    @Test fun normalizeServer() {
        // Names lose spaces, the trailing slash and upper case, and get https.
        assertEquals("https://media.example", api.normalizeServer(" Media.Example/ "))
        assertEquals("https://localhost", api.normalizeServer("localhost"))
        // A bare IP gets port 4100 and no scheme. An IP with http and a port keeps the port and
        // loses the scheme.
        assertEquals("192.168.0.5:4100", api.normalizeServer("192.168.0.5"))
        assertEquals("10.0.0.2:8080", api.normalizeServer("http://10.0.0.2:8080/"))
        assertEquals("https://tv.example:8443", api.normalizeServer("https://tv.example:8443"))
    }

    @Test fun signInErrors() {
        store.server = server.address
        assertEquals(401, error { api.login("ana", "errada") }.status)
        // An expired account still gets its token, from the 403's body.
        assertTrue(runBlocking { api.login("caio", "caio123") }.token.isNotEmpty())
        // Nothing answers on loopback port 1, so the error has status 0 and a message naming the
        // address.
        store.server = "127.0.0.1:1"
        val e = error { api.login("ana", "ana123") }
        assertEquals(0, e.status)
        assertEquals("Sem resposta do ValtaLin em 127.0.0.1:1", e.message)
    }

    @Test fun providerRelogin() {
        store.server = server.address
        store.token = login("ana")
        server.lapseProvider("ana")
        // Even after lapseProvider, the search still finds 130 titles in Filmes/Ação, and the
        // user's provider validity moves into the future.
        assertEquals(130, runBlocking { api.vod("Filmes/Ação") }.matched)
        assertTrue(server.users.getValue("ana").providerUntil > System.currentTimeMillis())
    }

    @Test fun deviceCodePending() {
        store.server = server.address
        val start = runBlocking { api.deviceStart() }
        // deviceToken gives null while the code is still unapproved. The form post to /ativar
        // approves it for duda.
        assertNull(runBlocking { api.deviceToken(start.device_code) })
        http("POST", "/ativar", "user_code=${start.user_code}&username=duda&password=duda123", "application/x-www-form-urlencoded")
        assertTrue(runBlocking { api.deviceToken(start.device_code) }!!.token.isNotEmpty())
        // Handed out once; then the code is unknown, which asks the panel for a new one.
        assertEquals(400, error { api.deviceToken(start.device_code) }.status)
    }

    @Test fun updateOnlyWhenNewer() {
        store.server = server.address
        // With the server up, a newer release comes back. With the server stopped, check returns
        // null instead of throwing.
        assertEquals("1.5", runBlocking { Updater(api).check() }!!.version_name)
        server.stop()
        assertNull(runBlocking { Updater(api).check() })
    }

    @Test fun castRules() {
        // castable refuses loopback hosts and relative paths, and accepts a LAN address.
        assertFalse(castable("http://127.0.0.1:4100/media/a.wav"))
        assertFalse(castable("http://localhost/a"))
        assertFalse(castable("/media/a.wav"))
        assertTrue(castable("http://192.168.0.9:4100/media/a.wav"))
        val item = Item("Fronteira Sul", logo = "http://x/p.png", address = "serie/f")
        // The label S01-E02 becomes the subtitle T1 E2. The MIME type is VIDEO_MP4 even for a .wav
        // address, and a request with no label has no subtitle.
        val m = castItem(PlayReq(item, "serie/f/t1e2", "S01-E02 O Rio Cheio", 0.0), "http://192.168.0.9/m.wav")
        assertEquals("T1 E2", m.mediaMetadata.subtitle)
        assertEquals(MimeTypes.VIDEO_MP4, m.localConfiguration!!.mimeType)
        assertNull(castItem(PlayReq(item, "serie/f", null, 0.0), "http://h/m").mediaMetadata.subtitle)
    }

    private fun state(): AppState {
        store.server = server.address
        store.token = login("ana")
        store.profile = "p-ana"
        // Launches the activity and takes the AppState from its ViewModelProvider, the same
        // instance the screens use. Because server, token and profile are all set, init calls
        // enter, which goes straight to useProfile.
        return launch().let { s -> var st: AppState? = null; s.onActivity { st = ViewModelProvider(it)[AppState::class.java] }; st!! }
    }

    /**
     * For example, ep(2) is label S01-E02, number 2, address s1e2. This only works with one-digit
     * numbers.
     */
    private fun ep(n: Int, s: Int = 1) = Episode("S0$s-E0$n", n, "s${s}e$n")

    @Test fun nextEpisodeAndStartPosition() {
        val s = state()
        val seasons = listOf(Season(1, listOf(ep(1), ep(2))), Season(2, listOf(ep(1, 2))))
        assertEquals("s1e2", s.nextEpisode(seasons, "s1e1")!!.address)
        assertEquals("s2e1", s.nextEpisode(seasons, "s1e2")!!.address)
        assertNull(s.nextEpisode(seasons, "s2e1"))
        assertNull(s.nextEpisode(seasons, "outro"))
        // Playing resumes a movie's progress unless asked from the start; an episode resumes only
        // its own, unfinished, progress.
        val movie = Item("Rio de Vidro", address = "filme/rio")
        val series = Item("Fronteira Sul", address = "serie/f")
        // Each play call pushes a Player screen, so the top screen holds the start that was just
        // chosen.
        fun start() = (s.screen as Screen.Player).req.start
        s.saveProgress(PlayReq(movie, movie.address, null, 0.0), 600.0, 7200.0)
        s.playMovie(movie); assertEquals(600.0, start(), 0.0)
        s.playMovie(movie, fromStart = true); assertEquals(0.0, start(), 0.0)
        s.saveProgress(PlayReq(series, "s1e1", "S01-E01", 0.0), 300.0, 3000.0)
        s.playEpisode(series, ep(1)); assertEquals(300.0, start(), 0.0)
        // The saved progress belongs to s1e1, so s1e2 starts at 0.
        s.playEpisode(series, ep(2)); assertEquals(0.0, start(), 0.0)
        // 2990 of 3000 s counts as done, so the same episode now starts over at 0.
        s.saveProgress(PlayReq(series, "s1e1", "S01-E01", 0.0), 2990.0, 3000.0)
        s.playEpisode(series, ep(1)); assertEquals(0.0, start(), 0.0)
        assertTrue(s.progressOf(series.address)!!.done)
    }

    @Test fun profileRules() {
        val s = state()
        val ana = server.users.getValue("ana")
        val errors = mutableListOf<Pair<String, Boolean>>()
        runBlocking {
            // The main profile's kids flag is never sent (the server refuses it for the main one).
            s.saveProfile(ana.profiles.first { it.main }.let { Profile(it.id, it.name, it.avatar, main = true) },
                "Ana Maria", "sol", true) { m, n -> errors += m to n }
            // ANA MARIA clashes with the main profile's new name Ana Maria. That is a name error,
            // so the flag is true.
            s.saveProfile(null, "ANA MARIA", "sol", false) { m, n -> errors += m to n }
            repeat(2) { s.saveProfile(null, "Perfil $it", "sol", false) { m, n -> errors += m to n } }
            // The two profiles saved just before bring the account to 5, so this save fails with
            // the limit message, which does not belong to the name field (false).
            s.saveProfile(null, "Mais um", "sol", false) { m, n -> errors += m to n }
        }
        assertEquals("Ana Maria", ana.profiles.first { it.main }.name)
        assertFalse(ana.profiles.first { it.main }.kids)
        // A name the server rejects goes to the name field; the account's limit does not.
        assertEquals(listOf("Já existe um perfil com esse nome." to true, "Esta conta já tem o máximo de 5 perfis." to false), errors)
    }

    @Test fun staleProfileListIsDropped() {
        val s = state()
        s.openPicker(manage = true)
        val g = s.gen
        s.useProfile("p-beto")
        s.go(Screen.Profiles())
        val before = s.profiles
        // g is the generation from before useProfile bumped it, so this reply is dropped. profiles
        // must be the very same list instance as before.
        runBlocking { s.openPicker(g) }
        assertTrue(before === s.profiles)
    }
}
