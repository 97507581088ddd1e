/*
 * Test support: each test starts the ValtaLin stand-in server in-process and MainActivity the way
 * a user opens the app (Robolectric is its host here), then drives the screens through compose
 * ui-test semantics.
 */
package app.valtalin

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import app.valtalin.data.Store
import android.os.Looper
import android.view.View
import java.net.HttpURLConnection
import java.net.InetAddress
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import java.net.URL
import org.junit.After
import org.junit.Before
import org.junit.Rule
import stubs.server.StubServer

abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    var server = StubServer().apply { deviceInterval = 1 }
    var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val store: Store get() = Store(app)

    @Before fun startServer() {
        // The default view-model factory is a process-wide singleton holding the Application it
        // was first made with; Robolectric makes a new Application for every test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server.start()
    }

    @After fun stopAll() {
        scenario?.close()
        server.stop()
    }

    /** A server whose streams a TV could reach: by the machine's name, not loopback (long streams). */
    fun serveOnHostName() {
        val host = InetAddress.getLocalHost().hostName
        server.stop()
        server = StubServer(host = host, publicHost = host).start()
        server.mediaSeconds = 600
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** What an earlier run of the app left saved: this server, a session of user and the profile. */
    fun launchSignedIn(user: String = "ana", profile: String = "p-ana") {
        store.server = server.address
        store.token = login(user)
        store.profile = profile
        launch()
    }

    /** Signs in over HTTP as another device would, returning the token. */
    fun login(user: String, pass: String = user + "123"): String =
        Regex(""""token":"([^"]+)"""").find(http("POST", "/api/auth/token", """{"username":"$user","password":"$pass"}"""))!!.groupValues[1]

    /** Progress saved by another device of [user]: [title] at [position] of [duration] seconds. */
    fun watched(title: String, position: Int, duration: Int, user: String = "ana", profile: String = "p-ana", episode: Pair<Int, Int>? = null) {
        val t = server.catalog.byName(title)
        val item = """{"name":"$title","address":"${t.address}","group":"${t.group}"${if (t.series) ""","attrs":{"episodes":"1"}""" else ""}}"""
        val address = episode?.let { server.catalog.episodeAddress(title, it.first, it.second) } ?: t.address
        val label = episode?.let { ""","label":"S%02d-E%02d"""".format(it.first, it.second) }.orEmpty()
        http("PUT", "/api/me/progress", """{"item":$item,"address":"$address"$label,"position":$position,"duration":$duration}""",
            token = login(user), profile = profile)
    }

    fun http(method: String, path: String, body: String? = null, type: String = "application/json", token: String = "", profile: String = ""): String {
        val c = URL("http://${server.address}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        if (token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer $token")
        if (profile.isNotEmpty()) c.setRequestProperty("X-ValtaLin-Profile", profile)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", type)
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
    }

    /** Waits for a condition; on a timeout, prints what the screen shows. */
    fun until(ms: Long = 20_000, condition: () -> Boolean) = try {
        rule.waitUntil(ms, condition)
    } catch (e: Throwable) {
        println("Screen: " + runCatching { rule.onAllNodes(isRoot()).printToString(99) }.getOrElse { it.toString() })
        throw e
    }

    /** Waits while the clock runs: the player's own thread moves on Robolectric's clock. */
    fun play(ms: Long = 30_000, condition: () -> Boolean) = until(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        condition()
    }

    /**
     * Pauses with the player's own button, as a user does. Under Robolectric the stand-in's stream
     * plays as fast as it loads, so a test that waits on other things pauses first: otherwise the
     * stream may reach its end, and the app leave the player, before the wait is over.
     */
    fun pause() = scenario!!.onActivity { it.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause)!!.performClick() }

    fun waitFor(text: String, substring: Boolean = false, ms: Long = 20_000) =
        until(ms) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Every text on screen. */
    fun texts(): List<String> = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction = rule.onNodeWithText(text, substring)
    fun tap(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        node(text, substring).apply { runCatching { performScrollTo() } }.performClick()
    }
    fun type(field: String, value: String) = node(field).run { performTextClearance(); performTextInput(value) }
    fun gone(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()

    /** Setup and password sign-in, as a user does on first start. */
    fun signInByPassword(user: String = "ana", pass: String = user + "123") {
        launch()
        waitFor("Onde está o ValtaLin?")
        type("Endereço do servidor", server.address)
        tap("Continuar")
        waitFor("Usuário")
        type("Usuário", user)
        type("Senha", pass)
        pressEntrar()
    }

    /** The sign-in button (the panel's title reads "Entrar" too). */
    fun pressEntrar() = rule.onAllNodesWithText("Entrar")[1].performClick()

    fun openAccountMenu() {
        rule.waitUntil(20_000) { rule.onAllNodes(hasContentDescription("Perfil", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("Perfil", substring = true)).performClick()
    }

    /** Lets the screen send its requests, and them finish (real time: they run on OkHttp's threads). */
    fun settle(ms: Long = 2_000) {
        rule.waitForIdle()
        Thread.sleep(ms)
        rule.waitForIdle()
    }

    /** Scrolls the screen's list until text shows. */
    fun scrollTo(text: String) = until {
        runCatching { rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
    }

    /** Opens a title's poster among the search results (on Home, Continue watching would resume it). */
    fun open(title: String) {
        waitFor("Em destaque")
        rule.onNode(hasContentDescription("Buscar")).performClick()
        rule.onNode(hasSetTextAction()).performTextInput(title)
        val poster = hasText(title) and hasClickAction() and !hasSetTextAction()
        until { rule.onAllNodes(poster).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(poster).performClick()
    }

    fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
}
