/*
 * Generates JavaScript that runs inside a charging-history web page to collect EV charging records
 * and return them through a window.NaepyeonSync bridge. The builder puts preformatted start and
 * end dates into one async script. That script waits for the search form, fills in the dates,
 * clicks search and waits for the AG Grid to load, then harvests rows page by page. At most one
 * bridge call ends each run: onAuthExpired when a password field or a login alert appears,
 * otherwise onResult with a JSON array. That array is "[]" when the form is missing or any
 * exception escapes. The keyword escaper is a separate helper for putting text into a quoted
 * JavaScript regex.
 */
package kr.velvabex.cluster.ui.carbook

// Escapes a keyword for a regex literal inside a quoted JavaScript string.
private fun escapeJsSpecialChars(kw: String): String {
    // Backslashes are doubled first because this step would otherwise also double the backslashes
    // added by the later replacements. For example, "." would end up as two backslashes and a dot
    // instead of one backslash and a dot. Each remaining regex metacharacter and both quote kinds
    // then gain one leading backslash, so "a.b (1)" becomes a\.b \(1\) and a quote cannot end the
    // surrounding string literal. Characters such as ^, $, |, { and } pass through unchanged.
    return kw.replace("\\", "\\\\")
        .replace("/", "\\/")
        .replace(".", "\\.")
        .replace("+", "\\+")
        .replace("*", "\\*")
        .replace("?", "\\?")
        .replace("(", "\\(")
        .replace(")", "\\)")
        .replace("[", "\\[")
        .replace("]", "\\]")
        .replace("'", "\\'")
        .replace("\"", "\\\"")
}

/**
 * startDash and endDash go unescaped into single-quoted JS literals, so they must not contain
 * quotes or backslashes. Waits are bounded: 20 polls of 300 ms for the form, and 25 polls of 320
 * ms for the grid until the overlay is hidden and rows exist or listTotal reads 0. PAYMON wins
 * over MON when positive, and the date prefers TEDT, then PAYDT, then TSDT. Won values outside 0
 * to 1,000,000 and kWh outside 0 to 300 become 0, so "12,500원" gives 12500. The seen key drops
 * repeats across scroll sweeps and pages. Paging stops after 30 pages, and output is cut to 300
 * records.
 */
private fun buildEvOrKrAgGridCollectJs(startDash: String, endDash: String): String =
    """
(async function() {
  var sleep = function(ms) { return new Promise(function(r){ setTimeout(r, ms); }); };
  try {
    var alertMsg = '';
    window.alert = function(m) { alertMsg = String(m || ''); };
    window.confirm = function() { return true; };

    // 1. pnp4web 복호화 및 #datepickerStart / #myGrid 렌더링 완료 대기 (최대 6초)
    for (var w = 0; w < 20; w++) {
      if (document.querySelector('input[type="password"]')) {
        if (window.NaepyeonSync && window.NaepyeonSync.onAuthExpired) window.NaepyeonSync.onAuthExpired();
        return;
      }
      if (document.getElementById('datepickerStart') && document.querySelector('.button--search')) break;
      await sleep(300);
    }

    if (document.querySelector('input[type="password"]') || alertMsg.indexOf('로그인') >= 0) {
      if (window.NaepyeonSync && window.NaepyeonSync.onAuthExpired) window.NaepyeonSync.onAuthExpired();
      return;
    }

    var sInput = document.getElementById('datepickerStart');
    var eInput = document.getElementById('datepickerFinish');
    var searchBtn = document.querySelector('.search-form__actions .button--search, button.button--search');
    if (!sInput || !eInput || !searchBtn) {
      if (window.NaepyeonSync && window.NaepyeonSync.onResult) window.NaepyeonSync.onResult("[]");
      return;
    }

    // 카드번호·충전사업자 필터를 '전체("")'로 초기화해 모든 카드/로밍 내역 조회
    ['searchChargingItem01', 'searchChargingItem02'].forEach(function(selId) {
      var sel = document.getElementById(selId);
      if (sel && sel.value !== '') {
        sel.value = '';
        sel.dispatchEvent(new Event('change', { bubbles: true }));
      }
    });

    // 2. 최근 3개월 날짜 입력 (jQuery datepicker + native input/change 이벤트 모두 반영)
    try {
      if (window.jQuery && window.jQuery.fn && window.jQuery.fn.datepicker) {
        window.jQuery(sInput).datepicker('setDate', '$startDash');
        window.jQuery(eInput).datepicker('setDate', '$endDash');
      }
    } catch(e) {}
    sInput.value = '$startDash';
    eInput.value = '$endDash';
    sInput.dispatchEvent(new Event('input', { bubbles: true }));
    sInput.dispatchEvent(new Event('change', { bubbles: true }));
    eInput.dispatchEvent(new Event('input', { bubbles: true }));
    eInput.dispatchEvent(new Event('change', { bubbles: true }));
    await sleep(150);

    // 3. 검색 버튼 클릭 (selectChargeTrade.ajax 호출)
    searchBtn.click();
    await sleep(900);

    // 4. AG Grid 로딩 완료 대기 (최대 8초)
    for (var lw = 0; lw < 25; lw++) {
      var loadingOverlay = document.querySelector('#myGrid .ag-overlay-loading-center');
      var isLoading = loadingOverlay && loadingOverlay.offsetParent !== null;
      var rowCount = document.querySelectorAll('#myGrid .ag-center-cols-container .ag-row, #myGrid .ag-row').length;
      var totalEl = document.getElementById('listTotal');
      var totalNum = totalEl ? parseInt((totalEl.innerText || totalEl.textContent || '').replace(/[^0-9]/g, ''), 10) : -1;
      if (!isLoading && (rowCount > 0 || totalNum === 0)) break;
      await sleep(320);
    }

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

    var out = [];
    var seen = {};

    var harvestCurrentPage = function() {
      // AG Grid의 center/pinned 영역에 같은 row-id가 나뉘어 있을 수 있으므로 row-index / row-id 기준으로 병합
      var rowEls = Array.from(document.querySelectorAll('#myGrid .ag-row'));
      var rowGroups = {};
      rowEls.forEach(function(r, idx) {
        var rid = r.getAttribute('row-id') || r.getAttribute('row-index') || ('idx_' + idx);
        if (!rowGroups[rid]) rowGroups[rid] = [];
        rowGroups[rid].push(r);
      });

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
        var powStr = findCol('POW');
        var monStr = findCol('MON');
        var payMonStr = findCol('PAYMON');
        var payDt = findCol('PAYDT');
        var tsDt = findCol('TSDT');
        var teDt = findCol('TEDT');

        var kwh = parseKwh(powStr);
        var payWon = parseWon(payMonStr);
        var chgWon = parseWon(monStr);
        var amt = payWon > 0 ? payWon : chgWon;
        var primaryDate = teDt || payDt || tsDt;
        if (!primaryDate || (amt <= 0 && kwh <= 0.05)) return;

        var key = (tsDt || primaryDate) + '_' + amt + '_' + kwh + '_' + stat;
        if (seen[key]) return;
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
      });
    };

    // 5. 1페이지 수집 후 PC/모바일 페이징 끝까지 자동 순회 (클라이언트 사이드 페이징)
    for (var page = 1; page <= 30; page++) {
      // AG Grid 가로 스크롤 가상화로 오른쪽 컬럼(TSDT/TEDT)이 비어있을 가능성에 대비해 좌->우 스크롤 한 번 스윕
      var viewport = document.querySelector('#myGrid .ag-center-cols-viewport, #myGrid .ag-body-horizontal-scroll-viewport');
      if (viewport && viewport.scrollWidth > viewport.clientWidth) {
        viewport.scrollLeft = 0;
        await sleep(80);
      }
      harvestCurrentPage();
      if (viewport && viewport.scrollWidth > viewport.clientWidth) {
        viewport.scrollLeft = viewport.scrollWidth;
        await sleep(100);
        harvestCurrentPage();
        viewport.scrollLeft = 0;
      }

      var nextPage = page + 1;
      var moved = false;

      // (A) 모바일 fraction 페이징 (.pagination--fraction: 이전 | 1 / 2 | 다음) 우선 확인
      var fracCurEl = document.querySelector('.pagination--fraction .pagination__current');
      var fracTotEl = document.querySelector('.pagination--fraction .pagination__total');
      if (fracCurEl && fracTotEl) {
        var curP = parseInt((fracCurEl.innerText || fracCurEl.textContent || '').trim(), 10) || page;
        var totP = parseInt((fracTotEl.innerText || fracTotEl.textContent || '').trim(), 10) || 1;
        if (curP >= totP) break;
        var nextFracBtn = Array.from(document.querySelectorAll('.pagination--fraction button.pagination__button, .pagination--fraction a')).find(function(b) {
          var t = ((b.innerText || b.textContent || b.getAttribute('aria-label') || b.title || '')).replace(/\s+/g, '').trim();
          return !b.disabled && !b.classList.contains('is-disabled') && /다음|next/i.test(t);
        });
        if (nextFracBtn) {
          nextFracBtn.click();
          moved = true;
        }
      }

      // (B) PC 번호 페이징 (a.pagination__link[data-page="2"]) 확인
      if (!moved) {
        var pcLink = document.querySelector('.pagination a.pagination__link[data-page="' + nextPage + '"], a[data-page="' + nextPage + '"]');
        if (pcLink) {
          pcLink.click();
          moved = true;
        }
      }

      if (!moved) break;
      await sleep(450);
    }

    if (window.NaepyeonSync && window.NaepyeonSync.onResult) {
      window.NaepyeonSync.onResult(JSON.stringify(out.slice(0, 300)));
    }
  } catch(e) {
    if (window.NaepyeonSync && window.NaepyeonSync.onResult) {
      window.NaepyeonSync.onResult("[]");
    }
  }
})();
"""
