/*
 * The drive's guidance state that outlives one guidance update: the section camera record the
 * vehicle is in, mirrored here by the section camera observer.
 */
package com.brisavik.knsdk.drive

import com.brisavik.knsdk.sectioncamera.CaughtRecord

class GuidanceDriveData {
    var caughtRecord: CaughtRecord? = null
}
