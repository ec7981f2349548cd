/*
 * Stand-in for the location library's gateway client, which is its licence service (not rebuilt):
 * authenticate always refuses with a GatewayException, so the library's manager stays
 * unauthorised (checkAuthPos and checkAuthPhysical false). It holds no keys and moves no data,
 * so the upload and download counters stay 0.
 */
package com.brisavik.location.library.datalayer.datasource.remote.impl

import com.brisavik.location.library.api.KMAuth
import com.brisavik.location.library.datalayer.datasource.remote.utils.GatewayException
import io.reactivex.Single

class GatewayDataSource {
    var uploadSize: Long = 0
    var downloadSize: Long = 0

    fun authenticate(auth: KMAuth): Single<Boolean> =
        Single.error(GatewayException(403, 403, "licence refused for ${auth.appName}"))
}
