/*
 * Checks that ShcRC4 turns key Key and text Plaintext into the expected bytes, and that a fresh
 * instance with the same key turns them back, since RC4 XORs with a key stream.
 */
package com.galraria;

import static org.junit.Assert.*;

import com.galraria.security.ShcRC4;
import com.galraria.util.ShcHex;

import org.junit.Test;

public class ShcRC4Test {
    @Test
    public void encryptsPublishedVectorAndDecryptsBack() {
        byte[] enc = new ShcRC4("Key".getBytes()).block("Plaintext".getBytes());
        assertEquals("bbf316e8d940af0ad3", ShcHex.hexstr(enc));
        assertEquals("Plaintext", new String(new ShcRC4("Key".getBytes()).block(enc)));
    }
}
