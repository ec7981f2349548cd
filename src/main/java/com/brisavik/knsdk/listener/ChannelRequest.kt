/*
 * One request to the route actor (createRouteActor): the request type, the routes it works on,
 * an optional payload and the deferred through which the actor answers.
 */
package com.brisavik.knsdk.listener

import kotlinx.coroutines.CompletableDeferred

class ChannelRequest<R, A>(
    val type: Int,
    val routes: List<R> = emptyList(),
    val rangeMap: Any? = null,
    val deferred: CompletableDeferred<A>? = null,
    val value: CompletableDeferred<A>? = null,
    val stateValue: Any? = null
) {
    /** The deferred to complete, whichever of the two names the sender set it under. */
    fun deferred(): CompletableDeferred<A>? = deferred ?: value

    /** The payload of a state request (e.g. the marker flag of types 80 and 81). */
    fun result(): Any? = stateValue

    fun routeList(): List<R> = routes
}
