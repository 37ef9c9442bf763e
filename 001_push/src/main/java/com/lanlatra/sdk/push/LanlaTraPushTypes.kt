/*
 * Shared limits and validators for the token, context and registration checks.
 */
package com.lanlatra.sdk.push

const val MAX_TOKEN_LENGTH = 4096

val REFERENCE = Regex("^[A-Za-z0-9_-]{1,256}$")

/**
 * Accepts any text of 1 to 256 chars with no control chars and no DEL.
 */
fun isAccountScope(value: String): Boolean =
    value.isNotEmpty() && value.length <= 256 && value.all { it.code > 31 && it != '\u007f' }
