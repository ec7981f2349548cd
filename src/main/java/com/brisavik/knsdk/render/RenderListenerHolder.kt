/*
 * Marks an object that holds a RenderListener to ask for redraws (MapRenderer, through
 * renderUpdateCommand).
 */
package com.brisavik.knsdk.render

interface RenderListenerHolder
