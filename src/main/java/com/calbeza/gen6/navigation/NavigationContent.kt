/*
 * The five top-level content sections that Navigator can switch between.
 */
package com.calbeza.gen6.navigation

enum class NavigationContent {
    HOME, SPORTS, INPLAY, MYBETS, SEARCH
}
