/*
 * Distinguishes the two kinds of parsed payment notification: toll and charging.
 */
package kr.velvabex.cluster.carbook

enum class ParsedPaymentKind { TOLL, CHARGING }
