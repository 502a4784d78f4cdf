/*
 * Declares the text, optional format and formatter of a validatable text input.
 */
package com.calbeza.gen6.ui

import com.calbeza.gen6.validation.Validatable

interface TextInput : Validatable {
    var text: String
    var textFormat: TextFormat?
    val formatter: Size
}
