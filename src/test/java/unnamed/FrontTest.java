/*
 * Drives the real game through a GameHarness: each test presses keys or types keypad codes, waits
 * until GameScreen's currentIndex or currentState reaches the expected screen, then checks labels,
 * shown text, scores and saved records. The helpers are meant to be chained in order: boot reaches
 * the sound prompt and calls toMainMenu; newGame starts from the main menu; finishLevel starts in
 * play. Saving is checked by reading record b raw or by calling harness.restart and seeing the
 * values come back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The front end: menus, finishing a level, saving, keypad codes, demo mode,
 * then the rules they rest on: high-score order, level unlocking, the records' round trip, text entry.
 */
public class FrontTest {
    /**
     * Negative codes are soft and direction keys as keyPressed receives them; keypad digits are
     * pressed as their chars.
     */
    private static final int SOFT_A = -4, SOFT_B = -1, FIRE = -26, UP = -59, DOWN = -60, LEFT = -61;
    /**
     * JUnit builds a new instance per test, so each test gets its own harness; the demo test swaps
     * in one with other JAD properties, and stop shuts down whichever is in the field.
     */
    private GameHarness harness = new GameHarness();
    private GameScreen screen;

    @After
    public void stop() throws Exception {
        harness.stop();
    }

    /** Starts the game and goes to the main menu as a player does: sound on or off, fire on both title screens. */
    private void boot(boolean sound) throws Exception {
        screen = harness.start();
        harness.waitScreen(1);
        toMainMenu(sound);
    }

    /** From the sound prompt (its answer saves records a and b) through the title screens to the main menu. */
    private void toMainMenu(boolean sound) throws Exception {
        // SOFT_A answers yes to sound and SOFT_B no; screens 4 and 3 each wait for fire before the
        // main menu, screen 5.
        harness.press(sound ? SOFT_A : SOFT_B);
        harness.waitScreen(4);
        harness.press(FIRE);
        harness.waitScreen(3);
        harness.press(FIRE);
        harness.waitScreen(5);
    }

    private void waitState(int state) throws Exception {
        // Polls currentState until it matches, giving up after 30000 ms.
        harness.waitFor("state " + state, s -> s.currentState() == state, 30000);
    }

    /** New game from the main menu with a name typed on the keypad, into play. */
    private void newGame(String keys) throws Exception {
        harness.choose("New game");
        harness.waitScreen(20);
        // The eight ticks after each key let the multi-tap letter settle, so the next key starts a
        // new letter: "25" gives "AJ".
        for (char key : keys.toCharArray()) {
            harness.press(key);
            harness.ticks(8);
        }
        harness.press(SOFT_A);
        waitState(9);
    }

    /** Finishes the level with the #9464 code and shows the whole end-of-level page. */
    private void finishLevel(int kills) throws Exception {
        // kills is set before the code, so the end-of-level page tallies it: 2 kills give
        // tallies[0] 2 and a score of 50.
        harness.waitFor("play", s -> s.currentState() == 9 && s.playPhase == 1, 30000);
        screen.kills = kills;
        harness.type("#9464");
        waitState(8);
        // SOFT_A skips the page's reveal straight to its last step, 16.
        harness.press(SOFT_A);
        assertEquals(16, screen.revealStep);
    }

    @Test
    public void menus() throws Exception {
        boot(false);
        // With no saved game the menu has neither Continue nor Select level; compare the list
        // after a restart below.
        assertEquals(Arrays.asList("New game", "Options", "Help", "High scores", "More games", "Exit"), harness.items());
        harness.choose("Options");
        harness.waitScreen(7);
        harness.choose("Sound: off");
        // Choosing the item flips soundEnabled and relabels it, on the same screen 7.
        harness.waitFor("sound on", s -> s.soundEnabled && s.currentIndex == 7);
        assertEquals("Sound: on", harness.items().get(0));
        harness.choose("About");
        harness.waitScreen(8);
        assertTrue(harness.shown(), harness.shown().startsWith("Wesley\nVersion 1.0.0\nUnnamed\n"));
        harness.press(SOFT_B);
        harness.waitScreen(7);
        harness.press(SOFT_B);
        harness.waitScreen(5);
        harness.choose("Help");
        harness.waitScreen(10);
        int pages = 0;
        // Each fire turns one help page; the count stops once the screen leaves 10.
        while (screen.currentIndex == 10) {
            harness.press(FIRE);
            pages++;
        }
        assertTrue("help scrolls over pages: " + pages, pages > 1);
        harness.waitScreen(5);
        harness.choose("High scores");
        harness.waitScreen(12);
        assertTrue(harness.shown(), harness.shown().startsWith("1. KIP  450\n2. ZED  400\n"));
        harness.press(SOFT_B);
        harness.waitScreen(5);
        harness.choose("More games");
        harness.waitScreen(9);
        harness.press(SOFT_A);
        harness.waitScreen(5);
        // SOFT_A on screen 9 asks for the more-games link, which the harness records in
        // requestedUrl.
        assertEquals("http://localhost/games", harness.requestedUrl);
        harness.choose("Exit");
        harness.waitScreen(16);
        harness.press(SOFT_B);
        harness.waitScreen(5);
        harness.choose("Exit");
        harness.waitScreen(16);
        screen.keyPressed(SOFT_A);
        // Polls for up to 5 s until the harness sees the MIDlet closed.
        for (long end = System.currentTimeMillis() + 5000; !harness.closed(); Thread.sleep(20)) {
            assertTrue("the MIDlet closes", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void levelEndUnlocksAndSavesAcrossRestart() throws Exception {
        boot(true);
        newGame("25");
        assertEquals("AJ", new String(screen.getSaveName()));
        finishLevel(2);
        assertEquals(2, screen.tallies[0]);
        assertEquals(50, screen.getScore());
        assertEquals(50, screen.bestScores[0]);
        // Levels count from 0, so currentLevel 1 is the second level and maxUnlockedLevel 1 adds
        // "Level 2" to Select level.
        assertEquals(1, GameEngine.currentLevel);
        assertEquals(1, GameEngine.maxUnlockedLevel);
        harness.press(FIRE);
        waitState(9);

        // record b holds the progress (level, stage, best scores ... unlocked level, name)
        DataInputStream b = new DataInputStream(new ByteArrayInputStream(harness.record("b")));
        // Record b begins with level 1, stage 0, then the first best score, 50.
        assertEquals(1, b.readInt());
        assertEquals(0, b.readInt());
        assertEquals(50, b.readInt());
        // restart starts a new game from the saved records, so everything asserted after it came
        // from storage.
        screen = harness.restart();
        harness.waitScreen(1);
        assertTrue("sound setting read from record a", screen.soundEnabled);
        toMainMenu(true);
        assertEquals(Arrays.asList("Continue", "New game", "Select level", "Options", "Help", "High scores",
                "More games", "Exit"), harness.items());
        assertEquals("AJ", new String(screen.getSaveName()));
        assertEquals(50, screen.bestScores[0]);
        harness.choose("Select level");
        harness.waitScreen(6);
        assertEquals(Arrays.asList("Level 1", "Level 2"), harness.items());
        harness.press(SOFT_B);
        harness.waitScreen(5);
        harness.choose("Continue");
        waitState(9);
        assertEquals(1, GameEngine.currentLevel);
    }

    @Test
    public void lastLevelEntersTheHighScoreTable() throws Exception {
        boot(false);
        newGame("5");
        // Four levels of 5 kills, 125 points each, give the 500 that tops the table.
        for (int level = 0; level < 4; level++) {
            finishLevel(5);
            harness.press(FIRE);
        }
        harness.waitScreen(11);
        // After the last level the level wraps to 0 and the saved name is cleared, so no Continue
        // is offered.
        assertEquals(0, GameEngine.currentLevel);
        assertEquals(500, screen.highScoreValues[0]);
        assertEquals("J", new String(screen.highScoreNames[0]));
        assertEquals(10, screen.highScoreCount());
        // The new entry pushes the old tenth entry out, leaving 50 in the last place.
        assertEquals("GRETA dropped", 50, screen.highScoreValues[9]);
        assertEquals("", new String(screen.getSaveName()));
        // State 6 is the high-score entry; fire is pressed until it leads back to the main menu.
        while (screen.currentState() == 6) {
            harness.press(FIRE);
        }
        harness.waitScreen(5);
        assertFalse("no game to continue", harness.items().contains("Continue"));
        harness.choose("High scores");
        harness.waitScreen(12);
        assertTrue(harness.shown(), harness.shown().startsWith("1. J  500\n2. KIP  450\n"));
    }

    /** The community name saved in record b. */
    private String savedCommunityName() throws Exception {
        DataInputStream b = new DataInputStream(new ByteArrayInputStream(harness.record("b")));
        // Record b's layout: twelve ints, a UTF name, an int count of UTF and int pairs, then the
        // community name.
        b.skipBytes(4 * 12);
        b.readUTF();
        for (int i = b.readInt(); i > 0; i--) {
            b.readUTF();
            b.readInt();
        }
        return b.readUTF();
    }

    @Test
    public void keypadCodes() throws Exception {
        screen = harness.start();
        harness.waitScreen(1);
        // Set before the sound prompt is answered, so the save that answer makes writes "X" into
        // record b.
        screen.accountName = "X".toCharArray();
        toMainMenu(false);
        assertEquals("a name to clear", "X", savedCommunityName());
        harness.choose("High scores");
        harness.waitScreen(12);
        // #6736 unlocks up to level index 3, which the menu shows as four levels.
        harness.type("#6736");
        harness.waitFor("levels unlocked", s -> GameEngine.maxUnlockedLevel == 3);
        harness.type("#0627");
        harness.type("#7569");
        harness.ticks(2);
        assertTrue(screen.showCoords && screen.slowMotion);
        harness.type("#2005");
        harness.ticks(12);
        // After #2005 and twelve ticks the frame counter box is drawn in magenta at the top-left
        // pixel.
        assertEquals("frame counter box", 0xff00ff, GameHarness.pixel(harness.render(), 0, 0));
        harness.press(SOFT_B);
        harness.waitScreen(5);
        harness.choose("Select level");
        harness.waitScreen(6);
        assertEquals(Arrays.asList("Level 1", "Level 2", "Level 3", "Level 4"), harness.items());
        harness.choose("Level 3");
        harness.waitScreen(19);
        harness.press(SOFT_A);
        waitState(9);
        assertEquals(2, GameEngine.currentLevel);
        harness.waitFor("play", s -> s.playPhase == 1, 30000);
        harness.type("#0463");
        harness.ticks(2);
        assertTrue(screen.debugMode);
        // #3245 fails the level, reaching playPhase 4, the failed message.
        harness.type("#3245");
        harness.waitFor("the failed message", s -> s.playPhase == 4);
        harness.press(SOFT_B);
        harness.waitScreen(5);
        // Typed on the main menu, #3000 rewrites record b with an empty community name.
        harness.type("#3000");
        harness.ticks(2);
        assertEquals("#3000 clears the saved name", "", savedCommunityName());
    }

    @Test
    public void demoModeGoesFromTitleIntoPlayWithoutCommunity() throws Exception {
        // Demo mode overrides OPERATORCOMMUNITY: the community is off and no Messenger is made.
        harness = new GameHarness("UNITYDEMOMODE", "1", "OPERATORCOMMUNITY", "SPR");
        screen = harness.start();
        harness.waitScreen(1);
        assertFalse(screen.isOperatorCommunity());
        assertNull("no Messenger", screen.messenger);
        harness.press(SOFT_B);
        List<Integer> seen = new ArrayList<>();
        // Every screen index passed on the way into play is logged, to show the title screen 3 is
        // shown and the main menu 5 skipped.
        harness.waitFor("play", s -> {
            seen.add(s.currentIndex);
            return s.currentState() == 9 || s.currentState() == 10;
        }, 30000);
        assertTrue(seen.toString(), seen.contains(3) && !seen.contains(5));
    }

    @Test
    public void highScoreOrder() throws Exception {
        boot(false);
        // TIE ranks after the first LOU, and LOW is too low to enter, so the table keeps ten
        // entries.
        screen.addHighScore("TIE".toCharArray(), 350);
        screen.addHighScore("LOW".toCharArray(), 25);
        assertEquals(10, screen.highScoreCount());
        String[] names = new String[10];
        for (int i = 0; i < 10; i++) {
            names[i] = new String(screen.highScoreNames[i]);
            assertTrue("descending", i == 0 || screen.highScoreValues[i - 1] >= screen.highScoreValues[i]);
        }
        assertArrayEquals(new String[] {"KIP", "ZED", "LOU", "TIE", "MIRA", "OTTO", "IVY", "LOU", "NELL", "FINN"}, names);
    }

    @Test
    public void textEntry() throws Exception {
        boot(false);
        harness.choose("New game");
        harness.waitScreen(20);
        // With empty input there is no accept label, SOFT_A does nothing, and the left soft key is
        // Back.
        assertNull("nothing to accept yet", screen.rightLabel);
        assertSame(screen.getLabelBack(), screen.leftLabel);
        harness.press(SOFT_A);
        assertEquals(20, screen.currentIndex);
        harness.type("2222");
        // Four quick presses of 2 cycle to "a"; only after the pause does the next 2 start a new
        // letter, "A".
        assertEquals("a", new String(screen.inputText));
        assertSame(screen.getLabelOk(), screen.rightLabel);
        assertSame(screen.getLabelDelete(), screen.leftLabel);
        harness.ticks(8);
        harness.press('2');
        assertEquals("aA", new String(screen.inputText));
        // While text exists the left soft key deletes the last letter, as LEFT does; once empty it
        // turns back into Back.
        harness.press(SOFT_B);
        assertEquals("a", new String(screen.inputText));
        harness.press(LEFT);
        assertEquals("", new String(screen.inputText));
        assertSame(screen.getLabelBack(), screen.leftLabel);
        for (int i = 0; i < 10; i++) {
            harness.press('7');
            harness.ticks(8);
        }
        // Ten letters are typed with pauses, but input stops at eight.
        assertEquals("at most 8 letters", "PPPPPPPP", new String(screen.inputText));
        harness.press(UP);
        assertEquals("up deletes", "PPPPPPP", new String(screen.inputText));
        // DOWN accepts the name and starts the game, which saves the seven letters left.
        harness.press(DOWN);
        waitState(9);
        assertEquals("down starts", "PPPPPPP", new String(screen.getSaveName()));
    }
}
