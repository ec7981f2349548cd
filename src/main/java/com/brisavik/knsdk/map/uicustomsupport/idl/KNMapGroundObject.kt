/*
 * A ground object drawn on the map (route lines, polygons); KNMapGroundObjectConstants holds their
 * shared state and orders them by priority.
 */
package com.brisavik.knsdk.map.uicustomsupport.idl

interface KNMapGroundObject
