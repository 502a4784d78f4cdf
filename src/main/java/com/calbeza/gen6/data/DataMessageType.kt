/*
 * Kinds of data message, each tied to a one-letter code string.
 */
package com.calbeza.gen6.data

enum class DataMessageType(val code: String) {
	Snapshot("F"),
	Update("U"),
	Insert("I"),
	Delete("D")
}
