/*
 * Maps a regex match to its first capture group, whitespace trimmed.
 */
package com.zallaro.printservice

internal object DecodeCompactTupleValue : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.groupValues[1].trim()
}
