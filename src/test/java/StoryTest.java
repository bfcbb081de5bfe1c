import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Story jobs 35-39, 42, 43, 45 of jobs.md: the Hud drives dialogs, messages, the tutorial picture
// and the chapters through the real game (one emulator for the class, each test starts a new game).
public class StoryTest {

    static GameCanvas game() {
        return Phone.game;
    }

    static Hud hud() {
        return Phone.game.hud;
    }

    /**
     * Joins every drawn text with '|' so contains() can look for a phrase in any of them, and a
     * match cannot run from one text into the next.
     */
    static String joined() {
        StringBuilder sb = new StringBuilder();
        for (String s : Phone.texts()) {
            sb.append(s).append('|');
        }
        return sb.toString();
    }

    /**
     * Goes to map at tile (tileX, tileY) through the current map's warp, put on the player, so that the
     * game's own thread loads the map; unlike Phone.warp it leaves what the story shows on arrival open.
     */
    static void arrive(int map, int tileX, int tileY) {
        Sprite w = Phone.find(62);
        assertNotNull("a warp on map " + game().mapId + ", state " + Phone.state() + ", command "
                + GameCanvas.currentCommand, w);
        // The wait needs a different player object, so it only passes once the new map has loaded,
        // not while the old player is still there.
        final Sprite old = game().player;
        Phone.putWarp(w, map, tileX, tileY);
        assertTrue(Phone.waitFor(() -> Phone.state() == 5 && game().player != null && game().player != old
                && game().mapId == map, 10000));
        // Gives the game thread time after the load before the test acts.
        Phone.sleep(200);
    }

    /** Walks right in short steps until cond holds (or time runs out). */
    static boolean walkRightUntil(Phone.Cond cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!cond.ok() && System.currentTimeMillis() < end) {
            Phone.hold(Phone.RIGHT, 150);
        }
        // Checked once more so that a cond which came true during the last hold still counts.
        return cond.ok();
    }

    /** Knocks the mini-boss down with no health left, as the last hit does; its death runs in updateEnemy. */
    static void knockOut(Sprite boss) {
        boss.health = 0;
        boss.hurt = true;
        boss.canHit = false;
        // The pose follows the facing, as it does after the last hit.
        boss.setPose(boss.facingRight ? 9 : 8);
    }

    // job 39: the tutorial picture at the start of a new game, skipped with the right soft key
    @Test
    public void tutorialPictureAtNewGameIsSkippedWithRightSoftKeyAndPlayResumes() {
        Phone.newGame();
        assertTrue(Phone.waitFor(() -> hud().helpVisible, 3000));
        assertNotNull(hud().image);
        assertTrue(hud().ready);
        assertEquals(0, hud().level);
        assertTrue(joined().contains("Правый софт-пропустить."));
        // Baseline for the retry loop, which resends RS at most three times and stops once
        // pressCount moves, so exactly one press is counted.
        int presses = hud().pressCount;
        int x = game().player.x;
        // While the picture is shown, holding right for 300 ms must leave x unchanged.
        Phone.hold(Phone.RIGHT, 300);
        assertEquals("the picture holds the player", x, game().player.x);

        for (int k = 0; k < 3 && hud().pressCount == presses; k++) {
            Phone.key(Phone.RS);
            Phone.waitFor(() -> hud().pressCount != presses, 2000);
        }
        assertTrue(Phone.waitFor(() -> !hud().helpVisible, 2000));
        assertEquals(presses + 1, hud().pressCount);
        assertNull(hud().image);
        assertFalse(hud().ready);
        assertFalse(GameCanvas.paused);
        assertEquals("RS skipped the picture, no hero menu", 11, GameCanvas.currentCommand);
        assertFalse(joined().contains("Правый софт-пропустить."));
        Phone.hold(Phone.RIGHT, 200);
        assertTrue("play goes on", game().player.x > x);
    }

    // jobs 36, 37: the artist's trigger on map 50 opens a dialog; 5 advances and closes it
    @Test
    public void artistTriggerOpensDialogThatAdvancesTwoLinesAtATimeAndCloses() {
        Phone.play();
        // Closing the dialog must add exactly one to this count.
        int closed = hud().dialogCount;
        assertTrue(walkRightUntil(() -> GameCanvas.currentCommand == 10, 8000));
        assertTrue(hud().ready);
        assertTrue(hud().countDialogs);
        assertTrue(hud().hidden);
        assertTrue(joined().contains("Художник"));
        assertTrue(game().dialog.lines[0].startsWith("Здравствуй"));
        assertTrue(game().dialog.lines.length > 2);
        assertEquals(0, game().dialog.lineIndex);

        Phone.key(Phone.RS);
        assertEquals("RS does not leave the dialog", 10, GameCanvas.currentCommand);
        int x = game().player.x;
        Phone.hold(Phone.RIGHT, 300);
        assertEquals("the player listens", x, game().player.x);

        // The first FIRE types the page out and a later one turns it, so lineIndex goes from 0 to
        // 2; six tries bound the loop.
        for (int k = 0; k < 6 && game().dialog.lineIndex == 0; k++) {
            Phone.key(Phone.FIRE); // types the page out, then shows the next two lines
        }
        assertEquals(2, game().dialog.lineIndex);
        assertEquals(10, GameCanvas.currentCommand);
        Phone.closeDialog();
        assertEquals(11, GameCanvas.currentCommand);
        assertEquals(closed + 1, hud().dialogCount);
        assertTrue(Phone.waitFor(() -> !hud().ready, 1000));
        assertFalse(hud().hidden);
        assertFalse(GameCanvas.paused);
        x = game().player.x;
        Phone.hold(Phone.RIGHT, 300);
        assertTrue("play goes on", game().player.x > x);
        assertEquals(closed + 1, hud().dialogCount);
    }

    // job 36 (maps 70, 80): the triggers 101 and 102 speak through the artist too
    @Test
    public void flightMapAndMap80TriggersOpenTheArtistsDialogs() {
        Phone.play();
        arrive(70, 6, 40); // on the trigger at x 114: flight (keys 4/6) does not move the player here
        assertTrue(Phone.waitFor(() -> GameCanvas.currentCommand == 10, 6000));
        assertTrue(joined().contains("Художник"));
        assertTrue(game().dialog.lines[0].startsWith("Видишь"));
        Phone.closeDialog();
        assertTrue(Phone.waitFor(() -> !hud().ready && GameCanvas.currentCommand == 11, 1000));

        arrive(80, 2, 40);
        assertTrue(walkRightUntil(() -> GameCanvas.currentCommand == 10, 8000));
        assertTrue(joined().contains("Художник"));
        assertTrue(game().dialog.lines[0].startsWith("Ты почти"));
        Phone.closeDialog();
        assertTrue(Phone.waitFor(() -> !hud().ready && GameCanvas.currentCommand == 11, 1000));
    }

    // jobs 35, 46: the NPC speaks once, heals the hurt player, walks away, and the player is free
    @Test
    public void npcOpensItsDialogOnceHealsThePlayerThenLeavesAndThePlayerIsFree() {
        Phone.play();
        arrive(55, 2, 40);
        Phone.find(10).active = false; // the mini-boss stays out of this scene
        Sprite npc = Phone.find(50);
        assertTrue(npc.active);
        Sprite p = game().player;
        // Below maxHealth, so the NPC's heal has something to restore.
        p.health = 3;
        int closed = hud().dialogCount;
        assertTrue(walkRightUntil(() -> GameCanvas.currentCommand == 10, 8000));
        assertTrue(joined().contains("Повар"));
        assertTrue(hud().ready);
        Phone.closeDialog();
        assertEquals(closed + 1, hud().dialogCount);
        assertTrue(Phone.waitFor(() -> !hud().ready, 1000));
        // A health of 10 also passes, since the heal may finish before either pose is seen.
        assertTrue("the heal: poses 75/76", Phone.waitFor(() -> p.pose == 75 || p.pose == 76 || p.health == 10, 1000));
        assertTrue("full health", Phone.waitFor(() -> p.health == p.maxHealth && !p.dying, 2000));
        boolean addhp = false;
        // An effect in MODE_SECOND stands for the /spr/addhp effect the heal starts.
        for (SpriteView fx : (SpriteView[]) Phone.field("effects")) {
            addhp |= fx.state == SpriteView.MODE_SECOND;
        }
        assertTrue("/spr/addhp", addhp);
        assertFalse(p.bonusFlag);
        assertFalse(GameCanvas.paused);
        assertTrue("the NPC walks away", Phone.waitFor(() -> npc.scripted || !npc.active, 1000));
        assertTrue(Phone.waitFor(() -> !npc.active, 5000));
        assertFalse(GameCanvas.paused);
        int x = game().player.x;
        // The NPC has left, so walking past its last x must succeed.
        walkRightUntil(() -> game().player.x > npc.x, 3000);
        assertTrue("the player walks on", game().player.x > x + 40);
        assertEquals("one dialog only", closed + 1, hud().dialogCount);
        assertEquals(11, GameCanvas.currentCommand);
    }

    // job 33 + chapter hook: the warp 54 -> 55 raises the chapter, saves it, shows its text on map 55
    @Test
    public void chapterWarpRaisesChapterAndShowsItsTextOnTheNewMap() throws Exception {
        Phone.play();
        arrive(54, 63, 40);
        assertEquals(0, hud().level);
        assertTrue(walkRightUntil(() -> game().mapId == 55, 5000));
        assertEquals(1, hud().level);
        // The chapter is written to the save as soon as the warp raises it.
        assertEquals("the chapter is the first int of the save", 1, Phone.savedRecord()[0]);
        assertTrue(Phone.waitFor(() -> Phone.state() == 5 && GameCanvas.currentCommand == 10, 5000));
        assertTrue(joined().contains("Тин-тин"));
        assertTrue(game().dialog.lines[0].startsWith("Глава 1."));
        Phone.closeDialog();
        assertTrue(Phone.waitFor(() -> !hud().ready && GameCanvas.currentCommand == 11, 1000));
        assertFalse(GameCanvas.paused);
        assertEquals(1, hud().level);
    }

    // jobs 30, 42, 44: a mini-boss's death announces the skill, moves the chapter on (1 -> 2) and asks to save
    @Test
    public void bossDeathAnnouncesTheSkillAsksToSaveAndMovesTheChapterOn() throws Exception {
        Phone.play();
        // Starts from chapter 1, so the death must move it to 2.
        hud().level = 1;
        arrive(55, 2, 40);
        Phone.find(50).active = false;
        Sprite boss = Phone.find(10);
        // Baselines: count must grow before the banner, and timer must grow by one by the time the
        // chapter text shows.
        int counted = hud().count;
        int messages = hud().timer;
        knockOut(boss);
        assertTrue(Phone.waitFor(() -> hud().level == 2, 3000));
        assertTrue(Phone.waitFor(() -> hud().ready, 2000));
        assertTrue(Phone.waitFor(() -> game().skills[0], 500));
        assertTrue("the banner", Phone.waitFor(() -> GameCanvas.currentCommand == 13, 6000));
        assertTrue("a pause came first", hud().count > counted);
        Sprite p = game().player;
        // The banner is placed at the player's screen position plus the camera offset.
        assertEquals(p.x + game().cameraX, p.offsetX);
        assertEquals(p.y + game().cameraY, p.offsetY);
        assertTrue(joined().contains("Level-до"));
        assertTrue("the message", Phone.waitFor(() -> GameCanvas.currentCommand == 17, 6000));
        assertTrue(joined().contains("Спринт"));
        // Lowered before the question, so the 10 saved in r[7] shows the save stores full health.
        p.health = 4;
        assertTrue("the save question", Phone.waitFor(() -> GameCanvas.currentCommand == 16, 6000));
        assertTrue(joined().contains("Разве это документально?"));
        // The left soft key answers "Да".
        Phone.press(Phone.LS);
        int[] r = Phone.savedRecord();
        assertEquals("saved with the new chapter", 2, r[0]);
        assertEquals(55, r[1]);
        assertEquals("saved with full health", 10, r[7]);
        assertTrue("the chapter's text", Phone.waitFor(() -> GameCanvas.currentCommand == 10, 6000));
        assertEquals(messages + 1, hud().timer);
        assertTrue(game().dialog.lines[0].startsWith("Глава 2."));
        Phone.closeDialog();
        assertTrue(Phone.waitFor(() -> !hud().ready && GameCanvas.currentCommand == 11, 1000));
        assertFalse(GameCanvas.paused);
        assertEquals(2, hud().level);
        int x = game().player.x;
        Phone.hold(Phone.RIGHT, 300);
        assertTrue("play goes on", game().player.x > x);

        // "Продолжить" loads what "Да" saved: map 55 (where the game puts chapter 1 back) with full health
        p.health = 5;
        Phone.menu();
        // RIGHT moves from item 0 to "Продолжить", FIRE picks it.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.state() == 5 && game().mapId == 55 && !GameCanvas.paused, 10000));
        assertEquals(10, game().player.health);
        assertEquals(1, hud().level);

        // beaten again: "Нет" (right soft) goes on without saving
        game().player.health = 5;
        knockOut(Phone.find(10));
        assertTrue(Phone.waitFor(() -> GameCanvas.currentCommand == 16, 10000));
        Phone.press(Phone.RS);
        assertTrue(Phone.waitFor(() -> GameCanvas.currentCommand == 10, 6000));
        // An identical record means "Нет" wrote nothing.
        assertEquals(java.util.Arrays.toString(r), java.util.Arrays.toString(Phone.savedRecord()));
        // With no save, the health set before the fight stays as it is.
        assertEquals(5, game().player.health);
        Phone.closeDialog();
    }

    // job 43: the last mini-boss (map 82, chapter 7) -> ending dialog -> "Игра пройдена!" -> main menu
    @Test
    public void lastBossDeathShowsTheEndingAndReturnsToTheMainMenu() {
        Phone.play();
        // The last chapter, so this death leads to the ending and not to the next chapter.
        hud().level = 7;
        arrive(82, 2, 40);
        knockOut(Phone.find(13));
        assertTrue(Phone.waitFor(() -> GameCanvas.currentCommand == 17, 10000));
        assertTrue(joined().contains("Удар"));
        assertTrue(Phone.waitFor(() -> GameCanvas.currentCommand == 10, 6000));
        assertTrue(game().dialog.lines[0].startsWith("Дьявол побеждён!"));
        assertEquals(7, hud().level);
        Phone.closeDialog();
        assertTrue("back to the main menu", Phone.waitFor(() -> Phone.state() == 3, 5000));
        assertFalse(hud().ready);
        assertFalse(hud().hidden);
        assertFalse(GameCanvas.paused);
    }

    // rule: draw(Graphics) never throws, whatever the Hud shows
    @Test
    public void drawNeverThrowsAndOnlyHintsDuringItsDialogs() {
        Phone.play();
        // Must not throw even with no Graphics.
        hud().draw(null);
        Image img = Image.createImage(240, 320);
        hud().draw(img.getGraphics());
        // Outside a dialog the "5-далее" hint is not drawn.
        assertFalse(joined().contains("5-далее"));
        assertTrue(walkRightUntil(() -> GameCanvas.currentCommand == 10, 8000));
        hud().draw(null);
        hud().draw(img.getGraphics());
        List<String> t = Phone.texts();
        assertTrue(t.contains("5-далее"));
        Phone.closeDialog();
    }

    // rule: setState with no mini-boss dying (Continue, GameScreen:95) only records the mode
    @Test
    public void setStateWithoutBossDeathChangesNothingButTheMode() {
        Phone.play();
        hud().setState(3);
        assertEquals(3, hud().mode);
        assertEquals(0, hud().level);
        assertFalse(hud().ready);
        Phone.sleep(300);
        // After 300 ms the command is still 11, so setState opened nothing.
        assertEquals(11, GameCanvas.currentCommand);
        // Puts the mode back to 0.
        hud().setState(0);
    }
}
