/*
 * One value the renderer hands between passes (label text, width, height).
 */
package com.brisavik.knsdk.holder

class ValueHolder<T>(var value: T)
