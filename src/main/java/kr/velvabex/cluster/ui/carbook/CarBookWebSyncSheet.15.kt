/*
 * Builds a JavaScript snippet that a WebView runs on the toll-pass history page to fill in and
 * submit the lookup form automatically. The script replaces alert and confirm, so dialogs never
 * block it; the last alert text is kept in window.__lastHpAlert. If the title or the start of the
 * body text looks like a login or session-expired page, it calls window.NaepyeonSync.onAuthExpired
 * and stops. Otherwise it works on the top document and on every iframe whose contentDocument it
 * can read. In each one it may switch a tab, raises the page-size select, picks a card, fills both
 * date fields and their hidden twins, then clicks the query button last, so the submit sees every
 * value set before it.
 */
package kr.velvabex.cluster.ui.carbook

/**
 * 하이패스 내역 자동조회 JS:
 *  - 상단 헤더 '#검색'/fn_unified_search/fn_searchWord/utill_search 등 오클릭 유발 버튼 배제
 *  - tabPass == 1이면 "후불" / "선불" 탭을 클릭하여 탭 전환 시도 (한 번만)
 *  - 페이지당 표시 건수 셀렉트를 30/50/100/200건 중 가장 큰 값으로 선택 시도
 *  - 카드 선택 셀렉트가 '선택' 상태이면 '전체' 또는 첫 카드로 선택
 *  - 조회기간 입력란(.cm_form_datepicker 우선)의 readonly 제거 후 값 주입 및 input/change/blur 이벤트 발동, hidden 날짜 파라미터도 동기화
 *  - 조회 폼 안의 "조회" 버튼을 찾아 클릭
 */
private fun buildHipassSearchTriggerJs(startDash: String, endDash: String, tabPass: Int): String {
    // Removing every dash turns a yyyy-MM-dd value into yyyyMMdd. The script keeps three spellings
    // of each date because formatForInput copies the separator already in each field. A field
    // containing '.' gets the dotted form. A field containing '-', or an empty field, gets the
    // dashed form. Any other field gets the plain digits.
    val startPlain = startDash.replace("-", "")
    val endPlain = endDash.replace("-", "")
    // The dotted form (yyyy.MM.dd) is used only by the visible date inputs. The hidden fields only
    // ever get the dashed or plain form, chosen by whether their current value contains a dash.
    val startDot = startDash.replace("-", ".")
    val endDot = endDash.replace("-", ".")
    // This text is placed into the script as a JavaScript regex literal, so it must stay wrapped
    // in slashes. The tab-click step only runs when tabPass is 1, and then this pattern matches
    // prepaid-style labels. The filter also accepts any label containing 후불. So the first matching
    // element in document order is clicked, among links and buttons outside the header and footer
    // areas whose label is 2 to 12 characters long once whitespace is removed.
    // window.__switchedHpTab1 stays set on the page, so running the script again on the same page
    // does not click a tab a second time.
    val targetTabRegex = if (tabPass == 0) "/후불/" else "/선불|전자카드|일반/"
    // The Kotlin date strings are placed directly inside single-quoted JavaScript literals, so
    // they must not contain quote characters. The start and end fields are taken as the first two
    // visible date inputs in document order, and nothing is filled unless at least two are found.
    // The query button is searched for first inside the form or search box around the start input,
    // then in the whole document. The whole script is wrapped in try/catch, so a failure only
    // means the steps after it are skipped.
    return """
(function() {
  try {
    window.alert = function(m) { window.__lastHpAlert = String(m || ''); };
    window.confirm = function() { return true; };

    var titleTxt = String(document.title || '') + ' ' + String((document.body && document.body.innerText) || '').slice(0, 400);
    if (/권한\s*확인|로그인\s*하신\s*후|세션이\s*종료/.test(titleTxt)) {
      if (window.NaepyeonSync && window.NaepyeonSync.onAuthExpired) window.NaepyeonSync.onAuthExpired();
      return;
    }

    var docs = [document];
    Array.from(document.querySelectorAll('iframe')).forEach(function(ifr) {
      try { if (ifr.contentDocument) docs.push(ifr.contentDocument); } catch(e) {}
    });

    function inChromeNavArea(el) {
      return !!(el && el.closest && el.closest('header, footer, .sitemap, .utill, .quick_area, #header, #footer, .chatbot_area'));
    }

    function isShown(el) {
      if (!el || inChromeNavArea(el)) return false;
      var hiddenTab = el.closest && el.closest('.js_tab_content, .tab_content');
      if (hiddenTab) {
        var st = window.getComputedStyle ? window.getComputedStyle(hiddenTab) : null;
        if (st && st.display === 'none') return false;
      }
      var selfSt = window.getComputedStyle ? window.getComputedStyle(el) : null;
      if (selfSt && (selfSt.display === 'none' || selfSt.visibility === 'hidden')) return false;
      return true;
    }

    docs.forEach(function(doc) {
      // 0) 후불카드 / 선불카드 탭 전환 (tabPass == 1일 때 반대 탭 클릭)
      if (${tabPass} === 1 && !window.__switchedHpTab1) {
        var tabs = Array.from(doc.querySelectorAll('.js_tab01 a, .tab a, .tabs a, [role="tab"], ul li a, button')).filter(function(el) {
          return !inChromeNavArea(el);
        });
        var altTab = tabs.find(function(el) {
          var t = ((el.innerText || el.textContent || '')).replace(/\s+/g, '').trim();
          return t.length >= 2 && t.length <= 12 && (${targetTabRegex}.test(t) || /후불/.test(t));
        });
        if (altTab) {
          window.__switchedHpTab1 = true;
          try { altTab.click(); } catch(e) {}
        }
      }
      // 1) 페이지당 표시 건수(10건/30건/50건/100건) 셀렉트가 있으면 가장 큰 값으로 상향
      Array.from(doc.querySelectorAll('select')).forEach(function(sel) {
        if (!isShown(sel)) return;
        var idn = ((sel.id || '') + ' ' + (sel.name || '') + ' ' + (sel.title || '')).toLowerCase();
        var optTexts = Array.from(sel.options || []).map(function(o){ return (o.text || '').trim(); }).join(' ');
        if (/pageunit|pagesize|recordcount|rowcnt|listcnt|건씩|건수/.test(idn + ' ' + optTexts)) {
          var bestIdx = -1;
          var bestNum = 0;
          Array.from(sel.options || []).forEach(function(o, idx) {
            var m = (o.value + ' ' + o.text).match(/\b(30|50|100|200)\b/);
            if (m && parseInt(m[1], 10) > bestNum) {
              bestNum = parseInt(m[1], 10);
              bestIdx = idx;
            }
          });
          if (bestIdx >= 0 && sel.selectedIndex !== bestIdx) {
            sel.selectedIndex = bestIdx;
            sel.dispatchEvent(new Event('change', { bubbles: true }));
          }
        }
        // 2) 카드 선택 셀렉트가 '선택하세요'(빈 값)에 머물러 있으면 '전체' 또는 첫 등록 카드로 자동 선택
        if (/card|카드/.test(idn + ' ' + optTexts) && sel.options && sel.options.length > 1) {
          var curOpt = sel.options[sel.selectedIndex];
          var curTxt = curOpt ? (curOpt.text || '').trim() : '';
          if (!curOpt || (!curOpt.value && /선택/.test(curTxt))) {
            var allIdx = Array.from(sel.options).findIndex(function(o){ return /전체/.test(o.text || ''); });
            sel.selectedIndex = allIdx >= 0 ? allIdx : 1;
            sel.dispatchEvent(new Event('change', { bubbles: true }));
          }
        }
      });

      // 3) 시작일·종료일 입력란(.cm_form_datepicker 최우선, 상단 헤더 검색창 uniSearchWord 등 완전 배제!)
      var datepickers = Array.from(doc.querySelectorAll('input.cm_form_datepicker, input.hasDatepicker')).filter(isShown);
      var visibleDates = datepickers.length >= 2 ? datepickers : Array.from(doc.querySelectorAll('input[type="text"], input[type="date"], input:not([type])')).filter(function(el) {
        if (el.disabled || !isShown(el)) return false;
        var idn = ((el.id || '') + ' ' + (el.name || '') + ' ' + (el.className || '') + ' ' + (el.title || '')).toLowerCase();
        if (/unisearch|keyword|searchword/.test(idn)) return false;
        var val = (el.value || '').trim();
        return /datepicker|strt|start|bgnde|sdate|from|st_dt|stdt|s_dt|end|endde|edate|to|ed_dt|eddt|e_dt|날짜|기간|시작|종료/.test(idn) ||
          /^20\d{2}[.\-\/]?\d{1,2}[.\-\/]?\d{1,2}$/.test(val);
      });

      function formatForInput(sample, isStart) {
        var s = String(sample || '').trim();
        if (s.indexOf('.') >= 0) return isStart ? '$startDot' : '$endDot';
        if (s.indexOf('-') >= 0 || s.length === 0) return isStart ? '$startDash' : '$endDash';
        return isStart ? '$startPlain' : '$endPlain';
      }

      var searchFormRoot = null;
      if (visibleDates.length >= 2) {
        var sInput = visibleDates[0];
        var eInput = visibleDates[1];
        searchFormRoot = (sInput.closest && sInput.closest('form, .search_box, .search_area, .cm_search, .tbl_search, .box_search, .js_tab_content')) || null;
        sInput.removeAttribute('readonly');
        eInput.removeAttribute('readonly');
        var sVal = formatForInput(sInput.value, true);
        var eVal = formatForInput(eInput.value, false);
        // jQuery UI datepicker가 바인딩되어 있으면 공식 API로 먼저 세팅 후 input value/이벤트 발행
        try {
          if (window.jQuery && window.jQuery.fn && window.jQuery.fn.datepicker) {
            window.jQuery(sInput).datepicker('setDate', sVal);
            window.jQuery(eInput).datepicker('setDate', eVal);
          }
        } catch(e) {}
        sInput.value = sVal;
        eInput.value = eVal;
        ['input', 'change', 'blur'].forEach(function(ev) {
          sInput.dispatchEvent(new Event(ev, { bubbles: true }));
          eInput.dispatchEvent(new Event(ev, { bubbles: true }));
        });
      }

      // hidden 시작/종료 파라미터(strtDt, endDt, sDate, eDate 등)도 함께 동기화
      Array.from(doc.querySelectorAll('input[type="hidden"]')).forEach(function(h) {
        if (inChromeNavArea(h)) return;
        var hn = ((h.id || '') + ' ' + (h.name || '')).toLowerCase();
        var hv = (h.value || '').trim();
        if (/^(strt|start|sdate|bgnde|from|st_dt|stdt|s_dt)/.test(hn) || (/dt|date/.test(hn) && /strt|start|bgn|from/.test(hn))) {
          h.value = hv.indexOf('-') >= 0 ? '$startDash' : '$startPlain';
        } else if (/^(end|edate|endde|to|ed_dt|eddt|e_dt)/.test(hn) || (/dt|date/.test(hn) && /end|to/.test(hn))) {
          h.value = hv.indexOf('-') >= 0 ? '$endDash' : '$endPlain';
        }
      });

      // 4) 실제 본문 조회 폼 안의 [조회] 버튼만 정확히 클릭 (상단 header.jsp의 '#검색' / fn_unified_search / fn_searchWord 오클릭 원천 차단!)
      var scopeRoot = searchFormRoot || doc;
      function findQueryBtn(rootEl) {
        var cands = Array.from(rootEl.querySelectorAll('button, a, input[type="button"], input[type="submit"], input[type="image"]')).filter(isShown);
        return cands.find(function(b) {
          var onclk = String(b.getAttribute('onclick') || b.getAttribute('href') || '').toLowerCase();
          if (/fn_unified_search|fn_searchword|#검색|utill_search/.test(onclk)) return false;
          var label = ((b.innerText || b.textContent || b.value || b.alt || b.title || '')).replace(/\s+/g, '').trim();
          return /^(조회|조회하기|내역조회|검색하기)$/.test(label) ||
            (/pculr|fn_search|gosearch|select/.test(onclk) && /^(조회|검색)$/.test(label));
        });
      }
      var qBtn = findQueryBtn(scopeRoot) || (scopeRoot !== doc ? findQueryBtn(doc) : null);
      if (qBtn) {
        try { qBtn.click(); } catch(e) {}
      }
    });
  } catch(e) {}
})();
    """.trimIndent()
}
