/*
 * Declares a class with no members, state or behaviour.
 */
package com.calbeza.gen6.util

class EmptyHolder
