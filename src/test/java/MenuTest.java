/*
 * Runs the main menu on the emulated phone through the Phone helper. Each test reaches the menu,
 * presses key codes, then waits for fields the game thread sets and compares the strings painted,
 * as listed by Phone.texts(). The waiting goes through expect, which polls a Value for up to five
 * seconds and then asserts, so a slow game thread fails with the last value read instead of
 * hanging. The save tests write or delete record store "devil" and pass through state 2 before
 * reopening the menu, then check hasSave. Reflection reaches private fields such as linesPerPage,
 * the page counters and currentTrack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// Main-menu jobs 1-7 of jobs.md from the game's start (job 6, quit, is MenuExitTest). One emulator
// per class: job1 answers the logo's music question, so the tests run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Needs the emulator as it starts: the logo must still be waiting (intro stage 1, state 0, no
     * music player) when the left soft key answers the music question.
     */
    @Test
    public void job1LogoLeftSoftTurnsMusicOnAndPlaysLogoTuneOnce() {
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.introStage() == 1, 20000));
        Phone.sleep(300);
        assertEquals("the logo waits for the answer", 1, Phone.introStage());
        assertEquals(0, Phone.state());
        assertNull(GameCanvas.musicPlayer);
        Phone.press(Phone.LS);
        assertTrue(Phone.game.musicOn);
        expect(2, () -> Phone.field("currentTrack"));
        // every player the logo (state 0) holds, until the menu (state 3)
        Map<Object, Boolean> logoPlayers = new IdentityHashMap<Object, Boolean>();
        // Polls every 20 ms for up to 20 s. The IdentityHashMap counts distinct player objects by
        // identity, so one player seen many times counts once, while a second player created
        // during the logo would count twice.
        long end = System.currentTimeMillis() + 20000;
        while (Phone.state() != 3 && System.currentTimeMillis() < end) {
            Object player = GameCanvas.musicPlayer;
            if (Phone.state() == 0 && player != null) {
                logoPlayers.put(player, true);
            }
            Phone.sleep(20);
        }
        assertEquals("/logo.mid asked for once", 1, logoPlayers.size());
        expect(3, Phone::state);
        // On the menu the track switches to 0 and the carousel starts at item 0 with its first
        // label painted.
        expect(0, () -> Phone.field("currentTrack"));
        assertEquals(0, Phone.game.menuScreen.selectedItem);
        assertTrue(Phone.texts().contains("Новая игра"));
    }

    @Test
    public void job2CarouselTurnsThroughSevenItemsBothWays() throws Exception {
        Phone.menu();
        // A one-byte record in "devil" followed by a pass through state 2 makes the menu report a
        // save. The finally block deletes the store so the empty-save test, which runs next by
        // name, starts without one.
        RecordStore rs = RecordStore.openRecordStore("devil", true);
        rs.addRecord(new byte[] {0}, 0, 1);
        rs.closeRecordStore();
        try {
            Phone.game.setState(2);
            Phone.menu();
            assertTrue(Phone.game.hasSave);
            List<String> seen = new ArrayList<String>();
            // Seven presses alternate key 54 and RIGHT to show that both move right. The seventh
            // press wraps from item 6 back to 0, which the next check confirms.
            for (int i = 0; i < 7; i++) {
                seen.add(label());
                Phone.press(i % 2 == 0 ? 54 : Phone.RIGHT);
            }
            assertEquals(Arrays.asList("Новая игра", "Продолжить", "Помощь", "Об игре", "Музыка", "Ещё игры",
                    "Выход"), seen);
            expect(0, () -> Phone.game.menuScreen.selectedItem);
            // From item 0, key 52 wraps left to 6, and LEFT then steps back to 5.
            Phone.press(52);
            expect(6, () -> Phone.game.menuScreen.selectedItem);
            Phone.press(Phone.LEFT);
            expect(5, () -> Phone.game.menuScreen.selectedItem);
            assertEquals(3, Phone.state());
        } finally {
            RecordStore.deleteRecordStore("devil");
        }
    }

    @Test
    public void job2EmptySaveShowsNoSaveAndContinueDoesNothing() {
        Phone.menu();
        // The store must already be gone, which holds because the carousel test deleted it in its
        // finally block.
        assertNull(RecordStore.listRecordStores());
        Phone.game.setState(2);
        Phone.menu();
        assertFalse(Phone.game.hasSave);
        // With no save, item 1 shows the no-save label, and 5 on it must change nothing. The 300
        // ms sleep gives a wrongly accepted press time to show up.
        Phone.press(54);
        expect(1, () -> Phone.game.menuScreen.selectedItem);
        assertEquals("Нет сохр!", label());
        Phone.press(53);
        Phone.sleep(300);
        assertEquals(3, Phone.state());
        assertEquals(1, Phone.game.menuScreen.selectedItem);
        assertEquals(0, Phone.game.menuScreen.screenState);
        assertEquals("Нет сохр!", label());
    }

    @Test
    public void job3HelpAndAboutPagesPageOnAndGoBack() throws Exception {
        Phone.menu();
        GameScreen menu = Phone.game.menuScreen;
        // From item 0, two presses of 54 reach item 2 (help), and 53 opens it as screenState 1.
        Phone.press(54);
        Phone.press(54);
        Phone.press(53);
        expect(1, () -> menu.screenState);
        List<String> page = Phone.texts();
        assertTrue(page.toString(), page.containsAll(Arrays.asList("Помощь", "4/6: Перемещение ", "0: Арсенал", "Назад")));
        assertFalse("7 lines fit one page of 11", page.contains("Далее"));
        // The right soft key goes back to the menu and keeps the selected item.
        Phone.press(Phone.RS);
        expect(0, () -> menu.screenState);
        assertEquals(2, menu.selectedItem);

        // One more 54 moves to item 3, and the left soft key opens it too, as screenState 2.
        Phone.press(54);
        Phone.press(Phone.LS);
        expect(2, () -> menu.screenState);
        page = Phone.texts();
        assertTrue(page.toString(), page.containsAll(Arrays.asList("Об игре", "Разработчик: GameStudio ", "support@studio.example", "Назад")));
        assertFalse(page.contains("Далее"));
        Phone.press(Phone.RS);
        expect(0, () -> menu.screenState);

        // a small screen (3 lines a page): "Далее", the left soft key pages on and wraps
        Field lines = GameScreen.class.getDeclaredField("linesPerPage");
        // linesPerPage is private. It is set to 3 here and restored in the finally block, so the
        // next tests see the real page size.
        lines.setAccessible(true);
        int old = lines.getInt(menu);
        lines.setInt(menu, 3);
        try {
            Phone.press(53);
            expect(2, () -> menu.screenState);
            String[] about = (String[]) Phone.field(menu, "aboutLines");
            // Page count is the ceiling of lines / 3; for 7 lines, (7 - 1) / 3 + 1 = 3.
            int pages = (about.length - 1) / 3 + 1;
            assertTrue(pages > 1);
            for (int p = 0; p < pages; p++) {
                expect(p, () -> Phone.field(menu, "aboutPage"));
                page = Phone.texts();
                assertTrue(page.contains("Далее"));
                assertTrue(page.toString(), page.contains(about[3 * p]));
                assertEquals(p == 0, page.contains(about[0]));
                Phone.press(Phone.LS);
            }
            expect(0, () -> Phone.field(menu, "aboutPage"));
            // Back on the menu at item 3, key 52 steps to item 2 and 53 opens help.
            Phone.press(Phone.RS);
            Phone.press(52);
            Phone.press(53);
            expect(1, () -> menu.screenState);
            assertTrue(Phone.texts().contains("Далее"));
            String[] help = (String[]) Phone.field(menu, "helpLines");
            pages = (help.length - 1) / 3 + 1;
            // Starts from help page 0 and presses the left soft key once per page. want = p %
            // pages makes the last press expect page 0 again; with 3 pages the expected pages are
            // 1, 2, 0.
            for (int p = 1; p <= pages; p++) {
                Phone.press(Phone.LS);
                int want = p % pages;
                expect(want, () -> Phone.field(menu, "helpPage"));
                assertTrue(Phone.texts().contains(help[3 * want]));
            }
            Phone.press(Phone.RS);
            expect(0, () -> menu.screenState);
        } finally {
            lines.setInt(menu, old);
        }
        assertEquals(3, Phone.state());
    }

    @Test
    public void job4MusicSettingTogglesTheMenuTrack() {
        Phone.menu();
        GameScreen menu = Phone.game.menuScreen;
        // Three LEFT presses from item 0 go to 6, 5 and 4, which is the music item.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.LEFT);
        }
        expect(4, () -> menu.selectedItem);
        Phone.press(53);
        expect(3, () -> menu.screenState);
        // Starts from whatever musicOn the earlier tests left, so the expected label follows the
        // value read here.
        boolean on = Phone.game.musicOn;
        assertTrue(Phone.texts().contains(on ? "Музыка: Вкл" : "Музыка: Выкл"));
        // Key 53 and the left soft key each flip the setting. When it is on, menu track 0 plays
        // and a player exists. When it is off, currentTrack is -1 and the player is gone.
        for (int key : new int[] {53, Phone.LS}) {
            Phone.press(key);
            on = !on;
            final boolean playing = on;
            expect(on, () -> Phone.game.musicOn);
            assertTrue(Phone.texts().contains(on ? "Музыка: Вкл" : "Музыка: Выкл"));
            expect(on ? 0 : -1, () -> Phone.field("currentTrack"));
            expect(on, () -> GameCanvas.musicPlayer != null);
        }
        Phone.press(Phone.RS);
        expect(0, () -> menu.screenState);
        assertEquals(4, menu.selectedItem);
    }

    @Test
    public void job5MoreGamesAsksTheEmulatorToOpenTheUrlAndGoesOn() {
        final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
        // Collects the text of every emulator message. The test expects that opening the item
        // produces a message ending with the portal link, while the menu stays in state 3 on
        // screen 0.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.add(text);
            }
        });
        Phone.menu();
        // Two 52 presses from item 0 go to 6 and then to 5.
        Phone.press(52);
        Phone.press(52);
        expect(5, () -> Phone.game.menuScreen.selectedItem);
        assertEquals("Ещё игры", label());
        Phone.press(53);
        assertTrue(Phone.waitFor(() -> !messages.isEmpty(), 5000));
        assertTrue(messages.toString(), messages.get(0).endsWith(
                "http://wap.portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID"));
        assertEquals(3, Phone.state());
        assertEquals(0, Phone.game.menuScreen.screenState);
        // Key 54 then moves on to 6, showing the menu still takes keys after the request.
        Phone.press(54);
        expect(6, () -> Phone.game.menuScreen.selectedItem);
    }

    @Test
    public void job7PauseShowsPauseScreenAndFiveResumesWithTheMusic() {
        Phone.menu();
        // Runs once with music on and once with it off. pauseApp, called through MIDletBridge,
        // must show the pause screen, turn music off and keep the old setting in musicWasOn. Key
        // 53 resumes to menu item 0, restores music from musicWasOn and clears that field.
        for (boolean music : new boolean[] {true, false}) {
            // musicOn is set directly; expect then waits until the player matches the setting.
            Phone.game.musicOn = music;
            expect(music, () -> GameCanvas.musicPlayer != null);
            MIDletBridge.getMIDletAccess(iApp.instance).pauseApp();
            assertEquals(true, Phone.field("pauseShown"));
            assertFalse(Phone.game.musicOn);
            assertEquals(music, Phone.field("musicWasOn"));
            assertTrue(Phone.texts().contains("Пауза"));
            expect(false, () -> GameCanvas.musicPlayer != null);
            Phone.press(54);
            Phone.press(Phone.LS);
            assertEquals("only 5 works on the pause screen", true, Phone.field("pauseShown"));
            Phone.press(53);
            assertEquals(false, Phone.field("pauseShown"));
            assertEquals(music, Phone.game.musicOn);
            assertEquals(false, Phone.field("musicWasOn"));
            assertFalse(Phone.texts().contains("Пауза"));
            assertEquals(3, Phone.state());
            assertEquals(0, Phone.game.menuScreen.selectedItem);
            assertEquals(0, Phone.game.menuScreen.screenState);
            expect(music, () -> GameCanvas.musicPlayer != null);
        }
    }

    /** Waits up to 5 s for a value the game thread sets, then compares. */
    private static void expect(Object expected, Value actual) {
        // The result of the wait is ignored. The assertEquals after it reads the value once more
        // and reports any mismatch.
        Phone.waitFor(() -> expected.equals(actual.get()), 5000);
        assertEquals(expected, actual.get());
    }

    /**
     * Lets lambdas that call reflective helpers throw checked exceptions. get wraps any such
     * exception in a RuntimeException, so these lambdas fit inside waitFor conditions.
     */
    interface Value {
        Object read() throws Exception;

        default Object get() {
            try {
                return read();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The carousel label as painted: the only string on the main menu (item 5 is drawn again in red). */
    private static String label() {
        List<String> t = Phone.texts();
        // Item 5 must paint two strings and every other item one, and the first and last strings
        // must be equal.
        assertEquals(t.toString(), Phone.game.menuScreen.selectedItem == 5 ? 2 : 1, t.size());
        assertEquals(t.get(0), t.get(t.size() - 1));
        return t.get(0);
    }
}
