/*
 * Drives the app through first-run server setup, password and code sign-in, sign-out, token
 * revocation and back navigation, each test against the in-process server that AppTest starts
 * before it. A test either launches with an empty store, which opens the setup screen, or calls
 * launchSignedIn to save a server, token and profile first, which opens Home. Assertions read the
 * screen through waitFor, gone and texts, and the saved session through store.
 */
package app.valtalin

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, server setup, sign-in, session and back navigation. */
@RunWith(RobolectricTestRunner::class)
class SessionTest : AppTest() {
    @Test fun freshInstallOpensOnSetup() {
        launch()
        waitFor("Onde está o ValtaLin?")
    }

    @Test fun savedSessionGoesStraightHome() {
        launchSignedIn()
        waitFor("Lançamentos")
        assertTrue(gone("Onde está o ValtaLin?"))
    }

    @Test fun setupProbesTheServer() {
        launch()
        waitFor("Onde está o ValtaLin?")
        // An empty address must leave Continuar disabled, so the probe cannot run without input.
        type("Endereço do servidor", "")
        rule.onNodeWithText("Continuar").assertIsNotEnabled()
        // Nothing answers on port 1 of loopback, so the probe fails and the error names the
        // address typed.
        type("Endereço do servidor", "127.0.0.1:1")
        tap("Continuar")
        waitFor("Sem resposta do ValtaLin em 127.0.0.1:1")
        type("Endereço do servidor", server.address)
        tap("Continuar")
        waitFor("Usuário")
        // The probed address is what ends up saved in the store.
        assertEquals(server.address, store.server)
    }

    @Test fun passwordSignIn() {
        signInByPassword(pass = "errada")
        waitFor("Usuário ou senha incorretos.")
        // Only the password is retyped; the user field keeps "ana" from the failed attempt.
        type("Senha", "ana123")
        pressEntrar()
        waitFor("Quem está assistindo?")
    }

    @Test fun codeSignIn() {
        store.server = server.address
        launch()
        tap("Entrar com um código")
        waitFor("http://${server.address}/ativar")
        // A code like "ABCD-1234": two groups of four capitals or digits joined by a hyphen.
        val code = Regex("^[A-Z0-9]{4}-[A-Z0-9]{4}$")
        // texts() gathers every text on screen, so this polls until one of them has the code's
        // shape.
        rule.waitUntil(20_000) { texts().any(code::matches) }
        // The user confirms the code at the verification page, on another device.
        http("POST", "/ativar", "user_code=${texts().first(code::matches)}&username=ana&password=ana123",
            "application/x-www-form-urlencoded")
        // No tap is needed here: the app notices the confirmation by itself and moves on.
        waitFor("Quem está assistindo?")
    }

    @Test fun signOutAndChangeServer() {
        launchSignedIn()
        // Read before Sair so the old token can still be checked against the server afterwards.
        val token = store.token
        openAccountMenu()
        tap("Sair")
        waitFor("Usuário")
        assertTrue("the server revoked the token", http("GET", "/api/auth/state", token = token).contains("\"user\":null"))
        tap("Servidor: ${server.address} · trocar")
        waitFor("Onde está o ValtaLin?")
    }

    @Test fun revokedTokenIsNoticedWithinTwoMinutes() {
        launchSignedIn()
        waitFor("Lançamentos")
        // Lets Home finish its first requests, so the logout below comes after them.
        settle()
        http("POST", "/api/auth/logout", token = store.token)
        settle()
        // With no request made after the revocation, the app cannot know yet and must stay signed
        // in.
        assertTrue("nothing else asks the server meanwhile", gone("Usuário"))
        // Moving the compose clock 121 s, just past two minutes, lets the app's periodic check
        // run; it then drops to sign-in and saves an empty token.
        rule.mainClock.advanceTimeBy(121_000)
        waitFor("Usuário")
        assertEquals("", store.token)
    }

    @Test fun backGoesToThePreviousScreenAndFinishesAtTheRoot() {
        launchSignedIn()
        tap("Explorar")
        waitFor("Tudo")
        back()
        waitFor("Lançamentos")
        assertTrue(gone("Tudo"))
        // At the root, back finishes the activity instead of changing screen.
        back()
        rule.waitForIdle()
        scenario!!.onActivity { assertTrue(it.isFinishing) }
    }
}
