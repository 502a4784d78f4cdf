package com.calbeza.gen6.ui

import android.content.Context
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

class ViewFactoryRegistry {
    private val factories = mutableMapOf<String, KClass<*>>()

    // Instantiates the registered view class through its primary constructor.
    fun createView(key: String, context: Context): ValidatedLayout? {
        // Gives null for an unknown key, a class with no primary constructor, or a result that is
        // not a ValidatedLayout.
        return factories[key]?.primaryConstructor?.call(context) as? ValidatedLayout
    }

    /**
     * Registering the same key again replaces the earlier class.
     */
    fun <T> register(key: String, value: KClass<T>) where T : ValidatedLayout, T : StemAware {
        factories[key] = value
    }
}
