/*
 * Serializable playback record whose getters derive a progress fraction, remaining minutes and an
 * episode flag.
 */
package app.valtalin.data

import kotlinx.serialization.Serializable

/**
 * A playback progress entry. [position] and [duration] are in seconds.
 *
 * [address] is the stream that was played; [item] is the entry it belongs to.
 */
@Serializable
data class Progress(
    val item: Item,
    val address: String,
    val label: String? = null,
    val position: Double,
    val duration: Double,
) {
    /**
     * Zero duration gives 0; 30 of 120 seconds gives 0.25, and positions past the end clamp to 1.
     */
    val fraction: Float
        get() = if (duration > 0) (position / duration).toFloat().coerceIn(0f, 1f) else 0f

    /**
     * Truncates and floors at 1, so 90 seconds left gives 1, and so does any position past the
     * end.
     */
    val minutesLeft: Int get() = ((duration - position) / 60).toInt().coerceAtLeast(1)

    /** True when there is a label or [address] differs from the item's own address. */
    val isEpisode: Boolean get() = !label.isNullOrBlank() || address != item.address

    /** Assistido até o fim: 97% ou mais (a faixa de progresso some a partir daí). */
    val done: Boolean get() = fraction >= 0.97f
}
