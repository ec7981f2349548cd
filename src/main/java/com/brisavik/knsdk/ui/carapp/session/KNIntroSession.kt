/*
 * Starts the car app session by registering the session as an observer of its own lifecycle and
 * then showing the intro screen.
 */
package com.brisavik.knsdk.ui.carapp.session

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.lifecycle.DefaultLifecycleObserver
import com.brisavik.knsdk.carscreen.KNIntroScreen

class KNIntroSession : Session(), DefaultLifecycleObserver {
    override fun onCreateScreen(intent: Intent): Screen {
        lifecycle.addObserver(this)
        return KNIntroScreen(carContext)
    }
}
