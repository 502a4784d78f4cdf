/*
 * Gives an object a depth that picks its queue bucket in the manager, which accepts 0 to 49.
 */
package com.calbeza.gen6.validation

interface Nestable {
    var nestLevel: Int
}
