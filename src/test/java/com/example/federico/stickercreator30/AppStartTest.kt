package com.example.federico.stickercreator30

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(NativeLibsTestRunner::class)
class AppStartTest {
    @Test
    fun startsFromTheLauncherToMainActivityWithTheWelcomeText() {
        val screen = LaunchApp.startApp()

        assertEquals(MainActivity::class.java, screen.javaClass)
        assertTrue(LaunchApp.shownTexts(screen.window.decorView).contains(screen.getString(R.string.welcome1_label)))
    }
}
