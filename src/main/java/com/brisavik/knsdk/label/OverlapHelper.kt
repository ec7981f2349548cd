/*
 * Groups the labels of one overlap pass by their text, for the LabelPlacer. Labels of kind 100
 * (style code 2) go to iconMap, labels of kind 101 (style code 3) to textMap, all other laid-out
 * labels to labelMap. A text standing more than once (a road name repeated along its road, a
 * parking lot's name on each floor) is drawn as one merged group, so filterOverlaps and
 * collectParking keep only the labels that stand alone and hand the repeated ones over as groups.
 */
package com.brisavik.knsdk.label

import com.brisavik.knsdk.RouteLayer
import com.brisavik.knsdk.overlays.MapText

class OverlapHelper(private val solver: PoiOverlapSolver) {
    val iconMap = HashMap<String, MutableList<MapText>>()
    val textMap = HashMap<String, MutableList<MapText>>()
    val labelMap = HashMap<String, MutableList<MapText>>()

    /** Sorts the labels of the visible layers into the three maps by style code and text. */
    fun layout(layers: List<RouteLayer>) {
        for (layer in layers) {
            if (layer.hidden) continue
            layer.objects?.forEach { obj ->
                val label = obj as? MapText ?: return@forEach
                val key = textKey(label) ?: return@forEach
                val map = when (label.styleCode) {
                    2 -> iconMap
                    3 -> textMap
                    else -> labelMap
                }
                map.getOrPut(key) { ArrayList() }.add(label)
            }
        }
        labelMap.values.removeAll { it.size < 2 }
    }

    companion object {
        private fun textKey(label: MapText): String? = label.lines?.filterNotNull()?.joinToString("\n")?.takeIf { it.isNotEmpty() }

        /** The labels that belong to no group of labelMap. */
        fun filterOverlaps(labelMap: Map<String, MutableList<MapText>>, labels: List<MapText>): List<MapText> {
            val grouped = labelMap.values.flatten().toHashSet()
            return labels.filter { it !in grouped }
        }

        /**
         * Puts the parking labels whose text stands more than once into textsMap, one group a
         * text, and returns the others in their order.
         */
        fun collectParking(textsMap: HashMap<String, MutableList<MapText>>, labels: List<MapText>): List<MapText> {
            val byText = LinkedHashMap<String, MutableList<MapText>>()
            val single = ArrayList<MapText>()
            for (label in labels) {
                val key = textKey(label)
                if (key == null) single.add(label) else byText.getOrPut(key) { ArrayList() }.add(label)
            }
            for ((key, group) in byText) {
                if (group.size > 1) textsMap[key] = group else single.addAll(group)
            }
            val kept = single.toHashSet()
            return labels.filter { it in kept }
        }
    }
}
