/*
 * 자율주행 경로 옵션: written in its place in the route configuration; it carries no settings yet.
 */
package com.brisavik.knsdk.trip.knrouteconfiguration

import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.actor.ByteWriter
import com.brisavik.knsdk.common.protocol.KNSerializable

class KNRouteConfiguration_AutonomousDrivingOption : KNSerializable {
    override fun deSerialize(aBr: ByteReader): Boolean = true

    override fun serialize(aBw: ByteWriter) = Unit
}
