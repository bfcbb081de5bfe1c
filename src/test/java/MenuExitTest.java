/*
 * Drives the emulated phone from start-up to the main menu's quit item and checks the quit
 * question there. The 5 key and the left soft key each close the question and leave the menu in
 * state 3. The right soft key then ends the MIDlet. The logo is answered with the right soft key,
 * so music stays off for the whole run. MIDlet's private destroyed flag and MIDletBridge's context
 * lookup are read before and after the final press to see the destruction happen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Main-menu job 6 (quit). In its own class: answering "yes" destroys the shared MIDlet.
public class MenuExitTest {

    @Test
    public void job6ExitQuestionFiveOrLeftSoftClosesRightSoftQuits() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.introStage() == 1, 20000));
        Phone.press(Phone.RS);
        assertFalse("the right soft key on the logo turns the music off", Phone.game.musicOn);
        assertTrue(Phone.waitFor(() -> Phone.state() == 3, 20000));
        Phone.menu();
        GameScreen menu = Phone.game.menuScreen;
        // Key code 52 (the 4 key) moves the carousel left from item 0 and wraps round to the last
        // item, 6.
        Phone.press(52);
        assertTrue(Phone.waitFor(() -> menu.selectedItem == 6, 5000));
        assertEquals(Arrays.asList("Выход"), Phone.texts());
        // Both closing keys are tried in turn. After each, the dialog must be gone and only the
        // item label painted, so the next pass can reopen the question with FIRE.
        for (int no : new int[] {53, Phone.LS}) {
            Phone.press(Phone.FIRE);
            assertTrue(Phone.waitFor(() -> menu.dialogState == 1, 5000));
            assertTrue(Phone.texts().containsAll(Arrays.asList("Выйти?", "Нет", "Да")));
            // While the question is up, the cached intro image must have the size of /last.png;
            // only width and height are compared, not pixels.
            Image last = Image.createImage("/last.png");
            assertNotNull(IntroAnimation.cachedImage);
            assertEquals(last.getWidth(), IntroAnimation.cachedImage.getWidth());
            assertEquals(last.getHeight(), IntroAnimation.cachedImage.getHeight());
            Phone.press(no);
            assertTrue("closed by " + no, Phone.waitFor(() -> menu.dialogState == 0, 5000));
            assertEquals(Arrays.asList("Выход"), Phone.texts());
            assertEquals(3, Phone.state());
        }
        // MIDlet keeps its destroyed flag private, so reflection reads it once before the quit and
        // once after.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertFalse(destroyed.getBoolean(iApp.instance));
        assertNotNull(MIDletBridge.getMIDletContext(iApp.instance));
        // Key code -6 opens the question a third time.
        Phone.press(-6);
        assertTrue(Phone.waitFor(() -> menu.dialogState == 1, 5000));
        Phone.press(Phone.RS);
        // The test sees the destruction finish when MIDletBridge no longer has a context for the
        // MIDlet.
        assertTrue("destroyApp -> notifyDestroyed", Phone.waitFor(() -> MIDletBridge.getMIDletContext(iApp.instance) == null, 5000));
        assertTrue(destroyed.getBoolean(iApp.instance));
    }
}
