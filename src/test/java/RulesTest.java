import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the game's helpers, called on a running game that is held still in level 0 (intro
 * dialog open, loop stopped) with its font, texts, map, sprite sets and actor slots loaded.
 */
public class RulesTest {
    @BeforeClass
    public static void startAndHold() throws Exception {
        GameHarness.start();
        GameHarness.enterLevel();
        GameHarness.freeze();
    }

    private static int call(String name, Object... args) {
        Object r = GameHarness.call(name, args);
        return r instanceof Boolean ? ((Boolean) r ? 1 : 0) : (Integer) r;
    }

    // Words are laid out greedily with `wordGap` pixels between them; a word wider than the box
    // stays on its line; skipped lines and overflow (height + 1) are reported.
    @Test
    public void textWrapping() {
        int fontHeight = GameHarness.i("fontHeight");
        int wordGap = GameHarness.i("wordGap");
        int[] line = (int[]) GameHarness.get("lineStarts");
        int s = line[33], e = line[34]; // "Noch einmal"
        int both = call("textWidth", s, s + 4) + wordGap + call("textWidth", s + 5, e - 1);
        int oneLine = call("measureText", both, s, e, 0);
        assertEquals("second word wraps", oneLine + fontHeight, call("measureText", both - 1, s, e, 0));
        assertEquals("skipped line", oneLine, call("measureText", both - 1, s, e, 1));
        int word = line[12]; // "an"
        assertEquals(call("measureText", 1000, word, line[13], 0), call("measureText", 1, word, line[13], 0));
        assertEquals("overflow", 3 * fontHeight + 1, call("wrapText", 0, 0, 80, 3 * fontHeight, line[41], line[43], 0, false));
    }

    // A map position reads the tile byte of its decoded cell (cell 0 holds the start); its
    // flags come from the tile table; positions outside the map read 0.
    @Test
    public void tilesOfTheLoadedMap() {
        byte[] cell = new byte[256];
        GameHarness.call("decodeTile", cell, call("findTileDataOffset", 0, 0));
        byte[] flags = (byte[]) GameHarness.get("tileFlags");
        boolean hazard = false;
        for (int i = 0; i < 256; i++) {
            int tile = cell[i] & 255;
            assertEquals("tile " + i, tile, call("getTileAt", 0, i & 15, i >> 4));
            assertEquals(flags[tile], call("getTileFlagsAt", i & 15, i >> 4, 0));
            hazard |= flags[tile] == 2;
        }
        assertTrue("level 0 starts next to red tiles", hazard);
        assertEquals(0, call("getTileAt", 0, -1, 12));
        assertEquals(0, call("getTileAt", 0, GameHarness.i("mapWidthInTiles"), 12));
        assertEquals(0, call("getTileAt", 0, 5, GameHarness.i("mapHeightInTiles")));
    }

    // Tile formats 2 (value groups over a cleared tile) and 3 (literals and overlapping back
    // references) decode to 256 bytes; an unknown format leaves the tile as it was.
    @Test
    public void tileFormatsDecode() {
        byte[] saved = (byte[]) GameHarness.get("mapTileData");
        try {
            byte[] tile = new byte[256];
            java.util.Arrays.fill(tile, (byte) 7);
            GameHarness.set("mapTileData", new byte[] {2, 5, 1, 0, 17, 9, 0, (byte) 255, 0});
            GameHarness.call("decodeTile", tile, 0);
            byte[] expected = new byte[256];
            expected[0] = 5;
            expected[17] = 5;
            expected[255] = 9;
            assertArrayEquals(expected, tile);

            GameHarness.set("mapTileData", new byte[] {3, 3, 1, 2, 3, 4, (byte) 0x82, 2, (byte) 0xfe, 0, (byte) 0xf6, 0});
            GameHarness.call("decodeTile", tile, 0);
            byte[] pattern = {1, 2, 3, 4, 3, 4, 3, 4};
            for (int i = 0; i < 256; i++) {
                assertEquals("byte " + i, pattern[i % 8], tile[i]);
            }

            GameHarness.set("mapTileData", new byte[] {9, 1, 1});
            GameHarness.call("decodeTile", tile, 0);
            assertEquals(1, tile[0]);
        } finally {
            GameHarness.set("mapTileData", saved);
        }
    }

    // A frame command places its piece at x/y plus the offset; transforms mirror or turn the
    // offset, the image region and the anchor, and 270 folds into a quarter turn with both flips.
    @Test
    public void frameCommandsWithTransforms() {
        GameCanvas.SpriteSheet sheet = GameCanvas.spriteSheets[0];
        short[] cmd = sheet.frameData;
        int at = sheet.frameEnds[0];
        assertEquals("frame 0 is one command", 3, sheet.frameEnds[1] - at);
        int piece = cmd[at + 1] & 0x1fff;
        assertEquals("no turn in the command", 0, (cmd[at + 1] & 0xffff) >> 13);
        int dx = cmd[at + 2] >> 8, dy = (byte) cmd[at + 2];
        int ox = sheet.offsetX[piece], oy = sheet.offsetY[piece], w = sheet.sizeW[piece], h = sheet.sizeH[piece];
        int iw = sheet.image.getWidth(), ih = sheet.image.getHeight();
        int x = 50, y = 60;
        int[][] cases = { // transform, then the nine drawParams values
            {0, x + dx, y + dy, ox, oy, w, h, 0, 0, 0},
            {8192, x - dx, y + dy, iw - ox - w, oy, w, h, w, 0, 8192},
            {90, x - dy, y + dx, ih - oy - h, ox, h, w, h, 0, 270},
            {270, x + dy, y - dx, oy, iw - ox - w, h, w, 0, w, 90},
        };
        GameHarness.call("selectSprite", (byte) 0);
        for (int[] c : cases) {
            GameHarness.call("drawFrame", x, y, 0, c[0]);
            assertArrayEquals("transform " + c[0], java.util.Arrays.copyOfRange(c, 1, 10),
                    (int[]) GameHarness.get("drawParams"));
        }
        assertEquals("two quarter turns are both flips", 2, call("combineTransform", 1, 1));
    }

    // An animation slot advances one frame per `delay` ticks; a looping action wraps to frame 0,
    // a non-looping one stops on its last frame and reports that it no longer runs.
    @Test
    public void animationSlotsLoopOrStop() {
        byte[] table = (byte[]) GameHarness.get("actionTable");
        int action = 27, frames = table[action - 1];
        int[] spriteFrames = (int[]) GameHarness.get("spriteFrames");
        int slot = call("allocActor", 199);
        try {
            GameHarness.call("setActorAction", slot, action, 2, false);
            assertEquals(table[action] & 0xff, spriteFrames[199]);
            GameHarness.call("executeActionFor", slot);
            assertEquals(0, call("getActorFrame", slot));
            GameHarness.call("executeActionFor", slot);
            assertEquals(1, call("getActorFrame", slot));
            assertEquals(table[action + 1] & 0xff, spriteFrames[199]);
            for (int i = 2; i < 2 * frames + 2; i++) {
                GameHarness.call("executeActionFor", slot);
            }
            assertEquals("held on the last frame", frames - 1, call("getActorFrame", slot));
            assertEquals("stopped", 0, call("isActionRunning", slot));

            GameHarness.call("setActorAction", slot, action, 2, true);
            for (int i = 0; i < 2 * frames; i++) {
                GameHarness.call("executeActionFor", slot);
            }
            assertEquals("wrapped", 0, call("getActorFrame", slot));
            assertEquals("runs on", 1, call("isActionRunning", slot));
        } finally {
            GameHarness.call("freeActor", slot);
        }
    }

    // The camera follower eases to the hero but keeps the view inside the level bounds set
    // by setViewX/setViewY; a level narrower than the view keeps it centred.
    @Test
    public void cameraFollowerStaysInBounds() {
        int[] posX = (int[]) GameHarness.get("posX"), posY = (int[]) GameHarness.get("posY");
        int[] followX = (int[]) GameHarness.get("followX"), followY = (int[]) GameHarness.get("followY");
        int heroX = posX[0], heroY = posY[0];
        try {
            assertEquals("follows the hero", 0, ((int[]) GameHarness.get("followEntity"))[0]);
            GameHarness.call("setViewX", 1000, 3000); // bounds tiles 15..46: view centre 1216..2688
            GameHarness.call("setViewY", 0, 1024); // tiles 0..16: view centre 256..768
            int[][] cases = {{-5000, -5000, 1216, 256}, {100000, 100000, 2688, 768}};
            for (int[] c : cases) {
                posX[0] = c[0];
                posY[0] = c[1];
                for (int i = 0; i < 60; i++) {
                    GameHarness.call("moveFollower", 0);
                }
                assertEquals(c[2], followX[0], 7); // easing stops short of the target by up to 7
                assertEquals(c[3], followY[0], 7);
            }
            GameHarness.call("setViewX", 1000, 1200); // narrower than the view: tiles 13..21
            for (int i = 0; i < 60; i++) {
                GameHarness.call("moveFollower", 0);
            }
            assertEquals(1088, followX[0], 7);
        } finally {
            GameHarness.call("resetCamera");
            posX[0] = heroX;
            posY[0] = heroY;
        }
    }

    // The checked error paths: a missing resource, a negative sound, no free actor slot,
    // no free entity slot for a map object or a blinking entity's child, and frame data that is
    // already loaded.
    @Test
    public void errorPaths() {
        assertNull(GameHarness.call("readResource", "/no-such-file.bin"));
        assertEquals(0, call("loadSound", -1));
        assertEquals(1, call("loadSound", 0));

        List<Integer> taken = new ArrayList<>();
        try {
            for (int slot; (slot = call("allocActor", 199)) != -1; ) {
                taken.add(slot);
                assertTrue("slots run out", taken.size() <= 64);
            }
            assertFalse("some slots were free", taken.isEmpty());
        } finally {
            for (int slot : taken) {
                GameHarness.call("freeActor", slot);
            }
        }

        byte[] kinds = (byte[]) GameHarness.get("entityKinds"), flags = (byte[]) GameHarness.get("objectFlags");
        byte[] keptKinds = kinds.clone(), keptFlags = flags.clone();
        byte[] x = (byte[]) GameHarness.get("objectX"), y = (byte[]) GameHarness.get("objectY");
        try {
            java.util.Arrays.fill(kinds, (byte) 0); // every entity slot taken
            for (int cell = 0; cell < x.length; cell++) {
                GameHarness.call("spawnObject", cell, x[cell] & 255, y[cell] & 255);
            }
            GameHarness.call("spawnChildSprite", 0);
            assertArrayEquals("nothing spawned", new byte[kinds.length], kinds);
        } finally {
            System.arraycopy(keptKinds, 0, kinds, 0, kinds.length);
            System.arraycopy(keptFlags, 0, flags, 0, flags.length);
        }

        GameHarness.call("clearSpriteData", 1);
        assertEquals(1, call("loadSpriteData", (byte) 1));
        assertEquals("second load refused", 0, call("loadSpriteData", (byte) 1));
    }
}
