/*
 * Hands the end of a map data reload after a language change on to the caller's completion (null
 * error when the reload went through).
 */
package com.brisavik.knsdk.language

import com.brisavik.knsdk.common.objects.KNError

class LanguageUpdateCallback(private val completion: (KNError?) -> Unit) : (KNError?) -> Unit {
    override fun invoke(error: KNError?) = completion(error)
}
