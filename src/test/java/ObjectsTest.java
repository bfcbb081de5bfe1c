/*
 * Drives the running game through Phone to check gameplay on real map data: starting and
 * continuing a game, ground, air and courage combos, dives, rockets, gates and floor plates,
 * breakable and kickable objects, pick-ups, and the warp chain with its autosave. Each test places
 * the player with play(), which goes through Phone.warp so the game's own thread loads the map. It
 * then presses keys by their MIDP codes (48 to 57 are the digits 0 to 9) and polls GameCanvas and
 * Sprite fields with Phone.waitFor until a state is reached or a time limit runs out. All tests
 * share the one GameCanvas that Phone.start creates per JVM, so fields a test changes stay changed
 * for the tests after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Gameplay jobs 3, 4, 18-20, 22-24 and 33 of jobs.md, played through the real game on the
// level data (map 50 holds one of each object; maps 52/53 gates; warps 50 -> ... -> 82).
public class ObjectsTest {

    // ------------------------------------------------------------------ helpers

    static GameCanvas g() {
        // Null until Phone.start has run; play(), newGame() and Phone.menu() all call it first.
        return Phone.game;
    }

    static Sprite player() {
        return Phone.game.player;
    }

    static int courage() {
        // Read by reflection through Phone.field, so the private int field comes back boxed as an
        // Integer.
        return ((Integer) Phone.field("courage")).intValue();
    }

    /**
     * Counts the effect slots in a given state; the tests treat state 0 as a hit spark and state 1
     * as an explosion.
     */
    static int activeEffects(int state) {
        SpriteView[] fx = (SpriteView[]) Phone.field("effects");
        int n = 0;
        // A null array counts as 0, and empty (null) slots are skipped.
        for (int i = 0; fx != null && i < fx.length; i++) {
            if (fx[i] != null && fx[i].active && fx[i].state == state) {
                n++;
            }
        }
        return n;
    }

    /** Holds a key until the game has taken it (cond), then releases it. */
    static void press(int code, Phone.Cond taken) {
        Phone.game.keyPressed(code);
        try {
            // Phone.waitFor polls every 20 ms; the message carries flags() so a timeout shows the
            // player's whole state.
            assertTrue("key " + code + " taken (" + flags() + ")", Phone.waitFor(taken, 1500));
        } finally {
            // Released in finally so a failed assertion does not leave the key held for the
            // following steps and tests.
            Phone.game.keyReleased(code);
        }
    }

    static String story() {
        // Only builds a diagnostic string for assertion messages; it changes nothing.
        return "state " + Phone.state() + " cmd " + GameCanvas.currentCommand + " paused " + GameCanvas.paused + " ready "
                + g().hud.ready + " help " + g().hud.helpVisible + " map " + g().mapId + " pauseScreen "
                + Phone.field("pauseShown") + " loading " + g().loadingProgress;
    }

    static String flags() {
        Sprite p = player();
        return "pose " + p.pose + "/" + p.animation.frame + " x " + p.x + " y " + p.y + " up " + p.movingUp + " down " + p.movingDown
                + " att " + p.attacking + " stun " + p.stunned + " slide " + p.sliding + " dive " + p.diving + " fury "
                + p.chargingFury + "/" + p.furyActive + " push " + p.pushing + " hang " + p.hanging + " kb " + p.rideTimer
                + " dash " + Phone.field("dashing") + " ac " + p.actionCount + " jc " + p.jumpCount + " hurt " + p.hurt
                + " ledge " + p.ladderAbove + "/" + p.ladderBelow + " cmd " + GameCanvas.currentCommand + " ready " + g().hud.ready
                + " skills " + java.util.Arrays.toString(g().skills);
    }

    static boolean pose(int a, int b) {
        // Attack poses come in pairs, the odd one when facing left, so both members are accepted.
        return player().pose == a || player().pose == b;
    }

    /** Presses 5 once attack pose a/b has reached the frame from which pose next/next+1 may follow. */
    static void chain(int a, int frame, int next) {
        // For example, chain(80, 3, 82) waits up to 2 s for pose 80 or 81 at frame 3 or later,
        // then presses 5 until pose 82 or 83 shows.
        assertTrue("pose " + a + " frame " + frame + " (now " + player().pose + "/" + player().animation.frame + ")",
                Phone.waitFor(() -> pose(a, a + 1) && player().animation.frame >= frame, 2000));
        press(53, () -> pose(next, next + 1));
    }

    /** Ground combo without courage: 80 -> 82 -> 84; waits until it has ended. */
    static void combo() {
        // Key 53 is the digit 5, the attack key; the first press opens the combo at pose 80/81.
        press(53, () -> pose(80, 81));
        chain(80, 3, 82);
        chain(82, 3, 84);
        // Any pose outside 80 to 89 means the combo has ended, so the next press starts a new one.
        assertTrue(Phone.waitFor(() -> player().pose < 80 || player().pose > 89, 3000));
    }

    /** A game in play (a new one if none is running), then the player at a tile of a map, story skipped. */
    static void play(int map, int tileX, int tileY) {
        // Phone.warp starts a game if none is in play, retargets the map's warp (kind 62) onto the
        // player so updateGame runs startLevel, then skips the story.
        Phone.warp(map, tileX, tileY);
    }

    /** A new game from wherever the phone is. */
    static void newGame() {
        Phone.menu();
        Phone.newGame();
        Phone.skipStory();
    }

    /** Waits until a warp's target map is loaded and in play. */
    static void loaded(int map) {
        // entityCount above 1 and a set command show the map's objects are loaded, not only the
        // player; the wait allows up to 10 s.
        assertTrue(story(), Phone.waitFor(() -> Phone.state() == 5 && g().mapId == map && g().player != null
                && g().entityCount > 1 && GameCanvas.currentCommand != -1 && !GameCanvas.paused, 10000));
        // A short settle before skipping, since the story starts on the first ticks of the new
        // map.
        Phone.sleep(100);
        Phone.skipStory();
    }

    static void walkRightUntil(Phone.Cond c, long millis) {
        // Key 54 is the digit 6, walking right; it stays held until the condition holds or the
        // time runs out.
        Phone.game.keyPressed(54);
        try {
            assertTrue("walk right: map " + g().mapId + " " + flags(), Phone.waitFor(c, millis));
        } finally {
            Phone.game.keyReleased(54);
            // Gives the game time to see the release before the next step.
            Phone.sleep(60);
        }
    }

    // ------------------------------------------------------------------ job 3, new game

    @Test
    public void newGameShowsTwoStoryPagesThenMap50WithTheFullStartKit() {
        Phone.menu();
        // leftovers of an earlier game must not survive a new one
        g().coins = 7;
        // Slot 2 and skill 3 are set against the start kit, and level 5 against chapter 0, so the
        // checks below prove the new game resets them.
        g().itemCounts[2] = 0;
        g().skills[3] = false;
        g().hud.level = 5;
        // Phone.menu left item 0 selected, so fire starts the first story page (state 7).
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.state() == 7, 5000));
        assertEquals(0, Phone.field("storyPage"));
        assertTrue(Phone.texts().contains("Нажмите 0 для продолжения."));
        assertTrue(((String[]) Phone.field("storyLines"))[0].startsWith("Тин-тин ищет"));
        // Key 48, the digit 0, turns the story page as the on-screen hint asks.
        Phone.key(48);
        assertEquals(1, Phone.field("storyPage"));
        assertEquals(7, Phone.state());
        assertTrue(((String[]) Phone.field("storyLines"))[0].startsWith("На верхнем"));
        Phone.key(48);
        // Command 11 and not paused mean free play on the new map.
        assertTrue(story(), Phone.waitFor(() -> Phone.state() == 5 && GameCanvas.currentCommand == 11
                && !GameCanvas.paused, 10000));
        assertEquals(50, g().mapId);
        // Start tile x 2 gives 2 * 16 + 8 = 40: tiles are 16 px and the player stands on the
        // tile's centre.
        assertEquals(2 * 16 + 8, player().x);
        assertEquals(657, player().y);
        assertEquals(10, player().health);
        assertEquals(10, player().maxHealth);
        assertEquals(100, courage());
        assertEquals(100, g().coins);
        assertEquals(0, g().hud.level);
        // The start kit has all five skills and one of each of the five items.
        for (int i = 0; i < 5; i++) {
            assertTrue("skill " + i, g().skills[i]);
            assertEquals("item slot " + i, 1, g().itemCounts[i]);
        }
    }

    // ------------------------------------------------------------------ job 18, attack

    @Test
    public void attackComboHitsAnObjectAndAnEnemyAndAttacksInTheAir() {
        newGame();
        // Tile 25 gives 25 * 16 + 8 = 408.
        play(50, 25, 40);   // x 408, breakable 53 at 440 within reach
        Sprite box = Phone.find(53, 440);
        int c0 = courage();
        combo();
        // Three hits of one point each take the box from 5 to 2, and at 5 courage per hit give c0
        // + 15.
        assertEquals("three hits of the combo", 2, box.health);
        assertEquals("courage +5 per hit", c0 + 15, courage());

        // air attack: 2, then 5 in the air
        press(50, () -> player().movingUp);
        assertTrue(Phone.waitFor(() -> player().pose == 27 || player().pose == 94, 1000));
        press(53, () -> player().pose == 35);
        // The air attack counts as one action of this jump.
        assertEquals(1, player().actionCount);
        // A fourth hit from the air takes the box from 2 to 1.
        assertTrue("the air attack hits too", Phone.waitFor(() -> box.health == 1, 500));
        // Waits for the landing so the next warp starts from the ground.
        assertTrue(Phone.waitFor(() -> !player().movingUp && !player().movingDown, 3000));

        // an enemy loses 1 per hit, with a spark and +5 courage
        play(50, 84, 40);   // x 1352, enemy kind 1 at 1400
        Sprite enemy = Phone.find(1);
        // Not asserted: it only gives the player up to 2 s to reach the idle pose 0/1 before the
        // attack.
        Phone.waitFor(() -> pose(0, 1), 2000);
        int h0 = enemy.health;
        int c1 = courage();
        press(53, () -> pose(80, 81));
        // The sword reaches the enemy 48 px to the right of 1352.
        assertTrue(Phone.waitFor(() -> enemy.health < h0, 1000));
        assertEquals(h0 - 1, enemy.health);
        assertTrue("spark", Phone.waitFor(() -> activeEffects(0) > 0, 500));
        assertTrue("hurt pose " + enemy.pose, enemy.pose == 4 || enemy.pose == 5);
        assertTrue(courage() >= c1 + 5);
    }

    // ------------------------------------------------------------------ job 19, dive

    @Test
    public void diveFromAJumpBreaksTheCrackedFloorAndFallsThrough() {
        // Tile 60 gives 60 * 16 + 8 = 968.
        play(50, 60, 40);   // x 968, on the cracked floor 58 at 976 over the gap
        g().skills[3] = true;   // smash
        Sprite floor = Phone.find(58, 976);
        assertEquals(0, floor.pose);
        // y / 16 * 16 rounds down to the tile row's top, so the start y of 657 gives 656.
        assertEquals("stands on the floor", 656, player().y / 16 * 16);
        press(50, () -> player().movingUp);
        assertTrue(Phone.waitFor(() -> player().pose == 27 || player().pose == 94, 1000));
        // Key 56, the digit 8, starts the dive while in the air; the smash skill set above allows
        // it.
        press(56, () -> player().diving);
        assertTrue("dive pose " + player().pose, player().pose == 31 || player().pose == 33);
        assertTrue(Phone.waitFor(() -> player().pose == 33, 2000));
        assertTrue(Phone.waitFor(() -> floor.pose == 1 || !floor.active, 500));
        assertTrue(Phone.waitFor(() -> !floor.active, 1000));
        // 688 is two tile rows (32 px) below the floor row at 656, so the player has dropped
        // through the gap.
        assertTrue("falls into the gap: " + player().y, Phone.waitFor(() -> player().y >= 688, 2000));
        assertTrue(Phone.waitFor(() -> !player().diving && !player().movingDown, 2000));

        // the dive hits what it comes down on
        play(50, 25, 40);   // x 408, breakable 53 at 440
        Sprite box = Phone.find(53, 440);
        press(50, () -> player().movingUp);
        // Waiting for pose 94 gives the dive enough height to land on the box.
        assertTrue(Phone.waitFor(() -> player().pose == 94, 1000));   // near the top of the jump
        press(56, () -> player().diving);
        // One dive hit takes the fresh box from 5 to 4.
        assertTrue(Phone.waitFor(() -> box.health == 4, 2000));
    }

    // ------------------------------------------------------------------ jobs 20, 23: courage, rocket, kind 57

    @Test
    public void courageAuraLongComboRocketExplodesAndOnlyCourageBreaks57() {
        // Tile 32 gives 32 * 16 + 8 = 520.
        play(50, 32, 40);   // x 520: breakable 57 at 540 within reach, 63 at 590 ahead
        Sprite b57 = Phone.find(57, 540);
        Sprite b63 = Phone.find(63, 590);
        g().skills[2] = true;   // courage
        combo();
        // After three hits without courage, kind 57 keeps its full 5.
        assertEquals("57 takes no hit without courage", 5, b57.health);
        assertFalse(player().furyActive);

        // At 99 the courage key 55 (the digit 7) must not start the charge pose 21/22; 100 is the
        // lowest value that does.
        Phone.set("courage", 99);
        Phone.key(55);
        assertFalse("courage needs 100", pose(21, 22));
        Phone.set("courage", 100);
        press(55, () -> pose(21, 22));
        assertTrue(player().chargingFury);
        assertTrue(Phone.waitFor(() -> player().furyActive, 1000));
        assertTrue("aura /spr/fury", Phone.waitFor(() -> Phone.field("furyAura") != null, 1000));
        int c = courage();
        // Phone.ticks sleeps 50 ms per tick, here 200 ms.
        Phone.ticks(4);
        assertTrue("courage runs down", courage() < c);

        press(53, () -> pose(80, 81));
        chain(80, 3, 82);
        chain(82, 3, 84);
        // The longer combo steps wait for later frames: 8 for pose 84/85 and 6 for pose 86/87.
        chain(84, 8, 86);
        chain(86, 6, 88);
        // With courage active, each of the four hits counts on 57: 5 - 4 = 1.
        assertEquals("four hits in courage", 1, b57.health);
        assertTrue("rocket", Phone.waitFor(() -> Phone.find(90) != null, 1000));
        Sprite rocket = Phone.find(90);
        assertTrue(rocket.facingRight);
        assertTrue("explosion /spr/bomb", Phone.waitFor(() -> activeEffects(1) > 0, 1000));
        // The rocket's 10 points take 57 from 1 to -9.
        assertEquals("the rocket hits 57: -10", 1 - 10, b57.health);
        assertTrue(Phone.waitFor(() -> !rocket.active, 500));
        // The rocket stops at 57, so the 63 further right keeps its 5.
        assertEquals(5, b63.health);
        assertTrue(Phone.waitFor(() -> b57.pose == 2, 1000));
        // the aura ends with the courage
        Phone.set("courage", 1);
        assertTrue(Phone.waitFor(() -> !player().furyActive && Phone.field("furyAura") == null, 1000));
    }

    /** Courage (7 with 100), then the long combo up to 88/89, which fires a rocket; returns the rocket. */
    static Sprite courageRocket() {
        // A rocket left on the map from an earlier call is remembered so the wait below needs a
        // new one.
        Sprite before = Phone.find(90);
        g().skills[2] = true;
        Phone.set("courage", 100);
        // Either condition shows the key was taken: the charge pose, or fury already active.
        press(55, () -> player().furyActive || pose(21, 22));
        assertTrue(Phone.waitFor(() -> player().furyActive, 1000));
        press(53, () -> pose(80, 81));
        chain(80, 3, 82);
        chain(82, 3, 84);
        chain(84, 8, 86);
        chain(86, 6, 88);
        assertTrue("rocket", Phone.waitFor(() -> Phone.find(90) != null && Phone.find(90) != before, 1000));
        return Phone.find(90);
    }

    /**
     * The rocket reaches what the sword cannot: a switch 68 px ahead, and an enemy placed in its
     * path.
     */
    @Test
    public void rocketBreaksASwitchOutOfReachAndHurtsAnEnemyByFive() {
        // Tile 66 gives 66 * 16 + 8 = 1064.
        play(52, 66, 40);   // x 1064: switch 60 at 1132 beyond the reach of 5, its gate at 516
        Sprite sw = Phone.find(60, 1132);
        Sprite gate = Phone.find(59, 516);
        courageRocket();
        assertTrue("switch hit by the rocket", Phone.waitFor(() -> sw.pose == 1, 1000));
        assertTrue(Phone.waitFor(() -> gate.pose >= 2, 1000));
        // Waits for the camera pan to the gate and back to end before the next warp.
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.field("panning"), 5000));

        play(50, 80, 40);   // x 1288, the enemies further right
        Sprite enemy = Phone.find(1);
        // Kept inactive while the combo runs so it cannot interrupt the player, then moved 40 px
        // ahead of the rocket and brought back.
        enemy.active = false;
        Sprite rocket = courageRocket();
        int h0 = enemy.health;
        enemy.x = rocket.x + 40;   // in the rocket's way
        enemy.active = true;
        assertTrue(Phone.waitFor(() -> !rocket.active, 1000));
        // The rocket takes 5 from an enemy, not the 10 it takes from kind 57.
        assertEquals(h0 - 5, enemy.health);
        assertTrue("explosion", activeEffects(1) > 0);
    }

    // ------------------------------------------------------------------ job 22, gates

    @Test
    public void closedGateBlocksUntilItsSwitchBreaksThenTheCameraShowsItOpening() {
        // Tile 2 gives x 40, with the switch 12 px and the gate 22 px to the right.
        play(52, 2, 40);    // x 40: switch 60 at 52, its gate 59 at 62
        Sprite sw = Phone.find(60, 52);
        Sprite gate = Phone.find(59, 62);
        Phone.hold(54, 500);
        // The closed gate at 62 stops the player more than 8 px before it.
        assertTrue("blocked at " + player().x, player().x < 62 - 8);
        press(53, () -> sw.pose == 1);
        assertTrue(Phone.waitFor(() -> gate.pose >= 2, 500));
        // Checked right after the gate starts to open, before the pan can end.
        assertTrue((Boolean) Phone.field("panning"));
        // Pose 4 is reached after 2 and shows the gate fully open.
        assertTrue(Phone.waitFor(() -> gate.pose == 4, 2000));
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.field("panning"), 4000));
        // With the gate open, walking right now gets past 100.
        walkRightUntil(() -> player().x > 100, 3000);
    }

    @Test
    public void floorPlatePansTheCameraToItsGateAndBack() {
        play(53, 2, 40);    // plate 61 at 152, gate 59 at 383, warp behind it
        Sprite plate = Phone.find(61, 152);
        Sprite gate = Phone.find(59, 383);
        // Walking onto the plate presses it down (pose 1), which starts the pan.
        walkRightUntil(() -> plate.pose == 1, 4000);
        int back = ((Integer) Phone.field("panReturnX")).intValue();   // the camera x when the plate went down
        // the gate at 383 on a 480-px map: camera x clamped to 480 - 240
        assertTrue("camera at the gate", Phone.waitFor(() -> g().cameraX == -240, 2000));
        assertTrue(Phone.waitFor(() -> gate.pose == 4, 2000));
        assertTrue("camera back", Phone.waitFor(() -> !(Boolean) Phone.field("panning"), 4000));
        // The camera returns to the x noted when the plate went down; cameraX holds it negated.
        assertEquals(-back, g().cameraX);
        // The warp behind the open gate takes the player to map 54.
        walkRightUntil(() -> g().mapId == 54, 6000);
        loaded(54);
    }

    // ------------------------------------------------------------------ job 23, break and kick

    @Test
    public void fiveHitsBreak53And56AndAKickedStoneFliesIntoAnEnemy() {
        // Each row is kind, object x and the start tile x: tile 25 gives 408 and tile 32 gives
        // 520.
        for (int[] obj : new int[][] {{53, 440, 25}, {56, 490, 32}}) {
            play(50, obj[2], 40);
            Sprite box = Phone.find(obj[0], obj[1]);
            if (obj[0] == 56) {
                // Key 52, the digit 4, turns the player left without the combo starting.
                press(52, () -> !player().facingRight);   // from the right, facing left: 81, 83, 85
                // Result not asserted: it waits for the idle pose after turning.
                Phone.waitFor(() -> pose(0, 1), 1000);
            }
            combo();
            // Two combos of three swings each leave both kinds at 0 health.
            combo();
            assertEquals("kind " + obj[0], 0, box.health);
            assertTrue(Phone.waitFor(() -> box.pose == 2, 1000));
            // A broken object shows pose 2 but stays active on the map.
            assertTrue(box.active);
        }

        // Tile 81 gives 81 * 16 + 8 = 1304.
        play(50, 81, 40);   // x 1304, past the hazards: kickable 91 at 1320, enemy kind 1 at 1400 on screen
        Sprite stone = Phone.find(91, 1320);
        Sprite enemy = Phone.find(1);
        int h0 = enemy.health;
        // A kick sets the stone's pose to 2, and it flies right (facingRight) toward the enemy.
        press(53, () -> stone.pose == 2);
        assertTrue(Phone.waitFor(() -> stone.facingRight, 500));
        // The flying stone takes 2 from the enemy and passes on beyond it.
        assertTrue(Phone.waitFor(() -> enemy.health == h0 - 2, 1000));
        assertTrue("the stone flies on and is gone off the screen", Phone.waitFor(() -> !stone.active, 3000));
        assertTrue(stone.x > enemy.x);
    }

    // ------------------------------------------------------------------ job 24, pick-ups

    @Test
    public void heartItemAndCoinsArePickedUpByTouch() {
        // Tile 7 gives 7 * 16 + 8 = 120.
        play(50, 7, 40);    // x 120: heart 95 at 140, item 96 (pose 6) at 170, coins 97 at 200
        player().health = 7;
        g().itemCounts[0] = 1;
        g().coins = 100;
        // Past 215 the player has touched all three pick-ups.
        walkRightUntil(() -> player().x > 215, 3000);
        // The heart adds 2: 7 + 2 = 9.
        assertEquals(9, player().health);
        assertEquals("item 6 goes to slot 0", 2, g().itemCounts[0]);
        // The coin pick-up adds 20 to 80 in steps of 10 to the 100 set above.
        assertTrue("coins " + g().coins, g().coins >= 120 && g().coins <= 180 && g().coins % 10 == 0);
        // Coins are looked up at x 200 so this checks the pick-up just touched, not another coin
        // of kind 97.
        assertFalse(Phone.find(95).active || Phone.find(96).active || Phone.find(97, 200).active);

        play(50, 7, 40);
        player().health = 9;
        // Stopping past 150 touches only the heart at 140.
        walkRightUntil(() -> player().x > 150, 3000);
        // 9 + 2 is capped at the maximum health of 10.
        assertEquals("never above the maximum", 10, player().health);
    }

    // ------------------------------------------------------------------ job 33, warps

    @Test
    public void warpsChainFrom50To82KeepingHealthAndAutosaving() throws Exception {
        // Each row follows one warp; the last row's target, 82, ends the chain.
        int[][] chain = { // map, start tile x, warp x, target map, target tile x
            {50, 122, 2010, 52, 2}, {52, 27, 480, 53, 2}, {53, 25, 440, 54, 6}, {54, 63, 1050, 55, 2},
            {55, 25, 450, 60, 2}, {60, 41, 700, 61, 2}, {61, 22, 400, 62, 2}, {62, 25, 450, 70, 2},
            {70, 22, 450, 71, 2}, {71, 22, 450, 72, 2}, {72, 25, 450, 80, 2}, {80, 25, 450, 81, 2},
            {81, 8, 180, 82, 2}};
        // Makes sure a game is in play before the first row's warp.
        play(50, 2, 40);
        // Chapter 0 here lets the 54 to 55 hook below show as a change to 1.
        g().hud.level = 0;
        for (int[] w : chain) {
            // flight maps 70/71: the player's 48x32 box is centred on y, at tile row 40 it sticks in the floor
            play(w[0], w[1], w[0] == 70 || w[0] == 71 ? 38 : 40);
            for (int i = 0; i < g().entityCount; i++) {
                if (g().entities[i].kind > 0 && g().entities[i].kind < 50) {
                    // Kinds 1 to 49 are enemies here; turning them off keeps them from stopping or
                    // hurting the walk to the warp.
                    g().entities[i].active = false;   // enemies are not what this test is about
                }
            }
            Sprite warp = Phone.find(62);
            // The warp's x must match the table, so a changed map shows up as a failure here.
            assertEquals("warp of map " + w[0], w[2], warp.x);
            assertEquals(w[3], warp.warpLevel);
            // Health 7 is below the maximum of 10, so a reset on the new map would show.
            player().health = 7;
            walkRightUntil(() -> g().mapId == w[3], 4000);
            loaded(w[3]);
            assertEquals("map " + w[3] + " keeps health", 7, player().health);
            // For example, target tile 2 gives 2 * 16 + 8 = 40.
            assertEquals(w[4] * 16 + 8, player().x);
            // Phone.savedRecord reads the autosave: r[0] chapter, r[1] map, r[2] to r[6] skills,
            // r[7] health, r[8] max health, r[9] courage, r[10] coins, r[11] and r[12] the tile,
            // r[13] to r[17] items.
            int[] r = Phone.savedRecord();
            assertEquals(w[3], r[1]);
            assertEquals(7, r[7]);
            assertEquals(w[4], r[11]);
            // Maps 70 and 71 start on tile row 38, all others on row 40.
            assertEquals(w[3] == 70 || w[3] == 71 ? 38 : 40, r[12]);
            if (w[0] == 54) {
                assertEquals("chapter hook 54 -> 55", 1, g().hud.level);
            }
        }
        assertEquals(82, g().mapId);
    }

    // ------------------------------------------------------------------ job 4, continue

    @Test
    public void continueLoadsTheSavedMapTileHealthCourageCoinsSkillsAndItems() throws Exception {
        // Starts from map 50 so the values set below are saved by the warp to map 60.
        play(50, 2, 40);
        g().hud.level = 2;
        boolean[] skills = {true, false, true, false, true};
        int[] items = {2, 0, 1, 3, 4};
        System.arraycopy(skills, 0, g().skills, 0, 5);
        System.arraycopy(items, 0, g().itemCounts, 0, 5);
        player().health = 7;
        Phone.set("courage", 150);
        g().coins = 333;
        // play() goes through a warp, whose startLevel autosaves.
        play(60, 4, 40);   // through a warp: startLevel saves
        int[] r = Phone.savedRecord();
        assertEquals(2, r[0]);
        assertEquals(60, r[1]);
        // r[3] is skill 1, set false above, saved as 0.
        assertEquals(0, r[3]);
        assertEquals(7, r[7]);
        assertEquals(150, r[9]);
        assertEquals(333, r[10]);
        assertEquals(4, r[11]);
        // r[16] is item slot 3: 13 + 3.
        assertEquals(3, r[16]);

        // what is in memory now must not matter
        g().coins = 0;
        // Courage is private, so it is set through reflection; these values all differ from the
        // save.
        Phone.set("courage", 0);
        java.util.Arrays.fill(g().skills, true);
        java.util.Arrays.fill(g().itemCounts, 9);
        g().hud.level = 0;
        // Phone.menu leaves item 0 selected, so one press right (key 54) is needed to reach item
        // 1.
        Phone.menu();
        assertTrue(g().hasSave);
        Phone.key(54);
        assertEquals(1, g().menuScreen.selectedItem);
        assertTrue(Phone.texts().contains("Продолжить"));
        Phone.key(Phone.FIRE);
        // Fire on item 1, the continue item, loads the saved map 60.
        assertTrue(Phone.waitFor(() -> Phone.state() == 5 && g().mapId == 60 && !GameCanvas.paused, 10000));
        Phone.sleep(200);
        // Saved tile 4 gives 4 * 16 + 8 = 72, and row 40 the same y of 657 a new game has.
        assertEquals(4 * 16 + 8, player().x);
        assertEquals(657, player().y);
        assertEquals(7, player().health);
        assertEquals(10, player().maxHealth);
        assertEquals(150, courage());
        assertEquals(333, g().coins);
        assertEquals(2, g().hud.level);
        for (int i = 0; i < 5; i++) {
            assertEquals("skill " + i, skills[i], g().skills[i]);
            assertEquals("item slot " + i, items[i], g().itemCounts[i]);
        }
        // The shared game carries these skills into the following tests, so all are turned back
        // on.
        java.util.Arrays.fill(g().skills, true);   // for the tests after this one
    }
}
