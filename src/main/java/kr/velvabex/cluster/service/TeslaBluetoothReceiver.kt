/*
 * Starts or stops the drive background service and phone links in response to boot, power
 * connection and classic Bluetooth ACL connect/disconnect broadcasts, and publishes a process-wide
 * flag saying whether the car is connected over classic Bluetooth. Each broadcast is handled on an
 * IO coroutine under goAsync, which loads settings first and then branches by action. The flag
 * lives in the companion and is written both by the receiver and by syncInitialConnectedState.
 * That method checks audio outputs first, then profile states, then asks each profile proxy for
 * its connected devices asynchronously. Names fitting the BLE pattern never raise the flag.
 */
package kr.velvabex.cluster.service

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kr.velvabex.cluster.VelvaBexApp
import kr.velvabex.cluster.core.settings.PhoneRole
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 테슬라 차량과 Bluetooth 로 연결/해제될 때 백그라운드 서비스를 시작/중지하고 연결 상태를 노출.
 * 부팅 완료와 전원 연결 브로드캐스트도 처리.
 */
class TeslaBluetoothReceiver : BroadcastReceiver() {

    companion object {
        /** 이름에 Tesla 모델 키워드, BLE 이름 패턴, 페어링 닉네임 또는 VIN 꼬리 4자리가 있으면 true. */
        fun isTeslaDeviceName(
            name: String,
            pairedNickname: String = "",
            vinTail: String = "",
        ): Boolean {
            // Keywords are compared in upper case, so "Tesla Model-Y" becomes "TESLA MODEL-Y" and
            // matches on "TESLA" even though the hyphen keeps it from matching "MODEL Y".
            val u = name.uppercase()
            if ("TESLA" in u || "MODEL 3" in u || "MODEL Y" in u ||
                "MODEL S" in u || "MODEL X" in u || "CYBERTRUCK" in u
            ) return true
            // The regex runs on the original name; only the hex digits accept either case, while
            // the leading S and the C/L/R suffix must be upper case.
            if (TESLA_BLE_REGEX.matches(name)) return true
            // A blank nickname is skipped because contains("") is true for every name and would
            // make any device a match.
            if (pairedNickname.isNotBlank() && name.contains(pairedNickname, ignoreCase = true)) return true
            // Only an exact four-character tail is used, so a VIN shorter than four characters
            // never matches by tail.
            if (vinTail.length == 4 && name.contains(vinTail, ignoreCase = true)) return true
            return false
        }

        /** ACL 브로드캐스트 미수신 시 오디오 디바이스와 Bluetooth 프로파일로 초기 연결 상태만 보정(BLE 디스커버리 금지). */
        fun syncInitialConnectedState(context: Context, vehicleNickname: String = "", carNumber4: String = "") {
            // BLUETOOTH_CONNECT 미부여 시 BluetoothAdapter API 는 SecurityException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val perm = android.Manifest.permission.BLUETOOTH_CONNECT
                // Without the permission the flag keeps whatever value it already had.
                if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) return
            }
            // 출력 오디오 디바이스 중 Bluetooth A2DP/SCO 이면서 이름이 차량과 맞는 것이 있으면 연결로 본다.
            val audioConnected = runCatching {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                // A missing AudioManager or device list yields false, and any exception is also
                // folded into false by getOrDefault.
                am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.any { d ->
                    val ok = d.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    if (!ok) return@any false
                    val nm = d.productName?.toString()?.trim().orEmpty()
                    // BLE-pattern names are rejected here even though isTeslaDeviceName would
                    // accept them.
                    nm.isNotBlank() &&
                        !TESLA_BLE_REGEX.matches(nm) &&
                        isTeslaDeviceName(nm, vehicleNickname, carNumber4)
                } ?: false
            }.getOrDefault(false)
            // A matching audio route sets true and skips the profile checks; this path never sets
            // false.
            if (audioConnected) {
                _isTeslaBtConnected.value = true
                return
            }

            // A missing Bluetooth service or adapter leaves the flag unchanged, whereas a disabled
            // adapter forces it to false.
            val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager
                ?: return
            val adapter = bm.adapter ?: return
            if (!adapter.isEnabled) {
                _isTeslaBtConnected.value = false
                return
            }

            // 엄격 매처: A2DP/HFP 프로파일이 "연결됨" 인 디바이스 중 이름이 Tesla 패턴에
            // 부합하거나 차량 오디오 클래스인 경우만 "테슬라 연결됨" 으로 본다.
            val appCtx = context.applicationContext
            // A failed state query counts as disconnected.
            val a2dpState = runCatching {
                adapter.getProfileConnectionState(BluetoothProfile.A2DP)
            }.getOrDefault(BluetoothProfile.STATE_DISCONNECTED)
            val hfpState = runCatching {
                adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
            }.getOrDefault(BluetoothProfile.STATE_DISCONNECTED)
            // With neither profile connected, no proxy is bound and the result is known at once.
            if (a2dpState != BluetoothProfile.STATE_CONNECTED &&
                hfpState != BluetoothProfile.STATE_CONNECTED
            ) {
                _isTeslaBtConnected.value = false
                return
            }

            val profiles = buildList {
                if (a2dpState == BluetoothProfile.STATE_CONNECTED) add(BluetoothProfile.A2DP)
                if (hfpState == BluetoothProfile.STATE_CONNECTED) add(BluetoothProfile.HEADSET)
            }
            // remaining counts the profiles still awaiting a result, and the flag is written only
            // when it reaches zero, so with both profiles bound it becomes the OR of both answers.
            // Atomics keep the count and result consistent whichever thread delivers the
            // callbacks.
            val remaining = AtomicInteger(profiles.size)
            val found = AtomicBoolean(false)

            fun matchesVehicle(dev: BluetoothDevice): Boolean {
                val nm = runCatching { dev.name }.getOrNull()?.trim().orEmpty()
                // The BLE-name check comes first, so a BLE-named device is rejected even if its
                // class is car audio.
                if (TESLA_BLE_REGEX.matches(nm)) return false
                // 이름이 비어 있거나 맞지 않아도 차량 오디오(AUDIO_VIDEO_CAR_AUDIO) 클래스면 차량으로 본다.
                val classLikeTesla = runCatching {
                    dev.bluetoothClass?.deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
                }.getOrDefault(false)
                return classLikeTesla || (nm.isNotBlank() && isTeslaDeviceName(nm, vehicleNickname, carNumber4))
            }

            // Example: with A2DP matching and HFP not, the first call sets found and drops
            // remaining from 2 to 1; the second drops it to 0 and writes true.
            fun onProfileChecked(matched: Boolean) {
                if (matched) found.set(true)
                if (remaining.decrementAndGet() == 0) {
                    _isTeslaBtConnected.value = found.get()
                }
            }

            for (profile in profiles) {
                // If binding cannot be requested or throws, the profile is reported as unmatched
                // right away, so remaining still reaches zero.
                val requested = runCatching {
                    adapter.getProfileProxy(appCtx, object : BluetoothProfile.ServiceListener {
                        override fun onServiceConnected(profileId: Int, proxy: BluetoothProfile) {
                            val matched = runCatching {
                                proxy.connectedDevices.any(::matchesVehicle)
                            }.getOrDefault(false)
                            // The proxy is closed before reporting, once its device list has been
                            // read.
                            runCatching { adapter.closeProfileProxy(profileId, proxy) }
                            onProfileChecked(matched)
                        }

                        override fun onServiceDisconnected(profileId: Int) {}
                    }, profile)
                }.getOrDefault(false)
                if (!requested) onProfileChecked(false)
            }
        }

        /**
         * Tesla Model 3/Y/S/X의 Bluetooth 디바이스 이름 패턴:
         * - "TESLA MODEL 3", "Tesla Model-Y", etc.
         * - BLE 이름: S + 16자리 16진수 + 접미사(C/L/R)
         * - 사용자 지정 차량 닉네임(페어링 시 저장한 값)이 이름에 포함될 수도 있음.
         */
        private val TESLA_BLE_REGEX = Regex("^S[0-9a-fA-F]{16}[CLR]$")

        /**
         * Starts false and is shared across all receiver instances in the process.
         */
        private val _isTeslaBtConnected = MutableStateFlow(false)

        /** 테슬라 차량과의 클래식 Bluetooth 연결 여부. */
        val isTeslaBtConnected: StateFlow<Boolean> = _isTeslaBtConnected
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // Broadcasts with no action, or delivered when the application is not VelvaBexApp, are
        // dropped before goAsync.
        val app = context.applicationContext as? VelvaBexApp ?: return
        // The broadcast stays alive until finish runs in the finally block, even if handleReceive
        // throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                handleReceive(context, intent, action, app)
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun handleReceive(
        context: Context,
        intent: Intent,
        action: String,
        app: VelvaBexApp,
    ) {
        // Every action waits for settings before branching.
        val settings = app.container.settingsRepo.awaitSettings()

        // 부팅 완료 → 역할에 맞는 백그라운드 서비스 시작
        if (action == Intent.ACTION_BOOT_COMPLETED) {
            // A STANDALONE phone does nothing at boot.
            if (settings.phoneRole != PhoneRole.STANDALONE) {
                val statusText =
                    if (settings.phoneRole == PhoneRole.MAIN_SENDER) "메인폰 무선 송신 대기"
                    else "계기판폰 자동 대기"
                DriveBackgroundService.start(context, statusText)
                app.container.instrumentEngine.start()
                // 메인폰/계기판폰 link 자동 시작.
                app.container.dualPhoneLink.ensureStarted()
            }
            return
        }

        if (action == Intent.ACTION_POWER_CONNECTED) {
            // 계기판폰이면 서비스를 띄우고, 전원 연결 시 dualPhoneLink 를 깨운다.
            if (settings.phoneRole == PhoneRole.CLUSTER_DISPLAY) {
                DriveBackgroundService.start(context, "계기판폰 전원 감지")
            }
            // The link is woken on power connection whatever the phone role.
            app.container.dualPhoneLink.onPowerConnectedWake()
            return
        }

        // Any other action is ignored.
        if (action != BluetoothDevice.ACTION_ACL_CONNECTED &&
            action != BluetoothDevice.ACTION_ACL_DISCONNECTED
        ) return

        // 계기판폰은 차량 BT 연결/해제를 무시.
        if (settings.phoneRole == PhoneRole.CLUSTER_DISPLAY) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED
        ) return

        // From API 33 the typed getter is used; older versions fall back to the untyped one.
        val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }
        val name = runCatching {
            device?.name
        }.getOrNull()?.trim().orEmpty()
        // A blank or unreadable name ends handling here, before the car-audio class check could
        // accept the device.
        if (name.isBlank()) return

        // 차량 프로필의 닉네임·VIN 꼬리도 이름 매칭에 사용.
        val profile = app.container.vehicleRepository.awaitProfile()
        val pairedNickname = profile.nickname
        // takeLast returns the whole VIN when it is shorter than four characters, which the name
        // matcher then ignores.
        val vinTail = profile.vin.takeLast(4)
        // 이름이 맞지 않아도 차량 오디오(AUDIO_VIDEO_CAR_AUDIO) 클래스면 통과.
        val classLikeTesla = runCatching {
            device?.bluetoothClass?.deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
        }.getOrDefault(false)
        if (!classLikeTesla && !isTeslaDeviceName(name, pairedNickname, vinTail)) return

        // A BLE-named device still starts the dual-phone link and, if enabled, the service, but it
        // does not raise the flag or report proximity.
        if (action == BluetoothDevice.ACTION_ACL_CONNECTED) {
            // BLE 이름이 아니면 연결 상태를 올리고 차량 근접을 알린다.
            if (!TESLA_BLE_REGEX.matches(name)) {
                _isTeslaBtConnected.value = true
                app.container.teslaLiveLink.onVehicleProximityDetected()
            }
            app.container.dualPhoneLink.ensureStarted()
            if (settings.autoStartOnTeslaBt) {
                DriveBackgroundService.start(context, name)
            }
        } else if (action == BluetoothDevice.ACTION_ACL_DISCONNECTED &&
            !TESLA_BLE_REGEX.matches(name)
        ) {
            // BLE 이름(S+hex+C/L/R) 은 차량 BT 가 아니므로 disconnect 도 의미 없음.
            _isTeslaBtConnected.value = false
            // BLE 로 활성 연결 중이면 서비스를 유지한다.
            if (!app.container.teslaLiveLink.isBleActivelyConnected()) {
                // The flag is cleared on every non-BLE disconnect, but the link and service are
                // stopped only when no BLE connection is active.
                app.container.teslaLiveLink.onVehicleBluetoothDisconnected()
                DriveBackgroundService.stop(context)
            }
        }
    }
}
