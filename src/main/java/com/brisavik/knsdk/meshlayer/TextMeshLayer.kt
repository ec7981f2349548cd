/*
 * A text layer of a decoded text mesh: its id, its texts (MapText) and whether it is shown.
 */
package com.brisavik.knsdk.meshlayer

class TextMeshLayer(val id: Int, val objects: List<Any>?, val visible: Boolean)
