/*
 * Keeps per-source web sync metadata in a private SharedPreferences file and holds the JavaScript
 * snippets that pull charging and toll rows out of loaded pages. The Tesla script scrolls three
 * times with 700 ms pauses, keeps rows with a date and an amount from 500 to 300000, dedupes them
 * by date and amount, and pushes at most 100 through window.NaepyeonSync.onResult. The EV grid and
 * toll scripts return a JSON string directly, capped at 300 rows for the grid, and "[]" on any
 * exception. saveSyncMeta writes the timestamp and message that remainingManualSyncCooldownMs
 * later reads under the same source-name keys, and the session helpers hand the source to
 * WebSyncSessionKeeper.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import kr.velvabex.cluster.carbook.WebSyncSessionKeeper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Single preferences file shared by every source; per-source keys are built as
 * "<source.name>_sync_ms" and "<source.name>_sync_msg" inside the functions below.
 */
private const val PREF_WEB_SYNC = "naepyeon_web_sync_meta"
/**
 * The auto daily sync keys live in the same file as the manual sync metadata, so clearing that
 * file resets both.
 */
private const val PREF_KEY_AUTO_ENABLED = "auto_daily_sync_enabled"
private const val PREF_KEY_AUTO_HOUR = "auto_daily_sync_hour"
private const val PREF_KEY_AUTO_LAST_DATE = "auto_daily_sync_last_date"
private const val PREF_KEY_AUTO_LAST_MS = "auto_daily_sync_last_ms"

/**
 * Five minutes, which is 300000 ms, measured from the last saveSyncMeta call for the same source.
 */
private const val MANUAL_SYNC_COOLDOWN_MS = 5 * 60 * 1000L

// 페이지를 스크롤한 뒤 충전 행을 추출해 NaepyeonSync 브리지로 전달
private const val JS_EXTRACT_TESLA_SC_ASYNC = """
(async function() {
  try {
    for (var s = 0; s < 3; s++) {
      window.scrollTo(0, document.body.scrollHeight);
      await new Promise(function(r){ setTimeout(r, 700); });
    }
  } catch(e) {}
  var rows = document.querySelectorAll('table tr, [class*="charging"], li');
  var out = [];
  var seen = {};
  var dateRe = /(20\d{2}[.\-\/]\d{1,2}[.\-\/]\d{1,2})/;
  var kwhRe = /([0-9]+(?:\.[0-9]+)?)\s*kWh/i;
  var amtRe = /(?:₩|KRW|원)?\s*([0-9]{1,3}(?:,[0-9]{3})+)/;
  rows.forEach(function(r) {
    var t = (r.innerText || '').replace(/\s+/g, ' ').trim();
    if (t.length < 10 || t.length > 350) return;
    var dm = t.match(dateRe);
    var am = t.match(amtRe);
    if (!dm || !am) return;
    var amt = parseInt(am[1].replace(/,/g, ''), 10);
    if (amt < 500 || amt > 300000) return;
    var km = t.match(kwhRe);
    var kwh = km ? parseFloat(km[1]) : 0;
    var key = dm[1] + '_' + amt;
    if (seen[key]) return;
    seen[key] = true;
    out.push({ date: dm[1], amount: amt, kwh: kwh, station: '테슬라 슈퍼차저' });
  });
  if (window.NaepyeonSync) window.NaepyeonSync.onResult(JSON.stringify(out.slice(0, 100)));
})();
"""

// 그리드(#myGrid)에 보이는 충전 행을 JSON 배열로 반환
private const val JS_SNAPSHOT_VISIBLE_EV_OR_KR_ROWS = """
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

// 문서와 iframe의 표에서 하이패스 결제 행을 JSON 배열로 반환
private const val JS_SNAPSHOT_VISIBLE_HIPASS_ROWS = """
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

/**
 * Fixed hours of the day, 0 to 23 scale, offered for the automatic daily sync.
 */
private val AUTO_SYNC_HOUR_OPTIONS = listOf(7, 9, 12, 18, 22)

/**
 * Returns how many milliseconds remain before a manual sync of this source is allowed again, or 0
 * when it is allowed now. For example, a successful sync 120000 ms ago gives 300000 - 120000 =
 * 180000; one 420000 ms ago gives -120000, which is raised to 0.
 */
private fun remainingManualSyncCooldownMs(context: Context, source: WebSyncSource): Long {
    val prefs = context.getSharedPreferences(PREF_WEB_SYNC, Context.MODE_PRIVATE)
    val lastMs = prefs.getLong("${source.name}_sync_ms", 0L)
    // A stored time of 0 is the default for a source that has never been saved, so there is no
    // cooldown.
    if (lastMs <= 0L) return 0L
    // 실패 상태면 쿨다운 없이 즉시 재시도 허용
    val lastMsg = prefs.getString("${source.name}_sync_msg", "") ?: ""
    // Plain substring matching, so any saved message that contains one of these three markers
    // anywhere lifts the cooldown, whatever else it says.
    val isFailed = lastMsg.contains("만료") || lastMsg.contains("실패") || lastMsg.contains("없습니다")
    if (isFailed) return 0L
    // Elapsed time uses wall-clock milliseconds, the same clock saveSyncMeta stores.
    val elapsed = System.currentTimeMillis() - lastMs
    // coerceAtLeast keeps the result from going negative once more than five minutes have passed.
    return (MANUAL_SYNC_COOLDOWN_MS - elapsed).coerceAtLeast(0L)
}

/**
 * Records the current time and result text for the source. Every call, successful or not, restarts
 * the five-minute cooldown, unless the text carries one of the failure markers checked in
 * remainingManualSyncCooldownMs.
 */
internal fun saveSyncMeta(context: Context, source: WebSyncSource, lastResult: String) {
    // apply() updates the in-memory preferences at once and writes to disk in the background, so a
    // cooldown check made right after this call already sees the new values.
    context.getSharedPreferences(PREF_WEB_SYNC, Context.MODE_PRIVATE).edit()
        .putLong("${source.name}_sync_ms", System.currentTimeMillis())
        .putString("${source.name}_sync_msg", lastResult)
        .apply()
}

/**
 * Records no time of its own. It only passes the source name to
 * WebSyncSessionKeeper.backupCookiesFromWebView, which stores the WebView cookies under that key.
 */
private fun saveCookieLoginTime(context: Context, source: WebSyncSource) {
    WebSyncSessionKeeper.backupCookiesFromWebView(context, source.name)
}

/**
 * Session state is judged by WebSyncSessionKeeper using the source name as key and the source's
 * cookieDomain, not by the sync metadata kept in this file.
 */
private fun hasActiveSessionCookie(context: Context, source: WebSyncSource): Boolean {
    return WebSyncSessionKeeper.hasActiveSession(context, source.name, source.cookieDomain)
}

/**
 * Formats a saved sync time for display. A value of 0 or less, which matches the 0 default of the
 * sync time key, shows a fixed placeholder instead of a time.
 */
private fun formatSyncTimestamp(ms: Long): String {
    if (ms <= 0L) return "기록 없음"
    // The pattern gives month/day and 24-hour time without a year, using Korean locale and the
    // device's default time zone. A new formatter is built on each call, so no formatter instance
    // is shared between threads.
    return SimpleDateFormat("MM/dd HH:mm", Locale.KOREA).format(Date(ms))
}
