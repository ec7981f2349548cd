package com.brisavik.knsdk.http.shared

import okhttp3.ConnectionPool
import okhttp3.Dispatcher

/** The connection pool and dispatcher all the SDK's file transfer clients share. */
object DispatcherProvider {
    private val pool = ConnectionPool()
    private val sharedDispatcher = Dispatcher()

    fun connectionPool(): ConnectionPool = pool

    fun dispatcher(): Dispatcher = sharedDispatcher
}
