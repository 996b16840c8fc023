package org.dalnevio.commonpass.android

import org.dalnevio.commonpass.stubs.server.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's host (README: `./start.sh [step ...]`), not a test: starts the replacement
 * servers, launches the app from its manifest (MainApp, then the launcher activity MainActivity),
 * lets it settle, then plays the given steps as a user would. After the start and after each step
 * it prints the texts on screen and writes a screenshot under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val server = StubServer().start()
        try {
            val driver = AppDriver(Robolectric.buildActivity(MainActivity::class.java).setup())
            driver.settle()
            show(driver, 0, "start")
            System.getProperty("steps", "").split('\u001f').filter { it.isNotBlank() }.forEachIndexed { i, step ->
                driver.step(step)
                show(driver, i + 1, step)
            }
        } finally {
            server.stop()
        }
    }

    private fun show(driver: AppDriver, n: Int, step: String) {
        val file = File(System.getProperty("screens", "target/screens"), "%02d.png".format(n))
        driver.screenshot(file)
        println("== $n $step ($file)\n${driver.screenText()}")
    }
}
