/*
 * Turns a per-item key function into an index-based lookup over the given list.
 */
package com.jalletix.booster.ui.screens

internal class ItemKey(
    private val key: (Any?) -> Any, private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
