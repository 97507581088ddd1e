/*
 * Runs the app with the UI mode manager reporting television, set before each test so every launch
 * comes up in TV layout. One test checks that sign-in leads with the code panel; the other starts
 * signed in and goes through the update notice with its Downloader instructions, TV paddings, the
 * profile name, playback without a cast button, and the account menu without the native-app entry.
 */
package app.valtalin

import android.app.UiModeManager
import android.content.res.Configuration
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Television UI mode (and the update dialog on TV). */
@RunWith(RobolectricTestRunner::class)
class TvTest : AppTest() {
    @Before fun television() {
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    }

    @Test fun codePanelFirst() {
        store.server = server.address
        launch()
        waitFor("http://${server.address}/ativar")
        waitFor("Entrar com usuário e senha")
    }

    @Test fun tvHomeMenuUpdateAndPlayer() {
        // The update message and the player's stream both use this host-name address.
        serveOnHostName()
        launchSignedIn()
        waitFor("Para instalar, abra http://${server.address}/baixar no Downloader, como na primeira instalação.")
        tap("OK, entendi")
        // The notice has to close before Home can be checked.
        until { gone("Nova versão disponível") }
        // TV paddings (48 dp, at this density 48 px), and the profile name beside the avatar.
        waitFor("Em destaque")
        assertEquals(48f, node("Em destaque").fetchSemanticsNode().boundsInRoot.left)
        waitFor("Ana")
        open("Rio de Vidro")
        tap("Assistir")
        // play advances Robolectric's looper clock while it waits, since the player's thread moves
        // on that clock.
        play { gone("Preparando Rio de Vidro") }
        waitFor("Rio de Vidro")
        // On TV the player offers no cast button.
        assertTrue(rule.onAllNodes(hasContentDescription("Transmitir para a TV")).fetchSemanticsNodes().isEmpty())
        // Leaves the player back to Home, where the account menu lives.
        back()
        // A remote's OK clicks the focused control (no touch on TV).
        rule.onNode(hasContentDescription("Perfil", substring = true)).performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Sair")
        // The TV menu has no entry for downloading the native app.
        assertTrue(gone("Baixar o app nativo"))
    }
}
