/*
 * Sorts expense records newest first by comparing dateEpochMs in reverse.
 */
package kr.velvabex.cluster.carbook

internal class AddMaintenanceExpenseComparator : Comparator<ExpenseRecord> {
    override fun compare(a: ExpenseRecord, b: ExpenseRecord) = compareValues(b.dateEpochMs, a.dateEpochMs)
}
