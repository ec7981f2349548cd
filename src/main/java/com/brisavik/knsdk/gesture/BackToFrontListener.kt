/*
 * Listener callbacks; the tracker calls onBackToFrontApp when an activity resumes after a pause.
 */
package com.brisavik.knsdk.gesture

interface BackToFrontListener {
    fun onBackToFrontApp()
    fun onFontUpdateApp()
}
