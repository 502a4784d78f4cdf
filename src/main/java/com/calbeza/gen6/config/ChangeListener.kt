/*
 * Single-method callback; FeatureConfig calls onChanged before storing a new domain.
 */
package com.calbeza.gen6.config

interface ChangeListener {
    fun onChanged()
}
