/*
 * Yields a regex match's first capture group, trimmed of surrounding whitespace.
 */
package com.zallaro.printservice

internal object BatchedReportValue : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.groupValues[1].trim()
}
