/*
 * Waits 400 ms after each emitted search text, then stores the trimmed text in the query state
 * through setSearchQuery.
 */
package app.valtalin.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Debounce da busca. */
internal class SearchQueryCollector(
    private val query: MutableState<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        delay(400)
        setSearchQuery(query, value.trim())
    }
}

/** Passa o texto digitado (já aparado) para a busca. */
internal fun setSearchQuery(query: MutableState<String>, text: String) {
    query.value = text
}
