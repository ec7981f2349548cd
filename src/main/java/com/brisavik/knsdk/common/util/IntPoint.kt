package com.brisavik.knsdk.common.util

data class IntPoint(var x: Int = 0, var y: Int = 0)
