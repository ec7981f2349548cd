/*
 * Saves a picked image as the onboarding profile photo and updates the two given states.
 */
package kr.velvabex.cluster.ui.common

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun saveOnboardingPhoto(
    context: Context,
    uri: Uri,
    photoFile: MutableState<String>,
    presetId: MutableState<String>,
) {
    // A null save result returns early and leaves both states unchanged; on success the preset id
    // is emptied.
    val saved = saveProfilePhotoFromUri(context, uri) ?: return
    photoFile.value = saved
    presetId.value = ""
}
