// Plain stand-in for the Nokia UI API's DeviceControl, which no package registry serves: there is
// no motor to run, so it prints one line where the device would vibrate.
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
        System.out.println("vibra " + frequency + " for " + duration + " ms");
    }
}
