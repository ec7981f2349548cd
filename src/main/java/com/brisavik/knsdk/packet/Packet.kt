package com.brisavik.knsdk.packet

/** One answer of the SDK's binary protocol: its raw bytes. */
class Packet(val bytes: ByteArray?)
