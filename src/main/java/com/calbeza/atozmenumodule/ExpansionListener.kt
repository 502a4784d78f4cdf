package com.calbeza.atozmenumodule

/**
 * Callbacks for a ClassificationItem; isFavouritingEnabled is queried separately.
 */
interface ExpansionListener {
    fun isFavouritingEnabled(): Boolean
    fun onChange(item: ClassificationItem)
    fun onAttach(item: ClassificationItem)
    fun onDetach(item: ClassificationItem)
}
