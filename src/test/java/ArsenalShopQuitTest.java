/*
 * Drives the hero menu to its quit entry in a running game. The right soft key answers no and
 * leaves both the menu and the MIDlet alive. The left soft key answers yes, and the test then
 * polls for the MIDlet's destroyed flag, for the game loop's quit request and for MicroEmulator to
 * drop the MIDlet's context.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 28, "Выйти из игры" of the hero menu. In its own class: "yes" destroys the shared MIDlet.
public class ArsenalShopQuitTest {

    @Test
    public void job28QuitFromTheHeroMenuAsksRightSoftSaysNoLeftSoftQuits() throws Exception {
        Phone.play();
        Phone.press(Phone.RS);
        assertEquals(19, GameCanvas.currentCommand);
        // Key 2 wraps to the last tab and 5 opens it; four presses of 8 reach the fifth entry, and
        // 5 asks the question.
        Phone.press(50);
        Phone.press(53);
        for (int i = 0; i < 4; i++) {
            Phone.press(56);
        }
        Phone.press(53);
        assertTrue(Phone.texts().containsAll(Arrays.asList("Выйти из игры?", "Да", "Нет")));
        Phone.press(Phone.RS);
        assertFalse("RS: no", Phone.texts().contains("Выйти из игры?"));
        assertEquals(19, GameCanvas.currentCommand);
        // This is read by reflection from the emulator's MIDlet class and must still be false
        // after the no answer.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertFalse(destroyed.getBoolean(iApp.instance));
        Phone.press(53);
        assertTrue(Phone.texts().contains("Выйти из игры?"));
        Phone.game.keyPressed(Phone.LS);
        assertTrue("destroyApp -> notifyDestroyed", Phone.waitFor(() -> {
            try {
                return destroyed.getBoolean(iApp.instance);
            } catch (Exception e) {
                return false;
            }
        }, 3000));
        assertTrue("the game loop ends too", Phone.game.quitRequested);
        assertTrue("MicroEmulator dropped the MIDlet",
                Phone.waitFor(() -> MIDletBridge.getMIDletContext(iApp.instance) == null, 5000));
    }
}
