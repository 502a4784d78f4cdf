/*
 * Holds a single shared TopicMessageParser created with the label OffersAPI.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.data.TopicMessageParser

object OffersApiHolder {
val offersApiLogger = TopicMessageParser("OffersAPI")
}
