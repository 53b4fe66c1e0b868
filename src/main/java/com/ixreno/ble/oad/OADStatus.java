/*
 * Maps numeric OAD status codes to readable messages from a static table filled once at class
 * load.
 */
package com.ixreno.ble.oad;

import android.util.SparseArray;

@SuppressWarnings({"unused", "WeakerAccess"})
public class OADStatus {
    public static final int SUCCESS = 0x00;
    public static final int CRC_ERR = 0x01;
    public static final int FLASH_ERR = 0x02;
    public static final int BUFFER_OFL = 0x03;

    // Keyed by the status constants above; written only in the static block.
    private static final SparseArray<String> mStatusMsgArray = new SparseArray<String>();

    static {
        mStatusMsgArray.put(SUCCESS, "OAD succeeded");
        mStatusMsgArray.put(CRC_ERR, "The downloaded image’s CRC doesn’t match the one expected from the metadata.");
        mStatusMsgArray.put(FLASH_ERR, "The external flash cannot be opened.");
        mStatusMsgArray.put(BUFFER_OFL, "The block number of the received packet doesn’t match the one requested. An overflow has occurred.");
    }

    public static String getMessage(int statusCode) {
        // indexOfKey is negative for an absent code, so 0x04 yields "Unknown OAD Status: 4",
        // printed in decimal.
        int index = mStatusMsgArray.indexOfKey(statusCode);
        return index < 0 ? "Unknown OAD Status: " + statusCode : mStatusMsgArray.get(statusCode);
    }
}
