package kr.velvabex.cluster.carbook

import java.io.File

/** Starts one of the stand-in servers under stubs/ on a free loopback port. */
class StubServer(script: String, vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder("python3", File("stubs/$script").absolutePath, "--port", "0", *args)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val port: Int = process.inputStream.bufferedReader().readLine().removePrefix("listening on ").trim().toInt()
    val baseUrl: String = "http://127.0.0.1:$port"

    override fun close() { process.destroy(); process.waitFor() }
}
