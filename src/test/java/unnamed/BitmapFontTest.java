package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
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
        harness.waitFor("sound prompt", s -> s.currentIndex == 1 && (s.currentState() == 5 || s.currentState() == 6));
        harness.stop();
    }

    @Test
    public void fixedPoint() {
        assertEquals(3072, BitmapFont.div(3 << 12, 4 << 12)); // loading bar: 3 of 4 tasks done
        assertEquals(90, BitmapFont.mul(120 << 12, 3072) >> 12);
        assertEquals(8192, BitmapFont.div(655360, 327680)); // a 16-tile fall: a << 12 needs more than 32 bits
        assertEquals(4096 * 300, BitmapFont.mul(40960 * 300, 4096 * 10) / 100);
    }

    @Test
    public void textInTheFontsColourAndWrappedToWidth() {
        BitmapFont font = game.getFont();
        char[] text = "Wesley jumps over the sleeping guard $0 times".toCharArray();
        assertEquals(font.charsWidth(text, 7, 5), font.stringWidth(text, 7, 5));
        assertTrue(font.charsWidth(text, 0, 6) > font.charsWidth(text, 0, 5));

        int width = font.charsWidth("sleeping guard".toCharArray(), 0, 14);
        char[][] lines = MenuCanvas.wrapText(font, text, width, new char[][] {"3".toCharArray()});
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(new String(lines[i]), font.charsWidth(lines[i], 0, lines[i].length) <= width);
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        assertTrue(lines.length >= 3);
        assertEquals("Wesley jumps over the sleeping guard 3 times", joined.toString());

        // the loading caption is drawn after setColor(0) on black: the font's own colour makes it readable
        Image image = Image.createImage(60, font.getHeight());
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, font.getHeight());
        font.drawChars(g, "HHH".toCharArray(), 0, 3, 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(0, g.getColor());
        int[] rgb = new int[60 * font.getHeight()];
        image.getRGB(rgb, 0, 60, 0, 0, 60, font.getHeight());
        int lit = 0;
        for (int i = 0; i < rgb.length; i++) {
            lit += (rgb[i] & 0xffffff) == 0xffffff ? 1 : 0;
        }
        assertTrue(lit > 5);
    }

    @Test
    public void screenSelectionAndTargets() {
        Object yes = game.getLabelYes();
        Object back = game.getLabelBack();
        game.setupScreen(40, -2, "Paused".toCharArray(), -2, -1, yes, back);
        game.queueText(40, 0, "Resume".toCharArray(), null, -1);
        game.queueText(40, 3, "A text long enough to wrap on two or more rows of the menu".toCharArray(), null, -4);
        game.queueText(40, 5, "Options".toCharArray(), null, 7);
        BitmapFont menu = game.buildScreen();
        int[] params = (int[]) menu.params[0];

        assertEquals(-2, menu.getType());
        assertEquals(-1, params[5]); // not a timed screen
        assertEquals(-1, params[6]);
        assertEquals(-2, menu.getTarget(yes)); // compared by identity
        assertEquals(-1, menu.getTarget(back));
        int rows = menu.getLines()[1].length;
        assertTrue(rows >= 2);
        assertEquals(1 + rows + 1, menu.getItemCount());
        assertEquals(1 + rows, menu.lineOffset(2));

        menu.setCursor(1);
        assertEquals(3, menu.getSelection()); // the item's value, not its place
        assertEquals(1, menu.getSelectedIndex());
        assertEquals(1, params[7]);
        game.selectCurrentItem(); // target -4: stays
        assertSame(menu, game.currentScreen);
        menu.setCursor(2);
        game.selectCurrentItem();
        assertEquals(7, game.currentIndex);
        assertNotSame(menu, game.currentScreen);

        game.resetScreen();
        assertEquals(-1, game.currentScreen.getType());
        assertEquals(0, game.currentScreen.getCursor());
    }

    @Test
    public void spriteFramesAndTiming() {
        // two animations: 0 = frames 0-1 (100 ms, 50 ms), 1 = frame 2
        short[] table = {0, 0, 2, -3, 100, 4, 8, /**/ 4, 0, -2, 0, 50, 4, 8, /**/ 0, 0, 0, 0, 10, 4, 8,
                /**/ 0, 2, 2, 1, /**/ 2, 3};
        BitmapFont data = BitmapFont.loadAnimation(null, "/hud.png", table);
        BitmapFont once = new BitmapFont(data, 0, false);
        once.update(99);
        assertEquals(0, once.frameIndex);
        once.update(1);
        assertEquals(1, once.frameIndex);
        once.update(49);
        assertEquals(0, once.currentAnim);
        once.update(1);
        assertEquals(-1, once.currentAnim); // ended, on its last frame
        assertEquals(1, once.currentFrame());
        BitmapFont looping = new BitmapFont(data, 0, true);
        looping.update(100 + 50 + 100 + 20);
        assertEquals(1, looping.frameIndex);
        assertEquals(0, looping.currentAnim);
        looping.setAnim(1);
        assertEquals(2, looping.currentFrame());

        // the player: every animation has an even count of frames (G2913 divides by half of it)
        short[] wesley = BitmapFont.loadAnimation("/Wesley.uspac", "/Wesley.png", (short[]) null).getData();
        assertEquals(31, wesley[wesley.length - 2]);
        for (int anim = 0; anim < 31; anim++) {
            short frames = wesley[BitmapFont.frameTableOffset(wesley) + (anim << 1) + 1];
            assertTrue("animation " + anim, frames >= 2 && frames % 2 == 0);
        }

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
            row.append((rgb[7 * 20 + x] & 0xffffff) == 0 ? '.' : '#');
        }
        assertEquals("###....####.........", row.toString());
    }
}
