/*
 * One level of a mesh grid: its id (a tile id is levelId * 1000000 + cell), the tile size in map
 * units and how many columns and rows of tiles cover the layer.
 */
package com.brisavik.knsdk.layer

class MeshLevel(val levelId: Int, val tileWidth: Int, val tileHeight: Int, val columns: Int, val rows: Int)
