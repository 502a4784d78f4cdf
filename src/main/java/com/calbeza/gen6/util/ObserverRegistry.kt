/*
 * Keeps one registry per module label, each holding string values and weakly referenced observers
 * per key. forModule creates and stores a registry on first request. observe registers a listener
 * and at once delivers the current value if one exists. Changing values notifies nobody until
 * refresh is called.
 */
package com.calbeza.gen6.util

import com.calbeza.gen6.data.DataRegistry
import java.lang.ref.WeakReference

class ObserverRegistry {

    var moduleName: String? = null

    var values: MutableMap<String, String> = mutableMapOf()
    private val observers: MutableMap<String, ArrayList<WeakObserver>> = mutableMapOf()

    companion object {
        private val instancesLazy: Lazy<MutableMap<String, ObserverRegistry>> = lazy { mutableMapOf() }
        val instances: MutableMap<String, ObserverRegistry> get() = instancesLazy.value
        fun forModule(forModule: ModuleName): ObserverRegistry {
            return instances[forModule.label] ?: run {
                ObserverRegistry().apply {
                    moduleName = forModule.label
                    instances += forModule.label to this
                }
            }
        }
    }

    fun refresh() {
        // Observers of keys with no entry in values are not notified.
        values.forEach { (key, value) ->
            val newValue: String = value
            observers[key]?.forEach { weakObserver ->
                val (weakObserverRef, maybeTransformFn) = weakObserver
                val transform: ((String) -> String)? = maybeTransformFn
                var transformedValue: String = newValue
                if (transform != null) {
                    transformedValue = transform.invoke(transformedValue)
                }
                (weakObserverRef?.get() ?: return@forEach).onValueChanged(transformedValue)
            }
        }

        // Cleared references are pruned in a later validator task, and only under keys present in
        // values.
        DataRegistry.validator.invokeLater {
            values.forEach {
                observers[it.key]?.removeAll { weakRef -> weakRef.observer?.get() == null }
            }
        }
    }
    fun observe(
        key: String,
        observer: ValueObserver,
        transform: ((String) -> String)? = null
    ) {
        // Removing first means an observer watches at most one key in this registry, so observing
        // a second key drops the first.
        removeObserver(observer)

        val observerList = observers[key] ?: arrayListOf()
        observerList.add(WeakObserver(WeakReference(observer), transform))
        observers[key] = observerList

        val value: String = values.getOrElse(key) {
            return
        }

        val toNotify = if (transform != null) transform(value) else value

        observer.onValueChanged(toNotify)
    }

    fun removeObserver(observer: ValueObserver) {
        observers.keys.forEach { key ->
            observers[key]?.removeAll {
                it.observer?.get() == observer
            }
        }
    }

}
