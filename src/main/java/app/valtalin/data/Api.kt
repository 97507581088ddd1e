/*
 * Wraps the ValtaLin HTTP API in suspend functions that build paths, encode JSON bodies and decode
 * replies with one shared Json instance. Every request goes through call, which joins base with
 * the path, adds the bearer token and the profile header from Store, runs OkHttp on the IO
 * dispatcher and turns non-2xx replies or transport failures into ApiError. VOD and playback calls
 * go through withProvider, which logs in to the provider again and retries once on 412.
 * normalizeServer and base decide the scheme and port used for the stored server address.
 */
package app.valtalin.data

import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente da API HTTP do ValtaLin.
 */
class Api(private val store: Store) {
    /**
     * Unknown response fields are skipped, so extra server fields do not break decoding; with
     * explicitNulls off, null properties are left out when encoding and missing nullable fields
     * decode as null.
     */
    val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json".toMediaType()

    /** Base URL com protocolo. Servidores locais (IP) usam http, domínio usa https. */
    val base: String get() =
        if (store.server.startsWith("https://")) store.server else "http://${store.server}"

    /** Normaliza o endereço digitado: domínio sem porta vira https, IP ou host sem porta recebe :4100. */
    fun normalizeServer(raw: String): String {
        val s = raw.trim().lowercase(Locale.ROOT).trimEnd('/')
        if (s.startsWith("https://")) return s
        val hostPort = s.removePrefix("http://")
        val host = hostPort.substringBefore(':')
        // matches must cover the whole host, so only digits and dots count as an IP; a name like
        // "localhost" without a port gets https.
        if (':' !in hostPort && !Regex("[0-9.]+").matches(host)) return "https://$hostPort"
        return if (':' !in hostPort) "$hostPort:4100" else hostPort
    }

    /**
     * The reply is discarded; this returns only if the server answers 2xx and throws ApiError
     * otherwise.
     */
    suspend fun probe() { call("GET", "/api/auth/state") }
    suspend fun authState(): AuthState = get("/api/auth/state")

    suspend fun login(user: String, pass: String): TokenResponse =
        try {
            json.decodeFromString(
                call("POST", "/api/auth/token", json.encodeToString(mapOf("username" to user, "password" to pass)))
            )
        } catch (e: ApiError) {
            // Acesso expirado no login: se o corpo do erro trouxer um TokenResponse, usa-o
            if (!e.accessExpired) throw e
            // e.body holds the raw error text; if it does not decode as a TokenResponse, the
            // original error is rethrown.
            runCatching { json.decodeFromString<TokenResponse>(e.body) }.getOrNull() ?: throw e
        }

    // --- cobrança: link de renovação/assinatura do Acesso Web ---
    suspend fun checkout(): RenewLink = json.decodeFromString(call("POST", "/api/payments/checkout"))

    // --- login por dispositivo (código). Enquanto aguarda, o servidor responde com "pending" ---
    suspend fun deviceStart(): DeviceStart = json.decodeFromString(call("POST", "/api/auth/device"))
    suspend fun deviceToken(code: String): TokenResponse? = withContext(Dispatchers.IO) {   // null = ainda aguardando
        val body = call("POST", "/api/auth/device/token", json.encodeToString(mapOf("device_code" to code)))
        // Any reply containing the quoted word "pending" counts as still waiting, whatever other
        // fields it carries.
        if ("\"pending\"" in body) null else json.decodeFromString<TokenResponse>(body)
    }

    /**
     * Failures are swallowed, so logout never throws.
     */
    suspend fun logout() { runCatching { call("POST", "/api/auth/logout") } }

    // --- preferências ---
    suspend fun prefs(): Prefs = get("/api/me/prefs")
    // Favoritos/progresso escopados ao perfil informado; por padrão, o perfil atual.
    suspend fun setFavorites(list: List<Item>, profile: String = store.profile) {
        // The profile argument overrides the X-ValtaLin-Profile header, so writes can target a
        // profile other than the current one.
        call("PUT", "/api/me/favorites", json.encodeToString(list), profile)
    }
    suspend fun saveProgress(p: Progress, profile: String = store.profile) {
        call("PUT", "/api/me/progress", json.encodeToString(p), profile)
    }
    suspend fun deleteProgress(titleAddress: String, profile: String = store.profile) {
        // profile is passed by name because body is skipped; the DELETE then carries the default
        // "{}" body.
        call("DELETE", "/api/me/progress?address=" + q(titleAddress), profile = profile)
    }

    // --- perfis ---
    suspend fun profiles(): Profiles = get("/api/me/profiles")
    suspend fun avatars(): List<Avatar> = get("/api/avatars")
    suspend fun createProfile(name: String, avatar: String, kids: Boolean): Profile =
        json.decodeFromString(call("POST", "/api/me/profiles", profileBody(name, avatar, kids)))
    suspend fun updateProfile(id: String, name: String?, avatar: String?, kids: Boolean?): Profile =
        json.decodeFromString(call("PATCH", "/api/me/profiles/${q(id)}", profileBody(name, avatar, kids)))
    suspend fun deleteProfile(id: String) { call("DELETE", "/api/me/profiles/${q(id)}") }

    /**
     * name and avatar are always written, as JSON null when absent, while kids is left out
     * entirely when null.
     */
    private fun profileBody(name: String?, avatar: String?, kids: Boolean?): String =
        buildJsonObject {
            put("name", name)
            put("avatar", avatar)
            if (kids != null) put("kids", kids)
        }.toString()

    // --- VOD ---
    suspend fun vod(group: String? = null, query: String? = null, limit: Int = 60, offset: Int = 0): VodPage =
        withProvider {
            // Defaults give the first page of 60 items; group and q are added only when non-empty
            // and are URL-encoded.
            var path = "/api/vod?limit=$limit&offset=$offset"
            if (!group.isNullOrEmpty()) path += "&group=" + q(group)
            if (!query.isNullOrEmpty()) path += "&q=" + q(query)
            json.decodeFromString(call("GET", path))
        }

    suspend fun seasons(titleAddress: String): List<Season> = withProvider {
        json.decodeFromString<Seasons>(call("GET", "/api/vod/episodes?address=" + q(titleAddress))).seasons
    }

    suspend fun play(title: String, address: String): Stream = withProvider {
        json.decodeFromString<Stream>(
            call("POST", "/api/play", json.encodeToString(mapOf("title" to title, "address" to address)))
        )
    }

    /** Encerra a conexão do perfil no provedor; falhas são ignoradas. */
    suspend fun stop(profile: String = store.profile) { runCatching { call("POST", "/api/stop", profile = profile) } }

    /** Registra o título no histórico do perfil; falhas são ignoradas. */
    suspend fun pushRecent(item: Item) { runCatching { call("POST", "/api/me/recents", json.encodeToString(item)) } }

    /**
     * Executa uma chamada ao provedor; 412 faz re-login no provedor e tenta de novo uma vez.
     */
    private suspend fun <T> withProvider(block: suspend () -> T): T =
        try { block() } catch (e: ApiError) {
            // Only 412 triggers the retry. If the re-login or the second attempt fails, that error
            // reaches the caller.
            if (e.status != 412) throw e
            call("POST", "/api/login")    // re-login no provedor
            block()
        }

    /** Codifica um valor para uso em URL (espaços como %20). */
    private fun q(v: String): String =
        URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    /**
     * Inline and reified so decodeFromString knows T at each call site.
     */
    private suspend inline fun <reified T> get(path: String): T =
        json.decodeFromString(call("GET", path))

    /**
     * @param profile escopo do perfil (X-ValtaLin-Profile); padrão = perfil atual.
     */
    private suspend fun call(method: String, path: String, body: String? = null, profile: String = store.profile): String =
        withContext(Dispatchers.IO) {
            // A URL OkHttp cannot parse becomes ApiError with status 0 before any request is sent.
            val url = (base + path).toHttpUrlOrNull()
                ?: throw ApiError(0, "Endereço inválido: ${store.server}")
            val req = Request.Builder().url(url).apply {
                // An empty token or profile means the header is not sent at all.
                if (store.token.isNotEmpty()) header("Authorization", "Bearer ${store.token}")
                if (profile.isNotEmpty()) header("X-ValtaLin-Profile", profile)
                // Every non-GET method sends a JSON body, "{}" when none is given.
                if (method == "GET") get() else method(method, (body ?: "{}").toRequestBody(jsonType))
            }.build()

            try {
                // use closes the response once the body has been read.
                http.newCall(req).execute().use { res ->
                    val text = res.body?.string() ?: ""
                    if (!res.isSuccessful) {
                        // error and code are optional fields; a non-JSON body gives the message
                        // "Erro <status>". The full text is kept so callers such as login can
                        // decode it.
                        val el = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
                        val error = runCatching { el?.get("error")?.jsonPrimitive?.content }.getOrNull()
                        val code = runCatching { el?.get("code")?.jsonPrimitive?.content }.getOrNull()
                        throw ApiError(res.code, error ?: "Erro ${res.code}", code, text)
                    }
                    return@withContext text
                }
            } catch (e: ApiError) {
                // Rethrown as is, so the ApiError built above is not rewrapped by the generic
                // catch below.
                throw e
            } catch (e: Exception) {
                // Status 0 marks that no HTTP reply arrived, such as on a timeout, a refused
                // connection or an I/O error.
                throw ApiError(0, "Sem resposta do ValtaLin em ${store.server}")
            }
        }
}
