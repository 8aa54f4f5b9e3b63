/*
 * Request codes for startActivityForResult, mapped in both directions between constants and ints.
 */
package com.cylalix.test.cubex.MotionSeatController;

enum BluetoothRequestResult
{
    BluetoothClassicEnable (0)
    , BluetoothBleEnable (1)
    , BluetoothSetting (2)
    , BluetoothBleSelect (3)
    ;

    private final int value;

    BluetoothRequestResult(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return this.value;
    }

    public static BluetoothRequestResult fromValue(int v)
    {
        // This is a linear scan over values(). A code with no constant, such as 4, throws
        // IllegalArgumentException.
        for (BluetoothRequestResult c: BluetoothRequestResult.values())
        {
            if(c.value() == v)
            {
                return c;
            }
        }

        throw new IllegalArgumentException();
    }
}
