import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.microemu.app.Headless;

// Test helper: starts the real iApp once per JVM in MicroEmulator (headless, large 240x320 device,
// system class loader, RMS in memory), presses keys through the canvas and reads the game's state.
final class Phone {
    /**
     * Soft and direction key codes used throughout. Digits go in as character codes 48 to 57.
     */
    static final int LS = -6, RS = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static GameCanvas game;

    /**
     * Synchronized and guarded by game == null, so the MIDlet starts once per JVM and every test
     * shares this one game and its state.
     */
    static synchronized GameCanvas start() {
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--device",
                    "org/microemu/device/large/device.xml", "iApp"});
            // The result is ignored. If the canvas never appears, game stays null.
            waitFor(() -> iApp.gameCanvas != null, 10000);
            game = iApp.gameCanvas;
        }
        return game;
    }

    /**
     * Starts the game if needed and brings it to the main menu (state 3), item 0: from the logo by answering
     * the music question with the right soft key (music off), from play the way the game goes there
     * (a new GameScreen, state 2).
     */
    static GameCanvas menu() {
        start();
        // State 0 is the intro. At stage 1 it asks about music, and RS answers it.
        if (state() == 0) {
            waitFor(() -> introStage() == 1, 20000);
            press(RS);
        } else if (state() != 3 && state() != 2) {
            game.menuScreen = new GameScreen(game);
            game.setState(2);
        }
        waitFor(() -> state() == 3, 10000);
        // Selection and screen are reset, so every caller starts on item 0.
        game.menuScreen.selectedItem = 0;
        game.menuScreen.screenState = 0;
        sleep(100);
        return game;
    }

    /**
     * Main menu, "Новая игра", 0, 0 on the story pages, pressing again when a press was lost (slow machine):
     * play on map 50 (state 5, command 11) with the tutorial picture of the Hud up.
     */
    static GameCanvas newGame() {
        menu();
        // Up to 5 FIRE presses, each checked, in case one is lost.
        for (int k = 0; k < 5 && state() == 3; k++) {
            key(FIRE);
            waitFor(() -> state() != 3, 1000);
        }
        waitFor(() -> state() == 7, 5000);
        // Up to 10 presses of 0 turn the story pages. The loop stops once the state leaves 7.
        for (int k = 0; k < 10 && state() == 7; k++) {
            key(48);
        }
        waitFor(() -> state() == 5 && GameCanvas.currentCommand == 11 && !GameCanvas.paused, 10000);
        sleep(200);
        return game;
    }

    /** Warps the player as a warp does (startLevel: keeps health, autosaves) and waits for play. */
    static GameCanvas at(int map, int tileX, int tileY) {
        // startLevel runs here on the test thread, beside the game's own thread.
        game.startLevel(map, tileX, tileY);
        waitFor(() -> state() == 5 && game.mapId == map && !GameCanvas.paused, 10000);
        sleep(200);
        return game;
    }

    /** New game, then the tutorial picture skipped with the right soft key: free play on map 50. */
    static GameCanvas play() {
        newGame();
        waitFor(() -> game.hud.helpVisible, 5000);
        for (int k = 0; k < 3 && game.hud.helpVisible; k++) {
            // RS is only pressed again when pressCount shows the Hud did not count the last one.
            int presses = game.hud.pressCount;
            key(RS);
            waitFor(() -> game.hud.pressCount != presses, 3000);
        }
        waitFor(() -> !game.hud.helpVisible && !game.hud.ready && !GameCanvas.paused
                && GameCanvas.currentCommand == 11, 5000);
        sleep(100);
        return game;
    }

    /** Presses 5 until the open story dialog (command 10) is closed; returns how many presses it took. */
    static int closeDialog() {
        int presses = 0;
        // At most 20 presses, so a dialog that never closes cannot hang the test.
        while (GameCanvas.currentCommand == 10 && presses < 20) {
            key(FIRE);
            presses++;
        }
        return presses;
    }

    static int introStage() {
        return ((Integer) field(field("intro"), "stage")).intValue();
    }

    static void key(int code) {
        game.keyPressed(code);
        sleep(120);
        game.keyReleased(code);
        sleep(120);
    }

    /**
     * Presses a key and holds it until the game has taken it (the handlers clear the key flags), at most
     * 2 s, and until the tick that took it has ended (a tick that opens the shop or the hero menu loads
     * images for a while), then releases it: one press is seen exactly once even when the machine is
     * slow. A key the game ignores is held the 2 s.
     */
    static void press(int code) {
        // Each key code maps to the flag its handler clears. A code with no flag gets null and is
        // held only until the next tick.
        String flag = code == 50 || code == UP ? "upHeld" : code == 56 || code == DOWN ? "downHeld"
                : code == 52 || code == LEFT ? "leftHeld" : code == 54 || code == RIGHT ? "rightHeld"
                : code == 53 || code == FIRE ? "fireHeld" : code == LS || code == -21 || code == 21 ? "leftSoftHeld"
                : code == RS || code == -11 || code == -22 || code == 22 ? "rightSoftHeld" : code == 48 ? "key0Held"
                : code == 49 ? "key1Held" : code == 51 ? "key3Held" : code == 55 ? "key7Held"
                : code == 57 ? "key9Held" : null;
        game.keyPressed(code);
        waitFor(() -> flag == null || !((Boolean) field(flag)).booleanValue(), 2000);
        // Waiting for frameTick to change keeps the key down until the tick that took it has
        // ended.
        final int tick = GameCanvas.frameTick;
        waitFor(() -> GameCanvas.frameTick != tick, 2000);
        game.keyReleased(code);
        sleep(20);
    }

    static void hold(int code, int millis) {
        game.keyPressed(code);
        sleep(millis);
        game.keyReleased(code);
        sleep(60);
    }

    static int state() {
        return ((Integer) field("gameState")).intValue();
    }

    static Object field(String name) {
        return field(game, name);
    }

    /** A field of any object of the game (GameCanvas, GameScreen, HeroShopScreen, IntroAnimation...), private too. */
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField finds fields of the object's own class only, not inherited ones.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            // Reflection failures become unchecked, so the helpers work inside lambdas and without
            // throws clauses.
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            // Field.set unboxes, so an int field takes an Integer.
            f.set(game, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Paints the canvas into a 240x320 image and returns its pixels. */
    static int[] screen() {
        Image img = Image.createImage(240, 320);
        game.paint(img.getGraphics());
        // 240 * 320 = 76800 pixels, with a row stride of 240.
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** Paints the canvas into a recorder that implements what paint calls; returns the strings drawn, in order. */
    static java.util.List<String> texts() {
        final java.util.List<String> out = new java.util.ArrayList<String>();
        game.paint(new javax.microedition.lcdui.Graphics() {
            int color;
            public void drawString(String s, int x, int y, int anchor) { out.add(s); }
            public void drawImage(Image img, int x, int y, int anchor) { img.getWidth(); }
            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) { }
            public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void drawRect(int x, int y, int w, int h) { }
            public void drawLine(int x1, int y1, int x2, int y2) { }
            public void setClip(int x, int y, int w, int h) { }
            public void clipRect(int x, int y, int w, int h) { }
            public void setColor(int rgb) { color = rgb; }
            // Packs 0xRRGGBB: r in bits 16 to 23, g in 8 to 15, b in 0 to 7.
            public void setColor(int r, int g, int b) { color = (r << 16) | (g << 8) | b; }
            public int getColor() { return color; }
            public void setFont(javax.microedition.lcdui.Font f) { }
            public javax.microedition.lcdui.Font getFont() { return GameCanvas.font; }
        });
        return out;
    }

    /** Skips what the story shows (tutorial picture, save question: RS; dialogs, messages: 5) until the player is free. */
    static void skipStory() {
        // At most 40 keys: RS for the tutorial picture and the save question (command 16), FIRE
        // otherwise.
        for (int k = 0; k < 40 && (game.hud.ready || GameCanvas.currentCommand != 11 || GameCanvas.paused); k++) {
            key(game.hud.helpVisible || GameCanvas.currentCommand == 16 ? RS : FIRE);
        }
    }

    /**
     * Warps like at(), but from the game's own thread: the map's warp (kind 62) is retargeted and put on the
     * player, so updateGame calls startLevel itself (at() runs startLevel beside initGame). Then skips the story
     * (the tutorial picture of map 50) until the player is free.
     */
    static GameCanvas warp(int map, int tileX, int tileY) {
        start();
        if (state() != 5 || game.player == null) {
            play();
        }
        Sprite w = null;
        // There is no break, so the last warp of the map is the one used.
        for (int i = 0; i < game.entityCount; i++) {
            if (game.entities[i].kind == 62) {
                w = game.entities[i];
            }
        }
        if (w == null) {
            at(map, tileX, tileY);
        } else {
            final Sprite old = game.player;
            skipStory();
            putWarp(w, map, tileX, tileY);
            // Taking the warp either leaves state 5 or replaces the player object.
            if (!waitFor(() -> state() != 5 || game.player != old, 3000)) {
                // the player touches a lever, shop or NPC first (the contact loop stops there): warp from here
                w.x = -1000;
                at(map, tileX, tileY);
            }
            // Waits for a new player on the target map in free play (command 11).
            waitFor(() -> state() == 5 && game.player != old && game.player != null && game.mapId == map
                    && GameCanvas.currentCommand == 11, 10000);
        }
        // the story starts on the first ticks of the new map (map 50: the tutorial picture)
        waitFor(() -> game.hud.ready, 600);
        skipStory();
        sleep(100);
        return game;
    }

    /** Retargets a warp (kind 62) to a map tile and puts it on the player, so the game's own thread takes it. */
    static void putWarp(Sprite w, int map, int tileX, int tileY) {
        w.warpLevel = map;
        w.targetX = tileX;
        w.targetY = tileY;
        w.active = true;
        // Placed on the player, so the game's next contact check takes it.
        w.x = game.player.x;
        w.y = game.player.y;
    }

    /** First entity of a kind (and at x, if x >= 0) on the current map. */
    static Sprite find(int kind, int x) {
        for (int i = 0; i < game.entityCount; i++) {
            Sprite s = game.entities[i];
            if (s != null && s.kind == kind && (x < 0 || s.x == x)) {
                return s;
            }
        }
        return null;
    }

    static Sprite find(int kind) {
        return find(kind, -1);
    }

    static void ticks(int n) {
        // Assumes about 50 ms per tick.
        sleep(n * 50L);
    }

    /**
     * The save (RMS "devil", record 1, 57 bytes) read as chapter, map, 5 skills (1/0), health, max health,
     * courage, coins, tile x, tile y, 5 items; the game shares the open store, so a close may come first.
     */
    static int[] savedRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("devil", true);
        byte[] b = rs.getRecord(1);
        try {
            // A store the game has already closed is tolerated.
            rs.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            // closed by the game meanwhile
        }
        // 57 bytes = 2 ints (8) + 5 booleans (5) + 11 ints (44).
        org.junit.Assert.assertEquals(57, b.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        // r[0] chapter, r[1] map, r[2] to r[6] skills, r[7] health, r[8] max health, r[9] courage,
        // r[10] coins, r[11] tile x, r[12] tile y, r[13] to r[17] items.
        int[] r = new int[18];
        r[0] = in.readInt();
        r[1] = in.readInt();
        for (int i = 0; i < 5; i++) {
            r[2 + i] = in.readBoolean() ? 1 : 0;
        }
        for (int i = 7; i < 18; i++) {
            r[i] = in.readInt();
        }
        return r;
    }

    /** Holds a key until the game reaches a condition (or the time is up), then releases it; returns the condition. */
    static boolean holdUntil(int code, Cond c, long millis) {
        game.keyPressed(code);
        boolean ok = waitFor(c, millis);
        game.keyReleased(code);
        sleep(60);
        return ok;
    }

    /** A quick tap for double taps: press, 70 ms (the game sees it at least once), release, 30 ms. */
    static void tap(int code) {
        game.keyPressed(code);
        // 70 ms is meant to span at least one game tick.
        sleep(70);
        game.keyReleased(code);
        sleep(30);
    }

    interface Cond {
        boolean ok();
    }

    static boolean waitFor(Cond c, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.ok()) {
                return true;
            }
            sleep(20);
        }
        // One last check after the deadline, so a condition met right at the end still counts.
        return c.ok();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
