/*
 * Holds one device's name, address and pairing status for the scan list. Equality and hashing use
 * only the address, so indexOf finds an existing entry whatever its name or status.
 */
package com.example.testmodule;

public class BluetoothList {
    /**
     * 判断是否为同一设备时按物理地址比较
     */
    public String BluetoothName = "";       //蓝牙名称
    public String BluetoothAddress = "";    //物理地址（设备的唯一标识）
    /*
            0.未配对
            1.已经配对
        */
    public int status = 0; //0.未配对 1.已经配对

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BluetoothList)) {
            return false;
        }
        String other = ((BluetoothList) obj).BluetoothAddress;
        return BluetoothAddress == null ? other == null : BluetoothAddress.equals(other);
    }

    @Override
    public int hashCode() {
        return BluetoothAddress == null ? 0 : BluetoothAddress.hashCode();
    }

}
