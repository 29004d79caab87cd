package com.pelnolio.ui

/**
 * Default content type for lazy list items: every item maps to null.
 */
val NullContentType: (Any?) -> Nothing? = object : (Any?) -> Nothing? {
    // Every item gets the same null type, so none are told apart.
    override fun invoke(item: Any?): Nothing? = null
}
