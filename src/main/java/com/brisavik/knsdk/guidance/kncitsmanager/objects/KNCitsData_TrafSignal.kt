package com.brisavik.knsdk.guidance.kncitsmanager.objects

/** A traffic signal on the route (its node, time stamp, signal index and id) and its phases (spats). */
class KNCitsData_TrafSignal(val nat: Int, val time: String, val nsi: Int, val id: String) : KNCitsData() {
    var spats: ArrayList<Triple<String, String, Int>>? = null
}
