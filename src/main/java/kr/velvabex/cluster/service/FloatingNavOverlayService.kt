/*
 * The floating navigation HUD shown over other apps while the app is in the background in gear D.
 * It draws one small text window (speed and the next turn from the instrument snapshot) through
 * the overlay permission; a tap brings the app back. show starts it, hide stops it and removes the
 * window.
 */
package kr.velvabex.cluster.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kr.velvabex.cluster.VelvaBexApp
import kr.velvabex.cluster.ui.common.hasOverlayPermissionSafe

/** 백그라운드 주행 중 다른 앱 위에 뜨는 플로팅 내비 HUD. */
class FloatingNavOverlayService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var hudView: TextView? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        if (!hasOverlayPermissionSafe(this)) { stopSelf(); return }
        val view = TextView(this).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.argb(0xCC, 0x15, 0x16, 0x1A))
            textSize = 16f
            setPadding(24, 16, 24, 16)
            setOnClickListener {
                packageManager.getLaunchIntentForPackage(packageName)
                    ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ?.let { startActivity(it) }
            }
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.END }
        runCatching { (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params) }
            .onSuccess { hudView = view }
        val engine = (application as VelvaBexApp).container.instrumentEngine
        scope.launch {
            engine.snapshot.collect { s ->
                val turn = s.tbtManeuver?.let { m -> "  $m ${s.tbtDistanceM ?: ""}m" } ?: ""
                hudView?.text = "${s.speedKmh} km/h$turn"
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        hudView?.let { v -> runCatching { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(v) } }
        hudView = null
        super.onDestroy()
    }

    companion object {
        fun show(context: Context) {
            runCatching { context.startService(Intent(context, FloatingNavOverlayService::class.java)) }
        }

        fun hide(context: Context) {
            context.stopService(Intent(context, FloatingNavOverlayService::class.java))
        }
    }
}
