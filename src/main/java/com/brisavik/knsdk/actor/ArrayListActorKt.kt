/*
 * Runs ArrayList operations through a coroutine actor, one message at a time in arrival order;
 * each message carries the list, an integer command, an optional parameter and an optional
 * deferred that receives the result.
 */
package com.brisavik.knsdk.actor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor

/**
 * ArrayList 연산을 Actor를 이용하여 수행한다.
 */
fun <T, A> CoroutineScope.arrayListActor(): SendChannel<ActorMessage<T, A>> = actor<ActorMessage<T, A>>{
    for (mgs in channel){
        when(mgs.command){
            0 -> {   // 전체 데이터 리턴
                // Completes with a shallow copy, so the caller can read it while later messages
                // change the list.
                mgs.deferred?.complete(mgs.list.clone())
            }

            1 -> { // 원소 추가
                // A null parameter yields false, and an element already present is not added again
                // but still yields true.
                mgs.deferred?.complete(mgs.param?.let {
                    if (!mgs.list.contains(it)){
                        mgs.list.add(it)
                    } else true
                } ?: false)
            }

            2 -> { // 원소 추가
                mgs.deferred?.complete(mgs.param?.let {
                    // The parameter must be a Pair of insertion index and element.
                    val data = it as Pair<Int, T>
                    mgs.list.add(data.first, data.second)
                    true
                }?: false)
            }

            3 -> {
                mgs.deferred?.complete(mgs.param?.let{
                    if (mgs.list.contains(it))
                        mgs.list.remove(it) else false
                }?: false)
            }

            4 -> {
                mgs.deferred?.complete(mgs.param?.let {
                    val index = it as Int
                    // An out-of-range index, such as 3 on a list of size 3, yields false and
                    // removes nothing.
                    if (index >= 0 && index < mgs.list.size) {
                        mgs.list.removeAt(index)
                        true
                    }
                    else false
                } ?: false)
            }

            5 -> {
                mgs.list.clear()
                mgs.deferred?.complete(true)
            }

            else -> {

            }
        }
    }
}
