/*
 * Holds the header bar height of 44 as a private constant.
 */
package com.calbeza.headermodule

object HeaderConstants {

    private const val barHeight = 44f
}
