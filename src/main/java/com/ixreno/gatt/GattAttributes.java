package com.ixreno.gatt;

import java.util.UUID;

/**
 * GATT UUIDs
 */
public class GattAttributes {
    /*客户端特征配置描述符 0x2902*/
    public static final UUID Client_Characteristic_Configuration = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /*数据服务*/
    public static final UUID Data_Service = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /*数据特征，write()发送到这里*/
    public static final UUID Data_Characteristic = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
}
