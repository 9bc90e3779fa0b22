/*
 * Turns a regex match into its trimmed first capture group text.
 */
package com.zallaro.printservice

internal object ExtractTupleValue : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.groupValues[1].trim()
}
