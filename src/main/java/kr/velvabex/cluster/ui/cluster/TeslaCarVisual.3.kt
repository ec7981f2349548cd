/*
 * Renders a turn-by-turn guidance card for the driving cluster. A maneuver key is normalized, then
 * mapped to a Korean action label and a background color. The main row shows a white maneuver
 * icon, the formatted distance, the action label and the road name. A second row below appears
 * only when a next maneuver or lane data is given, and holds a chip for the next maneuver and a
 * lane strip. Icon and lane drawing are delegated to TbtManeuverIcon and TbtLaneGuidanceStrip, and
 * the same key is passed on to the icon.
 */
package kr.velvabex.cluster.ui.cluster

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kr.velvabex.cluster.ui.theme.TeslaClusterPalette

// Turn-by-turn top card: maneuver icon, distance, action text and road name,
// with an optional row for the next maneuver and lane guidance.
@Composable
fun TeslaTbtTopCard(
    maneuver: String,
    distanceM: Int,
    roadName: String,
    nextManeuver: String? = null,
    nextDistanceM: Int? = null,
    lanes: String? = null,
    palette: TeslaClusterPalette,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Uppercasing with Locale.US makes the match case-insensitive regardless of device locale, so
    // "left" and "Left" both hit the LEFT branch; the same key is passed to the main icon.
    val key = maneuver.uppercase(Locale.US)
    // An ARRIVE step still more than 120 m away reads as "straight toward the destination"
    val isArriveFar = key == "ARRIVE" && distanceM > 120
    // Arrival, U-turn and highway entry or exit steps get the blue background, while turns and
    // straight get green. Any unknown key falls back to the straight label in green. For example,
    // "arrive" at 300 m takes the far label, and at 80 m it takes the near label, both on blue.
    val (actionText, solidBg) = when (key) {
        "ARRIVE" -> (if (isArriveFar) "목적지 방면 직진" else "목적지 부근") to Color(0xFF1D4ED8)
        "ROUNDABOUT" -> "회전교차로" to Color(0xFF0E6B47)
        "UTURN" -> "유턴" to Color(0xFF1D4ED8)
        "LEFT" -> "좌회전" to Color(0xFF0E6B47)
        "RIGHT" -> "우회전" to Color(0xFF0E6B47)
        "SLIGHT_LEFT" -> "왼쪽 방향" to Color(0xFF0E6B47)
        "SLIGHT_RIGHT" -> "오른쪽 방향" to Color(0xFF0E6B47)
        "SHARP_LEFT" -> "급좌회전" to Color(0xFF0E6B47)
        "SHARP_RIGHT" -> "급우회전" to Color(0xFF0E6B47)
        "HWY_IN_LEFT" -> "좌측 진입" to Color(0xFF1D4ED8)
        "HWY_IN_RIGHT" -> "고속도로 진입" to Color(0xFF1D4ED8)
        "EXIT_LEFT" -> "왼쪽 출구" to Color(0xFF1D4ED8)
        "EXIT_RIGHT" -> "오른쪽 출구" to Color(0xFF1D4ED8)
        else -> "직진" to Color(0xFF0E6B47)
    }

    // Distances of 1000 m or more show one decimal in km, so 2400 becomes "2.4km". Shorter
    // distances show whole meters with negatives clamped, so -5 becomes "0m". Locale.US keeps the
    // decimal point a dot.
    val distText = if (distanceM >= 1000) String.format(Locale.US, "%.1fkm", distanceM / 1000.0)
    else "${distanceM.coerceAtLeast(0)}m"

    val stroke = Color.White.copy(alpha = 0.24f)
    val shape = RoundedCornerShape(14.dp)
    // Compact mode shrinks the card height, icon box, paddings and font sizes together so the
    // layout keeps its proportions.
    val cardHeight = if (compact) 62.dp else 72.dp
    val arrowBoxSize = if (compact) 42.dp else 48.dp

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Clipping comes before the background so the solid fill follows the rounded corners. The
        // border is then drawn with the same shape on top.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(cardHeight)
                .clip(shape)
                .background(solidBg)
                .border(1.2.dp, stroke, shape)
                .padding(horizontal = if (compact) 10.dp else 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Box(
                modifier = Modifier
                    .size(arrowBoxSize)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                TbtManeuverIcon(key, Color.White, if (compact) 34.dp else 40.dp)
            }
            Spacer(Modifier.width(if (compact) 10.dp else 12.dp))
            // weight(1f) gives the text column whatever width remains after the icon box and
            // spacer. This bounded width is what lets long labels ellipsize instead of pushing
            // past the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // Bottom alignment sets the smaller action label on the baseline area of the large
                // distance figure. The distance never wraps, so only the action label gets
                // truncated when space runs out.
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                    Text(
                        distText,
                        color = Color.White,
                        fontSize = if (compact) 22.sp else 25.5.sp,
                        fontWeight = FontWeight.Black,
                        lineHeight = if (compact) 23.sp else 27.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        actionText,
                        color = Color.White.copy(alpha = 0.94f),
                        fontSize = if (compact) 15.sp else 17.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(bottom = 1.dp),
                    )
                }
                // The road name is skipped when it is blank or identical to the action label, so
                // the same text is never shown twice.
                if (roadName.isNotBlank() && roadName != actionText) {
                    Spacer(Modifier.height(1.dp))
                    Text(
                        roadName,
                        color = Color.White.copy(alpha = 0.84f),
                        fontSize = if (compact) 13.5.sp else 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // Null and blank both count as absent, so the secondary row and its top spacer appear only
        // when at least one of the two has content.
        val hasNext = !nextManeuver.isNullOrBlank()
        val hasLanes = !lanes.isNullOrBlank()
        if (hasNext || hasLanes) {
            Spacer(Modifier.height(3.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (hasNext) {
                    val nd = nextDistanceM
                    // A missing next distance yields empty text, and the chip then shows only the
                    // icon. Distances format like the main one, so 1500 becomes "1.5km".
                    val ndText = when {
                        nd == null -> ""
                        nd >= 1000 -> String.format(Locale.US, "%.1fkm", nd / 1000.0)
                        else -> "${nd}m"
                    }
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xE00F172A))
                            .border(1.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The non-null assertion holds because hasNext already proved nextManeuver
                        // is neither null nor blank.
                        TbtManeuverIcon(nextManeuver!!, Color.White, if (compact) 17.dp else 20.dp)
                        if (ndText.isNotBlank()) {
                            Text(
                                ndText,
                                color = Color.White,
                                fontSize = if (compact) 12.sp else 13.5.sp,
                                fontWeight = FontWeight.ExtraBold,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                    }
                }
                if (hasLanes) {
                    // Likewise, hasLanes guarantees lanes is non-null here. Compact is forwarded
                    // so the strip scales with the card.
                    TbtLaneGuidanceStrip(lanes!!, compact)
                }
            }
        }
    }
}
