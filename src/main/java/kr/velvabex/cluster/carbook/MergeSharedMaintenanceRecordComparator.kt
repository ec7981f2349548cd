/*
 * Sorts maintenance records newest first by comparing dateEpochMs in reverse order.
 */
package kr.velvabex.cluster.carbook

internal class MergeSharedMaintenanceRecordComparator : Comparator<MaintenanceRecord> {
    override fun compare(a: MaintenanceRecord, b: MaintenanceRecord) = compareValues(b.dateEpochMs, a.dateEpochMs)
}
