/*
 * Reacts to pairs of link state and skin: any state other than CONNECTED cancels a pending upload,
 * and a connected pair with a new skin key schedules a delayed upload on the app scope. The shared
 * refs hold the pending job and the last successfully sent key.
 */
package kr.velvabex.cluster.di

import kotlin.Pair
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kr.velvabex.cluster.ble.Esp32CarSkin
import kr.velvabex.cluster.ble.Esp32CarSkinStore
import kr.velvabex.cluster.core.model.BleLinkState

/**
 * BLE CONNECTED 시 ESP32 스킨을 1.2s 지연 후 업로드한다. 같은 스킨 키는 다시 올리지 않는다.
 */
internal class SkinUploadCollector(
    private val uploadJob: Ref.ObjectRef<Job?>,
    private val lastUploadedKey: Ref.ObjectRef<String?>,
    private val container: AppContainer,
) : FlowCollector<Pair<BleLinkState, Esp32CarSkin?>> {
    /** (링크 상태, 스킨) 쌍을 받아 CONNECTED 시 스킨 업로드를 실행하고, 연결이 끊기면 진행 중 업로드를 취소한다. */
    override suspend fun emit(value: Pair<BleLinkState, Esp32CarSkin?>) {
        val (st, skin) = value
        if (st != BleLinkState.CONNECTED) { uploadJob.element?.cancel(); uploadJob.element = null; return }
        if (skin == null || skin.key == lastUploadedKey.element) return
        // Cancelling first means only the newest skin's delayed upload can run.
        uploadJob.element?.cancel()
        uploadJob.element = container.appScope.launch(Dispatchers.IO) {
            delay(1_200)
            val ok = Esp32CarSkinStore.sendSkinSetToEsp32(container.bleLink, skin)
            // The key is stored only on success, so a failed send is retried on the next connected
            // emission.
            if (ok) lastUploadedKey.element = skin.key
        }
    }
}
