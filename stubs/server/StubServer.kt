/*
 * The stand-in for the ValtaLin server used by tests and tries: a small HTTP server (JDK
 * com.sun.net.httpserver) that answers the calls of the Android app's Api and Updater from the
 * data files in stubs/server/data and its own in-memory state (tokens, device codes, provider
 * sessions, open streams, payment links). It never renews an account or marks one paid; tests do
 * that by changing User.accessUntil directly. Run alone with main(): args [port] [dataDir].
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An error reply `{"error": message, "code": code, ...extra}` with [status]; handlers throw it. */
class Fail(val status: Int, message: String, val code: String? = null, val extra: JsonObject? = null) : Exception(message)

private fun obj(build: JsonObjectBuilder.() -> Unit) = buildJsonObject(build)
private fun form(s: String?): Map<String, String> = s.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
}

class StubServer(
    val dataDir: File = File("stubs/server/data"),
    val host: String = "127.0.0.1",
    port: Int = 0,
    val publicHost: String = host,
) {
    private val wantedPort = port
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    /** The bound port (the requested one before [start]). */
    val port: Int get() = http?.address?.port ?: wantedPort
    /** What a person types into the app's Setup screen. */
    val address: String get() = "$host:$port"

    private val settings = Js.parse(File(dataDir, "settings.json")) as JsonObject
    private val release = Js.parse(File(dataDir, "release.json")) as JsonObject

    /** Setting: false makes checkout answer 503. */
    @Volatile var paymentsEnabled = true
    /** Seconds the client should wait between device-token polls. */
    @Volatile var deviceInterval = 5
    /** How long a provider login lasts. */
    @Volatile var providerSessionSeconds = 3600L
    /** Length in seconds of the WAV each stream serves. */
    @Volatile var mediaSeconds = settings.str("media_seconds")?.toInt() ?: 20
    /** Profile limit per account. */
    @Volatile var maxProfiles = settings.str("max_profiles")?.toInt() ?: 5

    val users: Map<String, User> = User.load(File(dataDir, "users.json"))
    val catalog: Catalog = Catalog.load(File(dataDir, "catalog.txt"))
    val avatars: List<AvatarRec> = AvatarRec.load(File(dataDir, "avatars.json"))

    private class Device(val userCode: String, val expiresAt: Long, var user: User? = null)
    private class Ctx(val user: User, val profile: UserProfile)
    private class Reply(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    /** One request; HEAD is routed as GET (the body is then left out). */
    private inner class Req(val ex: HttpExchange) {
        val method = if (ex.requestMethod == "HEAD") "GET" else ex.requestMethod.uppercase()
        val path: String = ex.requestURI.path
        val seg = path.trim('/').split("/")
        val query = form(ex.requestURI.rawQuery)
        val host = header("Host") ?: address
        val text by lazy { ex.requestBody.readBytes().toString(Charsets.UTF_8) }
        val bearer get() = header("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        fun json() = runCatching { Js.codec.parseToJsonElement(text) }.getOrElse { throw Fail(400, "Pedido inválido.") }
        fun obj() = json() as? JsonObject ?: throw Fail(400, "Pedido inválido.")
    }

    /** Every request is answered while holding this; a test holds it to keep a request waiting. */
    val lock = Any()
    private val random = SecureRandom()
    private val tokens = mutableMapOf<String, User>()
    private val devices = mutableMapOf<String, Device>()            // device code -> request
    private val media = mutableMapOf<String, String>()              // media id -> address played
    private val payLinks = mutableMapOf<String, Pair<User, Long>>() // id -> (account, expiry millis)
    private var wavCache: Pair<Int, ByteArray>? = null
    private var nextProfile = 1

    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress(host, wantedPort), 0)
        pool = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { handle(it) }
        s.start()
        http = s
        return this
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow()
        http = null
    }

    /** Test helper: ends [username]'s provider session, so the next VOD call gets 412. */
    fun lapseProvider(username: String) = users.getValue(username).lapseProvider()

    // ---------------------------------------------------------------- plumbing

    private fun handle(ex: HttpExchange) {
        try {
            val r = try {
                synchronized(lock) { route(Req(ex)) }
            } catch (f: Fail) {
                json(f.status, obj { put("error", f.message); f.code?.let { put("code", it) }; f.extra?.forEach { (k, v) -> put(k, v) } })
            } catch (e: Exception) {
                json(500, obj { put("error", "Erro interno do servidor: ${e.message}") })
            }
            r.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            ex.responseHeaders.set("Content-Type", r.type)
            if (ex.requestMethod == "HEAD") {
                ex.responseHeaders.set("Content-Length", r.body.size.toString())
                ex.sendResponseHeaders(r.status, -1)
            } else {
                ex.sendResponseHeaders(r.status, if (r.body.isEmpty()) -1 else r.body.size.toLong())
                ex.responseBody.write(r.body)
            }
        } catch (_: IOException) {
            // the client went away mid-reply (players do that when seeking)
        } finally {
            ex.close()
        }
    }

    private fun json(status: Int, body: JsonElement) = Reply(status, "application/json; charset=utf-8", body.toString().toByteArray())
    private fun ok(body: JsonElement = JsonObject(emptyMap())) = json(200, body)
    private fun html(status: Int, body: String) = Reply(status, "text/html; charset=utf-8", body.toByteArray())
    private fun png(bytes: ByteArray) = Reply(200, "image/png", bytes, mapOf("Cache-Control" to "max-age=3600"))
    private fun token(bytes: Int) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })
    private fun now() = System.currentTimeMillis()

    /** The signed-in account and chosen profile; 401 without a valid token, 403 when access expired. */
    private fun ctx(r: Req, allowExpired: Boolean = false): Ctx {
        val u = tokens[r.bearer] ?: throw Fail(401, "Sessão encerrada. Entre de novo.")
        if (u.expired && !allowExpired) throw Fail(403, "Seu acesso venceu.", "access_expired")
        val pid = r.header("X-ValtaLin-Profile")
        return Ctx(u, u.profiles.firstOrNull { it.id == pid } ?: u.mainProfile)
    }

    /** Like [ctx], and 412 when the account's provider session lapsed. */
    private fun provider(r: Req) = ctx(r).also {
        if (it.user.providerUntil < now()) throw Fail(412, "A sessão com o provedor expirou.")
    }

    private fun signIn(u: User) = obj { put("token", token(24).also { tokens[it] = u }); put("user", u.json()) }
    private fun prefs(r: Req) = ctx(r).let { it.user.prefsOf(it.profile.id) }
    private fun addressOf(o: JsonObject?) = o?.str("address") ?: throw Fail(400, "Pedido inválido.")

    // ---------------------------------------------------------------- routes

    private fun route(r: Req): Reply = when ("${r.method} ${r.path}") {
        "GET /api/auth/state" -> authState(r)
        "POST /api/auth/token" -> {
            val b = r.obj()
            val u = users[b.str("username")?.trim()?.lowercase()]
            if (u == null || u.password != b.str("password")) throw Fail(401, "Usuário ou senha incorretos.")
            if (u.expired) throw Fail(403, "Seu acesso venceu.", "access_expired", signIn(u))
            ok(signIn(u))
        }
        "POST /api/auth/device" -> {
            val code = token(32)
            val alphabet = "ACDEFHJKMNPRTUVWXY34679" // no look-alikes (0/O, 1/I/L, 2/Z, 5/S, 8/B)
            var uc: String
            do uc = String(CharArray(8) { alphabet[random.nextInt(alphabet.length)] }) while (devices.values.any { it.userCode == uc })
            devices[code] = Device(uc, now() + 600_000)
            ok(obj {
                put("device_code", code); put("user_code", uc.take(4) + "-" + uc.drop(4))
                put("verification_url", "http://${r.host}/ativar"); put("expires_in", 600); put("interval", deviceInterval)
            })
        }
        "POST /api/auth/device/token" -> {
            val code = r.obj().str("device_code").orEmpty()
            val d = devices[code]?.takeIf { it.expiresAt > now() }
                ?: run { devices.remove(code); throw Fail(400, "Código expirado. Peça um novo.") }
            d.user?.let { devices.remove(code); ok(signIn(it)) } ?: ok(obj { put("status", "pending") })
        }
        "GET /ativar" -> html(200, Pages.activate(code = r.query["user_code"].orEmpty()))
        "POST /ativar" -> activate(form(r.text))
        "POST /api/auth/logout" -> { tokens.remove(r.bearer); ok() }
        "GET /api/me/prefs" -> prefs(r).let { p ->
            ok(obj { put("favorites", JsonArray(p.favorites)); put("recents", JsonArray(p.recents)); put("progress", JsonArray(p.progress)) })
        }
        "PUT /api/me/favorites" -> {
            val p = prefs(r)
            val list = (r.json() as? JsonArray)?.map { it as? JsonObject ?: throw Fail(400, "Pedido inválido.") }
            p.favorites.apply { clear(); addAll(list ?: throw Fail(400, "Pedido inválido.")) }
            ok()
        }
        "PUT /api/me/progress" -> {
            val p = prefs(r)
            val entry = r.obj()
            val key = addressOf(entry["item"] as? JsonObject) // a series keeps one entry, for its latest episode
            p.progress.apply { removeAll { addressOf(it["item"] as JsonObject) == key }; add(0, entry) }
            ok()
        }
        "DELETE /api/me/progress" -> {
            val p = prefs(r)
            val a = r.query["address"] ?: throw Fail(400, "Pedido inválido.")
            p.progress.removeAll { addressOf(it["item"] as JsonObject) == a || it.str("address") == a }
            ok()
        }
        "POST /api/me/recents" -> {
            val p = prefs(r)
            val item = r.obj()
            val a = addressOf(item)
            p.recents.apply { removeAll { it.str("address") == a }; add(0, item); while (size > 20) removeAt(size - 1) }
            ok()
        }
        "GET /api/me/profiles" -> ctx(r, allowExpired = true).let { c ->
            ok(obj { put("active", c.profile.id); put("profiles", JsonArray(c.user.profiles.map { it.json() })); put("max", maxProfiles) })
        }
        "POST /api/me/profiles" -> createProfile(ctx(r).user, r.obj())
        "GET /api/avatars" -> ok(JsonArray(avatars.map {
            obj { put("id", it.id); put("name", it.name); put("png", "http://${r.host}/avatars/${it.id}.png") }
        }))
        "GET /api/vod" -> { provider(r); vod(r) }
        "GET /api/vod/episodes" -> {
            provider(r)
            val t = catalog.title(r.query["address"].orEmpty())?.takeIf { it.series } ?: throw Fail(404, "Título não encontrado.")
            ok(obj {
                put("seasons", JsonArray(t.seasons.mapIndexed { i, eps ->
                    obj {
                        put("season", i + 1)
                        put("episodes", JsonArray(eps.map {
                            obj { put("label", it.label); put("episode", it.number); put("address", it.address); put("duration", it.duration) }
                        }))
                    }
                }))
            })
        }
        "POST /api/login" -> { ctx(r).user.providerUntil = now() + providerSessionSeconds * 1000; ok() }
        "POST /api/play" -> play(r, provider(r), r.obj())
        "POST /api/stop" -> ctx(r).let { it.user.streams.remove(it.profile.id); ok() }
        "POST /api/payments/checkout" -> {
            val c = ctx(r, allowExpired = true)
            if (!paymentsEnabled) throw Fail(503, "Pagamentos desligados neste servidor.")
            val id = token(12)
            payLinks[id] = c.user to now() + 600_000
            val url = "http://${r.host}/pagar/$id"
            ok(obj {
                put("url", url); put("qr_code", "data:image/png;base64," + Base64.getEncoder().encodeToString(Media.qr(url)))
                put("plan_label", settings.str("plan_label")); put("price", settings.str("price")); put("expires_in", 600)
            })
        }
        "GET /api/app/android" -> ok(JsonObject(release + ("url" to JsonPrimitive("http://${r.host}/baixar"))))
        "GET /baixar" -> html(200, Pages.download(release.str("version_name")!!, release.str("notes"), release.str("size")?.toLong() ?: 0))
        else -> routeByPrefix(r)
    }

    /** Routes whose path carries an id: /api/me/profiles/{id}, /avatars, /posters, /media, /pagar. */
    private fun routeByPrefix(r: Req): Reply {
        val (m, s) = r.method to r.seg
        val file = s.getOrElse(1) { "" }
        return when {
            s.size == 4 && r.path.startsWith("/api/me/profiles/") && (m == "PATCH" || m == "DELETE") -> {
                val c = ctx(r)
                val p = c.user.profiles.firstOrNull { it.id == s[3] } ?: throw Fail(404, "Perfil não encontrado.")
                if (m == "PATCH") updateProfile(c.user, p, r.obj()) else {
                    if (p.main) throw Fail(400, "O perfil principal não pode ser apagado.")
                    c.user.profiles.remove(p); c.user.prefs.remove(p.id); c.user.streams.remove(p.id)
                    ok()
                }
            }
            m != "GET" || s.size != 2 -> throw Fail(404, "Não encontrado.")
            s[0] == "avatars" && file.endsWith(".png") ->
                png(Media.solid(96, 96, avatars.firstOrNull { "${it.id}.png" == file }?.color ?: throw Fail(404, "Avatar não encontrado.")))
            s[0] == "posters" && file.endsWith(".png") -> png(Media.solid(120, 180, Media.colorOf(file)))
            s[0] == "media" && file.removeSuffix(".wav") in media && file.endsWith(".wav") -> {
                val bytes = wavCache?.takeIf { it.first == mediaSeconds }?.second
                    ?: Media.wav(mediaSeconds).also { wavCache = mediaSeconds to it }
                ranged(bytes, r.header("Range"))
            }
            s[0] == "pagar" -> {
                val (u, until) = payLinks[file] ?: return html(404, Pages.notFound("Link de pagamento não encontrado."))
                html(200, Pages.payment(settings.str("plan_label")!!, settings.str("price")!!, u.username, until < now()))
            }
            else -> throw Fail(404, "Não encontrado.")
        }
    }

    private fun authState(r: Req): Reply {
        val c = runCatching { ctx(r, allowExpired = true) }.getOrNull()
        val u = c?.user
        val until = u?.accessUntil?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        val days = u?.let { ChronoUnit.DAYS.between(LocalDate.now(), it.accessUntil) }
        val notice = when {
            days == null || days < 0 || days > 7 -> null
            days == 0L -> "Seu acesso vence hoje ($until)."
            days == 1L -> "Seu acesso vence amanhã ($until)."
            else -> "Seu acesso vence em $days dias ($until)."
        }
        return ok(obj {
            put("user", u?.json() ?: JsonNull); put("profile", c?.profile?.json() ?: JsonNull)
            put("access_notice", notice); put("access_expired", u?.expired ?: false); put("access_until_text", until)
        })
    }

    /** POST /ativar: binds the device code typed on the page to the account that signs in there. */
    private fun activate(f: Map<String, String>): Reply {
        val code = f["user_code"].orEmpty()
        val name = f["username"].orEmpty().trim().lowercase()
        fun again(msg: String) = html(400, Pages.activate(msg, code, name))
        val u = users[name]?.takeIf { it.password == f["password"] } ?: return again("Usuário ou senha incorretos.")
        val wanted = code.uppercase().filter { it.isLetterOrDigit() }
        val d = devices.values.firstOrNull { it.userCode == wanted && it.user == null && it.expiresAt > now() }
            ?: return again("Código inválido ou expirado. Confira o código que aparece na TV.")
        d.user = u
        return html(200, Pages.activated(u.username))
    }

    /** Checks a profile name for [u]; [self] is the profile being renamed (its own name is no clash). */
    private fun checkName(u: User, raw: String, self: UserProfile?): String {
        val n = raw.trim()
        if (n.isEmpty()) throw Fail(400, "Digite um nome para o perfil.")
        if (n.codePointCount(0, n.length) > 20) throw Fail(400, "O nome pode ter no máximo 20 letras.")
        if (u.profiles.any { it !== self && it.name.equals(n, ignoreCase = true) }) throw Fail(400, "Já existe um perfil com esse nome.")
        return n
    }

    private fun checkAvatar(id: String) = id.takeIf { a -> avatars.any { it.id == a } } ?: throw Fail(400, "Avatar inválido.")

    private fun createProfile(u: User, b: JsonObject): Reply {
        if (u.profiles.size >= maxProfiles) throw Fail(400, "Esta conta já tem o máximo de $maxProfiles perfis.")
        val name = checkName(u, b.str("name").orEmpty(), null)
        val avatar = b.str("avatar")?.takeIf { it.isNotBlank() }?.let { checkAvatar(it) } ?: avatars.first().id
        var id: String
        do id = "p${nextProfile++}" while (users.values.any { o -> o.profiles.any { it.id == id } })
        val p = UserProfile(id, name, avatar, b.str("kids") == "true", main = false)
        u.profiles += p
        return ok(p.json())
    }

    /** PATCH: null or absent fields stay; everything is checked before anything changes. */
    private fun updateProfile(u: User, p: UserProfile, b: JsonObject): Reply {
        val name = b.str("name")?.let { checkName(u, it, p) }
        val avatar = b.str("avatar")?.let { checkAvatar(it) }
        val kids = b.str("kids")?.let { it == "true" }
        if (kids == true && p.main) throw Fail(400, "O perfil principal não pode ser infantil.")
        name?.let { p.name = it }; avatar?.let { p.avatar = it }; kids?.let { p.kids = it }
        return ok(p.json())
    }

    private fun vod(r: Req): Reply {
        val limit = r.query["limit"]?.toIntOrNull()?.coerceIn(0, 1000) ?: 60
        val offset = r.query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val group = r.query["group"]?.takeIf { it.isNotEmpty() }
        val needle = r.query["q"]?.let { fold(it.trim()) }?.takeIf { it.isNotEmpty() }
        val hits = catalog.titles.filter { (group == null || it.group == group) && (needle == null || needle in fold(it.name)) }
        return ok(obj {
            put("total", catalog.titles.size); put("matched", hits.size); put("offset", offset)
            put("groups", JsonArray(catalog.groups.map { g -> obj { put("name", g); put("count", catalog.titles.count { it.group == g }) } }))
            put("items", JsonArray(hits.drop(offset).take(limit).map { it.item(r.host) }))
        })
    }

    private fun play(r: Req, c: Ctx, b: JsonObject): Reply {
        val address = b.str("address").orEmpty()
        val t = catalog.playable(address) ?: throw Fail(404, "Título não encontrado.")
        if (c.profile.kids && !t.kids) throw Fail(403, "Este título não está liberado no perfil infantil.", "kids_forbidden")
        if (c.user.streams.keys.count { it != c.profile.id } >= c.user.maxStreams) throw Fail(429, "Muitas transmissões ao mesmo tempo.")
        val id = token(12)
        media[id] = address
        c.user.streams[c.profile.id] = id // playing again replaces the profile's stream
        return ok(obj { put("media_url", "http://$publicHost:$port/media/$id.wav"); put("local_url", "http://${r.host}/media/$id.wav") })
    }

    /** The whole of [bytes] (200) or the single range asked for (206; 416 when unsatisfiable). */
    private fun ranged(bytes: ByteArray, range: String?): Reply {
        val total = bytes.size.toLong()
        val base = mapOf("Accept-Ranges" to "bytes")
        val (a, b) = range?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }?.destructured
            ?: return Reply(200, "audio/wav", bytes, base)
        val start = if (a.isEmpty()) (total - (b.toLongOrNull() ?: 0)).coerceAtLeast(0) else a.toLong()
        val end = if (a.isEmpty() || b.isEmpty()) total - 1 else minOf(b.toLong(), total - 1)
        if ((a.isEmpty() && b.isEmpty()) || start >= total || start > end)
            return Reply(416, "audio/wav", ByteArray(0), base + ("Content-Range" to "bytes */$total"))
        return Reply(206, "audio/wav", bytes.copyOfRange(start.toInt(), end.toInt() + 1), base + ("Content-Range" to "bytes $start-$end/$total"))
    }
}

/** Runs the stand-in alone: args [port] [dataDir]; listens on 127.0.0.1 until killed. */
fun main(args: Array<String>) {
    val s = StubServer(File(args.getOrNull(1) ?: "stubs/server/data"), port = args.getOrNull(0)?.toInt() ?: 4100).start()
    println("Servidor substituto do ValtaLin em ${s.address}")
    Thread.currentThread().join()
}
