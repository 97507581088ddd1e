/*
 * Sends a create or update request, then passes the saved id and a confirmation message to
 * afterProfilesChange. On ApiError it clears the busy flag before any other handling.
 */
package app.valtalin.ui

import app.valtalin.data.ApiError
import app.valtalin.data.Profile

/**
 * Cria (editing == null) ou altera um perfil; no perfil principal o modo infantil não é enviado.
 * Em erro de API, repassa a mensagem a onError, indicando se ela se refere ao nome.
 */
suspend fun AppState.saveProfile(
    editing: Profile?,
    name: String,
    avatar: String,
    kids: Boolean,
    onError: (String, Boolean) -> Unit,
) {
    try {
        // When editing the main profile, kids is sent as null even if the caller passed true.
        val saved = if (editing != null) api.updateProfile(editing.id, name, avatar, if (editing.main) null else kids)
                    else api.createProfile(name, avatar, kids)
        val msg = if (editing != null) "Perfil salvo." else "Perfil “$name” criado."
        afterProfilesChange(saved.id, msg)
    } catch (e: ApiError) {
        setProfileBusy(false)
        // When sessionLost returns true, onError is never called.
        if (sessionLost(e)) return
        val m = profileErr(e)
        // The flag is true only for a 400 error whose message mentions "nome".
        onError(m, e.status == 400 && m.contains("nome", ignoreCase = true))
    }
}
