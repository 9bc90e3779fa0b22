/*
 * Holds printer details parsed from a query reply; unfound fields stay empty.
 */
package com.zallaro.printservice

data class XprinterOfficialInfo(
    val model: String = "",
    val codepage: String = "",
    val dramKb: String = "",
    val flashKb: String = "",
    val mileage: String = ""
)
