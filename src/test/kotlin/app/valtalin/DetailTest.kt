/*
 * Checks a movie's detail screen and a series' detail screen. Progress is saved beforehand with
 * watched, and the test confirms which buttons and seasons the screens offer because of it. For
 * the list button, it reads the server's stored preferences to confirm each tap reached the
 * server.
 */
package app.valtalin

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A movie's and a series' detail. */
@RunWith(RobolectricTestRunner::class)
class DetailTest : AppTest() {
    /**
     * Ana's p-ana favorites as text, so a check can look for an address inside any entry. It is
     * polled with waitUntil because toggleFav sends the list in a background coroutine.
     */
    private fun favorites() = server.users.getValue("ana").prefsOf("p-ana").favorites.map { it.toString() }

    @Test fun movie() {
        watched("Rio de Vidro", 600, 7260)
        launchSignedIn()
        open("Rio de Vidro")
        waitFor("Uma família ribeirinha enfrenta a seca que revela uma cidade submersa.")
        waitFor("2024   ·   ★ 8,2   ·   2h 01min   ·   Drama")
        waitFor("Iara Tupinambá, Célia Ramos, Davi Moura")
        waitFor("Continuar")
        waitFor("Do início")
        tap(" Minha lista")
        waitFor(" Na minha lista")
        rule.waitUntil(5_000) { favorites().any { "filme/rio-de-vidro" in it } }
        tap(" Na minha lista")
        rule.waitUntil(5_000) { favorites().isEmpty() }
        // This third tap puts the film back in the list, so Home shows it under Minha lista below.
        tap(" Minha lista")
        // More of the same group, and back Home where my list follows.
        scrollTo("MAIS EM LANÇAMENTOS")
        scrollTo("Sinal Fraco")
        tap("Sinal Fraco")
        waitFor("Sem sinal de celular, cinco amigos ficam presos numa pousada na serra.")
        tap("Início")
        scrollTo("Minha lista")
        scrollTo("Rio de Vidro")
    }

    @Test fun series() {
        server.mediaSeconds = 600
        watched("Fronteira Sul", 900, 3000, episode = 2 to 1)
        launchSignedIn()
        open("Fronteira Sul")
        // The saved episode is season 2, episode 1, so the button names T2 E1 and not the series'
        // first episode.
        waitFor("Continuar T2 E1")
        // Opens on the season of the saved episode, with its progress.
        scrollTo("S02-E01 Volta")
        // 900 s saved by watched shows as 15:00.
        waitFor("↻ continuar 15:00  ", substring = true)
        assertTrue(gone("S01-E01 Chegada"))
        tap("T1")
        scrollTo("S01-E02 O Rio Cheio")
        assertFalse(gone("S01 E02"))
        tap("S01-E02 O Rio Cheio")
        waitFor("T1 E2")
    }
}
