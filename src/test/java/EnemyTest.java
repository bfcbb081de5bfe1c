import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Jobs 29 (enemies), 30 (mini-bosses) and 34 (flight maps), played through the real game loop.
 * Setups the keys cannot reach in reasonable time are written directly (other enemies switched
 * off, an enemy put at a distance, a boss's health lowered); the behaviour itself runs in the game.
 */
public class EnemyTest {

    /** The enemy of that kind on the current map; every other enemy (and the NPC, kind 50) is switched off. */
    static Sprite only(int kind) {
        Sprite found = null;
        // Index 0 is never examined or switched off.
        for (int i = 1; i < Phone.game.entityCount; i++) {
            Sprite s = Phone.game.entities[i];
            // Only kinds 1-50 are touched; platforms (51) and objects such as 80 and 81 stay
            // active.
            if (s.kind > 0 && s.kind <= 50) {
                // A second enemy of the same kind is switched off too, so exactly one remains.
                if (s.kind == kind && found == null) {
                    found = s;
                } else {
                    s.active = false;
                }
            }
        }
        // This is null when the map has no enemy of that kind.
        return found;
    }

    static boolean in(int pose, int a, int b) {
        return pose == a || pose == b;
    }

    /** Waits up to millis, noting every pose the sprite shows (ticks are 50 ms, polled every 5 ms). */
    static boolean watch(Sprite s, Set<Integer> poses, Phone.Cond until, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Polling every 5 ms against 50 ms ticks catches every pose the sprite shows.
            poses.add(s.pose);
            if (until.ok()) {
                return true;
            }
            Phone.sleep(5);
        }
        // One last check at the deadline, so a condition met during the final sleep still counts.
        return until.ok();
    }

    /** Free play (state 5, command 11): the running game when a test left it there, else a new game. */
    static GameCanvas playing() {
        // The running game is reused only in free play with a living player; anything else starts
        // a new game.
        if (Phone.game != null && Phone.state() == 5 && GameCanvas.currentCommand == 11 && Phone.game.player != null
                && Phone.game.player.health > 0) {
            Phone.skipStory();
            return Phone.game;
        }
        return Phone.play();
    }

    static void healAndWaitForRecovery() {
        Phone.waitFor(() -> !Phone.game.player.hitStunned && !Phone.game.player.hurt, 3000);
        // Health is set to 10 only after the stun ends, so "health < 10" later means a new hit.
        Phone.game.player.health = 10;
    }

    @Test
    public void enemyChasesHurtsThePlayerAndDiesToTheCombo() {
        GameCanvas g = playing();
        Phone.warp(50, 83, 40);                      // x 1336: enemy 1 (x 1400) sees him, cannot reach him yet
        Sprite e = only(1);
        healAndWaitForRecovery();
        Set<Integer> poses = new HashSet<Integer>();
        assertTrue("enemy 1 hits the player", watch(e, poses, () -> g.player.health < 10, 5000));
        // One hit costs exactly one health.
        assertEquals(9, g.player.health);
        assertTrue("attacked (pose 14): " + poses, poses.contains(14));
        assertTrue("came closer than it started", e.x < 1400);
        assertTrue("the player is knocked down", in(g.player.pose, 11, 12));
        assertTrue(g.player.hitStunned);

        // the combo: 5 again and again, facing the enemy (the hit turned the player towards it)
        assertTrue(g.player.facingRight);
        poses.clear();
        // Key 53 is '5'; each round is about 120 ms, so every press spans more than one tick.
        for (int i = 0; i < 40 && e.active; i++) {
            g.keyPressed(53);
            watch(e, poses, () -> false, 60);
            g.keyReleased(53);
            watch(e, poses, () -> false, 60);
        }
        watch(e, poses, () -> !e.active, 3000);
        assertTrue("hurt (4/5): " + poses, poses.contains(4) || poses.contains(5));
        assertTrue("knocked down (8/9): " + poses, poses.contains(8) || poses.contains(9));
        assertTrue("dies (12/13): " + poses, poses.contains(12) || poses.contains(13));
        assertTrue(e.health <= 0);
        assertFalse("vanished", e.active);
    }

    @Test
    public void sightAndAttackRangesOfEveryKindAndTheFall() {
        GameCanvas g = playing();
        Phone.warp(50, 90, 40);
        // Kind 44's sight equals its reach, so it is not expected to walk before striking.
        int[][] kinds = {{1, 140, 50}, {3, 140, 50}, {4, 140, 60}, {5, 140, 60}, {44, 40, 40}};  // kind, sight, reach
        for (int[] k : kinds) {
            Sprite e = only(k[0]);
            healAndWaitForRecovery();
            // only() may have switched it off during an earlier kind's turn.
            e.active = true;
            if (k[0] == 1) {
                // dropped onto the platform (kind 51 at x 720, top y 608) far from the player: lands on its top
                e.x = 720;
                e.y = 560;
                assertTrue("lands on the platform", Phone.waitFor(() -> e.y == 608 && !e.movingDown, 2000));
            }
            // out of sight (to his right), dropped from 96 px above the floor for kind 1
            e.x = g.player.x + k[1] + 10;
            // 656 is the floor y; 560 is 96 px above it.
            e.y = k[0] == 1 ? 560 : 656;
            if (k[0] == 1) {
                assertTrue("falls", Phone.waitFor(() -> e.y > 560 && e.movingDown, 1000));
                assertTrue("lands on the floor", Phone.waitFor(() -> e.y == 656 && !e.movingDown, 2000));
            }
            assertTrue("kind " + k[0] + " idles: " + e.pose, Phone.waitFor(() -> in(e.pose, 0, 1) && !e.waiting, 2000));
            int x = e.x;
            Phone.sleep(600);
            assertEquals("kind " + k[0] + " stays out of sight", x, e.x);
            assertTrue("kind " + k[0] + " still idles: " + e.pose, in(e.pose, 0, 1));
            assertEquals(10, g.player.health);

            // in sight
            e.x = g.player.x + k[1] - 10;
            Set<Integer> poses = new HashSet<Integer>();
            // it comes no closer than where it stops to strike (it walks away afterwards)
            final int standX = g.player.x;
            // Tracks the smallest distance to the right of where the player stood.
            final int[] closest = {e.x - standX};
            assertTrue("kind " + k[0] + " attacks", watch(e, poses, () -> {
                closest[0] = Math.min(closest[0], e.x - standX);
                return g.player.health < 10;
            }, 4000));
            // One more sample, since the hit may land before the closest step is seen.
            Phone.sleep(100);
            closest[0] = Math.min(closest[0], e.x - standX);
            if (k[1] > k[2]) {
                assertTrue("kind " + k[0] + " chased (walk pose 2): " + poses, poses.contains(2));
            }
            assertTrue("kind " + k[0] + " attacked within its reach: " + closest[0],
                    closest[0] > 0 && closest[0] <= k[2]);
            assertEquals("kind " + k[0] + " took one health", 9, g.player.health);
            e.active = false;
        }
    }

    @Test
    public void playerIsImmuneForThirtyTicksAfterAHitThenCanBeHitAgain() {
        GameCanvas g = playing();
        Phone.warp(50, 83, 40);
        Sprite e = only(1);
        healAndWaitForRecovery();
        assertTrue(Phone.waitFor(() -> g.player.health == 9, 5000));
        long hit = System.currentTimeMillis();
        Set<Integer> poses = new HashSet<Integer>();
        assertTrue(watch(e, poses, () -> !g.player.hitStunned, 4000));
        long immune = System.currentTimeMillis() - hit;
        assertEquals("no damage while immune", 9, g.player.health);
        // 30 ticks * 50 ms = 1500 ms; the bounds are wide to absorb timing jitter.
        assertTrue("immune about 30 ticks (1.5 s): " + immune + " ms", immune > 1000 && immune < 3500);
        assertTrue(g.player.actionCounter >= 30);
        assertTrue("hit again afterwards", Phone.waitFor(() -> g.player.health == 8, 8000));
    }

    @Test
    public void miniBossesAttackEvery100TicksAndUnlockTheirSkillWhenDefeated() {
        GameCanvas g = playing();
        int[][] bosses = {{10, 55}, {11, 62}, {12, 72}, {13, 82}};
        for (int[] b : bosses) {
            // Time is taken before the warp, so no boss tick can precede it, and 100 ticks * 50 ms
            // gives at least about 5000 ms.
            long start = System.currentTimeMillis();     // before the boss exists: ticks are >= 50 ms apart
            Phone.warp(b[1], 16, 40);                    // x 264, the boss stands at 330
            Sprite boss = only(b[0]);
            healAndWaitForRecovery();
            if (b[0] != 10) {
                // Lowering the freeze timer shortens the wait; boss 10 keeps the full count for
                // the timing check.
                boss.freezeTimer = 90;                   // boss 10 shows the full 100 ticks; the others start soon
            }
            assertTrue("boss " + b[0] + " starts its special attack: map " + g.mapId + " pose " + boss.pose + " ft " + boss.freezeTimer + " x " + boss.x + " hurt " + boss.hurt + " h " + boss.health + " paused " + GameCanvas.paused + " cmd " + GameCanvas.currentCommand + " ready " + g.hud.ready,
                    Phone.waitFor(() -> boss.frozen && in(boss.pose, 14, 15), 12000));
            if (b[0] == 10) {
                long t = System.currentTimeMillis() - start;
                assertTrue("after 100 ticks: " + t + " ms", t >= 4950 && t < 15000);
            }
            int x = boss.x;
            Set<Integer> poses = new HashSet<Integer>();
            if (b[0] == 10) {
                assertTrue("boss 10 charges at the player", watch(boss, poses, () -> Math.abs(boss.x - x) >= 24, 2000));
            } else if (b[0] == 13) {
                assertTrue("boss 13 dashes (pose 12/13)", watch(boss, poses,
                        () -> in(boss.pose, 12, 13) && Math.abs(boss.x - x) >= 24, 3000));
            } else {
                // bosses 11 and 12 strike where they stand; the player walks into the blows
                for (int i = 0; i < 30 && boss.x - g.player.x > 45 && g.player.health == 10; i++) {
                    Phone.hold(54, 60);
                }
                assertTrue("boss " + b[0] + " hits the player", watch(boss, poses, () -> g.player.health < 10, 3000));
                assertTrue(boss.frozen);
            }

            // defeat it: one health left, 5 until it lies dead (pose 10/11)
            g.skills[b[0] - 10] = false;
            healAndWaitForRecovery();
            boss.health = 1;
            for (int i = 0; i < 60 && boss.health > 0; i++) {
                int dx = boss.x - g.player.x;
                // The player closes in or turns around first; 5 only strikes while facing the boss
                // within 40 px.
                if (Math.abs(dx) > 40 || (dx > 0) != g.player.facingRight) {
                    Phone.hold(dx > 0 ? 54 : 52, 60);
                } else {
                    g.keyPressed(53);
                    Phone.sleep(70);
                    g.keyReleased(53);
                    Phone.sleep(50);
                }
            }
            assertTrue("boss " + b[0] + " defeated", boss.health <= 0);
            assertTrue("lies dead", Phone.waitFor(() -> in(boss.pose, 10, 11), 3000));
            assertTrue("skill " + (b[0] - 10) + " unlocked", Phone.waitFor(() -> g.skills[b[0] - 10], 500));
            assertEquals("the death path ran (deathTimer = boss y)", boss.y, g.bossDeathY);
        }
    }

    @Test
    public void flightOnMap70() {
        GameCanvas g = playing();
        Phone.warp(70, 10, 34);
        assertTrue(GameCanvas.flying);
        Sprite p = g.player;
        int x = p.x;
        int y = p.y;
        // Keys 54, 52, 50 and 56 are '6', '4', '2' and '8'.
        Phone.hold(54, 500);
        assertTrue("6 flies right", p.x > x + 20);
        assertEquals("no gravity", y, p.y);
        assertEquals(110, p.pose);
        assertEquals(48, p.width);
        assertEquals(32, p.height);
        x = p.x;
        Phone.hold(52, 500);
        assertTrue("4 flies left", p.x < x - 20);
        assertEquals(111, p.pose);
        x = p.x;
        Phone.hold(50, 500);
        assertTrue("2 flies up", p.y < y - 20);
        // Flying up leaves x unchanged.
        assertEquals(x, p.x);
        y = p.y;
        Phone.hold(56, 300);
        assertTrue("8 flies down", p.y > y + 10);
        y = p.y;
        Phone.sleep(500);
        assertEquals("hovers", y, p.y);
        Phone.key(53);
        Phone.sleep(150);
        assertTrue("no attack: " + p.pose, in(p.pose, 110, 111));
        Phone.key(48);
        Phone.sleep(150);
        // Key 48 ('0') leaves the command at 11 while flying.
        assertEquals("no arsenal", 11, GameCanvas.currentCommand);
        // objects 80 and 81 collide with the box the Sprite constructor gives them
        for (int i = 1; i < g.entityCount; i++) {
            Sprite s = g.entities[i];
            if (s.kind == 80) {
                assertEquals(32, s.width);
                assertEquals(32, s.height);
            }
            if (s.kind == 81) {
                assertEquals(47, s.width);
                assertEquals(16, s.height);
            }
        }
    }
}
