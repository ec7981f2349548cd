/*
 * Saves a picked image as the edited profile photo and updates the two given states.
 */
package kr.velvabex.cluster.ui.common

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun saveProfileEditPhoto(
    context: Context,
    uri: Uri,
    photoFile: MutableState<String>,
    presetId: MutableState<String>,
) {
    // A null save result returns early and leaves photo and preset unchanged; on success presetId
    // becomes empty.
    val saved = saveProfilePhotoFromUri(context, uri) ?: return
    photoFile.value = saved
    presetId.value = ""
}
