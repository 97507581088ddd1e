/*
 * Runs the profile flows through the screens and checks each result on the server and in Store.
 * After a password sign-in, an account with several profiles gets the picker. The top-bar menu
 * switches profile without signing out. The management screen creates, edits and deletes profiles,
 * and every change is confirmed in the server's profile list for the user.
 */
package app.valtalin

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Choosing, switching and managing profiles. */
@RunWith(RobolectricTestRunner::class)
class ProfilesTest : AppTest() {
    /**
     * A getter, so each read fetches the user record again and sees what the app's requests
     * changed.
     */
    private val ana get() = server.users.getValue("ana")

    @Test fun chooseAndSwitchProfile() {
        // Beto watched part of a film on another device.
        watched("Rio de Vidro", 600, 7260, profile = "p-beto")
        signInByPassword()
        // The picker appears because the account has more than one profile and no profile is saved
        // yet (AppState.enter).
        waitFor("Quem está assistindo?")
        waitFor("Infantil")
        tap("Beto")
        waitFor("Continuar assistindo")
        assertEquals("p-beto", store.profile)
        // The top-bar menu switches to Lia (kids) without signing out.
        openAccountMenu()
        tap("Lia")
        waitFor("Lançamentos")
        // Switching to Lia runs useProfile, whose newGen clears the preferences, so Beto's
        // progress row must not show.
        assertTrue(gone("Continuar assistindo"))
        assertEquals("p-lia", store.profile)
        openAccountMenu()
        waitFor("Trocar de perfil")
        assertTrue(gone("Administrar conta"))
    }

    @Test fun manageProfiles() {
        launchSignedIn()
        openAccountMenu()
        tap("Administrar conta")
        waitFor("Administrar perfis")
        // Add: the server's name rule shows on the name field.
        tap("Adicionar perfil")
        waitFor("Novo perfil")
        type("Nome", "beto")
        tap("Salvar")
        waitFor("Já existe um perfil com esse nome.")
        // The rejected name also marks the text field with the Error semantics property, not only
        // a message on screen.
        rule.onNode(hasSetTextAction()).assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        // Caca is created as a kids profile with the Mar avatar, and both settings are checked on
        // the server below.
        type("Nome", "Caca")
        rule.onNode(hasContentDescription("Avatar Mar")).performScrollTo().performClick()
        tap("Perfil infantil")
        tap("Salvar")
        waitFor("Perfil “Caca” criado.")
        val caca = ana.profiles.single { it.name == "Caca" }
        assertTrue(caca.kids)
        assertEquals("mar", caca.avatar)
        // Edit: rename Beto.
        tap("Beto")
        waitFor("Editar perfil")
        type("Nome", "Roberto")
        tap("Salvar")
        waitFor("Perfil salvo.")
        assertEquals("Roberto", ana.profiles.single { it.id == "p-beto" }.name)
        // Delete Caca.
        tap("Caca")
        tap("Apagar perfil")
        waitFor("Perfil “Caca” apagado.")
        assertFalse(ana.profiles.any { it.name == "Caca" })
    }
}
