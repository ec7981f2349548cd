package com.brisavik.knsdk.trip

import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.KNPOI
import com.brisavik.knsdk.common.objects.errorWithCode
import com.brisavik.knsdk.trip.kntrip.KNTrip
import java.util.UUID

/** Asks the route server for trips; the start makes one for the SDK. */
class TripRequester {
    /**
     * A trip to [goal] through [vias] over the SDK's connection to the route server, which the
     * certification starts; without it [completion] gets the error at once. Its route is searched
     * when it is guided (KNTrip.routeWithPriority).
     */
    fun makeTrip(goal: KNPOI, vias: List<KNPOI>?, completion: (KNError?, KNTrip?) -> Unit) {
        if (KNSDK.sharedConnection() == null) {
            completion(errorWithCode("C103", "SDK Certification Failed (no connection to the route server)"), null)
        } else {
            completion(null, KNTrip(goal, vias, null, UUID.randomUUID().toString(), null))
        }
    }
}
