/*
 * Data side of the stand-in for the ValtaLin server used by tests and tries: the in-memory
 * accounts (users, profiles, per-profile prefs, open streams) and the VOD catalog, both loaded
 * from the files in stubs/server/data. Nothing here is canned: every reply the server gives is
 * computed from these objects.
 */
package stubs.server

import java.io.File
import java.text.Normalizer
import java.time.LocalDate
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Reads a string field of a JSON object, null when absent, JSON null or not a primitive. */
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** One profile of an account; [id] is unique across the server. */
class UserProfile(val id: String, var name: String, var avatar: String, var kids: Boolean, val main: Boolean) {
    fun json() = buildJsonObject { put("id", id); put("name", name); put("avatar", avatar); put("kids", kids); put("main", main) }
}

/** Preferences of one profile; each entry is the JSON object exactly as the client sent it. */
class ProfilePrefs {
    val favorites = mutableListOf<JsonObject>()
    val recents = mutableListOf<JsonObject>()
    val progress = mutableListOf<JsonObject>()
}

/**
 * An account. Tests may change any `var` directly, e.g. `accessUntil = LocalDate.now().plusDays(30)`
 * to renew it (the server itself never renews an account) or [lapseProvider] to end the provider
 * session.
 */
class User(
    val username: String,
    var password: String,
    var role: String,
    var accessUntil: LocalDate,
    var maxStreams: Int,
    val profiles: MutableList<UserProfile>,
) {
    /** Prefs keyed by profile id. */
    val prefs = mutableMapOf<String, ProfilePrefs>()
    /** Open streams: profile id -> media id. */
    val streams = mutableMapOf<String, String>()
    /** Provider session end in epoch millis; 0 = lapsed (the state at server start). */
    @Volatile var providerUntil: Long = 0

    val mainProfile: UserProfile get() = profiles.first { it.main }
    val expired: Boolean get() = accessUntil.isBefore(LocalDate.now())
    fun prefsOf(profileId: String) = prefs.getOrPut(profileId) { ProfilePrefs() }
    fun lapseProvider() { providerUntil = 0 }
    fun json() = buildJsonObject { put("username", username); put("role", role) }

    companion object {
        /** Loads users.json; `access_days` is relative to today so the data never goes stale. */
        fun load(file: File): Map<String, User> = Js.parse(file).jsonArray.associate { e ->
            val o = e.jsonObject
            val profiles = o["profiles"]!!.jsonArray.map {
                val p = it.jsonObject
                UserProfile(p.str("id")!!, p.str("name")!!, p.str("avatar") ?: "", p.str("kids") == "true", p.str("main") == "true")
            }
            val u = User(o.str("username")!!, o.str("password")!!, o.str("role") ?: "user",
                LocalDate.now().plusDays(o.str("access_days")!!.toLong()), o.str("max_streams")?.toInt() ?: 1,
                profiles.toMutableList())
            require(profiles.count { it.main } == 1) { "${u.username}: exactly one main profile" }
            u.username to u
        }
    }
}

/** Small JSON helpers shared by the server files. */
internal object Js {
    val codec = kotlinx.serialization.json.Json { prettyPrint = false }
    fun parse(file: File) = codec.parseToJsonElement(file.readText())
}

/** Lower-case text without accents, for slugs and for accent-insensitive search ("acao" ~ "Ação"). */
internal fun fold(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)

/** An episode; [address] is unique across the catalog. */
class EpisodeRec(val season: Int, val number: Int, val name: String, val address: String, val duration: Int) {
    val label get() = "S%02d-E%02d %s".format(season, number, name)
}

/** A catalog title: a movie (with [duration]) or a [series] (with [seasons]). */
class Title(
    val name: String, val group: String, val slug: String, val year: Int, val genres: String,
    val rating: String?, val poster: Boolean, val kids: Boolean, val description: String,
    val duration: Int?, val seasons: List<List<EpisodeRec>>, val director: String = "", val cast: String = "",
) {
    val series get() = duration == null
    val address get() = (if (series) "serie/" else "filme/") + slug

    /** The Item JSON the client decodes; [host] is the Host header of the request (for the poster URL). */
    fun item(host: String) = buildJsonObject {
        put("name", name)
        if (poster) put("logo", "http://$host/posters/$slug.png")
        put("group", group)
        put("address", address)
        put("attrs", buildJsonObject {
            put("year", year.toString()); put("genres", genres); put("description", description)
            rating?.let { put("rating", it) }
            duration?.let { put("duration", it.toString()) }
            if (series) put("episodes", seasons.sumOf { it.size }.toString())
            if (director.isNotEmpty()) put("director", director)
            if (cast.isNotEmpty()) put("cast", cast)
        })
    }
}

/** The VOD catalog: declared [groups] (in order, possibly empty) and [titles] in catalog order. */
class Catalog(val groups: List<String>, val titles: List<Title>) {
    private val byAddress = titles.associateBy { it.address }
    private val episodes = titles.flatMap { t -> t.seasons.flatten().map { it.address to t } }.toMap()

    /** The title an address plays: a movie's address or an episode's (then its series); null otherwise. */
    fun playable(address: String): Title? = byAddress[address]?.takeIf { !it.series } ?: episodes[address]
    fun title(address: String) = byAddress[address]
    fun byName(name: String) = titles.first { it.name == name }

    /** Test helper: the address of episode [episode] of season [season] of the series named [series]. */
    fun episodeAddress(series: String, season: Int, episode: Int) = byName(series).seasons[season - 1][episode - 1].address

    companion object {
        /** Parses catalog.txt (format described at the top of that file). */
        fun load(file: File): Catalog {
            val groups = mutableListOf<String>()
            val titles = mutableListOf<Title>()
            val slugs = mutableSetOf<String>()
            fun slug(name: String): String {
                val base = fold(name.replace(Regex("""\s*\(\d{4}\)\s*$"""), "")).replace(Regex("[^a-z0-9]+"), "-").trim('-')
                var s = base; var n = 2
                while (!slugs.add(s)) s = "$base-${n++}"
                return s
            }
            fun add(t: Title) { if (t.group !in groups) groups += t.group; titles += t }
            file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                val f = line.split("|")
                when (f[0]) {
                    "grupo" -> if (f[1] !in groups) groups += f[1]
                    "filme" -> add(Title(f[2], f[1], slug(f[2]), f[3].toInt(), f[4], f[6].ifBlank { null },
                        's' !in f[7], 'k' in f[7], f[8], f[5].toInt() * 60, emptyList(), f.getOrElse(9) { "" }, f.getOrElse(10) { "" }))
                    "serie" -> add(Title(f[2], f[1], slug(f[2]), f[3].toInt(), f[4], f[5].ifBlank { null },
                        's' !in f[6], 'k' in f[6], f[7], null, mutableListOf(), f.getOrElse(8) { "" }, f.getOrElse(9) { "" }))
                    "temporada" -> {
                        val t = titles.last().also { require(it.series) { "temporada sem série: $line" } }
                        val seasons = t.seasons as MutableList<List<EpisodeRec>>
                        val s = seasons.size + 1
                        seasons += f[2].split(";").mapIndexed { i, name ->
                            EpisodeRec(s, i + 1, name, "${t.address}/t${s}e${i + 1}", f[1].toInt() * 60 + i * 37)
                        }
                    }
                    "gerar" -> {
                        val (starts, ends, genres, plots) = f.subList(3, 7).map { it.split(";") }
                        for (i in 0 until f[2].toInt()) {
                            val round = i / (starts.size * ends.size)
                            val name = starts[i % starts.size] + " " + ends[(i / starts.size) % ends.size] +
                                (if (round > 0) " ${round + 1}" else "")
                            val rating = if (i % 9 == 4) null else "%.1f".format(Locale.ROOT, 5.0 + (i * 37 % 45) / 10.0)
                            add(Title(name, f[1], slug(name), 1985 + i * 7 % 40, genres[i % genres.size], rating,
                                i % 11 != 6, false, plots[i % plots.size], (85 + i * 13 % 60) * 60, emptyList()))
                        }
                    }
                    else -> error("linha desconhecida no catálogo: $line")
                }
            }
            return Catalog(groups, titles)
        }
    }
}

/** An avatar from avatars.json; [color] is 0xRRGGBB. */
class AvatarRec(val id: String, val name: String, val color: Int) {
    companion object {
        fun load(file: File) = Js.parse(file).jsonArray.map {
            val o = it.jsonObject
            AvatarRec(o.str("id")!!, o.str("name")!!, o.str("color")!!.removePrefix("#").toInt(16))
        }
    }
}
