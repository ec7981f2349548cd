/*
 * Runs scraping scripts in the sync sheet's WebView and turns their text output into usable
 * values. runSyncScript picks a script by WebSyncSource and evaluates it only when a WebView is
 * attached. It then hands the raw JavaScript result to onCookieSaved, or passes null when nothing
 * ran. evaluateJavascript delivers a returned string JSON-encoded, so decodeJsString can unwrap it
 * back to the array text. parseFlexibleKoreanDateMs turns a record's date text into epoch
 * milliseconds.
 */
package kr.velvabex.cluster.ui.carbook

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId

// This file shows part 16 of 19 of the top-level declarations in CarBookWebSyncSheet.kt.
// This part holds the WebView script runner for the sync sheet, plus helpers that decode
// JavaScript string results and parse flexible Korean date strings into epoch milliseconds.

private fun runSyncScript(
    source: WebSyncSource,
    onCookieSaved: (String?) -> Unit,
    webViewRef: MutableState<WebView?>,
) {
    // The WebView is read once, so both branches use the same instance; a null WebView falls
    // through to the else branch.
    val wv = webViewRef.value
    when {
        source == WebSyncSource.HIPASS && wv != null -> {
            // Scans tables in the page and in readable iframes, with blocked frames caught and
            // skipped. A row is kept only if it has at least three cells, is not on the ignore
            // pattern, contains a date and yields an amount. Example: pw("1,800원") gives 1800, but
            // pw("50") gives 0 because values outside 100..300000 are rejected. The header-matched
            // amount column is trusted only when the header and cell counts agree; otherwise the
            // first plausible cell wins. The place is at most two text cells joined by an arrow,
            // cut to 28 characters. Records are deduplicated on date_amount_place.
            val js = """
(function() {
  try {
    var out = [];
    var seen = {};
    var ignoreRe = /공지사항|이벤트|점검안내|합계|총계|소계|조회\s*결과가\s*없|내역이\s*없|데이터가\s*없/;
    var dateRe = /(20\d{2}\s*[.\-\/]\s*\d{1,2}\s*[.\-\/]\s*\d{1,2}(?:\s+\d{1,2}:\d{2}(?::\d{2})?)?|20\d{6}(?:\s*\d{4,6})?)/;
    var cardMaskRe = /\d{2,4}[\-*]+\d{2,4}/;
    var docs = [document];
    Array.from(document.querySelectorAll('iframe')).forEach(function(ifr) {
      try { if (ifr.contentDocument) docs.push(ifr.contentDocument); } catch(e) {}
    });
    docs.forEach(function(doc) {
      Array.from(doc.querySelectorAll('table')).forEach(function(tbl) {
        var headers = Array.from(tbl.querySelectorAll('thead th, thead td, tr:first-child th')).map(function(th) {
          return (th.innerText || '').replace(/\s+/g, '').trim();
        });
        var amtCol = -1;
        headers.forEach(function(h, idx) {
          if (/수납금|실결제|출금금|결제금|청구금|거래금|통행료|이용금/.test(h) && !/잔액|할인전/.test(h)) amtCol = idx;
        });
        Array.from(tbl.querySelectorAll('tbody tr, tr')).forEach(function(r) {
          var tds = Array.from(r.querySelectorAll('td'));
          if (tds.length < 3) return;
          var rowText = (r.innerText || '').replace(/\s+/g, ' ').trim();
          if (!rowText || ignoreRe.test(rowText)) return;
          var dm = rowText.match(dateRe);
          if (!dm) return;
          var cells = tds.map(function(td) { return (td.innerText || '').replace(/\s+/g, ' ').trim(); });
          var amt = 0;
          function pw(txt) {
            if (!txt || cardMaskRe.test(txt) || dateRe.test(txt)) return 0;
            var m = txt.match(/([0-9]{1,3}(?:,[0-9]{3})+|[1-9][0-9]{1,5})\s*원?/);
            if (!m) return 0;
            var v = parseInt(m[1].replace(/,/g, ''), 10);
            return (v >= 100 && v <= 300000) ? v : 0;
          }
          if (amtCol >= 0 && amtCol < cells.length && headers.length === cells.length) amt = pw(cells[amtCol]);
          if (amt <= 0) {
            cells.forEach(function(ct, idx) {
              if (amt > 0) return;
              var hName = (idx < headers.length) ? headers[idx] : '';
              if (/순번|번호|차종|잔액|카드|청구일/.test(hName)) return;
              if (ct.indexOf(',') >= 0 || ct.indexOf('원') >= 0 || /^[1-9][0-9]{2,5}$/.test(ct)) amt = pw(ct);
            });
          }
          if (amt <= 0) return;
          var places = [];
          cells.forEach(function(ct, idx) {
            var hName = (idx < headers.length) ? headers[idx] : '';
            if (/카드|차종|도로구분|상태|구분/.test(hName)) return;
            if (!dateRe.test(ct) && !cardMaskRe.test(ct) && /[가-힣]/.test(ct) && ct.length <= 20 &&
                !/^(정상|완료|승인|후불|선불|하이패스|일반|카드|한국도로공사|민자도로|출금|납부|전자카드|\d+종.*)$/.test(ct) &&
                !/[0-9,]+원/.test(ct)) places.push(ct);
          });
          var place = (places.slice(0, 2).join('→') || '하이패스').slice(0, 28);
          var dStr = dm[1].replace(/\s*([.\-\/])\s*/g, '$1').trim();
          var key = dStr + '_' + amt + '_' + place;
          if (!seen[key]) { seen[key] = true; out.push({ date: dStr, amount: amt, place: place }); }
        });
      });
    });
    return JSON.stringify(out);
  } catch(e) { return "[]"; }
})();
"""
            // The callback result is the JSON-encoded return value, here a quoted string, or "[]"
            // after a script error.
            wv.evaluateJavascript(js) { raw -> onCookieSaved(raw) }
        }
        source == WebSyncSource.EV_OR_KR && wv != null -> {
            // aggrid row-id별 데이터셀 병합 추출 (headers 행 제외)
            val js = """
(function() {
  try {
    var parseWon = function(s) {
      var m = (s || '').replace(/,/g, '').match(/([0-9]+)/);
      if (!m) return 0;
      var v = parseInt(m[1], 10);
      return (v >= 0 && v <= 1000000) ? v : 0;
    };
    var parseKwh = function(s) {
      var m = (s || '').replace(/,/g, '').match(/([0-9]+(?:\.[0-9]+)?)/);
      if (!m) return 0;
      var kv = parseFloat(m[1]);
      return (kv >= 0 && kv <= 300) ? kv : 0;
    };
    var getCell = function(row, colId) {
      var c = row.querySelector('[col-id="' + colId + '"]');
      if (!c) return '';
      return ((c.innerText || c.textContent || '')).replace(/\s+/g, ' ').trim();
    };
    var rowEls = Array.from(document.querySelectorAll('#myGrid .ag-row'));
    var rowGroups = {};
    rowEls.forEach(function(r, idx) {
      var rid = r.getAttribute('row-id') || r.getAttribute('row-index') || ('idx_' + idx);
      if (!rowGroups[rid]) rowGroups[rid] = [];
      rowGroups[rid].push(r);
    });
    var out = [];
    var seen = {};
    Object.keys(rowGroups).forEach(function(rid) {
      var parts = rowGroups[rid];
      var findCol = function(colId) {
        for (var i = 0; i < parts.length; i++) {
          var v = getCell(parts[i], colId);
          if (v) return v;
        }
        return '';
      };
      var status = findCol('PERRMSG');
      if (/취소|실패|거절/.test(status)) return;
      var busi = findCol('BUSI_NM');
      var stat = findCol('STAT_NM');
      var kwh = parseKwh(findCol('POW'));
      var payWon = parseWon(findCol('PAYMON'));
      var chgWon = parseWon(findCol('MON'));
      var amt = payWon > 0 ? payWon : chgWon;
      var payDt = findCol('PAYDT');
      var tsDt = findCol('TSDT');
      var teDt = findCol('TEDT');
      var primaryDate = teDt || payDt || tsDt;
      if (!primaryDate || (amt <= 0 && kwh <= 0.05)) return;
      var key = (tsDt || primaryDate) + '_' + amt + '_' + kwh + '_' + stat;
      if (!seen[key]) {
        seen[key] = true;
        out.push({
          date: primaryDate,
          startDate: tsDt || primaryDate,
          endDate: teDt || primaryDate,
          amount: amt,
          kwh: kwh,
          operator: busi || '환경부',
          station: stat || '전기차 충전소'
        });
      }
    });
    return JSON.stringify(out.slice(0, 300));
  } catch(e) { return "[]"; }
})();
"""
            wv.evaluateJavascript(js) { raw -> onCookieSaved(raw) }
        }
        else -> onCookieSaved(null)
    }
}

/**
 * Blank input and the literal null both map to an empty string. Only a fully quoted value is
 * unwrapped. Only the \", \\ and \n escapes are undone, in that order, so other escapes stay as
 * written.
 */
private fun decodeJsString(raw: String?): String {
    if (raw.isNullOrBlank() || raw == "null") return ""
    var s = raw.trim()
    if (s.startsWith("\"") && s.endsWith("\"") && s.length >= 2) {
        s = s.substring(1, s.length - 1)
            .replace("\\\"", "\"")
            .replace("\\\\", "\\")
            .replace("\\n", "\n")
    }
    return s
}

/** 한국식 날짜 문자열 → epoch ms (파싱 실패 시 현재). */
private fun parseFlexibleKoreanDateMs(raw: String): Long {
    val trimmed = raw.trim()
    // The regex is anchored at the start and needs eight digits directly after each other.
    // "20240305 1430" matches, but "2024.03.05" falls through to the number scan below.
    val compact8 = Regex("^(20\\d{2})(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])(?:\\s*(\\d{2}):?(\\d{2}))?").find(trimmed)
    if (compact8 != null) {
        val cy = compact8.groupValues[1].toInt()
        val cm = compact8.groupValues[2].toInt()
        val cd = compact8.groupValues[3].toInt()
        // An unmatched optional group yields "", so toIntOrNull gives null and the time defaults
        // to 12:00.
        val hour = compact8.groupValues.getOrNull(4)?.toIntOrNull()?.coerceIn(0, 23) ?: 12
        val minute = compact8.groupValues.getOrNull(5)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
        // Impossible dates such as 20240231 make LocalDateTime.of throw, and the result falls back
        // to the current time.
        return runCatching {
            LocalDateTime.of(cy, cm, cd, hour, minute)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }.getOrElse { System.currentTimeMillis() }
    }
    // "2024.03.05 14:30" gives [2024, 3, 5, 14, 30]. The first number in 2020..2035 counts as the
    // year, and the numbers after it supply month, day, hour, minute and second in that order.
    val nums = Regex("\\d+").findAll(raw).map { it.value.toInt() }.toList()
    val now = LocalDateTime.now()
    val explicitYear = nums.firstOrNull { it in 2020..2035 }
    val afterY = if (explicitYear != null) nums.dropWhile { it != explicitYear }.drop(1) else nums
    val m = (afterY.getOrElse(0) { now.monthValue }).coerceIn(1, 12)
    // Without a year, a month more than one ahead of now is placed in the previous year. In
    // January, for example, "12/28" resolves to December of last year.
    val y = explicitYear ?: if (m > now.monthValue + 1) now.year - 1 else now.year
    val maxDay = runCatching { YearMonth.of(y, m).lengthOfMonth() }.getOrDefault(31)
    // The day is clamped to the month's length, so "2023.02.30" becomes February 28. A missing day
    // uses today's day.
    val d = (afterY.getOrElse(1) { now.dayOfMonth }).coerceIn(1, maxDay)
    val hr = (afterY.getOrElse(2) { 12 }).coerceIn(0, 23)
    val mi = (afterY.getOrElse(3) { 0 }).coerceIn(0, 59)
    val sec = (afterY.getOrElse(4) { 0 }).coerceIn(0, 59)
    return runCatching {
        LocalDateTime.of(y, m, d, hr, mi, sec)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }.getOrElse { System.currentTimeMillis() }
}
