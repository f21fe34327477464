// Stand-in for the Nokia UI API class of the same name, written for this project
// so the game builds and runs on a plain MIDP 2.0 implementation (MicroEmulator).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    private DirectUtils() {
    }

    /** Returns a DirectGraphics that draws through g. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Impl(g);
    }

    /**
     * Maps a Nokia manipulation to a MIDP Sprite transform.
     * Nokia: flips first, then a counter-clockwise rotation. MIDP: TRANS_MIRROR_ROTn is a
     * mirror about the vertical axis (= FLIP_HORIZONTAL) first, then a clockwise rotation.
     * So a counter-clockwise angle a is a clockwise angle 360 - a; FLIP_VERTICAL equals
     * FLIP_HORIZONTAL followed by a 180 degree turn; both flips together equal a 180 turn.
     * E.g. 90 -> TRANS_ROT270, FLIP_HORIZONTAL|90 -> TRANS_MIRROR_ROT270,
     * FLIP_VERTICAL -> TRANS_MIRROR_ROT180.
     */
    static int toSpriteTransform(int manipulation) {
        int angle = manipulation & 0x1FF;
        if (angle % 90 != 0) {
            throw new IllegalArgumentException("manipulation " + manipulation);
        }
        boolean h = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        if (v) {
            angle += 180;
        }
        int clockwise = (360 - angle % 360) % 360;
        if (h != v) {
            switch (clockwise) {
                case 0: return Sprite.TRANS_MIRROR;
                case 90: return Sprite.TRANS_MIRROR_ROT90;
                case 180: return Sprite.TRANS_MIRROR_ROT180;
                default: return Sprite.TRANS_MIRROR_ROT270;
            }
        }
        switch (clockwise) {
            case 0: return Sprite.TRANS_NONE;
            case 90: return Sprite.TRANS_ROT90;
            case 180: return Sprite.TRANS_ROT180;
            default: return Sprite.TRANS_ROT270;
        }
    }

    private static final class Impl implements DirectGraphics {
        private final Graphics g;

        Impl(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            if (img == null) {
                throw new NullPointerException();
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                    toSpriteTransform(manipulation), x, y, anchor);
        }
    }
}
