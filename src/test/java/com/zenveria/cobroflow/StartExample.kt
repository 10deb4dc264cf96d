package com.zenveria.cobroflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.concurrent.thread

/**
 * The app's start, kept out of the plain test run: Robolectric creates CobroApp and MainActivity as
 * Android does, and MainActivity's content is drawn in a desktop window until it is closed. This
 * thread does Android's part meanwhile: it runs the main looper, answers the app's image request
 * with the file that cobroflow.receipt names, as a picker would, and prints every other intent.
 * While cobroflow.ai.cloud is set, the phone has internet, so the cloud model can be reached.
 */
@RunWith(StartExample.WindowRunner::class)
class StartExample {
    /** Robolectric turns headless AWT on when it loads; the window needs it off again. */
    class WindowRunner(test: Class<*>) : RobolectricTestRunner(test) {
        init { System.setProperty("java.awt.headless", "false") }
    }

    @Test fun run() {
        if (System.getProperty("cobroflow.ai.cloud") != null) goOnline()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val window = thread {
            application(exitProcessOnExit = false) {
                Window(onCloseRequest = ::exitApplication, title = "CobroFlow") { activity.content!!() }
            }
        }
        val shadow = shadowOf(activity)
        while (window.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadow.nextStartedActivity
            if (intent?.action == Intent.ACTION_GET_CONTENT) {
                val file = System.getProperty("cobroflow.receipt")?.let(::File)
                println("Image requested; answering with ${file ?: "nothing (cobroflow.receipt is not set)"}")
                shadow.receiveResult(intent, if (file != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
                    file?.let { Intent().setData(Uri.fromFile(it)) })
            } else if (intent != null) println("Opened: ${intent.action} ${intent.data}")
            Thread.sleep(100)
        }
    }
}
