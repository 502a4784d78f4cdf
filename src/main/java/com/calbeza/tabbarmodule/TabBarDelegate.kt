/*
 * Callbacks a tab bar sends out for option selection and option changes.
 */
package com.calbeza.tabbarmodule

import com.calbeza.gen6.navigation.NavigationContent

interface TabBarDelegate {
    fun selectOption(option: NavigationContent, animated: Boolean)
    fun onOptionChanged(option: NavigationContent)
}
