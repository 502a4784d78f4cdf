/*
 * Lateral switcher variant that colours rows from a classification name and opens every selection
 * in a new ClassifiedSwitcherPanel.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem

class GradientStemRow(context: Context) : LateralSwitcher(context) {

    /**
     * When gradientKey is "1", the stem's own name is used; otherwise the parent's name is used,
     * falling back to "1".
     */
    override fun setGradient(stem: Stem) {
        if (stem.data.getString(HashedValue.gradientKey) == "1") {
            applyClassificationColors(stem.data.getString(HashedValue.nameKey) ?: "", stem)
        } else {
            stem.parent?.data?.getString(HashedValue.nameKey)?.also {
                applyClassificationColors(it, stem)
            } ?: run {
                applyClassificationColors("1", stem)
            }
        }
    }

    /**
     * A fresh panel is assigned before the base selection logic runs.
     */
    override fun selectMenuItem(stem: Stem, id: String) {
        menu = ClassifiedSwitcherPanel(context)
        super.selectMenuItem(stem, id)
    }
}
