package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Playing a level, the in-game menu, failing, and the rules of play: collisions with walls, floors,
 * slopes and ladders, falls and death, room change, camera bounds, blows. Level 0 room 0: start (2, 9), a
 * one-tile step at column 7, a pit at 14-15, a ladder at 24 up to the floor of row 5.
 */
public class PlayTest {
    /**
     * One level cell in position units, as TILE is in LevelObjectsTest.
     */
    private static final int T = 40960;
    private static final int UP = -59, DOWN = -60, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;
    private final GameHarness harness = new GameHarness();
    private GameScreen s;

    @After
    public void stop() throws Exception {
        harness.stop();
    }

    /** From the start through the main menu and a new game (name typed on the keypad) into level 0. */
    private void startLevel() throws Exception {
        s = harness.start();
        // Waits on state and index rather than waitScreen, which also accepts state 6.
        harness.waitFor("the sound prompt", g -> g.currentState() == 5 && g.currentIndex == 1);
        harness.press(SOFT_RIGHT);
        harness.waitFor("the main menu", g -> g.currentState() == 5 && g.currentIndex == 5);
        harness.press(FIRE);
        harness.waitFor("the name entry", g -> g.currentIndex == 20);
        harness.type("22");
        harness.ticks(12);
        harness.press(SOFT_RIGHT);
        harness.waitFor("play", g -> g.currentState() == 9 && g.playPhase == 1, 20000);
        harness.ticks(3);
    }

    /** Holds a key until the condition holds. */
    private void holdUntil(int key, String what, java.util.function.Predicate<GameScreen> done) throws Exception {
        // Held until done or until the game requests an exit, so a death ends the wait at once
        // instead of after 8 s.
        s.keyPressed(key);
        try {
            try {
                harness.waitFor(what, g -> done.test(g) || g.exitRequest != 0, 8000);
            } catch (AssertionError e) {
                throw new AssertionError(what + ": player state " + s.playerState + " at " + s.playerX[0] + ","
                        + s.playerY[0] + " standing " + s.standing + " trigger " + s.triggerType, e);
            }
            // Checked again so that an exit request which ended the wait still fails here.
            assertTrue(what + ": player state " + s.playerState + " at " + s.playerX[0] + "," + s.playerY[0],
                    done.test(s));
        } finally {
            // Released even on failure, so no key stays down.
            s.keyReleased(key);
        }
        harness.ticks(1);
    }

    private Object lock() throws Exception {
        Field lock = MenuCanvas.class.getDeclaredField("paintLock");
        lock.setAccessible(true);
        return lock.get(s);
    }

    /** The rules alone: the level's triggers (hints, scenes) switched off. */
    private void noTriggers() throws Exception {
        synchronized (lock()) {
            s.cancelTrigger();
            // Cleared under the paint lock together with the running trigger and auto control.
            s.triggerData = new byte[0];
            s.autoControl = false;
        }
    }

    /** Puts the player's feet in level cell (col, row), as a room start does (between two ticks). */
    private void teleport(int col, int row) throws Exception {
        // Same offset as LevelObjectsTest.put: left side at col*T + 8192, middle at half a cell.
        placeAt(col * T + 8192, row);
        // Four ticks let the player settle before the test goes on.
        harness.ticks(4);
    }

    /** Puts the player's left side at x (units), feet in row, facing right, between two ticks. */
    private void placeAt(int x, int row) throws Exception {
        synchronized (lock()) {
            GameEngine.setBox(s.playerX, s.playerY, x, (row + 1) * T - 45056, 24576, 45056);
            // Index 5 of the box arrays is taken as the centre; speed and health are left as they
            // are.
            s.playerCenterX = s.playerX[5];
            s.playerCenterY = s.playerY[5];
            s.facingLeft = false;
        }
    }

    private int countColour(Image image, int colour, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Exact RGB match, read one pixel at a time.
                n += GameHarness.pixel(image, x, y) == colour ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void playerWalksClimbsAndChangesRoomWithHudAndCamera() throws Exception {
        startLevel();
        int h = s.getHeight();
        Image image = harness.render();
        // The bottom 30 pixel rows are the HUD.
        assertTrue("health bar in the HUD", countColour(image, 0x05D71E, h - 30, h) > 20);
        assertTrue("the player is drawn", countColour(image, 0x3070C0, 0, h - 30) > 100);
        noTriggers(); // the level's hints and scenes have their own tests (LevelObjectsTest)
        int startX = s.playerX[0];
        int cameraStart = s.cameraX[0];
        // 7*T-1 is the last unit before column 7, so the right side touches the step.
        holdUntil(RIGHT, "running into the step", g -> g.playerX[1] == 7 * T - 1);
        assertTrue("ran (run animation)", s.playerX[0] > startX + T);
        assertEquals("stands on the floor", 10 * T - 1, s.playerY[2]);
        assertTrue("camera followed", s.cameraX[0] > cameraStart);
        harness.press(UP);
        harness.waitFor("hanging at the step", g -> g.playerState == 5);
        harness.press(UP);
        harness.waitFor("pulled up onto the step", g -> g.playerState == 0 && g.playerY[2] == 9 * T - 1);
        assertTrue("on top of the step", s.playerX[0] >= 7 * T - 8192);
        harness.type("#7547");
        harness.waitFor("room 1", g -> g.currentRoom == 1 && g.playerState == 0);
        assertEquals("at room 1's start (level column 32)", 32 * T + 8192, s.playerX[0]);
        // View coordinates count 24 per tile, as the 16 * 24 room height in the fall test shows:
        // 30 * 24 = 720 is column 30.
        assertTrue("camera inside room 1", s.viewLeft[0] >= 30 * 24);
        assertTrue("the world of room 1 is drawn", countColour(harness.render(), 0x8a6a4a, 0, h - 30) > 500);
        harness.press('*');
        harness.waitFor("slow time draining power", g -> g.slowMotion && g.power < 10000);
        harness.press('*');
        harness.waitFor("slow time off", g -> !g.slowMotion);
        int left = s.power;
        harness.ticks(3);
        // Power must not drain once slow time is off.
        assertEquals("power kept", left, s.power);
    }

    @Test
    public void inGameMenuResumesRestartsAndQuits() throws Exception {
        startLevel();
        noTriggers();
        int startX = s.playerX[0];
        holdUntil(RIGHT, "walked", g -> g.playerX[0] > startX + T);
        harness.press(SOFT_LEFT);
        harness.waitFor("the in-game menu", g -> g.currentState() == 7 && g.currentIndex == 40);
        harness.press(FIRE);
        harness.waitFor("resumed", g -> g.currentState() == 9 && g.playPhase == 1);
        int walked = s.playerX[0];
        assertTrue("resume keeps the place", walked > startX + T);
        harness.press(SOFT_LEFT);
        harness.waitFor("the in-game menu", g -> g.currentIndex == 40);
        // One step down is the restart item; four steps down, further below, is quit.
        harness.press(DOWN);
        harness.press(FIRE);
        harness.waitFor("restart confirmation", g -> g.currentIndex == 2);
        harness.press(SOFT_RIGHT);
        harness.waitFor("restarted", g -> g.currentState() == 9 && g.playerX[0] == startX);
        harness.press(SOFT_LEFT);
        harness.waitFor("the in-game menu", g -> g.currentIndex == 40);
        for (int i = 0; i < 4; i++) {
            harness.press(DOWN);
        }
        harness.press(FIRE);
        harness.waitFor("quit confirmation", g -> g.currentIndex == 41);
        harness.press(SOFT_RIGHT);
        harness.waitFor("the main menu", g -> g.currentState() == 5 && g.currentIndex == 5);
    }

    @Test
    public void deathAndFallShowTheMessageThenRestartOrMenu() throws Exception {
        startLevel();
        int startX = s.playerX[0];
        harness.type("#0343");
        harness.waitFor("the death message", g -> g.playPhase == 4, 8000);
        assertEquals("defeated", 2, s.exitRequest);
        assertTrue("message drawn", countColour(harness.render(), 0xffffff, 0, s.getHeight() - 30) > 50);
        harness.press(SOFT_RIGHT);
        harness.waitFor("restarted", g -> g.playPhase == 1 && g.health == 100 && g.playerX[0] == startX);
        noTriggers();
        // Column 13 is just left of the pit at 14-15.
        teleport(13, 9);
        holdUntil(RIGHT, "fell into the pit", g -> g.playerState == 19 || g.playPhase == 4);
        harness.waitFor("the fall message", g -> g.playPhase == 4);
        assertEquals("fell out", 3, s.exitRequest);
        harness.press(SOFT_LEFT);
        harness.waitFor("the main menu", g -> g.currentState() == 5 && g.currentIndex == 5);
    }

    @Test
    public void laddersAndSlopes() throws Exception {
        startLevel();
        noTriggers();
        // the ladder of column 24 up to the floor of row 5, then down again
        teleport(23, 9);
        holdUntil(UP, "climbed off the top", g -> g.playerState == 0 && g.playerY[2] == 5 * T - 1);
        assertEquals("centred on the ladder", 24 * T + 8192, s.playerX[0]);
        holdUntil(DOWN, "crouched and back on the ladder", g -> g.playerState == 1);
        assertTrue("below the floor of row 5", s.playerY[0] > 5 * T);
        holdUntil(DOWN, "down to the floor", g -> g.playerState == 0 && g.playerY[2] == 10 * T - 1);
        // room 1 begins with a slope from (36, 3) to (39, 6): the player slides down to the floor of row 7
        harness.type("#7547");
        harness.waitFor("room 1", g -> g.currentRoom == 1 && g.playerState == 0);
        noTriggers();
        holdUntil(RIGHT, "slid", g -> g.playerState == 16 || g.playerState == 17);
        harness.waitFor("down the slope", g -> g.playerState == 0 && g.playerY[2] == 7 * T - 1);
        assertTrue("at the slope's foot", s.playerX[0] >= 39 * T);
    }

    @Test
    public void longFallKillsWithTheViewDownToTheFloor() throws Exception {
        startLevel();
        synchronized (lock()) {
            // level 1, room 1 (16 tiles high): a shaft of 12 tiles beside the start
            GameEngine.currentLevel = 1;
            s.currentRoom = 1;
            s.restartLevel();
        }
        noTriggers();
        holdUntil(RIGHT, "over the shaft", g -> g.playerState == 2);
        harness.waitFor("the death message", g -> g.playPhase == 4, 10000);
        assertEquals("killed by the fall", 2, s.exitRequest);
        // A delta of 1 allows one unit of rounding.
        assertEquals("the view followed the fall down to the room's floor, not below", 16 * 24,
                s.viewTop[0] + s.playfieldHeight(), 1);
    }

    /** The jump attack (fire while jumping) hurts the enemy its blow at the feet reaches: the guard of level 1
     *  (health 3) dies of the second blow of 2, and the kill counts. */
    @Test
    public void jumpAttackKillsAnEnemy() throws Exception {
        startLevel();
        synchronized (lock()) {
            GameEngine.currentLevel = 1;
            s.restartLevel();
        }
        noTriggers();
        int guard = 0;
        while (s.entityKinds[guard] != 60) {
            guard++;
        }
        // Up to three jumps, stopping at the first kill, since a blow may miss.
        for (int jumps = 0; jumps < 3 && s.kills == 0; jumps++) {
            harness.ticks(8); // standing still for 600 ms lets UP jump
            // Two cells left of the guard, feet in row 9.
            placeAt(s.entityXs[guard] - 2 * T, 9);
            s.keyPressed(UP);
            harness.ticks(2);
            s.keyReleased(UP);
            harness.press(FIRE); // in the jump's first 300 ms
            harness.waitFor("landed", g -> g.playerState == 0);
        }
        assertEquals("the guard killed and counted", 1, s.kills);
    }
}
