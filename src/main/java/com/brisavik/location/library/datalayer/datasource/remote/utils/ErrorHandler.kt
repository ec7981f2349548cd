/*
 * How the gateway's calls report failures: GatewayException carries the HTTP status and the
 * gateway's own code; an ErrorHandler claims (true) or passes on (false) each error.
 */
package com.brisavik.location.library.datalayer.datasource.remote.utils

fun interface ErrorHandler {
    fun handle(throwable: Throwable): Boolean
}

class GatewayException(val httpCode: Int, val code: Int, message: String) : Exception(message)
