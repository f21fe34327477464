// Stand-in for the Nokia UI API class of the same name, written for this project
// so the game builds and runs on a plain MIDP 2.0 implementation (MicroEmulator).
package com.nokia.mid.sound;

/** A silent speaker: keeps its state and gain, plays nothing. */
public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_STOPPED;
    private int gain = 255;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
    }

    /** loop is the number of times to play, 0 for endlessly; stays playing until stop(). */
    public void play(int loop) {
        if (loop < 0) {
            throw new IllegalArgumentException("loop " + loop);
        }
        if (state != SOUND_UNINITIALIZED) {
            state = SOUND_PLAYING;
        }
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            state = SOUND_STOPPED;
        }
    }

    public void release() {
        state = SOUND_UNINITIALIZED;
    }

    /** gain is clamped to 0..255. */
    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    public int getGain() {
        return gain;
    }

    public int getState() {
        return state;
    }
}
