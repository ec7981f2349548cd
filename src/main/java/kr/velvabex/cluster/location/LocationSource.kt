/*
 * Abstracts where location fixes come from, together with the permission check they depend on.
 */
package kr.velvabex.cluster.location

import kotlinx.coroutines.flow.Flow

interface LocationSource {
    /** Cold flow of fixes. */
    fun fixes(): Flow<LocationFix>

    /** True once ACCESS_FINE_LOCATION is granted. */
    fun hasPermission(): Boolean
}
