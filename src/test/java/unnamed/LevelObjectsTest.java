package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/**
 * The contents of the levels: every trigger type and every kind of entity as a player meets them in
 * play (cells below are level cells (column, row) of the player's middle).
 * A level is started from Select level after the #6736 code; the player is then set down on a trigger's cell.
 */
public class LevelObjectsTest {
    /**
     * TILE is one level cell in position units: cell (c, r) spans c*TILE to (c+1)*TILE-1. SOFT_A
     * and SOFT_B are the codes PlayTest calls SOFT_RIGHT and SOFT_LEFT.
     */
    private static final int SOFT_A = -4, SOFT_B = -1, FIRE = -26, UP = -59, TILE = 40960;
    private final GameHarness harness = new GameHarness();
    private GameScreen s;

    @After
    public void stop() throws Exception {
        harness.stop();
    }

    /**
     * Goes from launch through the menus. The code typed on High scores unlocks levels up to 3,
     * then Select level starts one. That list counts from 1, so play(2) picks "Level 3".
     */
    private void play(int level) throws Exception {
        s = harness.start();
        harness.waitScreen(1);
        harness.press(SOFT_B);
        harness.waitScreen(4);
        harness.press(FIRE);
        harness.waitScreen(3);
        harness.press(FIRE);
        harness.waitScreen(5);
        harness.choose("High scores");
        harness.waitScreen(12);
        harness.type("#6736");
        harness.waitFor("levels unlocked", x -> GameEngine.maxUnlockedLevel == 3);
        harness.press(SOFT_B);
        harness.waitScreen(5);
        harness.choose("Select level");
        harness.waitScreen(6);
        harness.choose("Level " + (level + 1));
        harness.waitScreen(19);
        harness.press(SOFT_A);
        // Loading a level may take longer than the default 15 s wait.
        harness.waitFor("play", x -> x.currentState() == 9 && x.playPhase == 1, 30000);
    }

    /** Sets the player down standing in the cell, between two ticks of the game loop. */
    private void put(int col, int row) throws Exception {
        // Adding 8192 and half the 24576 width puts the middle at half a cell. put(16, 9) gives
        // left 663552 and middle 675840, which is 16.5 * TILE.
        place(col * TILE + 8192, row);
    }

    private void place(int left, int row) throws Exception {
        Field lock = MenuCanvas.class.getDeclaredField("paintLock");
        lock.setAccessible(true);
        // Held under the canvas's paint lock so the game loop never sees a half-moved player.
        synchronized (lock.get(s)) {
            // The feet go on the last unit of the row: for row 9 the bottom is 409600 and the top
            // 364544 (45056 high), with the middle 22528 above the bottom.
            GameEngine.setBox(s.playerX, s.playerY, left, (row + 1) * TILE - 45056, 24576, 45056);
            s.playerCenterX = left + 12288;
            s.playerCenterY = (row + 1) * TILE - 22528;
            // Speed, facing and full health are reset so each step starts from the same player.
            s.velX = 0;
            s.velY = 0;
            s.facingLeft = false;
            s.health = 100;
        }
        harness.ticks(2);
    }

    /** Kicks the enemy from its left until it dies. */
    private void kill(int e) throws Exception {
        // At most 40 blows; the assert below then reports an enemy that would not die.
        for (int i = 0; i < 40 && s.entityState(e) != 6; i++) {
            // 26624 is the player's 24576 width plus 2048, so the player's right side stops 2048
            // short of the enemy. The row used is the one holding the enemy's lowest unit.
            place(s.entityXs[e] - 26624, (s.entityYs[e] + s.entityHeight(e) - 1) / TILE);
            harness.press(FIRE);
        }
        assertEquals("dead", 6, s.entityState(e));
    }

    private void until(String what, java.util.function.Predicate<GameScreen> condition) throws Exception {
        harness.waitFor(what, condition, 20000);
    }

    private int entity(int kind) {
        // Returns the first entity of the kind in slot order.
        for (int e = 0; e < s.entityKinds.length; e++) {
            if (s.entityKinds[e] == kind) {
                return e;
            }
        }
        throw new AssertionError("no entity of kind " + kind);
    }

    private int word(int trigger, int at) {
        // at counts from the trigger's start in the trigger data.
        return s.readTriggerWord(s.findTriggerOffset(trigger) + at);
    }

    /** Level 0: the scene that freezes the world (88), the hints (11), the lift (13), a room exit (77), the end (87). */
    @Test
    public void tutorialTriggers() throws Exception {
        play(0);
        int rat = entity(18);
        put(16, 9);
        until("the rat wakes and runs about", x -> (x.entityFlags[rat] & 4) != 0);
        put(4, 9);
        until("the scene freezes the world", x -> x.triggerType == 88 && x.triggerTimer == -1);
        // The rat's x, unchanged over 3 ticks, shows the world is stopped.
        int ratX = s.entityXs[rat];
        harness.ticks(3);
        assertEquals("the rat stops in the frozen scene", ratX, s.entityXs[rat]);
        harness.press(FIRE);
        until("key 5 ends the scene", x -> !x.triggerActive && !x.autoControl);
        assertEquals("the scene is over for good", 0, word(0, 7));

        put(8, 9);
        until("a timed hint", x -> x.triggerType == 11 && x.triggerActive && !x.waitAtTrigger);
        put(9, 9);
        until("it runs out by itself", x -> !x.triggerActive);
        put(13, 9);
        until("a hint held on its tile", x -> x.triggerType == 11 && x.waitAtTrigger);
        harness.press(UP);
        until("its key (2) uses it up", x -> !x.triggerActive && (x.tileMark(13, 9) & 1) == 0);

        int lift = entity(3);
        put(22, 9);
        until("the lift's hint", x -> x.triggerType == 13);
        harness.press(FIRE);
        until("the ride up", x -> x.triggerActive && x.entityState(lift) == 5);
        until("the ride's end", x -> !x.triggerActive && x.entityState(lift) == 22);
        // playerY[2] is the bottom edge, so this is the row the feet are in.
        assertEquals("standing on the upper floor", 4, s.playerY[2] / TILE);
        harness.ticks(2);
        harness.press(FIRE);
        until("and down again", x -> x.entityState(lift) == 4 && !x.triggerActive);
        assertEquals(9, s.playerY[2] / TILE);

        put(27, 4);
        until("the exit takes the player to room 1", x -> x.currentRoom == 1 && x.zoneType == 0);
        put(57, 12);
        until("the end of the level", x -> x.currentState() == 8);
    }

    /** Enemy damage and death: blows knock an enemy back, the last one kills it; the kill is counted. */
    @Test
    public void enemiesDie() throws Exception {
        play(0);
        int rat = entity(18);
        kill(rat);
        assertEquals(1, s.kills);
        until("the body goes", x -> !x.isEntityActive(rat));
        assertEquals(-1, s.findEntity(16, 0, 0, 40 * TILE, 20 * TILE, -1, 0));
    }

    /** Level 1: the detonator (14) sets the barrel off (35): it breaks the crystal (116); the switch (21) enables
     *  the end (87), which does nothing before. */
    @Test
    public void switchesAndExplosions() throws Exception {
        play(1);
        int barrel = entity(35);
        int crystal = entity(116);
        // A 1×1 box at the crystal's origin is blocked by the crystal itself until it breaks.
        assertTrue("the crystal blocks the way", s.blockingEntity(s.entityXs[crystal], s.entityYs[crystal], 1, 1) == crystal);
        put(9, 9);
        until("the barrel explodes", x -> x.entityState(barrel) == 6 && x.entitySprites[barrel] != null);
        until("the crystal breaks", x -> x.entityState(crystal) == 6);
        until("the smoke clears", x -> !x.isEntityActive(barrel));
        assertEquals(-1, s.blockingEntity(s.entityXs[crystal], s.entityYs[crystal], 1, 1));
        put(27, 2);
        until("room 1", x -> x.currentRoom == 1 && x.zoneType == 0);
        put(55, 14);
        // Five ticks on the end's cell before the switch must leave no exit request.
        harness.ticks(5);
        assertEquals("the end is off", 0, s.exitRequest);
        put(47, 14);
        until("the switch", x -> word(3, 7) == 1);
        put(55, 14);
        until("the end of the level", x -> x.currentState() == 8);
    }

    /** Level 2, room 0: the shots of the turret (type 9) hurt the player; the camera scene (90); the spawner (25)
     *  sends guards through the door, never more than the room's two slots. */
    @Test
    public void turretSceneAndSpawner() throws Exception {
        play(2);
        int turret = entity(90);
        put(6, 6);
        until("a shot flies", x -> x.projectileState[0] == 1);
        until("and hits", x -> x.projectileState[0] != 1);
        assertTrue("10 off the health: " + s.health, s.health <= 91);
        assertEquals("the shooter is awake", 4, s.entityFlags[turret] & 4);

        put(15, 6);
        until("the camera shows the turret", x -> x.triggerType == 90 && x.cameraModes[0] == 2 && x.autoControl);
        harness.press(FIRE);
        until("key 5 ends the scene", x -> !x.triggerActive && x.cameraModes[0] == 0);

        int door = entity(56);
        put(10, 6);
        until("the spawner starts", x -> x.triggerType == 25 && x.triggerActive);
        put(21, 2);
        until("the door opens", x -> x.entityState(door) == 6);
        until("the spawner is done", x -> !x.triggerActive);
        int guards = 0;
        // Counts only room 0's entity slots, and only live guards owned by the door.
        for (int e = s.roomSlotStart[0]; e < s.roomSlotStart[0] + s.roomSlotCount[0]; e++) {
            if (s.entityKinds[e] == 60 && s.isEntityActive(e) && s.entityOwners[e] == door) {
                guards++;
            }
        }
        assertEquals("three tries, two slots", 2, guards);
        assertEquals(1, word(1, 13));
    }

    /** Level 2, rooms 1 and 2: the wait (17) until the beetle wakes, slow-time music (86), the lever (12) freeing
     *  the prisoner and starting the cart, the prisoner running off (24), the cart ride (15), the end (77). */
    @Test
    public void waitLeverMoverAndCart() throws Exception {
        play(2);
        put(1, 6);
        until("room 1", x -> x.currentRoom == 1 && x.zoneType == 0);
        int beetle = entity(20);
        put(29, 7);
        until("the wait", x -> x.triggerType == 17 && x.triggerActive);
        harness.ticks(5);
        // After 5 ticks the wait still holds while the beetle's flag 4 is clear.
        assertTrue("it holds while the beetle sleeps", s.triggerActive && (s.entityFlags[beetle] & 4) == 0);
        put(32, 7);
        until("the beetle wakes and the wait ends", x -> !x.triggerActive && (x.entityFlags[beetle] & 4) != 0);
        put(38, 6);
        until("slow-time music", x -> x.isAltMusic());
        put(48, 4);
        until("and off", x -> !x.isAltMusic());
        put(50, 4);
        until("room 2", x -> x.currentRoom == 2 && x.zoneType == 0);

        int prisoner = entity(52);
        int cart = entity(120);
        put(62, 2);
        until("the lever", x -> x.triggerType == 12);
        harness.press(FIRE);
        until("frees the prisoner and starts the cart", x -> x.entityState(prisoner) == 6 && x.entityState(cart) == 10);
        put(64, 2);
        until("the prisoner runs off", x -> x.triggerType == 24 && x.triggerActive);
        until("to his cell", x -> !x.triggerActive && x.entityXs[prisoner] >= 66 * TILE);
        until("where he stops", x -> (x.entityFlags[prisoner] & 4) != 0);
        put(67, 2);
        until("the cart's hint", x -> x.triggerType == 15);
        harness.press(FIRE);
        until("the ride over the pit", x -> x.triggerActive && x.entityState(cart) == 5);
        until("the ride's end", x -> !x.triggerActive && x.entityState(cart) == 10);
        assertEquals(71, s.playerCenterX / TILE);
        put(75, 2);
        until("the end of the level", x -> x.currentState() == 8);
    }

    /** Level 3: auto walk (23), the lever (12) lighting two targets (33), the hazard (77 with -1), the
     *  exit kept shut until the two enemies are dead and the targets lit (91), the cage switched on (14) and its
     *  hard ride (18), the end (87). */
    @Test
    public void autoWalkHazardPuzzleAndCage() throws Exception {
        play(3);
        put(8, 5);
        until("auto walk: he runs by himself", x -> x.autoWalk && x.playerCenterX > 9 * TILE);
        until("back to normal", x -> !x.autoWalk);
        int a = entity(33);
        put(9, 5);
        until("the lever", x -> x.triggerType == 12);
        harness.press(FIRE);
        // The two targets are taken to be consecutive entities.
        until("lights both targets", x -> x.entityState(a) == 6 && x.entityState(a + 1) == 6 && x.solved == 2);
        put(22, 5);
        until("the hazard", x -> x.health < 80);
        put(34, 5);
        harness.ticks(3);
        assertEquals("no way out while the rat and the guard live", 0, s.currentRoom);
        assertEquals(1, word(6, 7));
        // Kept to check that opening the exit solves exactly one more puzzle.
        int solved = s.solved;
        kill(entity(18));
        kill(entity(60));
        assertEquals("the guard (3 blows) fell to a combo", 1, s.combos);
        put(34, 5);
        until("all solved: room 1", x -> x.currentRoom == 1 && word(6, 7) == 0 && x.solved == solved + 1);
        int cage = entity(118);
        put(53, 8);
        // Fire on the cage before the switch must leave it in state 0.
        harness.ticks(3);
        harness.press(FIRE);
        assertEquals("the cage is off", 0, s.entityState(cage));
        put(49, 8);
        until("switched on", x -> x.entityState(cage) == 10);
        put(53, 8);
        until("the cage's hint", x -> x.triggerType == 18);
        harness.press(FIRE);
        until("the ride", x -> x.entityState(cage) == 5);
        until("the hard landing", x -> !x.triggerActive && x.health < 80);
        assertEquals(1, s.playerY[2] / TILE);
        put(54, 1);
        until("the end of the level", x -> x.currentState() == 8);
    }
}
