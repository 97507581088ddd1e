package app.valtalin.ui

import app.valtalin.data.Item
import app.valtalin.data.Progress

/** Sem progresso: valor padrão de progressOf na Shelf. */
internal val NoProgress: (Item) -> Progress? = { null }
