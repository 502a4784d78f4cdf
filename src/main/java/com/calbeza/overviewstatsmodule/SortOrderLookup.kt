package com.calbeza.overviewstatsmodule

import com.calbeza.gen6.data.HashedValue

// Maps individual stat codes to the HashedValue keys holding their values
val sortOrdersByCode = mapOf(
    "S1" to HashedValue.s1Key(),
    "S2" to HashedValue.s2Key(),
    "S3" to HashedValue.s3Key(),
    "S4" to HashedValue.s4Key(),
    "S5" to HashedValue.s5Key(),
    "S6" to HashedValue.s6Key(),
    "S7" to HashedValue.s7Key(),
    "S8" to HashedValue.s8Key(),
)
