/*
 * Marks the object that owns the map camera state (MapRenderer).
 */
package com.brisavik.knsdk.maprender

interface ICameraContext
