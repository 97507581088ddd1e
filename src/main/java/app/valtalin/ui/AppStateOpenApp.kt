/*
 * Fetches the auth state, merges the returned profile into the list, then either resets to the
 * Renew screen or passes on the access notice.
 */
package app.valtalin.ui

/** Abre o app: confere quem é, atualiza o perfil ativo na lista e vê se o acesso venceu. */
internal suspend fun AppState.openApp(g: Int) {
    val auth = runCatching { api.authState() }.getOrNull()
    // Resposta de uma geração antiga: descarta.
    if (g != gen) return
    auth?.profile?.let { current ->
        activeId = current.id
        profiles = profiles.map { if (it.id == current.id) current else it }
        // Kids mode is taken only when this is the stored profile, or when no profile is stored
        // yet.
        if (current.id == store.profile || store.profile.isEmpty()) loadedKids = current.kids
    }
    if (auth?.access_expired == true) reset(Screen.Renew)
    else setNotice(auth?.access_notice)
}
