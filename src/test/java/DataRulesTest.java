/*
 * Checks the game's data readers against files it writes itself, plus the real sprite and map
 * files on the class path. The class-level setup starts one phone canvas and writes synthetic
 * sprite, map and scene files under the class path. Each test then loads them through Layer,
 * TileMap or the canvas's private scene reader and compares fields. Private methods are reached by
 * reflection in call, and private fields through Phone.set and Phone.field. Every test shares the
 * canvas g, so a field one test changes (skills, level, map) stays changed for the next unless it
 * is restored, as the save test does in its finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the object, gate, warp and save jobs rest on, where a fault would not show in play:
// Layer and its .sprite data (contracts.md 1.2-1.5), TileMap.loadMap (4.3), the scene reader
// loadSceneFile (4.4) and the 57-byte save record (4.6). Synthetic files go to target/test-classes/rules,
// on the MIDlet's class path.
public class DataRulesTest {

    static GameCanvas g;

    @BeforeClass
    public static void phone() throws Exception {
        g = Phone.menu();
        // Resolves the class-path root through a URI so that escaped characters in the path are
        // handled; files written here then load under paths such as /rules/two.sprite.
        File dir = new File(new File(DataRulesTest.class.getResource("/").toURI()), "rules");
        dir.mkdirs();
        byte[] sprite = spriteFile();
        write(new File(dir, "two.sprite"), sprite);
        // Drops the last three bytes, which cuts into the final rect {1, 2, 3, 4}. The test
        // expects the whole file to be rejected, not read in part.
        byte[] cut = new byte[sprite.length - 3];
        System.arraycopy(sprite, 0, cut, 0, cut.length);
        write(new File(dir, "cut.sprite"), cut);
        write(new File(dir, "t.map"), mapFile());
        write(new File(dir, "t.scene"), sceneFile());
        // The map name text has no '<' event after it, and the scene test expects no map name to
        // be kept.
        write(new File(dir, "none.scene"), "m50 but no event".getBytes("ISO-8859-1"));
    }

    static void write(File f, byte[] b) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
    }

    /**
     * getDeclaredMethod finds only methods declared on GameCanvas itself, private ones included.
     * Any exception thrown inside the invoked method comes back wrapped in an
     * InvocationTargetException.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(g, args);
    }

    // ------------------------------------------------------------------ Layer

    /** Two animations over /spr/hit.png (16x16): 0 = one frame inside the PNG, rects 0 and 2; 1 = two frames, the
     *  first cut from outside the PNG. */
    static byte[] spriteFile() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // Layout: a short animation count, then for each animation a short frame count followed by
        // its frames.
        o.writeShort(2);
        o.writeShort(1);
        // Source (0, 0, 16, 16) drawn with offset (-8, -16); the middle rect has width 0, which
        // Layer reports as all zeros.
        frame(o, 0, 0, 16, 16, -8, -16, new int[][] {{-8, -16, 16, 16}, {0, 0, 0, 0}, {-4, -10, 8, 10}});
        o.writeShort(2);
        // The source starts at (8, 8) and runs to (24, 24), past the 16x16 PNG, so drawing this
        // frame must paint nothing.
        frame(o, 8, 8, 16, 16, -8, -16, new int[0][]);
        frame(o, 0, 0, 16, 16, 0, 0, new int[][] {{1, 2, 3, 4}});
        return b.toByteArray();
    }

    /**
     * Writes six big-endian shorts (source rect, then draw offset), a byte kept at 0, a byte rect
     * count and four shorts per rect. writeByte keeps only the low 8 bits, so a count over 255
     * would wrap.
     */
    static void frame(DataOutputStream o, int sx, int sy, int sw, int sh, int ox, int oy, int[][] rects)
            throws Exception {
        for (int v : new int[] {sx, sy, sw, sh, ox, oy}) {
            o.writeShort(v);
        }
        o.writeByte(0);
        o.writeByte(rects.length);
        for (int[] r : rects) {
            for (int v : r) {
                o.writeShort(v);
            }
        }
    }

    /**
     * Gathers rect r of the current frame as x, y, width, height so assertArrayEquals can compare
     * it in one call.
     */
    static int[] rect(Layer l, int r) {
        return new int[] {l.getFrameX(r), l.getFrameY(r), l.getFrameWidth(r), l.getFrameHeight(r)};
    }

    /**
     * Counts nextFrame calls until finished is set. The 1000 cap ends the loop for an animation
     * that never finishes, and 1000 is returned then. Animation 1, with two frames, gives 2.
     */
    static int frames(Layer l, int a) {
        l.setAnimation(a);
        int n = 0;
        while (!l.finished && n < 1000) {
            l.nextFrame();
            n++;
        }
        return n;
    }

    /** Draws the layer at (20, 40) on white; returns the pixel there (the anchor's top-left region). */
    static int drawn(Layer l, int x, int y) {
        // The white fill means any pixel the layer does not paint reads 0xffffff.
        Image img = Image.createImage(60, 60);
        Graphics gr = img.getGraphics();
        gr.setColor(0xffffff);
        gr.fillRect(0, 0, 60, 60);
        l.draw(gr, 20, 40);
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so that only RGB is compared.
        return px[0] & 0xffffff;
    }

    @Test
    public void layerReadsRectsAndFramesAndFallsBackOnMissingTruncatedOrOutOfRangeData() {
        Layer l = new Layer("/rules/two.sprite", "/spr/hit.png");
        // A rect index past the frame's rect count, or a rect with width 0, reads back as zeros.
        assertArrayEquals(new int[] {-8, -16, 16, 16}, rect(l, 0));
        assertArrayEquals("rect 1 with width 0 = no box", new int[] {0, 0, 0, 0}, rect(l, 1));
        assertArrayEquals(new int[] {-4, -10, 8, 10}, rect(l, 2));
        assertArrayEquals("no rect 3 in the frame", new int[] {0, 0, 0, 0}, rect(l, 3));
        assertArrayEquals(new int[] {0, 0, 0, 0}, rect(l, 8));
        assertEquals(0xffff78, drawn(l, 20, 30));   // /spr/hit.png drawn from (12, 24)
        assertEquals(1, frames(l, 0));
        assertEquals(2, frames(l, 1));
        // Traced: after setAnimation the frame is 0, and three steps over two frames go 1, 0, 1,
        // so the animation wraps rather than stopping at its end.
        assertEquals("looping on", 1, frameAfter(l, 1, 3));

        // a source rect outside the PNG draws nothing; the next frame of the same animation does
        l.setAnimation(1);
        // Frame 0 of animation 1 cuts outside the PNG, so the pixel stays white.
        assertEquals(0xffffff, drawn(l, 20, 30));
        l.nextFrame();
        assertArrayEquals(new int[] {1, 2, 3, 4}, rect(l, 0));
        // This frame has offset (0, 0), so the PNG's top-left lands at (20, 40) and (25, 45) falls
        // inside it.
        assertEquals(0xffff78, drawn(l, 25, 45));

        // out of range: the index is kept, frames, rects and drawing use animation 0 / frame 0
        l.setAnimation(111);
        assertEquals(111, l.animationIndex);
        // Rect 2 here is the third rect of animation 0, frame 0, even though the index reads 111.
        assertArrayEquals(new int[] {-4, -10, 8, 10}, rect(l, 2));
        assertEquals(0xffff78, drawn(l, 20, 30));
        l.setAnimation(-3);
        assertArrayEquals(new int[] {-8, -16, 16, 16}, rect(l, 0));
        l.setAnimation(0);
        l.setFrame(7);
        // Frame 7 does not exist in the one-frame animation 0, so frame 0's rect is used.
        assertArrayEquals(new int[] {-8, -16, 16, 16}, rect(l, 0));
        assertFalse(l.finished);

        // missing or truncated file, missing PNG: one animation of one empty frame, nothing drawn, no exception
        for (Layer bad : new Layer[] {new Layer("/rules/cut.sprite", "/spr/hit.png"),
                new Layer("/rules/nothing.sprite", "/spr/hit.png"), new Layer("/rules/two.sprite", "/rules/no.png"),
                new Layer((Layer) null)}) {
            // 84 is out of range for the single fallback animation, yet the index is still stored.
            bad.setAnimation(84);
            assertEquals(84, bad.animationIndex);
            assertEquals(1, frames(bad, 84));
            assertEquals(0xffffff, drawn(bad, 20, 30));
            // Must return without throwing on a layer with an empty frame or no image.
            bad.drawSkill(0, Image.createImage(10, 10).getGraphics(), 5, 5);
            // Only the layer whose PNG is missing has read the real sprite file, so its frame 0
            // keeps width 16; the others have an empty frame of width 0.
            if (bad.getFrameWidth(0) != 0) {
                assertEquals("only the PNG is missing", 16, bad.getFrameWidth(0));
            }
        }
        assertArrayEquals(new int[] {0, 0, 0, 0}, rect(new Layer("/rules/cut.sprite", "/spr/hit.png"), 0));
    }

    // the ground combo goes on from frame 3 of 80..83, 8 of 84/85 (with courage), 6 of 86/87: each window lasts
    // two ticks, so that 5 pressed every 100 ms goes 80 -> 82 -> 84 -> 86 -> 88
    @Test
    public void heroComboPosesLeaveTwoTicksToChainTheNextHit() {
        Layer role = new Layer("/spr/role.sprite", "/spr/role.png");
        // from[i] is the frame of animation 80 + i from which the next hit chains. Each pose must
        // finish exactly two steps later; for example, animation 84 must finish after 10 nextFrame
        // calls.
        int[] from = {3, 3, 3, 3, 8, 8, 6, 6};
        for (int a = 80; a < 88; a++) {
            assertEquals("pose " + a, 2, frames(role, a) - from[a - 80]);
        }
    }

    /**
     * Unlike frames(), this ignores finished and returns the raw frame index after the given
     * number of steps.
     */
    static int frameAfter(Layer l, int a, int steps) {
        l.setAnimation(a);
        for (int i = 0; i < steps; i++) {
            l.nextFrame();
        }
        return l.frame;
    }

    // ------------------------------------------------------------------ TileMap

    /** 15 x 20, k = 3 ($tile#$tile#$col#^): layer 0 = (x + y) % 5, layer 1 = x % 5, collision = marks. */
    static byte[] mapFile() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Three '$' sections: the last is read as the collision layer, which leaves two graphic
        // layers.
        b.write("$tile#$tile#$col#^".getBytes("ISO-8859-1"));
        // 15 columns, 20 rows, then two bytes of 16; tileWidth is expected to read 16.
        b.write(new byte[] {15, 20, 16, 16});
        for (int layer = 0; layer < 3; layer++) {
            for (int y = 0; y < 20; y++) {
                for (int x = 0; x < 15; x++) {
                    // write(int) stores the low 8 bits, so -1 goes out as 0xFF and must be read
                    // back as a signed byte. The collision layer is 0 on rows 17 to 19 and -1
                    // elsewhere, apart from the two marks.
                    int v = layer == 0 ? (x + y) % 5 : layer == 1 ? x % 5 : y >= 17 ? 0 : -1;
                    if (layer == 2 && x == 3 && y == 7) {
                        v = 4;
                    }
                    if (layer == 2 && x == 14 && y == 16) {
                        v = 5;
                    }
                    b.write(v);
                }
            }
        }
        // One block of 300 flag bytes (15 x 20) per graphic layer. Offset 15 * 2 + 4 is row 2,
        // column 4, in layer 1.
        for (int layer = 0; layer < 2; layer++) {
            for (int i = 0; i < 300; i++) {
                b.write(layer == 1 && i == 15 * 2 + 4 ? 2 : 0);
            }
        }
        return b.toByteArray();
    }

    @Test
    public void tileMapReadsGraphicLayersTheCollisionLayerFlagsAndTheTileset() {
        TileMap t = new TileMap(g);
        t.loadMap("/rules/t.map");
        assertEquals(15, t.mapWidth);
        assertEquals(20, t.mapHeight);
        assertEquals(16, t.tileWidth);
        assertEquals("graphic layers (k - 1)", 2, t.layerCount);
        assertEquals(2, t.tileIndices.length);
        // The arrays are indexed [layer][x][y]. (x + y) % 5 is symmetric, so it is the layer-1
        // check that pins the order: [1][13][2] holds 13 % 5 = 3.
        assertEquals("row-major, y outer", (7 + 11) % 5, t.tileIndices[0][7][11]);
        assertEquals(13 % 5, t.tileIndices[1][13][2]);
        assertEquals("last layer = collision", 4, t.extraLayer[3][7]);
        assertEquals(5, t.extraLayer[14][16]);
        assertEquals(-1, t.extraLayer[0][0]);
        // Row 19 is at or beyond row 17, so its collision value was written as 0.
        assertEquals(0, t.extraLayer[9][19]);
        // The flag written at row 2, column 4 reads back as [x 4][y 2].
        assertEquals(2, t.tileFlags[1][4][2]);
        assertEquals(0, t.tileFlags[0][4][2]);
        assertNotNull("tileset /map/tile.png", t.mapImage);
        assertTrue(t.mapImage.getWidth() >= 16);

        // the real first map: 128 x 45, floor rows 41-44 with the gap under the cracked floor (tiles 60, 61)
        t = new TileMap(g);
        t.loadMap("/map/m50.map");
        assertEquals(128, t.mapWidth);
        assertEquals(45, t.mapHeight);
        assertEquals(2, t.layerCount);
        for (int x : new int[] {0, 59, 62, 127}) {
            assertEquals(0, t.extraLayer[x][41]);
        }
        for (int y = 41; y <= 42; y++) {
            assertEquals(-1, t.extraLayer[60][y]);
            assertEquals(-1, t.extraLayer[61][y]);
        }
        assertEquals(0, t.extraLayer[60][43]);
        assertEquals(-1, t.extraLayer[2][40]);
        assertEquals("a floor tile is drawn", 0, t.tileIndices[1][2][41]);
        assertEquals(-1, t.tileIndices[1][2][40]);
    }

    // ------------------------------------------------------------------ scene reader

    static byte[] sceneFile() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // "m5" is read as a name, then discarded by the next '*'.
        b.write("junk*m5".getBytes("ISO-8859-1"));
        b.write("*m50".getBytes("ISO-8859-1"));   // '*' restarts the name
        b.write('<');
        b.write("obj95".getBytes("ISO-8859-1"));
        // Coordinates are split into two 7-bit values, high then low: x = (1 << 7) + 12 = 140 and
        // y = (5 << 7) + 16 = 656. Byte 6 repeats the 95 of the event name.
        b.write(new byte[] {4, 1, 12, 5, 16, 0, 95, 0, 0, 0, 0, 0});      // x 140, y 656
        // Text between events is skipped; exactly two events must come out.
        b.write("\r\n between events\r\n".getBytes("ISO-8859-1"));
        b.write('<');
        b.write("obj62".getBytes("ISO-8859-1"));
        // x = (15 << 7) + 90 = 2010; byte 7 is the target map 52, and the tile is (0 << 7) + 2 = 2
        // and (0 << 7) + 40 = 40.
        b.write(new byte[] {3, 15, 90, 5, 16, 0, 62, 52, 0, 2, 0, 40});   // x 2010 -> map 52, tile (2, 40)
        return b.toByteArray();
    }

    @SuppressWarnings("unchecked")
    static Vector<Object> read(String path) throws Exception {
        // Clears all three fields so the results come from this read alone. A null name after
        // none.scene then shows that no name was taken.
        Phone.set("mapFileName", null);
        Phone.set("eventQueue", new Vector<Object>());
        Phone.set("eventData", new Vector<Object>());
        call("loadSceneFile", new Class<?>[] {String.class}, path);
        return (Vector<Object>) Phone.field("eventData");
    }

    static int hl(int[] d, int i) {
        // For example, 5 and 16 give (5 << 7) + 16 = 656.
        return (d[i] << 7) + d[i + 1];
    }

    @Test
    public void sceneReaderTakesTheNameTextEventsAndSevenBitCoordinates() throws Exception {
        Vector<Object> data = read("/rules/t.scene");
        assertEquals("m50", Phone.field("mapFileName"));
        assertEquals(java.util.Arrays.asList("obj95", "obj62"), Phone.field("eventQueue"));
        assertEquals(2, data.size());
        int[] heart = (int[]) data.elementAt(0);
        assertEquals(4, heart[0]);
        assertEquals(140, hl(heart, 1));
        assertEquals(656, hl(heart, 3));
        assertEquals(95, heart[6]);
        int[] warp = (int[]) data.elementAt(1);
        assertEquals(3, warp[0]);
        assertEquals(2010, hl(warp, 1));
        assertEquals(52, warp[7]);
        assertEquals(2, hl(warp, 8));
        assertEquals(40, hl(warp, 10));

        read("/rules/none.scene");
        assertNull("no event, no map name", Phone.field("mapFileName"));
    }

    // ------------------------------------------------------------------ save record

    @Test
    public void saveRecordIs57BytesInContractOrderAndLoadsBack() throws Exception {
        // Creating the store before deleting it means the delete succeeds whether or not a store
        // existed, so the test starts with no records.
        RecordStore.openRecordStore("devil", true).closeRecordStore();
        RecordStore.deleteRecordStore("devil");
        // Kept so the finally block can put the real player back.
        Sprite keep = g.player;
        try {
            g.player = new Sprite(0, new Layer((Layer) null));
            g.player.health = 5;
            g.player.maxHealth = 8;
            g.hud.level = 3;
            g.mapId = 61;
            boolean[] skills = {false, true, false, true, false};
            System.arraycopy(skills, 0, g.skills, 0, 5);
            int[] items = {1, 2, 3, 4, 5};
            System.arraycopy(items, 0, g.itemCounts, 0, 5);
            Phone.set("courage", 250);
            g.coins = 1234;
            Phone.set("startTileX", 17);   // warp target tile x
            Phone.set("startTileY", 33);     // warp target tile y
            g.saveProgress();
            // A second save must replace record 1, not add a record, as the record count of 1
            // checks.
            g.saveProgress();             // overwrites record 1

            RecordStore rs = RecordStore.openRecordStore("devil", false);
            assertEquals(1, rs.getNumRecords());
            byte[] b = rs.getRecord(1);
            rs.closeRecordStore();
            // 57 = two ints (8) + five booleans (5) + six ints (24) + five item ints (20).
            assertEquals(57, b.length);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            assertEquals(3, in.readInt());
            assertEquals(61, in.readInt());
            for (int i = 0; i < 5; i++) {
                assertEquals(skills[i], in.readBoolean());
            }
            assertEquals(5, in.readInt());
            assertEquals(8, in.readInt());
            assertEquals(250, in.readInt());
            assertEquals(1234, in.readInt());
            assertEquals(17, in.readInt());
            assertEquals(33, in.readInt());
            for (int i = 0; i < 5; i++) {
                assertEquals(items[i], in.readInt());
            }

            // Every saved field is overwritten first, so each assertion after loadProgress proves
            // a value was restored.
            g.hud.level = 0;
            g.mapId = 50;
            java.util.Arrays.fill(g.skills, true);
            java.util.Arrays.fill(g.itemCounts, 0);
            Phone.set("courage", 0);
            g.coins = 0;
            g.loadProgress();
            assertEquals(3, g.hud.level);
            assertEquals(61, g.mapId);
            // Health goes into savedHealth, not into the player object.
            assertEquals("health for the next level start", 5, Phone.field("savedHealth"));
            assertEquals(8, Phone.field("savedMaxHealth"));
            assertEquals(250, Phone.field("courage"));
            assertEquals(1234, g.coins);
            // Tiles become pixels at 16 px each: 17 * 16 = 272.
            assertEquals(17 * 16, StepTable.spawnPoint[0]);
            assertEquals(33 * 16, StepTable.spawnPoint[1]);
            for (int i = 0; i < 5; i++) {
                assertEquals(skills[i], g.skills[i]);
                assertEquals(items[i], g.itemCounts[i]);
            }

            // a save on the first map of a chapter loads that chapter
            int[][] chapters = {{55, 1}, {62, 3}, {72, 5}, {82, 7}, {60, 0}};
            for (int[] c : chapters) {
                g.mapId = c[0];
                g.hud.level = 0;
                g.saveProgress();
                // Set to 9 before loading, so a load that skips setting the level fails the check.
                g.hud.level = 9;
                g.loadProgress();
                assertEquals("map " + c[0], c[1], g.hud.level);
            }
        } finally {
            // Restores the player, sets every skill true and deletes the store, so later tests see
            // neither this player nor the saved record.
            g.player = keep;
            java.util.Arrays.fill(g.skills, true);
            RecordStore.deleteRecordStore("devil");
        }
    }
}
