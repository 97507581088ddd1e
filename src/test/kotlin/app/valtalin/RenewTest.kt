/*
 * Signs in as caio, an account whose access ended three days before today, and checks the renewal
 * wall. With payments on, the wall waits on a checkout until the account is renewed and then goes
 * back to Home. With payments off, it sends the user to the administrator. Sair leaves the wall
 * for the login form.
 */
package app.valtalin

import androidx.compose.ui.test.hasContentDescription
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The payment wall of an account whose access expired. */
@RunWith(RobolectricTestRunner::class)
class RenewTest : AppTest() {
    private fun wall(ask: String = "Renove para continuar assistindo.") {
        signInByPassword("caio")
        waitFor("Seu acesso venceu")
        // Built from today's date, so the expected text follows an expiry three days back on
        // whatever day the test runs.
        val until = LocalDate.now().minusDays(3).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        waitFor("Venceu em $until. $ask")
    }

    @Test fun renewedAccountGoesBackToTheApp() {
        wall()
        waitFor("Acesso Web mensal · R$ 19,90")
        waitFor("Aguardando pagamento…")
        until { rule.onAllNodes(hasContentDescription("QR code para renovar o acesso")).fetchSemanticsNodes().isNotEmpty() }
        // The checkout never pays by itself: only this test renews the account.
        rule.mainClock.advanceTimeBy(6_000)
        waitFor("Seu acesso venceu")
        server.users.getValue("caio").accessUntil = LocalDate.now().plusDays(30)
        // The clock moves only after the expiry is pushed 30 days ahead, so this check finds the
        // account renewed. Three more seconds then lead from Pronto! to Home.
        rule.mainClock.advanceTimeBy(6_000)
        waitFor("Pronto!")
        rule.mainClock.advanceTimeBy(3_000)
        waitFor("Em destaque")
    }

    @Test fun signOutFromTheWall() {
        wall()
        tap("Sair")
        waitFor("Usuário")
    }

    @Test fun paymentsOff() {
        server.paymentsEnabled = false
        wall("Fale com o administrador para renovar.")
    }
}
