/*
 * Applies a picked wrap image by showing a progress message and running saveWrapImage on the
 * IO dispatcher. A non-null result is stored as customWrapFileName in settings and reported as success.
 * A null result leaves settings unchanged and shows a failure message.
 */
package kr.velvabex.cluster.ui.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kr.velvabex.cluster.di.AppContainer

internal suspend fun applyWrapPicker(
    container: AppContainer,
    wrapStatusMsg: MutableState<String>,
    context: Context,
    uri: Uri,
) {
    wrapStatusMsg.value = "랩핑 이미지 적용 중..."
    val saved = withContext(Dispatchers.IO) { saveWrapImage(context, uri) }
    if (saved != null) {
        // Settings are written only after a successful save, so a failed pick keeps the previous
        // wrap.
        container.settingsRepo.update { it.copy(customWrapFileName = saved) }
        wrapStatusMsg.value = "커스텀 랩핑이 3D 차량에 적용되었습니다."
    } else {
        wrapStatusMsg.value = "이미지를 불러오지 못했습니다. PNG/JPG 파일을 선택해 주세요."
    }
}
