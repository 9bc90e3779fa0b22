/*
 * Accepts a string only if it holds a non-whitespace character.
 */
package com.zallaro.printservice

internal object NonBlankTupleValue : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotBlank()
}
