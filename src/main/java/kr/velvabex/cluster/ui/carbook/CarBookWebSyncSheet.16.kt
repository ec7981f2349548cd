/*
 * Builds JavaScript source strings for a WebView to inject into a page; each script scrapes
 * payment records and posts JSON through callbacks on window.NaepyeonSync. The toll script reads
 * every table in the page and in any iframe whose document it can reach. It maps columns by header
 * keywords, pulls a date, amount and place from each row, then clicks the anchor whose text is the
 * next page number. The caller must inject it again with curPage + 1 after that page loads. The
 * pay-history script works on a single page and reports page n of m, which tells the caller
 * whether to keep going.
 */
package kr.velvabex.cluster.ui.carbook

// Extracts toll rows from the current Hipass result tables (including iframes), then clicks the link for the next page number if present.
internal fun buildHipassExtractAndNextPageJs(curPage: Int): String {
    // This number is the exact trimmed anchor text the script looks for. For example, curPage 3
    // makes the script click a paging link reading "4", and only if such a link exists, which sets
    // clickedNextPage true.
    val nextPageNum = curPage + 1
    // Only $nextPageNum is interpolated here; ${'$'} writes a literal regex anchor into the raw
    // string. The script stubs out alert and accepts every confirm so dialogs cannot block it. If
    // the title plus the first 400 body characters look like a login or expiry page, it reports
    // authExpired with no items and stops. If several headers match the amount keywords, the last
    // one wins. Header columns are used only when the header count equals the cell count.
    // parseWonCell keeps 100 to 300000, so "1,800원" gives 1800 and "50" gives 0. Rows are
    // deduplicated on date, amount and place, and at most 250 are sent. Any exception sends an
    // empty, non-paging result.
    return """
(function() {
  try {
    window.alert = function() {};
    window.confirm = function() { return true; };

    var titleTxt = String(document.title || '') + ' ' + String((document.body && document.body.innerText) || '').slice(0, 400);
    if (/권한\s*확인|로그인\s*하신\s*후|세션이\s*종료/.test(titleTxt)) {
      if (window.NaepyeonSync && window.NaepyeonSync.onHipassStepResult) {
        window.NaepyeonSync.onHipassStepResult(JSON.stringify({ authExpired: true, items: [], clickedNextPage: false }));
      }
      return;
    }

    var docs = [document];
    Array.from(document.querySelectorAll('iframe')).forEach(function(ifr) {
      try { if (ifr.contentDocument) docs.push(ifr.contentDocument); } catch(e) {}
    });

    var out = [];
    var seen = {};
    var ignoreRe = /공지사항|이벤트|점검안내|합계|총계|소계|조회\s*결과가\s*없|내역이\s*없|데이터가\s*없|등록된\s*내역이\s*없|검색된\s*결과가\s*없/;
    var dateRe = /(20\d{2}\s*[.\-\/]\s*\d{1,2}\s*[.\-\/]\s*\d{1,2}(?:\s+\d{1,2}:\d{2}(?::\d{2})?)?|20\d{6}(?:\s*\d{4,6})?)/;
    var timeOnlyRe = /(\d{1,2}:\d{2}(?::\d{2})?)/;
    var cardMaskRe = /\d{2,4}[\-*]+\d{2,4}/;

    docs.forEach(function(doc) {
      Array.from(doc.querySelectorAll('table')).forEach(function(tbl) {
        var headers = Array.from(tbl.querySelectorAll('thead th, thead td, tr:first-child th')).map(function(th) {
          return ((th.innerText || th.textContent || '')).replace(/\s+/g, '').trim();
        });

        var dateCol = -1, timeCol = -1, entryCol = -1, exitCol = -1, amtCol = -1;
        headers.forEach(function(h, idx) {
          if (dateCol < 0 && /거래일|이용일|통행일|사용일|발생일|승인일/.test(h) && !/청구일/.test(h)) dateCol = idx;
          if (timeCol < 0 && /거래시간|이용시간|통행시간|시각/.test(h)) timeCol = idx;
          if (entryCol < 0 && /입구|출발|승차/.test(h)) entryCol = idx;
          if (exitCol < 0 && /출구|도착|영업소|톨게이트|가맹점/.test(h)) exitCol = idx;
          if (/수납금|실결제|출금금|결제금|청구금|거래금|통행료|이용금/.test(h) && !/잔액|할인전/.test(h)) {
            amtCol = idx;
          }
        });
        if (dateCol < 0) {
          headers.forEach(function(h, idx) {
            if (dateCol < 0 && /일시|일자|날짜/.test(h)) dateCol = idx;
          });
        }

        var rows = Array.from(tbl.querySelectorAll('tbody tr, tr'));
        rows.forEach(function(r) {
          var tds = Array.from(r.querySelectorAll('td'));
          if (tds.length < 3) return;
          var rowText = ((r.innerText || r.textContent || '')).replace(/\s+/g, ' ').trim();
          if (!rowText || ignoreRe.test(rowText)) return;

          var cells = tds.map(function(td) { return ((td.innerText || td.textContent || '')).replace(/\s+/g, ' ').trim(); });

          // 1) 날짜 추출 (헤더 열 우선, 없으면 전체 행에서 첫 날짜 추출)
          var dateStr = '';
          if (dateCol >= 0 && dateCol < cells.length) {
            var mHeadDate = cells[dateCol].match(dateRe);
            if (mHeadDate) dateStr = mHeadDate[1];
          }
          if (!dateStr) {
            var mAnyDate = rowText.match(dateRe);
            if (mAnyDate) dateStr = mAnyDate[1];
          }
          if (!dateStr) return;
          if (timeCol >= 0 && timeCol < cells.length && !/:/.test(dateStr)) {
            var tm = cells[timeCol].match(timeOnlyRe);
            if (tm) dateStr = dateStr + ' ' + tm[1];
          }
          dateStr = dateStr.replace(/\s*([.\-\/])\s*/g, '$1').trim();

          // 2) 통행료 금액 추출 (헤더 열 최우선 -> 없으면 잔액·카드번호·날짜 열을 제외한 금액 셀 탐색)
          function parseWonCell(txt) {
            if (!txt || cardMaskRe.test(txt) || dateRe.test(txt)) return 0;
            var m = txt.match(/([0-9]{1,3}(?:,[0-9]{3})+|[1-9][0-9]{1,5})\s*원?/);
            if (!m) return 0;
            var v = parseInt(m[1].replace(/,/g, ''), 10);
            return (v >= 100 && v <= 300000) ? v : 0;
          }

          var amt = 0;
          if (amtCol >= 0 && amtCol < cells.length && headers.length === cells.length) {
            amt = parseWonCell(cells[amtCol]);
          }
          if (amt <= 0) {
            cells.forEach(function(ct, idx) {
              if (amt > 0) return;
              var hName = (idx < headers.length) ? headers[idx] : '';
              if (/순번|번호|차종|잔액|카드|청구일/.test(hName)) return;
              // 콤마가 있거나 '원'이 붙었거나 통행료 열 위치인 금액 채택
              if (ct.indexOf(',') >= 0 || ct.indexOf('원') >= 0 || /^[1-9][0-9]{2,5}${'$'}/.test(ct)) {
                var v = parseWonCell(ct);
                if (v >= 100) amt = v;
              }
            });
          }
          if (amt <= 0) return;

          // 3) 입·출구 영업소명 추출
          var entryName = (entryCol >= 0 && entryCol < cells.length && headers.length === cells.length) ? cells[entryCol] : '';
          var exitName = (exitCol >= 0 && exitCol < cells.length && headers.length === cells.length) ? cells[exitCol] : '';
          var place = '';
          if (entryName && exitName && entryName !== exitName && entryName !== '-') {
            place = entryName + '→' + exitName;
          } else if (exitName && exitName !== '-') {
            place = exitName;
          } else if (entryName && entryName !== '-') {
            place = entryName;
          } else {
            var places = [];
            cells.forEach(function(ct, idx) {
              var hName = (idx < headers.length) ? headers[idx] : '';
              if (/카드|차종|도로구분|상태|구분/.test(hName)) return;
              if (!dateRe.test(ct) && !cardMaskRe.test(ct) && /[가-힣]/.test(ct) && ct.length <= 20 &&
                  !/^(정상|완료|승인|후불|선불|하이패스|일반|카드|한국도로공사|민자도로|출금|납부|전자카드|\d+종.*)${'$'}/.test(ct) &&
                  !/[0-9,]+원/.test(ct)) {
                places.push(ct);
              }
            });
            place = places.slice(0, 2).join('→');
          }
          place = (place || '하이패스').slice(0, 28);

          var key = dateStr + '_' + amt + '_' + place;
          if (!seen[key]) {
            seen[key] = true;
            out.push({ date: dateStr, amount: amt, place: place });
          }
        });
      });
    });

    // 4) 다음 페이지 번호($nextPageNum) 링크가 있으면 클릭해 페이징 계속 수집
    var clickedNext = false;
    docs.forEach(function(doc) {
      if (clickedNext) return;
      var pageLinks = Array.from(doc.querySelectorAll('.paging a, .pagination a, .page a, [class*="pag"] a, a[onclick*="page"], a[onclick*="Page"], a[href*="pageIndex"]'));
      var nextLink = pageLinks.find(function(a) {
        var t = (a.innerText || a.textContent || '').trim();
        return t === '$nextPageNum';
      });
      if (nextLink) {
        try {
          nextLink.click();
          clickedNext = true;
        } catch(e) {}
      }
    });

    if (window.NaepyeonSync && window.NaepyeonSync.onHipassStepResult) {
      window.NaepyeonSync.onHipassStepResult(JSON.stringify({
        authExpired: false,
        items: out.slice(0, 250),
        clickedNextPage: clickedNext
      }));
    }
  } catch(e) {
    if (window.NaepyeonSync && window.NaepyeonSync.onHipassStepResult) {
      window.NaepyeonSync.onHipassStepResult(JSON.stringify({ authExpired: false, items: [], clickedNextPage: false }));
    }
  }
})();
    """.trimIndent()
}

// Extracts charging payments matching the keywords from the current pay history page and reports paging state.
internal fun buildNaverPayPcPageExtractJs(keywords: List<String>): String {
    // The caller's keywords get three fixed terms added, then each is trimmed, blanks are dropped
    // and duplicates are removed in first-seen order. An empty list therefore still gives a
    // three-term pattern, never an empty regex.
    val expanded = (keywords + listOf("충전요금", "로밍충전", "CHAEVI"))
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
    // Only "/" and "." are escaped, so each term fits inside a JS regex literal and a dot matches
    // itself. All other characters still act as regex syntax. For example, "a.b/c" becomes
    // a\.b\/c, and the terms are joined with "|" into one case-insensitive alternation.
    val escaped = expanded.joinToString("|") { it.replace("/", "\\/").replace(".", "\\.") }
    // Candidate elements must be 12 to 360 characters long, contain both "결제" and "원", and hold at
    // most one li or article element. This leaves out outer list containers. The keyword test also
    // looks at img alt and src text. The first regex reads the amount, then the date before "결제":
    // "11,031원 | 11. 23. 13:40 결제" gives 11031 and "11. 23. 13:40". The fallback needs a
    // comma-grouped amount that is not followed by "적립". Amounts outside 500 to 300000 are
    // skipped, and duplicates are matched on date and amount only. The first "n / m" in the body
    // text sets the paging; if there is none, it reports 1 / 1 with hasNext false.
    return """
(function() {
  var kw = /$escaped/i;
  var items = [];
  var seen = {};
  // 예: "11,031원 | 11. 23. 13:40 결제" 또는 "6,979원 11. 5. 18:30 결제"
  var payAmtDateRe = /([0-9]{1,3}(?:,[0-9]{3})+|[1-9][0-9]{2,5})\s*원[^0-9]{0,8}((?:20\d{2}\.\s*)?\d{1,2}\.\s*\d{1,2}\.?(?:\s*\d{1,2}:\d{2})?)\s*결제/;
  var fallbackAmtRe = /([0-9]{1,3}(?:,[0-9]{3})+)\s*원(?!\s*적립)/;
  var fallbackDateRe = /((?:20\d{2}\.\s*)?\d{1,2}\.\s*\d{1,2}\.?(?:\s*\d{1,2}:\d{2})?)\s*결제/;

  // 가장 작은 단위의 결제 카드 DOM만 골라냄
  var candidates = Array.from(document.querySelectorAll('li, article, section, div')).filter(function(el) {
    var t = (el.innerText || '').trim();
    if (t.length < 12 || t.length > 360) return false;
    if (t.indexOf('결제') < 0 || t.indexOf('원') < 0) return false;
    // 자식에 같은 조건의 카드가 여러 개 들어있는 상위 컨테이너는 제외
    var childCards = el.querySelectorAll('li, article');
    if (childCards.length > 1) return false;
    return true;
  });

  candidates.forEach(function(el) {
    var rawText = (el.innerText || '').replace(/\s+/g, ' ').trim();
    var imgMeta = Array.from(el.querySelectorAll('img')).map(function(im) {
      return (im.alt || '') + ' ' + (im.src || '');
    }).join(' ');
    var combined = rawText + ' ' + imgMeta;
    if (!kw.test(combined)) return;

    var amt = 0;
    var dStr = '';
    var m1 = rawText.match(payAmtDateRe);
    if (m1) {
      amt = parseInt(m1[1].replace(/,/g, ''), 10);
      dStr = m1[2].replace(/\s+/g, ' ').trim();
    } else {
      var ma = rawText.match(fallbackAmtRe);
      var md = rawText.match(fallbackDateRe);
      if (ma) amt = parseInt(ma[1].replace(/,/g, ''), 10);
      if (md) dStr = md[1].replace(/\s+/g, ' ').trim();
    }
    if (!amt || amt < 500 || amt > 300000) return;

    // 카드 제목 추출 (예: "충전요금", "로밍충전요금(환경부)")
    var lines = (el.innerText || '').split(/\n+/).map(function(s){ return s.trim(); }).filter(Boolean);
    var titleLine = lines.find(function(l) {
      return !/^(결제완료|결제취소|구매확정)$/.test(l) && l.indexOf('적립') < 0 && l.indexOf('결제') < 0 && !/^[0-9,]+원/.test(l);
    });
    var title = (titleLine || (combined.match(kw) ? combined.match(kw)[0] : '전기차 충전')).replace(/[>›]+$/g, '').trim();
    var key = dStr + '_' + amt;
    if (seen[key]) return;
    seen[key] = true;
    items.push({ date: dStr, amount: amt, title: title });
  });

  // 페이징 감지 (예: "1 / 5", "4 / 5" 형태)
  var bodyTxt = (document.body && document.body.innerText) || '';
  var pm = bodyTxt.match(/(\d{1,2})\s*\/\s*(\d{1,2})/);
  var curPage = pm ? parseInt(pm[1], 10) : 1;
  var totalPages = pm ? parseInt(pm[2], 10) : 1;
  var hasNext = curPage < totalPages;

  if (window.NaepyeonSync && window.NaepyeonSync.onNaverPageResult) {
    window.NaepyeonSync.onNaverPageResult(JSON.stringify({
      items: items,
      curPage: curPage,
      totalPages: totalPages,
      hasNext: hasNext
    }));
  }
})();
"""
}
