/*
 * Stand-in for Firebase AI Logic (a model service, cloud Gemini, and a device, Gemini Nano). No
 * model runs here: a call answers with the text of the file that a system property names,
 * cobroflow.ai.device for the phone's model and cobroflow.ai.cloud for the cloud's, marked with
 * the matching inference source. Without that file the phone's model is unavailable and the cloud
 * call fails, as with no model on the phone and no connection.
 */
package com.google.firebase.ai

import com.google.firebase.Firebase
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.GenerativeBackend
import java.io.File
import java.io.IOException

enum class InferenceMode { ONLY_ON_DEVICE, ONLY_IN_CLOUD }

enum class InferenceSource { ON_DEVICE, IN_CLOUD }

class OnDeviceConfig(val mode: InferenceMode, val maxOutputTokens: Int, val temperature: Float)

class GenerateContentResponse internal constructor(val text: String?, val inferenceSource: InferenceSource)

class GenerativeModel internal constructor(private val modelName: String, private val mode: InferenceMode) {
    suspend fun generateContent(vararg prompt: Content): GenerateContentResponse {
        val onDevice = mode == InferenceMode.ONLY_ON_DEVICE
        val answer = answerFile(onDevice)
            ?: throw IOException(if (onDevice) "Gemini Nano is not available on this device" else "$modelName: no connection")
        return GenerateContentResponse(answer.readText(), if (onDevice) InferenceSource.ON_DEVICE else InferenceSource.IN_CLOUD)
    }

    internal companion object {
        fun answerFile(onDevice: Boolean): File? =
            System.getProperty(if (onDevice) "cobroflow.ai.device" else "cobroflow.ai.cloud")?.let(::File)?.takeIf { it.isFile }
    }
}

class FirebaseAI internal constructor() {
    @Suppress("UNUSED_PARAMETER")
    fun generativeModel(modelName: String, generationConfig: GenerationConfig? = null, onDeviceConfig: OnDeviceConfig) =
        GenerativeModel(modelName, onDeviceConfig.mode)
}

@Suppress("UNUSED_PARAMETER")
fun Firebase.ai(backend: GenerativeBackend = GenerativeBackend.googleAI()): FirebaseAI = FirebaseAI()
