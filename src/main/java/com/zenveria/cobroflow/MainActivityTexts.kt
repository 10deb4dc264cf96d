/*
 * Holds reusable composable lambdas, each drawing one Text, so the screen's dialogs and buttons
 * can take them as content slots. The ones typed as RowScope extensions match Material 3 button
 * content, which runs inside a RowScope. The plain ones match untyped slots such as a dialog title
 * or body.
 */
package com.zenveria.cobroflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared composable text slots used by MainActivity's dialogs and buttons.
object MainActivityTexts {
    val yesThisOnceLabel: @Composable RowScope.() -> Unit = {
        Text(L("Yes, this once", "Sí, esta vez"))
    }
    /**
     * The word is the same in both languages, so it skips L and goes straight to Text.
     */
    val noLabel: @Composable RowScope.() -> Unit = {
        Text("No")
    }
    val cloudGeminiTitle: @Composable () -> Unit = {
        Text(L("Use cloud Gemini?", "¿Usar Gemini en la nube?"))
    }
    val cloudGeminiText: @Composable () -> Unit = {
        Text(L(
            "Gemini Nano could not read the image on this phone. Send only this image, re-encoded and without location, to cloud Gemini? It is protected by App Check and logged in the Hybrid Inspector.",
            "Este teléfono no pudo leer bien la imagen con Gemini Nano. ¿Enviar solo esta imagen, re-codificada y sin ubicación, a Gemini en la nube? Va protegida por App Check y queda en el Inspector híbrido."))
    }
    val reviewAndEditLabel: @Composable () -> Unit = {
        Text(L("Review and edit (Spanish, for the customer)", "Revisa y edita antes de enviar"))
    }
    /**
     * This is the only label here with a font weight set, and it is drawn bold.
     */
    val approveAndOpenWhatsAppLabel: @Composable RowScope.() -> Unit = {
        Text(L("Approve and open WhatsApp", "Aprobar y abrir WhatsApp"), fontWeight = FontWeight.Bold)
    }
    /**
     * This example reply stays in Spanish whatever the language setting, unlike the labels around
     * it.
     */
    const val EXAMPLE_REPLY = "Estoy esperando que me paguen mañana. El viernes te transfiero."
    val exampleReplyText: @Composable () -> Unit = {
        Text(EXAMPLE_REPLY)
    }
    val useExampleReplyLabel: @Composable RowScope.() -> Unit = {
        Text(L("Use an example reply", "Usar una respuesta de ejemplo"))
    }
    val recordLabel: @Composable RowScope.() -> Unit = {
        Text(L("Record", "Registrar"))
    }
}
