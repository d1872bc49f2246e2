/*
 * Function object that ignores its argument and always returns null.
 */
package com.jalletix.booster.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
