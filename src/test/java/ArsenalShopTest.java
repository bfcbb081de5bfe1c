/*
 * Exercises the arsenal wheel, the shop, the lever contact and the hero menu by pressing keys on
 * the emulated phone, then reading game fields, drawn strings and screen pixels. Most tests start
 * with fresh, playing or atShop, which reuse or warp into map 50, skip the story, set every
 * arsenal slot to 1 and restore full health, so the counts are known. Keys 48..57 are the digits
 * 0..9; command 11 is free play, 20 the wheel, 18 the shop and 19 the hero menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Jobs 25-28 of jobs.md (interact, arsenal, shop, hero menu) through the real game on map 50:
// the shop (kind 55) stands at tile 16, the lever (kind 54, pose 1) at tile 20; from tile 80 the
// first enemy (kind 1, x 1400) is on screen and the next one (kind 3, x 1550) is not.
// Arsenal slots hold the items {6 bicycle, 5 lightning, 0 big hit, 2 nail, 3 knife}.
public class ArsenalShopTest {

    /**
     * These are tile columns passed to fresh; EMPTY is used where no enemy should be on screen.
     */
    static final int SHOP = 16, LEVER = 20, ENEMIES = 80, EMPTY = 47;
    /**
     * The panel is centred on the screen: (240 - 210) / 2 = 15 and (320 - 250) / 2 = 35, and the
     * pixel checks add these to offsets inside the panel.
     */
    static final int LEFT = 15, TOP = 35; // HeroShopScreen panel /ui/mu0 (210x250) on 240x320

    // ------------------------------------------------------------------ arsenal (job 26)

    @Test
    public void job26ArsenalBigHitLowersTheCountAndHurtsTheVisibleEnemy() {
        Sprite enemy = fresh(ENEMIES);
        GameCanvas g = Phone.game;
        // The wheel opens on slot 0, and two presses of 6 move it to slot 2, which holds the big
        // hit (item 0).
        Phone.press(48);
        assertEquals("0 opens the wheel", 20, GameCanvas.currentCommand);
        Phone.press(54);
        Phone.press(54);
        assertEquals(2, Phone.field("arsenalCursor"));
        Phone.press(53);
        assertEquals("5 uses the item and closes the wheel", 11, GameCanvas.currentCommand);
        assertEquals("big hit", 0, Phone.field("usedItem"));
        // Only slot 2 drops from 1 to 0, and the visible enemy goes from 10 to 5.
        assertEquals(Arrays.asList(1, 1, 0, 1, 1), counts());
        assertTrue(Phone.waitFor(() -> enemy.health == 10 - 5 && enemy.hurt, 1000));
        Sprite hs = (Sprite) Phone.field("itemSprite");
        assertEquals("the hit is played on the enemy", 0, hs.pose);
        assertTrue(Math.abs(hs.x - enemy.x) < 20);
        assertEquals("the enemy off screen is untouched", 10, offScreen().health);
        waitCutscene();
    }

    @Test
    public void arsenalWheelShowsTheLitSlotAndCountsWrapsClosesOnZeroAndMissesWithNoEnemyOnScreen() {
        playing();
        // The miss check at the end needs a view with no enemy, so a running game that shows one
        // is replaced by a warp to EMPTY.
        if (enemyOnScreen() != null) {
            fresh(EMPTY);
        }
        GameCanvas g = Phone.game;
        g.itemCounts[0] = 12;
        // Pixels are indexed y * 240 + x, so 160 * 240 + 120 is the centre (120, 160), compared
        // before and after the wheel opens.
        int[] before = Phone.screen();
        Phone.press(48);
        assertEquals(20, GameCanvas.currentCommand);
        int[] px = Phone.screen();
        assertTrue("the wheel is drawn at the centre", px[160 * 240 + 120] != before[160 * 240 + 120]);
        assertEquals("slot 0 count '12': second digit of /ui/ui10 (white)", 0xffffff, px[154 * 240 + 74] & 0xffffff);
        g.itemCounts[0] = 1;
        // Only the count changes and no key is pressed; the next captured frame redraws it, and
        // with one digit (74, 154) is no longer white.
        assertTrue("count '1': one digit", (Phone.screen()[154 * 240 + 74] & 0xffffff) != 0xffffff);
        Layer wheel = (Layer) Phone.field("arsenalWheel");
        // Each press of 6 moves right, and the fifth one wraps slot 4 to 0; the hand_ui layer's
        // animation index follows the cursor.
        int[] right = {1, 2, 3, 4, 0};
        for (int i = 0; i < 5; i++) {
            Phone.press(54);
            assertEquals(right[i], Phone.field("arsenalCursor"));
            assertEquals("hand_ui animation = lit slot", right[i], wheel.animationIndex);
        }
        Phone.press(52);
        assertEquals("4 wraps to the last slot", 4, Phone.field("arsenalCursor"));
        assertEquals(4, wheel.animationIndex);
        // With slot 4 emptied, 5 neither closes the wheel, nor starts an animation, nor changes
        // the count.
        g.itemCounts[4] = 0;
        Phone.press(53);
        assertEquals("count 0: 5 does nothing", 20, GameCanvas.currentCommand);
        assertFalse(g.itemAnimating);
        assertEquals(0, g.itemCounts[4]);
        Phone.press(48);
        assertEquals("0 closes", 11, GameCanvas.currentCommand);
        assertEquals(0, Phone.field("arsenalCursor"));
        assertEquals(Arrays.asList(1, 1, 1, 1, 0), counts());
        assertNull("no enemy on screen", enemyOnScreen());
        // Slot 2 holds item 0; with no enemy in view the sprite takes pose 0 + 7 and does no
        // damage, yet the count still goes from 1 to 0.
        use(2);
        Sprite hs = (Sprite) Phone.field("itemSprite");
        assertEquals("big hit with no enemy on screen: the miss (item + 7)", 7, hs.pose);
        assertFalse(g.itemDamaging);
        assertEquals(Arrays.asList(1, 1, 0, 1, 0), counts());
        waitCutscene();
    }

    @Test
    public void arsenalBicycleRidesRightHittingEnemiesAndBlocksTheWheelMeanwhile() {
        Sprite enemy = fresh(ENEMIES);
        GameCanvas g = Phone.game;
        // x0 anchors the check that the ride carried the player more than 100 pixels to the right.
        int x0 = g.player.x;
        use(0);
        assertEquals(6, Phone.field("usedItem"));
        Sprite hs = (Sprite) Phone.field("itemSprite");
        assertEquals("bicycle is called at the player", 6, hs.pose);
        assertEquals(g.player.x, hs.x);
        assertTrue(Phone.waitFor(() -> !g.itemAnimating, 2000));
        assertTrue(Phone.waitFor(() -> g.player.pose == 51 || g.player.pose == 52, 3000));
        assertTrue(g.player.rideTimer > 0);
        // While rideTimer is above 0, key 0 is ignored and the wheel stays shut.
        Phone.press(48);
        assertEquals("no wheel while riding", 11, GameCanvas.currentCommand);
        assertTrue(Phone.waitFor(() -> g.player.rideTimer <= 0, 4000));
        assertTrue("rode on", g.player.x > x0 + 100);
        assertTrue("hit the enemy on the way", enemy.health < 10);
        // After a short pause the wheel opens again, and the last 0 closes it to return to free
        // play.
        Phone.sleep(200);
        Phone.press(48);
        assertEquals("wheel again after the ride", 20, GameCanvas.currentCommand);
        Phone.press(48);
    }

    @Test
    public void arsenalLightningHitsEveryEnemyOnScreenAtFrameFour() {
        Sprite enemy = fresh(ENEMIES);
        GameCanvas g = Phone.game;
        use(1);
        assertEquals(5, Phone.field("usedItem"));
        Sprite hs = (Sprite) Phone.field("itemSprite");
        assertEquals(5, hs.pose);
        // Screen x is world x + cameraX, so 120 - cameraX is the world x of the screen centre; the
        // sprite must lie within 16 pixels of it.
        assertTrue("over the screen centre", Math.abs(120 - g.cameraX - hs.x) < 16);
        assertTrue(Phone.waitFor(() -> enemy.health == 5, 1500));
        // Health is still 5 after the animation ends, so the enemy was hit only once.
        waitCutscene();
        assertEquals(5, enemy.health);
        assertEquals("off screen", 10, offScreen().health);
        assertEquals(Arrays.asList(1, 0, 1, 1, 1), counts());
    }

    @Test
    public void arsenalNailFreezesTheEnemyFor150Ticks() {
        Sprite enemy = fresh(ENEMIES);
        GameCanvas g = Phone.game;
        use(3);
        assertEquals(2, Phone.field("usedItem"));
        // blinkCount starts near 150 and counts down; the 141..150 window allows a few ticks
        // between the hit and this check.
        assertTrue(Phone.waitFor(() -> enemy.blinkCount > 0, 1000));
        assertTrue(enemy.blinkCount <= 150 && enemy.blinkCount > 140);
        assertEquals(10, enemy.health);
        waitCutscene();
        // Over a 1000 ms sleep the enemy keeps a nailed pose and its x, while blinkCount keeps
        // falling.
        int x = enemy.x;
        int left = enemy.blinkCount;
        Phone.sleep(1000);
        assertTrue("nailed pose", enemy.pose == 16 || enemy.pose == 17);
        assertEquals("does not move", x, enemy.x);
        assertTrue("counts down", enemy.blinkCount < left);
        assertEquals(Arrays.asList(1, 1, 1, 0, 1), counts());
    }

    @Test
    public void arsenalKnifeDrawsKnifePngAndCutsTheEnemy() {
        Sprite enemy = fresh(ENEMIES);
        GameCanvas g = Phone.game;
        use(4);
        assertEquals(3, Phone.field("usedItem"));
        Image[] knife = (Image[]) Phone.field("knifeImages");
        assertNotNull(knife);
        assertEquals(40, knife[0].getWidth());
        Sprite hs = (Sprite) Phone.field("itemSprite");
        assertEquals(3, hs.pose);
        boolean seen = false;
        // Polls every 5 ms, at most 100 times while the animation runs, until frame 6 or 7 shows
        // the knife colour at column 20 on screen row hs.y + cameraY - 57 (-63 + 6).
        for (int k = 0; k < 100 && g.itemAnimating && !seen; k++) {
            int f = hs.animation.frame;
            if (f > 5 && f < 8) {
                int y = hs.y - 63 + g.cameraY + 6;
                int[] sc = Phone.screen();
                seen = (sc[y * 240 + 20] & 0xffffff) == 0xdcdcdc;
            }
            Phone.sleep(5);
        }
        assertTrue("/hand/knife.png drawn in frames 6-7", seen);
        assertTrue(Phone.waitFor(() -> enemy.health == 5, 1000));
        waitCutscene();
        assertEquals(Arrays.asList(1, 1, 1, 1, 0), counts());
    }

    @Test
    public void arsenalIsClosedOnTheFlightMaps() {
        Phone.warp(70, 2, 40);
        Phone.sleep(300);
        Phone.skipStory();
        assertTrue((Boolean) Phone.field("flying"));
        Phone.key(48);
        assertEquals("no arsenal on map 70", 11, GameCanvas.currentCommand);
    }

    // ------------------------------------------------------------------ shop (jobs 25, 27)

    @Test
    public void job27ShopBuysWithTheCoinsPickedUpOnTheWayAndRefusesWithTooFew() {
        Phone.play();
        GameCanvas g = Phone.game;
        // from the start to the shop with 6 held, through the artist's dialog: the coins on the way
        for (int k = 0; k < 3 && !(g.player.touching && g.player.targetKind == 55); k++) {
            Phone.holdUntil(54, () -> GameCanvas.currentCommand == 10 || g.player.touching && g.player.targetKind == 55,
                    8000);
            Phone.closeDialog();
        }
        assertEquals(55, g.player.targetKind);
        int coins = g.coins;
        // 100 at the start plus five pick-ups of 20..80 each gives 100 + 5 * 20 = 200 up to 100 +
        // 5 * 80 = 500.
        assertTrue("100 and five pick-ups of 20..80: " + coins, coins >= 200 && coins <= 500);
        // The expected counts after the first purchase are the current ones with slot 2 raised by
        // one.
        List<Integer> bought = counts();
        bought.set(2, bought.get(2) + 1);
        Phone.press(57);
        assertEquals("9 opens the shop", 18, GameCanvas.currentCommand);
        assertTrue(Phone.texts().contains("Товар"));
        Phone.press(53);
        assertTrue(Phone.texts().containsAll(Arrays.asList("Купить?", "Да", "Нет")));
        Phone.press(53);
        assertEquals("item 0 costs 200", coins - 200, g.coins);
        assertEquals("item 0 is slot 2", bought, counts());
        assertFalse(Phone.texts().contains("Купить?"));
        Phone.press(56);
        assertTrue(text().contains("Враг будет пригвожден к экрану."));
        // 299 is one coin short of the nail's 300: LS asks, LS confirms, and the refusal leaves
        // coins and counts as they were.
        g.coins = 299;
        Phone.press(Phone.LS);
        assertTrue(Phone.texts().contains("Купить?"));
        Phone.press(Phone.LS);
        assertTrue(Phone.texts().contains("Не хватает денег!"));
        assertEquals("the nail costs 300", 299, g.coins);
        assertEquals(bought, counts());
        // The refusal goes away by itself and the question returns; the first RS cancels it, and
        // the second closes the shop and clears shopScreen.
        assertTrue("back to the question", Phone.waitFor(() -> Phone.texts().contains("Купить?"), 3000));
        Phone.press(Phone.RS);
        assertEquals("RS cancels", 18, GameCanvas.currentCommand);
        assertFalse(Phone.texts().contains("Купить?"));
        Phone.press(Phone.RS);
        assertEquals("RS closes", 11, GameCanvas.currentCommand);
        assertNull(Phone.field("shopScreen"));
        assertEquals(299, g.coins);
    }

    @Test
    public void shopSellsFiveItemsAtTheirPricesAndTheCursorWraps() {
        atShop();
        GameCanvas g = Phone.game;
        Phone.press(57);
        Object shop = Phone.field("shopScreen");
        // Row c costs price[c] and fills slot[c]; for example, row 3 costs 400 and adds to slot 1.
        int[] price = {200, 300, 350, 400, 450};
        int[] slot = {2, 3, 4, 1, 0}; // items 0, 2, 3, 5, 6
        for (int c = 0; c < 5; c++) {
            assertEquals(c, Phone.field(shop, "cursor"));
            // Setting coins to exactly the price must leave 0, so an equal sum is enough to buy.
            g.coins = price[c];
            int before = g.itemCounts[slot[c]];
            Phone.press(Phone.LS);
            Phone.press(Phone.LS);
            assertEquals("exactly the price buys item " + c, 0, g.coins);
            assertEquals(before + 1, g.itemCounts[slot[c]]);
            Phone.press(56);
        }
        // After five presses of 8 the cursor wraps from 4 to 0 with no scroll; 2 then wraps to row
        // 4, scrolled by 2 so that row is visible.
        assertEquals("8 wraps to the first item", 0, Phone.field(shop, "cursor"));
        assertEquals(0, Phone.field(shop, "scrollOffset"));
        Phone.press(50);
        assertEquals("2 wraps to the last item", 4, Phone.field(shop, "cursor"));
        assertEquals(2, Phone.field(shop, "scrollOffset"));
        assertTrue(text().contains("Задавите врагов с помощью велосипеда."));
        Phone.press(Phone.RS);
        assertEquals(11, GameCanvas.currentCommand);
        assertEquals(Arrays.asList(2, 2, 2, 2, 2), counts());
    }

    @Test
    public void job25LeverTurnsOnceWithNine() {
        fresh(LEVER);
        GameCanvas g = Phone.game;
        // The contact registers a few ticks after the warp, hence the wait.
        assertTrue(Phone.waitFor(() -> g.player.touching && g.entities[g.player.targetIndex].kind == 54, 3000));
        Sprite lever = g.entities[g.player.targetIndex];
        assertEquals(1, lever.pose);
        assertTrue(g.player.touching);
        Phone.press(57);
        // 9 turns the lever from pose 1 to 0 and marks the contact used; a tick later the lever is
        // no longer a contact, so a second 9 changes nothing.
        assertEquals("lever turned", 0, lever.pose);
        assertTrue(g.player.contactActivated);
        Phone.sleep(100);
        assertFalse("a turned lever is no longer a contact", g.player.touching);
        Phone.press(57);
        assertEquals(0, lever.pose);
        assertEquals("9 with no contact does nothing", 11, GameCanvas.currentCommand);
    }

    // ------------------------------------------------------------------ hero menu (job 28)

    @Test
    public void job28HeroMenuOpensOnRightSoftShowsTheFourTabsAndContinues() {
        playing();
        // RS opens the tab list; 5 enters tab 0 and RS goes back. On the next tab, LS enters it
        // just as 5 does.
        Phone.press(Phone.RS);
        assertEquals(19, GameCanvas.currentCommand);
        Phone.press(53);
        assertTrue(Phone.texts().containsAll(Arrays.asList("Тин-тин", "Описание")));
        Phone.press(Phone.RS);
        Phone.press(56);
        Phone.press(Phone.LS);
        assertTrue(Phone.texts().contains("Навык"));
        assertTrue(text(), text().contains("\"Спринт\"Дважды нажмите"));
        Phone.press(Phone.RS);
        Phone.press(56);
        Phone.press(53);
        assertTrue(Phone.texts().contains("Арсенал"));
        Phone.press(56);
        assertTrue("slot 1: lightning", text().contains("Поражение врагов током на всем экране."));
        Phone.press(Phone.RS);
        Phone.press(56);
        Phone.press(53);
        assertTrue(Phone.texts().containsAll(Arrays.asList("Продолжить", "Помощь", "Музыка", "В главное меню", "Выйти из игры")));
        Phone.press(53);
        assertEquals("Продолжить", 11, GameCanvas.currentCommand);
        assertNull(Phone.field("shopScreen"));
    }

    @Test
    public void heroMenuTabsWrapAndShowStatsSkillsAndArsenalCounts() {
        playing();
        GameCanvas g = Phone.game;
        Phone.press(Phone.RS);
        Object menu = Phone.field("shopScreen");
        // From tab 0, key 2 wraps to tab 3 and 8 wraps back to 0; in the tab list (state 0), RS
        // closes the whole menu.
        Phone.press(50);
        assertEquals("2 wraps to the system tab", 3, Phone.field(menu, "tab"));
        Phone.press(56);
        assertEquals(0, Phone.field(menu, "tab"));
        assertEquals(0, Phone.field(menu, "state"));
        Phone.press(Phone.RS);
        assertEquals("RS closes the tab list", 11, GameCanvas.currentCommand);

        Phone.press(Phone.RS);
        menu = Phone.field("shopScreen");
        // With health 5, the hearts start at (LEFT + 100, TOP + 88) = (115, 123), 18 pixels apart,
        // and read full, full, half, empty, empty.
        g.player.health = 5;
        Phone.press(53);
        int[] px = Phone.screen();
        int x = LEFT + 92 + 8, y = TOP + 80 + 8;
        int[] heart = {0xff2828, 0xff2828, 0xff9696, 0x502828, 0x502828}; // /ui/ui5 rows: full, half, empty
        for (int k = 0; k < 5; k++) {
            assertEquals("drawPlayerStats heart " + k, heart[k], px[y * 240 + x + 18 * k] & 0xffffff);
        }
        g.player.health = g.player.maxHealth;

        Phone.press(Phone.RS);
        Phone.press(56);
        // A locked skill shows no text; unlocking it shows up on the next frame without a key
        // press.
        g.skills[1] = false;
        Phone.press(53);
        Phone.press(54);
        assertEquals(1, Phone.field(menu, "cursor"));
        assertFalse("locked skill: no text", text().contains("Скольжение"));
        g.skills[1] = true;
        assertTrue(text().contains("\"Скольжение\"Нажмите дважды 8"));
        Phone.press(56);
        // The skills grid has two columns, so 8 from cell 1 lands on cell 3.
        assertEquals("8 moves a row (2 columns)", 3, Phone.field(menu, "cursor"));
        assertTrue(text().contains("\"Удар\""));

        Phone.press(Phone.RS);
        Phone.press(56);
        g.itemCounts[0] = 12;
        Phone.press(53);
        // dx = 15 + 30 + 20 + 78 + 7 + 6 + 2 = 158 and dy = 35 + 30 + 4 + 10 + 3 = 82; black there
        // means a second digit is drawn.
        int dx = LEFT + 30 + 20 + 78 + 7 + 6 + 2, dy = TOP + 30 + 4 + 10 + 3;
        assertEquals("count 12 of slot 0: second digit (/ui/mu3)", 0, Phone.screen()[dy * 240 + dx] & 0xffffff);
        g.itemCounts[0] = 1;
        assertTrue("count 1: one digit", (Phone.screen()[dy * 240 + dx] & 0xffffff) != 0);
        // The descriptions are in slot order; five presses of 8 visit slots 1..4 and then wrap to
        // 0 (c % 5).
        String[] desc = {"Задавите врагов", "Поражение врагов током", "Можно нанести врагу большой урон.",
                "Враг будет пригвожден", "Разрезает врагов"};
        for (int c = 1; c <= 5; c++) {
            Phone.press(56);
            assertEquals(c % 5, Phone.field(menu, "cursor"));
            assertTrue(desc[c % 5], text().contains(desc[c % 5]));
        }
        Phone.press(Phone.RS);
        Phone.press(Phone.RS);
        assertEquals(11, GameCanvas.currentCommand);
    }

    @Test
    public void heroMenuSystemTabHelpPagesAndMusicSwitch() {
        playing();
        GameCanvas g = Phone.game;
        Phone.press(Phone.RS);
        Object menu = Phone.field("shopScreen");
        // 2 selects the system tab, 5 opens its list, 8 moves to the help entry and 5 opens the
        // page list.
        Phone.press(50);
        Phone.press(53);
        Phone.press(56);
        Phone.press(53);
        assertEquals("help: page list", 3, Phone.field(menu, "state"));
        String[] page = {"4/6: Перемещение", "5: Атака", "Когда у главного героя", "Вам помогает художник!"};
        // Five rounds of open, back and next; the fifth opens page 4 % 4 = 0, so the pages wrap
        // after four.
        for (int p = 0; p < 5; p++) {
            Phone.press(53);
            assertTrue("page " + p % 4, text().startsWith(page[p % 4]));
            Phone.press(Phone.RS);
            Phone.press(56);
        }
        Phone.press(Phone.RS);
        assertEquals("back in the list", 2, Phone.field(menu, "state"));
        // 8 moves to the music entry; 5, 6, 5 turn music off; 5, 5 turn it on; 5, 4, 5 turn it off
        // again.
        Phone.press(56);
        Phone.press(53);
        Phone.press(54);
        Phone.press(53);
        assertFalse("music off", g.musicOn);
        Phone.press(53);
        Phone.press(53);
        assertTrue("music on", g.musicOn);
        Phone.press(53);
        Phone.press(52);
        Phone.press(53);
        assertFalse(g.musicOn);
        Phone.press(Phone.RS);
        Phone.press(Phone.RS);
        assertEquals(11, GameCanvas.currentCommand);
    }

    @Test
    public void job28MainMenuFromTheHeroMenuSavesAndContinueFindsTheSave() throws Exception {
        playing();
        GameCanvas g = Phone.game;
        g.coins = 777;
        g.itemCounts[4] = 9;
        Phone.press(Phone.RS);
        // The system tab's fourth entry asks about the main menu; RS answers no and leaves the
        // game running (state 5).
        Phone.press(50);
        Phone.press(53);
        for (int i = 0; i < 3; i++) {
            Phone.press(56);
        }
        Phone.press(53);
        assertTrue(Phone.texts().containsAll(Arrays.asList("Перейти в главное меню?", "Да", "Нет")));
        Phone.press(Phone.RS);
        assertEquals("RS: no", 19, GameCanvas.currentCommand);
        assertEquals(5, Phone.state());
        Phone.press(53);
        // LS answers yes, and the game saves before the main menu (state 3) appears.
        Phone.press(Phone.LS);
        assertTrue("main menu", Phone.waitFor(() -> Phone.state() == 3, 10000));
        int[] r = Phone.savedRecord();
        assertEquals("map", 50, r[1]);
        assertEquals("coins saved", 777, r[10]);
        // In the main menu, 6 moves to item 1, which must read as Continue.
        Phone.menu();
        Phone.press(54);
        assertEquals("Продолжить", Labels.items[1]);
        Phone.press(53);
        assertTrue(Phone.waitFor(() -> Phone.state() == 5 && GameCanvas.currentCommand == 11, 10000));
        assertEquals(777, g.coins);
        assertEquals(9, g.itemCounts[4]);
        assertEquals(50, g.mapId);

        // a save on map 52 at tile (10, 40): Continue starts there, and the hero menu's save keeps that tile
        RecordStore rs = RecordStore.openRecordStore("devil", true);
        byte[] b = rs.getRecord(1);
        b[7] = 52;
        b[32] = 10;
        rs.setRecord(1, b, 0, b.length);
        rs.closeRecordStore();
        // The help picture shown on map 50 is waited for and the story skipped before going back
        // to the main menu.
        Phone.waitFor(() -> g.hud.helpVisible, 1000);
        Phone.skipStory();
        Phone.menu();
        Phone.press(54);
        Phone.press(53);
        assertTrue(Phone.waitFor(() -> Phone.state() == 5 && g.mapId == 52 && GameCanvas.currentCommand == 11, 10000));
        // Tiles are 16 pixels wide and the player is centred on one: 10 * 16 + 8 = 168.
        assertEquals(10 * 16 + 8, g.player.x);
        // The same key path as above in one go: open the menu, go to the system tab, take the
        // fourth entry, answer yes.
        for (int key : new int[] {Phone.RS, 50, 53, 56, 56, 56, 53, Phone.LS}) {
            Phone.press(key);
        }
        assertTrue("main menu", Phone.waitFor(() -> Phone.state() == 3, 10000));
        r = Phone.savedRecord();
        assertEquals(52, r[1]);
        assertEquals("tile x", 10, r[11]);
        assertEquals("tile y", 40, r[12]);
    }

    // ------------------------------------------------------------------ helpers

    /** Map 50 at tile (x, 40) with a fresh level (warp), on the ground, story skipped; all items 1, full health;
     *  returns the first enemy (kind 1). */
    static Sprite fresh(int tileX) {
        Phone.warp(50, tileX, 40);
        return ready();
    }

    /** Free play anywhere on map 50 (warps only when not playing). */
    static Sprite playing() {
        GameCanvas g = Phone.game;
        // Anything other than unpaused free play on map 50 without a running story forces a warp
        // to EMPTY.
        if (g == null || Phone.state() != 5 || GameCanvas.currentCommand != 11 || GameCanvas.paused
                || g.hud.ready || g.mapId != 50) {
            return fresh(EMPTY);
        }
        return ready();
    }

    /** At the shop of map 50 (warps only when not touching it). */
    static void atShop() {
        GameCanvas g = Phone.game;
        if (g == null || Phone.state() != 5 || GameCanvas.currentCommand != 11 || g.hud.ready || g.mapId != 50
                || g.player.targetKind != 55) {
            fresh(SHOP);
        }
        ready();
        assertTrue(Phone.waitFor(() -> Phone.game.player.touching && Phone.game.player.targetKind == 55, 3000));
    }

    /**
     * Waits up to 3 s for the player to stop moving up or down after the warp before it resets the
     * counts and health.
     */
    static Sprite ready() {
        GameCanvas g = Phone.game;
        Phone.skipStory();
        Phone.waitFor(() -> !g.player.movingDown && !g.player.movingUp, 3000);
        for (int i = 0; i < 5; i++) {
            g.itemCounts[i] = 1;
        }
        g.player.health = g.player.maxHealth;
        return Phone.find(1);
    }

    static Sprite enemyOnScreen() {
        GameCanvas g = Phone.game;
        for (int i = 0; i < g.entityCount; i++) {
            Sprite e = g.entities[i];
            // Kinds 1..49 count as enemies; the view spans world x from -cameraX to -cameraX +
            // 240, widened here by 20 pixels on each side.
            if (e.kind > 0 && e.kind < 50 && e.x > -g.cameraX - 20 && e.x < -g.cameraX + 260) {
                return e;
            }
        }
        return null;
    }

    static Sprite offScreen() {
        return Phone.find(3);
    }

    /** 0, 6 x slot, 5: uses the item of the slot. */
    static void use(int slot) {
        // The checks on the way make a wrong slot fail here rather than in the caller's item
        // asserts.
        Phone.press(48);
        assertEquals(20, GameCanvas.currentCommand);
        for (int k = 0; k < slot; k++) {
            Phone.press(54);
        }
        assertEquals(slot, Phone.field("arsenalCursor"));
        Phone.press(53);
        assertEquals(11, GameCanvas.currentCommand);
        assertTrue(Phone.game.itemAnimating);
    }

    static void waitCutscene() {
        assertTrue(Phone.waitFor(() -> !Phone.game.itemAnimating, 6000));
    }

    /**
     * Each call builds a new list, so callers can edit it as an expected value.
     */
    static List<Integer> counts() {
        List<Integer> out = new ArrayList<Integer>();
        for (int c : Phone.game.itemCounts) {
            out.add(c);
        }
        return out;
    }

    /** The drawn strings joined (wrapped lines run together), without the titles. */
    static String text() {
        StringBuilder b = new StringBuilder();
        for (String s : Phone.texts()) {
            // The tab titles are skipped so that text() holds only body text.
            if (!s.equals("Товар") && !s.equals("Навык") && !s.equals("Арсенал")) {
                b.append(s);
            }
        }
        return b.toString();
    }
}
