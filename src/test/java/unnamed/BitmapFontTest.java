package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules BitmapFont rests on, through the game's own calls: fixed point, the fonts the game loads and
 * MenuCanvas.wrapText with them, screens as MenuCanvas builds and selects them, sprite frames and their timing.
 * The game is started until its fonts and labels are loaded, then stopped: its GameScreen is used from here.
 */
public class BitmapFontTest {
    private static GameScreen game;

    @BeforeClass
    public static void load() throws Exception {
        GameHarness harness = new GameHarness();
        game = harness.start();
        // By the sound prompt the fonts and labels are loaded. The harness is stopped so the tests
        // below drive the GameScreen alone, with no game thread running.
        harness.waitFor("sound prompt", s -> s.currentIndex == 1 && (s.currentState() == 5 || s.currentState() == 6));
        harness.stop();
    }

    @Test
    public void fixedPoint() {
        // With 12 fractional bits, 160.0 / 80.0 = 2.0, which is 2 << 12 = 8192.
        assertEquals(8192, BitmapFont.div(655360, 327680)); // a 16-tile fall: a << 12 needs more than 32 bits
        // 3000.0 times 10.0 is 30000.0. The raw product, about 5e11, only fits if mul widens
        // before shifting back, and dividing by 100 leaves 300.0.
        assertEquals(4096 * 300, BitmapFont.mul(40960 * 300, 4096 * 10) / 100);
    }

    @Test
    public void textInTheFontsColourAndWrappedToWidth() {
        BitmapFont font = game.getFont();
        char[] text = "Wesley jumps over the sleeping guard $0 times".toCharArray();
        // The wrap width is exactly one phrase wide, so that phrase may stay whole but the
        // sentence must break at least twice.
        int width = font.charsWidth("sleeping guard".toCharArray(), 0, 14);
        // The "$0" in the text is replaced with "3" before wrapping.
        char[][] lines = MenuCanvas.wrapText(font, text, width, new char[][] {"3".toCharArray()});
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(new String(lines[i]), font.charsWidth(lines[i], 0, lines[i].length) <= width);
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        assertTrue(lines.length >= 3);
        // Wrapping drops only the spaces it breaks at, so joining with single spaces rebuilds the
        // substituted sentence.
        assertEquals("Wesley jumps over the sleeping guard 3 times", joined.toString());

        // the loading caption is drawn after setColor(0) on black: the font's own colour makes it readable
        Image image = Image.createImage(60, font.getHeight());
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, font.getHeight());
        font.drawChars(g, "HHH".toCharArray(), 0, 3, 0, 0, Graphics.TOP | Graphics.LEFT);
        // drawChars leaves the Graphics colour as the caller set it.
        assertEquals(0, g.getColor());
        int[] rgb = new int[60 * font.getHeight()];
        image.getRGB(rgb, 0, 60, 0, 0, 60, font.getHeight());
        int lit = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Pure white pixels on the black fill can only come from the glyphs, drawn in the
            // font's own colour.
            lit += (rgb[i] & 0xffffff) == 0xffffff ? 1 : 0;
        }
        assertTrue(lit > 5);
    }

    @Test
    public void anItemLeadingNowhereKeepsItsScreen() {
        game.enterScreen(16); // the exit question: fire on its text (target -4) does nothing
        BitmapFont question = game.currentScreen;
        game.selectCurrentItem();
        assertSame(question, game.currentScreen);
        assertEquals(16, game.currentIndex);
    }

    @Test
    public void spriteFramesAndTiming() {
        // two animations: 0 = frames 0-1 (100 ms, 50 ms), 1 = frame 2
        short[] table = {0, 0, 2, -3, 100, 4, 8, /**/ 4, 0, -2, 0, 50, 4, 8, /**/ 0, 0, 0, 0, 10, 4, 8,
                /**/ 0, 2, 2, 1, /**/ 2, 3};
        BitmapFont data = BitmapFont.loadAnimation(null, "/hud.png", table);
        BitmapFont once = new BitmapFont(data, 0, false);
        // Frame 0 lasts 100 ms: 99 ms keeps it, one more ms moves on to frame 1.
        once.update(99);
        assertEquals(0, once.frameIndex);
        once.update(1);
        assertEquals(1, once.frameIndex);
        once.update(49);
        assertEquals(0, once.currentAnim);
        // After 100 + 50 ms a non-looping animation stops; currentAnim becomes -1 and the last
        // frame stays shown.
        once.update(1);
        assertEquals(-1, once.currentAnim); // ended, on its last frame
        assertEquals(1, once.currentFrame());
        BitmapFont looping = new BitmapFont(data, 0, true);
        // 270 ms is one full 150 ms pass plus 120 ms, which is 20 ms into frame 1 of the second
        // pass.
        looping.update(100 + 50 + 100 + 20);
        assertEquals(1, looping.frameIndex);
        assertEquals(0, looping.currentAnim);
        looping.setAnim(1);
        assertEquals(2, looping.currentFrame());

        // frames land at (x + drawOffX, y + drawOffY), mirrored ones at x - drawOffX - width
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 20, 20);
        data.drawFrame(g, 0, -1, 5, 10);
        data.drawFrame(g, 0, Sprite.TRANS_MIRROR, 5, 10);
        int[] rgb = new int[20 * 20];
        image.getRGB(rgb, 0, 20, 0, 0, 20, 20);
        StringBuilder row = new StringBuilder();
        for (int x = 0; x < 20; x++) {
            // Row 7 crosses both copies of the frame, the plain one and the mirrored one, each
            // drawn at x = 5.
            row.append((rgb[7 * 20 + x] & 0xffffff) == 0 ? '.' : '#');
        }
        assertEquals("###....####.........", row.toString());
    }
}
