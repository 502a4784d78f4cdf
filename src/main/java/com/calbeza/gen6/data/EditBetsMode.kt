package com.calbeza.gen6.data

/**
 * The layout the edit-bets overlay is set to (callers name it EditBetsMode: Card, Skeleton, ...).
 */
typealias EditBetsMode = LayoutStyle
