package kr.velvabex.cluster.ai

import java.lang.reflect.Modifier
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * The code calls some outside servers at fixed addresses (Gemini, Tessie): requests to [host] made
 * through the OkHttp client held in [owner]'s field [field] go to the stand-in at [to] instead.
 */
fun routeHostTo(owner: Any, host: String, to: String, field: String = "http") {
    val f = (owner as? Class<*> ?: owner.javaClass).getDeclaredField(field).apply { isAccessible = true }
    val standIn = to.toHttpUrl()
    val client = (f.get(owner.takeIf { it !is Class<*> }) as OkHttpClient).newBuilder().apply {
        interceptors().clear()
        addInterceptor { chain ->
            val req = chain.request()
            if (req.url.host != host) chain.proceed(req)
            else chain.proceed(req.newBuilder().url(req.url.newBuilder().scheme("http").host(standIn.host).port(standIn.port).build()).build())
        }
    }.build()
    if (!Modifier.isStatic(f.modifiers)) return f.set(owner, client)
    // A Kotlin object keeps its client in a static final field, which only Unsafe can replace.
    val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), client)
}

/** Waits up to ten seconds for [done]. */
fun waitFor(what: String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
}
