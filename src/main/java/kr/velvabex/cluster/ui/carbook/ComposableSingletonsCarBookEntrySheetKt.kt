/*
 * Holds ready-made composable lambdas that each draw one rounded Material icon with a fixed
 * content description and tint, so callers pass a stored value as an icon slot instead of building
 * a new lambda. Because each value is a val on an object, each lambda is created once and reused
 * on every recomposition. Several entries draw the same icon and differ only in name.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared icon contents used by the car book entry sheet; line numbers refer to CarBookEntrySheet.kt.
object ComposableSingletonsCarBookEntrySheetKt {
    /**
     * Tinted with SheetPrimary, unlike the SheetLabel close icons below, and drawn at the default
     * icon size because no modifier is given.
     */
    internal val closeIconPrimary: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "닫기", tint = SheetPrimary)
    }

    internal val closeIconLabelLine1236: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "닫기", tint = SheetLabel)
    }

    /**
     * Draws the same arrow with the same text and tint as backIconLine1499, but is a separate
     * value.
     */
    internal val backIconLine1399: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "뒤로", tint = SheetPrimary)
    }

    /**
     * The modifier and tint are passed by position: an 18 dp size and a fixed ARGB color literal
     * instead of a shared sheet color.
     */
    internal val deleteIconRed: @Composable () -> Unit = {
        Icon(Icons.Rounded.Delete, "삭제", Modifier.size(18.dp), Color(0xFFEF4444))
    }

    internal val backIconLine1499: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "뒤로", tint = SheetPrimary)
    }

    internal val closeIconLabelLine1631: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "닫기", tint = SheetLabel)
    }

    internal val closeIconLabelLine1706: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "닫기", tint = SheetLabel)
    }

    /**
     * A smaller 16 dp delete icon tinted with SheetLabel instead of the fixed color.
     */
    internal val deleteIconSmall: @Composable () -> Unit = {
        Icon(Icons.Rounded.Delete, "삭제", Modifier.size(16.dp), SheetLabel)
    }

    internal val closeIconLabelLine1857: @Composable () -> Unit = {
        Icon(Icons.Rounded.Close, "닫기", tint = SheetLabel)
    }

    /**
     * Shows a back arrow but uses the close icons' description string, so screen readers announce
     * the same text as for the close buttons.
     */
    internal val backArrowCloseIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, "닫기", tint = SheetPrimary)
    }
}
