/*
 * Builds and shows a dialog from a base layout, with an optional custom view and up to two
 * buttons. The window is sized from the activity's usable area or from the given width and height,
 * where -1 means automatic. The custom view is added to its scroll container, each button is wired
 * to dismiss and then notify its option's listener, and the dialog is shown only while the
 * activity can host it.
 */
package com.brisavik.knsdk.livedata

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import com.brisavik.knsdk.R

/**
 * Callers set customView and the options before calling showDialog, which reads them only during
 * that call.
 */
internal class CustomDialogBuilder(private val activity: AppCompatActivity) {

    /**
     * These are filled only when at least one option is set, and they hold the buttons from the
     * most recent showDialog call.
     */
    private var negativeButton: Button? = null
    private var positiveButton: Button? = null

    var customView: View? = null
    var positiveOption: DialogOption? = null
    var negativeOption: DialogOption? = null

    fun showDialog(width: Int, height: Int, listener: DialogInterface.OnShowListener?): Dialog {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(1)
        dialog.setContentView(R.layout.dialog_base)
        dialog.setOnCancelListener(null)
        dialog.setCanceledOnTouchOutside(true)

        dialog.window?.attributes?.apply {

            val windowWidth: Int
            val windowHeight: Int
            // On API 30 and later, the system bar insets are subtracted from the window bounds;
            // older versions use the full display metrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics = activity.windowManager.currentWindowMetrics
                val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
                windowWidth = windowMetrics.bounds.width() - insets.left - insets.right
                windowHeight = windowMetrics.bounds.height() - insets.top - insets.bottom
            } else {
                val displayMetrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
                windowWidth = displayMetrics.widthPixels
                windowHeight = displayMetrics.heightPixels
            }

            if (width == -1) {
                // Shorter screen side minus a margin, but never below the minimum width
                val margin = activity.resources.getDimension(R.dimen.size_30).toInt()
                val minWidth = activity.resources.getDimension(R.dimen.size_230).toInt()
                gravity = 17
                // For example, a 1080 by 2220 px window with a 90 px margin gives a width of 990.
                val dialogWidth = if (windowWidth < windowHeight) windowWidth - margin else windowHeight - margin
                this.width = dialogWidth
                this.width = if (dialogWidth < minWidth) minWidth else dialogWidth
            } else {
                this.width = width
            }
            // A height of -1 leaves the window's default height in place.
            if (height != -1) {
                this.height = height
            }
        }

        // Reassigning the attributes makes the window apply the edited layout params, which
        // editing the returned object alone does not do.
        dialog.window?.attributes = dialog.window?.attributes

        val contentLayout = dialog.findViewById<LinearLayout>(R.id.dialog_navi_ll_content)
        dialog.findViewById<ScrollView>(R.id.dialog_navi_sv).isFocusable = false

        // The built-in content area is always hidden, so only the custom panel and the buttons are
        // used.
        contentLayout.visibility = View.GONE
        val customScroll = dialog.findViewById<ScrollView>(R.id.dialog_navi_sv_custom)
        if (customView != null) {
            prepareView(customView, dialog.context)
            customScroll.addView(customView)
        } else {
            prepareView(customView?.rootView, dialog.context)
            dialog.findViewById<View>(R.id.dialog_navi_fl_custom_panel).visibility = View.GONE
        }

        // With no options, the whole button row is hidden; otherwise each missing option hides
        // only its own button.
        if (negativeOption == null && positiveOption == null) {
            dialog.findViewById<View>(R.id.dialog_navi_ll_btns_layout).visibility = View.GONE
        } else {
            negativeButton = dialog.findViewById(R.id.dialog_navi_btn_negative)
            positiveButton = dialog.findViewById(R.id.dialog_navi_btn_positive)
            if (negativeOption == null) {
                negativeButton?.visibility = View.GONE
            } else {
                negativeButton?.text = negativeOption?.text
                // The dialog is dismissed before the listener runs, and the listener always
                // receives 0 as the button index.
                negativeButton?.setOnClickListener {
                    dialog.dismiss()
                    negativeOption?.listener?.onClick(dialog, 0)
                }
            }
            if (positiveOption == null) {
                positiveButton?.visibility = View.GONE
            } else {
                positiveButton?.text = positiveOption?.text
                positiveButton?.setOnClickListener {
                    dialog.dismiss()
                    positiveOption?.listener?.onClick(dialog, 0)
                }
            }
        }

        dialog.setOnShowListener(listener)
        // Showing on a finishing activity, or on one whose decor view has no window token, would
        // fail, so in that case the dialog is returned without being shown.
        if (!(activity.isFinishing || activity.window.decorView.windowToken == null)) {
            dialog.show()
        }
        return dialog
    }

    /** Frees a view from a previous dialog's container so that this dialog can take it. */
    private fun prepareView(view: View?, context: Context) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }
}
