/*
 * Checks that Setup.parseValue reads a four-byte little-endian flag word and returns 0 when fewer
 * bytes are given.
 */
package com.ixreno.ble.adaption;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SetupTest {

    @Test
    public void parsesFourLittleEndianBytes() {
        assertEquals(Setup.ROLE_SLAVE | Setup.FAST_CONNECT, Setup.parseValue(new byte[]{0x01, 0x00, 0x02, 0x00}));
        assertEquals(0, Setup.parseValue(new byte[]{0x01, 0x00, 0x02}));
        // A set top bit gives a negative int.
        assertEquals(0x80000000 | Setup.ROLE_SLAVE, Setup.parseValue(new byte[]{0x01, 0x00, 0x00, (byte) 0x80}));
    }
}
