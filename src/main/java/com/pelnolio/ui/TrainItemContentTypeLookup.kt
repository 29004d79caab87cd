/*
 * Turns a per-train content-type function into a lookup by list index.
 */
package com.pelnolio.ui

import com.pelnolio.model.TrainItem

class TrainItemContentTypeLookup(
    private val contentType: (TrainItem) -> Any?,
    private val items: List<TrainItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
