package com.ixreno.ble;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The parts of an advertisement that the scan reports
 */
public class LeScanRecord {

    private final List<ParcelUuid> mServiceUuids;
    private final String mLocalName;
    private final byte[] mManufacturerSpecificData;

    private LeScanRecord(List<ParcelUuid> serviceUuids, String localName, byte[] manufacturerSpecificData) {
        mServiceUuids = serviceUuids;
        mLocalName = localName;
        mManufacturerSpecificData = manufacturerSpecificData;
    }

    /**
     * @return the service UUIDs, or null when there are none
     */
    public List<ParcelUuid> getServiceUuids() {
        return mServiceUuids;
    }

    public String getLocalName() {
        return mLocalName;
    }

    /**
     * @return the data of the first manufacturer-specific structure, company identifier included
     */
    public byte[] getFirstManufacturerSpecificData() {
        return mManufacturerSpecificData;
    }

    /**
     * Reads the AD structures: a length byte, a type byte, then length - 1 bytes of data. A zero
     * length, or a structure running past the end, ends the reading.
     */
    public static LeScanRecord parseFromBytes(byte[] scanRecord) {
        List<ParcelUuid> serviceUuids = new ArrayList<>();
        String localName = null;
        byte[] manufacturerSpecificData = null;

        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + length + 1);
            switch (scanRecord[index + 1] & 0xFF) {
                case 0x02: //16-bit UUIDs, incomplete and complete list
                case 0x03:
                    parseServiceUuids(data, 2, serviceUuids);
                    break;
                case 0x04: //32-bit
                case 0x05:
                    parseServiceUuids(data, 4, serviceUuids);
                    break;
                case 0x06: //128-bit
                case 0x07:
                    parseServiceUuids(data, 16, serviceUuids);
                    break;
                case 0x08: //shortened and complete local name
                case 0x09:
                    localName = new String(data, StandardCharsets.UTF_8);
                    break;
                case 0xFF:
                    if (manufacturerSpecificData == null) {
                        manufacturerSpecificData = data;
                    }
                    break;
            }
            index += length + 1;
        }
        return new LeScanRecord(serviceUuids.isEmpty() ? null : serviceUuids, localName, manufacturerSpecificData);
    }

    /**
     * Little-endian UUIDs of size bytes each; a 16- or 32-bit one is set into the Bluetooth base
     * UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    private static void parseServiceUuids(byte[] data, int size, List<ParcelUuid> serviceUuids) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= size) {
            if (size == 16) {
                long leastSignificantBits = buffer.getLong();
                serviceUuids.add(new ParcelUuid(new UUID(buffer.getLong(), leastSignificantBits)));
            } else {
                long value = size == 2 ? buffer.getShort() & 0xFFFFL : buffer.getInt() & 0xFFFFFFFFL;
                serviceUuids.add(new ParcelUuid(new UUID((value << 32) | 0x1000L, 0x800000805F9B34FBL)));
            }
        }
    }
}
