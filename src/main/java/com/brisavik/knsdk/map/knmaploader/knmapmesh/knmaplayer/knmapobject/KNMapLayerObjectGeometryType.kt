/*
 * Converts the numeric geometry type codes found in map layer data into enum constants and sorts
 * each one into a broader GeometryLayerType category. fromId turns a raw code into a constant, and
 * layerType then picks its category by matching on that constant's id. Codes come in families
 * spaced ten apart (0, 10, 20, up to 60), with small offsets marking variants within a family.
 * Adding a constant means updating both fromId and layerType, or the new code reads back as
 * Unknown or falls into UNKNOWN.
 */
package com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.knmapobject

/**
 * id is the wire code: fromId maps it back to the constant, and layerType matches on it, so two
 * constants must never share an id.
 */
enum class KNMapLayerObjectGeometryType(val id: Int) {
    /**
     * Unknown is what fromId returns for every code it does not list, and layerType gives it
     * UNKNOWN through its else branch.
     */
    Unknown(-1),
    LineString(0),
    PrevLineString(1),
    CompressLineString(2),
    Polygon(10),
    PrevPolygon(11),
    CompressPolygon(12),
    CombinePolygon(13),
    CombinePrevPolygon(14),
    CombineCompressPolygon(15),
    BuildingPolygon(20),
    BuildingPrevPolygon(21),
    BuildingCompressPolygon(22),
    BuildingCombinePolygon(23),
    BuildingCombinePrevPolygon(24),
    BuildingCombineCompressPolygon(25),
    MultiPolygon(30),
    MultiPrevPolygon(31),
    MultiCompressPolygon(32),
    CombineMultiPolygon(33),
    CombineMultiPrevPolygon(34),
    CombineMultiCompressPolygon(35),
    BuildingMultiPolygon(40),
    BuildingMultiPrevPolygon(41),
    BuildingMultiCompressPolygon(42),
    BuildingCombineMultiPolygon(43),
    BuildingCombineMultiPrevPolygon(44),
    BuildingCombineMultiCompressPolygon(45),
    GroundSymbol(50),
    GroundCenterOfSymbol(51),
    AnchorGroundSymbol(52),
    AnchorGroundCenterOfSymbol(53),
    ParkingAreaPolygon(60),
    ParkingAreaBuildingPolygon(61);

    /**
     * The category is chosen by comparing id against each constant's id, so every constant must
     * appear in exactly one list. For example, PrevPolygon has id 11, matches the POLYGON list,
     * and yields POLYGON.
     */
    val layerType: com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType
        get() = when (id) {
            LineString.id,
            PrevLineString.id,
            CompressLineString.id ->
                com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType.LINE

            Polygon.id,
            PrevPolygon.id,
            CompressPolygon.id,
            CombinePolygon.id,
            CombinePrevPolygon.id,
            CombineCompressPolygon.id,
            MultiPolygon.id,
            MultiPrevPolygon.id,
            MultiCompressPolygon.id,
            CombineMultiPolygon.id,
            CombineMultiPrevPolygon.id,
            CombineMultiCompressPolygon.id ->
                com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType.POLYGON

            // Codes 60 and 61 both map to PARKING_AREA, so ParkingAreaBuildingPolygon is not put
            // in the BUILDING category despite its name.
            ParkingAreaPolygon.id,
            ParkingAreaBuildingPolygon.id ->
                com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType.PARKING_AREA

            BuildingPolygon.id,
            BuildingPrevPolygon.id,
            BuildingCompressPolygon.id,
            BuildingCombinePolygon.id,
            BuildingCombinePrevPolygon.id,
            BuildingCombineCompressPolygon.id,
            BuildingMultiPolygon.id,
            BuildingMultiPrevPolygon.id,
            BuildingMultiCompressPolygon.id,
            BuildingCombineMultiPolygon.id,
            BuildingCombineMultiPrevPolygon.id,
            BuildingCombineMultiCompressPolygon.id ->
                com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType.BUILDING

            // All four symbol codes from 50 to 53, including the anchor variants, share the
            // GROUND_SYMBOL category.
            GroundSymbol.id,
            GroundCenterOfSymbol.id,
            AnchorGroundSymbol.id,
            AnchorGroundCenterOfSymbol.id ->
                com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType.GROUND_SYMBOL

            else -> com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType.UNKNOWN
        }

    companion object {
        /**
         * Uses an explicit table rather than searching values(), and never throws. A code in a
         * gap, such as 3 or 16, or a negative code, returns Unknown. The input -1 also reaches
         * Unknown through else.
         */
        fun fromId(typeId: Int): KNMapLayerObjectGeometryType = when (typeId) {
            0 -> LineString
            1 -> PrevLineString
            2 -> CompressLineString
            10 -> Polygon
            11 -> PrevPolygon
            12 -> CompressPolygon
            13 -> CombinePolygon
            14 -> CombinePrevPolygon
            15 -> CombineCompressPolygon
            20 -> BuildingPolygon
            21 -> BuildingPrevPolygon
            22 -> BuildingCompressPolygon
            23 -> BuildingCombinePolygon
            24 -> BuildingCombinePrevPolygon
            25 -> BuildingCombineCompressPolygon
            30 -> MultiPolygon
            31 -> MultiPrevPolygon
            32 -> MultiCompressPolygon
            33 -> CombineMultiPolygon
            34 -> CombineMultiPrevPolygon
            35 -> CombineMultiCompressPolygon
            40 -> BuildingMultiPolygon
            41 -> BuildingMultiPrevPolygon
            42 -> BuildingMultiCompressPolygon
            43 -> BuildingCombineMultiPolygon
            44 -> BuildingCombineMultiPrevPolygon
            45 -> BuildingCombineMultiCompressPolygon
            50 -> GroundSymbol
            51 -> GroundCenterOfSymbol
            52 -> AnchorGroundSymbol
            53 -> AnchorGroundCenterOfSymbol
            60 -> ParkingAreaPolygon
            61 -> ParkingAreaBuildingPolygon
            else -> Unknown
        }
    }
}
