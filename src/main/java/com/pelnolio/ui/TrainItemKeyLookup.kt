/*
 * Maps a list index to its train's key through the given key function.
 */
package com.pelnolio.ui

import com.pelnolio.model.TrainItem

class TrainItemKeyLookup(
    private val key: (TrainItem) -> Any,
    private val items: List<TrainItem>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
