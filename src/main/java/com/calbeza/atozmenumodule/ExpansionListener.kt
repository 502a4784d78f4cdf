package com.calbeza.atozmenumodule

/**
 * Callbacks for a ClassificationItem; isEnabled is queried separately.
 */
internal interface ExpansionListener {
    fun isEnabled(): Boolean
    fun onChange(item: ClassificationItem)
    fun onAttach(item: ClassificationItem)
    fun onDetach(item: ClassificationItem)
}
