/*
 * Tells whether a step has finished or is still going.
 */
package com.calbeza.gen6.ui

enum class Completion {
    Done,
    StillGoing
}
