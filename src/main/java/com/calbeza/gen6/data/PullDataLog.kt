/*
 * Declares one top-level value, log, built from a TopicMessageParser with a fixed name.
 */
package com.calbeza.gen6.data

val log = TopicMessageParser("PullDataProcessor")
