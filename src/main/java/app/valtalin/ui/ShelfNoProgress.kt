package app.valtalin.ui

import app.valtalin.data.Item
import app.valtalin.data.Progress

/** Sin progreso: valor por defecto de progressOf en Shelf */
internal val NoProgress: (Item) -> Progress? = { null }
