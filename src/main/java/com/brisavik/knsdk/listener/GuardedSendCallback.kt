/*
 * Completions for the route actor's colour updates (request types 80 and 81): when the update has
 * run, the request's deferred is completed with whether it ran without error, so a sender waiting
 * on it (setFlagRequest) goes on.
 */
package com.brisavik.knsdk.listener

import com.brisavik.knsdk.common.objects.KNError

/** Indoor update (type 81). */
@Suppress("UNCHECKED_CAST")
fun <R, A> GuardedSendCallback(request: ChannelRequest<R, A>): (KNError?) -> Unit = { error ->
    request.deferred()?.complete((error == null) as A)
}

/** Outdoor update (type 80). */
@Suppress("UNCHECKED_CAST")
fun <R, A> GuardedSendCallbackAlt(request: ChannelRequest<R, A>): (KNError?) -> Unit = { error ->
    request.deferred()?.complete((error == null) as A)
}
