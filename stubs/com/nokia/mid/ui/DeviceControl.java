// Stand-in for the Nokia UI API class of the same name, written for this project
// so the game builds and runs on a plain MIDP 2.0 implementation (MicroEmulator).
package com.nokia.mid.ui;

/** No lights or vibrator here: the calls do nothing. */
public class DeviceControl {

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }
}
