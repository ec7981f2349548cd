/*
 * Runs PoiOverlapSolver's overlap pass over one layer of three POI labels and checks which labels
 * survive. The solver works on its own worker thread. The test therefore polls the LabelPlacer's
 * pinned labels under the placer's lock until they appear or five seconds pass, then stops the
 * worker. The first label and the far one are placed and pinned, in that order. The second label
 * is dropped because its box overlaps the first.
 */
package com.brisavik.knsdk.label

import android.opengl.Matrix
import androidx.test.core.app.ApplicationProvider
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.RouteLayer
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.display.MeshCacheStore
import com.brisavik.knsdk.map.knmapstyler.style.styleattr.KNDisplayLayerType
import com.brisavik.knsdk.overlays.MapText
import com.brisavik.knsdk.styleattr.TextStyle2
import com.brisavik.knsdk.styleinfo.BoundsInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw600dp-mdpi")
class PoiOverlapSolverTest {
    private fun poi(x: Float) = MapText().apply { position = FloatPoint(x, 500f); multiLine = true; lines = listOf("P") }

    @Test
    fun placesPoiLabelsOnTheWorkerAndDropsTheOneOverlappingAnEarlierLabel() {
        // a 1000 x 1000 view whose map coordinates are its pixels; b's icon box covers a's
        val solver = PoiOverlapSolver(0, DipConverter(ApplicationProvider.getApplicationContext()), 0, 0, MeshCacheStore)
        val a = poi(300f); val b = poi(310f); val c = poi(700f)
        val layer = RouteLayer().apply {
            bounds = BoundsInfo(0, 20, KNDisplayLayerType.COMMON).apply {
                // The 20 by 20 box is what makes a at 300 and b at 310 collide, while c at 700
                // stays clear of both.
                primaryAttr = TextStyle2(1, 12f, useBox = true, boxWidth = 20f, boxHeight = 20f); secondaryAttr = primaryAttr
            }
            objects = listOf(a, b, c)
        }
        // Top 0 and bottom 1000 flip the y axis, so y grows downward as screen pixels do.
        val pvm = FloatArray(16).also { Matrix.orthoM(it, 0, 0f, 1000f, 1000f, 0f, -1f, 1f) }
        val placed = ArrayList<MapText>()
        val placer = LabelPlacer()
        solver.scheduleOverlapUpdate(arrayListOf(layer), arrayListOf(), pvm, 1000f, 1000f, false,
            MBR(IntPoint(0, 0), IntPoint(1000, 1000)), ArrayList(), placed, placer,
            KNDisplayType.KNDisplayType_DRIVE, false, false, 1f, false, 0)
        val end = System.currentTimeMillis() + 5000
        // The list is read under the placer's lock because the worker thread fills pinnedLabels.
        while (synchronized(placer) { placer.pinnedLabels.isEmpty() } && System.currentTimeMillis() < end) Thread.sleep(20)
        solver.workerThread.quitSafely()

        assertEquals(listOf(a, c), placed)
        assertEquals(listOf(a, c), synchronized(placer) { placer.pinnedLabels.toList() })
    }
}
