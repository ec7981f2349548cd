package com.brisavik.knsdk.common.knnetworklinkmanager

/** Which links a fix was matched to: the road network or an indoor (parking) network. */
enum class KNNetworkLinkMatchingSource {
    KNNetworkLinkMatchingSource_Network,
    KNNetworkLinkMatchingSource_Indoor
}
