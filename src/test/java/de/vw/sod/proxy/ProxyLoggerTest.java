/*
 * Points the shared ProxyLogger first at a directory and then at a plain file. The second call
 * must leave the first directory and its log file in use.
 */
package de.vw.sod.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.sod.proxy.utils.ProxyConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ProxyLogger's change of the log directory. */
class ProxyLoggerTest {

    @Test
    void unusableDirectoryKeepsTheLogger(@TempDir Path dir) throws Exception {
        Path log = Files.createDirectory(dir.resolve("log"));
        Path file = Files.createFile(dir.resolve("file"));
        ProxyLogger.initLogger(log.toString());
        ProxyLogger.initLogger(file.toString());
        // The message must land in proxy.log.0 of the first directory, showing the handler
        // survived the failed switch.
        Logger.getLogger(ProxyConstants.LOGGER_NAME).info("still logged");
        assertEquals(log.toFile(), ProxyLogger.getLogDirectory());
        assertTrue(Files.readString(log.resolve("proxy.log.0")).contains("still logged"));
    }
}
