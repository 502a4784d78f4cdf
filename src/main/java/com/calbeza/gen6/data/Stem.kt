/*
 * Keeps a tree of attribute-bearing nodes whose children can be hidden by a shared regex filter,
 * and tells listeners as nodes are added, changed, hidden or removed. Children get their data and
 * filter state from updateData before addChild links them. applyUpdate later merges attributes,
 * moves the node to its order index and rechecks the filter. Changes set filterDirty, and the
 * visibleChildren getter rebuilds and renumbers the visible list on demand. serializedSize,
 * writeTo and toBytes write a node and its visible descendants depth first into one byte array.
 */
package com.calbeza.gen6.data

import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import java.util.regex.Matcher
import java.util.regex.Pattern

open class Stem() : Delegates<StemListener> {

    companion object {
        /**
         * Set only by setPattern, and reading it before that throws. So updateData and applyUpdate
         * fail on the first non-empty filter value if no pattern was set.
         */
        private lateinit var compiledPattern : Pattern
        private var patternSource = ""

        /**
         * Matches a backslash, a double or single quote, a newline or a carriage return, which are
         * the five characters encode escapes.
         */
        private val escapePattern = Pattern.compile("\\\\|[\"'\n\r]")

        /**
         * Values are Matcher replacement strings, where a backslash escapes the next character. So
         * each wanted backslash is written twice, and the backslash entry yields two backslashes
         * in the output.
         */
        private val escapeReplacements = mapOf(
            "\\" to "\\\\\\\\",
            "\"" to "\\\\\"",
            "'"  to "\\\\'",
            "\n" to "\\\\n",
            "\r" to "\\\\r"
        )

        /**
         * Filter verdicts shared by every stem, keyed by pattern source followed by filter value,
         * so a new pattern never hits verdicts computed under an old one.
         */
        val resultCache by lazy { mutableMapOf<String, Boolean>() }

        fun getPatternSource(): String {
            return patternSource
        }

        fun setPattern(data: String) {
            // Skips recompiling when the same source is set again after a pattern already exists.
            if(data == getPatternSource() && ::compiledPattern.isInitialized) {
                return
            }
            patternSource = data
            compiledPattern = Pattern.compile(data)
        }
    }

    var parent: Stem? = null
    /**
     * Changed only by updateData and applyUpdate; a filtered child is left out of the rebuilt
     * visible list.
     */
    var filtered = false
        private set
    /**
     * When true, the next read of visibleChildren rebuilds the visible list.
     */
    var filterDirty = false
    /**
     * Count of unfiltered children. It is adjusted step by step on insert, remove, adopt and
     * filter changes, and reset to the true count on each rebuild.
     */
    var visibleCount = 0
    var key: HashedValue? = null
    var registered: Boolean = false
    var proxy: Stem? = null
    private var childDeleteListeners: ArrayList<ChildDeleteListener>? = null

    private val delegateManager = DelegateList<StemListener>()
    var data = AttributeSet()
    val children = ArrayList<Stem>();
    val filteredChildren by lazy { ArrayList<Stem>() }

    /**
     * Links the stem as a child and places it by its order value. Delegates are notified only if
     * the stem is not filtered.
     */
    private fun insertChild(stem: Stem) {
        stem.parent = this
        var done = false
        // A stem whose order index is past the end is appended; otherwise it is inserted at that
        // index. With three children, order 1 goes to index 1 and order 5 to the end. Without a
        // usable number, it is appended below.
        stem.data[HashedValue.orderKey()]?.let { key ->
            key.toIntOrNull()?.let { i ->
                while (children.size < i.toInt()) {
                    children.add(stem)
                    done = true
                    break
                }
                if (!done) {
                    if (i.toInt() <= this.children.size) {
                        children.add(i.toInt(), stem)
                    } else {
                        children.add(stem)
                    }
                    done = true
                }
            }
        }

        if(!done) {
            children.add(stem)
        }

        if(!stem.filtered) {
            if(visibleChildren.size <= 0) {
                visibleCount++
            }
            else {
                // Marks the list dirty and reads it at once, so the visible list is rebuilt,
                // renumbered and recounted before delegates hear of the new stem.
                filterDirty = true
                visibleChildren
            }

            delegates.forEach {
                try{
                    it.onStemAdded(this, stem)
                }
                catch (ex : Exception) {
                    ErrorReporter.trace("stemInsertHandler threw for delegate " + it.javaClass.name, "Delegate: " + it.javaClass.name + " -- Message: " + ex.message)
                }
            }
        }
        else {
            // A filtered stem still joins children; only the visible list is marked for rebuild.
            filterDirty = true
        }
    }

    /**
     * Tears down this stem and its subtree in order: delegates first, then children last to first,
     * the registry entry, the proxy, and finally the link to its parent.
     */
    open fun delete(){
        // Iterates a copied array, so delegates may remove themselves from this stem while being
        // told.
        delegates.toTypedArray().forEach {
            try{
                it.onStemRemoved(this)
            }
            catch (ex : Exception) {
                ErrorReporter.trace("stemDeleteHandler threw for delegate " + it.javaClass.name, ex.message.toString())
            }
        }

        while(children.size > 0){
            val c = children.removeLast();
            // Clearing the parent first makes the child's own delete skip removeChild on this
            // stem, which has already dropped it from the list.
            c.parent = null
            c.delete()
        }

        if(registered) {
            val key = data[HashedValue.idKey()]
            // Only a registered stem with a non-empty id value is taken out of the stem store.
            if(key?.isNotEmpty() == true) {
                DataRegistry.stemStore.removeStem(key)
            }
        }

        proxy?.delete()
        proxy = null

        parent?.let{
            it.removeChild(this)
            // removeChild cleared the parent link. It is restored so child-delete listeners can
            // still see it, then cleared for good.
            parent = it
            childDeleteListeners?.forEach { it ->
                try{
                    it.onChildDeleted(this)
                }
                catch (ex : Exception) {
                    ErrorReporter.trace("stemChildDelete threw for delegate " + it.javaClass.name, ex.message.toString())
                }
            }
            parent = null
        }
    }

    /**
     * Acts only when the stem's parent is this one; any other stem is ignored.
     */
    open fun removeChild(stem: Stem){
        val p = stem.parent
        if(p != null && p == this){
            if(!stem.filtered) visibleCount--
            if(!(visibleChildren.size == 0)) filterDirty = true
            stem.parent = null
            // The parent link is cleared even when the stem is not found in children.
            val idx = children.indexOf(stem)
            if(idx > -1) {
                children.removeAt(idx)
            }
        }
    }

    /**
     * Replaces the whole attribute set, where applyUpdate merges instead. It also registers the
     * stem when not yet registered and sets filtered when the filter value matches.
     */
    fun updateData(incomingData: AttributeSet) {
        data = incomingData

        if(!registered) DataRegistry.stemStore.register(this)

        var filter = false
        incomingData[HashedValue.filterKey()]?.let { filtersData ->
            if (filtersData.isNotEmpty()) {
                // Verdicts are looked up by pattern source plus filter value: with pattern "x" and
                // value "ab", the key is "xab".
                val existingResult = Stem.resultCache[patternSource + filtersData]
                if (existingResult == null) {
                    val m: Matcher = compiledPattern.matcher(filtersData)
                    // only a non-empty match at an even offset filters the stem
                    while (!filter && m.find()) {
                        val start = m.start()
                        m.group()?.let { match ->
                            if (match.isNotEmpty() && start and 1 != 1) {
                                filter = true
                            }
                        }
                    }
                } else {
                    filter = existingResult
                }
                if (filter) {
                    // Only sets filtered; a value that no longer matches does not clear it here.
                    this.filtered = true
                    this.parent?.filterDirty = true
                }
                Stem.resultCache.put(patternSource + filtersData, filter)
            }
        }
        parent?.visibleCount = parent!!.visibleCount + 1

        delegates.forEach {
            try{
                it.onAttributesSet(this, data)
            }
            catch (ex : Exception) {
                ErrorReporter.trace("stemUpdateHandler threw for delegate " + it.javaClass.name, ex.message.toString())
            }
        }
    }

    /**
     * Serializes the subtree and escapes it as text, prefixed with F (the Snapshot code) and a
     * bar.
     */
    fun encode() : String{
        val body = toBytes().toString(Charsets.UTF_8)
        if (body.isEmpty()) return "F|"

        val escaped = if (body.length > 12000) {
            // long bodies are escaped in a single pass over the regex matches
            val m = escapePattern.matcher(body)
            val sb = StringBuffer()
            while (m.find()) {
                // The pattern matches only the five map keys, so the lookup always finds an entry.
                val repl = escapeReplacements[m.group()] ?: continue
                m.appendReplacement(sb, repl)
            }
            m.appendTail(sb)
            sb.toString()
        } else {
            // Backslashes are doubled first, so the backslashes added by the later replacements
            // are not doubled again; a newline ends up as a backslash followed by n.
            body.replace("\\", "\\\\", false)
                .replace("\"", "\\\"", false)
                .replace("'", "\\'", false)
                .replace("\n", "\\n", false)
                .replace("\r", "\\r", false)
        }
        return "F|$escaped"
    }

    /**
     * Merges each incoming attribute into the current data, moves the stem to its new order index
     * and rechecks the filter. Delegates hear of visibility changes and of the incoming
     * attributes.
     */
    fun applyUpdate(incomingData: AttributeSet) {
        incomingData.getAttributes().forEach{
            data.setBytes(it, incomingData.getBytes(it))
        }
        // Reordering and filter checks happen only for a stem with a parent; a root stem just
        // merges.
        parent?.let { parent ->
            incomingData[HashedValue.orderKey()]?.let { key ->
                key.toIntOrNull()?.let { i ->
                    val idx = parent.children.indexOf(this)
                    if (idx > -1) {
                        parent.children.removeAt(idx)
                    }
                    parent.children.add(
                        if (i.toInt() > parent.children.size) {
                            parent.children.size
                        } else {
                            i
                        }.toInt(), this)
                }
            }

            val filtersData = incomingData[HashedValue.filterKey()]
            if (!filtersData.isNullOrEmpty()) {
                var filter = false
                val existingResult = Stem.resultCache[patternSource + filtersData]
                if (existingResult == null) {
                    val m: Matcher = compiledPattern.matcher(filtersData)
                    // only a non-empty match at an even offset filters the stem
                    while (!filter && m.find()) {
                        val start = m.start()
                        m.group()?.let { match ->
                            if (match.isNotEmpty() && start and 1 != 1) {
                                filter = true
                            }
                        }
                    }
                } else {
                    filter = existingResult
                }

                Stem.resultCache.put(patternSource + filtersData, filter)

                // Only a change of verdict touches counts and delegates, which are told the stem
                // was removed or added.
                if (this.filtered != filter) {
                    this.filtered = filter
                    parent.filterDirty = true
                    if (this.filtered) {
                        parent.visibleCount--

                        delegates.forEach {
                            try {
                                it.onStemRemoved(this)
                            }
                            catch (ex: Exception) {
                                ErrorReporter.trace("stemDeleteHandler threw for delegate " + it.javaClass.name, ex.message.toString())
                            }
                        }
                    } else {
                        // Reading the list right after marking it dirty rebuilds it, renumbering
                        // order values and recounting visibleCount to include this stem.
                        parent.visibleChildren
                        delegates.forEach {
                            try {
                                it.onStemAdded(parent, this)
                            }
                            catch (ex: Exception) {
                                ErrorReporter.trace("stemInsertHandler threw for delegate " + it.javaClass.name, "Delegate: " + it.javaClass.name + " -- Message: " + ex.message)
                            }
                        }
                    }
                } else if (incomingData[HashedValue.orderKey()] != null && !filtered && parent.visibleChildren.any()) {
                    parent.filterDirty = true
                }
            } else {
                if (incomingData[HashedValue.orderKey()] != null && !filtered && parent.visibleChildren.any()) {
                    parent.filterDirty = true
                }
            }
        }

        // Unfiltered stems pass delegates only the incoming attributes, not the merged set.
        if(!filtered) {
            delegates.forEach {
                try {
                    it.onAttributesSet(this, incomingData)
                }
                catch (ex : Exception) {
                    ErrorReporter.trace("stemUpdateHandler threw for delegate " + it.javaClass.name, ex.message.toString())
                }
            }
        }
    }

    // Rebuilds the list of unfiltered children, renumbering their order, when marked dirty.
    val visibleChildren : ArrayList<Stem> get() {
        // Order values are rewritten to each visible child's position among visible children. With
        // children A, B (filtered) and C, A gets 0 and C gets 1.
        if(filterDirty) {
            filterDirty = false
            filteredChildren.clear()

            children.forEach{
                if (!it.filtered) {
                    it.data[HashedValue.orderKey()] = filteredChildren.size.toString()
                    filteredChildren.add(it)
                }
            }
            visibleCount = filteredChildren.size
        }

        // When the rebuilt list is empty, or no rebuild has happened yet, the full children list
        // is returned, filtered ones included.
        return if(filteredChildren.size > 0) filteredChildren else children
    }

    /**
     * Builds a child from a message, keeping the message key for serialization.
     */
    fun insertFromMessage(message: DataMessage){
        val c = Stem()
        c.key = message.key
        var payload = message.data
        if(payload == null) {
            payload = AttributeSet()
            InfoReporter.log(LogGroup.GEN6_ENTRY, "DataMessage data is was null on insert")
        }
        // Data is set before addChild, so the filter verdict is known when insertChild decides
        // whether to announce the child, and the child's parent is still null meanwhile.
        c.updateData(payload)
        addChild(c)
    }

    /**
     * Writes this stem at index and returns the index after its last byte. The array must hold
     * serializedSize bytes from there.
     */
    open fun writeTo(buff: ByteArray, index: Int = 0): Int{
        var _index = index
        // An index past the end is only logged with the stem's id.
        if (index >= buff.count()) {
            InfoReporter.log(LogGroup.GEN6_ENTRY, "index too high during stem serialize -> " + data[HashedValue.idKey()])
        }

        this.key?.let {
            // The key's hash is written high byte then low byte, keeping its lower 16 bits. A hash
            // of 0x1234 gives 0x12, then 0x34, then a semicolon.
            buff[_index++] = (it.getHash().shr(8) and 0xFF).toByte()
            buff[_index++] = (it.getHash() and 0xFF).toByte()
            buff[_index++] = ';'.code.toByte()
        }

        _index = data.writeTo(buff, _index)

        // Children follow depth first, each after its parent's attributes.
        visibleChildren.forEach{_index = it.writeTo(buff, _index)}
        return _index
    }

    fun addStemFromData(_data: AttributeSet){
        val c = Stem()
        c.updateData(_data)
        addChild(c)
    }

    open fun addChild(stem: Stem){
        insertChild(stem)
    }

    /**
     * Must count exactly what writeTo writes, since toBytes sizes its array from it.
     */
    open fun serializedSize(): Int {
        var counter: Int = if (key != null) 3 else 0 // two bytes of key hash plus the separator
        counter += data.computeSize()
        visibleChildren.forEach { counter += it.serializedSize() }
        return counter
    }

    fun toBytes(): ByteArray {
        // Sizing first reads every visibleChildren list top down, so any dirty lists are rebuilt
        // and their order values rewritten before the bytes are written.
        return ByteArray(serializedSize()).also {
            writeTo(it)
        }
    }

    override fun addDelegate(delegate: StemListener) {
        delegateManager.addDelegate(delegate)
    }

    override fun removeDelegate(delegate: StemListener) {
        delegateManager.removeDelegate(delegate)
    }

    override val delegates get() = delegateManager.delegates

    /**
     * Tells delegates across the subtree and proxy that stems are removed, without unlinking,
     * unregistering or deleting anything as delete does.
     */
    open fun shed() {
        delegates.toTypedArray().forEach {
            try{
                it.onStemRemoved(this)
            }
            catch (ex : Exception) {
                ErrorReporter.trace("stemDeleteHandler threw during shed for delegate " + it.javaClass.name, ex.message.toString())
            }
        }

        children.forEach{ it.shed() }

        proxy?.shed()
    }

    /**
     * Moves a stem to the end of this stem's children, carrying its visible count across from the
     * old parent.
     */
    fun adoptStem(toAdopt: Stem){
        toAdopt.parent?.let { oldParent ->
            if(!toAdopt.filtered) {
                oldParent.visibleCount -= 1
                visibleCount += 1
            }

            if(oldParent.visibleChildren.size > 0) {
                oldParent.filterDirty = true
            }
            val numChildren = oldParent.children.size
            // Removes only the first occurrence.
            for(i1 in 0 until numChildren) {
                if (oldParent.children.get(i1) == toAdopt) {
                    oldParent.children.removeAt(i1)
                    break
                }
            }
        } ?: run {
            // Logged, but the stem is still adopted below.
            ErrorReporter.trace("Attempted to adopt a stem without a parent")
        }

        toAdopt.parent = this
        children.add(children.size, toAdopt)
        // Marks the list dirty, so the next read rebuilds it and gives the appended child an order
        // value.
        if(visibleChildren.any()) {
            filterDirty = true
        }
    }
}
