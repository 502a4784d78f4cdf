/*
 * Holds "back" easing curves that map a progress value to an eased value, overshooting past the 0
 * to 1 range along the way.
 */
package com.calbeza.gen6.ui

class Easing {
    companion object {
        private const val OVERSHOOT = 1.70158

        /**
         * Ends at 0 for input 0 and at 1 for input 1 (1 × 2.70158 − 1.70158 = 1), dipping below 0
         * in between.
         */
        val easeInBack: (Float) -> Float = { elapsedTime ->
            val scaledTime = elapsedTime
            val over = OVERSHOOT

            (scaledTime * (over + 1) - over)
                .times(scaledTime * scaledTime)
                .toFloat()
        }

        /**
         * The input is shifted by −1, so input 0 gives (−2.70158 + 1.70158) + 1 = 0 and input 1
         * gives 1.
         */
        val easeOutBack: (Float) -> Float = { elapsedTime ->
            val scaledTime = elapsedTime - 1
            val over = OVERSHOOT

            ((scaledTime.times(over + 1) + over)
                .times(scaledTime * scaledTime) + 1)
                .toFloat()
        }

        /**
         * The overshoot is scaled by 1.525 and time is doubled, so input 0.5 enters the second
         * branch and returns 0.5.
         */
        val easeInOutBack: (Float) -> Float = { elapsedTime ->
            val scaledTime = elapsedTime * 2
            val over = OVERSHOOT * 1.525

            if (scaledTime < 1) {
                (scaledTime * (over + 1) - over)
                    .times(scaledTime * scaledTime)
                    .times(0.5)
            } else {
                val scaleBounceTime = scaledTime - 2
                ((scaleBounceTime * (over + 1) + over)
                    .times(scaleBounceTime * scaleBounceTime) + 2)
                    .times(0.5)
            }.toFloat()
        }
    }
}
