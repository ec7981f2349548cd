/*
 * Packs small ARGB_8888 bitmaps into 512x512 atlas bitmaps and keeps the filled atlases as
 * compressed, numbered entries that can be looked up by bitmap id. submitBitmap filters and copies
 * each input, then a single-thread executor runs placeBitmap, which asks allocateRegion for a free
 * node of a binary tree of rectangles, splits that node and writes the pixels into the live atlas.
 * When no free node fits, allocateRegion compresses the live atlas, stores it in bitmaps, indexes
 * every name it holds in bitmapIndex, writes it to dumpDir and starts a new atlas. loadAtlases
 * fills the same two maps from earlier dumps.
 */
package com.brisavik.knsdk.atlas

import android.graphics.Bitmap
import android.os.Debug
import com.brisavik.knsdk.KNPOISize
import com.brisavik.knsdk.common.TimeUtil
import com.brisavik.knsdk.map.etc2compression.CompressedBitmap
import com.brisavik.knsdk.util.FontType
import com.brisavik.knsdk.util.Tree
import com.brisavik.knsdk.util.TreeNode
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Calendar
import java.util.Stack
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@Suppress("JoinDeclarationAndAssignment")
object BitmapAtlas {
    /**
     * Tree payload: a rectangle of the live atlas and whether it is taken. A node that has been
     * placed into stays occupied, and any space it leaves over lives in its free children.
     */
    class OccupyingInfo(val region: FontType = FontType(), var occupied: Boolean = false): Serializable {
        /**
         * Two infos are equal only when both the rectangle and the occupied flag match, and
         * hashCode combines the same two fields.
         */
        override fun equals(other: Any?) = when {
            this === other -> true
            other !is OccupyingInfo -> false
            region != other.region -> false
            occupied != other.occupied -> false
            else -> true
        }

        override fun hashCode(): Int {
            var result = region.hashCode()
            result = 31 * result + (if (occupied) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "OccupyingInfo(region=" + region + ", occupied=" + occupied + ")"
        }
    }

    private const val AtlasFileExtension = "atlas"

    /**
     * Heap limit in bytes, which allocateRegion compares with the process PSS before compressing
     * or creating an atlas.
     */
    val maxMemory = Runtime.getRuntime().maxMemory()
    /**
     * The live atlas being filled; it is first assigned by allocateRegion, so it must not be read
     * while fresh is still true.
     */
    lateinit var atlas: Bitmap
    /**
     * Names placed in the live atlas with their rectangles; replaced by an empty map whenever a
     * new atlas starts, after its entries were copied into bitmapIndex.
     */
    lateinit var regionMap: HashMap<String, FontType>
    /**
     * Root of the free-space tree of the live atlas, reset to a single 512x512 node for every new
     * atlas.
     */
    val rootNode = Tree<OccupyingInfo>()
    /**
     * One worker thread, so placements queued by submitBitmap run one at a time and the live-atlas
     * fields are touched without a lock.
     */
    val executor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    lateinit var dumpDir: String

    /**
     * Guards the size-then-put step on bitmaps so loadAtlases and the compression in
     * allocateRegion never give two atlases the same index.
     */
    val cacheLock = Any()
    /**
     * Finished atlases keyed 0, 1, 2 and so on in the order they were added; the key is the first
     * element of each bitmapIndex pair.
     */
    val bitmaps = ConcurrentHashMap<Int, CompressedBitmap>()
    /**
     * Bitmap id to (atlas index, rectangle); filled only when an atlas is compressed or loaded, so
     * ids still in the live atlas are absent.
     */
    val bitmapIndex = ConcurrentHashMap<String, Pair<Int, FontType>>()

    /**
     * True until allocateRegion creates a live atlas, and set back to true once a full one is
     * retired; while true, placeBitmap skips the regionMap check and allocateRegion skips the tree
     * search.
     */
    var fresh: Boolean = true

    /**
     * Orders nodes by region size, width first, then height. As the TreeSet comparator it makes
     * first() the narrowest, then shortest, fitting free node, and nodes of equal size count as
     * one entry, which is harmless since any of them fits.
     */
    fun compareByPosition(r1: TreeNode<OccupyingInfo>, r2: TreeNode<OccupyingInfo>): Int {
        val t1 = r1.value.region
        val t2 = r2.value.region
        return when {
            t1.width() < t2.width() -> -1
            t1.width() > t2.width() -> 1
            t1.height() < t2.height() -> -1
            t1.height() > t2.height() -> 1
            else -> 0
        }
    }

    /**
     * A name already in the live atlas is skipped; with fresh true the short-circuit keeps the not
     * yet assigned regionMap from being read. When allocateRegion returns null for lack of memory,
     * nothing is placed.
     */
    fun placeBitmap(name: String, bitmap: Bitmap) {
        if (fresh || name !in regionMap) {
            allocateRegion(bitmap.width, bitmap.height)?.let { n ->
                val info = n.value
                // The chosen node is marked taken and any space it does not need goes to children
                // below, so the search in allocateRegion descends through it.
                info.occupied = true
                val r = info.region

                val widthFits = r.width() == bitmap.width
                val heightFits = r.height() == bitmap.height

                // Split the free region: the occupied part goes to the left child, the rest to the right child
                val sn = if (widthFits && heightFits) {
                    // Exact fit: the node itself is the placed rectangle and gets no children.
                    r
                } else if (r.width() > r.height()) {
                    var leftRegion = FontType(r.left, r.top, r.left + bitmap.width, r.bottom)
                    val leftNode = TreeNode(OccupyingInfo(leftRegion, true))
                    n.left = leftNode

                    if (!heightFits) {
                        val topTexture = FontType(leftRegion.left, leftRegion.top, leftRegion.right, leftRegion.top + bitmap.height)
                        val bottomTexture =
                            FontType(leftRegion.left, leftRegion.top + bitmap.height, leftRegion.right, leftRegion.bottom)

                        leftNode.left = TreeNode(OccupyingInfo(topTexture, true))
                        leftNode.right = TreeNode(OccupyingInfo(bottomTexture))
                        leftRegion = topTexture
                    }

                    val rightRegion = FontType(r.left + bitmap.width, r.top, r.right, r.bottom)
                    n.right = TreeNode(OccupyingInfo(rightRegion))
                    leftRegion
                } else {
                    var topRegion = FontType(r.left, r.top, r.right, r.top + bitmap.height)
                    val topNode = TreeNode(OccupyingInfo(topRegion, true))
                    n.left = topNode

                    if (!widthFits) {
                        val leftTexture = FontType(topRegion.left, topRegion.top, topRegion.left + bitmap.width, topRegion.bottom)
                        val rightTexture = FontType(topRegion.left + bitmap.width, topRegion.top, topRegion.right, topRegion.bottom)

                        topNode.left = TreeNode(OccupyingInfo(leftTexture, true))
                        topNode.right = TreeNode(OccupyingInfo(rightTexture))
                        topRegion = leftTexture
                    }

                    val bottomRegion = FontType(r.left, r.top + bitmap.height, r.right, r.bottom)
                    n.right = TreeNode(OccupyingInfo(bottomRegion))
                    topRegion
                }
                // sn is exactly bitmap-sized, so the setPixels below stays inside it.
                regionMap[name] = sn
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                atlas.setPixels(pixels, 0, bitmap.width, sn.left, sn.top, bitmap.width, bitmap.height)
                // Recycles the copy made by submitBitmap, never the caller's bitmap.
                bitmap.recycle()
            }
        }
    }

    fun saveAtlas(cachedBitmap: CompressedBitmap, regions: HashMap<String, FontType>) {
        // dumpDir is joined to the file name without a separator, so it must end with one; the
        // timestamp name is what loadAtlases parses back to judge age.
        var stamp = TimeUtil.toTimestamp(Calendar.getInstance())
        // A dump already written in the same timestamp unit keeps its file; the next unit is used.
        while (File("$dumpDir$stamp.$AtlasFileExtension").exists()) stamp++
        val filePath = "$dumpDir$stamp.$AtlasFileExtension"

        val f = File(filePath)
        f.parentFile?.mkdirs()

        FileOutputStream(f).use { fos ->
            ObjectOutputStream(fos).use { oos ->
                // Bitmap first, then regions; loadAtlases reads them back in the same order.
                oos.writeObject(cachedBitmap)
                oos.writeObject(regions)
            }
        }
    }

    /**
     * Walks dumpDir recursively and appends each valid dump to bitmaps at the next free index,
     * pointing all its names at that index; a later file overwrites earlier bitmapIndex entries
     * for the same name.
     */
    @Suppress("UNCHECKED_CAST")
    fun loadAtlases() {
        val refDir = File(dumpDir)

        val currentTime = TimeUtil.toTimestamp(Calendar.getInstance())

        refDir.walk().forEach f@{
            if (it.isDirectory) {
                return@f
            }

            // Dumps older than four weeks are discarded
            if (it.nameWithoutExtension.toLong() + 604800 * 4 < currentTime) {
                it.delete()
                return@f
            }

            var fis: FileInputStream? = null
            var ois: ObjectInputStream? = null
            var cachedBitmap: CompressedBitmap?
            var regions: HashMap<String, FontType>?

            try {
                fis = FileInputStream(it)
                ois = ObjectInputStream(fis)

                // A failed or wrongly typed read leaves null, so the file is deleted below instead
                // of ending the walk.
                cachedBitmap = ois.readObject() as? CompressedBitmap
                regions = try {
                    ois.readObject() as? HashMap<String, FontType>
                } catch (e: Throwable) {
                    null
                }
            } catch (e: Throwable) {
                cachedBitmap = null
                regions = null
            }

            ois?.close()
            fis?.close()

            // Only 512x512 dumps match the atlases built here; anything else is removed.
            if (cachedBitmap == null || regions == null || cachedBitmap.imgWidth != 512 || cachedBitmap.imgHeight != 512) {
                it.delete()
                return@f
            }

            synchronized(cacheLock) {
                val fileIndex = bitmaps.size

                bitmaps[fileIndex] = cachedBitmap

                for (regionEntry in regions) {
                    bitmapIndex[regionEntry.key] = Pair(fileIndex, regionEntry.value)
                }
            }
        }
    }

    /**
     * Returns a free node at least width x height, or a new 512x512 root after retiring the full
     * atlas, or null when memory is short.
     */
    fun allocateRegion(width: Int, height: Int): TreeNode<OccupyingInfo>? {
        if (!fresh) {
            val emptyBuffer = TreeSet(Comparator { r1: TreeNode<OccupyingInfo>, r2: TreeNode<OccupyingInfo> ->
                compareByPosition(
                    r1,
                    r2
                )
            })
            rootNode.root?.let {
                val stack = Stack<TreeNode<OccupyingInfo>>()
                stack.push(it)

                while (!stack.isEmpty()) {
                    val curNode = stack.pop()

                    val curValue = curNode.value
                    // Depth-first walk that only enters nodes big enough for the request: a free
                    // one is collected, an occupied one has its children pushed, and a too-small
                    // one ends that branch.
                    if (curValue.region.width() >= width && curValue.region.height() >= height) {
                        if (!curValue.occupied) {
                            emptyBuffer.add(curNode)
                        } else {
                            curNode.left?.let { left -> stack.push(left) }
                            curNode.right?.let { right -> stack.push(right) }
                        }
                    }
                }
            }
            if (emptyBuffer.isNotEmpty()) {
                return emptyBuffer.first()
            }

            // The current atlas is full: compress and cache it before starting a new one
            if (!atlas.isRecycled) {
                run compress@{
                    try {
                        // The compressed size is computed first so the memory check runs before
                        // the compressed copy is allocated.
                        val allocation = CompressedBitmap.compressedSize(atlas)

                        val memInfo = Debug.MemoryInfo()
                        Debug.getMemoryInfo(memInfo)

                        // PSS values are in kilobytes
                        val totalMemory = with(memInfo) { memInfo.totalPss } shl 10

                        // Not enough memory to compress; the atlas is left as it is
                        if (maxMemory - totalMemory < allocation + 32 * 1024) {
                            return@compress
                        }

                        val cachedBitmap = CompressedBitmap(atlas)

                        synchronized(cacheLock) {
                            // The new atlas takes index bitmaps.size, one past the last, while
                            // cacheLock is held.
                            val fileIndex = bitmaps.size

                            bitmaps.put(fileIndex, cachedBitmap)

                            for (regionEntry in regionMap) {
                                bitmapIndex.put(regionEntry.key, Pair(fileIndex, regionEntry.value))
                            }
                        }

                        // Written after indexing; an exception from here or from compression is
                        // swallowed.
                        saveAtlas(cachedBitmap, regionMap)
                    } catch (e: Throwable) {
                    }

                    // Recycled whether or not compression succeeded, freeing its pixels before a
                    // new atlas is allocated.
                    atlas.recycle()
                }
            }

            fresh = true
        }

        val memInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(memInfo)

        // PSS is in KiB, so shl 10 gives bytes, e.g. 200000 KiB becomes 204800000 bytes.
        val totalMemory = with(memInfo) { totalPss } shl 10

        // A 512x512 ARGB_8888 bitmap takes 512*512*4 = 1048576 bytes, so this asks for that plus
        // 32 KiB; otherwise no atlas is made.
        if (maxMemory - totalMemory < 1024 * 1024 + 32 * 1024) {
            return null
        }

        atlas = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        regionMap = HashMap()
        // The root covers the whole atlas and is returned unoccupied for placeBitmap to split;
        // fresh goes false so the next call searches the tree.
        return TreeNode<OccupyingInfo>(OccupyingInfo(FontType(0, 0, 512, 512))).let {
            rootNode.root = it
            fresh = false
            it
        }
    }

    /**
     * Recycled, non-ARGB_8888, wider or taller than 512, or already indexed bitmaps are dropped
     * without notice.
     */
    fun submitBitmap(bitmapId: String, bitmap: Bitmap) {
        if (bitmap.isRecycled) {
            return
        }

        if (bitmap.config != Bitmap.Config.ARGB_8888) {
            return
        }

        if (bitmap.width > 512 || bitmap.height > 512) {
            return
        }

        if (bitmapIndex.containsKey(bitmapId)) {
            return
        }

        // An immutable copy is queued because placeBitmap recycles what it receives and the caller
        // may change or recycle the original meanwhile.
        val bitmapCopy = bitmap.copy(bitmap.config, false)
        executor.execute {
            placeBitmap(bitmapId, bitmapCopy)
        }
    }

    /**
     * Gives (atlas index in bitmaps, rectangle) only once the bitmap's atlas has been compressed
     * or loaded; ids in the live atlas return null.
     */
    fun getEntry(bitmapId: String): Pair<Int, FontType>? {
        return bitmapIndex[bitmapId]
    }

    /**
     * Hash of the id joined with the size name, so one id at different sizes gets different keys;
     * as a String hashCode it can collide.
     */
    fun cacheKey(bitmapId: String, poiSize: KNPOISize): Int {
        return (bitmapId + poiSize.name).hashCode()
    }
}
