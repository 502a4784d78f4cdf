package com.calbeza.gen6.config

import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.StemListener

class ConfigWatcher : StemListener {
    private var currentStem: Stem? = null
        private set

    private val delegates by lazy { LinkedHashMap<HashedValue, ArrayList<UpdateDelegate>>() }

    val delegateMap: MutableMap<HashedValue, ArrayList<UpdateDelegate>>
        get() = delegates

    companion object {
        @JvmStatic fun prepare() {}
    }

    fun subscribeToConfig() {
        // Each publish on this topic replaces the watched stem and replays its data to all
        // matching delegates.
        DataRegistry.dispatcher.subscribe("CONFIG_" + DataRegistry.config.primaryFilter + '_' + DataRegistry.config.secondaryFilter) { topic: String ->
            stem = DataRegistry.stemStore.getStem(topic)
            stem?.let { onAttributesSet(it, it.data) }
        }
    }

    override fun onStemAdded(stem: Stem, insertStem: Stem) { /* expected no-op */ }

    override fun onStemRemoved(stem: Stem) {
        stem.removeDelegate(this)
    }

    /**
     * A delegate registered under several attributes present in one update is called once per
     * matching attribute.
     */
    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        updateData.getAttributes().forEach {
            val list = delegateMap[it]
            list?.forEach { delegate -> delegate.onUpdate(stem, updateData) }
        }
    }

    /**
     * add delegate to list of items attached to this hashed value
     *
     * @param attribute the attribute hashed value to connect to
     * @param delegate a change notification passed through to here
     */
    fun addDelegate(attribute: HashedValue, delegate: UpdateDelegate) {
        // add to the data map
        delegateMap[attribute]?.add(delegate) ?: run {
            // The first delegate for an attribute creates its list. Duplicates are not checked, so
            // adding twice gives two callbacks.
            delegateMap[attribute] = arrayListOf(delegate)
        }
        // refire the last publish
        stem?.let { delegate.onUpdate(it, it.data) }
    }

    /**
     * remove delegate from list of items attached to this hashed value
     *
     * @param attribute the attribute hashed value to connect to
     * @param delegate a change notification passed through to here
     */
    fun removeDelegate(attribute : HashedValue, delegate: UpdateDelegate) {
        // remove from the data map
        delegateMap[attribute]?.let { delegateArray ->
            val iterator = delegateArray.iterator()
            // Removes every occurrence, so a delegate added twice is fully dropped. An emptied
            // list stays in the map.
            while (iterator.hasNext()) {
                if (iterator.next() == delegate)
                    iterator.remove()
            }
        }
    }

    /**
     * Falls back to an empty string when there is no stem or the lookup yields null.
     */
    fun getString(attribute: HashedValue): String = stem?.data?.getString(attribute) ?: ""

    fun getBytes(attribute: HashedValue): ByteArray? = stem?.data?.getBytes(attribute)

    var stem: Stem?
        get() = currentStem
        set(value) {
            // Detach from the old stem before swapping so it stops calling back here. Assigning
            // null only detaches.
            currentStem?.removeDelegate(this)
            currentStem = value
            currentStem?.addDelegate(this)
        }
}
