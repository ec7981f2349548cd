/*
 * Wraps another Retrofit call adapter so that each RxJava type it returns handles errors in two
 * stages. First convert() turns HTTP failures into GatewayException. Then errorHandler decides
 * whether each error is swallowed or passed on. adapt() finds the reactive type at runtime,
 * applies the matching convert and handle pair, and returns any other result untouched. The Error
 * body converter comes from the same Retrofit instance and annotations.
 */
package com.brisavik.location.library.datalayer.datasource.remote.utils

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Converter
import retrofit2.HttpException
import retrofit2.Retrofit

internal class UnicornCallAdapter<R>(
        private val delegate: CallAdapter<R, *>,
        private val errorHandler: ErrorHandler,
        private val annotations: Array<Annotation>,
        private val retrofit: Retrofit
) : CallAdapter<R, Any> {

    /**
     * Lazy, so the converter lookup runs only when the first HTTP error reaches the body check,
     * not when the adapter is built.
     */
    private val errorConverter: Converter<ResponseBody, Error> by lazy {
        retrofit.responseBodyConverter<Error>(Error::class.java, annotations)
    }

    // Maps HTTP failures to GatewayException; anything else passes through unchanged.
    private fun convert(throwable: Throwable): Throwable {
        if (throwable is HttpException) {
            val code = throwable.code()
            // A 500 returns here before the body is read, so its error body is never converted.
            if (code == 500) {
                return GatewayException(code, 999, "일시적인 오류")
            }

            // With no response, no error body, or a body that converts to null, the original
            // HttpException is returned.
            val body = throwable.response()?.errorBody()
            if (body != null) {
                // If conversion throws inside onErrorResumeNext, RxJava emits a CompositeException
                // holding the original error and that failure.
                val error = errorConverter.convert(body)
                if (error != null) {
                    return GatewayException(code, 999, error.message ?: throwable.message())
                }
            }
        }
        return throwable
    }

    @Suppress("UNCHECKED_CAST")
    override fun adapt(call: Call<R>): Any {
        val adapted = delegate.adapt(call)
        // Conversion is wrapped inside handling, so errorHandler sees GatewayException rather than
        // the raw HttpException.
        return when (adapted) {
            is Flowable<*> -> handleFlowableErrors(convertFlowableErrors(adapted as Flowable<Any>))
            is Observable<*> -> handleObservableErrors(convertObservableErrors(adapted as Observable<Any>))
            is Maybe<*> -> handleMaybeErrors(convertMaybeErrors(adapted as Maybe<Any>))
            is Single<*> -> handleSingleErrors(convertSingleErrors(adapted as Single<Any>))
            is Completable -> handleCompletableErrors(convertCompletableErrors(adapted))
            else -> adapted
        }
    }

    /**
     * Each handle function receives the stream after its convert step.
     */
    private fun <T> handleFlowableErrors(flowable: Flowable<T>): Flowable<T> =
            flowable.onErrorResumeNext { throwable: Throwable ->
                if (errorHandler.handle(throwable)) {
                    // A claimed error switches to never(), so the subscriber gets neither an error
                    // nor completion and stays subscribed until disposed.
                    Flowable.never<T>()
                } else {
                    // Errors the handler does not claim are re-emitted unchanged.
                    Flowable.error<T>(throwable)
                }
            }

    /**
     * Every error is replaced by the result of convert(), which may be the same throwable.
     */
    private fun <T> convertFlowableErrors(flowable: Flowable<T>): Flowable<T> =
            flowable.onErrorResumeNext { throwable: Throwable -> Flowable.error<T>(convert(throwable)) }

    private fun <T> handleObservableErrors(observable: Observable<T>): Observable<T> =
            observable.onErrorResumeNext { throwable: Throwable ->
                if (errorHandler.handle(throwable)) {
                    Observable.never<T>()
                } else {
                    Observable.error<T>(throwable)
                }
            }

    private fun <T> convertObservableErrors(observable: Observable<T>): Observable<T> =
            observable.onErrorResumeNext { throwable: Throwable -> Observable.error<T>(convert(throwable)) }

    /**
     * Same rule for Maybe: a claimed error leaves it neither succeeding, completing nor failing.
     */
    private fun <T> handleMaybeErrors(maybe: Maybe<T>): Maybe<T> =
            maybe.onErrorResumeNext { throwable: Throwable ->
                if (errorHandler.handle(throwable)) {
                    Maybe.never<T>()
                } else {
                    Maybe.error<T>(throwable)
                }
            }

    private fun <T> convertMaybeErrors(maybe: Maybe<T>): Maybe<T> =
            maybe.onErrorResumeNext { throwable: Throwable -> Maybe.error<T>(convert(throwable)) }

    /**
     * A claimed error leaves the Single with no value or error.
     */
    private fun <T> handleSingleErrors(single: Single<T>): Single<T> =
            single.onErrorResumeNext { throwable: Throwable ->
                if (errorHandler.handle(throwable)) {
                    Single.never<T>()
                } else {
                    Single.error<T>(throwable)
                }
            }

    private fun <T> convertSingleErrors(single: Single<T>): Single<T> =
            single.onErrorResumeNext { throwable: Throwable -> Single.error<T>(convert(throwable)) }

    /**
     * Completable has no type parameter, so this function is not generic.
     */
    private fun handleCompletableErrors(completable: Completable): Completable =
            completable.onErrorResumeNext { throwable: Throwable ->
                if (errorHandler.handle(throwable)) {
                    Completable.never()
                } else {
                    Completable.error(throwable)
                }
            }

    private fun convertCompletableErrors(completable: Completable): Completable =
            completable.onErrorResumeNext { throwable: Throwable -> Completable.error(convert(throwable)) }

    /**
     * Forwarded so that Retrofit still decodes response bodies into the delegate's type.
     */
    override fun responseType(): Type = delegate.responseType()
}
