package com.calbeza.membersmenumodule

import com.calbeza.gen6.data.TopicMessageParser

/**
 * Single module-wide parser instance, labelled "OffersAPI".
 */
val offersApiLogger = TopicMessageParser("OffersAPI")
