/*
 * Turns a JSON array scraped from a payment web page into car-book entries, with one branch per
 * WebSyncSource. The HIPASS branch collects toll rows into one batch and hands it to
 * importHiPassItems, which does its own duplicate counting. The NAVER_PAY and EV_OR_KR branches
 * take each row and match it against existing charging records by end time and day. A matched row
 * is merged into that record, and an unmatched one becomes a new record, both through
 * addChargingRecord. Every branch returns a Korean summary line for display.
 */
package kr.velvabex.cluster.ui.carbook

import java.time.Instant
import java.time.ZoneId
import kotlin.math.roundToInt
import kr.velvabex.cluster.carbook.RecordSource

// Applies the extracted web-sync JSON of one source to the car book and returns a summary line.
private fun applyExtractedWebSyncJson(carBookRepository: kr.velvabex.cluster.carbook.CarBookRepository, currentOdoKm: Int?, source: WebSyncSource, rawJson: String): String {
    val clean = decodeJsString(rawJson)
    // Any parse failure, including a payload that is not an array, becomes null and gives the same
    // message as an empty array, so the caller cannot tell malformed input from no input.
    val array = try { org.json.JSONArray(clean) } catch (e: Throwable) { null } ?: return "수집된 내역이 없습니다. 세션이 만료되었다면 [로그인 / 쿠키 갱신]을 눌러 주세요."

    if (array.length() == 0) return "수집된 내역이 없습니다. 세션이 만료되었다면 [로그인 / 쿠키 갱신]을 눌러 주세요."

    when (source) {
        WebSyncSource.HIPASS -> {
            val items = mutableListOf<kr.velvabex.cluster.carbook.HiPassCsvItem>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val amount = obj.optLong("amount", 0)
                // Rows with a missing, zero or negative amount are dropped silently.
                if (amount > 0) {
                    val dateStr = obj.optString("date", "")
                    val epoch = parseFlexibleKoreanDateMs(dateStr)
                    var place = obj.optString("place", "하이패스")
                    if (place.isBlank()) place = "하이패스"
                    // A place of "서울TG" gives the label "하이패스 (서울TG)". A blank or default place
                    // gives "하이패스 통행료".
                    val label = if (place == "하이패스") "하이패스 통행료" else "하이패스 ($place)"
                    items.add(kr.velvabex.cluster.carbook.HiPassCsvItem(epoch, label, place, amount))
                }
            }
            val result = carBookRepository.importHiPassItems(items)
            // result.first is reported as the number registered and result.second as the number of
            // duplicates excluded.
            return "하이패스 ${result.first}건 자동 등록 (중복 ${result.second}건 제외)"
        }

        WebSyncSource.NAVER_PAY -> {
            var matchCount = 0
            var newCount = 0
            // This snapshot is read once before the loop, so records added or updated for earlier
            // rows are not seen when later rows are matched or checked for duplicates.
            val currentRecords = carBookRepository.state.value.chargingRecords

            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val amount = obj.optLong("amount", 0)
                if (amount <= 0) continue

                val title = obj.optString("title", "전기차 충전")
                val dateStr = obj.optString("date", "")
                val epoch = parseFlexibleKoreanDateMs(dateStr)

                // A session that ended within 90 minutes, or an unpriced one on the same day
                val targetRecord = currentRecords.find { record ->
                    val diff = kotlin.math.abs(record.endedAtMs - epoch)
                    // 90 minutes is 5,400,000 ms. find returns the first record in list order that
                    // passes either test, not the closest one. The same-day test uses the device's
                    // default time zone.
                    diff <= 90 * 60 * 1000 || 
                    (Instant.ofEpochMilli(record.endedAtMs).atZone(ZoneId.systemDefault()).toLocalDate() == Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).toLocalDate() && record.costWon == 0L)
                }

                if (targetRecord != null) {
                    // For example, 15,000 won over 30.0 kWh gives 500 won/kWh. Below 0.5 kWh the
                    // stored unit price is kept instead of dividing by a tiny figure.
                    val unitPrice = if (targetRecord.energyAddedKwh >= 0.5) (amount / targetRecord.energyAddedKwh).roundToInt() else targetRecord.unitPriceWon
                    val updated = targetRecord.copy(
                        costWon = amount,
                        unitPriceWon = unitPrice,
                        memo = targetRecord.memo.ifBlank { "네이버페이 실결제 자동 매칭" },
                        stationRawAddress = "네이버페이 ($title)"
                    )
                    // The copy keeps the matched record's id, while the cost, unit price and raw
                    // address come from the payment row.
                    carBookRepository.addChargingRecord(updated)
                    matchCount++
                } else {
                    // With no match, a record ending within 10 minutes and carrying the exact same
                    // amount is treated as this payment already recorded.
                    val isDuplicate = currentRecords.any { record ->
                        kotlin.math.abs(record.endedAtMs - epoch) <= 10 * 60 * 1000 && record.costWon == amount
                    }
                    if (!isDuplicate) {
                        // The id epoch + i keeps two rows with the same timestamp distinct within
                        // one run. The current odometer is attached only when the payment is
                        // within 24 hours of now. Energy is 0 because the payment row carries no
                        // kWh.
                        val newRecord = kr.velvabex.cluster.carbook.ChargingRecord(
                            id = epoch + i,
                            startedAtMs = epoch,
                            endedAtMs = epoch,
                            stationName = title.take(28),
                            chargeType = kr.velvabex.cluster.carbook.ChargeType.DC_FAST,
                            energyAddedKwh = 0.0,
                            costWon = amount,
                            odometerKm = if (kotlin.math.abs(System.currentTimeMillis() - epoch) <= 24 * 60 * 60 * 1000) currentOdoKm else null,
                            source = RecordSource.NOTI_AUTO,
                            memo = "네이버페이 충전 결제 자동 수집",
                            stationRawAddress = "네이버페이"
                        )
                        carBookRepository.addChargingRecord(newRecord)
                        newCount++
                    }
                }
            }
            return "충전 ${matchCount}건 금액 매칭 · 신규 ${newCount}건 등록"
        }

        WebSyncSource.EV_OR_KR -> {
            var matchCount = 0
            var newCount = 0
            // This mutable copy is updated in place when a record is matched or added, so later
            // rows in the same array see earlier matches and new records.
            val currentRecords = carBookRepository.state.value.chargingRecords.toMutableList()

            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val amount = obj.optLong("amount", 0)
                val kwh = obj.optDouble("kwh", 0.0).coerceAtLeast(0.0)
                // A row is kept if it has a positive amount or more than 0.1 kWh, so energy-only
                // sessions still count.
                if (amount <= 0 && kwh <= 0.1) continue

                var station = obj.optString("station", "전기차 충전소")
                if (station.isBlank()) station = "전기차 충전소"
                
                var operator = obj.optString("operator", "환경부")
                if (operator.isBlank()) operator = "환경부"
                if (operator == "기후에너지환경부") operator = "환경부"

                val dateStr = obj.optString("date", "")
                // The start and end times each fall back to the plain date when their own field is
                // missing or blank.
                val start = obj.optString("startDate", dateStr).ifBlank { dateStr }
                val end = obj.optString("endDate", dateStr).ifBlank { dateStr }
                val startEpoch = parseFlexibleKoreanDateMs(start)
                val endEpoch = parseFlexibleKoreanDateMs(end)

                // Only sessions recorded over BLE are enriched with the card payment
                val targetIndex = currentRecords.indexOfFirst { record ->
                    if (record.source != RecordSource.BLE_AUTO) return@indexOfFirst false
                    val diff = kotlin.math.abs(record.endedAtMs - endEpoch)
                    // The fuzzy same-day match also accepts a priced record whose energy is within
                    // 2.5 kWh. For example, a record with 40.0 kWh and a row with 41.8 kWh on the
                    // same day match.
                    diff <= 90 * 60 * 1000 || 
                    (Instant.ofEpochMilli(record.endedAtMs).atZone(ZoneId.systemDefault()).toLocalDate() == Instant.ofEpochMilli(endEpoch).atZone(ZoneId.systemDefault()).toLocalDate() && (record.costWon == 0L || (kwh > 0.5 && kotlin.math.abs(record.energyAddedKwh - kwh) <= 2.5)))
                }

                if (targetIndex >= 0) {
                    val target = currentRecords[targetIndex]
                    // The BLE-measured energy is kept when it is at least 0.2 kWh. The card amount
                    // wins only when it is positive. For example, 18,000 won over 36.0 kWh gives
                    // 500 won/kWh.
                    val finalKwh = if (target.energyAddedKwh >= 0.2) target.energyAddedKwh else kwh
                    val finalCost = if (amount > 0) amount else target.costWon
                    val unitPrice = if (finalCost > 0 && finalKwh >= 0.5) (finalCost / finalKwh).roundToInt() else target.unitPriceWon
                    
                    // Placeholder or region-only station names are replaced by the card's station
                    // name. Any specific name already set is kept.
                    val isGeneric = target.stationName.isBlank() || target.stationName in listOf("급속 충전소", "완속 충전소", "충전소", "서울특별시", "경기도", "전기차 충전소")
                    
                    val updatedTarget = target.copy(
                        startedAtMs = if (startEpoch > 0) startEpoch else target.startedAtMs,
                        energyAddedKwh = finalKwh,
                        costWon = finalCost,
                        unitPriceWon = unitPrice,
                        operator = operator.take(24),
                        memo = "무공해차 누리집 실결제 자동 매칭",
                        stationName = if (isGeneric) station.take(30) else target.stationName,
                        stationRawAddress = "환경부 카드 ($operator)"
                    )
                    // The list is updated so that later rows cannot match this record a second
                    // time on the stale version.
                    currentRecords[targetIndex] = updatedTarget
                    carBookRepository.addChargingRecord(updatedTarget)
                    matchCount++
                } else {
                    // This duplicate test is tighter than in NAVER_PAY: within 5 minutes, the same
                    // amount and energy within 0.3 kWh.
                    val isDuplicate = currentRecords.any { record ->
                        kotlin.math.abs(record.endedAtMs - endEpoch) <= 5 * 60 * 1000 && record.costWon == amount && kotlin.math.abs(record.energyAddedKwh - kwh) <= 0.3
                    }
                    if (!isDuplicate) {
                        // When the amount or kWh is too small to divide, the fixed fallback 347 is
                        // stored as the unit price.
                        val unitPrice = if (amount > 0 && kwh >= 0.5) (amount / kwh).roundToInt() else 347
                        val newRecord = kr.velvabex.cluster.carbook.ChargingRecord(
                            id = endEpoch + i,
                            startedAtMs = startEpoch,
                            endedAtMs = endEpoch,
                            stationName = station.take(30),
                            chargeType = kr.velvabex.cluster.carbook.ChargeType.DC_FAST,
                            energyAddedKwh = kwh,
                            costWon = amount,
                            unitPriceWon = unitPrice,
                            odometerKm = if (kotlin.math.abs(System.currentTimeMillis() - endEpoch) <= 24 * 60 * 60 * 1000) currentOdoKm else null,
                            source = RecordSource.NOTI_AUTO,
                            memo = "무공해차 누리집 결제내역 자동 수집",
                            operator = operator.take(24),
                            stationRawAddress = "환경부 카드 ($operator)"
                        )
                        currentRecords.add(newRecord)
                        carBookRepository.addChargingRecord(newRecord)
                        newCount++
                    }
                }
            }
            // The total counts every row in the array, including the ones skipped, matched or
            // found to be duplicates.
            return "환경부 카드: 기존 충전 ${matchCount}건 매칭 · 신규 ${newCount}건 등록 (총 ${array.length()}건 조회)"
        }

        // The TESLAMATE branch does not read the array's rows and does not touch the repository.
        WebSyncSource.TESLAMATE -> return "TeslaMate 동기화 완료"
    }
}
