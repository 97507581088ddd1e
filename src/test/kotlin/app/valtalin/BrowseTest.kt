package app.valtalin

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertTrue
import stubs.server.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home, Explore and Search against the stand-in's catalog. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest : AppTest() {
    private fun homeShows(text: String) {
        rule.waitUntil(20_000) {
            runCatching { rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
        }
    }

    @Test fun homeRows() {
        // Duda's access ends in two days; she has one film in her list and one started.
        http("PUT", "/api/me/favorites", """[{"name":"Sinal Fraco","address":"filme/sinal-fraco"}]""", token = login("duda"))
        watched("O Síndico", 1200, 5520, "duda", "p-duda")
        launchSignedIn("duda", "p-duda")
        waitFor("Em destaque")
        waitFor("Seu acesso vence em 2 dias", substring = true)
        homeShows("Continuar assistindo")
        homeShows("O Síndico")
        homeShows("Minha lista")
        homeShows("Sinal Fraco")
        for (row in listOf("Lançamentos", "Séries novas", "Ação", "Comédia", "Para as crianças")) homeShows(row)
    }

    @Test fun emptyCatalog() {
        val data = createTempDirectory().toFile()
        File("stubs/server/data").copyRecursively(data)
        File(data, "catalog.txt").writeText("")
        server.stop()
        server = StubServer(data).start()
        launchSignedIn()
        waitFor("Nada para assistir neste perfil ainda.")
    }

    @Test fun exploreGroupPages() {
        launchSignedIn()
        tap("Explorar")
        tap("Filmes › Ação")
        val action = server.catalog.titles.filter { it.group == "Filmes/Ação" }
        val grid = rule.onAllNodes(hasScrollToIndexAction()).onLast()
        // 60 a page: the next page comes when the end of the grid comes near. Each page is let
        // in (settle) before the next scroll, as a user's eyes would.
        waitFor(action.first().name)
        // Scrolling back up while the next page is on its way cancels that request: the page
        // still comes when the end comes near again (the loop below).
        synchronized(server.lock) {
            grid.performScrollToIndex(59)
            settle(1_000)
            grid.performScrollToIndex(0)
            rule.waitForIdle()
        }
        for (last in listOf(59, 119, action.size - 1)) {
            settle(1_000)
            assertTrue(runCatching { grid.performScrollToIndex(last) }.isSuccess)
        }
        waitFor(action.last().name)
        assertTrue(runCatching { grid.performScrollToIndex(action.size) }.isFailure)
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Documentários › Todos"))
        tap("Documentários › Todos")
        waitFor("Esta categoria está vazia.")
    }

    private fun search(text: String) = rule.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(text) }

    @Test fun search() {
        launchSignedIn()
        waitFor("Lançamentos")
        rule.onNode(hasContentDescription("Buscar")).performClick()
        waitFor("Digite pelo menos 2 letras do título.")
        search("f")
        waitFor("Digite pelo menos 2 letras do título.")
        search("fronteira sul ")
        waitFor("Fronteira Sul")
        search("xyz")
        waitFor("Nada encontrado para “xyz”.")
    }
}
