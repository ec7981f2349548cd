// Stand-in for com.naver.maps.map.overlay.PathOverlay (Naver Map SDK, served by no registry here).
package com.naver.maps.map.overlay;

public final class PathOverlay extends Overlay {
}
