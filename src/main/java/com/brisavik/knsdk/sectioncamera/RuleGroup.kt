/*
 * Reads one limit value, then a count, then that many RuleItems from the reader in order, logging
 * each item as it is read; a count of zero or less leaves items null.
 */
package com.brisavik.knsdk.sectioncamera

import com.brisavik.knsdk.KNLog
import com.brisavik.knsdk.actor.ByteReader

class RuleGroup(
    aBr: ByteReader
){
    val value:Int = aBr.readNumber()
    val count:Int = aBr.readByte()
    val items:ArrayList<RuleItem>? = if(count > 0) arrayListOf<RuleItem>().also { for (i in 0..count-1){val n1 = RuleItem(aBr);  KNLog(n1.toString());it.add(n1)}}else null
}
