/*
 * Declares an empty class with no members or behaviour.
 */
package com.calbeza.tabbarmodule

class TabBarPlaceholder
