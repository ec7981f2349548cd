// Stand-in for com.naver.maps.map.MapView (Naver Map SDK, served by no registry here): a plain view
// with the lifecycle calls the app makes; it draws no map.
package com.naver.maps.map;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    public MapView(Context context) {
        super(context);
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        removeAllViews();
    }
}
