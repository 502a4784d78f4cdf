/*
 * Callback contract for reacting to a changed TopicView state or Stem.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.data.Stem

interface MembersMenuListener3 {

    fun onStateChanged(state: TopicView)

    fun onStemChanged(stem: Stem)
}
