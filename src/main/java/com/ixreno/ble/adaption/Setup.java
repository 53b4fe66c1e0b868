/*
 * Holds flag bits and turns the first four bytes of a value into an int, least significant byte
 * first.
 */
package com.ixreno.ble.adaption;

/**
 * Setup
 */
class Setup {

    /*角色从机*/
    static final int ROLE_SLAVE = 1;
    /*快速连接*/
    static final int FAST_CONNECT = 1 << 17;
    /*Android6.0适配*/
    static final int ADAPT_ANDROID_6 = 1 << 22;

    static int parseValue(byte[] value) {
        int setup = 0x00000000;
        if (value != null && value.length >= 4) {
            StringBuilder sb = new StringBuilder();
            for (int idx = 0; idx < 4; idx++) {
                // Bytes 3 down to 0 are written as hex, e.g. {01,00,02,00} gives "00020001", which
                // is ROLE_SLAVE | FAST_CONNECT.
                sb.append(String.format("%02x", value[3 - idx]));
            }
            // Parsing as a long and narrowing keeps the top bit, so "ffffffff" becomes -1 instead
            // of overflowing.
            setup = (int) Long.parseLong(sb.toString(), 16);
        }
        return setup;
    }
}
