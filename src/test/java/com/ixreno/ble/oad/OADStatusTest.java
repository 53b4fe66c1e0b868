/*
 * Checks that OADStatus.getMessage maps a status code to its text.
 */
package com.ixreno.ble.oad;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OADStatusTest {

    @Test
    public void givesTheMessageOfACode() {
        assertEquals("The external flash cannot be opened.", OADStatus.getMessage(OADStatus.FLASH_ERR));
        // Codes without a message fall back to a text naming the number.
        assertEquals("Unknown OAD Status: 4", OADStatus.getMessage(4));
    }
}
