/*
 * Checks that LeScanRecord.parseFromBytes walks BLE advertising structures, each a length byte
 * counting the type byte plus data, and collects service UUIDs, local name and manufacturer data.
 */
package com.ixreno.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeScanRecordTest {

    @Test
    public void parsesUuidsNameAndFirstManufacturerData() {
        // Holds 16-, 32- and 128-bit UUID lists, a shortened name and two manufacturer entries; a
        // zero length byte ends parsing.
        LeScanRecord record = LeScanRecord.parseFromBytes(new byte[]{
                5, 0x02, 0x0D, 0x18, 0x0F, 0x18,
                5, 0x05, 0x78, 0x56, 0x34, 0x12,
                17, 0x07, (byte) 0x9E, (byte) 0xCA, (byte) 0xDC, 0x24, 0x0E, (byte) 0xE5, (byte) 0xA9, (byte) 0xE0,
                (byte) 0x93, (byte) 0xF3, (byte) 0xA3, (byte) 0xB5, 0x01, 0x00, 0x40, 0x6E,
                4, 0x08, 'a', 'b', 'c',
                4, (byte) 0xFF, 0x4C, 0x00, 0x01,
                3, (byte) 0xFF, 0x59, 0x00,
                0, 0});
        // Short UUIDs expand into the Bluetooth base UUID; the 128-bit bytes are little-endian, so
        // they come out reversed.
        assertEquals("[0000180d-0000-1000-8000-00805f9b34fb, 0000180f-0000-1000-8000-00805f9b34fb, "
                + "12345678-0000-1000-8000-00805f9b34fb, 6e400001-b5a3-f393-e0a9-e50e24dcca9e]", record.getServiceUuids().toString());
        assertEquals("abc", record.getLocalName());
        // Only the first 0xFF structure is kept, minus its type byte.
        assertArrayEquals(new byte[]{0x4C, 0x00, 0x01}, record.getFirstManufacturerSpecificData());
    }

    @Test
    public void stopsAtAStructureRunningPastTheEnd() {
        // Length 9 needs nine bytes but only three remain, so parsing stops after the UUID
        // structure.
        LeScanRecord record = LeScanRecord.parseFromBytes(new byte[]{3, 0x03, (byte) 0xE0, (byte) 0xFF, 9, 0x09, 'a', 'b'});
        assertEquals("[0000ffe0-0000-1000-8000-00805f9b34fb]", record.getServiceUuids().toString());
        assertNull(record.getLocalName());
        assertNull(record.getFirstManufacturerSpecificData());
    }
}
