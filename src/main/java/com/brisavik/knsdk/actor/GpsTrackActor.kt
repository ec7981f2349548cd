/*
 * Keeps a short GPS trail inside an actor. Command 0 filters a new fix, appends it and trims the
 * list. Command 1 turns the trail into a JSON array, and command 2 empties it. The actor reads one
 * message at a time, so these steps never interleave on one list.
 */
package com.brisavik.knsdk.actor

import com.brisavik.knsdk.common.gps.KNGPSData
import kotlinx.coroutines.channels.ActorScope
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ActorScope<ActorMessage<ArrayList<KNGPSData>, KNGPSData>>.gpsTrackActor(){
    for (mgs in channel){
        when(mgs.command){
            0 -> {
                mgs.param?.let {
                    (mgs.list as ArrayList<KNGPSData>).run {
                        val gps = it as KNGPSData
                        // A fix is kept only if its x and y both differ from the last stored fix
                        // and GeoUtils.distance between them exceeds 5.0; on an empty list it is
                        // always kept.
                        val isValidate = if (isNotEmpty()) {
                            val lastData = last()
                            lastData.pos.x != gps.pos.x && lastData.pos.y != gps.pos.y && GeoUtils.distance(lastData.pos, gps.pos) > 5.0
                        } else true

                        if (isValidate) {
                            add(gps)
                            /**
                             * 100m 밖에 있을 경우 track에서 제외한다.
                             * trackarry는 최대 20개의 트랙을 저장한다.
                             */
                            while (true) {
                                // Removes the oldest entries until at most 20 remain and the
                                // oldest lies within 100.0 of the new fix.
                                if (GeoUtils.distance(first().pos, gps.pos) > 100.0 || size > 20) {
                                    removeAt(0)
                                } else {
                                    break
                                }
                            }
                        }
                    }
                }
                // Completes with true whether or not the fix was stored.
                mgs.deferred?.complete(true)
            }

            1 -> {
                // A null or empty list yields null rather than an empty array, and x and y are
                // truncated to Int.
                mgs.deferred?.complete(if (mgs.list.isNullOrEmpty()) null else {
                    JSONArray().apply {
                        (mgs.list as ArrayList<KNGPSData>).forEach {
                            put(JSONObject().apply {
                                put("time", it.timestamp.timeInMillis)
                                put("x", it.pos.x.toInt())
                                put("y", it.pos.y.toInt())
                                put("angle", it.angle)
                                put("speed", it.speed)
                                put("altitude", it.altitude)
                            })
                        }
                    }
                })

            }

            2 -> {
                mgs.list.clear()
                mgs.deferred?.complete(true)
            }
        }
    }
}
