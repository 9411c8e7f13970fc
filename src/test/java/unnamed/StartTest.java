package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The MIDlet starts from its JAD in MicroEmulator and reaches the main menu the way a player gets there. */
public class StartTest {
    private final GameHarness harness = new GameHarness();

    /**
     * Runs even when an assertion fails, so a failed test still stops what harness.start()
     * started.
     */
    @After
    public void stop() throws Exception {
        harness.stop();
    }

    @Test
    public void startReachesMainMenu() throws Exception {
        GameScreen screen = harness.start();
        harness.waitFor("the sound prompt", s -> s.currentState() == 5 && s.currentIndex == 1 && s.rightLabel != null);
        // The player presses the soft key under "yes" (key 21 = -4 runs rightLabel, key 22 = -1 runs leftLabel)
        harness.press(screen.rightLabel == screen.getLabelOk() ? -4 : -1);
        Set<Integer> seen = new HashSet<>();
        // Keeps every index seen while waiting, so the check below can prove screens 4 and 3
        // appeared on the way.
        harness.waitFor("the main menu", s -> {
            seen.add(s.currentIndex);
            return s.currentState() == 5 && s.currentIndex == 5;
        });
        assertTrue("title screens 4 and 3 shown on the way, saw " + seen, seen.contains(4) && seen.contains(3));
        assertTrue("sound on after yes", screen.soundEnabled);
        Image image = harness.render();
        Set<Integer> colours = new HashSet<>();
        // Sampling every second pixel each way still tells a single-colour screen from a drawn
        // menu.
        for (int y = 0; y < image.getHeight(); y += 2) {
            for (int x = 0; x < image.getWidth(); x += 2) {
                colours.add(GameHarness.pixel(image, x, y));
            }
        }
        assertTrue("the main menu shows something", colours.size() > 1);
    }
}
