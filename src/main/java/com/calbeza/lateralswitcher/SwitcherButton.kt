/*
 * A tappable switcher item bound to one stem. Assigning a stem moves the delegate registration to
 * it, flags the label for refresh and schedules a rebuild. createChildren sets the view id and a
 * tap handler that toggles active and reports every tap, and onCreateChildren rewrites the text
 * only after a stem change. Losing the parent on detach or layout reset drops the stem, which also
 * unregisters the delegate.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.sportsbook.App

open class SwitcherButton(context: Context) : SwitcherItemView(context), StemDataListener {
    var labelChanged = false

    override var stem: Stem? = null
        set(value) {
            // Unregisters from the previous stem before registering with the new one, and
            // assigning null only unregisters.
            field?.removeDelegate(this)
            value?.addDelegate(this)
            labelChanged = true
            field = value
            markNeedsCreate()
        }
    var stemAttributeName: HashedValue = HashedValue.defaultNameKey


    override fun createChildren() {
        super.createChildren()
        stem?.let { stem ->
            val identifier = HashedValue.readIdentifier(stem.data)
            if (!identifier.isNullOrEmpty()) {
                id = identifier
            } else {
                val key = HashedValue.k(stem.data)
                // Without an identifier, only stems whose key starts with OV get an event key id,
                // and others keep their current id.
                if (key != null && key.startsWith("OV")) id = buildEventKey(stem) ?: ""
            }
            tapHandler = setTapHandler@{ _ ->
                if(!active) {
                    active = true
                    applyLayout()
                    handleSelection()
                } else {
                    active = false
                    refreshDisplay()
                }
                delegate?.onItemSelected(this@SwitcherButton, stem)
            }
        }
    }

    override fun onCreateChildren() {
        if (labelChanged) {
            labelChanged = false
            stem?.let { stem ->
                stem.data[stemAttributeName]?.let {
                    val label =
                        if (stem.data[HashedValue.labelKey].isNullOrEmpty()) it
                        else stem.data[HashedValue.labelKey]
                    text = label ?: ""
                }
            }
        }
        super.onCreateChildren()
    }

    final override fun onLayoutReset() {
        if(this.parent == null) stem = null
    }

    final override fun onDetachedFromWindow() {
        if(this.parent == null) stem = null
        super.onDetachedFromWindow()
    }

    final override fun onStemRefresh() {
        App.removeObserver(this)
        super<SwitcherItemView>.onStemRefresh()
    }
}
