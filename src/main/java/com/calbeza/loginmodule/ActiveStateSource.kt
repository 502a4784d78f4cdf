/*
 * Exposes one flag that LoginTransitionView reads on tap to choose its sequence.
 */
package com.calbeza.loginmodule

interface ActiveStateSource {
    val isActive: Boolean
}
