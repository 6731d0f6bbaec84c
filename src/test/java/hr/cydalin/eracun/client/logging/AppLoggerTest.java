package hr.cydalin.eracun.client.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * What the log masks before a line is written.
 */
class AppLoggerTest {

    @Test
    void anAuthorizationValueIsMaskedWithItsSchemeWord() {
        assertEquals("Authorization=*** sent", AppLogger.sanitize("Authorization: Bearer eyJhbGciOi.x-1 sent"));
    }
}
