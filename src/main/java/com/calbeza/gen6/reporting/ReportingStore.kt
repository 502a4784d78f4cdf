package com.calbeza.gen6.reporting

class ReportingStore {
    companion object {
        /**
         * Recent interactions keyed by the time they happened, oldest first. Callers drop the
         * oldest entry once there are more than 20.
         */
        val entries: LinkedHashMap<String, String> = linkedMapOf()

        /**
         * Traces the message with the recorded interactions appended to the metadata, one
         * "time -> entry" line each.
         */
        fun report(message: String, metaData: String = "") {
            var interactions = ""
            entries.entries.toList().forEach { interactions += it.key + " -> " + it.value + " \\n" }
            ErrorReporter.trace(message, if (metaData.isEmpty()) interactions else "$metaData \\n$interactions")
        }
    }
}
