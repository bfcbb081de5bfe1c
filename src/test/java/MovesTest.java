/*
 * Plays the hero on the emulated phone and checks walking, jumping, crouching, the ladder, the
 * block, hazards, the HUD and death. Checks read Sprite and GameCanvas fields and screen pixels.
 * press holds a key until a condition on the game's state holds, so the tests are paced by the
 * game thread. Watch runs a high-priority thread that polls the current hero every 2 ms, logging
 * each pose change and the smallest y. saw then checks that an expected pose sequence appears in
 * order, gaps allowed. HUD checks compare screen pixels with pixels of the ui images the game
 * itself loaded, so the test needs no pixel values of its own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Player jobs 11-17, 21, 31 and 32 of jobs.md, played on map 50 (contracts.md 6: platform 51 at 720,
// block 52 at 650, ladder at column 50, spikes at columns 64-65, hazards 64-67 at 1090-1240).
// Each test puts the game where it needs it: Phone.play() (new game) or fresh() (map 50 reloaded at a tile
// with full health: the hero stands at x = 16 * tile + 8, feet y 657). Keys are held until the game has
// taken them (press), so the tests wait for the game's state, not for the clock.
public class MovesTest {

    /**
     * MIDP digit key codes, 48 plus the digit: 2 up, 8 down, 4 left, 6 right, 5 fire, 7 courage, 1
     * and 3 side jumps.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, COURAGE = 55;
    static final int JUMP_LEFT = 49, JUMP_RIGHT = 51;

    static GameCanvas g() {
        return Phone.game;
    }

    static Sprite p() {
        return Phone.game.player;
    }

    /**
     * Indexes a screen array 240 pixels wide, row by row; (20, 20) is px[20 * 240 + 20] =
     * px[4820].
     */
    static int at(int[] px, int x, int y) {
        return px[y * 240 + x];
    }

    /** Holds a key until the game has reacted (cond), then releases it. */
    static void press(int code, Phone.Cond reacted) {
        // Fails the test if the game has not reacted within 3 s.
        assertTrue("the game took key " + code, Phone.holdUntil(code, reacted, 3000));
    }

    /** Reloads map 50 at tile (tileX, 40) with full health (a warp keeps the health); watches the new hero. */
    static Watch fresh(int tileX) {
        // If start does not leave the game in play (state 5) with a hero, a new game is begun.
        Phone.start();
        if (Phone.state() != 5 || p() == null) {
            Phone.play();
        }
        // Health is set before the warp because the warp keeps it. The Watch is given the old hero
        // to skip, so it records only the hero of the reloaded map.
        p().health = 10;
        Watch w = new Watch(p());
        Phone.warp(50, tileX, 40);
        return w;
    }

    /** Records, from another thread, the poses the hero goes through and his highest point. */
    static final class Watch {
        /**
         * poses and minY are written by the watch thread without a lock. Callers read them after
         * stop, whose join makes those writes visible.
         */
        final List<Integer> poses = new ArrayList<Integer>();
        int minY = Integer.MAX_VALUE;
        private final Sprite skip;
        private volatile boolean on = true;
        private final Thread thread = new Thread(new Runnable() {
            public void run() {
                while (on) {
                    Sprite s = p();
                    if (s != null && s != skip) {
                        int pose = s.pose;
                        // Only changes are logged, so a pose held over many polls appears once. A
                        // pose repeats in the list only when another pose came between.
                        if (poses.isEmpty() || poses.get(poses.size() - 1) != pose) {
                            poses.add(pose);
                        }
                        minY = Math.min(minY, s.y);
                    }
                    // At 2 ms a pose shown for a shorter time can be missed, which is one reason
                    // saw allows gaps.
                    Phone.sleep(2);
                }
            }
        });

        Watch() {
            this(null);
        }

        /** Records only a hero other than skip (the one of the map about to be reloaded). */
        Watch(Sprite skip) {
            this.skip = skip;
            // Maximum priority helps the 2 ms poll keep pace with the game thread.
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }

        Watch stop() {
            // The 10 ms sleep gives the thread time to record the last pose before the loop ends.
            Phone.sleep(10);
            on = false;
            try {
                thread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return this;
        }

        /** The poses were seen in this order (others may lie between them). */
        boolean saw(int... seq) {
            // Greedy in-order match: with poses [0, 5, 2, 0], saw(0, 2, 0) advances k at 0, 2 and
            // 0 and returns true. saw(2, 5) returns false because 5 comes before 2.
            int k = 0;
            for (int i = 0; i < poses.size() && k < seq.length; i++) {
                if (poses.get(i) == seq[k]) {
                    k++;
                }
            }
            return k == seq.length;
        }

        public String toString() {
            return poses.toString();
        }
    }

    // ------------------------------------------------------------------ job 11

    /** A pixel of /ui/ui<i>.png as the game loaded it (the HUD is compared with its own images). */
    static int ui(int i, int x, int y) {
        int[] one = new int[1];
        ((Image[]) Phone.field("images"))[i].getRGB(one, 0, 1, x, y, 1, 1);
        return one[0];
    }

    static int uiWidth(int i) {
        return ((Image[]) Phone.field("images"))[i].getWidth();
    }

    /** Paints the screen and checks the five hearts (at 50 + 18 i, 7) against the hero's health. */
    static void heartsShowHealth() {
        int h, again;
        int[] px;
        // Health is read before and after the screen grab, and the grab is repeated until both
        // reads match, so the picture belongs to a single health value.
        do {
            h = p().health;
            px = Phone.screen();
            again = p().health;
        } while (h != again);
        for (int i = 0; i < 5; i++) {
            // Each heart is 2 health; for h = 7, hearts 0 to 2 are full, heart 3 is half and heart
            // 4 is empty. The ui5 rows are 16 px apart and are sampled at (8, 16 * row + 8), the
            // same offset as the screen point (58 + 18 i, 15).
            int row = i < h / 2 ? 0 : i == h / 2 && h % 2 == 1 ? 1 : 2; // ui5: full, half, empty
            assertEquals("health " + h + ", heart " + i, ui(5, 8, 16 * row + 8), at(px, 58 + 18 * i, 15));
        }
    }

    /** The courage fill (/ui/ui7 at 53, 28) ends where drawPowerBar cuts it for a courage up to 100. */
    static void barShowsCourage(int[] px, int courage) {
        // The filled width scales the image width by courage with integer division; a 60 px image
        // at courage 85 gives end = 51. The last filled column must match ui7, and the column two
        // past it must not.
        int end = uiWidth(7) * courage / 100;
        assertEquals("filled up to " + end, ui(7, end - 1, 1), at(px, 53 + end - 1, 29));
        assertTrue("not filled after " + end, at(px, 53 + end + 1, 29) != ui(7, end - 1, 1));
    }

    /** The coin counter (/ui/ui12 digit cells from 73, 41) has as many cells as the coins have digits. */
    static void counterShowsDigits(int[] px, int digits) {
        // ui12 holds ten digit cells, each w wide, and cell 0 (the digit 0) is sampled at (1, 1).
        // The coin totals here end in 0, so the last digit cell shows 0 and the cell after it must
        // differ.
        int w = uiWidth(12) / 10;
        assertEquals(ui(12, w * 0 + 1, 1), at(px, 73 + w * (digits - 1) + 1, 42)); // the last digit is a 0
        assertTrue(at(px, 73 + w * digits + 1, 42) != ui(12, 1, 1));
    }

    @Test
    public void hudShowsFaceHeartsCourageBarAndCoinsAndFollowsTheGame() {
        // A new game must show health 10, courage 100 and 100 coins.
        Phone.play();
        int[] px = Phone.screen();
        assertEquals("face /ui/ui2", ui(2, 20, 20), at(px, 20, 20));
        assertEquals(10, p().health);
        heartsShowHealth();
        assertEquals(100, Phone.field("courage"));
        barShowsCourage(px, 100);
        assertEquals("coin icon /ui/ui11", ui(11, 5, 5), at(px, 55, 42));
        assertEquals(100, g().coins);
        counterShowsDigits(px, 3);

        // spikes: the face turns to /ui/ui3 while a hit is fresh; the hearts follow the health
        fresh(62).stop();
        // keyPressed and keyReleased are called directly, so the key stays down for the whole
        // loop. The screen is grabbed only while the hero is hurt, because the hurt face lasts
        // only as long as that flag.
        g().keyPressed(RIGHT);
        boolean hurtFace = false;
        long end = System.currentTimeMillis() + 8000;
        while (!hurtFace && System.currentTimeMillis() < end) {
            Phone.sleep(1);
            if (p().hurt) {
                hurtFace = at(Phone.screen(), 20, 20) == ui(3, 20, 20);
            }
        }
        g().keyReleased(RIGHT);
        assertTrue("face /ui/ui3 when hurt", hurtFace);
        assertTrue(p().health < 10);
        heartsShowHealth();
        // Setting health to 7 checks the half heart without another hit.
        p().health = 7;
        heartsShowHealth();
        assertTrue(Phone.waitFor(() -> !p().hurt && at(Phone.screen(), 20, 20) == ui(2, 20, 20), 3000));

        // courage (7): the bar is used up one point a tick
        fresh(10).stop();
        // Holds 7 until furyActive. Once courage has dropped below 90, the screen is sampled with
        // a retry, like the hearts, so the bar matches one courage value.
        press(COURAGE, () -> p().furyActive);
        assertTrue(Phone.waitFor(() -> (Integer) Phone.field("courage") < 90, 3000));
        int courage;
        do {
            courage = (Integer) Phone.field("courage");
            px = Phone.screen();
        } while (courage != (Integer) Phone.field("courage"));
        barShowsCourage(px, courage);

        // coins: picking up /scene/obj97 at x 200 raises the counter by 20..80
        press(RIGHT, () -> !Phone.find(97, 200).active);
        int coins = g().coins;
        assertTrue("coins " + coins, coins >= 120 && coins <= 180 && coins % 10 == 0);
        counterShowsDigits(Phone.screen(), 3);
    }

    // ------------------------------------------------------------------ job 12

    @Test
    public void walkingMovesTheHeroAndTheCameraKeepsSixtyPixelsAhead() {
        // Tile 25 puts the hero at 16 * 25 + 8 = 408, with the camera placing him at screen x 60.
        fresh(25).stop();
        assertEquals(408, p().x);
        assertEquals("camera with the hero 60 px left of the centre", 60, p().x + g().cameraX);
        Watch w = new Watch();
        // Holding 6 until he is 60 px further; speedX is 4, and the poses go stand 0, walk 2,
        // stand 0.
        press(RIGHT, () -> p().x >= 408 + 60);
        assertEquals(4, p().speedX);
        Phone.waitFor(() -> p().pose == 0, 1000);
        w.stop();
        assertTrue(w.toString(), w.saw(0, 2, 0));
        assertTrue(p().facingRight);
        assertEquals(60, p().x + g().cameraX);

        int x = p().x;
        w = new Watch();
        // Walking left at least 100 px, and until the screen x is at least 180, gives the camera
        // time to swing. The poses go stand 0, walk left 3, stand left 1, and the feet stay at
        // 657.
        press(LEFT, () -> p().x <= x - 100 && p().x + g().cameraX >= 180);
        Phone.waitFor(() -> p().pose == 1, 1000);
        w.stop();
        assertTrue(w.toString(), w.saw(0, 3, 1));
        assertFalse(p().facingRight);
        int screenX = p().x + g().cameraX;
        assertTrue("the camera turned to keep 60 px ahead on the left: " + screenX, screenX <= 185);
        assertEquals(657, p().y);
    }

    // ------------------------------------------------------------------ jobs 13, 14

    @Test
    public void jumpAndDoubleJumpThenLand() {
        // Tile 10 is x 168. A tap of 2 must run the jump poses 25, 27, 94 and 29 and land on stand
        // 0 with jumpCount back at 0.
        fresh(10).stop();
        Watch w = new Watch();
        press(UP, () -> p().movingUp);
        assertTrue(Phone.waitFor(() -> p().jumpCount == 0 && p().pose == 0, 3000));
        w.stop();
        assertTrue(w.toString(), w.saw(25, 27, 94, 29, 0));
        // y grows downwards, so the height is the starting feet y, 657, minus the smallest y seen.
        // The landing leaves the feet at 656.
        int single = 657 - w.minY;
        assertTrue("single jump height " + single, single >= 50 && single <= 70);
        assertEquals(656, p().y);

        // 2 again at the top of the jump: a second jump (100); a third one is not possible
        w = new Watch();
        // The first 2 starts a jump. Once the hero falls (movingDown), a second 2 must set
        // jumpCount to 2 and send him up with pose 100. The third Watch starts only then, and the
        // extra tap must show no new jump poses.
        press(UP, () -> p().movingUp);
        assertTrue(Phone.waitFor(() -> p().movingDown, 2000));
        press(UP, () -> p().jumpCount == 2);
        assertTrue(Phone.waitFor(() -> p().movingUp, 500));
        Watch third = new Watch();
        Phone.key(UP);
        assertTrue(Phone.waitFor(() -> p().jumpCount == 0 && p().pose == 0, 3000));
        w.stop();
        third.stop();
        assertTrue(w.toString(), w.saw(25, 27, 94, 100, 27, 29, 0));
        assertFalse(third.toString(), third.saw(25) || third.saw(94, 100));
        // The second jump must top the single one by more than 30 px, measured from 656, and the
        // hero must land at his starting x.
        assertTrue("the second jump goes higher: " + (656 - w.minY), 656 - w.minY > single + 30);
        assertEquals(656, p().y);
        assertEquals(168, p().x);
    }

    @Test
    public void sideJumpsGoRightAndLeftAtDoubleSpeed() {
        fresh(10).stop();
        Watch w = new Watch();
        // A side jump moves at speedX 8 and must carry the hero at least 8 * 12 = 96 px from 168.
        press(JUMP_RIGHT, () -> p().movingUp && p().speedX == 8);
        assertTrue(Phone.waitFor(() -> p().jumpCount == 0 && p().pose == 0, 3000));
        w.stop();
        assertTrue(w.toString(), w.saw(25, 27, 94, 27, 29, 0));
        assertTrue(p().x >= 168 + 8 * 12);
        assertTrue(p().facingRight);
        assertTrue(657 - w.minY >= 50);
        assertEquals(656, p().y);
        int x = p().x;

        w = new Watch();
        press(JUMP_LEFT, () -> p().movingUp && p().speedX == 8);
        assertTrue(Phone.waitFor(() -> p().jumpCount == 0 && p().pose == 1, 3000));
        w.stop();
        // The left versions use the poses 26, 28, 95 and 30 and end on stand-left 1.
        assertTrue(w.toString(), w.saw(26, 28, 95, 28, 30, 1));
        assertFalse(p().facingRight);
        assertTrue(p().x <= x - 8 * 12);
        assertEquals(656, p().y);

        // 3 in the air after a jump (facing left) is the second jump, to the right
        w = new Watch();
        // 2 while facing left shows pose 28 in the air. Then 3 starts the second jump (jumpCount
        // 2), which turns him right with pose 100.
        press(UP, () -> p().movingUp);
        assertTrue(Phone.waitFor(() -> p().pose == 28, 1000));
        press(JUMP_RIGHT, () -> p().jumpCount == 2);
        assertTrue(Phone.waitFor(() -> p().facingRight, 500));
        assertEquals(100, p().pose);
        assertTrue(Phone.waitFor(() -> p().jumpCount == 0 && p().pose == 0, 3000));
        w.stop();
        assertTrue(w.toString(), w.saw(26, 100, 29));
    }

    // ------------------------------------------------------------------ job 15

    @Test
    public void doubleTapDashesAtFourteenPixelsATick() {
        fresh(10).stop();
        // Holds 6 until the walk pose, releases it, then taps 6 again. The tap must return with
        // dashing already set and pose 23.
        press(RIGHT, () -> p().pose == 2);
        Phone.tap(RIGHT);
        assertTrue("second 6 within 5 ticks", g().dashing);
        assertEquals(23, p().pose);
        assertTrue(Phone.waitFor(() -> p().speedX == 14, 1000));
        int x = p().x;
        assertTrue(Phone.waitFor(() -> !g().dashing, 2000));
        // At 14 px a tick, five ticks is 70 px; afterwards the walking speed of 4 comes back.
        assertTrue("dash distance " + (p().x - x), p().x - x >= 14 * 5);
        assertEquals(4, p().speedX);

        press(LEFT, () -> !p().facingRight);
        Phone.tap(LEFT);
        assertTrue("second 4 within 5 ticks", g().dashing);
        assertEquals(24, p().pose);
        x = p().x;
        assertTrue(Phone.waitFor(() -> !g().dashing, 2000));
        assertTrue("dash distance " + (x - p().x), x - p().x >= 14 * 5);

        // a second tap after the 5-tick window only walks
        press(RIGHT, () -> p().pose == 2);
        // rightTapTimer counts the tap window down. Only once it reaches 0 is the next tap taken
        // as a plain walk.
        assertTrue(Phone.waitFor(() -> (Integer) Phone.field("rightTapTimer") == 0, 2000));
        Phone.tap(RIGHT);
        assertFalse(g().dashing);
        assertTrue(p().pose != 23);
    }

    // ------------------------------------------------------------------ job 16

    @Test
    public void crouchThenSlideOnTheGroundAndDropThroughThePlatform() {
        fresh(10).stop();
        // A held 8 crouches (pose 96) and must halve the height from 80 to 40.
        press(DOWN, () -> p().pose == 96);
        assertTrue("crouched", Phone.waitFor(() -> p().height == 40, 500));
        int x = p().x;
        Watch w = new Watch();
        // A second 8 from the crouch slides at least 60 px, through poses 37 and 98 back to 0, and
        // restores height 80 and speed 4.
        press(DOWN, () -> p().sliding);
        assertTrue(Phone.waitFor(() -> !p().sliding && p().pose == 0, 3000));
        w.stop();
        assertTrue(w.toString(), w.saw(96, 37, 98, 0));
        assertTrue("slide distance " + (p().x - x), p().x - x >= 60);
        assertEquals(80, p().height);
        assertEquals(4, p().speedX);
        // Crouching again and pressing 2 must stand the hero up.
        press(DOWN, () -> p().pose == 96);
        press(UP, () -> p().pose == 0);
        assertEquals("2 stands up from the crouch", 80, p().height);

        // on the kind-51 platform (x 720, top y 608): 8, 8 drops 32 px through it to the floor
        fresh(44).stop();
        // Tile 44 is x 712; a straight jump lands him on the platform with his feet at 608.
        press(UP, () -> p().movingUp);
        assertTrue("landed on the platform", Phone.waitFor(() -> p().y == 608 && p().pose == 0, 3000));
        press(DOWN, () -> p().pose == 96);
        w = new Watch();
        // A second 8 while crouched on the platform takes the feet below 608. He then falls
        // through poses 94 and 29 to the floor at 656, with x unchanged.
        press(DOWN, () -> p().y > 608);
        assertTrue(Phone.waitFor(() -> p().y == 656 && !p().movingDown, 3000));
        w.stop();
        assertTrue(w.toString(), w.saw(96, 94, 29));
        assertFalse(p().sliding);
        assertEquals(712, p().x);
    }

    // ------------------------------------------------------------------ job 17

    @Test
    public void ladderClimbUpOffTheTopAndBackDown() {
        // Tile 49 is x 792. Walking right to 800 reaches ladder column 50, which starts at 50 * 16
        // = 800, and 2 grabs it with pose 6.
        fresh(49).stop();
        press(RIGHT, () -> p().x >= 800);
        press(UP, () -> p().hanging);
        assertTrue("2 at the ladder grabs it", Phone.waitFor(() -> p().pose == 6, 500));

        // pose 6 animates only while climbing
        g().keyPressed(UP);
        // Holding 2 climbs to y 640 and must change the animation frame. After the release, two
        // ticks let him settle, then y and frame must hold for six more ticks.
        assertTrue(Phone.waitFor(() -> p().y <= 640, 2000));
        int f1 = p().animation.frame;
        assertTrue(Phone.waitFor(() -> p().animation.frame != f1, 1000));
        g().keyReleased(UP);
        Phone.ticks(2);
        int y = p().y, f3 = p().animation.frame;
        Phone.ticks(6);
        assertEquals("hangs still", y, p().y);
        assertEquals("the frame stays while not moving", f3, p().animation.frame);
        assertTrue(p().hanging);
        assertEquals(6, p().pose);

        Watch w = new Watch();
        // 2 at the top leaves the ladder through pose 7 and stands on row 34, at 34 * 16 = 544.
        press(UP, () -> !p().hanging);
        assertTrue(Phone.waitFor(() -> p().pose == 0, 1000));
        w.stop();
        assertTrue(w.toString(), w.saw(6, 7, 0));
        assertEquals("on the ladder top (row 34)", 544, p().y);
        Phone.ticks(4);
        assertEquals("stands there", 544, p().y);

        w = new Watch();
        // From the top, 8 grabs the ladder again (pose 104, then 6). A second 8 climbs down until
        // he lets go below 600 and falls to 656.
        press(DOWN, () -> p().hanging);
        press(DOWN, () -> !p().hanging && p().y > 600);
        assertTrue(Phone.waitFor(() -> p().y == 656 && !p().movingDown, 2000));
        w.stop();
        assertTrue(w.toString(), w.saw(104, 6));
    }

    // ------------------------------------------------------------------ job 21

    @Test
    public void grabPushAndPullTheBlock() {
        // Tile 38 is x 616. Walking right must stop at canPush, between 611 and 628, where 628 =
        // 650 - 16 - 6.
        fresh(38).stop();
        Sprite block = Phone.find(52);
        assertEquals(650, block.x);
        press(RIGHT, () -> p().canPush);
        Phone.ticks(3);
        int x = p().x;
        assertTrue("walking stops at the block: " + x, x <= 650 - 16 - 6 && x > 610);
        // 5 grabs the block: pushing, with pose 102.
        press(FIRE, () -> p().pushing);
        assertTrue(Phone.waitFor(() -> p().pose == 102, 500));

        Watch w = new Watch();
        // Pushing the block 16 px shows pose 61 while moving, and hero and block must shift by the
        // same amount. Pulling back to 650 must keep them together and leave the hero facing left.
        press(RIGHT, () -> block.x >= 650 + 16);
        assertTrue(Phone.waitFor(() -> p().pose == 102, 1000));
        w.stop();
        assertTrue(w.toString(), w.saw(102, 61, 102));
        assertEquals("hero and block moved together", block.x - 650, p().x - x);

        w = new Watch();
        press(LEFT, () -> block.x <= 650);
        assertTrue(Phone.waitFor(() -> p().pose == 102, 1000));
        w.stop();
        assertTrue(w.toString(), w.saw(61, 102));
        assertEquals("pulled back together", block.x - 650, p().x - x);
        assertFalse(p().facingRight);

        // 5 again lets go and returns him to pose 1. Walking 16 px left must leave the block where
        // it was.
        press(FIRE, () -> !p().pushing);
        assertTrue(Phone.waitFor(() -> p().pose == 1, 500));
        int bx = block.x, px = p().x;
        press(LEFT, () -> p().x <= px - 16);
        assertEquals("let go: the block stays", bx, block.x);
    }

    // ------------------------------------------------------------------ job 31

    @Test
    public void spikesAndHazardsHurtAndTheIceTrapFreezes() {
        // spikes (code 5, columns 64-65): -2 and the hurt pose; the pit hurts again after the recovery
        Watch w = fresh(62);
        // Tile 62 is x 1000. Walking right into columns 64 and 65 (x 1024 to 1055) costs 2 health
        // and shows pose 11 after walk 2.
        press(RIGHT, () -> p().health < 10);
        w.stop();
        assertEquals(8, p().health);
        assertTrue(w.toString(), w.saw(2, 11));
        assertTrue(p().hitStunned);
        // Walking on drops the feet into the pit at 672, where a second hit after the recovery
        // takes health from 8 to 6.
        press(RIGHT, () -> p().y > 657);
        assertTrue("down in the pit", Phone.waitFor(() -> p().y == 672, 1000));
        assertTrue("hurt again once recovered (30 ticks)", Phone.waitFor(() -> p().health == 6, 4000));

        // kind 65 at 1140: -4
        fresh(71).stop();
        assertTrue(Phone.waitFor(() -> p().health < 10, 2000));
        assertEquals(6, p().health);
        assertTrue(p().hitStunned);

        // kind 66 patrols from 1190 along x: -4
        fresh(73).stop();
        // The kind-66 hazard must be left of 1190 once it has hit, so it has moved.
        Sprite h66 = Phone.find(66);
        assertTrue(Phone.waitFor(() -> p().health < 10, 2000));
        assertEquals(6, p().health);
        assertTrue(h66.x < 1190);

        // kind 67 patrols from y 640 up and down: -4
        fresh(77).stop();
        Sprite h67 = Phone.find(67);
        assertTrue(Phone.waitFor(() -> p().health < 10, 2000));
        assertEquals(6, p().health);
        // The kind-67 hazard must rise above y 630 within a second, so it has moved.
        assertTrue(Phone.waitFor(() -> h67.y < 630, 1000));

        // kind 64 at 1090: freezes the hero in /spr/freeze; the ice breaks after 10 ticks: -1 and knock-back
        fresh(67).stop();
        // Tile 67 is x 1080, next to the trap at 1090. freezeOverlay is read by reflection, and
        // its Layer reference is kept so it can still be checked after the game clears the field.
        assertTrue(Phone.waitFor(() -> p().iceTrapped && Phone.field("freezeOverlay") != null, 4000));
        final Layer ice = (Layer) Phone.field("freezeOverlay");
        int x = p().x;
        g().keyPressed(LEFT);
        Phone.ticks(3);
        // Whether he is frozen is read after the three ticks, because the ice can break during
        // them. No movement is required only if he was still frozen.
        boolean frozen = p().iceTrapped;
        int xFrozen = p().x;
        g().keyReleased(LEFT);
        if (frozen) {
            assertEquals("frozen: no walking", x, xFrozen);
        }
        assertTrue(Phone.waitFor(() -> !p().iceTrapped && Phone.field("freezeOverlay") == null && p().health == 9, 3000));
        assertEquals("the ice broke (animation 1)", 1, ice.animationIndex);
        assertTrue(ice.finished);
        assertTrue(p().hitStunned);
        assertTrue(Phone.waitFor(() -> p().pose != 11, 2000));
        // After the ice breaks (health 9), the hurt pose must end with the hero left of where he
        // stood.
        assertTrue("knocked back", p().x < x);
    }

    // ------------------------------------------------------------------ job 32

    @Test
    public void deathShowsTheDeadScreenThenTheMainMenuWithoutSaving() throws Exception {
        fresh(62).stop();
        // The saved record taken before dying is compared at the end to show that death did not
        // save.
        int[] saved = Phone.savedRecord();

        // Health 2, so one spike hit brings it to 0 or below.
        p().health = 2;
        Watch w = new Watch();
        press(RIGHT, () -> p().health <= 0);
        // The clock for the dead screen starts once currentCommand reaches 14. The death poses 11
        // and 13 must have played to the end, and the game must be paused.
        assertTrue(Phone.waitFor(() -> GameCanvas.currentCommand == 14, 3000));
        long t = System.currentTimeMillis();
        w.stop();
        assertTrue(w.toString(), w.saw(11, 13));
        assertTrue(p().isAnimationDone());
        assertTrue(GameCanvas.paused);
        int[] px = Phone.screen();
        // The same colour 0xff5a0000 must appear at the centre and at a corner.
        assertEquals("/ui/dead.png over the screen", 0xff5a0000, at(px, 120, 160));
        assertEquals(0xff5a0000, at(px, 20, 20));
        // RIGHT and FIRE must leave currentCommand at 14.
        Phone.key(RIGHT);
        Phone.key(FIRE);
        assertEquals("keys do nothing", 14, GameCanvas.currentCommand);

        // The menu (state 3) must appear within 10 s, at least 2.3 s after the dead screen showed,
        // with the game unpaused.
        assertTrue(Phone.waitFor(() -> Phone.state() == 3, 10000));
        long shown = System.currentTimeMillis() - t;
        assertTrue("dead screen for about 2.5 s: " + shown, shown >= 2300);
        assertFalse(GameCanvas.paused);
        assertArrayEquals("no save on death", saved, Phone.savedRecord());
    }
}
