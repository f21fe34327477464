// Stand-in for the Nokia UI API interface of the same name, written for this project
// so the game builds and runs on a plain MIDP 2.0 implementation (MicroEmulator).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Image drawing with flips and rotations. A manipulation is a rotation angle in degrees
 * counter-clockwise (0, 90, 180 or 270, in the low 9 bits) OR-ed with FLIP_HORIZONTAL
 * and/or FLIP_VERTICAL; the flips are applied first, then the rotation.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    /** Draws img manipulated as above; the anchor applies to the manipulated image. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
