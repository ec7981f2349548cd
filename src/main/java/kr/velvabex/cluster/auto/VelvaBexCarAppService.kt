/*
 * Entry point the car host binds to: it decides which hosts may connect and gives each new
 * connection a VelvaBexCarSession.
 */
package kr.velvabex.cluster.auto

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/**
 * Android Auto Cluster용 CarAppService 진입점.
 */
class VelvaBexCarAppService : CarAppService() {
    /**
     * Debuggable builds accept any host, while other builds accept only hosts listed in the
     * allowlist array resource.
     */
    override fun createHostValidator(): HostValidator =
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }

    override fun onCreateSession(): Session = VelvaBexCarSession()
}
