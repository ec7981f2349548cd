package com.brisavik.knsdk.guidance.kncitsmanager.objects

/** Whether a CITS item's live data (a signal's phases) has come in yet. */
enum class KNCitsDataState {
    KNCitsDataState_None,
    KNCitsDataState_OnSight;
}
