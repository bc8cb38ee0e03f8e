package com.garrotec.assistant.dev

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * The start: runs MainActivity under Robolectric (the Android host here) outside `mvn test`:
 * `mvn -B -q test-compile exec:exec@run-app`. LaunchMainActivity starts the stand-ins from stubs/,
 * points the app's settings at them, opens the app, saves a screenshot and prints what is on screen.
 */
object AppLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().apply { addListener(org.junit.internal.TextListener(System.out)) }
            .run(LaunchMainActivity::class.java)
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
