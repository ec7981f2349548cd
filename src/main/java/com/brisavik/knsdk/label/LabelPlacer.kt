/*
 * Merges map labels into batched quad buffers and fades label alpha in and out. When the level
 * passed to updateLabels changes, it walks each group of the icon, extra-text and normal-text maps
 * given to setLabelMaps. For each group it packs every visible label's icon and text quads into
 * the group's first visible label and collects those merged labels in extraLabels. Separately,
 * fadeLabels moves each label's alpha toward 250 for pinnedLabels and toward 0 for the rest.
 * updateLabels then reports every alpha through its callback and returns whether any fade is still
 * running.
 */
package com.brisavik.knsdk.label

import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.overlays.MapText
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.min

class LabelPlacer {
    /**
     * Drops the fade state and the ordered list but keeps the label maps, extraLabels and the
     * level tracking, so the next updateLabels reuses the same groups.
     */
    fun clear() {
        orderedLabels.clear()
        pinnedLabels.clear()
        labelAlphas.clear()
        needsRebuild = false
    }

    /**
     * Only the maps are copied, so the MapText lists are shared with the caller and later edits to
     * them show up in the next merge.
     */
    fun setLabelMaps(mapExtraIcon: HashMap<String, MutableList<MapText>>, mapExtraText: HashMap<String, MutableList<MapText>>, mapNormalText: HashMap<String, MutableList<MapText>>) {
        extraIconMap.clear()
        extraTextMap.clear()
        normalTextMap.clear()
        extraIconMap.putAll(mapExtraIcon)
        extraTextMap.putAll(mapExtraText)
        normalTextMap.putAll(mapNormalText)
    }

    /**
     * Returns true while any ordered or pinned label has an alpha other than exactly 0 or 250,
     * meaning a fade is still under way. zoomLevel only gates extraLabels, while level decides
     * whether merging runs.
     */
    fun updateLabels(renderer: MapRenderer, level: Int, zoomLevel: Int, updateGlyphUniform: (MapText, Float) -> Unit): Boolean {
        // Merging is skipped when level equals the last recorded tick, so the extraLabels from the
        // previous pass are reused unchanged.
        if (lastTick== -1 || lastTick != level) {
            // Settles the current level on the target one after more than ten updates
            if(this.currentLevel != targetLevel) {
                if(sameCount > 10) {
                    this.lastTick = level
                    this.currentLevel = targetLevel
                }
                sameCount += 1
            } else {
                this.lastTick = level
            }

            // extraLabels is refilled from scratch by the three passes below: icons first, then
            // extra text, then normal text. The linked set keeps that order.
            extraLabels.clear()
            when {
                extraIconMap.isNotEmpty() -> {
                    placeLabels(renderer = renderer, level = level, placer = this, collection = extraIconMap.values)
                }
            }
            when {
                extraTextMap.isNotEmpty() -> {
                    placeLabels(renderer = renderer, level = level, placer = this, collection = extraTextMap.values)
                }
            }
            when {
                normalTextMap.isNotEmpty() -> {
                    // The Ref holders let appendQuadBuffers advance the quad, float and index
                    // counts that this loop also reads.
                    val vertexCount = Ref.IntRef()
                    val dominator = Ref.ObjectRef<MapText>()

                    // Each group is merged on its own: the counts and the dominator are reset, so
                    // one label per group carries all of that group's geometry.
                    normalTextMap.values.forEach { labels ->
                        vertexCount.element = 0
                        dominator.element = null

                        var center = FloatPoint()
                        val vcount = Ref.IntRef()
                        val icount = Ref.IntRef()

                        labels.forEach { label ->
                            val bounds = renderer.viewBounds
                            // Only labels whose world position lies inside the current view bounds
                            // are projected, and unproject writes into label.screenPosition in
                            // place.
                            if (GeoUtils.isInMbr(label.worldPosition, bounds)) {
                                renderer.unproject(label.worldPosition.x, label.worldPosition.y, label.screenPosition)
                                if (label.screenPosition.x < renderer.viewWidth && label.screenPosition.y < renderer.viewHeight) {
                                    dominator.element?.let {
                                        it.level = level
                                    }
                                    // The first visible label becomes the dominator, and its
                                    // buffers are sized for the whole group. Each label needs 16
                                    // floats (two quads of four x,y corners) and 18 indices (two
                                    // quads of nine), so a group of 3 needs 48 floats and 54
                                    // indices. Existing arrays that are already large enough are
                                    // reused.
                                    if(vertexCount.element == 0) {
                                        dominator.element = label
                                        val vertex_count = labels.size * 16
                                        val index_count = labels.size * 16 + labels.size * 2
                                        dominator.element?.let {
                                            if((it.vertices?.size ?: 0) < vertex_count)
                                                it.vertices = FloatArray(vertex_count)
                                        }
                                        dominator.element?.let {
                                            if((it.indices?.size ?: 0 ) < index_count)
                                                it.indices = ShortArray(index_count)
                                        }
                                        // center holds the same FloatPoint object as the
                                        // dominator's screenPosition.
                                        center = label.screenPosition
                                    }
                                    label.level = level
                                    // translate is the dominator's position minus this label's, so
                                    // the corners shift by the label's offset from the dominator.
                                    // With center (100,50), the label at (130,60) and uv[0] = -5,
                                    // left becomes -5 + 30 = 25. The quad count grows only when a
                                    // quad was written, which keeps the index base 4 × count
                                    // correct.
                                    if(appendQuadBuffers(
                                        vertexCount = vertexCount,
                                        mergeLabel = dominator,
                                        vicount = vcount,
                                        icount = icount,
                                        translate = center.minus(label.screenPosition),
                                        uv = label.iconCoords)) {
                                        vertexCount.element += 1
                                    }
                                    if (appendQuadBuffers(
                                        vertexCount = vertexCount,
                                        mergeLabel = dominator,
                                        vicount = vcount,
                                        icount = icount,
                                        translate = center.minus(label.screenPosition),
                                        uv = label.textCoords)) {
                                        vertexCount.element += 1
                                    }
                                }
                            }
                        }

                        // A group with no written floats adds nothing. Otherwise the buffers are
                        // trimmed to the used lengths; for example, one label with both quads
                        // leaves 16 floats and 18 indices.
                        if (vcount.element > 0) {
                            dominator.element?.let {
                                it.vertices = it.vertices?.sliceArray(0 until vcount.element)
                                it.indices = it.indices?.sliceArray(0 until icount.element)

                                extraLabels.add(it)
                            }
                        }
                    }
                }
            }
        }

        // The ordered list is rebuilt from labelAlphas in insertion order and leaves out pinned
        // labels, which are reported separately below.
        if (needsRebuild || orderedLabels.size != labelAlphas.keys.count { !pinnedLabels.contains(it) }) {
            orderedLabels.clear()
            labelAlphas.forEach { label ->
                if (pinnedLabels.contains(label.key)) {
                    return@forEach
                }

                orderedLabels.add(label.key)
            }
            needsRebuild = false
        }

        // A label counts as settled only when its alpha is exactly 250 or exactly 0.
        val alphaCount = orderedLabels.count { label ->
            labelAlphas[label] == 250F || labelAlphas[label] == 0F
        }
        orderedLabels.forEach { label ->
            updateGlyphUniform(label, labelAlphas[label] ?: 0F)
        }
        // needsRebuild stays set while any ordered label is mid-fade, so the list is rebuilt again
        // on the next call.
        needsRebuild = orderedLabels.size != alphaCount
        // Merged labels are always drawn at 250, but only when zoomLevel lies within their
        // boundsInfo range. Without boundsInfo, the range is 9999 to 10000.
        extraLabels.forEach { label ->
            val minLevel = label.boundsInfo?.minLevel ?: 9999
            val maxLevel = label.boundsInfo?.maxLevel ?: 10000
            if (minLevel <= zoomLevel && zoomLevel <= maxLevel) {
                updateGlyphUniform(label, 250F)
            }
        }

        val newAlphaCount = pinnedLabels.count { label ->
                labelAlphas[label] == 250F || labelAlphas[label] == 0F
            }
        pinnedLabels.forEach { label ->
            updateGlyphUniform(label, labelAlphas[label] ?: 0F)
        }

        // The result also stays true while any pinned label has not yet settled at 0 or 250.
        return needsRebuild || pinnedLabels.size != newAlphaCount
    }

    /**
     * Each call moves alpha by 0.5 × dt. At dt = 16 a pinned label gains 8 per call and reaches
     * the 250 cap from 0 after 32 calls. Pinned labels not yet in labelAlphas are added, starting
     * from 0.
     */
    fun fadeLabels(dt: Float) {
        pinnedLabels.forEach { label ->
            labelAlphas[label] = min(
                (labelAlphas[label] ?: 0F) + .5F * dt,
                250F
            )
        }

        // Removal goes through the iterator so entries can be dropped while the map is being
        // walked.
        val labelIter = labelAlphas.iterator()
        while (labelIter.hasNext()) {
            val label = labelIter.next()
            if (pinnedLabels.contains(label.key)) {
                continue
            }

            val newAlpha = label.value - .5F * dt
            // Once alpha falls below 0.000001 the entry is removed instead of stored, and the
            // ordered list is flagged for a rebuild on the next updateLabels.
            when (newAlpha < 0.000001F) {
                true -> {
                    labelIter.remove()
                    needsRebuild = true
                }
                else -> {
                    label.setValue(newAlpha)
                }
            }
        }
    }

    /**
     * Labels in this set fade toward 250 and are reported apart from orderedLabels; every other
     * label in labelAlphas fades toward 0.
     */
    val pinnedLabels = LinkedHashSet<MapText>()
    /**
     * Holds the merged dominator labels from the last merging pass that ran.
     */
    val extraLabels = LinkedHashSet<MapText>()

    internal var needsRebuild = false
    internal var currentLevel = -99
    internal var targetLevel = -100
    internal var sameCount = 0
    /**
     * -1 means no merging pass has run yet, so the first updateLabels always merges.
     */
    internal var lastTick = -1
    private val orderedLabels = ArrayList<MapText>()
    /**
     * Maps each label to its alpha, from 0 to 250. Insertion order decides the order of
     * orderedLabels.
     */
    internal val labelAlphas = LinkedHashMap<MapText, Float>()
    private val extraIconMap = HashMap<String, MutableList<MapText>>()
    private val extraTextMap = HashMap<String, MutableList<MapText>>()
    private val normalTextMap = HashMap<String, MutableList<MapText>>()

    companion object {
        // Writes a quad's corners, offset by translate, and nine indices (two triangles and a
        // degenerate one) into the merged label's buffers; coordinates that are all zero are skipped
        private fun appendQuad(
            vertexCount: Ref.IntRef,
            mergeLabel: Ref.ObjectRef<MapText>,
            vicount: Ref.IntRef,
            icount: Ref.IntRef,
            translate: FloatPoint,
            uv: FloatArray) : Boolean {

            // uv holds at least six values: indices 0 and 1 give left and top, 2 gives the right
            // edge and 5 the bottom. An array of all zeros means there is no quad to write.
            if (uv.any { v -> abs(v) != 0F }) {
                val left = uv[0] - translate.x
                val top = uv[1] - translate.y
                val right = uv[2] - translate.x
                val bottom = uv[5] - translate.y

                mergeLabel.element?.vertices?.let {
                    it[vicount.element + 0] = left
                    it[vicount.element + 1] = top
                    it[vicount.element + 2] = right
                    it[vicount.element + 3] = top
                    it[vicount.element + 4] = right
                    it[vicount.element + 5] = bottom
                    it[vicount.element + 6] = left
                    it[vicount.element + 7] = bottom
                    vicount.element += 8
                }
                // For quad n the indices are 4n, 4n+2, 4n+3, then 4n, 4n+1, 4n+2, then 4n+2 three
                // times; quad 1 gives 4, 6, 7, 4, 5, 6, 6, 6, 6.
                val indices: Pair<Short, Short> = ((vertexCount.element * 4).toShort() to (vertexCount.element * 4 + 1).toShort())
                val indices2: Pair<Short, Short> = ((vertexCount.element * 4 + 2).toShort() to (vertexCount.element * 4 + 3).toShort())

                mergeLabel.element?.indices?.let {
                    it[icount.element + 0] = indices.first
                    it[icount.element + 1] = indices2.first
                    it[icount.element + 2] = indices2.second
                    it[icount.element + 3] = indices.first
                    it[icount.element + 4] = indices.second
                    it[icount.element + 5] = indices2.first
                    it[icount.element + 6] = indices2.first
                    it[icount.element + 7] = indices2.first
                    it[icount.element + 8] = indices2.first
                    icount.element += 9
                }
                return true
            }
            return false
        }

        // Writes the same corner and index layout as appendQuad and returns true only when it
        // wrote a quad. The normal-text pass in updateLabels uses this one.
        private fun appendQuadBuffers(
            vertexCount: Ref.IntRef,
            mergeLabel: Ref.ObjectRef<MapText>,
            vicount: Ref.IntRef,
            icount: Ref.IntRef,
            translate: FloatPoint,
            uv: FloatArray) : Boolean {

            if (uv.any { v -> abs(v) != 0F }) {
                val left = uv[0] - translate.x
                val top = uv[1] - translate.y
                val right = uv[2] - translate.x
                val bottom = uv[5] - translate.y

                mergeLabel.element?.vertices?.let {
                    it[vicount.element + 0] = left
                    it[vicount.element + 1] = top
                    it[vicount.element + 2] = right
                    it[vicount.element + 3] = top
                    it[vicount.element + 4] = right
                    it[vicount.element + 5] = bottom
                    it[vicount.element + 6] = left
                    it[vicount.element + 7] = bottom
                    vicount.element += 8
                }
                val indices: Pair<Short, Short> = ((vertexCount.element * 4).toShort() to (vertexCount.element * 4 + 1).toShort())
                val indices2: Pair<Short, Short> = ((vertexCount.element * 4 + 2).toShort() to (vertexCount.element * 4 + 3).toShort())

                mergeLabel.element?.indices?.let {
                    it[icount.element + 0] = indices.first
                    it[icount.element + 1] = indices2.first
                    it[icount.element + 2] = indices2.second
                    it[icount.element + 3] = indices.first
                    it[icount.element + 4] = indices.second
                    it[icount.element + 5] = indices2.first
                    it[icount.element + 6] = indices2.first
                    it[icount.element + 7] = indices2.first
                    it[icount.element + 8] = indices2.first
                    icount.element += 9
                }
                return true
            }
            return false
        }

        // Merges each label list in the collection into its first visible label, the same way the
        // normal-text pass does, but first filters labels by type against the camera zoom.
        private fun placeLabels(
            renderer: MapRenderer,
            level: Int,
            placer: LabelPlacer,
            collection: MutableCollection<MutableList<MapText>>) {

            val vertexCount = Ref.IntRef()
            val dominator = Ref.ObjectRef<MapText>()

            collection.forEach { labels ->
                vertexCount.element = 0
                dominator.element = null

                var center = FloatPoint()
                val vcount = Ref.IntRef()
                val icount = Ref.IntRef()
                val filteredLabels = ArrayList<MapText>()

                // Type 2 labels are kept only at camera zoom 3 or below, and type 3 only above 3.
                // At zoom exactly 3, a type 2 label is kept and a type 3 label is dropped; other
                // types are always kept.
                labels.forEach { label ->
                    when (label.type) {
                        2 -> {
                            if(renderer.cameraState.zoom <= 3F)
                                filteredLabels.add(label)
                        }
                        3 -> {
                            if(renderer.cameraState.zoom > 3F)
                                filteredLabels.add(label)
                        }
                        else -> {
                            filteredLabels.add(label)
                        }
                    }
                }

                filteredLabels.forEach { label ->
                    val bounds = renderer.viewBounds
                    if (GeoUtils.isInMbr(label.worldPosition, bounds)) {
                        renderer.unproject(label.worldPosition.x, label.worldPosition.y, label.screenPosition)

                        if (label.screenPosition.x < renderer.viewWidth && label.screenPosition.y < renderer.viewHeight) {
                            dominator.element?.let {
                                it.level = level
                            }
                            if(vertexCount.element == 0) {
                                dominator.element = label
                                // Buffer sizes follow the unfiltered list, so they have room for
                                // every label even when filtering drops some.
                                val vertex_count = labels.size * 16
                                val index_count = labels.size * 16 + labels.size * 2
                                dominator.element?.let {
                                    if((it.vertices?.size ?: 0) < vertex_count)
                                        it.vertices = FloatArray(vertex_count)
                                }
                                dominator.element?.let {
                                    if((it.indices?.size ?: 0 ) < index_count)
                                        it.indices = ShortArray(index_count)
                                }
                                center = label.screenPosition
                            }
                            label.level = level
                            if(appendQuad(
                                    vertexCount = vertexCount,
                                    mergeLabel = dominator,
                                    vicount = vcount,
                                    icount = icount,
                                    translate = center.minus(label.screenPosition),
                                    uv = label.iconCoords)) {
                                vertexCount.element += 1
                            }
                            if (appendQuad(
                                    vertexCount = vertexCount,
                                    mergeLabel = dominator,
                                    vicount = vcount,
                                    icount = icount,
                                    translate = center.minus(label.screenPosition),
                                    uv = label.textCoords)) {
                                vertexCount.element += 1
                            }
                        }
                    }
                }

                if (vcount.element > 0) {
                    dominator.element?.let {
                        it.vertices = it.vertices?.sliceArray(0 until vcount.element)
                        it.indices = it.indices?.sliceArray(0 until icount.element)

                        // Results go to the placer's extraLabels, the same set the normal-text
                        // pass fills.
                        placer.extraLabels.add(it)
                    }
                }
            }
        }
    }
}
