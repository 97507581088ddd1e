/*
 * Keeps the app's persistent settings in SharedPreferences: the server address, the session token
 * and the chosen profile. Each property reads and writes the file directly, so a value set here
 * survives a restart of the app.
 */
package app.valtalin.data

import android.content.Context

/**
 * Configurações salvas do app: servidor, token e perfil.
 */
class Store(context: Context) {
    private val prefs = context.getSharedPreferences("valtalin", Context.MODE_PRIVATE)

    /** Endereço normalizado do servidor ("" = ainda não configurado). */
    var server: String
        get() = prefs.getString("server", "").orEmpty()
        set(v) = prefs.edit().putString("server", v).apply()

    /** Token da sessão ("" = sem sessão). */
    var token: String
        get() = prefs.getString("token", "").orEmpty()
        set(v) = prefs.edit().putString("token", v).apply()

    /** Perfil escolhido ("" = nenhum). */
    var profile: String
        get() = prefs.getString("profile", "").orEmpty()
        set(v) = prefs.edit().putString("profile", v).apply()
}
