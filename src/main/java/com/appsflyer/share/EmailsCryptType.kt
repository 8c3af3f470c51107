/*
 * Enum of email hashing modes, each mapped to an integer code.
 */
package com.appsflyer.share

enum class EmailsCryptType(val value: Int) {
    NONE(0),
    SHA256(3)
}
