/*
 * Contract for views tied to a topic id, refreshed and cleared on demand.
 */
package com.calbeza.membersmenumodule

interface TopicView {
    var delegate: MembersMenuListener3?
    var topicId: String?
    var padding: Float

    fun refresh()
    fun clear3()
}
