package com.ixbezo.app

import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.Duration

/**
 * The app's start here (see README): opens MainActivity as the launcher does, presses Start,
 * lets two seconds of the main looper pass, presses Stop, and prints the screen and the CSV file.
 * It feeds no readings.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val host = Host(RuntimeEnvironment.getApplication())
        val activity = host.launch().get()
        println("== Main screen\n${Host.screen(activity)}")

        Host.binding(activity).btnStartStop.performClick()
        host.grantRequestedPermissions(activity)
        host.runServices()
        host.idle(Duration.ofSeconds(2))
        println("\n== Monitoring\n${Host.screen(activity)}")

        Host.binding(activity).btnStartStop.performClick()
        host.runServices()
        println("\n== Stopped\n${Host.screen(activity)}")

        val csv = File(Host.binding(activity).tvFilePath.text.toString())
        println("\n== ${csv.path}\n${csv.readText()}")
    }
}
