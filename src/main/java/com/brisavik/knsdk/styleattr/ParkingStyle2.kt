/*
 * Style of a parking label layer: the text style of each map language.
 */
package com.brisavik.knsdk.styleattr

import com.brisavik.knsdk.KNLanguageType

class ParkingStyle2(val styles: Map<KNLanguageType, TextStyle2>)
