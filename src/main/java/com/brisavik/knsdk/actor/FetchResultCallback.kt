/*
 * Told when a record write of the map store is done: null, or the error that stopped it.
 */
package com.brisavik.knsdk.actor

import com.brisavik.knsdk.common.objects.KNError

typealias FetchResultCallback = (KNError?) -> Unit
