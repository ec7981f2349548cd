/*
 * Watches activity lifecycle callbacks and notifies two groups of weakly held listeners.
 * Back-to-front listeners are notified when an activity resumes after a pause. Host-activity
 * listeners are notified when the activity they claim is destroyed. Each list is guarded by
 * synchronizing on the list itself. Both callbacks copy the live listeners out under the lock and
 * invoke them after releasing it, swallowing exceptions.
 */
package com.brisavik.knsdk.gesture

import android.app.Activity
import android.app.Application
import android.graphics.PixelFormat
import android.os.Bundle
import android.util.Log
import java.lang.ref.WeakReference

class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    /**
     * Weak references mean registration never keeps a listener alive, and all access locks this
     * list.
     */
    private val backToFrontListeners = ArrayList<WeakReference<BackToFrontListener>>()
    private val hostActivityListeners = ArrayList<WeakReference<HostActivityListener>>()
    /**
     * Set by any pause and consumed by the next resume.
     */
    private var paused = false

    /**
     * Resets pause state and drops every registration, locking each list separately.
     */
    fun clear() {
        paused = false
        synchronized(backToFrontListeners) {
            backToFrontListeners.clear()
        }
        synchronized(hostActivityListeners) {
            hostActivityListeners.clear()
        }
    }

    fun addBackToFrontListener(listener: BackToFrontListener) {
        try {
            synchronized(backToFrontListeners) {
                // Prunes dead entries first, then adds only if this exact instance (by identity)
                // is absent, so duplicate registration is ignored.
                backToFrontListeners.removeAll(ClearedListenerRefFilter)
                if (!backToFrontListeners.any { it.get() === listener }) {
                    backToFrontListeners.add(WeakReference(listener))
                }
            }
        } catch (_: Exception) {
        }
    }

    fun removeBackToFrontListener(listener: BackToFrontListener) {
        try {
            synchronized(backToFrontListeners) {
                // One pass removes this instance and any cleared references.
                backToFrontListeners.removeAll(ListenerMatchFilter(listener))
            }
        } catch (_: Exception) {
        }
    }

    /** The back-to-front registrations, which a map view left in multi-window mode joins again by itself. */
    internal val listenerRefs: ArrayList<WeakReference<BackToFrontListener>> get() = backToFrontListeners

    fun addHostActivityListener(listener: HostActivityListener) {
        try {
            synchronized(hostActivityListeners) {
                hostActivityListeners.removeAll(ClearedHostRefFilter)
                if (!hostActivityListeners.any { it.get() === listener }) {
                    hostActivityListeners.add(WeakReference(listener))
                }
            }
        } catch (_: Exception) {
        }
    }

    fun removeHostActivityListener(listener: HostActivityListener) {
        try {
            synchronized(hostActivityListeners) {
                hostActivityListeners.removeAll(HostListenerMatchFilter(listener))
            }
        } catch (_: Exception) {
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // An activity switch inside the app also sets this, because the old activity pauses before
        // the new one resumes.
        if (!paused) {
            paused = true
        }
    }

    // Notifies listeners when the app comes back to the foreground after a pause.
    override fun onActivityResumed(activity: Activity) {
        if (paused) {
            // Snapshots the live listeners under the lock so the callbacks run without holding it.
            val resumedListeners = try {
                synchronized(backToFrontListeners) {
                    backToFrontListeners.removeAll(NullRefFilter)
                    val listeners = ArrayList<BackToFrontListener>()
                    for (weakListener in backToFrontListeners) {
                        weakListener.get()?.let { listeners.add(it) }
                    }
                    listeners
                }
            } catch (_: Exception) {
                emptyList()
            }
            try {
                // One try wraps the whole loop, so a throwing listener skips the remaining ones.
                for (listener in resumedListeners) {
                    Log.e("TEST","activity resume with back to front a update rendering")
                    listener.onBackToFrontApp()
                }
            } catch (e: Exception) {
            }
        }
        // Reset on every resume, so a resume with no prior pause notifies nobody.
        paused = false
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Applied to every activity created, not only hosting ones.
        activity.window?.setFormat(PixelFormat.TRANSLUCENT)
    }

    // Drops the listeners hosted by the destroyed activity and notifies them outside the lock.
    override fun onActivityDestroyed(activity: Activity) {
        val hostActivities = try {
            synchronized(hostActivityListeners) {
                hostActivityListeners.removeAll(ClearedHostRefFilter)
                val matchedReferences = ArrayList<WeakReference<HostActivityListener>>()
                for (weakListener in hostActivityListeners) {
                    // A listener that throws here counts as not hosted and stays registered.
                    val isHost = try {
                        weakListener.get()?.isHostActivity(activity) == true
                    } catch (_: Exception) {
                        false
                    }
                    if (isHost) {
                        matchedReferences.add(weakListener)
                    }
                }
                // Matches are unregistered before notifying, so each listener hears of its host's
                // destruction once.
                hostActivityListeners.removeAll(matchedReferences)
                val listeners = ArrayList<HostActivityListener>()
                for (weakListener in matchedReferences) {
                    // A referent collected since matching is skipped.
                    weakListener.get()?.let { listeners.add(it) }
                }
                listeners
            }
        } catch (_: Exception) {
            emptyList()
        }
        // Called outside the lock with a try per listener, so one failure does not stop the
        // others.
        hostActivities.forEach { listener ->
            try {
                listener.onHostActivityDestroyed()
            } catch (_: Exception) {
            }
        }
    }
}
