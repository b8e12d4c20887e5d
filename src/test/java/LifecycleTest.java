/*
 * Drives the game through the Phone test harness across lifecycle events: pausing and resuming a
 * level, destroying the app, restarting with file-backed record storage, and starting on a screen
 * wider than 240 pixels. Each test builds its own phone and the After method destroys it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class LifecycleTest {

    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.destroy();
    }

    @Test
    public void hidingPlayOpensPauseAndResumingKeepsTheSameGame() throws Exception {
        phone = new Phone();
        phone.toMenu();
        phone.startLevel(1);
        phone.key(Phone.RIGHT_SOFT);
        // Taken before the pause so that assertSame after resuming proves the same hero object is
        // still in play.
        Object hero = phone.get("hero");
        phone.lifecycle("pauseApp");
        assertTrue(phone.waitFor(2, () -> phone.screen() == 13));
        phone.lifecycle("startApp");
        assertSame(phone.canvas, phone.current());
        phone.keyTo(Phone.FIRE, 18);
        assertSame(hero, phone.get("hero"));
        // The camera moving on after resume shows the level keeps running.
        int camera = phone.num("cameraX");
        assertTrue(phone.waitFor(2, () -> phone.num("cameraX") > camera));
    }

    @Test
    public void destroyAppSavesProgress() throws Exception {
        phone = new Phone();
        phone.toMenu();
        phone.set("levelCount", 2);
        phone.destroy();
        assertFalse((Boolean) phone.get("running"));
        assertEquals(2, phone.savedLevelCount());
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        String home = System.getProperty("user.home");
        // A fresh temporary home gives the file-backed records an empty start; the finally puts
        // the old property back.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        try {
            phone = new Phone("--rms", "file");
            phone.toMenu();
            // With nothing saved yet the game starts with one unlocked level.
            assertEquals(1, phone.num("levelCount"));
            phone.set("levelCount", 3);
            phone.key(Phone.UP);
            phone.keyTo(Phone.FIRE, 12);
            phone.key(Phone.LEFT_SOFT);
            assertTrue(phone.waitFor(3, () -> !(Boolean) phone.get("running")));

            // The second phone reads the same records, so three touch areas on the level list and
            // the selection reaching 3 after two DOWN presses show that levelCount 3 was kept.
            phone = new Phone("--rms", "file");
            phone.toMenu();
            phone.keyTo(Phone.FIRE, 6);
            phone.keyTo(Phone.FIRE, 21);
            phone.keyTo(Phone.FIRE, 5);
            assertEquals(3, ((Object[]) phone.get("touchAreas")).length);
            phone.key(Phone.DOWN);
            phone.key(Phone.DOWN);
            assertEquals(3, phone.num("selectedLevel"));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    public void aScreenWiderThan240ShowsTheNoticeAndStopsUntilItFitsAgain() throws Exception {
        phone = new Phone("--resizableDevice", "320", "240");
        assertTrue(phone.waitFor(5, () -> (Boolean) phone.get("wrongScreenSize")));
        phone.frames(40);
        assertEquals(0, phone.screen());
        // The wide screen must show white across the band from y 95, checked while the screen
        // stays 0.
        assertTrue(phone.shows(0, 95, 320, 140, c -> c == 0xFFFFFF));
        // Turning the screen to 240 by 320 must let the game move on to screen 3 and clear the
        // flag.
        phone.resize(240, 320);
        assertTrue(phone.waitFor(15, () -> phone.screen() == 3));
        assertFalse((Boolean) phone.get("wrongScreenSize"));
    }
}
