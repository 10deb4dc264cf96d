/*
 * Stand-in for Firebase AI Logic's request types: prompt content, generation settings, response
 * schemas and the backend choice. They only carry what the app puts in them.
 */
package com.google.firebase.ai.type

import android.graphics.Bitmap

/**
 * Parts are kept as the raw String or Bitmap, where Firebase AI Logic wraps them in TextPart and
 * ImagePart objects.
 */
class Content internal constructor(val role: String?, val parts: List<Any>) {
    class Builder {
        internal val parts = mutableListOf<Any>()
        fun text(text: String) { parts += text }
        fun image(image: Bitmap) { parts += image }
    }
}

fun content(role: String? = "user", init: Content.Builder.() -> Unit): Content =
    Content(role, Content.Builder().apply(init).parts.toList())

class Schema internal constructor(val type: String, val properties: Map<String, Schema> = emptyMap(),
    val optionalProperties: List<String> = emptyList(), val enum: List<String> = emptyList()) {
    companion object {
        fun obj(properties: Map<String, Schema>, optionalProperties: List<String> = emptyList()) =
            Schema("OBJECT", properties, optionalProperties)
        fun enumeration(values: List<String>) = Schema("STRING", enum = values)
        fun string() = Schema("STRING")
        fun double() = Schema("NUMBER")
        fun boolean() = Schema("BOOLEAN")
    }
}

class GenerationConfig internal constructor(val responseMimeType: String?, val responseSchema: Schema?,
    val temperature: Float?, val maxOutputTokens: Int?) {
    class Builder {
        var responseMimeType: String? = null
        var responseSchema: Schema? = null
        var temperature: Float? = null
        var maxOutputTokens: Int? = null
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit): GenerationConfig =
    GenerationConfig.Builder().apply(init).run { GenerationConfig(responseMimeType, responseSchema, temperature, maxOutputTokens) }

class GenerativeBackend private constructor(val name: String) {
    companion object {
        fun googleAI() = GenerativeBackend("googleAI")
    }
}
