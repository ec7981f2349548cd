/*
 * The geometry (lines, polygons) of one map mesh, decoded by MeshBuilder.buildMesh.
 */
package com.brisavik.knsdk.mesh

class GeometryMesh : MapMesh()
