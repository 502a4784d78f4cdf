/*
 * Keeps the currently selected id and notifies every registered delegate whenever an id is
 * selected. Registration is passed through to a delegate list.
 */
package com.calbeza.atozmenumodule

import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates

class SelectionModel : Delegates<SelectionDelegate> {

    private val delegateSupport = DelegateList<SelectionDelegate>()

    override val delegates: ArrayList<SelectionDelegate>
        get() = delegateSupport.delegates

    override fun addDelegate(delegate: SelectionDelegate) = delegateSupport.addDelegate(delegate)

    override fun removeDelegate(delegate: SelectionDelegate) = delegateSupport.removeDelegate(delegate)

    var id: String? = null

    fun selectId(id: String) {
        this.id = id

        // Delegates are notified even when the id equals the current one.
        delegates.forEach { delegate -> delegate.onIdChanged(id) }
    }
}
