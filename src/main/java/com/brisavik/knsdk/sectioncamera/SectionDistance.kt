/*
 * How far the vehicle has come into a recorded camera section: the distance along the section's
 * path from its start point, the path's length, when the start was passed and the camera group.
 */
package com.brisavik.knsdk.sectioncamera

import java.util.Calendar

data class SectionDistance(val distance: Int, val sectionLength: Int, val caughtTime: Calendar, val groupId: Int)
