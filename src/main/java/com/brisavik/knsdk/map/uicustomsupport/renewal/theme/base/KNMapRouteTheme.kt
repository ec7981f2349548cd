/*
 * Holds the colours and widths used to draw a route line and its border stroke, and keeps a table
 * of converted GL colour codes (GLToColor) in step with them. Callers change widths, colour groups
 * or visibility through property setters; each setter stores the value, updates the matching
 * GLToColor arrays and, once a KNRouteThemeStateObserver is attached, reports the theme id and the
 * group that changed. Colour entities report edits to a single colour through a private
 * KNColorEntityStateObserver, which rewrites only the affected GLToColor slot. The companion
 * builds preset day, night, drive and traffic themes from the hex strings in BaseColor.
 */
package com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base

import android.graphics.Color
import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.converter.KNRouteColorToGLCode
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.entity.KNAlterRouteInfo
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.entity.KNRouteColors
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.entity.idl.KNColorEntityStateObserver

/**
 * The primary constructor builds default colour entities and fills glColorInfo from them in the
 * init block. Every later change leaves through the attached observer and is tagged with id.
 */
class KNMapRouteTheme()
{
    // 내부 프로그램에서만 사용
    internal var isDummy : Boolean = false
    /**
     * Set by the companion factories: true for driveNight and trafficNight, false for the day
     * presets. Nothing in this class branches on it.
     */
    internal var isNight : Boolean = false
    // theme 을 사용하는 id 정보
    val id : Int = System.identityHashCode(this)
    // 색상 변경 시 완료 알림
    private val entityStateObserver = object : KNColorEntityStateObserver {
        // Receives a change to one colour from one of this theme's entities. Callbacks stamped
        // with another theme's id return at once.
        override fun update( themeId : Int , type : Int, colorInt: Int) {
            if(themeId != this@KNMapRouteTheme.id) return
            // The ARGB int is converted once here, so findColorArray later returns the stored
            // array without converting again.
            val code = KNRouteColorToGLCode.glToCode( colorInt )
            // type is a GLToColor slot constant, not a traffic code. For example, type 5
            // (HEAVY_STROKE) replaces only trafficJamHeavyStroke. BLANK and BLANK_STROKE, like any
            // unlisted value, fall to else and change nothing.
            when(type) {
                GLToColor.NORMAL -> { glColorInfo.normalLine = code }
                GLToColor.NORMAL_STROKE -> { glColorInfo.normalStroke = code }
                GLToColor.MODERATE -> { glColorInfo.trafficJamModerateLine = code }
                GLToColor.MODERATE_STROKE -> { glColorInfo.trafficJamModerateStroke = code }
                GLToColor.HEAVY -> { glColorInfo.trafficJamHeavyLine = code }
                GLToColor.HEAVY_STROKE -> { glColorInfo.trafficJamHeavyStroke = code }
                GLToColor.VERY_HEAVY -> { glColorInfo.trafficJamVeryHeavyLine = code }
                GLToColor.VERY_HEAVY_STROKE -> { glColorInfo.trafficJamVeryHeavyStroke = code }
                GLToColor.UNKNOWN -> { glColorInfo.unknownLine = code }
                GLToColor.UNKNOWN_STROKE -> { glColorInfo.unknownStroke = code }
                GLToColor.BLOCKED -> { glColorInfo.blockedLine = code }
                GLToColor.BLOCKED_STROKE -> { glColorInfo.blockedStroke = code }
                GLToColor.ALTER -> { glColorInfo.alterLine = code }
                GLToColor.ALTER_STROKE -> { glColorInfo.alterStroke = code }
                else->{}
            }
        }
    }
    // 데이터 변경 정보를 다시 그려야 할 screen 에 반영하기 위한 처리 함수 등록을 위한 참조 - 객체 연결 시 등록할 객체
    internal var onKNRouteThemeStateObserver : KNRouteThemeStateObserver? = null
        set( it ) {
            // Passes the observer down to the three current entities so they can report changes
            // straight to the screen. Entities assigned later receive it from their own setters.
            field = it
            lineColors.knRouteThemeStateObserver = field
            strokeColors.knRouteThemeStateObserver = field
            alterRouteInfo.knRouteThemeStateObserver = field
        }
    /**
     * Runs after the primary constructor and all initializers, so every assignment goes through
     * its setter: the colour setters recompute glColorInfo and bind the entities to this theme's
     * id. The observer is still null here, so no notification fires. The widths default to -1f,
     * the same as the property defaults, so leaving them out triggers no size update.
     */
    constructor(
        lineWidth: Float = -1f,
        strokeWidth: Float = -1f,
        lineColors: KNRouteColors,
        strokeColors: KNRouteColors,
        alterRouteInfo: KNAlterRouteInfo,
    ) : this()
    {
        this.strokeWidth = strokeWidth
        this.lineWidth = lineWidth
        this.alterRouteInfo = alterRouteInfo
        this.strokeColors = strokeColors
        this.lineColors = lineColors
    }
    /**
     * Preset colours as six-digit hex strings without the leading '#'. parseColor adds the '#' and
     * passes the string to android.graphics.Color.parseColor, which throws
     * IllegalArgumentException for text it cannot parse.
     */
    object BaseColor
    {
        internal fun parseColor( color : String) : Int = Color.parseColor( "#" + color )
        // drive day base color
        const val DRIVE_ROUTE_LINE_DAY = "4088ea"
        const val DRIVE_ROUTE_LINE_DAY_BORDER = "2459a0"

        // drive night base color
        const val DRIVE_ROUTE_LINE_NIGHT = "5699f3"
        const val DRIVE_ROUTE_LINE_NIGHT_BORDER = "23487a"

        // traffic low base color
        const val TRAFFIC_JAM_LOW_DAY = "4088ea"
        const val TRAFFIC_JAM_LOW_DAY_BORDER = "2459a0"

        const val TRAFFIC_JAM_LOW_NIGHT = "5699f3"
        const val TRAFFIC_JAM_LOW_NIGHT_BORDER = "23487a"

        // traffic moderate base color
        const val TRAFFIC_JAM_MODERATE_DAY = "ffdc25"
        const val TRAFFIC_JAM_MODERATE_DAY_BORDER = "7e6908"

        const val TRAFFIC_JAM_MODERATE_NIGHT = "f5e93b"
        const val TRAFFIC_JAM_MODERATE_NIGHT_BORDER = "847f18"

        // traffic high base color
        const val TRAFFIC_JAM_HIGH_DAY = "e27930"
        const val TRAFFIC_JAM_HIGH_DAY_BORDER = "82471e"

        const val TRAFFIC_JAM_HIGH_NIGHT = "e25b25"
        const val TRAFFIC_JAM_HIGH_NIGHT_BORDER = "602e1b"

        // traffic very high base color
        const val TRAFFIC_JAM_VERY_HIGH_DAY = "db3c3c"
        const val TRAFFIC_JAM_VERY_HIGH_DAY_BORDER = "8f1f1f"

        const val TRAFFIC_JAM_VERY_HIGH_NIGHT = "e03838"
        const val TRAFFIC_JAM_VERY_HIGH_NIGHT_BORDER = "5b1c1c"

        // traffic unknown base color
        const val TRAFFIC_JAM_UNKNOWN_DAY = "c4c8ce"
        const val TRAFFIC_JAM_UNKNOWN_DAY_BORDER = "75787d"

        const val TRAFFIC_JAM_UNKNOWN_NIGHT = "d8d8d8"
        const val TRAFFIC_JAM_UNKNOWN_NIGHT_BORDER = "565656"

        // alternative route base color
        const val ALTERNATIVE_ROUTE_DAY = "7d7e92"
        const val ALTERNATIVE_ROUTE_DAY_BORDER = "54545c"

        const val ALTERNATIVE_ROUTE_NIGHT = "455782"
        const val ALTERNATIVE_ROUTE_NIGHT_BORDER = "6c80af"

        // forbidden road  base color
        const val FORBIDDEN_ROAD_DAY = "c4c8ce"
        const val FORBIDDEN_ROAD_DAY_BORDER = "75787d"

        const val FORBIDDEN_ROAD_NIGHT = "d8d8d8"
        const val FORBIDDEN_ROAD_NIGHT_BORDER = "565656"
    }
    // 설정 가능한 color 정의를 위한 객체
    internal var glColorInfo = GLToColor()
    /**
     * Both width setters skip a value equal to the current one, so reassigning the same width
     * sends no routeSizeUpdate. Any other value, including a negative one, is stored and reported.
     */
    var strokeWidth : Float = -1f
        set(it)
        {
            if( field == it ) return
            field = it
            // Both widths report through the same routeSizeUpdate call with true, so the observer
            // is not told which width changed.
            onKNRouteThemeStateObserver?.routeSizeUpdate( id , true )
        }
    var lineWidth : Float = -1f
        set(it)
        {
            if(field == it) return
            field = it
            onKNRouteThemeStateObserver?.routeSizeUpdate( id , true )
        }
    /**
     * This initializer runs while onKNRouteThemeStateObserver is still null, so the default entity
     * has no screen observer until one is attached.
     */
    var lineColors : KNRouteColors = KNRouteColors( id , false ). apply {
        knEntityObserver = entityStateObserver
        knRouteThemeStateObserver = onKNRouteThemeStateObserver
    }
        set(it)
        {
            // Stamps the new entity with this theme's id and forces isStroke to false. An entity
            // taken from another theme, or from the stroke slot, therefore reports as this theme's
            // line group from now on.
            field = it
            field.themeId = id
            field.isStroke = false
            field.knEntityObserver = entityStateObserver
            field.knRouteThemeStateObserver = onKNRouteThemeStateObserver
            // The arrays are recomputed before colorGroupUpdate, so a listener that calls
            // findColorArray during the callback sees the new codes. Group 0 means the line
            // colours.
            glColorInfo.glTrafficLineColorUpdate(it)
            // line color group
            onKNRouteThemeStateObserver?.colorGroupUpdate( id , 0 )
        }
    var strokeColors : KNRouteColors = KNRouteColors( id , true ).apply {
        knEntityObserver = entityStateObserver
        knRouteThemeStateObserver = onKNRouteThemeStateObserver
    }
        set(it)
        {
            // Same sequence as the lineColors setter, but isStroke is forced to true, only the
            // stroke arrays are recomputed, and group 1 is reported.
            field = it
            field.themeId = id
            field.isStroke = true
            field.knEntityObserver = entityStateObserver
            field.knRouteThemeStateObserver = onKNRouteThemeStateObserver
            glColorInfo.glTrafficStrokeColorUpdate(it)
            // stroke color group
            onKNRouteThemeStateObserver?.colorGroupUpdate( id , 1 )
        }
    var alterRouteInfo : KNAlterRouteInfo = KNAlterRouteInfo( id ).apply {
        this.knEntityObserver = entityStateObserver
        knRouteThemeStateObserver = onKNRouteThemeStateObserver
    }
        set(it)
        {
            // No isStroke flag here: a single entity carries both lineColor and strokeColor.
            // glAlterColorUpdate refreshes alterLine and alterStroke together, and group 2 is
            // reported.
            field = it
            it.themeId = id
            field.knEntityObserver = entityStateObserver
            field.knRouteThemeStateObserver = onKNRouteThemeStateObserver
            glColorInfo.glAlterColorUpdate(it)
            // alter color group
            onKNRouteThemeStateObserver?.colorGroupUpdate( id , 2 )
        }
    @Deprecated( message = "routePropStateChangeListener의 onChangeVisible에서 처리 필요")
    internal var isVisibleRoute : Boolean = true
        set(it)
        {
            // Notifies only on a real change, passing the theme id and the new value.
            // isVisibleRGArrow below follows the same rule.
            if (field == it) return
            field = it
            onKNRouteThemeStateObserver?.isRouteVisibleChange(id, field)
        }
    @Deprecated( message = "routePropStateChangeListener의 onChangeVisibleRGArrow에서 처리 필요")
    internal var isVisibleRGArrow : Boolean = true
        set(it)
        {
            if (field == it) return
            field = it
            onKNRouteThemeStateObserver?.isRgArrowVisibleChange(id, field)
        }
    /**
     * Must stay below the property declarations. Kotlin runs initializers in text order, so
     * placing this block earlier would read lineColors, strokeColors and alterRouteInfo before
     * they are assigned.
     */
    init
    {
        glColorInfo.init( lineColors , strokeColors, alterRouteInfo )
    }
    /**
     * Two themes are equal when their converted colour codes match; widths, visibility, isNight
     * and id play no part. A non-theme argument makes the safe cast yield null, and null compared
     * with glColorInfo gives false.
     */
    override fun equals(other: Any?): Boolean = (other as? KNMapRouteTheme)?.glColorInfo == glColorInfo
    /**
     * 계산된 정적 타입의 line , stroke , alter color 정의에 대한 GL 코드 정의
     */
    class GLToColor
    {
        // Every colour slot starts as an empty array until init or an update method fills it. Only
        // blank starts with three zeros.
        var trafficJamVeryHeavyLine = floatArrayOf()
        var trafficJamHeavyLine = floatArrayOf()
        var trafficJamModerateLine = floatArrayOf()
        var normalLine = floatArrayOf()
        var unknownLine = floatArrayOf()
        var blockedLine = floatArrayOf()
        var trafficJamVeryHeavyStroke = floatArrayOf()
        var trafficJamHeavyStroke = floatArrayOf()
        var trafficJamModerateStroke = floatArrayOf()
        var normalStroke = floatArrayOf()
        var unknownStroke = floatArrayOf()
        var blockedStroke = floatArrayOf()
        var alterLine = floatArrayOf()
        var alterStroke = floatArrayOf()
        // Returned for traffic code -1. Every update method resets it to glToCode(0), the code for
        // a zero colour int.
        var blank = floatArrayOf( 0f , 0f , 0f )
        companion object {
            // trafficType : -1 blank, 0 unknown, 1 very heavy, 2 heavy, 3 moderate, 4 normal, 5 blocked
            fun matchedType( trafficType : Int , isStroke : Boolean ) : Int
            {
                return when( trafficType ) {
                    -1 -> { if(isStroke) GLToColor.BLANK_STROKE else GLToColor.BLANK }
                    0 -> { if(isStroke) GLToColor.UNKNOWN_STROKE else GLToColor.UNKNOWN }
                    1 -> { if(isStroke) GLToColor.VERY_HEAVY_STROKE else GLToColor.VERY_HEAVY }
                    2 -> { if(isStroke) GLToColor.HEAVY_STROKE else GLToColor.HEAVY }
                    3 -> { if(isStroke) GLToColor.MODERATE_STROKE else GLToColor.MODERATE }
                    4 -> { if(isStroke) GLToColor.NORMAL_STROKE else GLToColor.NORMAL }
                    5 -> { if(isStroke) GLToColor.BLOCKED_STROKE else GLToColor.BLOCKED }
                    else -> { if(isStroke) GLToColor.ALTER_STROKE else GLToColor.ALTER }
                }
            }
            // Reverse lookup: returns the slot of the first line array whose first three
            // components equal the given array. It tests normal, moderate, heavy, very heavy,
            // unknown, blocked and then alter, and never compares stroke arrays. An array of a
            // different length never matches, and neither does an empty one, because its flags
            // stay false.
            fun findGlColorToType( floatArray: FloatArray , glToColor: GLToColor): Int {
                var same = booleanArrayOf( false , false , false )
                if( floatArray.size == glToColor.normalLine.size )
                {
                    for ( i in floatArray.indices ) same[ i ] = glToColor.normalLine[ i ] == floatArray[ i ]
                    // Order decides ties. In a driveDay theme, where all six line colours are the
                    // same, any of those colours returns NORMAL.
                    if( same[0] && same[1] && same[2] ) return GLToColor.NORMAL
                }
                // The flags are reset between candidates so a partial match from the previous
                // comparison cannot carry over.
                same[0] = false ; same[1] = false ; same[2] = false
                if( floatArray.size == glToColor.trafficJamModerateLine.size )
                {
                    for ( i in floatArray.indices ) same[ i ] = glToColor.trafficJamModerateLine[ i ] == floatArray[ i ]
                    if( same[0] && same[1] && same[2] ) return GLToColor.MODERATE
                }
                same[0] = false ; same[1] = false ; same[2] = false
                if( floatArray.size == glToColor.trafficJamHeavyLine.size )
                {
                    for ( i in floatArray.indices ) same[ i ] = glToColor.trafficJamHeavyLine[ i ] == floatArray[ i ]
                    if( same[0] && same[1] && same[2] ) return GLToColor.HEAVY
                }
                same[0] = false ; same[1] = false ; same[2] = false
                if( floatArray.size == glToColor.trafficJamVeryHeavyLine.size )
                {
                    for ( i in floatArray.indices ) same[ i ] = glToColor.trafficJamVeryHeavyLine[ i ] == floatArray[ i ]
                    if( same[0] && same[1] && same[2] ) return GLToColor.VERY_HEAVY
                }
                same[0] = false ; same[1] = false ; same[2] = false
                if( floatArray.size == glToColor.unknownLine.size )
                {
                    for ( i in floatArray.indices ) same[ i ] = glToColor.unknownLine[ i ] == floatArray[ i ]
                    if( same[0] && same[1] && same[2] ) return GLToColor.UNKNOWN
                }
                same[0] = false ; same[1] = false ; same[2] = false
                if( floatArray.size == glToColor.blockedLine.size )
                {
                    for ( i in floatArray.indices ) same[ i ] = glToColor.blockedLine[ i ] == floatArray[ i ]
                    if( same[0] && same[1] && same[2] ) return GLToColor.BLOCKED
                }
                same[0] = false ; same[1] = false ; same[2] = false
                if( floatArray.size == glToColor.alterLine.size )
                {
                    for ( i in floatArray.indices ) same[ i ] = glToColor.alterLine[ i ] == floatArray[ i ]
                    if( same[0] && same[1] && same[2] ) return GLToColor.ALTER
                }
                // UNKNOWN is both the result for the unknown line itself and the result when
                // nothing matched.
                return GLToColor.UNKNOWN
            }
            // Slot ids used by findColorArray, the entity observer and matchedType. They are plain
            // vals, not const, and are a different numbering from the traffic codes that
            // matchedType accepts.
            val NORMAL = 0 // 정상
            val NORMAL_STROKE = 1 // 정상 stroke
            val MODERATE = 2 // 서행
            val MODERATE_STROKE = 3 // 서행 stroke
            val HEAVY = 4 // 지체
            val HEAVY_STROKE = 5 // 지체 stroke
            val VERY_HEAVY = 6 // 정체
            val VERY_HEAVY_STROKE = 7 // 정체 stroke
            val UNKNOWN = 8 // 미지정
            val UNKNOWN_STROKE = 9 // 미지정 stroke
            val BLOCKED = 10 // 차단
            val BLOCKED_STROKE = 11 // 차단 stroke
            val ALTER = 12 // 대체 경로
            val ALTER_STROKE = 13 // 대체 경로 stroke
            val BLANK = 14 // blank
            val BLANK_STROKE = 15 // blank stroke
        }
        // Fills all three groups at once. The theme calls it from its init block, after the
        // default entities exist.
        internal fun init( line : KNRouteColors , stroke : KNRouteColors , alterRouteInfo: KNAlterRouteInfo )
        {
            glTrafficLineColorUpdate(line)
            glTrafficStrokeColorUpdate(stroke)
            glAlterColorUpdate( alterRouteInfo )
        }
        // With isMatched true, type is a traffic code converted through matchedType; with false,
        // it must already be a slot constant and isStroke is ignored. For example, (3, false)
        // gives trafficJamModerateLine, while (3, false, false) reads slot 3,
        // trafficJamModerateStroke. Slots that are not listed return alterLine.
        fun findColorArray(type: Int, isStroke: Boolean, isMatched: Boolean = true ): FloatArray {
            var convertTypeNumber = if( isMatched ) matchedType( type , isStroke ) else type
            return when (convertTypeNumber) {
                NORMAL -> normalLine
                NORMAL_STROKE -> normalStroke
                MODERATE -> trafficJamModerateLine
                MODERATE_STROKE -> trafficJamModerateStroke
                HEAVY -> trafficJamHeavyLine
                HEAVY_STROKE -> trafficJamHeavyStroke
                VERY_HEAVY -> trafficJamVeryHeavyLine
                VERY_HEAVY_STROKE-> trafficJamVeryHeavyStroke
                UNKNOWN -> unknownLine
                UNKNOWN_STROKE -> unknownStroke
                BLOCKED-> blockedLine
                BLOCKED_STROKE-> blockedStroke
                ALTER -> alterLine
                ALTER_STROKE -> alterStroke
                // Both blank slots return the same array, so the line and the stroke of a blank
                // segment get the same code.
                BLANK , BLANK_STROKE -> blank
                else -> alterLine
            }
        }
        // alter 정보 update
        fun glAlterColorUpdate( color : KNAlterRouteInfo )
        {
            alterLine = KNRouteColorToGLCode.glToCode(color.lineColor)
            alterStroke = KNRouteColorToGLCode.glToCode(color.strokeColor)
            //blank 정보 update
            blank = KNRouteColorToGLCode.glToCode(0)

        }
        // 일반 선 정보 update
        fun glTrafficLineColorUpdate( colors : KNRouteColors )
        {
            trafficJamVeryHeavyLine = KNRouteColorToGLCode.glToCode( colors.trafficJamVeryHeavy )
            trafficJamHeavyLine = KNRouteColorToGLCode.glToCode( colors.trafficJamHeavy )
            trafficJamModerateLine = KNRouteColorToGLCode.glToCode( colors.trafficJamModerate )
            normalLine = KNRouteColorToGLCode.glToCode( colors.normal )
            unknownLine = KNRouteColorToGLCode.glToCode( colors.unknown )
            blockedLine = KNRouteColorToGLCode.glToCode( colors.blocked )
            //blank 정보 update
            blank = KNRouteColorToGLCode.glToCode(0)
        }
        // 테두리 선 정보 update
        fun glTrafficStrokeColorUpdate( colors: KNRouteColors )
        {
            trafficJamVeryHeavyStroke = KNRouteColorToGLCode.glToCode( colors.trafficJamVeryHeavy )
            trafficJamHeavyStroke = KNRouteColorToGLCode.glToCode( colors.trafficJamHeavy )
            trafficJamModerateStroke = KNRouteColorToGLCode.glToCode( colors.trafficJamModerate )
            normalStroke = KNRouteColorToGLCode.glToCode( colors.normal )
            unknownStroke = KNRouteColorToGLCode.glToCode( colors.unknown )
            blockedStroke = KNRouteColorToGLCode.glToCode( colors.blocked )
            //blank 정보 update
            blank = KNRouteColorToGLCode.glToCode(0)
        }
        // 값 변경을 위한 정보 비교가 필요함
        override fun equals(other: Any?): Boolean
        {
            var isEqual = false
            val another = other as? GLToColor
            if( another != null ) isEqual = true
            // 색상 정보를 비교해야 함
            for( i in another?.normalLine.orEmpty().indices ) { if( normalLine[i] != another?.normalLine[i] ) isEqual = false }
            if( isEqual ) for( i in another?.normalStroke.orEmpty().indices ) { if( normalStroke[i] != another?.normalStroke[i] ) isEqual = false }
            if( isEqual ) for( i in another?.trafficJamModerateLine.orEmpty().indices ) { if( trafficJamModerateLine[i] != another?.trafficJamModerateLine[i] ) isEqual = false }
            if( isEqual ) for( i in another?.trafficJamModerateStroke.orEmpty().indices ) { if( trafficJamModerateStroke[i] != another?.trafficJamModerateStroke[i] ) isEqual = false }
            if( isEqual ) for( i in another?.trafficJamHeavyLine.orEmpty().indices ) { if( trafficJamHeavyLine[i] != another?.trafficJamHeavyLine[i] ) isEqual = false }
            if( isEqual ) for( i in another?.trafficJamHeavyStroke.orEmpty().indices ) { if( trafficJamHeavyStroke[i] != another?.trafficJamHeavyStroke[i] ) isEqual = false }
            if( isEqual ) for( i in another?.trafficJamVeryHeavyLine.orEmpty().indices ) { if( trafficJamVeryHeavyLine[i] != another?.trafficJamVeryHeavyLine[i] ) isEqual = false }
            if( isEqual ) for( i in another?.trafficJamVeryHeavyStroke.orEmpty().indices ) { if( trafficJamVeryHeavyStroke[i] != another?.trafficJamVeryHeavyStroke[i] ) isEqual = false }
            if( isEqual ) for( i in another?.unknownLine.orEmpty().indices ) { if( unknownLine[i] != another?.unknownLine[i] ) isEqual = false }
            if( isEqual ) for( i in another?.unknownStroke.orEmpty().indices ) { if( unknownStroke[i] != another?.unknownStroke[i] ) isEqual = false }
            if( isEqual ) for( i in another?.blockedLine.orEmpty().indices ) { if( blockedLine[i] != another?.blockedLine[i] ) isEqual = false }
            if( isEqual ) for( i in another?.blockedStroke.orEmpty().indices ) { if( blockedStroke[i] != another?.blockedStroke[i] ) isEqual = false }
            if( isEqual ) for( i in another?.alterLine.orEmpty().indices ) { if( alterLine[i] != another?.alterLine[i] ) isEqual = false }
            if( isEqual ) for( i in another?.alterStroke.orEmpty().indices ) { if( alterStroke[i] != another?.alterStroke[i] ) isEqual = false }
            return isEqual
        }
        override fun hashCode(): Int = listOf(
            normalLine, normalStroke, trafficJamModerateLine, trafficJamModerateStroke,
            trafficJamHeavyLine, trafficJamHeavyStroke, trafficJamVeryHeavyLine, trafficJamVeryHeavyStroke,
            unknownLine, unknownStroke, blockedLine, blockedStroke, alterLine, alterStroke
        ).fold( 17 ) { acc, arr -> 31 * acc + arr.contentHashCode() }
    }
    companion object
    {
        // Every line category gets the same drive colour and every stroke category the same border
        // colour, so traffic state does not change how the route looks. alterRouteInfo is not
        // assigned and keeps the default entity from its initializer. No observer is attached yet,
        // so the setters only recompute glColorInfo.
        fun driveDay() : KNMapRouteTheme
        {
            val theme = KNMapRouteTheme()
            theme.isNight = false
            // Built with the no-argument constructor; the lineColors setter then overwrites its
            // themeId and isStroke.
            val lineColor = KNRouteColors().apply {
                trafficJamVeryHeavy =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_DAY)
                trafficJamHeavy =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_DAY)
                trafficJamModerate =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_DAY)
                normal =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_DAY)
                unknown =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_DAY)
                blocked =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_DAY)
            }
            theme.lineColors = lineColor
            val strokeColor = KNRouteColors().apply {
                trafficJamVeryHeavy =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_DAY_BORDER)
                trafficJamHeavy =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_DAY_BORDER)
                trafficJamModerate =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_DAY_BORDER)
                normal =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_DAY_BORDER)
                unknown =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_DAY_BORDER)
                blocked =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_DAY_BORDER)
            }
            theme.strokeColors = strokeColor
            return theme
        }
        // Uses the same single-colour scheme with the night strings, and also replaces
        // alterRouteInfo with the night alternative-route colours.
        fun driveNight() : KNMapRouteTheme
        {
            val theme = KNMapRouteTheme()
            theme.isNight = true
            val lineColor = KNRouteColors().apply {
                trafficJamVeryHeavy =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_NIGHT)
                trafficJamHeavy =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_NIGHT)
                trafficJamModerate =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_NIGHT)
                normal =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_NIGHT)
                unknown =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_NIGHT)
                blocked =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_NIGHT)
            }
            theme.lineColors = lineColor
            val strokeColor = KNRouteColors().apply {
                trafficJamVeryHeavy =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_NIGHT_BORDER)
                trafficJamHeavy =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_NIGHT_BORDER)
                trafficJamModerate =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_NIGHT_BORDER)
                normal =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_NIGHT_BORDER)
                unknown =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_NIGHT_BORDER)
                blocked =  BaseColor.parseColor( BaseColor.DRIVE_ROUTE_LINE_NIGHT_BORDER)
            }
            theme.strokeColors = strokeColor
            val alterRouteInfo = KNAlterRouteInfo().apply {
                this.lineColor =  BaseColor.parseColor( BaseColor.ALTERNATIVE_ROUTE_NIGHT)
                this.strokeColor = BaseColor.parseColor( BaseColor.ALTERNATIVE_ROUTE_NIGHT_BORDER )
            }
            theme.alterRouteInfo = alterRouteInfo
            return theme
        }
        // The line colours come from a new KNRouteColors with no overrides, so they are whatever
        // that type sets by default. Only the strokes use the day traffic border strings, and
        // alterRouteInfo keeps its default.
        fun trafficDay() : KNMapRouteTheme
        {
            val theme = KNMapRouteTheme()
            theme.isNight = false
            val lineColor = KNRouteColors()
            theme.lineColors = lineColor
            val strokeColor = KNRouteColors().apply {
                trafficJamVeryHeavy =  BaseColor.parseColor( BaseColor.TRAFFIC_JAM_VERY_HIGH_DAY_BORDER)
                trafficJamHeavy =  BaseColor.parseColor( BaseColor.TRAFFIC_JAM_HIGH_DAY_BORDER)
                trafficJamModerate =  BaseColor.parseColor( BaseColor.TRAFFIC_JAM_MODERATE_DAY_BORDER)
                normal =  BaseColor.parseColor( BaseColor.TRAFFIC_JAM_LOW_DAY_BORDER)
                unknown =  BaseColor.parseColor( BaseColor.TRAFFIC_JAM_UNKNOWN_DAY_BORDER)
                blocked =  BaseColor.parseColor( BaseColor.FORBIDDEN_ROAD_DAY_BORDER)
            }
            theme.strokeColors = strokeColor
            return theme
        }
        // Each traffic category gets its own night colour. The blocked line uses the unknown-night
        // string, while the blocked stroke uses the forbidden-road night border, which holds the
        // same value as the unknown border.
        fun trafficNight() : KNMapRouteTheme
        {
            val theme = KNMapRouteTheme()
            theme.isNight = true
            val lineColor = KNRouteColors().apply {
                trafficJamVeryHeavy =  BaseColor.parseColor( BaseColor.TRAFFIC_JAM_VERY_HIGH_NIGHT )
                trafficJamHeavy =  BaseColor.parseColor( BaseColor.TRAFFIC_JAM_HIGH_NIGHT )
                trafficJamModerate =  BaseColor.parseColor( BaseColor.TRAFFIC_JAM_MODERATE_NIGHT)
                normal =  BaseColor.parseColor( BaseColor.TRAFFIC_JAM_LOW_NIGHT )
                unknown =  BaseColor.parseColor( BaseColor.TRAFFIC_JAM_UNKNOWN_NIGHT )
                blocked =  BaseColor.parseColor( BaseColor.TRAFFIC_JAM_UNKNOWN_NIGHT )
            }
            theme.lineColors = lineColor
            val strokeColor = KNRouteColors().apply {
                trafficJamVeryHeavy =  BaseColor.parseColor( BaseColor.TRAFFIC_JAM_VERY_HIGH_NIGHT_BORDER)
                trafficJamHeavy =  BaseColor.parseColor( BaseColor.TRAFFIC_JAM_HIGH_NIGHT_BORDER)
                trafficJamModerate =  BaseColor.parseColor( BaseColor.TRAFFIC_JAM_MODERATE_NIGHT_BORDER)
                normal =  BaseColor.parseColor( BaseColor.TRAFFIC_JAM_LOW_NIGHT_BORDER)
                unknown =  BaseColor.parseColor( BaseColor.TRAFFIC_JAM_UNKNOWN_NIGHT_BORDER)
                blocked =  BaseColor.parseColor( BaseColor.FORBIDDEN_ROAD_NIGHT_BORDER)
            }
            theme.strokeColors = strokeColor
            val alterRouteInfo = KNAlterRouteInfo().apply {
                this.lineColor =  BaseColor.parseColor( BaseColor.ALTERNATIVE_ROUTE_NIGHT)
                this.strokeColor = BaseColor.parseColor( BaseColor.ALTERNATIVE_ROUTE_NIGHT_BORDER )
            }
            theme.alterRouteInfo = alterRouteInfo
            return theme
        }
    }
    override fun hashCode(): Int {
        return glColorInfo.hashCode()
    }
}
