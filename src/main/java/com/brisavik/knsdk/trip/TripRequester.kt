package com.brisavik.knsdk.trip

/** Asks the route server for trips; the start makes one for the SDK. */
class TripRequester
