package com.brisavik.knsdk.search

/** The SDK's POI search, made behind the certification. */
class PoiSearchManager
