/*
 * Keeps a bounded in-memory log of timestamped lines, shared across threads by locking the deque
 * itself, and also sends each raw message to Logcat. log adds lines at the tail and drain takes
 * them from the head, so each line is handed out at most once.
 */
package kr.velvabex.cluster.core.ops

import android.util.Log
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * 경량 섹션 진단 로그.
 *
 * 섹션 상태 변화를 시각과 함께 1줄로 기록해 두고, [drain] 으로 꺼내 간다.
 */
object SectionDiag {

    private const val MAX_LINES = 400
    private val fmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
    private val lines: ArrayDeque<String> = ArrayDeque()
    private const val TAG = "SectionDiag"

    fun log(msg: String) {
        val ts = LocalTime.now().format(fmt)
        val line = "$ts $msg"
        // Logcat 에도 항상 남긴다
        Log.i(TAG, msg)
        synchronized(lines) {
            lines.addLast(line)
            // MAX_LINES 초과 시 오래된 것부터 버림
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    /** 현재 쌓인 라인 수. */
    fun size(): Int = synchronized(lines) { lines.size }

    /**
     * 쌓인 라인을 앞에서부터 꺼내서 제거.
     * [maxChars] 를 넘기 직전에서 멈추고, 나머지는 다음 호출 때까지 남긴다.
     */
    fun drain(maxChars: Int = 7800): String {
        synchronized(lines) {
            val sb = StringBuilder()
            // The +1 counts the newline, so with maxChars 20 and 9-character lines, two lines give
            // exactly 20 and the third waits. A head line longer than maxChars makes the call
            // return an empty string.
            while (lines.isNotEmpty() && sb.length + lines.first().length + 1 <= maxChars) {
                sb.append(lines.removeFirst()).append('\n')
            }
            return sb.toString()
        }
    }
}
