/*
 * Checks that Version compares its dot-separated parts as numbers, treats missing trailing parts
 * as zero and rejects an empty part.
 */
package com.velberex.narodmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {
    @Test
    public void partsCompareAsNumbersAndMissingPartsAreZero() {
        // As text "1.10" would sort below "1.9"; compared part by part, 10 beats 9.
        assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
        assertTrue(new Version("2").compareTo(new Version("10")) < 0);
        assertEquals(new Version("1.0"), new Version("1.0.0"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedVersionIsRefused() {
        new Version("1..2");
    }
}
