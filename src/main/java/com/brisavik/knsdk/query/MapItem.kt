/*
 * An item of a map data query (a parking floor waiting for its data).
 */
package com.brisavik.knsdk.query

class MapItem
