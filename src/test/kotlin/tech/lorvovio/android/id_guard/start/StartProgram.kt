/*
 * Launches the app through Host and prints Host.screen's text of the top activity after all
 * in-package starts, plus any dialog still showing. It asserts nothing, so only a thrown exception
 * fails it.
 */
package tech.lorvovio.android.id_guard.start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.lorvovio.android.id_guard.stubs.AndroidKeyStoreStandIn

/**
 * The program's start under Robolectric, its host here (README: `mvn -B test -Dtest=StartProgram`):
 * the manifest's Application is created, the launcher activity is launched, and what the screen
 * shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartProgram {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        println(Host.screen(Host.launch()))
    }
}
