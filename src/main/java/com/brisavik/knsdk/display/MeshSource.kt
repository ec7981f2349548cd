/*
 * Where the mesh store's meshes come from, as the map view sets it.
 */
package com.brisavik.knsdk.display

interface MeshSource
