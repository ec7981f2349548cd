// Stand-in for com.naver.maps.map.NaverMap (Naver Map SDK, served by no registry here): the map that
// overlays are attached to; the app only passes it (or null) to Overlay.setMap.
package com.naver.maps.map;

public final class NaverMap {
}
