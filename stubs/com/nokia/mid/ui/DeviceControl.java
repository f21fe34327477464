// Stand-in for the Nokia UI API class of the same name, written for this project
// so the game builds and runs on a plain MIDP 2.0 implementation (MicroEmulator).
package com.nokia.mid.ui;

/** No lights or vibrator here: the calls only remember their last arguments. */
public class DeviceControl {
    static int lastLightsLevel = -1;
    static int lastVibraFreq = -1;
    static long lastVibraDuration = -1;

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        lastLightsLevel = level;
    }

    public static void startVibra(int freq, long duration) {
        lastVibraFreq = freq;
        lastVibraDuration = duration;
    }

    public static void stopVibra() {
        lastVibraFreq = 0;
    }
}
