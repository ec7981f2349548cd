/*
 * One cached map file as the stores keep it: id, version, MD5 and the raw bytes.
 */
package com.brisavik.knsdk.storage

interface CacheRecord {
    var id: Int
    var version: Int
    var md5: String
    var data: ByteArray?
}
