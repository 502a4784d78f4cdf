/*
 * Turns byte-encoded topic messages into arrays of DataMessage and applies them to
 * DataRegistry.stemStore. Records end at a '|' byte followed by a two-byte topic key, and
 * attributes inside a record end at ';' with their own two-byte key. parse compares a full message
 * with the stems already stored under a base topic and emits deletes, then inserts, then updates.
 * parseSingle reads a one-byte message type and either returns a flat message at the first
 * non-header record or, for snapshots, builds a fresh Stem tree. dispatchMessage queues the
 * resulting changes against the store, and nextIndex is shared state that keeps counting across
 * parseSingle calls on the same instance.
 */
package com.calbeza.gen6.data

/**
 * namespace is used only as the prefix of ids that parseSingle generates, so each parser instance
 * numbers its own ids.
 */
class TopicMessageParser(private val namespace: String) {
    /**
     * Grows by one for each Snapshot or Insert record that arrives without an Id and is never
     * reset, so ids generated on one instance do not repeat across calls.
     */
    private var nextIndex = 0
    /**
     * Built once, when the parser is constructed, as "(secondary|primary)", or "(primary)" when no
     * secondary filter is set. The config strings go in as regex syntax, not as literal text.
     * Later changes to the filter strings do not rebuild it, although parse and parseSingle
     * re-read config.primaryFilter to decide whether to filter at all.
     */
    private val namespaceRegex = Regex(
        buildString {
            if (DataRegistry.config.secondaryFilter.isNotEmpty()) append("(${DataRegistry.config.secondaryFilter}|")
            else append("(")
            append(DataRegistry.config.primaryFilter).append(")")
        }
    )

    /**
     * Walks the stored tree depth-first and adds a Delete to into for every stem whose Id is not a
     * key of seen. Stems without an Id produce no message of their own, but their visible children
     * are still walked.
     */
    private fun collectDeletes(stem: Stem, seen: MutableMap<String, Boolean>, into: ArrayList<DataMessage>) {
        val id = stem.data.getString(HashedValue.Id)
        // The composite's first, second and third stem lists are searched only below stems that
        // are being deleted. Stems that are still present contribute only their visibleChildren
        // further down.
        if (id != null && seen[id] == null) {
            into.add(
                DataMessage(id).apply {
                    type = DataMessageType.Delete
                    data = stem.data
                    this.stem = null
                    // Stems with no key are reported under HashedValue.Header so the message
                    // always carries a key.
                    key = stem.key ?: HashedValue.Header
                    oldData = null
                }
            )
            val composite = stem as? CompositeStem
            composite?.let {
                for (child in it.firstStems) collectDeletes(child, seen, into)
                for (child in it.secondStems) collectDeletes(child, seen, into)
                for (child in it.thirdStems) collectDeletes(child, seen, into)
            }
        }
        // Runs whether or not this stem was seen, so an unseen child under a surviving parent is
        // still deleted.
        for (child in stem.visibleChildren) {
            collectDeletes(child, seen, into)
        }
    }

    /**
     * Returns deletes first, then inserts, then updates, in the order their records appeared. A
     * stem is reported as deleted when no record in msg carried its Id, and the base topic itself
     * always counts as seen.
     */
    fun parse(msg: ByteArray, baseTopic: String): Array<DataMessage> {
        var attrs = AttributeSet()
        // Used as an ordered set of ids present in this message; collectDeletes only checks
        // whether a key is present.
        val ids = LinkedHashMap<String, Boolean>()
        val deleteResults = ArrayList<DataMessage>()
        val results = ArrayList<DataMessage>()
        val updateResults = ArrayList<DataMessage>()
        val allResults = ArrayList<DataMessage>()
        // Both the full topic and its last path segment count as present. For example, "a/b/c"
        // also marks "c", so a stored root with Id "c" is not deleted.
        ids[baseTopic] = true
        if (baseTopic.lastIndexOf("/") >= 0) {
            ids[baseTopic.substringAfterLast("/")] = true
        }
        // The first record's topic key is read from bytes 2 and 3. lastIndex 4 places the first
        // attribute key at bytes 5 and 6, skips byte 7, and starts the value at byte 8.
        var fieldStart = 2
        var lastIndex = 4
        var previousGroupId: String? = null
        var leafGroupTopicId: String? = null
        var branchTopicId: String? = null
        var branchGroupTopicId: String? = null
        var containerItemTopicId: String? = null
        var compositeTopicId: String? = null
        var scopeTopicId: String? = null
        var groupTopicId: String? = null
        var oldAttrs: AttributeSet? = null
        var topLevelTopicId: String? = null
        var sectionItemTopicId: String? = null
        var subGroupTopicId: String? = null
        var childListTopicId: String? = null
        var extraListTopicId: String? = null
        var detailSetTopicId: String? = null
        var detailGroupTopicId: String? = null
        var nestedTopicId: String? = null
        var nestedSectionTopicId: String? = null
        var nestedGroupTopicId: String? = null
        var nestedListTopicId: String? = null
        var subSectionTopicId: String? = null
        var sectionTopicId: String? = null
        var parentId: String? = null
        var containerTopicId: String? = null
        var leafTopicId: String? = null

        // Bytes 0 and 1 are never checked as delimiters. Because b comes from a signed byte, only
        // the plain values 59 and 124 act as separators.
        for (index in 2 until msg.size) {
            val b = msg[index].toInt()
            // ';' closes an attribute, '|' closes a record
            if (b == 59 && lastIndex != index && lastIndex + 2 < msg.size) {
                // After a separator at lastIndex the layout is: two key bytes, one skipped byte,
                // then the value up to this ';'. A ';' at lastIndex itself is skipped by the
                // lastIndex != index test.
                val b0 = msg[lastIndex + 1]
                val b1 = msg[lastIndex + 2]
                val key = HashedValue((b0.toInt() shl 8) + b1.toInt())
                // Example: with lastIndex 10 the value starts at 14. A ';' at 15 or later copies
                // the bytes from 14 up to it. A ';' at 14 or earlier stores an empty value, which
                // avoids copyOfRange(14, 12) throwing when the ';' comes before the value offset.
                if (index - 1 > lastIndex + 3) {
                    val content = msg.copyOfRange(lastIndex + 4, index)
                    attrs.setBytes(key, content)
                } else {
                    attrs.setBytes(key, ByteArray(0))
                }
                // The next attribute's key is read from just after this ';'.
                lastIndex = index
            } else if (b == 124) {
                val topicKey: HashedValue?
                if (fieldStart + 1 >= msg.size) {
                    topicKey = null
                } else {
                    // fieldStart points at the two bytes right after the previous '|', or at byte
                    // 2 for the first record. When fewer than two bytes remain, the record has a
                    // null key and matches no branch below.
                    val b0 = msg[fieldStart]
                    val b1 = msg[fieldStart + 1]
                    topicKey = HashedValue((b0.toInt() shl 8) + b1.toInt())
                }
                // If a FilterText match is found, or if no primary filter is configured at all,
                // all three FilterReset attributes are set to "0" on this record before it is
                // compared or inserted.
                val inputText = attrs.getString(HashedValue.FilterText)
                if (!inputText.isNullOrEmpty() && DataRegistry.config.primaryFilter.isNotEmpty()) {
                    // only a match starting at an even position counts
                    var i = -1
                    // find always rescans from the start and returns the same first match, so the
                    // loop only searches for further occurrences of that exact text. For example,
                    // with "ab" matching in "xab_ab", the hit at 1 is odd and the next hit at 4 is
                    // even, so the resets are set. With no regex match at all, i stays -1 and the
                    // loop ends.
                    do {
                        val match = namespaceRegex.find(inputText)
                        if (match != null) {
                            val value = match.value
                            i += 1
                            i = inputText.indexOf(value, i)
                        }
                    } while (i != -1 && (i and 1) == 1)

                    if (i != -1) {
                        attrs.setString(HashedValue.FilterResetPrimary, "0")
                        attrs.setString(HashedValue.FilterResetSecondary, "0")
                        attrs.setString(HashedValue.FilterResetTertiary, "0")
                    }
                } else if (DataRegistry.config.primaryFilter.isEmpty() && !inputText.isNullOrEmpty()) {
                    // With an empty primary filter, any non-empty FilterText triggers the resets
                    // without a pattern check.
                    attrs.setString(HashedValue.FilterResetPrimary, "0")
                    attrs.setString(HashedValue.FilterResetSecondary, "0")
                    attrs.setString(HashedValue.FilterResetTertiary, "0")
                }

                val tagText = attrs.getString(HashedValue.TagText)
                if (!tagText.isNullOrEmpty() && DataRegistry.config.tagCheckEnabled) {
                    var i = -1
                    // Same rule as the filter: only an occurrence of config.tag that starts at an
                    // even index sets TagMatch. For example, a tag found at 3 and then at 6
                    // matches at 6.
                    do {
                        i = tagText.indexOf(DataRegistry.config.tag, i + 1)
                    } while (i != -1 && (i and 1) == 1)
                    if (i != -1) {
                        attrs.setString(HashedValue.TagMatch, "1")
                    }
                }
                // An empty or missing GroupId inherits the previous record's value, and
                // previousGroupId is updated after every record, so a group id carries forward
                // until a new non-empty one appears.
                var groupId = attrs.getString(HashedValue.GroupId)
                if (groupId.isNullOrEmpty()) {
                    groupId = previousGroupId
                }
                // track the topic id of the latest record of each kind to resolve the parent
                when {
                    // Each branch records this record's Id as the newest id of its kind and picks
                    // the parent from the newest ids of enclosing kinds. parentId is not cleared
                    // between records, so kinds that do not set it (Header, Section, Container)
                    // keep the previous record's parent.
                    topicKey == HashedValue.Leaf -> {
                        leafTopicId = attrs.getString(HashedValue.Id)
                        // A Leaf hangs under the nearest open leaf group, branch, container item
                        // or scope, falling back to the base topic.
                        parentId = leafGroupTopicId ?: branchTopicId ?: containerItemTopicId ?: scopeTopicId ?: baseTopic
                        if (!groupId.isNullOrEmpty()) {
                            // GroupItemId is "group-item", for example "g1-7", or "g1-" when
                            // ItemId is missing.
                            attrs.setString(HashedValue.GroupItemId, "$groupId-${attrs.getString(HashedValue.ItemId) ?: ""}")
                        }
                    }
                    topicKey == HashedValue.LeafGroup -> {
                        leafGroupTopicId = attrs.getString(HashedValue.Id)
                        // Can be null when no Branch came first, which makes the insert path below
                        // "/id".
                        parentId = branchTopicId
                    }
                    topicKey == HashedValue.Branch -> {
                        branchTopicId = attrs.getString(HashedValue.Id)
                        parentId = branchGroupTopicId ?: compositeTopicId ?: scopeTopicId ?: baseTopic
                        // A new Branch closes the current leaf group, so later leaves attach to
                        // the branch itself.
                        leafGroupTopicId = null
                    }
                    topicKey == HashedValue.BranchGroup -> {
                        branchGroupTopicId = attrs.getString(HashedValue.Id)
                        parentId = compositeTopicId
                        leafGroupTopicId = null
                    }
                    topicKey == HashedValue.SubGroup -> {
                        subGroupTopicId = attrs.getString(HashedValue.Id)
                        parentId = groupTopicId
                    }
                    topicKey == HashedValue.Composite -> {
                        // Without a Group, composites fall back to the section item, the scope or
                        // the base topic, and that fallback stays set for later records.
                        if (groupTopicId == null) {
                            groupTopicId = sectionItemTopicId ?: scopeTopicId ?: baseTopic
                        }
                        parentId = subGroupTopicId ?: groupTopicId
                        compositeTopicId = attrs.getString(HashedValue.Id)
                    }
                    topicKey == HashedValue.Group -> {
                        val newGroupTopicId = attrs.getString(HashedValue.Id)
                        // A new Group closes any open SubGroup, so following composites attach to
                        // the group directly.
                        subGroupTopicId = null
                        parentId = topLevelTopicId ?: scopeTopicId ?: baseTopic
                        groupTopicId = newGroupTopicId
                    }
                    topicKey == HashedValue.TopLevel -> {
                        // A TopLevel record is its own parent, so it is never inserted. Because id
                        // equals parentId, a stored stem with that Id always counts as the same
                        // record in the update check.
                        parentId = attrs.getString(HashedValue.Id)
                        topLevelTopicId = parentId
                    }
                    topicKey == HashedValue.ChildList -> {
                        childListTopicId = attrs.getString(HashedValue.Id)
                        parentId = compositeTopicId
                    }
                    topicKey == HashedValue.ChildListItem -> {
                        parentId = childListTopicId
                    }
                    topicKey == HashedValue.ExtraList -> {
                        extraListTopicId = attrs.getString(HashedValue.Id)
                        parentId = compositeTopicId
                    }
                    topicKey == HashedValue.ExtraListItem -> {
                        parentId = extraListTopicId
                    }
                    topicKey == HashedValue.DetailSet -> {
                        detailSetTopicId = attrs.getString(HashedValue.Id)
                        parentId = compositeTopicId
                    }
                    topicKey == HashedValue.DetailGroup -> {
                        detailGroupTopicId = attrs.getString(HashedValue.Id)
                        parentId = detailSetTopicId
                    }
                    topicKey == HashedValue.DetailItem -> {
                        parentId = detailGroupTopicId
                    }
                    topicKey == HashedValue.Nested -> {
                        nestedTopicId = attrs.getString(HashedValue.Id)
                        parentId = compositeTopicId
                    }
                    topicKey == HashedValue.NestedSection -> {
                        nestedSectionTopicId = attrs.getString(HashedValue.Id)
                        parentId = nestedTopicId
                    }
                    topicKey == HashedValue.NestedGroup -> {
                        nestedGroupTopicId = attrs.getString(HashedValue.Id)
                        parentId = nestedSectionTopicId
                    }
                    topicKey == HashedValue.NestedList -> {
                        nestedListTopicId = attrs.getString(HashedValue.Id)
                        parentId = nestedGroupTopicId
                    }
                    topicKey == HashedValue.NestedItem -> {
                        parentId = nestedListTopicId
                    }
                    topicKey == HashedValue.Header -> {
                        // Header attributes become oldData on every message emitted from later
                        // records in this call.
                        oldAttrs = attrs
                    }
                    topicKey == HashedValue.SectionItem -> {
                        sectionItemTopicId = attrs.getString(HashedValue.Id)
                        // As with Group for composites, this fallback sticks: later SectionItems
                        // keep using it until a SubSection record replaces it.
                        if (subSectionTopicId == null) {
                            subSectionTopicId = sectionTopicId ?: scopeTopicId ?: baseTopic
                        }
                        parentId = subSectionTopicId
                    }
                    topicKey == HashedValue.SubSection -> {
                        subSectionTopicId = attrs.getString(HashedValue.Id)
                        if (sectionTopicId == null) {
                            // SubSection falls back straight to the base topic and ignores any
                            // open scope, unlike SectionItem.
                            sectionTopicId = baseTopic
                        }
                        parentId = sectionTopicId
                    }
                    topicKey == HashedValue.Section -> {
                        // Only records the section for later SubSections; parentId is left as it
                        // was.
                        sectionTopicId = attrs.getString(HashedValue.Id)
                    }
                    topicKey == HashedValue.CompositeLink -> {
                        parentId = compositeTopicId
                    }
                    topicKey == HashedValue.RootEntry -> {
                        parentId = attrs.getString(HashedValue.Id)
                    }
                    topicKey == HashedValue.Container -> {
                        containerTopicId = attrs.getString(HashedValue.Id)
                    }
                    topicKey == HashedValue.ContainerEntry -> {
                        // ContainerEntry is its own parent and also becomes the container that
                        // later ContainerItems attach to.
                        parentId = attrs.getString(HashedValue.Id)
                        containerTopicId = parentId
                    }
                    topicKey == HashedValue.ContainerItem -> {
                        containerItemTopicId = attrs.getString(HashedValue.Id)
                        parentId = containerTopicId
                    }
                    topicKey == HashedValue.Scope -> {
                        // A Scope is its own parent and clears the branch, leaf group, branch
                        // group, composite and top-level trails. Container items and sections stay
                        // open across it.
                        parentId = attrs.getString(HashedValue.Id)
                        scopeTopicId = parentId
                        leafGroupTopicId = null
                        branchTopicId = null
                        branchGroupTopicId = null
                        compositeTopicId = null
                        topLevelTopicId = null
                    }
                    topicKey == HashedValue.LeafDetail -> {
                        parentId = leafTopicId
                    }
                }
                // A missing Id is recorded and looked up as "", so records without an Id still go
                // through the update check.
                val id = attrs.getString(HashedValue.Id)
                val idBytes = attrs.getBytes(HashedValue.Id)
                ids[id ?: ""] = true
                val existing = DataRegistry.stemStore.getStem(id ?: "")
                // The record is treated as already stored when a stem with this Id exists and
                // either the record is its own parent or the stored stem's parent has the resolved
                // parentId. Otherwise a stem with a matching Id under a different parent falls
                // through to the insert branch.
                if (existing != null && (id == parentId || existing.parent?.data?.getString(HashedValue.Id) == parentId)) {
                    // known record under the same parent: send only the changed attributes
                    var find = false
                    val newAttrs = AttributeSet()
                    // Only attributes present in this record are compared, so attributes dropped
                    // from the message do not show up in the update.
                    for (attrIdx in attrs.getAttributes()) {
                        val v1 = existing.data.getBytes(attrIdx)
                        val v2 = attrs.getBytes(attrIdx)
                        // contentEquals on nullable arrays treats an attribute missing from the
                        // stored stem as different, so new attributes are reported too.
                        if (!v1.contentEquals(v2)) {
                            newAttrs.setBytes(attrIdx, v2)
                            find = true
                        }
                    }

                    if (find) {
                        // The Id is always added to a non-empty diff so the receiver can locate
                        // the stem, even though the Id itself was unchanged.
                        newAttrs.setBytes(HashedValue.Id, idBytes)
                        if (id != null) {
                            updateResults.add(
                                DataMessage(id).apply {
                                    type = DataMessageType.Update
                                    data = newAttrs
                                    stem = null
                                    key = topicKey
                                    oldData = oldAttrs
                                }
                            )
                        }
                    }
                } else if (id != null && id != parentId) {
                    results.add(
                        DataMessage("${parentId ?: ""}/$id").apply {
                            type = DataMessageType.Insert
                            data = attrs
                            stem = null
                            key = topicKey
                            oldData = oldAttrs
                        }
                    )
                } else if ((baseTopic == "EMPTY") && (oldAttrs != null)) {
                    results.add(
                        DataMessage(baseTopic).apply {
                            type = DataMessageType.Snapshot
                            data = attrs
                            stem = null
                            key = HashedValue(0)
                            oldData = oldAttrs
                        }
                    )
                }
                // A fresh AttributeSet per record matters because inserts keep a reference to
                // attrs as their data. lastIndex = index + 3 puts the next attribute key two bytes
                // after the topic key.
                attrs = AttributeSet()
                fieldStart = index + 1
                previousGroupId = groupId
                lastIndex = index + 3
            }
        }
        // Without a stored root for baseTopic, no deletes are produced at all.
        val root = DataRegistry.stemStore.getStem(baseTopic)
        if (root != null) {
            collectDeletes(root, ids, deleteResults)
        }
        // Deletes come before inserts so removals are applied before new stems are added.
        allResults.addAll(deleteResults)
        allResults.addAll(results)
        allResults.addAll(updateResults)

        return allResults.toTypedArray()
    }

    /**
     * Only Snapshot messages, or Header records, reach the tree-building part. Every other type
     * returns a single flat message at its first non-Header record. An empty message throws,
     * because byte 0 is read unconditionally.
     */
    fun parseSingle(message: ByteArray, baseTopic: String): Array<DataMessage> {
        var attrs = AttributeSet()
        // the first byte selects the message type
        val messageType = when (message[0].toInt()) {
            68 -> DataMessageType.Delete
            70 -> DataMessageType.Snapshot
            73 -> DataMessageType.Insert
            85 -> DataMessageType.Update
            else -> null
        }
        // Only Snapshot and Insert records get an id generated when they lack one.
        val requiresIndex = messageType == DataMessageType.Snapshot ||
                messageType == DataMessageType.Insert

        // root is a detached placeholder unless a Root or RootEntry record replaces it. Stems with
        // no other parent attach here.
        var root = Stem()
        var fieldStart = 2
        var oldAttrs: AttributeSet? = null
        // With lastIndex 1, the first attribute key is read from bytes 2 and 3, the same bytes as
        // the first record's topic key, and its value starts at byte 5.
        var lastIndex = 1
        var tokenCode: ByteArray? = null
        var leafGroupStem: Stem? = null
        var branchGroupStem: Stem? = null
        var containerItemStem: Stem? = null
        var topLevelStem: Stem? = null
        var sectionItemStem: Stem? = null
        var subGroupStem: Stem? = null
        var subSectionStem: Stem? = null
        var sectionStem: Stem? = null
        var nestedListStem: Stem? = null
        var leafStem: Stem? = null
        var newStem: Stem? = null
        var containerStem: Stem? = null
        var extraListStem: Stem? = null
        var detailSetStem: Stem? = null
        var topicKey: HashedValue? = null
        var nestedStem: Stem? = null
        var detailGroupStem: Stem? = null
        var nestedSectionStem: Stem? = null
        var nestedGroupStem: Stem? = null
        var branchStem: Stem? = null
        var compositeStem: Stem? = null
        var groupStem: Stem? = null
        var childListStem: Stem? = null
        var scopeStem: Stem? = null
        // Starts empty rather than null, so a missing GroupId on the first record yields "" and
        // the Leaf branch skips GroupItemId.
        var previousGroupId = ""

        // Attributes are split exactly as in parse, except that the first attribute offsets follow
        // lastIndex 1.
        for (index in 2 until message.size) {
            val b = message[index].toInt()
            // ';' closes an attribute, '|' closes a record
            if (b == 59 && lastIndex != index && lastIndex + 2 < message.size) {
                val b0 = message[lastIndex + 1]
                val b1 = message[lastIndex + 2]
                val key = HashedValue((b0.toInt() shl 8) + b1.toInt())
                if (index - 1 > lastIndex + 3) {
                    val content = message.copyOfRange(lastIndex + 4, index)
                    attrs.setBytes(key, content)
                } else {
                    attrs.setBytes(key, ByteArray(0))
                }
                lastIndex = index
            } else if (b == 124) {
                if (fieldStart + 1 >= message.size) {
                    topicKey = null
                } else {
                    val b0 = message[fieldStart]
                    val b1 = message[fieldStart + 1]
                    topicKey = HashedValue((b0.toInt() shl 8) + b1.toInt())
                }

                if (requiresIndex && attrs.getString(HashedValue.Id) == null) {
                    // For example, namespace "n" with nextIndex 5 gives the Id "n5" and leaves the
                    // counter at 6.
                    attrs.setString(HashedValue.Id, "$namespace${nextIndex++}")
                }
                val inputText = attrs.getString(HashedValue.FilterText)
                if (!inputText.isNullOrEmpty() && DataRegistry.config.primaryFilter.isNotEmpty()) {
                    // only a match starting at an even position counts
                    var i = -1
                    do {
                        // Same even-position rule as in parse: only further occurrences of the
                        // first match's text are checked.
                        val match = namespaceRegex.find(inputText)
                        if (match != null) {
                            val value = match.value
                            i += 1
                            i = inputText.indexOf(value, i)
                        }
                    } while (i != -1 && (i and 1) == 1)

                    if (i != -1) {
                        attrs.setString(HashedValue.FilterResetPrimary, "0")
                        attrs.setString(HashedValue.FilterResetSecondary, "0")
                        attrs.setString(HashedValue.FilterResetTertiary, "0")
                    }
                } else if (DataRegistry.config.primaryFilter.isEmpty() && !inputText.isNullOrEmpty()) {
                    attrs.setString(HashedValue.FilterResetPrimary, "0")
                    attrs.setString(HashedValue.FilterResetSecondary, "0")
                    attrs.setString(HashedValue.FilterResetTertiary, "0")
                }

                val tagText = attrs.getString(HashedValue.TagText)
                if (!tagText.isNullOrEmpty() && DataRegistry.config.tagCheckEnabled) {
                    var i = -1
                    do {
                        i = tagText.indexOf(DataRegistry.config.tag, i + 1)
                    } while (i != -1 && (i and 1) == 1)
                    if (i != -1) {
                        attrs.setString(HashedValue.TagMatch, "1")
                    }
                }
                val groupIdValue = attrs.getString(HashedValue.GroupId)
                // Unlike parse, previousGroupId is only updated further down, in the tree-building
                // branches.
                var groupId: String = if (groupIdValue.isNullOrEmpty()) previousGroupId else groupIdValue

                val token = attrs.getString(HashedValue.Token)
                // For example, "AB" gives 65 xor 66 = 3 and stores the UTF-8 bytes of "3".
                // tokenCode is not cleared between records, so later Leaf records without a Token
                // reuse the last code.
                if (token != null && token.length > 1) {
                    // the first two characters are folded by XOR into a number
                    val char1 = token[0]
                    val char2 = token[1]
                    val short = char2.code xor char1.code
                    tokenCode = short.toString().toByteArray(Charsets.UTF_8)
                }
                // For Delete, Insert, Update or an unknown type, the first non-Header record ends
                // parsing. Any records after it are never read, and the message carries no stem.
                if (messageType != DataMessageType.Snapshot && topicKey != HashedValue.Header) {
                    if (messageType == DataMessageType.Insert && topicKey == HashedValue.Leaf) {
                        attrs.setString(HashedValue.GroupItemId, "$groupId-${attrs.getString(HashedValue.ItemId) ?: ""}")
                    } else if (messageType == DataMessageType.Update && attrs.getString(HashedValue.Id) != "") {
                        val existing = DataRegistry.stemStore.getStem(baseTopic)
                        if (existing != null && existing.key == HashedValue.Leaf) {
                            if (groupId.isEmpty()) {
                                groupId = existing.data.getString(HashedValue.GroupId) ?: ""
                            }
                            attrs.setString(HashedValue.GroupItemId, "$groupId-${attrs.getString(HashedValue.ItemId) ?: ""}")
                        }
                    }
                    // The type can be null here, which dispatchMessage ignores.
                    return arrayOf(DataMessage(baseTopic).apply {
                        type = messageType
                        data = attrs
                        key = topicKey
                        oldData = oldAttrs
                    })
                }
                if (topicKey == HashedValue.Leaf) {
                    newStem = Stem()
                    // Same parent chain as the Leaf case in parse, with the local root standing in
                    // for the base topic.
                    val parent = leafGroupStem ?: branchStem ?: containerItemStem ?: scopeStem ?: root
                    if (groupId.isNotEmpty()) {
                        attrs.setString(HashedValue.GroupItemId, "$groupId-${attrs.getString(HashedValue.ItemId) ?: ""}")
                    }
                    previousGroupId = groupId
                    // TokenCode is written only on Leaf stems, using the newest code seen so far
                    // in this message.
                    if (tokenCode != null) {
                        attrs.setBytes(HashedValue.TokenCode, tokenCode)
                    }
                    newStem.parent = parent
                    // children is nullable, so a parent without a list keeps the link upward while
                    // its children list does not grow.
                    parent.children?.add(newStem)

                    leafStem = newStem
                } else {
                    previousGroupId = groupId
                    if (topicKey == HashedValue.LeafGroup) {
                        newStem = Stem()
                        // With no open Branch the leaf group has a null parent and is not
                        // reachable from root.
                        newStem.parent = branchStem
                        branchStem?.children?.add(newStem)

                        leafGroupStem = newStem
                    } else if (topicKey == HashedValue.Branch) {
                        newStem = Stem()
                        // Mirrors Branch in parse. It also closes the open leaf group, so later
                        // leaves attach to this branch.
                        val parent = branchGroupStem ?: compositeStem ?: scopeStem ?: root

                        newStem.parent = parent
                        parent.children?.add(newStem)

                        branchStem = newStem
                        leafGroupStem = null
                    } else if (topicKey == HashedValue.BranchGroup) {
                        branchGroupStem = Stem()
                        branchGroupStem.parent = compositeStem
                        compositeStem?.children?.add(branchGroupStem)

                        newStem = branchGroupStem
                        leafGroupStem = null
                    } else if (topicKey == HashedValue.SubGroup) {
                        newStem = Stem()
                        newStem.parent = groupStem
                        groupStem?.children?.add(newStem)

                        subGroupStem = newStem
                    } else if (topicKey == HashedValue.Composite) {
                        // A CompositeStem is created so collectDeletes and the receiver can reach
                        // its extra stem lists.
                        newStem = CompositeStem()
                        if (groupStem == null) {
                            // This fallback is kept for later composites until a Group record
                            // replaces it, as in parse.
                            groupStem = sectionItemStem ?: scopeStem ?: root
                        }
                        val parent = subGroupStem ?: groupStem
                        newStem.parent = parent
                        parent.children?.add(newStem)

                        compositeStem = newStem
                    } else if (topicKey == HashedValue.Group) {
                        groupStem = Stem()
                        // Falls back to the local root when no TopLevel or Scope is open.
                        groupStem.parent = topLevelStem ?: scopeStem ?: root
                        groupStem.parent?.children?.add(groupStem)

                        subGroupStem = null
                        newStem = groupStem
                    } else if (topicKey == HashedValue.TopLevel) {
                        newStem = Stem()
                        // TopLevel stems always hang directly under root, whichever root is
                        // current at this point.
                        newStem.parent = root
                        root.children?.add(newStem)

                        topLevelStem = newStem
                    } else if (topicKey == HashedValue.ChildList) {
                        newStem = Stem()
                        newStem.parent = compositeStem
                        compositeStem?.children?.add(newStem)

                        childListStem = newStem
                    } else if (topicKey == HashedValue.ChildListItem) {
                        newStem = Stem()
                        newStem.parent = childListStem
                        childListStem?.children?.add(newStem)
                    } else if (topicKey == HashedValue.ExtraList) {
                        newStem = Stem()
                        newStem.parent = compositeStem
                        compositeStem?.children?.add(newStem)

                        extraListStem = newStem
                    } else if (topicKey == HashedValue.ExtraListItem) {
                        newStem = Stem()
                        newStem.parent = extraListStem
                        extraListStem?.children?.add(newStem)
                    } else if (topicKey == HashedValue.DetailSet) {
                        newStem = Stem()
                        newStem.parent = compositeStem
                        compositeStem?.children?.add(newStem)

                        detailSetStem = newStem
                    } else if (topicKey == HashedValue.DetailGroup) {
                        newStem = Stem()
                        newStem.parent = detailSetStem
                        detailSetStem?.children?.add(newStem)

                        detailGroupStem = newStem
                    } else if (topicKey == HashedValue.DetailItem) {
                        newStem = Stem()
                        newStem.parent = detailGroupStem
                        detailGroupStem?.children?.add(newStem)
                    } else if (topicKey == HashedValue.Nested) {
                        newStem = Stem()
                        newStem.parent = compositeStem
                        compositeStem?.children?.add(newStem)

                        nestedStem = newStem
                    } else if (topicKey == HashedValue.NestedSection) {
                        newStem = Stem()
                        newStem.parent = nestedStem
                        nestedStem?.children?.add(newStem)

                        nestedSectionStem = newStem
                    } else if (topicKey == HashedValue.NestedGroup) {
                        newStem = Stem()
                        newStem.parent = nestedSectionStem
                        nestedSectionStem?.children?.add(newStem)

                        nestedGroupStem = newStem
                    } else if (topicKey == HashedValue.NestedList) {
                        newStem = Stem()
                        newStem.parent = nestedGroupStem
                        nestedGroupStem?.children?.add(newStem)

                        nestedListStem = newStem
                    } else if (topicKey == HashedValue.NestedItem) {
                        newStem = Stem()
                        newStem.parent = nestedListStem
                        nestedListStem?.children?.add(newStem)
                    } else if (topicKey == HashedValue.LeafDetail) {
                        newStem = Stem()
                        newStem.parent = leafStem
                        leafStem?.children?.add(newStem)
                    } else if (topicKey == HashedValue.Header) {
                        // Header attributes are stored as oldData for the final message and for
                        // any early-returned one.
                        oldAttrs = attrs
                    } else if (topicKey == HashedValue.SectionItem) {
                        sectionItemStem = Stem()
                        if (subSectionStem == null) {
                            // The fallback sticks as the current sub-section until a SubSection
                            // record replaces it.
                            subSectionStem = sectionStem ?: scopeStem ?: root
                        }

                        sectionItemStem.parent = subSectionStem
                        subSectionStem.children?.add(sectionItemStem)

                        newStem = sectionItemStem
                    } else if (topicKey == HashedValue.SubSection) {
                        subSectionStem = Stem()
                        if (sectionStem == null) {
                            // Once set, root stays the section parent for later SubSections even
                            // if a Section record follows.
                            sectionStem = root
                        }
                        subSectionStem.parent = sectionStem
                        sectionStem.children?.add(subSectionStem)

                        newStem = subSectionStem
                    } else if (topicKey == HashedValue.Section) {
                        // Only added to root's children; unlike the other kinds, its parent field
                        // is not assigned here.
                        sectionStem = Stem()
                        root.children?.add(sectionStem)

                        newStem = sectionStem
                    } else if (topicKey == HashedValue.CompositeLink) {
                        // moves the previously built stem under the current composite
                        if (newStem != null) {
                            // newStem still refers to the previous record's stem, so the key and
                            // data update below also apply this link record's key and attributes
                            // to that stem. The stem stays in any children list it was added to
                            // before.
                            newStem.parent = compositeStem
                            compositeStem?.children?.add(newStem)
                        }
                    } else if (topicKey == HashedValue.Root || topicKey == HashedValue.RootEntry) {
                        // Replaces root, so stems attached to the earlier root are not reachable
                        // from the result unless linked some other way.
                        newStem = Stem()
                        root = newStem
                    } else if (topicKey == HashedValue.Container || topicKey == HashedValue.ContainerEntry) {
                        // A container stem gets no parent. It only collects the ContainerItems
                        // that follow it.
                        newStem = Stem()
                        containerStem = newStem
                    } else if (topicKey == HashedValue.ContainerItem) {
                        containerItemStem = Stem()
                        containerItemStem.parent = containerStem
                        containerStem?.children?.add(containerItemStem)

                        newStem = containerItemStem
                    } else if (topicKey == HashedValue.Scope) {
                        // A scope stem is never attached to root. It reaches the result only
                        // through proxy below.
                        scopeStem = Stem()
                        branchStem = null
                        leafGroupStem = null
                        branchGroupStem = null
                        topLevelStem = null
                        compositeStem = null

                        newStem = scopeStem
                    } else {
                        // Records with an unrecognised key produce no stem, but their attributes
                        // are still dropped at the reset below.
                        newStem = null
                    }
                }

                // Key and attributes are applied after linking, so a stem is already in its
                // parent's children when updateData runs.
                if (newStem != null) {
                    newStem.key = topicKey
                    newStem.updateData(attrs)
                }

                // The reset means the final message's data holds only the attributes that come
                // after the last '|'.
                attrs = AttributeSet()
                fieldStart = index + 1
                lastIndex = index + 3
            }
        }

        var result: Stem = root
        val rootChildren = root.children
        if (rootChildren != null && rootChildren.size == 1 &&
            rootChildren[0].key == HashedValue.Leaf) {
            // A snapshot that produced exactly one Leaf under root returns that leaf itself
            // instead of the wrapper.
            result = rootChildren[0]
        } else if (DataRegistry.stemStore.getStem(baseTopic) == null) {
            // A root that is not yet in the store gets baseTopic as its Id, so the receiver can
            // register it under that topic.
            val t = AttributeSet()
            t.setString(HashedValue.Id, baseTopic)
            root.updateData(t)
        }

        if (scopeStem != null) {
            // The scope stem rides along on the result as its proxy, because it is not otherwise
            // linked into the tree.
            result.proxy = scopeStem
        }

        // key is the last record's topic key, and oldData is the newest Header seen before parsing
        // ended.
        return arrayOf(DataMessage(baseTopic).apply {
            type = messageType
            data = attrs
            stem = result
            key = topicKey
            oldData = oldAttrs
        })
    }

    /**
     * Applies one message to the store. The work runs later on the main-thread queue
     * (DataRegistry.validator.invokeLater), so lookups see the store as it is then.
     */
    fun dispatchMessage(message: DataMessage, topic: String, rootTopic: String, insertedAtTop: Boolean, snapshotHandler: (String) -> Unit) {
        // Every branch quietly drops the message when the data or target stem it needs is missing
        // at the time the queued block runs.
        DataRegistry.validator.invokeLater {
            when (message.type) {
                DataMessageType.Snapshot -> {
                    // Snapshots are not applied here; the handler receives the topic and does the
                    // work.
                    snapshotHandler(topic)
                }

                DataMessageType.Update -> {
                    // Changes from an update are applied in place to the stored stem; updates for
                    // topics not in the store are dropped.
                    val data = message.data ?: return@invokeLater
                    val existing = DataRegistry.stemStore.getStem(topic) ?: return@invokeLater
                    existing.applyUpdate(data)
                }

                DataMessageType.Insert -> {
                    // The parent is the second-to-last path segment. For example, "p/x/id" gives
                    // "x" and "p/id" gives "p", while "/id" gives "" and a single segment is
                    // dropped.
                    val path = if (insertedAtTop) topic else rootTopic
                    val split = path.split("/")
                    if (split.size <= 1) return@invokeLater
                    val parentId = split[split.size - 2]
                    val parentStem = DataRegistry.stemStore.getStem(parentId) ?: return@invokeLater

                    // Composite inserts build their own CompositeStem so the extra child lists
                    // exist. All other keys are handed to insertFromMessage on the parent.
                    if (message.key == HashedValue.Composite) {
                        val composite = CompositeStem().apply {
                            this.key = message.key
                            message.data?.let { updateData(it) }
                        }
                        parentStem.addChild(composite)
                    } else {
                        parentStem.insertFromMessage(message)
                    }
                }

                DataMessageType.Delete -> {
                    // Deleting a topic that is no longer stored does nothing.
                    val existing = DataRegistry.stemStore.getStem(topic) ?: return@invokeLater
                    existing.delete()
                }

                else -> {}
            }
        }
    }

}
