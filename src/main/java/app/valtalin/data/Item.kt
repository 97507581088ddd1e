/*
 * Serializable catalog entry whose optional details sit in the string map attrs; getters parse
 * them on every access and yield null when a key is missing or unparsable.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class Item(
    val name: String,
    val logo: String? = null,
    val group: String? = null,
    val address: String,
    val attrs: Map<String, String>? = null,
) {
    val year: String? get() = attrs?.get("year")
    /**
     * Zero or negative ratings count as absent.
     */
    val rating: Double? get() = attrs?.get("rating")?.toDoubleOrNull()?.takeIf { it > 0 }
    val description: String? get() = attrs?.get("description")
    val genres: String? get() = attrs?.get("genres")
    val durationSec: Int? get() = attrs?.get("duration")?.toIntOrNull()
    /** direção e elenco: nomes separados por vírgula nos atributos */
    val director: List<String> get() = names("director")
    val cast: List<String> get() = names("cast")
    /** nº de episódios (presente => série) */
    val episodes: Int? get() = attrs?.get("episodes")?.toIntOrNull()
    val isSeries: Boolean get() = episodes != null

    /** nome sem o "(ano)" final, quando há ano nos atributos */
    val cleanName: String
        get() {
            if (year == null) return name
            // "Dune (2021)" becomes "Dune"; a name that is only the year stays unchanged.
            return name.replace(Regex("""\s*\(\d{4}\)\s*$"""), "").ifBlank { name }
        }

    private fun names(key: String): List<String> =
        attrs?.get(key)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

    /** nova instância com os mesmos campos */
    fun slim() = Item(name, logo, group, address, attrs)
}
