/*
 * Starts the emulated phone, answers the logo's music question with the right soft key, then
 * checks that the main menu shows with music off and the label of item 0 drawn on its panel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void logoAsksForMusicThenMainMenuShowsItemZero() {
        Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.introStage() == 1, 5000));
        assertEquals(0, Phone.state());
        // The right soft key declines music.
        Phone.key(Phone.RS);
        assertTrue(Phone.waitFor(() -> Phone.state() == 3, 10000));
        assertEquals(false, Phone.game.musicOn);
        int[] px = Phone.screen();
        // the menu background and the label panel (/menu/xk.png) behind "Новая игра"
        assertEquals(0xff1e285a, px[120 * 240 + 120]);
        // The screen is 240 pixels wide, so this index means x 70, 50 rows above the bottom.
        assertEquals(0xffe6e6c8, px[(320 - 50) * 240 + 70]);
        int text = 0;
        // Counts black text pixels in the label's box.
        for (int y = 275; y < 295; y++) {
            for (int x = 60; x < 180; x++) {
                text += px[y * 240 + x] == 0xff000000 ? 1 : 0;
            }
        }
        assertTrue("the label of item 0 is drawn", text > 20);
        assertEquals("Новая игра", Labels.items[0]);
    }
}
