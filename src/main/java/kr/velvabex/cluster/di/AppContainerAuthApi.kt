/*
 * Adapts the container into a no-argument function that hands out its AuthApi on every call.
 */
package kr.velvabex.cluster.di

import kr.velvabex.cluster.auth.AuthApi

/** AppContainer.authApi() 함수 참조. */
internal class AppContainerAuthApi(
    private val container: AppContainer,
) : () -> AuthApi {
    override fun invoke(): AuthApi = container.authApi()
}
