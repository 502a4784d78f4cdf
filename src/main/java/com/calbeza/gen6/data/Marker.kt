/*
 * A marker annotation kept at runtime so reflection can find it; it is visible only within the
 * module.
 */
package com.calbeza.gen6.data

@Retention(AnnotationRetention.RUNTIME)
internal annotation class Marker
