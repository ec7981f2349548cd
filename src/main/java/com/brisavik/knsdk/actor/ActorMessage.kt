/*
 * One message to a list actor: the list it works on, the command number, the command's parameter
 * and the deferred that gets the result.
 */
package com.brisavik.knsdk.actor

import kotlinx.coroutines.CompletableDeferred

class ActorMessage<T, A>(
    val list: ArrayList<Any?>,
    val command: Int,
    val param: A? = null,
    val deferred: CompletableDeferred<Any?>? = null
)
