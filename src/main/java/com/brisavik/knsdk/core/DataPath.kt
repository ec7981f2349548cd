/*
 * Where a piece of map data is fetched from: its full URL.
 */
package com.brisavik.knsdk.core

class DataPath(val url: String)
