/*
 * Base of the library's data sources: a source turns raw readings R into values T, pushing both
 * through its publishers; start and stop turn it on and off. The simulation flag is shared by all.
 */
package com.brisavik.location.library.datalayer.datasource

import com.brisavik.location.library.api.KMStatus
import com.brisavik.location.library.datalayer.repository.remote.model.AbnormalCode
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

abstract class DataSource<R, T> {

    companion object {
        @Volatile
        var isSimulation = false
            private set

        fun setSimulationFlag(flag: Boolean) {
            isSimulation = flag
        }
    }

    protected val dataSourcePublisher: PublishSubject<T> = PublishSubject.create()
    protected val rawDataSourcePublisher: PublishSubject<R> = PublishSubject.create()
    val kmStatusPublisher: PublishSubject<KMStatus> = PublishSubject.create()
    val abnormalPublisher: PublishSubject<AbnormalCode> = PublishSubject.create()
    protected var disposable: Disposable? = null

    abstract fun getDataFlowable(): Flowable<T>
    abstract fun getRawDataFlowable(): Flowable<R>
    abstract fun start(): Boolean
    abstract fun stop(): Boolean
}

enum class DataSourceType { GPS, INDOOR }
