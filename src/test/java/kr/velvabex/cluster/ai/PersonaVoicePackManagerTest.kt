/*
 * Exercises PersonaVoicePackManager against StubServer backends. manager() builds an AppContainer,
 * points its settings at the backend, waits for the switch, then builds the manager on the
 * container's scope and settings repository. Work runs on that scope, so the tests poll uiState.
 * One test previews and downloads a persona's clips from the backend. The other has a pack
 * generated through Gemini, routed to the LLM stub, and checks each clip's bytes against its
 * rewritten line.
 */
package kr.velvabex.cluster.ai

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.core.settings.AiProviderMode
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A plain Application keeps the app class's own start-up out of the way, so each test builds its
 * own container.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PersonaVoicePackManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The manager as AppContainer builds it, on the backend stand-in. */
    private fun manager(nas: StubServer, settings: (AppSettings) -> AppSettings = { it }) = runBlocking {
        val c = AppContainer(app)
        // The caller's change is applied after the endpoint fields are set, so it may also
        // override them.
        c.settingsRepo.update { settings(it.copy(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nas.baseUrl)) }
        // Blocks until the settings flow reports the backend's URL as active.
        c.settingsRepo.settings.first { it.activeBaseUrl == nas.baseUrl }
        c to PersonaVoicePackManager(app, c.appScope, c.settingsRepo)
    }

    @Test
    fun aBackendVoicePackIsDownloadedAndPreviewed() = StubServer("nas_server.py").use { nas ->
        val (c, voices) = manager(nas)
        // Plays through the container's soundPlayer. The status message below is the only signal
        // that playback started.
        voices.previewPersona(AiPersona.BUSAN, c.soundPlayer)
        waitFor("the preview") { voices.uiState.value.statusMessage == "${AiPersona.BUSAN.label} 미리듣기 재생 중" }
        // list() returns null when the folder is missing, which makes !! throw before the any()
        // check.
        assertTrue(File(app.cacheDir, "persona_tts").list()!!.any { it.startsWith("preview_BUSAN") })
        // The return value is the count of clips fetched: every catalog key for BUSAN, and none
        // for JARVIS.
        assertEquals(PersonaVoiceCatalog.CLIP_KEYS.size, runBlocking { voices.downloadMissingFromNasSilent(AiPersona.BUSAN) })
        assertEquals(0, runBlocking { voices.downloadMissingFromNasSilent(AiPersona.JARVIS) })
    }

    @Test
    fun aPackTheBackendLacksIsRewrittenAndSpokenByGemini() = StubServer("nas_server.py").use { nas ->
        StubServer("llm_server.py").use { llm ->
            val (_, voices) = manager(nas) { it.copy(aiProviderMode = AiProviderMode.GEMINI_API, aiApiKey = "AIzaStandInKey-0123456789abc") }
            // Rebuilds the manager's OkHttp client in its field http so that requests to the
            // Gemini host reach the LLM StubServer.
            routeHostTo(voices, "generativelanguage.googleapis.com", llm.baseUrl)
            voices.generatePackForPersona(AiPersona.JARVIS)
            // Both conditions matter: generation must have ended, and it must have ended with the
            // completion text rather than an error.
            waitFor("the generated pack") { voices.uiState.value.run { !isGenerating && statusMessage?.contains("생성 완료") == true } }
            // readyCounts is keyed by persona, and a full pack has one clip per catalog key.
            assertEquals(PersonaVoiceCatalog.CLIP_KEYS.size, voices.uiState.value.readyCounts[AiPersona.JARVIS])
            // The clip is read from the offline cache, and !! fails the test if cam_30 was not
            // written.
            val clip = voices.resolveOfflineClip(AiPersona.JARVIS, "cam_30")!!.readBytes()
            // A WAV file begins with the four bytes RIFF.
            assertEquals("RIFF", String(clip, 0, 4))
            // The stand-in speaks 60 ms (2880 bytes) a character: the line spoken is the one the LLM rewrote.
            val spoken = "${AiPersona.JARVIS.label}: ${PersonaVoiceCatalog.builtInScriptsFor(AiPersona.JARVIS)["cam_30"]}".filterNot { it.isWhitespace() }
            // The 44 is the WAV header size. For example, a line of 10 non-whitespace code points
            // must give 44 + 28800 = 28844 bytes. Whitespace is dropped and code points are
            // counted, so Korean characters count one each.
            assertEquals(44 + 2880 * spoken.codePointCount(0, spoken.length), clip.size)
        }
    }
}
