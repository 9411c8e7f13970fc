package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One class in three roles:
 * <ul>
 * <li>a font: made by {@code new BitmapFont(id, false)} for an id registered by loadFonts. A font file names the
 * device font it stands for and its colour: four words per font, one font per line, in the order of the ids,
 * e.g. {@code PROPORTIONAL PLAIN SMALL FFFFFF} (face SYSTEM/MONOSPACE/PROPORTIONAL; style PLAIN/BOLD/ITALIC/
 * UNDERLINED, joined with '+'; size SMALL/MEDIUM/LARGE; colour RRGGBB). Text is drawn in the font's colour.</li>
 * <li>a menu screen: {@code new BitmapFont(false)}, filled by MenuCanvas.setupScreen/queueText/buildScreen.
 * <pre>
 * slots[0] int[2]     targets of the right / left command (-1 onScreenCommand, -2 selectCurrentItem,
 *                     -3 none, else a screen id)
 * slots[1] char[][][] item texts (each item already wrapped into rows), null when the screen has no items
 * slots[2] int[]      item values (getSelection)
 * slots[3] int[]      item targets (-1 onCustomAction, -4 none, else a screen id)
 * slots[4] Object     right command label (MenuCanvas.rightLabel)
 * slots[5] Object     left command label (MenuCanvas.leftLabel)
 * slots[6] char[][]   body text above the items, or null
 * slots[7]            cleared by setupScreen, unused
 * params[0] int[8]:
 *   [0] x offset (-1 = default place)    [1] type (setType/getType: -1 blank, -2 list, -3 paged text,
 *   [2] current item (getCursor)              -4 multi-tap entry, -5 numeric entry, -8/-9/-10 as GameScreen)
 *   [3] y offset (-1 = default place)    [4] unused
 *   [5] timeout ms, -1 none              [6] interval ms, -1 none (set them after setupScreen: layout clears them)
 *   [7] first text row of the current item (lineOffset([2])); on type -3 screens the row paged to
 * </pre></li>
 * <li>an animation: loadAnimation makes the data (a .uspac array and its image); {@code new BitmapFont(data, anim,
 * loop)} makes an instance that plays animation {@code anim} of the data. The .uspac file is {@code short n} and n
 * shorts: F frames of 7 shorts (imgX, imgY, drawOffX, drawOffY, durationMs, width, height), then per animation
 * firstFrame and frameCount, then the animation count A and the frame count F.</li>
 * </ul>
 */
public class BitmapFont {
    /** drawFrame transform for a frame drawn as it is in the image. */
    private static final int AS_IS = -1;

    /**
     * NAMES and VALUES are parallel arrays. constant returns VALUES[i] for the NAMES[i] it
     * matches, so both must keep the same order and length. For example, "BOLD" at index 4 gives
     * Font.STYLE_BOLD.
     */
    private static final String[] NAMES = {"SYSTEM", "MONOSPACE", "PROPORTIONAL", "PLAIN", "BOLD", "ITALIC",
            "UNDERLINED", "SMALL", "MEDIUM", "LARGE"};
    private static final int[] VALUES = {Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_UNDERLINED,
            Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

    /**
     * Images are keyed by resource path and stay until clearCache, so every caller that asks for
     * one path gets the same Image.
     */
    private static Hashtable images = new Hashtable();
    /**
     * Integer id to int[4] {face, style, size, 0xRRGGBB colour}. loadFonts fills it and the font
     * constructor reads it.
     */
    private static Hashtable fonts = new Hashtable();

    public Object[] slots;
    public Object[] params;
    /**
     * -1 while nothing plays: fonts, menus, animation data, and a non-looping instance that has
     * ended.
     */
    public int currentAnim;
    public int animId;
    public int frameIndex;
    public int animIndex;
    public BitmapFont animData;

    private Font font;
    private int color;

    private short[] data;
    private Image image;
    private boolean loop;
    private int elapsed;

    /** An empty (blank, type -1) menu screen. */
    public BitmapFont(boolean flag) {
        // params[0] must exist before setType, setOffsetX/Y and layout, because they all write
        // into it.
        slots = new Object[8];
        // Both commands start with target -3 (none) until setRightCommand/setLeftCommand give them
        // one.
        slots[0] = new int[] {-3, -3};
        params = new Object[1];
        params[0] = new int[8];
        currentAnim = -1;
        setType(-1);
        setOffsetX(-1);
        setOffsetY(-1);
        layout();
    }

    /** The font loadFonts registered under fontId. */
    public BitmapFont(int fontId, boolean flag) {
        // The id is boxed because Hashtable keys are objects; equal Integer values find the same
        // entry.
        int[] spec = (int[]) fonts.get(new Integer(fontId));
        if (spec == null) {
            throw new IllegalArgumentException(new StringBuffer("font ").append(fontId).append(" not loaded")
                    .toString());
        }
        font = Font.getFont(spec[0], spec[1], spec[2]);
        color = spec[3];
        currentAnim = -1;
    }

    /** An instance playing animation anim of data; loop: start again after the last frame. */
    public BitmapFont(BitmapFont data, int anim, boolean loop) {
        animData = data;
        // The data array and the image are shared with the data object, not copied, so every
        // instance of one loadAnimation plays the same frames.
        this.data = data.data;
        image = data.image;
        this.loop = loop;
        setAnim(anim);
    }

    private BitmapFont(short[] data, Image image) {
        this.data = data;
        this.image = image;
        currentAnim = -1;
    }

    public static int mul(int a, int b) {
        // Fixed point with 12 fraction bits (4096 = 1.0). The product is taken in long so it
        // cannot overflow before the shift. mul(8192, 6144) = 12288, i.e. 2.0 * 1.5 = 3.0.
        return (int) (((long) a * b) >> 12);
    }

    public static int div(int a, int b) {
        // The dividend is widened and shifted in long. b = 0 throws ArithmeticException. div(4096,
        // 8192) = 2048, i.e. 1.0 / 2.0 = 0.5.
        return (int) (((long) a << 12) / b);
    }

    /** The image of resource path (cached until clearCache); a missing image throws. */
    public static Image loadImage(String path) {
        Image image = (Image) images.get(path);
        if (image == null) {
            InputStream in = openStream(path);
            try {
                image = Image.createImage(in);
                in.close();
            } catch (IOException e) {
                // The checked IOException becomes a RuntimeException that names the path.
                throw new RuntimeException(new StringBuffer(path).append(": ").append(e).toString());
            }
            // Only an image that decoded enters the cache.
            images.put(path, image);
        }
        return image;
    }

    /** Registers the fonts of the file at path under ids, one line of the file per id. */
    public static void loadFonts(int[] ids, String path) {
        // Decoded with the default encoding; the file should hold only the ASCII words of NAMES
        // and hex digits.
        String text = new String(loadBytes(path));
        int pos = 0;
        for (int i = 0; i < ids.length; i++) {
            int[] spec = new int[4];
            for (int word = 0; word < 4; word++) {
                // Every character up to a space, tabs and line breaks included, separates words.
                // The file is therefore read as a stream of four words per id, and a line break
                // means no more than a space.
                while (pos < text.length() && text.charAt(pos) <= ' ') {
                    pos++;
                }
                int start = pos;
                while (pos < text.length() && text.charAt(pos) > ' ') {
                    pos++;
                }
                // If the text runs out before the fourth word of an id, this throws. Words after
                // the last id are ignored.
                if (start == pos) {
                    throw new IllegalArgumentException(new StringBuffer(path).append(": no font for id ")
                            .append(ids[i]).toString());
                }
                String value = text.substring(start, pos);
                if (word == 3) {
                    // The fourth word is the colour in hex with no prefix: "FFFFFF" gives
                    // 0xFFFFFF. A non-hex word throws NumberFormatException.
                    spec[3] = Integer.parseInt(value, 16);
                } else {
                    // a style may join several names with '+'
                    int from = 0;
                    // Walks the '+'-separated names and ORs their constants: "BOLD+ITALIC" gives
                    // STYLE_BOLD | STYLE_ITALIC. An empty name, as in "BOLD++ITALIC", throws in
                    // constant.
                    for (int plus = value.indexOf('+'); ; plus = value.indexOf('+', from)) {
                        spec[word] |= constant(value.substring(from, plus < 0 ? value.length() : plus), path);
                        if (plus < 0) {
                            break;
                        }
                        from = plus + 1;
                    }
                }
            }
            // A repeated id replaces the earlier spec.
            fonts.put(new Integer(ids[i]), spec);
        }
    }

    private static int constant(String name, String path) {
        for (int i = 0; i < NAMES.length; i++) {
            // The match is exact and case-sensitive.
            if (NAMES[i].equals(name)) {
                return VALUES[i];
            }
        }
        throw new IllegalArgumentException(new StringBuffer(path).append(": unknown font word ").append(name)
                .toString());
    }

    public static void clearCache() {
        // Drops only cached images. Registered fonts stay, and an Image already returned stays
        // with whoever holds it.
        images.clear();
    }

    /** Animation data from the .uspac file at dataPath (or from table when it is not null) and its image. */
    public static BitmapFont loadAnimation(String dataPath, String imagePath, short[] table) {
        // A non-null table is used as it is, and dataPath is not opened.
        short[] data = table;
        if (data == null) {
            DataInputStream in = openStream(dataPath);
            try {
                // The count prefix is a signed short, so a file holds at most 32767 shorts.
                data = new short[in.readShort()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readShort();
                }
                in.close();
            } catch (IOException e) {
                throw new RuntimeException(new StringBuffer(dataPath).append(": ").append(e).toString());
            }
        }
        // Each call builds a new data object, but the image comes from the cache.
        return new BitmapFont(data, loadImage(imagePath));
    }

    /** Start of the animation table: after the 7 shorts of each frame (the frame count is the last short). */
    public static int frameTableOffset(short[] data) {
        // With F = 3 frames the animation table starts at 21. With A = 2 animations it fills
        // 21..24, data[25] = A and data[26] = F: 27 shorts in all.
        return 7 * data[data.length - 1];
    }

    /** A resource of the MIDlet; a missing one throws. */
    public static DataInputStream openStream(String path) {
        // Callers pass paths that start with '/', so they resolve from the root of the resources
        // rather than from this class's package.
        InputStream in = BitmapFont.class.getResourceAsStream(path);
        if (in == null) {
            throw new IllegalArgumentException(new StringBuffer("missing resource ").append(path).toString());
        }
        return new DataInputStream(in);
    }

    public static byte[] loadBytes(String path) {
        DataInputStream in = openStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(new StringBuffer(path).append(": ").append(e).toString());
        }
        return out.toByteArray();
    }

    // ---- font ----

    public int getHeight() {
        return font.getHeight();
    }

    public int charsWidth(char[] chars, int offset, int length) {
        return font.charsWidth(chars, offset, length);
    }

    public int stringWidth(char[] chars, int offset, int length) {
        return charsWidth(chars, offset, length);
    }

    /** Draws the characters in the font's colour; anchor as Graphics (20 = TOP|LEFT). */
    public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        // The caller's colour and font are restored after the draw, so the Graphics is left as it
        // was found.
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        g.setColor(color);
        g.setFont(font);
        g.drawChars(chars, offset, length, x, y, anchor);
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    /** Draws a number; the callers anchor it at its right edge (24 = TOP|RIGHT, 40 = BOTTOM|RIGHT). */
    public void drawNumber(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        drawChars(g, chars, offset, length, x, y, anchor);
    }

    // ---- screen ----

    private int[] param() {
        return (int[]) params[0];
    }

    public int getType() {
        return param()[1];
    }

    public Object[] getItems() {
        return (Object[]) slots[1];
    }

    public char[][][] getLines() {
        return (char[][][]) slots[1];
    }

    /** Text rows of all items together. */
    public int getItemCount() {
        // Counts text rows, not items: items of 2, 1 and 3 rows give 6. GameEngine.getItemCount
        // counts items instead.
        return slots[1] == null ? 0 : lineOffset(getLines().length);
    }

    /** First text row of item line: the rows of the items before it. */
    public int lineOffset(int line) {
        char[][][] items = getLines();
        int rows = 0;
        // line must not exceed the item count. lineOffset(2) with items of 2, 1 and 3 rows is 3.
        for (int i = 0; i < line; i++) {
            rows += items[i].length;
        }
        return rows;
    }

    /** Value of the current item. */
    public int getSelection() {
        return ((int[]) slots[2])[param()[2]];
    }

    /** Index of the current item. */
    public int getSelectedIndex() {
        return param()[2];
    }

    /** Sets the type of the screen (setupScreen's type argument, -1 on reset). */
    public void setType(int type) {
        param()[1] = type;
    }

    public int getCursor() {
        return param()[2];
    }

    public void setCursor(int cursor) {
        param()[2] = cursor;
        // Keeps [7], the item's first text row, in step with the cursor.
        param()[7] = lineOffset(cursor);
    }

    /** Target of the command with this label (compared by identity). */
    public int getTarget(Object label) {
        int[] targets = (int[]) slots[0];
        // Labels are compared by reference, so an equal but distinct object matches neither
        // command. If both commands share one label, the right one wins. A null label matches a
        // command whose label is null.
        if (label == slots[4]) {
            return targets[0];
        }
        if (label == slots[5]) {
            return targets[1];
        }
        throw new IllegalArgumentException(new StringBuffer("no command ").append(label).toString());
    }

    public void setRightCommand(Object label, int target) {
        slots[4] = label;
        ((int[]) slots[0])[0] = target;
    }

    public void setLeftCommand(Object label, int target) {
        slots[5] = label;
        ((int[]) slots[0])[1] = target;
    }

    public void setOffsetX(int x) {
        param()[0] = x;
    }

    public void setOffsetY(int y) {
        param()[3] = y;
    }

    /** Back to the first item, no timeout or interval. */
    public void layout() {
        int[] p = param();
        p[2] = 0;
        p[7] = 0;
        p[5] = -1;
        p[6] = -1;
    }

    // ---- animation ----

    public short[] getData() {
        return data;
    }

    /**
     * Draws frame frame at (x + drawOffX, y + drawOffY). transform -1: as it is; Sprite.TRANS_MIRROR (2): mirrored
     * about x (at x - drawOffX - width); any other Sprite transform is applied to the region in place.
     */
    public void drawFrame(Graphics g, int frame, int transform, int x, int y) {
        // Each frame has 7 shorts: frame 2 reads data[14..20].
        int o = frame * 7;
        int width = data[o + 5];
        // Mirroring reflects the frame about x. With x = 100, drawOffX = 4 and width = 20, the
        // plain frame covers 104..124 and the mirrored one 76..96. drawOffY applies the same way
        // in both cases.
        int left = transform == Sprite.TRANS_MIRROR ? x - data[o + 2] - width : x + data[o + 2];
        // -1 is not a Sprite transform, so it is passed on as TRANS_NONE.
        g.drawRegion(image, data[o], data[o + 1], width, data[o + 6],
                transform == AS_IS ? Sprite.TRANS_NONE : transform, left, y + data[o + 3], Graphics.TOP | Graphics.LEFT);
    }

    /** Frame number (in getData()) an instance shows now. */
    public int currentFrame() {
        // The animation table holds (firstFrame, frameCount) pairs. With F = 3, animation 1's
        // first frame is data[23].
        return data[frameTableOffset(data) + (animIndex << 1)] + frameIndex;
    }

    /** Advances an instance by dt ms; a non-looping animation ends on its last frame with currentAnim = -1. */
    public void update(int dt) {
        // A stopped instance keeps its frameIndex, so it goes on showing the frame it ended on.
        if (currentAnim == -1) {
            return;
        }
        int table = frameTableOffset(data) + (animIndex << 1);
        int count = data[table + 1];
        elapsed += dt;
        // Catches up several frames when dt spans more than one: durations 100 and 100 with dt 250
        // advance two frames and keep 50 ms.
        while (true) {
            // A duration of 0 or less counts as 1 ms, so each pass consumes time and the loop
            // ends.
            int duration = Math.max(1, data[(data[table] + frameIndex) * 7 + 4]);
            if (elapsed < duration) {
                return;
            }
            elapsed -= duration;
            if (frameIndex + 1 < count) {
                frameIndex++;
            } else if (loop) {
                // A looping animation restarts at frame 0 and keeps the time left over.
                frameIndex = 0;
            } else {
                currentAnim = -1;
                elapsed = 0;
                return;
            }
        }
    }

    /** Starts animation anim from its first frame (animId keeps the last one asked for). */
    public void setAnim(int anim) {
        // data[length - 2] is the animation count A, so valid values of anim are 0..A-1.
        if (anim < 0 || anim >= data[data.length - 2]) {
            throw new IllegalArgumentException(new StringBuffer("no animation ").append(anim).toString());
        }
        animIndex = anim;
        animId = anim;
        frameIndex = 0;
        currentAnim = anim;
        elapsed = 0;
    }
}
