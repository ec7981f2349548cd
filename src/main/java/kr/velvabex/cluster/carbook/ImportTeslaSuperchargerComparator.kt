/*
 * Sorts charging records newest first by comparing endedAtMs in reverse.
 */
package kr.velvabex.cluster.carbook

internal class ImportTeslaSuperchargerComparator : Comparator<ChargingRecord> {
    override fun compare(a: ChargingRecord, b: ChargingRecord) = compareValues(b.endedAtMs, a.endedAtMs)
}
