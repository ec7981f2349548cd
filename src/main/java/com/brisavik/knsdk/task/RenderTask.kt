/*
 * A piece of GL work queued on the renderer (MapRenderer.renderTasks).
 */
package com.brisavik.knsdk.task

class RenderTask
