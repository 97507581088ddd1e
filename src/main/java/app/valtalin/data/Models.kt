/*
 * Formatting helpers that turn episode labels and second counts into short display strings.
 */
package app.valtalin.data

/** rótulos de episódio limpos: "S01-E03 Ed" -> "T1 E3" */
fun epName(label: String?): String {
    if (label.isNullOrBlank()) return "Episódio"
    val m = Regex("""^\s*S(\d+)\s*-?\s*E(\d+)""", RegexOption.IGNORE_CASE).find(label)
    if (m != null) {
        val s = m.groupValues[1].toInt()
        val e = m.groupValues[2].toInt()
        return "T$s E$e"
    }
    return label
}

/** segundos -> "1h 23min" / "45 min" (arredondado ao minuto) */
fun runtime(sec: Int): String {
    // Adding 30 rounds to the nearest minute: 5000 s gives 83 min, shown as "1h 23min".
    val m = (sec + 30) / 60
    return if (m >= 60) "${m / 60}h ${"%02d".format(m % 60)}min" else "$m min"
}

/** segundos -> h:mm:ss */
fun clock(sec: Double): String {
    // Negative input clamps to zero; fractional seconds are truncated.
    val s = sec.toInt().coerceAtLeast(0)
    val h = s / 3600; val m = (s / 60) % 60; val ss = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, ss) else "%d:%02d".format(m, ss)
}
