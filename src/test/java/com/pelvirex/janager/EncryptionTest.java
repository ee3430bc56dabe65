/*
 * Checks that Encryption round-trips a token made only of cookie-safe characters, and that any
 * altered, cut, foreign or malformed input decrypts to null.
 */
package com.pelvirex.janager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EncryptionTest {
    private final Encryption encryption = Encryption.getDefault("key", "salt", new byte[16]);

    @Test
    public void decryptsItsOwnCookieSafeText() {
        String token = encryption.encryptOrNull("{\"name\":\"bob\"}");
        assertTrue(token, token.matches("[A-Za-z0-9_-]+"));
        assertEquals("{\"name\":\"bob\"}", encryption.decryptOrNull(token));
    }

    @Test
    public void refusesWhatItDidNotMake() {
        String token = encryption.encryptOrNull("{\"name\":\"bob\"}");
        // Each position is swapped between A and B in turn, covering the cipher text, the HMAC and
        // the final character.
        for (int i = 0; i < token.length(); i++) {
            char[] altered = token.toCharArray();
            altered[i] = altered[i] == 'A' ? 'B' : 'A';
            assertNull(encryption.decryptOrNull(new String(altered)));
        }
        // Cutting four characters removes three bytes, so the last 32 bytes are no longer the
        // HMAC.
        assertNull(encryption.decryptOrNull(token.substring(0, token.length() - 4)));
        assertNull(encryption.decryptOrNull("not base64!"));
        assertNull(encryption.decryptOrNull(""));
        // Another key derives different AES and HMAC keys, so the HMAC check refuses the token.
        assertNull(Encryption.getDefault("other", "salt", new byte[16]).decryptOrNull(token));
    }
}
