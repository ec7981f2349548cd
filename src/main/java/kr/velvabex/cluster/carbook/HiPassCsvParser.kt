/*
 * Turns exported Hi-Pass toll CSV bytes into HiPassCsvItem records. parseBytes picks a text
 * decoding, then parseText splits each line with splitCsvLine. It finds a header row by Korean
 * keywords to map column roles, then walks the rows after it, converting date and time through
 * parseDateTimeMs and cleaning up the amount text. Rows without a parsable date or a positive
 * amount are dropped instead of failing the whole import. The object holds no state, so calls are
 * independent.
 */
package kr.velvabex.cluster.carbook

import java.nio.charset.Charset
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

object HiPassCsvParser {

    /**
     * 한국어 CSV는 보통 Windows CP949(EUC-KR) 인코딩.
     * UTF-8로 디코딩이 "한글처럼 보이면" UTF-8 사용, 아니면 MS949로 재시도.
     */
    fun parseBytes(rawBytes: ByteArray): List<HiPassCsvItem> {
        if (rawBytes.isEmpty()) return emptyList()

        // The BOM is stripped only on this UTF-8 path; if the UTF-8 guess is rejected, the raw
        // bytes are decoded again from scratch.
        val utf8 = String(rawBytes, Charsets.UTF_8).removePrefix("\uFEFF")
        val text = if (looksKorean(utf8)) {
            utf8
        } else {
            // If the MS949 charset is not available on the runtime, charset() throws and the UTF-8
            // text is used anyway.
            runCatching { String(rawBytes, charset("MS949")) }.getOrElse { utf8 }
        }
        return parseText(text)
    }

    private fun looksKorean(s: String): Boolean {
        // Only the first 400 characters are checked, so the decision rests on the header and the
        // first rows; Hangul here means the precomposed syllable block.
        val sample = s.take(400)
        val hasHangul = sample.any { it.code in 0xAC00..0xD7A3 }
        // 깨진 문자(\uFFFD)가 하나라도 있으면 한글로 보지 않음
        val bad = sample.contains('\uFFFD')
        return hasHangul && !bad
    }

    fun parseText(csvText: String): List<HiPassCsvItem> {
        // Lines are trimmed and blank ones removed before any index is taken, so headerIdx counts
        // non-blank lines only.
        val raw = csvText.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.toList()
        if (raw.isEmpty()) return emptyList()

        // 헤더 라인 찾기 (일시/금액/입구/출구 등)
        var headerIdx = -1
        var dtCol = -1
        var timeCol = -1
        var entryCol = -1
        var exitCol = -1
        var amountCol = -1

        for (i in raw.indices) {
            val cols = splitCsvLine(raw[i])
            val joined = cols.joinToString(" ")
            // A row counts as the header only when it names both a date-like and an amount-like
            // column; the first such row wins and later matches are ignored.
            if ((joined.contains("일시") || joined.contains("일자") || joined.contains("날짜")) &&
                (joined.contains("통행료") || joined.contains("금액") || joined.contains("요금"))
            ) {
                headerIdx = i
                cols.forEachIndexed { idx, c ->
                    val s = c.replace(" ", "")
                    // Each column takes at most one role, from the first branch that matches, and
                    // each role keeps its first column; a cell containing both a date word and an
                    // amount word becomes the date column.
                    when {
                        dtCol < 0 && (s.contains("거래일") || s.contains("이용일") || s.contains("일자") || s.contains("날짜") || s.contains("일시")) -> dtCol = idx
                        timeCol < 0 && (s.contains("시간") || s.contains("시각")) -> timeCol = idx
                        entryCol < 0 && (s.contains("입구") || s.contains("출발")) -> entryCol = idx
                        exitCol < 0 && (s.contains("출구") || s.contains("영업소") || s.contains("도착")) -> exitCol = idx
                        amountCol < 0 && (s.contains("수납") || s.contains("실결제") || s.contains("통행료") || s.contains("금액") || s.contains("요금")) -> amountCol = idx
                    }
                }
                break
            }
        }

        // Without a header, every line is treated as data with column 0 as the date, and lines
        // whose date fails to parse are skipped.
        val dataLines = if (headerIdx >= 0) raw.drop(headerIdx + 1) else raw
        val out = mutableListOf<HiPassCsvItem>()
        for (line in dataLines) {
            val cols = splitCsvLine(line)
            if (cols.size < 2) continue

            val dateStr = cols.getOrNull(if (dtCol >= 0) dtCol else 0) ?: ""
            val timeStr = if (timeCol >= 0) (cols.getOrNull(timeCol) ?: "") else ""
            val whenMs = parseDateTimeMs(dateStr, timeStr) ?: continue

            // With no amount column, the rightmost cell that is a whole number after removing
            // commas and 원 is taken, e.g. "1,800원" gives 1800.
            val amountStr = if (amountCol >= 0) (cols.getOrNull(amountCol) ?: "") else cols.asReversed()
                .firstOrNull { s ->
                    val n = s.replace(",", "").replace("원", "").trim()
                    n.toLongOrNull() != null
                } ?: ""
            val amount = amountStr.replace(",", "").replace("원", "").replace(" ", "").toLongOrNull() ?: continue
            // Rows with a zero or negative amount are skipped.
            if (amount <= 0) continue

            val entry = if (entryCol >= 0) cols.getOrNull(entryCol)?.trim().orEmpty() else ""
            val exit = if (exitCol >= 0) cols.getOrNull(exitCol)?.trim().orEmpty() else ""
            // The place prefers "entry → exit", then whichever side is present, then a fixed
            // fallback label.
            val place = when {
                entry.isNotBlank() && exit.isNotBlank() -> "$entry → $exit"
                exit.isNotBlank() -> exit
                entry.isNotBlank() -> entry
                else -> "하이패스"
            }

            out.add(
                HiPassCsvItem(
                    dateEpochMs = whenMs,
                    title = "하이패스 ($place)",
                    place = place,
                    amountWon = amount,
                    memo = "하이패스 CSV 가져오기",
                )
            )
        }
        return out
    }

    /** 아주 경량 CSV 파서: 따옴표 안의 콤마 대응 */
    private fun splitCsvLine(line: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var inQuotes = false
        var i = 0
        // Quotes toggle quoted mode and are not copied; a doubled quote inside quotes adds one
        // literal quote, so a,"b,c","x""y" yields a | b,c | x"y.
        while (i < line.length) {
            val ch = line[i]
            when {
                ch == '"' -> {
                    if (inQuotes && i + 1 < line.length && line[i + 1] == '"') {
                        cur.append('"')
                        i++
                    } else {
                        inQuotes = !inQuotes
                    }
                }
                ch == ',' && !inQuotes -> {
                    out.add(cur.toString().trim())
                    cur.setLength(0)
                }
                else -> cur.append(ch)
            }
            i++
        }
        // The last field is always added, so an empty line yields one empty field and a trailing
        // comma yields a final empty field.
        out.add(cur.toString().trim())
        return out
    }

    private fun parseDateTimeMs(dateStr: String, timeStr: String): Long? {
        val combined = (dateStr + " " + timeStr).trim()
        // Times are read as local wall-clock time in the device's default zone, so the same file
        // can give different millis on devices in different zones.
        val zone = ZoneId.systemDefault()

        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyyMMdd HHmmss",
            "yyyyMMdd HH:mm:ss",
            "yyyyMMdd HH:mm",
        )
        for (p in patterns) {
            try {
                // Dots and slashes become dashes so that dotted or slashed dates fit the dashed
                // patterns; the whole string must match a pattern exactly, otherwise the next
                // pattern is tried.
                val ldt = LocalDateTime.parse(combined.replace(".", "-").replace("/", "-"), java.time.format.DateTimeFormatter.ofPattern(p))
                return ldt.atZone(zone).toInstant().toEpochMilli()
            } catch (_: Throwable) {
            }
        }

        // date only
        val d = dateStr.trim().replace(".", "-").replace("/", "-")
        val datePatterns = listOf("yyyy-MM-dd", "yyyyMMdd")
        for (p in datePatterns) {
            try {
                // The date-only fallback keeps the first ten characters, which drops any time text
                // after a dashed date, and maps the day to its start of day.
                val ld = LocalDate.parse(d.take(10), java.time.format.DateTimeFormatter.ofPattern(p))
                return ld.atStartOfDay(zone).toInstant().toEpochMilli()
            } catch (_: Throwable) {
            }
        }
        return null
    }
}
