package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/**
 * The online community (OPERATORCOMMUNITY=SPR) through Messenger against the stand-in server of
 * stubs/community-server, started here on a free loopback port; and the busy screen's timeouts with no server.
 */
public class CommunityTest {
    private static final int SOFT_A = -4, SOFT_B = -1, FIRE = -26, DOWN = -60;
    private Process server;
    private GameHarness harness;
    private final int port = freePort();

    private static int freePort() {
        // Port 0 lets the system choose a free port; the socket is closed at once so the server
        // can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stop() throws Exception {
        if (harness != null) {
            harness.stop();
        }
        stopServer();
    }

    private void startServer(String... offers) throws Exception {
        String[] command = new String[3 + offers.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "stubs/community-server/CommunityServer.java";
        command[2] = Integer.toString(port);
        System.arraycopy(offers, 0, command, 3, offers.length);
        server = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/community-server.log")).start();
        // The server gets up to 30 s to accept a connection, and the test fails early if its
        // process has already exited.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                assertTrue("the stand-in server did not start", System.currentTimeMillis() < end && server.isAlive());
                Thread.sleep(100);
            }
        }
    }

    private void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waiting for the process to exit ensures the port is really closed before a step that
            // expects no server.
            server.waitFor();
            server = null;
        }
    }

    /** Starts the game with the community JAD properties; subscriber: the phone's id as the operator passes it. */
    private GameScreen startGame(String subscriber) throws Exception {
        // Only one game may run at a time, so a previous one is stopped before the new JAD
        // properties are applied.
        if (harness != null) {
            harness.stop();
        }
        harness = new GameHarness("OPERATORCOMMUNITY", "SPR", "COMMUNITYSUBSCRIBER", subscriber,
                "COMMUNITYSERVERURL", "http://127.0.0.1:" + port + "/",
                "PCS-Game-Lobby-URI", "http://127.0.0.1:" + port + "/lobby?game=", "PCS-Game-Main", "Wesley");
        return harness.start();
    }

    /** From the sound prompt: the account check finds none, the player types name GAD and password 1234. */
    private GameScreen register(String subscriber, String password) throws Exception {
        GameScreen s = startGame(subscriber);
        harness.waitScreen(1);
        harness.press(SOFT_A);
        harness.waitScreen(25);
        harness.press(SOFT_A);
        harness.waitScreen(26);
        // Single presses of 4, 2 and 3 give the first letter of each key: G, A, D.
        harness.type("423");
        assertEquals("GAD", new String(s.inputText));
        harness.press(SOFT_A);
        harness.waitScreen(27);
        harness.type(password);
        return s;
    }

    private void select(GameScreen s, int value) throws Exception {
        // slots[2] holds the values of the items. DOWN is pressed at most once per item, so a
        // missing value fails the assertion instead of looping forever.
        int[] values = (int[]) s.currentScreen.slots[2];
        for (int i = 0; i < values.length && s.currentScreen.getSelection() != value; i++) {
            harness.press(DOWN);
        }
        assertEquals(value, s.currentScreen.getSelection());
        harness.press(FIRE);
    }

    @Test
    public void eachRequestIsAnsweredByTheServer() throws Exception {
        startServer("Level Pack 2");
        GameScreen s = register("5550100", "1234");
        harness.press(SOFT_A);
        harness.waitScreen(28);
        assertFalse("signed in: online", s.offline);
        assertEquals("GAD", new String(s.getAccountName(false)));

        // another phone, the same name: a wrong password is refused, the password screen comes back
        s = register("5550199", "99");
        harness.press(SOFT_A);
        harness.waitScreen(29);
        assertTrue("offline after a refusal", s.offline);
        // After the refusal, fire returns to the password screen, and the right password signs in.
        harness.press(FIRE);
        harness.waitScreen(27);
        harness.type("1234");
        harness.press(SOFT_A);
        harness.waitScreen(28);

        // a fresh install on the first phone: the account check finds the subscriber's account
        s = startGame("5550100");
        harness.waitScreen(1);
        harness.press(SOFT_A);
        harness.waitScreen(24);
        assertEquals("GAD", new String(s.getAccountName(false)));

        // online: a level played to its end sends the score; its ranking page comes before the next level
        select(s, 0);
        harness.waitScreen(4);
        harness.press(FIRE);
        harness.waitScreen(3);
        harness.press(FIRE);
        harness.waitScreen(5);
        select(s, 1);
        harness.waitFor("play", g -> g.currentState() == 9, 30000);
        // #9464 finishes the level at once.
        harness.type("#9464");
        harness.waitFor("the end-of-level page", g -> g.currentState() == 8);
        // Fire steps through the end-of-level page; 40 presses is only a bound in case the state
        // never changes.
        for (int i = 0; i < 40 && s.currentState() == 8; i++) {
            harness.press(FIRE);
        }
        harness.waitScreen(45);
        int score = s.getTotalScore();
        assertTrue(harness.shown(), harness.shown().startsWith("GAD: " + score + " points."));
        assertEquals("page answered", -1, s.screenId);
        harness.press(FIRE);
        harness.waitFor("the next level", g -> g.currentState() == 9, 30000);

        // back to the main menu, on to the community menu
        harness.press(SOFT_B);
        harness.waitFor("the in-game menu", g -> g.currentState() == 7 && g.currentIndex == 40);
        select(s, 5);
        harness.press(SOFT_A);
        harness.waitScreen(5);
        // The community item is found through its target screen (slots[3]) rather than its place,
        // since the main menu's items differ with saved progress.
        int[] targets = (int[]) s.currentScreen.slots[3];
        int item = 0;
        while (item < targets.length && targets[item] != 36) {
            item++;
        }
        assertTrue("the main menu leads to the community menu", item < targets.length);
        select(s, ((int[]) s.currentScreen.slots[2])[item]);
        harness.waitScreen(36);
        select(s, 0);
        harness.waitScreen(35);
        assertEquals("1. GAD " + score + "\n", harness.shown());
        harness.press(FIRE);
        harness.waitScreen(36);
        select(s, 1);
        harness.waitScreen(31);
        select(s, 2);
        harness.waitScreen(32);
        assertTrue(harness.shown(), harness.shown().startsWith("You rated the game 8/10."));
        harness.press(FIRE);
        harness.waitScreen(36);
        select(s, 3);
        harness.waitScreen(37);
        harness.press(FIRE);
        harness.waitScreen(36);
        select(s, 2);
        // The lobby link is PCS-Game-Lobby-URI followed by PCS-Game-Main.
        harness.waitFor("the lobby link", g -> harness.requestedUrl != null);
        assertEquals("http://127.0.0.1:" + port + "/lobby?game=Wesley", harness.requestedUrl);
    }

    @Test
    public void busyScreenTimesOutWithoutServer() throws Exception {
        startServer();
        GameScreen s = register("5550100", "1234");
        // The server stops after registration, so the sign-in request never connects and the
        // Messenger keeps retrying until the busy screen gives up.
        stopServer();
        // sign-in with the server gone: the Messenger retries until the busy screen gives up
        harness.press(SOFT_A);
        harness.waitScreen(23);
        harness.waitFor("the sign-in timeout message", g -> g.currentIndex == 28, 30000);
        assertEquals(new String(s.getLine(48, s.menuText, 1)), new String(s.messageText));

        // account check: no answer, the busy screen times out into the error screen, then back to screen 4
        s = harness.restart();
        harness.waitScreen(1);
        harness.press(SOFT_A);
        harness.waitScreen(23);
        // Here the request is the account check, whose timeout leads to the error screen instead
        // of the sign-in message.
        harness.waitFor("the account check timeout", g -> g.currentIndex == 29, 30000);
        assertTrue("offline after the error", s.offline);
        harness.press(FIRE);
        harness.waitScreen(4);
    }
}
