import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Test helper: starts the real iApp once per JVM in MicroEmulator (headless, large 240x320 device,
// system class loader, RMS in memory), presses keys through the canvas and reads the game's state.
final class Phone {
    static final int LS = -6, RS = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static GameCanvas game;

    static synchronized GameCanvas start() {
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--device",
                    "org/microemu/device/large/device.xml", "iApp"});
            waitFor(() -> iApp.gameCanvas != null, 10000);
            game = iApp.gameCanvas;
        }
        return game;
    }

    /** Starts the game if needed and brings it to the main menu (state 3), item 0, music off. */
    static GameCanvas menu() {
        start();
        if (state() == 0) {
            waitFor(() -> introStage() == 1, 5000);
            key(RS);
        } else if (state() != 3) {
            game.setState(2);
        }
        waitFor(() -> state() == 3, 10000);
        game.hud.selectedItem = 0;
        game.hud.screenState = 0;
        sleep(100);
        return game;
    }

    /** Main menu, "Новая игра", 0, 0 on the story pages: gameplay on map 50 (state 5, command 11). */
    static GameCanvas newGame() {
        menu();
        key(FIRE);
        waitFor(() -> state() == 7, 5000);
        key(48);
        key(48);
        waitFor(() -> state() == 5 && GameCanvas.currentCommand == 11 && !GameCanvas.paused, 10000);
        sleep(200);
        return game;
    }

    /** Warps the player as a warp does (startLevel: keeps health, autosaves) and waits for play. */
    static GameCanvas at(int map, int tileX, int tileY) {
        game.startLevel(map, tileX, tileY);
        waitFor(() -> state() == 5 && game.moveSpeed == map && !GameCanvas.paused, 10000);
        sleep(200);
        return game;
    }

    static int introStage() {
        Object in = field("input");
        try {
            Field f = in.getClass().getDeclaredField("stage");
            f.setAccessible(true);
            return f.getInt(in);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void key(int code) {
        game.keyPressed(code);
        sleep(120);
        game.keyReleased(code);
        sleep(120);
    }

    static void hold(int code, int millis) {
        game.keyPressed(code);
        sleep(millis);
        game.keyReleased(code);
        sleep(60);
    }

    static int state() {
        return ((Integer) field("lastKey")).intValue();
    }

    static Object field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(game, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Paints the canvas into a 240x320 image and returns its pixels. */
    static int[] screen() {
        Image img = Image.createImage(240, 320);
        game.paint(img.getGraphics());
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** Paints the canvas into a recorder and returns the strings it draws, in order. */
    static java.util.List<String> texts() {
        final java.util.List<String> out = new java.util.ArrayList<String>();
        game.paint(new javax.microedition.lcdui.Graphics() {
            public void drawString(String s, int x, int y, int anchor) { out.add(s); }
            public void drawImage(Image img, int x, int y, int anchor) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void setClip(int x, int y, int w, int h) {}
            public void setColor(int rgb) {}
            public void setFont(javax.microedition.lcdui.Font f) {}
        });
        return out;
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
        return c.ok();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
