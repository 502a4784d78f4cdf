/*
 * Reuses ScaledPath objects through a shared list seeded with one path: obtain takes the oldest
 * pooled path or makes one, recycle resets and returns it.
 */
package com.calbeza.gen6.ui

internal class PathPool {
    companion object {
        private val pool = arrayListOf(ScaledPath())

        fun obtain(): ScaledPath {
            val path = if (pool.isNotEmpty()) {
                pool.removeAt(0)
            } else {
                ScaledPath()
            }
            return path
        }

        fun recycle(path: ScaledPath) {
            path.reset()
            pool.add(path)
        }
    }
}
