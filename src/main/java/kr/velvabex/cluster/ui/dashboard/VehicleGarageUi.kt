/*
 * Compose screens for switching the active vehicle, adding a new one, and answering a vehicle
 * check prompt. vehiclesForDisplay merges the paired current car into the saved garage list. The
 * switcher list and the add dialog both read that list, the dialog to collect known VINs so a car
 * already present cannot be added twice. Every action runs in a coroutine from
 * rememberCoroutineScope, and a local flag (switching or busy) disables the buttons while the
 * container call is pending. The add dialog loads Tesla account candidates once when it opens,
 * while the check dialog shows only while container.vehicleCheck holds a value.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ui.theme.TeslaOem
import kr.velvabex.cluster.ui.theme.TeslaPrimaryButton
import kr.velvabex.cluster.ui.theme.TeslaOutlineButton
import kr.velvabex.cluster.vehicle.SavedVehicle
import kr.velvabex.cluster.vehicle.VehicleLinkMethod
import kr.velvabex.cluster.vehicle.VehicleProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 차량 전환/추가/점검 UI.
 */

private val CardShape = RoundedCornerShape(12.dp)

/** 저장된 차량 목록 (아카이브/현재 차 포함). 페어링된 현재 차가 garage 에 아직 없으면 맨 앞에 덧붙인다. */
fun VehicleProfile.vehiclesForDisplay(): List<SavedVehicle> {
  // Copies the garage into a new mutable list so the insert below does not touch the profile's own
  // list.
  val list = garage.toMutableList()
  // The current car is prepended only when paired and when no garage entry shares its VIN,
  // compared ignoring case. A garage entry "5yj…" therefore counts as the same car as "5YJ…". If
  // the profile is not paired, the garage is returned as it is.
  if (isPaired &&
      list.none { it.vin.equals(vin, ignoreCase = true) }
  ) {
    // Inserted at index 0 so the current car heads the list; it is built from the profile's own
    // vin, nickname, link method name and Tessie key.
    list.add(
        0,
        SavedVehicle(
            vin,
            nickname,
            linkMethod.name,
            tessieApiKey
        )
    )
  }
  return list
}

/**
 * A when expression with no else branch over the link method, so each method constant needs a
 * label here.
 */
private fun methodLabel(vehicle: SavedVehicle): String = when (vehicle.method) {
  VehicleLinkMethod.TESLA_OAUTH -> "테슬라 계정 연동"
  VehicleLinkMethod.TESSIE -> "Tessie 연동"
  VehicleLinkMethod.VIN_BLE -> "VIN 직접 등록"
  VehicleLinkMethod.NONE -> "미연동"
}

/** 차량 목록 + 추가 버튼. 차량 전환 중엔 진행 표시와 함께 막는다. */
@Composable
fun VehicleSwitcherList(
    container: AppContainer,
    profile: VehicleProfile,
    onSwitched: (SavedVehicle) -> Unit,
    onAddVehicle: () -> Unit
) {
  // The scope is tied to this composable, so a switch launched here is cancelled if the list
  // leaves composition.
  val scope = rememberCoroutineScope()
  // Holds the VIN being switched to, or null when idle. It acts as a lock that disables every row,
  // and it picks the one row that shows the spinner.
  var switching by remember { mutableStateOf<String?>(null) }

  Column(
      modifier =
          Modifier.fillMaxWidth()
              .clip(CardShape)
              .background(TeslaOem.surface)
              .border(1.dp, TeslaOem.border, CardShape)
              .padding(vertical = 4.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start) {
        // Recomputed on every recomposition from the current profile.
        val vehicles = profile.vehiclesForDisplay()
        // 활성 차량을 위로, 아카이브를 아래로 묶는다.
        val ordered = vehicles.filter { !it.archived } + vehicles.filter { it.archived }
        // The header goes before the first archived row. ordered has the same size as vehicles, so
        // that row's index is size minus the archived count. With 5 cars of which 2 are archived,
        // the header appears once, above index 3.
        ordered.forEachIndexed { index, vehicle ->
          if (vehicle.archived && index == vehicles.size - vehicles.count { it.archived }) {
            Text(
                "지난 차량 · 눌러서 기록 보기",
                color = TeslaOem.textMuted,
                fontSize = 11.5.sp,
                modifier = Modifier.padding(start = 14.dp, top = 8.dp, bottom = 2.dp))
          }
          // The current car is matched ignoring case, shown in bold with a check mark, and its row
          // is not clickable.
          val isCurrent = vehicle.vin.equals(profile.vin, ignoreCase = true)
          Row(
              modifier =
                  Modifier.fillMaxWidth()
                      .heightIn(min = 52.dp)
                      .clickable(enabled = !isCurrent && switching == null) {
                        // Set before launching, so the next recomposition disables every row and
                        // shows this row's spinner.
                        switching = vehicle.vin
                        scope.launch {
                          // switching is cleared and onSwitched is called only after switchVehicle
                          // returns.
                          container.switchVehicle(vehicle.vin)
                          switching = null
                          onSwitched(vehicle)
                        }
                      }
                      .padding(horizontal = 14.dp, vertical = 8.dp),
              verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                  Text(
                      vehicle.label,
                      color = if (vehicle.archived) TeslaOem.textSecondary else TeslaOem.textPrimary,
                      fontSize = 14.5.sp,
                      fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium)
                  // Subtitle of method label plus the last four VIN characters; a Tessie car whose
                  // VIN ends in 1234 reads "Tessie 연동 · VIN …1234".
                  Text(
                      methodLabel(vehicle) + " · VIN …" + vehicle.vin.takeLast(4),
                      color = TeslaOem.textSecondary,
                      fontSize = 12.sp)
                }
                when {
                  // The spinner outranks the check mark and appears only on the row whose VIN
                  // matches switching.
                  switching == vehicle.vin -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = TeslaOem.blue,
                        strokeWidth = 2.dp)
                  }
                  isCurrent -> {
                    Icon(Icons.Rounded.Check, contentDescription = "현재 차량", tint = TeslaOem.blueText)
                  }
                }
              }
        }
        HorizontalDivider(color = TeslaOem.divider)
        // The add row stays clickable even while a switch is running.
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable(onClick = onAddVehicle)
                    .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
              Icon(Icons.Rounded.Add, contentDescription = null, tint = TeslaOem.blueText)
              Text("차량 추가", color = TeslaOem.blueText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
      }
}

/**
 * 차량 추가 다이얼로그. 테슬라 계정의 차량을 가져오거나 VIN 을 직접 입력해 추가한 뒤 그 차량으로 전환한다.
 */
@Composable
fun AddVehicleDialog(
    container: AppContainer,
    profile: VehicleProfile,
    onDismiss: () -> Unit,
    onAdded: (SavedVehicle) -> Unit
) {
  // Starts true so the spinner shows until the load below finishes, whether it succeeds or fails.
  var loadingTesla by remember { mutableStateOf(true) }
  var teslaConnected by remember { mutableStateOf(false) }
  // Each candidate is a pair of display name and uppercased VIN.
  var teslaCandidates by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
  var teslaError by remember { mutableStateOf<String?>(null) }

  var manualNick by remember { mutableStateOf("") }
  var manualVin by remember { mutableStateOf("") }

  // One flag shared by every add button, so a single add disables them all until it finishes.
  var busy by remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  // Uppercased so that both the uppercased server VINs and the uppercased manual input match saved
  // VINs regardless of case.
  val knownVins = profile.vehiclesForDisplay().map { it.vin.uppercase() }.toSet()

  // 테슬라 차량 후보 (NAS 가 아는 테슬라 계정의 차량 중 아직 안 추가된 것).
  LaunchedEffect(Unit) {
    // Runs once per opening of the dialog. The refresh=1 query is sent to the status endpoint, and
    // the reply is read as a JSON object with a connected flag and a vehicles array.
    try {
      val raw = container.httpClient.getRaw("/api/v1/tesla/status?refresh=1")
      val obj = JSONObject(raw)
      teslaConnected = obj.optBoolean("connected", false)
      val list = obj.optJSONArray("vehicles")
      val found = mutableListOf<Pair<String, String>>()
      if (list != null) {
        for (i in 0 until list.length()) {
          // Entries that are not JSON objects are skipped.
          val item = list.optJSONObject(i) ?: continue
          val vin = item.optString("vin", "").trim().uppercase()
          // A VIN is trimmed and uppercased first; only 17-character VINs that are not already
          // known become candidates.
          if (vin.length != 17 || vin in knownVins) continue
          // A blank or missing displayName falls back to the default nickname.
          val name = item.optString("displayName", "").ifBlank { "내 테슬라" }
          found.add(name to vin)
        }
      }
      teslaCandidates = found
    } catch (e: Throwable) {
      // Any failure, including a reply that is not JSON, ends here and shows the exception
      // message, or "네트워크" when it has none.
      teslaError = "테슬라 계정 차량을 불러오지 못했어요 (${e.message ?: "네트워크"})"
    }
    // Placed after the try/catch so loading ends on both paths.
    loadingTesla = false
  }

  // The same normalization the VIN field applies on input, so it drives the hint and the add
  // button below.
  val cleanVin = manualVin.uppercase().filter { it.isLetterOrDigit() }

  AlertDialog(
      onDismissRequest = onDismiss,
      shape = TeslaOem.dialogShape,
      containerColor = TeslaOem.surface,
      title = { Text("차량 추가", color = TeslaOem.textPrimary, fontWeight = FontWeight.Bold) },
      text = {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.verticalScroll(rememberScrollState())) {
              Text("테슬라 계정에서 가져오기", color = TeslaOem.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
              // The branch order matters. A failed load shows its error even though teslaConnected
              // is still false, and "nothing left to add" only appears for a connected account.
              when {
                loadingTesla -> {
                  CircularProgressIndicator(modifier = Modifier.size(22.dp), color = TeslaOem.blue, strokeWidth = 2.dp)
                }
                teslaError != null -> {
                  Text(teslaError!!, color = TeslaOem.amber, fontSize = 12.5.sp)
                }
                !teslaConnected -> {
                  Text(
                      "테슬라 계정이 연동되어 있지 않아요. 설정 → 차량 · 듀얼폰에서 연동하면 계정의 차량을 가져올 수 있어요.",
                      color = TeslaOem.textSecondary,
                      fontSize = 12.5.sp)
                }
                teslaCandidates.isEmpty() -> {
                  Text("테슬라 계정의 차량이 이미 모두 추가되어 있어요.", color = TeslaOem.textSecondary, fontSize = 12.5.sp)
                }
                else -> {
                  teslaCandidates.forEach { (name, vin) ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically) {
                          Column(Modifier.weight(1f)) {
                            Text(name, color = TeslaOem.textPrimary, fontSize = 14.sp)
                            Text("VIN …" + vin.takeLast(4), color = TeslaOem.textSecondary, fontSize = 12.sp)
                          }
                          // Candidates are saved with the Tesla account link method and the
                          // fetched display name as nickname.
                          TeslaPrimaryButton(
                              "추가",
                              enabled = !busy,
                              onClick = {
                                addVehicleAndSwitch(
                                    scope,
                                    container,
                                    onBusy = { busy = it },
                                    onAdded = onAdded,
                                    vehicle =
                                        SavedVehicle(
                                            vin,
                                            name,
                                            VehicleLinkMethod.TESLA_OAUTH.name))
                              })
                        }
                  }
                }
              }

              HorizontalDivider(color = TeslaOem.divider)
              Text("VIN 직접 입력", color = TeslaOem.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
              OutlinedTextField(
                  value = manualNick,
                  onValueChange = { manualNick = it.take(20) },
                  label = { Text("별칭 (선택)") },
                  singleLine = true,
                  modifier = Modifier.fillMaxWidth())
              OutlinedTextField(
                  value = manualVin,
                  onValueChange = { manualVin = it.uppercase().filter { ch -> ch.isLetterOrDigit() }.take(17) },
                  label = { Text("VIN (17자)") },
                  singleLine = true,
                  modifier = Modifier.fillMaxWidth(),
                  supportingText = {
                    Text(
                        when {
                          // Hints are checked in order: empty input, then length such as "9/17자",
                          // then a duplicate, then accepted.
                          cleanVin.isEmpty() -> "차량 화면 또는 테슬라 앱에서 확인할 수 있어요."
                          cleanVin.length != 17 -> "${cleanVin.length}/17자"
                          cleanVin in knownVins -> "이미 등록된 차량이에요."
                          else -> "확인됨"
                        })
                  })
              TeslaOutlineButton(
                  "VIN으로 추가",
                  modifier = Modifier.fillMaxWidth(),
                  enabled = !busy && cleanVin.length == 17 && cleanVin !in knownVins,
                  onClick = {
                    addVehicleAndSwitch(
                        scope,
                        container,
                        onBusy = { busy = it },
                        onAdded = onAdded,
                        vehicle =
                            SavedVehicle(
                                cleanVin,
                                manualNick.trim().ifBlank { "내 테슬라" },
                                VehicleLinkMethod.VIN_BLE.name))
                  })
              Spacer(Modifier.height(2.dp))
              Text(
                  "VIN으로 추가한 차량은 차에서 블루투스 키를 한 번 등록해야 실시간 연결돼요.",
                  color = TeslaOem.textMuted,
                  fontSize = 11.5.sp)
            }
      },
      confirmButton = {},
      dismissButton = { TextButton(onClick = onDismiss) { Text("닫기") } })
}

/** 차량을 저장하고 그 차량으로 전환한 뒤 onAdded 를 부른다. */
private fun addVehicleAndSwitch(
    scope: CoroutineScope,
    container: AppContainer,
    onBusy: (Boolean) -> Unit,
    onAdded: (SavedVehicle) -> Unit,
    vehicle: SavedVehicle
) {
  // Called before launching so the buttons disable at once, not only when the coroutine starts.
  onBusy(true)
  scope.launch {
    // Saving comes first and switching second; busy is cleared and onAdded runs only after both
    // calls return.
    container.vehicleRepository.addVehicle(vehicle)
    container.switchVehicle(vehicle.vin)
    onBusy(false)
    onAdded(vehicle)
  }
}

/**
 * 점검이 필요한 차량(테슬라 계정에서 사라졌거나 오래 연결되지 않은 차)에 대한 안내.
 * 삭제는 한 번 더 확인을 거친다.
 */
@Composable
fun VehicleCheckDialog(container: AppContainer) {
  // While no check is pending the composable returns here, so the dialog is not shown at all.
  val check by container.vehicleCheck.collectAsState()
  val active = check ?: return
  val scope = rememberCoroutineScope()
  // Keyed on the active check, so a new check starts with busy and the delete confirmation reset.
  var busy by remember(active) { mutableStateOf(false) }
  // 삭제 전 2단 확인 상태.
  var confirmingDestructive by remember(active) { mutableStateOf(false) }
  val nick = active.vehicle.label

  // An empty dismiss handler means tapping outside or pressing back does nothing; the user must
  // pick one of the actions.
  AlertDialog(
      onDismissRequest = {},
      shape = TeslaOem.dialogShape,
      containerColor = TeslaOem.surface,
      title = {
        Text(
            if (active.reason == AppContainer.VehicleCheckReason.MISSING_FROM_TESLA) "${nick} 차량이 테슬라 계정에서 확인되지 않아요" else "${nick} 차량을 아직 이용하시나요?",
            color = TeslaOem.textPrimary,
            fontWeight = FontWeight.Bold)
      },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
          Text(
              if (active.reason == AppContainer.VehicleCheckReason.MISSING_FROM_TESLA) "차를 판매했거나 다른 계정으로 옮겨지면 이렇게 보여요. 이 차량을 어떻게 할까요?" else "이 차량과 60일 넘게 연결된 적이 없어요. 판매했다면 정리해 주세요.",
              color = TeslaOem.textSecondary,
              fontSize = 13.5.sp,
              lineHeight = 19.sp)
          Text("VIN …" + active.vehicle.vin.takeLast(4), color = TeslaOem.textMuted, fontSize = 12.sp)
          // The irreversible-deletion warning appears only in the second, confirming step.
          if (confirmingDestructive) {
            Text(
                "차량과 이 차량의 차계부 기록(충전·지출·정비)이 이 폰에서 모두 삭제되며 되돌릴 수 없어요.",
                color = TeslaOem.red,
                fontSize = 13.sp)
          }
        }
      },
      confirmButton = {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) {
          // In the confirming step only the final delete and cancel are offered; cancel returns to
          // the three normal choices.
          if (confirmingDestructive) {
            TextButton(
                enabled = !busy, onClick = { vehicleCheckAct(scope, container, { busy = it }, AppContainer.VehicleCheckAction.DELETE) }) {
                  Text("다시 한 번 확인 — 삭제하기", color = TeslaOem.red)
                }
            TextButton(enabled = !busy, onClick = { confirmingDestructive = false }) {
              Text("취소", color = TeslaOem.textSecondary)
            }
          } else {
            // Keeping records is the primary action; still driving and delete are shown as plain
            // text buttons.
            TeslaPrimaryButton(
                "기록만 보관 (지난 차량)",
                enabled = !busy,
                onClick = { vehicleCheckAct(scope, container, { busy = it }, AppContainer.VehicleCheckAction.KEEP_RECORDS) })
            TextButton(
                enabled = !busy,
                onClick = { vehicleCheckAct(scope, container, { busy = it }, AppContainer.VehicleCheckAction.STILL_DRIVING) }) {
                  Text("아직 사용 중 (기록 보존 연장)", color = TeslaOem.textSecondary)
                }
            // 삭제는 바로 실행하지 않고 확인 단계로 넘어간다.
            TextButton(
                enabled = !busy,
                onClick = { confirmingDestructive = true }) {
                  Text(
                      "삭제 (차량과 기록 모두 제거)",
                      color = TeslaOem.red)
                }
          }
        }
      })
}

private fun vehicleCheckAct(
    scope: CoroutineScope,
    container: AppContainer,
    onBusy: (Boolean) -> Unit,
    action: AppContainer.VehicleCheckAction
) {
  // Sets busy and hands the chosen action to the container. Nothing here clears busy; it resets
  // only when a different check arrives, through remember(active).
  onBusy(true)
  scope.launch {
    container.resolveVehicleCheck(action)
  }
}
