/*
 * Releases a CountDownLatch once the tracked utterance finishes, errors or stops, so a thread
 * awaiting the latch can resume after speech ends.
 */
package kr.velvabex.cluster.alert

import android.speech.tts.UtteranceProgressListener
import java.util.concurrent.CountDownLatch

class UtteranceLatchListener(
    private val utteranceId: String,
    private val latch: CountDownLatch,
) : UtteranceProgressListener() {
    override fun onStart(id: String?) = Unit

    /**
     * Events for other utterance IDs are ignored, and onStart never counts down.
     */
    override fun onDone(id: String?) {
        if (id == utteranceId) latch.countDown()
    }

    @Deprecated("Deprecated in API 21")
    override fun onError(id: String?) {
        if (id == utteranceId) latch.countDown()
    }

    override fun onError(id: String?, errorCode: Int) {
        if (id == utteranceId) latch.countDown()
    }

    override fun onStop(id: String?, interrupted: Boolean) {
        if (id == utteranceId) latch.countDown()
    }
}
