/*
 * Serializable envelope of /api/vod/episodes: the seasons of one series.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

@Serializable
data class Seasons(val seasons: List<Season> = emptyList())
