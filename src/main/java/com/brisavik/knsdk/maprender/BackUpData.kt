/*
 * The renderer state a map control manager would keep across a pause (it keeps none: backUpdata
 * reads null).
 */
package com.brisavik.knsdk.maprender

class BackUpData
