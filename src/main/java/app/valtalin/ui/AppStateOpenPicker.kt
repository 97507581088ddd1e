/*
 * Loads profiles for the picker and drops results that fail or arrive too late.
 */
package app.valtalin.ui

/**
 * Busca a lista de perfis e a aplica, desde que ainda seja a mesma geração e a tela de perfis
 * continue aberta. Em caso de falha, nada muda.
 */
internal suspend fun AppState.openPicker(g: Int) {
    val page = runCatching { api.profiles() }.getOrNull() ?: return
    // Checked after the call returns, so a result arriving after the user leaves the picker or a
    // new generation starts is dropped.
    if (g != gen || screen !is Screen.Profiles) return
    takeProfiles(page)
}
