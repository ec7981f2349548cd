package com.brisavik.knsdk.common.util

data class FloatPoint(var x: Float = 0f, var y: Float = 0f)
