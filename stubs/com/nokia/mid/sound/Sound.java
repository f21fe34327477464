// Stand-in for the Nokia UI API class of the same name, written for this project
// so the game builds and runs on a plain MIDP 2.0 implementation (MicroEmulator).
package com.nokia.mid.sound;

/** A silent speaker: takes the game's sound data and plays nothing. */
public class Sound {

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
    }

    /** loop is the number of times to play, 0 for endlessly. */
    public void play(int loop) {
        if (loop < 0) {
            throw new IllegalArgumentException("loop " + loop);
        }
    }

    public void stop() {
    }

    public void release() {
    }

    public void setGain(int gain) {
    }
}
