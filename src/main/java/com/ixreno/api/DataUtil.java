package com.ixreno.api;

/**
 * Data Util
 */
public class DataUtil {

    /**
     * @return upper-case hex, one space between bytes, e.g. "01 AB"; "" for null or no bytes
     */
    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(String.format("%02X", b));
            }
        }
        return sb.toString();
    }
}
