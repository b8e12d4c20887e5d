/*
 * Drives the game through whole levels on a headless Phone. Each test starts a fresh phone at the
 * main menu and enters play. It then sends keys or lets Phone.play steer, and checks the canvas
 * fields the game keeps: screen, subState, hero fields, camera and dialog state, and in places the
 * pixels drawn. The helpers read hero fields and the hero path's velY, hold a key for some frames,
 * and find the first object of a type in allObjects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {

    private Phone phone;

    /**
     * Each test gets a new Phone, so the game's static state starts fresh, and waits at the main
     * menu, screen 4.
     */
    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.toMenu();
    }

    @After
    public void stop() throws Exception {
        // Ends the MIDlet through destroyApp, as the phone does when it closes it.
        phone.destroy();
    }

    private int hero(String field) {
        // The hero is fetched again on each call, so the value follows the canvas's current hero;
        // once hero is null, as after leaving for the menu, the read throws.
        return phone.num(phone.get("hero"), field);
    }

    private int velY() {
        // The first tracker is the hero's path; its velY is the lane offset, -22 top, 0 middle, 24
        // bottom, the same targets Phone.play steers for.
        return phone.num(((Vector<?>) phone.get("trackers")).elementAt(0), "velY");
    }

    /** Level 1 with its dialog skipped. */
    private void playLevelOne() throws Exception {
        phone.startLevel(1);
        // The right soft key jumps the dialog to its end, step 5 in the loading test, so
        // dialogShown goes false and play runs.
        phone.key(Phone.RIGHT_SOFT);
        assertFalse((Boolean) phone.get("dialogShown"));
    }

    private void hold(int keyCode, int frames) throws Exception {
        // Holds the key for about frames times 100 ms, since Phone.frames sleeps 100 ms a frame,
        // then allows one more frame for the release to take effect.
        phone.press(keyCode);
        phone.frames(frames);
        phone.release(keyCode);
        phone.frames(1);
    }

    private Object firstOfType(int type) {
        // Returns the first object of the given type, or null; the tests use type 4 for the bridge
        // plank and 5 for a mound.
        for (Object o : (Vector<?>) phone.get("allObjects")) {
            if (phone.num(o, "type") == type) {
                return o;
            }
        }
        return null;
    }

    @Test
    public void loadingOpensLevelOneWithItsDialogThenTheViewMoves() throws Exception {
        // Walks the menus by hand instead of using startLevel, so it can pass screen 17 and then
        // wait for play, screen 18.
        phone.keyTo(Phone.FIRE, 6);
        phone.keyTo(Phone.FIRE, 21);
        phone.keyTo(Phone.FIRE, 5);
        phone.keyTo(Phone.FIRE, 17);
        assertTrue(phone.waitFor(5, () -> phone.screen() == 18));
        assertNotNull(phone.get("tileMap"));
        assertTrue((Boolean) phone.get("dialogShown"));
        // FIRE advances the dialog one step, the left soft key one more, and the right soft key
        // jumps to step 5.
        phone.key(Phone.FIRE);
        assertEquals(1, phone.num("dialogStep"));
        phone.key(Phone.LEFT_SOFT);
        assertEquals(2, phone.num("dialogStep"));
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(5, phone.num("dialogStep"));
        // With the dialog closed the view scrolls by itself, so cameraX grows over five frames.
        int camera = phone.num("cameraX");
        phone.frames(5);
        assertTrue(phone.num("cameraX") > camera);
        assertEquals(0xFF0000, phone.pixel(33, 17));
        assertEquals(0xFFFF00, phone.pixel(33, 27));
        // World position minus camera gives the screen spot. 24 pixels above it lies inside
        // Bunny's 20 by 32 part, drawn from offset -32, whose placeholder colour 250, 250, 250 is
        // 0xFAFAFA.
        int x = hero("screenX") - phone.num("cameraX"), y = hero("screenY") - phone.num("cameraY");
        assertEquals(0xFAFAFA, phone.pixel(x, y - 24));
    }

    @Test
    public void keysRunTheHeroAndChangeLanesUntilABlockerStopsTheMove() throws Exception {
        playLevelOne();
        int x = hero("screenX");
        hold(Phone.RIGHT, 4);
        assertTrue(hero("screenX") > x);
        x = hero("screenX");
        hold(Phone.LEFT, 2);
        assertTrue(hero("screenX") < x);
        assertFalse((Boolean) phone.get(phone.get("hero"), "facingRight"));
        // Seven frames of Down reach the bottom layer 2; Up is held until velY reaches -22, the
        // top layer 0.
        hold(Phone.DOWN, 7);
        assertEquals(2, hero("layer"));
        phone.press(Phone.UP);
        assertTrue(phone.waitFor(3, () -> velY() == -22));
        phone.release(Phone.UP);
        assertEquals(0, hero("layer"));
        // The top lane has a blocker at x 480.
        phone.press(Phone.RIGHT);
        // collisionType 3 marks the stop at the top-lane blocker; the hero stays short of x 470,
        // and three more frames of Right move it no further.
        assertTrue(phone.waitFor(10, () -> phone.num("collisionType") == 3));
        phone.frames(3);
        x = hero("screenX");
        assertTrue(x < 470);
        phone.frames(3);
        phone.release(Phone.RIGHT);
        assertEquals(x, hero("screenX"));
        // A move down does not go into the blocker, so the lane change to layer 1 goes through.
        phone.press(Phone.DOWN);
        assertTrue(phone.waitFor(2, () -> hero("layer") == 1));
        phone.release(Phone.DOWN);
    }

    @Test
    public void fireBesideAMoundShovelsItAway() throws Exception {
        playLevelOne();
        phone.press(Phone.RIGHT);
        // In the middle lane the hero reaches the mound {'D', 3, 600}; the hint shows while the
        // hero is still short of x 600.
        assertTrue(phone.waitFor(20, () -> "Tap Ok (SHOVEL)".equals(phone.get("hintText"))));
        phone.frames(3);
        phone.release(Phone.RIGHT);
        assertTrue(hero("screenX") < 600);
        phone.key(Phone.FIRE);
        Object mound = firstOfType(5);
        // Animation 3 of the object set is mound span 5, which has no boxes, so the hero can then
        // run past 620.
        assertTrue(phone.waitFor(2, () -> phone.num(phone.get(mound, "animator"), "animation") == 3));
        phone.press(Phone.RIGHT);
        assertTrue(phone.waitFor(5, () -> hero("screenX") > 620));
        phone.release(Phone.RIGHT);
    }

    @Test
    public void theBridgeCarriesTheHeroOverTheHoleAndThenGivesWay() throws Exception {
        playLevelOne();
        // Phone.play keeps to the bridge lane over level 1's hole, x 752 to 800, and stops once
        // the hero is past 830.
        assertEquals(0, phone.play(60, false, () -> hero("screenX") >= 830));
        assertTrue(hero("screenX") >= 830);
        Object plank = firstOfType(4);
        assertTrue((Boolean) phone.get(plank, "touched"));
        // Animation 1 of the object set is plank span 7, the plank's second frame.
        assertTrue(phone.waitFor(5, () -> phone.num(phone.get(plank, "animator"), "animation") == 1));
    }

    @Test
    public void moversCostFourHealthUntilNoneIsLeftAndYesRetries() throws Exception {
        playLevelOne();
        // A hunting player runs into movers; the first hit drops health from 20 to 16, a cost of
        // 4.
        phone.play(60, true, () -> hero("health") < 20);
        assertEquals(16, hero("health"));
        // Hunting on ends the run in subState 4 with text 42, and FIRE retries at the full health
        // of 20.
        assertEquals(4, phone.play(90, true, () -> false));
        assertEquals(42, phone.num("deathTextIndex"));
        phone.keyTo(Phone.FIRE, 17);
        assertTrue(phone.waitFor(5, () -> phone.screen() == 18));
        assertEquals(20, hero("health"));
    }

    @Test
    public void aHoleWithoutBridgeEndsTheRunAndNoLeavesForTheMenu() throws Exception {
        playLevelOne();
        // The planks lie in the middle lane, so in the bottom lane the hole ends the run past x
        // 740, and the right soft key picks No and goes to the menu.
        hold(Phone.DOWN, 7);
        phone.press(Phone.RIGHT);
        assertTrue(phone.waitFor(40, () -> phone.num("subState") == 4));
        phone.release(Phone.RIGHT);
        assertEquals(42, phone.num("deathTextIndex"));
        assertTrue(hero("screenX") > 740);
        phone.keyTo(Phone.RIGHT_SOFT, 4);
    }

    @Test
    public void standingStillLeavesTheHeroBehind() throws Exception {
        playLevelOne();
        // Without input the view leaves the hero behind within ten seconds: subState 4, text 43.
        assertTrue(phone.waitFor(10, () -> phone.num("subState") == 4));
        assertEquals(43, phone.num("deathTextIndex"));
    }

    @Test
    public void staminaFallsWhileRunningAndComesBackAtRest() throws Exception {
        playLevelOne();
        // Sixty frames of running bring stamina under 20; thirty frames at rest raise it again.
        hold(Phone.RIGHT, 60);
        int tired = hero("stamina");
        assertTrue(tired < 20);
        phone.frames(30);
        assertTrue(hero("stamina") > tired);
    }

    @Test
    public void pauseResumesTheSamePlayOrLeavesForTheMenu() throws Exception {
        playLevelOne();
        // The right soft key opens pause, screen 13, which freezes cameraX. FIRE resumes the same
        // play, and Down then FIRE picks Main Menu, which clears hero.
        phone.keyTo(Phone.RIGHT_SOFT, 13);
        int camera = phone.num("cameraX");
        phone.frames(5);
        assertEquals(camera, phone.num("cameraX"));
        phone.keyTo(Phone.FIRE, 18);
        assertTrue(phone.waitFor(2, () -> phone.num("cameraX") > camera));
        phone.keyTo(Phone.RIGHT_SOFT, 13);
        phone.key(Phone.DOWN);
        phone.keyTo(Phone.FIRE, 4);
        assertEquals(null, phone.get("hero"));
    }

    @Test
    public void reachingTheEndSavesTheNextLevelAndLoadsIt() throws Exception {
        playLevelOne();
        // Play ends in subState 1 at the level's end point. FIRE leads to loading, where
        // levelCount and the saved record's first int are both 2 and level 2 is selected.
        assertEquals(1, phone.play(240, false, () -> false));
        phone.keyTo(Phone.FIRE, 17);
        assertEquals(2, phone.num("levelCount"));
        assertEquals(2, phone.savedLevelCount());
        assertTrue(phone.waitFor(5, () -> phone.screen() == 18));
        assertEquals(2, phone.num("selectedLevel"));
    }

    @Test
    public void replayingAnUnlockedLevelUnlocksNoMore() throws Exception {
        // With levelCount already 2, finishing level 1 leaves both the field and the saved record
        // at 2.
        phone.set("levelCount", 2);
        playLevelOne();
        assertEquals(1, phone.play(240, false, () -> false));
        phone.keyTo(Phone.FIRE, 17);
        assertEquals(2, phone.num("levelCount"));
        assertEquals(2, phone.savedLevelCount());
    }

    @Test
    public void afterLevelThreeTheClosingPanelLeadsToTheMenu() throws Exception {
        // Level 3 is the last: after its end, FIRE shows subState 3, the closing panel, and FIRE
        // again returns to the menu.
        phone.set("levelCount", 3);
        phone.startLevel(3);
        assertEquals(3, phone.num("selectedLevel"));
        assertEquals(1, phone.play(240, false, () -> false));
        phone.key(Phone.FIRE);
        assertEquals(3, phone.num("subState"));
        phone.keyTo(Phone.FIRE, 4);
    }
}
