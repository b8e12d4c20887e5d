/*
 * Checks the main menu through the Phone test harness, with a fresh phone opened at the menu
 * before each test and destroyed after it. The tests cover moving the highlight, scrolling the
 * help text, opening a row by a tap, the exit prompt and its save, the new-game path through story
 * and character choice, and which levels the level list lets the player pick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    /**
     * Colour of the help screen's scroll arrows, sampled at fixed pixels near the top and bottom.
     */
    private static final int ARROW = 0x3C3C3C;

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.toMenu();
    }

    @After
    public void stop() throws Exception {
        phone.destroy();
    }

    @Test
    public void highlightMovesAndWrapsAtBothEnds() throws Exception {
        // UP from the first row wraps to row 3 and DOWN from row 3 wraps back to 0.
        phone.key(Phone.UP);
        assertEquals(3, phone.num("selectedRow"));
        phone.key(Phone.DOWN);
        assertEquals(0, phone.num("selectedRow"));
        phone.key(Phone.DOWN);
        assertEquals(1, phone.num("selectedRow"));
    }

    @Test
    public void helpScrollsItsTextALineAtATime() throws Exception {
        phone.key(Phone.DOWN);
        phone.keyTo(Phone.FIRE, 14);
        assertEquals(phone.text(16), "Help");
        // At the top only the lower arrow, at y 248, is drawn; the upper one, at y 84, is not.
        assertEquals(ARROW, phone.pixel(112, 248));
        assertFalse(phone.pixel(112, 84) == ARROW);
        phone.key(Phone.DOWN);
        // Each DOWN scrolls by one line, and once scrolled the upper arrow appears.
        assertEquals(1, phone.num("dragOffset"));
        assertEquals(ARROW, phone.pixel(112, 84));
        for (int i = 0; i < 20; i++) {
            phone.key(Phone.DOWN);
        }
        // Twenty presses are more than the text needs: scrolling stops at maxScroll -
        // visibleLines, where the lower arrow is gone.
        int last = phone.num("maxScroll") - phone.num("visibleLines");
        assertTrue(last > 1);
        assertEquals(last, phone.num("dragOffset"));
        assertFalse(phone.pixel(112, 248) == ARROW);
        phone.key(Phone.UP);
        assertEquals(last - 1, phone.num("dragOffset"));
        phone.keyTo(Phone.RIGHT_SOFT, 4);
    }

    @Test
    public void aTapOnARowOpensAbout() throws Exception {
        // The tap at (120, 150) is expected to lead to screen 11.
        phone.tap(120, 150);
        assertTrue(phone.waitFor(3, () -> phone.screen() == 11));
        phone.keyTo(Phone.RIGHT_SOFT, 4);
    }

    @Test
    public void exitAsksThenNoReturnsAndYesSavesAndCloses() throws Exception {
        phone.key(Phone.UP);
        phone.keyTo(Phone.FIRE, 12);
        assertEquals("Do you want to leave the game?", phone.text(1));
        phone.keyTo(Phone.RIGHT_SOFT, 4);
        // Answering no saves nothing; answering yes later saves the default count of 1 and ends
        // the loop.
        assertEquals(0, phone.savedLevelCount());
        phone.key(Phone.UP);
        phone.keyTo(Phone.FIRE, 12);
        phone.key(Phone.LEFT_SOFT);
        assertTrue(phone.waitFor(3, () -> !(Boolean) phone.get("running")));
        assertEquals(1, phone.savedLevelCount());
    }

    @Test
    public void newGameLeadsThroughStoryAndCharacterToTheLevelList() throws Exception {
        phone.keyTo(Phone.FIRE, 6);
        assertNotNull(phone.get("bannerImage"));
        phone.keyTo(Phone.FIRE, 21);
        assertNotNull(phone.get("bunnyFace"));
        // RIGHT and LEFT step the character index up and back.
        phone.key(Phone.RIGHT);
        assertEquals(1, phone.num("characterIndex"));
        phone.key(Phone.LEFT);
        assertEquals(0, phone.num("characterIndex"));
        // Going back and through again, the choice made with RIGHT before confirming with FIRE is
        // the one kept.
        phone.keyTo(Phone.RIGHT_SOFT, 4);
        phone.keyTo(Phone.FIRE, 6);
        phone.keyTo(Phone.FIRE, 21);
        phone.key(Phone.RIGHT);
        phone.keyTo(Phone.FIRE, 5);
        assertEquals(1, phone.num("characterIndex"));
    }

    @Test
    public void levelListOffersOnlyUnlockedLevels() throws Exception {
        phone.set("levelCount", 2);
        phone.keyTo(Phone.FIRE, 6);
        phone.keyTo(Phone.FIRE, 21);
        phone.keyTo(Phone.FIRE, 5);
        int lock = 0x787878;
        // With two unlocked levels the row sampled at y 160 must not show the lock colour and the
        // row at y 202 must.
        assertFalse(phone.pixel(72, 160) == lock);
        assertEquals(lock, phone.pixel(72, 202));
        phone.key(Phone.DOWN);
        assertEquals(2, phone.num("selectedLevel"));
        // DOWN stops at level 2, the last unlocked one.
        phone.key(Phone.DOWN);
        assertEquals(2, phone.num("selectedLevel"));
        phone.key(Phone.UP);
        assertEquals(1, phone.num("selectedLevel"));
        // The first tap leaves the list on screen 5; the tap at y 150 then leads to screen 17 with
        // level 2 selected.
        phone.tap(120, 200);
        assertEquals(5, phone.screen());
        phone.tap(120, 150);
        assertTrue(phone.waitFor(5, () -> phone.screen() == 17));
        assertEquals(2, phone.num("selectedLevel"));
    }
}
