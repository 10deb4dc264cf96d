/*
 * Stand-in for the on-device Gemini Nano status check (a device): available only while the
 * system property cobroflow.ai.device names the file that holds the phone model's answer.
 */
package com.google.firebase.ai.ondevice

import com.google.firebase.ai.GenerativeModel

enum class OnDeviceModelStatus { AVAILABLE, DOWNLOADABLE, DOWNLOADING, UNAVAILABLE }

object FirebaseAIOnDevice {
    fun checkStatus(): OnDeviceModelStatus =
        if (GenerativeModel.answerFile(true) != null) OnDeviceModelStatus.AVAILABLE else OnDeviceModelStatus.UNAVAILABLE
}
