/*
 * Where the car is on the guided route, and on the alternative route shown beside it (null when
 * none is shown or the car is not on it).
 */
package com.brisavik.knsdk.guidance.knguidance.locationguide

import com.brisavik.knsdk.guidance.knguidance.common.KNLocation

class KNGuide_Location(val location: KNLocation?, val locationForSecondaryRoute: KNLocation?)
