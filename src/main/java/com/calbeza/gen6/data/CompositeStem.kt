/*
 * Extends Stem with three keyed child lists kept beside the ordinary children, and routes each
 * added stem to a list by its key. Serialization writes an optional key header, then the attribute
 * set, then the three lists and the visible children in that order. serializedSize adds up the
 * same pieces so that a buffer can be sized before writing. Adding a stem notifies the delegates.
 * Shedding and deletion carry on into the keyed lists, and labels are built from four label parts
 * plus a suffix.
 */
package com.calbeza.gen6.data

import java.util.ArrayList

class CompositeStem : Stem() {

    // Public so callers read the three lists as properties (Java sees getFirstStems() ...).
    val firstStems by lazy { arrayListOf<Stem>() }
    val secondStems by lazy { arrayListOf<Stem>() }
    val thirdStems by lazy { arrayListOf<Stem>() }

    /**
     * The 3 bytes cover the key header: two hash bytes and ';'.
     */
    override fun serializedSize(): Int =
        (if (key != null) 3 else 0) + data.computeSize()
            .plus(firstStems.sumOf { it.serializedSize() })
            .plus(secondStems.sumOf { it.serializedSize() })
            .plus(thirdStems.sumOf { it.serializedSize() })
            .plus(visibleChildren.sumOf { it.serializedSize() })

    override fun writeTo(buff: ByteArray, offset: Int): Int {
        var index = offset
        key?.let {
            buff[index++] = ((it.getHash() shr 8) and 0xFF).toByte()
            buff[index++] = (it.getHash() and 0xFF).toByte()
            buff[index++] = ';'.code.toByte()
        }
        index = data.writeTo(buff, index)
        firstStems.forEach { index = it.writeTo(buff, index) }
        secondStems.forEach { index = it.writeTo(buff, index) }
        thirdStems.forEach { index = it.writeTo(buff, index) }
        visibleChildren.forEach { index = it.writeTo(buff, index) }
        return index;
    }

    override fun addChild(stem: Stem) {
        stem.parent = this
        // A stem with one of the three keys goes only into its own list and never into children.
        when (stem.key) {
            HashedValue.FIRST_STEM_KEY -> firstStems.add(stem)

            HashedValue.SECOND_STEM_KEY -> secondStems.add(stem)

            HashedValue.THIRD_STEM_KEY -> thirdStems.add(stem)

            else -> children.let { c ->
                // An optional index attribute places the stem at that position among the children.
                stem.data.getString(HashedValue.INSERT_INDEX)?.let { strIndex ->
                    if (!strIndex.isNullOrEmpty()) strIndex.toIntOrNull()?.let { int ->
                        if (c.size >= int) c.add(int, stem) else c.add(stem)
                    } ?: c.add(stem) else c.add(stem)
                } ?: c.add(stem)
                // A stem that is not filtered either marks the filter dirty, when some children
                // are already filtered out, or just raises visibleCount.
                if(!stem.filtered) if (filteredChildren.size > 0) {
                    filterDirty = true
                    visibleChildren
                } else visibleCount++
            }
        }.apply {
            // Runs after every branch. Delegates hear only of stems that are not filtered; a
            // filtered stem, or an add with no delegates, sets filterDirty instead.
            if (!stem.filtered && delegates.size > 0) {
                delegates.forEach { it.onStemAdded(this@CompositeStem, stem) }
            } else filterDirty = true
        }
    }

    override fun removeChild(stem: Stem) {
        // Stems that belong to another parent are ignored.
        if (stem.parent != this) return
        super.removeChild(stem)
        // The super call handles the ordinary children; only the three keyed lists are handled
        // here, and any other key returns early.
        when (stem.key) {
            HashedValue.FIRST_STEM_KEY -> firstStems

            HashedValue.SECOND_STEM_KEY -> secondStems

            HashedValue.THIRD_STEM_KEY -> thirdStems

            else -> return
        }.let { list -> list.indexOf(stem).takeIf { it > -1 }?.let { index -> list.removeAt(index) } }
    }

    override fun shed() = super.shed().also {
        // The keyed lists are shed in reverse order, third first.
        thirdStems.forEach(Stem::shed)
        secondStems.forEach(Stem::shed)
        firstStems.forEach(Stem::shed)
    }

    override fun delete() = super.delete().also {
        firstStems.forEach {
            // The parent link is cleared before each delete, and each list is emptied afterwards.
            it.parent = null
            it.delete()
        }
        firstStems.clear()
        secondStems.forEach {
            it.parent = null
            it.delete()
        }
        secondStems.clear()
        thirdStems.forEach {
            it.parent = null
            it.delete()
        }
        thirdStems.clear()
    }

    fun getPlainLabel(): String = buildLabel("-")

    fun getCodeLabel(): String = buildLabel("")

    fun getCSeparatedLabel(): String = buildLabel("C")

    /**
     * When a parent exists, the suffix comes only from the parent's PARENT_LABEL_SUFFIX (or is
     * empty) and LABEL_SUFFIX is never read. For example, parts "A" and "B" with suffix "X" and
     * separator "-" give "AB-X".
     */
    private fun buildLabel(separator: String): String {
        val marketName = parent?.let { parent1 ->
            parent1.data?.getString(HashedValue.PARENT_LABEL_SUFFIX) ?: ""
        } ?: data.getString(HashedValue.LABEL_SUFFIX) ?: ""
        return StringBuilder().apply {
            append(data.getString(HashedValue.LABEL_PART_1) ?: "")
            append(data.getString(HashedValue.LABEL_PART_2) ?: "")
            append(data.getString(HashedValue.LABEL_PART_3) ?: "")
            append(data.getString(HashedValue.LABEL_PART_4) ?: "")
        }.let { "$it$separator${marketName}" }
    }
}
