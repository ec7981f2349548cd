/*
 * Each session starts the background drive service, then returns the cluster screen.
 */
package kr.velvabex.cluster.auto

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session

import kr.velvabex.cluster.service.DriveBackgroundService

class VelvaBexCarSession : Session() {
    override fun onCreateScreen(intent: Intent): Screen {
        // Any failure to start the service is swallowed, so the screen is still returned.
        runCatching {
            DriveBackgroundService.start(carContext, "Android Auto 연결")
        }
        return VelvaBexCarClusterScreen(carContext)
    }
}
