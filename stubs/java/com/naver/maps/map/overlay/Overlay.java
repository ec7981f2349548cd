// Stand-in for com.naver.maps.map.overlay.Overlay (Naver Map SDK, served by no registry here): an
// overlay attached to a map, or detached with setMap(null).
package com.naver.maps.map.overlay;

import com.naver.maps.map.NaverMap;

public abstract class Overlay {
    private NaverMap map;

    public NaverMap getMap() {
        return map;
    }

    public void setMap(NaverMap map) {
        this.map = map;
    }
}
