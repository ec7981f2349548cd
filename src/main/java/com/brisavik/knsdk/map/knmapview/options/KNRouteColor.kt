/*
 * The colours of a route line, as RGBA float arrays: for each traffic level, the route line, unknown
 * and blocked links and alternative routes, a day and a night colour, each with a fill and a border.
 */
package com.brisavik.knsdk.map.knmapview.options

/**
 * Each array is [r, g, b, a] with every channel between 0 and 1. Every default has alpha 1. Each
 * instance creates its own arrays, so editing one element in place changes only that instance.
 */
class KNRouteColor {
    /**
     * In every group, a border is never lighter than its fill in any channel. For example, heavy
     * day has a fill of 0.9 and a border of 0.6.
     */
    var heavyTrafficDay: FloatArray = floatArrayOf(0.9f, 0.22f, 0.21f, 1f)
    var heavyTrafficDayBorder: FloatArray = floatArrayOf(0.6f, 0.1f, 0.1f, 1f)
    /**
     * Each night colour is the day colour times 0.8, rounded to two places, with alpha kept at 1.
     * For example, heavy traffic gives 0.9→0.72, 0.22→0.18 and 0.21→0.17. Keep this ratio when
     * changing a day value.
     */
    var heavyTrafficNight: FloatArray = floatArrayOf(0.72f, 0.18f, 0.17f, 1f)
    var heavyTrafficNightBorder: FloatArray = floatArrayOf(0.48f, 0.08f, 0.08f, 1f)
    var congestedTrafficDay: FloatArray = floatArrayOf(1.0f, 0.54f, 0.0f, 1f)
    var congestedTrafficDayBorder: FloatArray = floatArrayOf(0.7f, 0.35f, 0.0f, 1f)
    var congestedTrafficNight: FloatArray = floatArrayOf(0.8f, 0.43f, 0.0f, 1f)
    var congestedTrafficNightBorder: FloatArray = floatArrayOf(0.56f, 0.28f, 0.0f, 1f)
    var lightTrafficDay: FloatArray = floatArrayOf(1.0f, 0.77f, 0.0f, 1f)
    var lightTrafficDayBorder: FloatArray = floatArrayOf(0.7f, 0.52f, 0.0f, 1f)
    var lightTrafficNight: FloatArray = floatArrayOf(0.8f, 0.62f, 0.0f, 1f)
    var lightTrafficNightBorder: FloatArray = floatArrayOf(0.56f, 0.42f, 0.0f, 1f)
    var smoothTrafficDay: FloatArray = floatArrayOf(0.18f, 0.5f, 0.93f, 1f)
    var smoothTrafficDayBorder: FloatArray = floatArrayOf(0.08f, 0.3f, 0.65f, 1f)
    var smoothTrafficNight: FloatArray = floatArrayOf(0.14f, 0.4f, 0.74f, 1f)
    var smoothTrafficNightBorder: FloatArray = floatArrayOf(0.06f, 0.24f, 0.52f, 1f)
    /**
     * The plain route-line colours, kept separate from the four traffic levels above.
     */
    var driveRouteLineDay: FloatArray = floatArrayOf(0.12f, 0.31f, 0.85f, 1f)
    var driveRouteLineDayBorder: FloatArray = floatArrayOf(0.06f, 0.18f, 0.55f, 1f)
    var driveRouteLineNight: FloatArray = floatArrayOf(0.1f, 0.25f, 0.68f, 1f)
    var driveRouteLineNightBorder: FloatArray = floatArrayOf(0.05f, 0.14f, 0.44f, 1f)
    /**
     * Unknown and blocked links use greys, with equal r, g and b, so they are told apart from the
     * traffic levels by brightness alone.
     */
    var unknownTrafficDay: FloatArray = floatArrayOf(0.62f, 0.62f, 0.62f, 1f)
    var unknownTrafficDayBorder: FloatArray = floatArrayOf(0.4f, 0.4f, 0.4f, 1f)
    var unknownTrafficNight: FloatArray = floatArrayOf(0.5f, 0.5f, 0.5f, 1f)
    var unknownTrafficNightBorder: FloatArray = floatArrayOf(0.32f, 0.32f, 0.32f, 1f)
    var blockedTrafficDay: FloatArray = floatArrayOf(0.26f, 0.26f, 0.26f, 1f)
    var blockedTrafficDayBorder: FloatArray = floatArrayOf(0.1f, 0.1f, 0.1f, 1f)
    var blockedTrafficNight: FloatArray = floatArrayOf(0.21f, 0.21f, 0.21f, 1f)
    var blockedTrafficNightBorder: FloatArray = floatArrayOf(0.08f, 0.08f, 0.08f, 1f)
    /**
     * Alternative routes use a muted grey-blue, under the same ×0.8 night rule. For example, the
     * day fill 0.69 becomes 0.55 at night.
     */
    var alternativeDay: FloatArray = floatArrayOf(0.69f, 0.75f, 0.77f, 1f)
    var alternativeDayBorder: FloatArray = floatArrayOf(0.47f, 0.56f, 0.61f, 1f)
    var alternativeNight: FloatArray = floatArrayOf(0.55f, 0.6f, 0.62f, 1f)
    var alternativeNightBorder: FloatArray = floatArrayOf(0.38f, 0.45f, 0.49f, 1f)
}
