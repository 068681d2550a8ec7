/*
 * Unwraps a nullable value, or throws IllegalAccessException with the given message.
 */
package com.zalveza.kommas.extension

fun <T> T?.orNotFound(message: String): T {
    if (this == null) throw IllegalAccessException(message)
    return this
}
