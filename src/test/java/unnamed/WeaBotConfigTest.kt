/*
 * Checks the three sources of a WeaBotConfig's id, appId and key: environment variables when no
 * arguments are given, a credentials file read by the WeaBot constructor, and a URL read by
 * weaBotConfig, and that a file lacking a key throws.
 */
package unnamed

import java.io.File
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class WeaBotConfigTest {
    private val echo = WeaBotConfig("echo", "echo-app", "echo-key")

    @Test
    fun `settings come from the environment, a credentials file or a URL`() {
        // Passes only when the test environment holds the alpha bot's settings; assertEquals
        // compares the configs with equals.
        assertEquals(WeaBotConfig("alpha", "alpha-app", "alpha-key"), WeaBotConfig())
        assertEquals(System.getenv("WEA_DOMAIN"), WeaGlobalConfig.env.domain)
        assertEquals(echo, WeaBot("example/echo-bot.credentials").botConfig)
        MockWebServer().use { server ->
            server.enqueue(MockResponse(body = File("example/echo-bot.credentials").readText()))
            server.start()
            assertEquals(echo, weaBotConfig(server.url("/echo.credentials").toString()))
        }
    }

    @Test
    fun `a missing key throws`(@TempDir dir: File) {
        val file = File(dir, "bot.credentials").apply { writeText("WEA_BOT_ID=echo\nWEA_BOT_APP_ID=echo-app\n") }
        // The file has no key line, so building a config from it is expected to throw
        // NoSuchElementException instead of giving a config with a missing key.
        assertThrows<NoSuchElementException> { weaBotConfig(file.path) }
    }
}
