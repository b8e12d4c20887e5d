/*
 * Checks the way in from a new Phone: splash screen 1, title screen 3, then FIRE to the main menu,
 * screen 4. It also checks that each menu row's text, keys 15 to 18, is drawn in black in its
 * band.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.destroy();
    }

    @Test
    public void splashIntroAndTitleLeadToTheMainMenu() throws Exception {
        phone = new Phone();
        assertTrue(phone.waitFor(10, () -> phone.screen() == 1));
        assertTrue(phone.waitFor(10, () -> phone.screen() == 3));
        phone.keyTo(Phone.FIRE, 4);
        String[] rows = {"New Game", "Help", "About", "Exit"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], phone.text(15 + i));
            // Rows lie 32 pixels apart from y 92; row 2 is searched from y 156 to 168, x 80 to
            // 160.
            int y = 92 + 32 * i;
            assertTrue("row " + i + " drawn", phone.shows(80, y, 160, y + 12, c -> c == 0));
        }
    }
}
