// Stand-in for com.naver.maps.map.overlay.Marker (Naver Map SDK, served by no registry here).
package com.naver.maps.map.overlay;

public final class Marker extends Overlay {
}
