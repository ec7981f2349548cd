/*
 * The drive map's camera: looking straight down (2D) or tilted (3D).
 */
package com.brisavik.knsdk.ui.component

enum class MapViewCameraMode {
    Top,
    Perspective;
}
