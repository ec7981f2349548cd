/*
 * Which log request and trip the stored records belong to; isStopped marks a finished log.
 */
package com.brisavik.location.library.datalayer.repository.database.impl

data class IdInfo(val reqId: String, val transId: String, val isStopped: Boolean = false)
