/*
 * Empty class with no members or behaviour of its own.
 */
package com.calbeza.gen6.ui

class UiPlaceholder
