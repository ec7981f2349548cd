/*
 * One parking lot's meta data as KNParkingLotManager keeps it in metaDatas.
 */
package com.brisavik.knsdk.map.knmaploader.parking.settings.deliver

class KNParkingLotMetaData
