/*
 * Something a map data query asks for; the tag a loaded item is handed back with.
 */
package com.brisavik.knsdk.query

interface QueryRequest
