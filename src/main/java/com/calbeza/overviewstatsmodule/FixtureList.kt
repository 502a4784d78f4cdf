package com.calbeza.overviewstatsmodule

// Holds the fixtures of an overview stats list
class FixtureList {
    /**
     * Fixtures hold only a weak reference back to this list.
     */
    val fixtures = mutableListOf<Fixture>()

    fun addFixture(fixture: Fixture, sortValue: Double?) {
    }
}
