package com.calbeza.atozmenumodule

/**
 * Receives item selection events.
 */
interface SelectionListener {

    /**
     * Called when an item is selected.
     *
     * @param item The selected [ClassificationItem].
     */
    fun onItemSelected(item: ClassificationItem)

}
