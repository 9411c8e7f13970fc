package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The engine between the canvas framework (MenuCanvas) and the game (GameScreen):
 * menus and text, saves and scores, levels, the player, entities, triggers, camera and drawing.
 */
public abstract class GameEngine extends MenuCanvas {
    /**
     * These are static, so they are shared by every instance and survive a new canvas.
     * loadSettings resets them.
     */
    public static int currentLevel;
    public static int currentStage;
    public static int maxUnlockedLevel;

    /** The player runs. */
    boolean playerRunning;

    public GameEngine() {
    }

    // Members of GameScreen the engine calls
    public abstract char[][] getLabelTable();

    protected abstract BitmapFont getFont();

    protected abstract Object getLabelBack();

    protected abstract Object getLabelOk();

    protected abstract Object getLabelCancel();

    protected abstract Object getLabelYes();

    protected abstract Object getLabelStart();

    protected abstract Object getLabelDelete();

    protected abstract Object getLabelQuit();

    protected abstract Object getLabelMenu();

    protected abstract char[] getSaveName();

    protected abstract String getVersion();

    protected abstract String getAppName();

    protected abstract String getVendor();

    public abstract int currentState();

    public abstract int bottomY();

    public abstract void drawSoftKeys(Graphics g, char[] rightLabel, char[] leftLabel);

    // ===================== front end: menus, text, saves, scores, end-of-level page
    public char[][] menuText;
    public char[][] gameText;
    public char[][] helpLines;
    public int listHeight;
    public boolean blinkOn;
    public int promptCountdown;
    public Image licensorImage;
    public int[] bestScores;
    public int gameMode;
    public int sidekickScore;
    public int rivalScore;
    public int lastWorld;
    public int worldProgress;
    public char[][] highScoreNames;
    public int[] highScoreValues;
    public int selectedSlot;
    public int chosenLevel;
    public int[] tallies;
    public int revealStep;
    public int revealTimer;
    public int scrollOffset;
    public int contentHeight;
    public int clipHeight;
    public boolean canScrollUp;
    public boolean canScrollDown;
    public char[][] headerLines;
    public char[][] bodyLines;
    public char[][] summaryLines;
    public char[][] summaryLinesB;
    public char[][] summaryLinesC;
    public char[][] itemLinesA;
    public char[][] itemLinesB;
    public char[][] itemLinesC;
    public char[][] countLinesA;
    public char[][] countLinesB;
    public char[][] countLinesC;

    /** GameScreen's title image. */
    protected abstract Image getSplashImage();

    /** First item shown by a list screen (kept by onTick so the selected item stays in view). */
    private int menuTop;

    /** Number of save slots offered on screens 0 and 17 (saveData and saveState refuse slots above 4). */
    private static final int SLOT_COUNT = 5;

    /** Save slots are offered when the JAD sets UNITYSAVESLOTS (like UNITYDEMOMODE, its presence counts). */
    public static boolean slotsEnabled() {
        // Only the property's presence counts, not its value. GameMidlet.instance must be set
        // before any menu is built.
        return GameMidlet.instance.getAppProperty("UNITYSAVESLOTS") != null;
    }

    /** Draws the lines [from, from + count) one under the other, stopping before a line would pass y = limit. */
    public static int drawParagraphLimited(Graphics g, BitmapFont font, char[][] lines, int x, int y, int w,
            int from, int count, boolean centered, int limit) {
        // The step is font height + 3, the same as lineHeight(). pageHeight and listRoom predict
        // what is drawn here, so the step and lineHeight must stay equal.
        int step = font.getHeight() + 3;
        for (int i = from; i < from + count && i < lines.length; i++) {
            // A line is drawn only if its whole height fits above limit. With height 12, y = 100
            // and limit 110, nothing more is drawn because 112 > 110.
            if (y + font.getHeight() > limit) {
                break;
            }
            char[] line = lines[i];
            int lineX = x;
            if (centered) {
                // A line wider than w gets a negative offset and starts left of x.
                lineX = x + ((w - font.stringWidth(line, 0, line.length)) >> 1);
            }
            font.drawChars(g, line, 0, line.length, lineX, y, 20);
            y += step;
        }
        // Returns the y under the last line drawn, gap included, so callers can go on from there.
        return y;
    }

    public char[][] getGameText() {
        return gameText;
    }

    public char[][] loadText(int section) {
        return readLines("/text.bin", section);
    }

    /** Drops what only the menus use once their text is gone (the level is loading). */
    public void freeMenuText() {
        helpLines = null;
        licensorImage = null;
    }

    public int textWidth() {
        // Leaves 8 px at each side: drawScreen's left is (width - textWidth()) >> 1 = 8.
        return width - 16;
    }

    public int lineHeight() {
        return getFont().getHeight() + 3;
    }

    public int paragraphGap() {
        // Half the font height, added between groups on the end-of-level page.
        return getFont().getHeight() >> 1;
    }

    public int drawParagraph(Graphics g, BitmapFont font, char[][] lines, int x, int y, int w, int from, int count,
            boolean centered) {
        return drawParagraphLimited(g, font, lines, x, y, w, from, count, centered, Integer.MAX_VALUE);
    }

    // -------------------------------------------------------------------- drawing the menu screens

    public void drawScreen(Graphics g, BitmapFont menu) {
        BitmapFont f = getFont();
        int left = (width - textWidth()) >> 1;
        // The clip is reset before the full-screen clear, so the whole screen is painted black
        // whatever clip the last paint left.
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int y = 4;
        int state = currentState();
        char[][][] items = (char[][][]) menu.slots[1];
        char[][] title = (char[][]) menu.slots[6];
        // In states 5 and 6, screen 3 is the title. Its title slot holds the app name and its
        // first item the blinking prompt.
        if ((state == 5 || state == 6) && currentIndex == 3) {
            // title screen: the splash picture behind the name and the blinking prompt
            Image splash = getSplashImage();
            if (splash != null) {
                g.drawImage(splash, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            drawBand(g, f, title[0], 0);
            // The prompt band sits one line plus 2 px above bottomY(), just over the soft keys.
            drawBand(g, f, items[0][0], bottomY() - lineHeight() - 2);
            drawSoftKeys(g, (char[]) rightLabel, (char[]) leftLabel);
            return;
        }
        // Only screen 4 shows the licensor image, and only once loadMenuAssets has loaded it. The
        // text starts 4 px under the image.
        if ((state == 5 || state == 6) && currentIndex == 4 && licensorImage != null) {
            g.drawImage(licensorImage, (width - licensorImage.getWidth()) >> 1, y, 20);
            y += licensorImage.getHeight() + 4;
        }
        if (title != null) {
            // Title, separator line, then 4 px. listRoom repeats this arithmetic for list screens
            // and must change with it.
            y = drawParagraph(g, f, title, left, y, textWidth(), 0, title.length, true);
            g.setColor(0x3060c0);
            g.drawLine(left, y, left + textWidth(), y);
            y += 4;
        }
        // Content stops 2 px above bottomY(), the same bound listRoom uses.
        int bottom = bottomY() - 2;
        int type = menu.getType();
        // Entry screens draw the input box in place of their items.
        if (type == -4 || type == -5) {
            drawEntry(g, f, type, left, y);
        } else if (items != null) {
            // The content area is clipped so rows that run past bottom cannot cover the soft keys.
            // The clip is opened again afterwards.
            g.setClip(0, y, width, bottom - y);
            if (type == -2) {
                drawList(g, f, menu, items, left, y, bottom);
            } else {
                drawPage(g, f, items, left, y, bottom);
            }
            g.setClip(0, 0, width, height);
        }
        drawSoftKeys(g, (char[]) rightLabel, (char[]) leftLabel);
    }

    /** A selectable list (type -2): the selected item on a bar, the list scrolled to keep it in view. */
    private void drawList(Graphics g, BitmapFont f, BitmapFont menu, char[][][] items, int left, int top, int bottom) {
        // onTick runs first, so menuTop is brought up to date before any row is drawn.
        onTick();
        int step = lineHeight();
        int selected = ((int[]) menu.params[0])[2];
        int y = top;
        if (menuTop > 0) {
            drawArrow(g, top, true);
        }
        for (int i = menuTop; i < items.length; i++) {
            int h = items[i].length * step;
            // Only whole items are drawn. The first item that does not fit stops the list and
            // shows the down arrow.
            if (y + h > bottom) {
                drawArrow(g, bottom - 6, false);
                break;
            }
            if (i == selected) {
                g.setColor(0x3060c0);
                // The bar reaches 4 px past the text on each side, starts 1 px above the item and
                // is as tall as its rows.
                g.fillRect(left - 4, y - 1, textWidth() + 8, h);
            }
            drawParagraph(g, f, items[i], left, y, textWidth(), 0, items[i].length, true);
            y += h;
        }
    }

    /** A page of text (type -3 and others): all item lines, from the scroll position of the screen's record. */
    private void drawPage(Graphics g, BitmapFont f, char[][][] items, int left, int top, int bottom) {
        // Flattens the rows of all items into one array: items of 2 and 3 rows give 5 lines.
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            count += items[i].length;
        }
        char[][] lines = new char[count][];
        count = 0;
        for (int i = 0; i < items.length; i++) {
            System.arraycopy(items[i], 0, lines, count, items[i].length);
            count += items[i].length;
        }
        int first = 0;
        int rows = count;
        // A scroll record is 8 ints: [0] the first row shown and [1] the rows per page. Without a
        // record (-1) every row is shown from the top.
        if (scrollIndex != -1) {
            first = scrollData[scrollIndex << 3];
            rows = scrollData[(scrollIndex << 3) + 1];
        }
        // a text that fits one page is centred, a longer one reads from the left
        boolean centered = count <= rows;
        // centered is decided before this clamp. Rows are cut to what is left below first and kept
        // at least 1: with count 10, first 8 and rows 5, 2 rows are drawn.
        rows = Math.max(1, Math.min(rows, count - first));
        drawParagraph(g, f, lines, left, top, textWidth(), first, rows, centered);
        if (!isAtTop()) {
            drawArrow(g, top, true);
        }
        if (!isOnLastPage()) {
            drawArrow(g, bottom - 6, false);
        }
    }

    /** One line centred on a black band across the screen at y (readable over a picture). */
    private void drawBand(Graphics g, BitmapFont f, char[] line, int y) {
        g.setColor(0);
        // The band is one line high and the text sits 1 px down in it.
        g.fillRect(0, y, width, lineHeight());
        f.drawChars(g, line, 0, line.length, (width - f.stringWidth(line, 0, line.length)) >> 1, y + 1, 20);
    }

    /** A small triangle at the right edge showing there is more above (up) or below. */
    private void drawArrow(Graphics g, int y, boolean up) {
        g.setColor(0xffffff);
        int x = width - 5;
        // Four rows 1, 3, 5 and 7 px wide, centred 5 px from the right edge. Going up, the point
        // is at y; going down, it is at y + 3.
        for (int i = 0; i < 4; i++) {
            int row = up ? y + i : y + 3 - i;
            g.drawLine(x - i, row, x + i, row);
        }
    }

    /** Text entry (type -4 multi-tap, -5 digits): the text in a box, the caret, the letters of the held key. */
    private void drawEntry(Graphics g, BitmapFont f, int type, int left, int y) {
        int fh = f.getHeight();
        char[] shown;
        if (type == -4) {
            shown = inputText;
        } else {
            // Numeric entry is masked: one '*' per typed digit.
            shown = new char[typedBuffer.length];
            for (int i = 0; i < shown.length; i++) {
                shown[i] = '*';
            }
        }
        // The box starts one font height below the content top and is a font height plus 6 px
        // tall.
        y += fh;
        g.setColor(0xffffff);
        g.drawRect(left, y, textWidth(), fh + 6);
        int textX = left + 4;
        f.drawChars(g, shown, 0, shown.length, textX, y + 3, 20);
        int textEnd = textX + f.stringWidth(shown, 0, shown.length);
        // tapKey != -1 means a multi-tap letter is still open: the last character is underlined,
        // and the key's letters are shown below with the current one boxed.
        if (type == -4 && tapKey != -1 && shown.length > 0) {
            // the letter still changing with further presses of the same key
            int charX = textX + f.stringWidth(shown, 0, shown.length - 1);
            g.drawLine(charX, y + fh + 3, textEnd, y + fh + 3);
            char[] letters = keyLetters[tapKey];
            int lettersX = (width - f.stringWidth(letters, 0, letters.length)) >> 1;
            int lettersY = y + fh + 12;
            f.drawChars(g, letters, 0, letters.length, lettersX, lettersY, 20);
            // markX is the width of the letters before tapLetter.
            int markX = lettersX + f.stringWidth(letters, 0, tapLetter);
            g.setColor(0x3060c0);
            g.drawRect(markX - 1, lettersY - 1, f.stringWidth(letters, tapLetter, 1) + 1, fh + 1);
        } else if (!isInputComplete() || type == -5) {
            g.fillRect(textEnd + 1, y + 3, 2, fh);
        }
    }

    // -------------------------------------------------------------------- building the menu screens

    /** Section 1 line of the menus. */
    private char[] menuLine(int id) {
        return getLine(id, menuText, 1);
    }

    /** Section 0 line (labels). */
    private char[] label(int id) {
        return getLine(id, getLabelTable(), 0);
    }

    /** Section 2 line; the game text is read for the moment when it is not loaded (menus before a level). */
    private char[] gameLine(int id) {
        char[][] lines = gameText;
        if (lines == null) {
            lines = loadText(2);
        }
        return getLine(id, lines, 2);
    }

    /** Sets the timeout and interval (ms, -1 = none) of the screen just built, and returns it. */
    private BitmapFont timed(BitmapFont menu, int timeout, int interval) {
        ((int[]) menu.params[0])[5] = timeout;
        ((int[]) menu.params[0])[6] = interval;
        return menu;
    }

    private static char[][] args(String a) {
        return new char[][] {a.toCharArray()};
    }

    /** A page of text (type -3): fire pages on (onCustomAction), the left key too, the right key goes back. */
    private BitmapFont page(int id, char[] title, char[] body, char[][] bodyArgs, int back) {
        setupScreen(id, -3, title, -2, back, getLabelOk(), getLabelBack());
        queueText(id, 0, body, bodyArgs, -1);
        return buildScreen();
    }

    /** A question: OK goes to onScreenCommand, Cancel too or to screen noTarget; fire does nothing. */
    private BitmapFont confirm(int id, char[] body, char[][] bodyArgs, int noTarget) {
        setupScreen(id, -3, null, -1, noTarget, getLabelOk(), getLabelCancel());
        queueText(id, 0, body, bodyArgs, -4);
        return buildScreen();
    }

    public BitmapFont buildMainMenu(int id) {
        switch (id) {
            case 0:
            case 17: {
                // save slot pick: at the start (0, must choose) or from the options (17)
                setupScreen(id, -2, menuLine(83), -2, id == 17 ? 7 : -3, getLabelOk(), id == 17 ? getLabelBack() : null);
                // SLOT_COUNT items numbered from 1; queueText's second argument is the slot index.
                for (int slot = 0; slot < SLOT_COUNT; slot++) {
                    queueText(id, slot, label(12), args(Integer.toString(slot + 1)), -1);
                }
                BitmapFont menu = buildScreen();
                // Opens on the slot chosen before. -1 (none yet, see loadSettings) leaves the
                // cursor on the first slot.
                if (selectedSlot >= 0) {
                    menu.setCursor(selectedSlot);
                }
                return menu;
            }
            case 1: {
                // sound on/off prompt; each interval tick counts promptCountdown down (update), then it goes on
                setupScreen(1, -3, null, -1, -1, getLabelOk(), getLabelCancel());
                // The count shown never goes below 0. The screen has a 1000 ms interval and no
                // timeout.
                queueText(1, 0, menuLine(35), args(Integer.toString(Math.max(promptCountdown, 0))), -4);
                return timed(buildScreen(), -1, 1000);
            }
            case 3:
                // title screen: times out to the main menu (or, in demo mode, into the game)
                setupScreen(3, -3, getAppName().toCharArray(), -2, -3, getLabelOk(), null);
                queueText(3, 0, blinkOn ? menuLine(36) : new char[0], null, -1);
                return timed(buildScreen(), 8000, 500);
            case 4:
                // licensor screen: times out (or fire) to the title screen; the menu music starts here
                if (timeoutElapsed == 0 && soundEnabled) {
                    // Only while timeoutElapsed is 0, so a later build of screen 4 does not start
                    // the music again.
                    playSound(0, 1);
                }
                setupScreen(4, -3, null, -3, -3, null, null);
                queueText(4, 0, blinkOn ? menuLine(37) : new char[0], null, 3);
                return timed(buildScreen(), 3000, 500);
            case 5: {
                setupScreen(5, -2, label(19), -2, -3, getLabelOk(), null);
                // With a save name, item 0 is added and item 1 leads to question 18 instead of
                // acting at once.
                boolean started = getSaveName() != null && getSaveName().length != 0;
                if (started) {
                    queueText(5, 0, label(3), null, -1);
                }
                queueText(5, 1, label(4), null, started ? 18 : -1);
                // The level pick appears once a level beyond the first is unlocked.
                if (maxUnlockedLevel > 0) {
                    queueText(5, 2, label(5), null, 6);
                }
                queueText(5, 3, label(6), null, 7);
                queueText(5, 4, label(7), null, 10);
                // Item 5 goes to community screen 36 only with an operator community and not
                // offline; otherwise it goes to screen 12.
                queueText(5, 5, label(8), null, isOperatorCommunity() && !offline ? 36 : 12);
                if (GameMidlet.instance.getAppProperty("UNITYGAMECATALOGURL") != null) {
                    queueText(5, 6, label(9), null, 9);
                }
                queueText(5, 7, label(10), null, 16);
                return buildScreen();
            }
            case 6:
                setupScreen(6, -2, label(5), -2, 5, getLabelOk(), getLabelBack());
                // Levels 0..maxUnlockedLevel, at most 4 items, labelled from 1.
                for (int level = 0; level <= maxUnlockedLevel && level < 4; level++) {
                    queueText(6, level, label(11), args(Integer.toString(level + 1)), -1);
                }
                return buildScreen();
            case 7:
                setupScreen(7, -2, label(6), -2, 5, getLabelOk(), getLabelBack());
                // The slot item appears only with UNITYSAVESLOTS in the JAD; its text is the
                // chosen slot, counted from 1.
                if (slotsEnabled()) {
                    queueText(7, 0, label(12), args(Integer.toString(selectedSlot + 1)), -1);
                }
                // The label reflects the current sound setting: 14 when on, 15 when off.
                queueText(7, 1, label(soundEnabled ? 14 : 15), null, -1);
                queueText(7, 2, label(16), null, 14);
                queueText(7, 3, label(17), null, 13);
                queueText(7, 4, label(18), null, 15);
                queueText(7, 5, label(13), null, 8);
                return buildScreen();
            case 8: {
                // about: the JAD's name, version and vendor; either soft key returns to the options
                setupScreen(8, -3, label(13), -3, -1, null, getLabelBack());
                char[][] about = {getAppName().toCharArray(), getVersion().toCharArray(), getVendor().toCharArray()};
                queueText(8, 0, menuLine(87), about, -4);
                return buildScreen();
            }
            case 9:
                setupScreen(9, -3, label(9), -1, 5, getLabelOk(), getLabelBack());
                queueText(9, 0, menuLine(84), null, -4);
                return buildScreen();
            case 10:
                return buildHelpScreen(10, 5);
            case 11: {
                // after the last level: the final score and the table, paged, then the game restarts
                setupScreen(11, -3, menuLine(89), -2, -3, getLabelOk(), null);
                queueText(11, 0, menuLine(90), args(Integer.toString(getTotalScore())), -1);
                queueText(11, 1, highScoreText(), null, -1);
                return buildScreen();
            }
            case 12:
                setupScreen(12, -3, label(8), -3, 5, null, getLabelBack());
                queueText(12, 0, highScoreText(), null, -4);
                return buildScreen();
            case 13:
            case 14:
            case 15:
                return buildHelpScreen(id, 7);
            case 16:
                return confirm(16, menuLine(38), null, 5);
            case 18:
                return confirm(18, menuLine(39), null, -1);
            case 19:
                return confirm(19, menuLine(80), args(Integer.toString(chosenLevel + 1)), -1);
            case 20:
                // the player's name, typed with multi-tap
                inputText = new char[0];
                tapKey = -1;
                tapLetter = 0;
                inputComplete = false;
                setupScreen(20, -4, menuLine(81), -1, -1, getLabelStart(), getLabelBack());
                queueText(20, 0, new char[0], null, -4);
                buildScreen();
                onTextChanged();
                return currentScreen;
            case 21:
                setupScreen(21, -3, null, -2, -3, getLabelOk(), null);
                queueText(21, 0, menuLine(82), null, -1);
                return buildScreen();
            default:
                // Screens 22..39 and 43..45 are built by buildCommunityScreen. Other ids return
                // the current screen unchanged.
                if ((id >= 22 && id <= 39) || (id >= 43 && id <= 45)) {
                    return buildCommunityScreen(id);
                }
                return currentScreen;
        }
    }

    /** The high-score table as text, one line an entry. */
    private char[] highScoreText() {
        StringBuffer table = new StringBuffer();
        for (int i = 0; i < highScoreCount(); i++) {
            char[][] entry = {Integer.toString(i + 1).toCharArray(), highScoreNames[i],
                    Integer.toString(highScoreValues[i]).toCharArray()};
            // One entry formatted by text 86 from rank, name and score. The unlimited width keeps
            // it on one row, and only that row is used.
            char[][] line = MenuCanvas.wrapText(getFont(), menuLine(86), Integer.MAX_VALUE, entry);
            if (i > 0) {
                // Entries are joined with '\n' into one text, which screens 11 and 12 queue as a
                // single item.
                table.append('\n');
            }
            table.append(line[0]);
        }
        return table.toString().toCharArray();
    }

    /** Help pages 10 (how to play), 13 (moves), 14 (controls, also the in-game help), 15 (hints); the right key and the end of the last page go to back. */
    public BitmapFont buildHelpScreen(int id, int back) {
        // Titles 137..140 and bodies 141..144 pair up: 10 gives 137/141, 14 gives 138/142, 13
        // gives 139/143, 15 gives 140/144.
        int title = 137;
        int body = 141;
        if (id == 13) {
            title = 139;
            body = 143;
        } else if (id == 14) {
            title = 138;
            body = 142;
        } else if (id == 15) {
            title = 140;
            body = 144;
        }
        // The wrapped body is kept in helpLines until freeMenuText drops it.
        helpLines = formatLines(gameLine(body), null);
        return page(id, gameLine(title), gameLine(body), null, back);
    }

    // -------------------------------------------------------------------- the end-of-level page

    /** One step of the end-of-level page: groups end at steps 3, 6, 9, 12 and 16 (the update's fire skips). */
    public void revealNext() {
        // After step 16 further calls change nothing.
        if (revealStep >= 16) {
            return;
        }
        revealStep++;
        // Every step restarts revealTimer at 350.
        revealTimer = 350;
        int w = textWidth();
        BitmapFont f = getFont();
        // Steps 3, 6, 9, 11, 12, 14, 15 and 16 add no lines; they are the pauses between groups.
        switch (revealStep) {
            case 1:
                summaryLines = MenuCanvas.wrapText(f, gameLine(125), w, null);
                break;
            case 2:
                itemLinesA = MenuCanvas.wrapText(f, gameLine(126), w, args(Integer.toString(tallies[0])));
                break;
            case 4:
                summaryLinesB = MenuCanvas.wrapText(f, gameLine(127), w, null);
                break;
            case 5:
                itemLinesB = MenuCanvas.wrapText(f, gameLine(128), w, args(Integer.toString(tallies[1])));
                break;
            case 7:
                summaryLinesC = MenuCanvas.wrapText(f, gameLine(129), w, null);
                break;
            case 8:
                itemLinesC = MenuCanvas.wrapText(f, gameLine(130), w, args(Integer.toString(tallies[2])));
                break;
            case 10:
                countLinesA = MenuCanvas.wrapText(f, gameLine(131), w, null);
                break;
            case 13:
                countLinesB = MenuCanvas.wrapText(f, gameLine(135), w, null);
                countLinesC = MenuCanvas.wrapText(f, gameLine(136), w, null);
                break;
            default:
                break;
        }
        // the page follows the newest line; once all is shown the player scrolls it (update, state 8)
        contentHeight = pageHeight();
        // Scrolls to the bottom so the newest line shows: content 300 and clip 200 give offset
        // 100, with scrolling up allowed.
        scrollOffset = Math.max(0, contentHeight - clipHeight);
        canScrollUp = scrollOffset > 0;
        canScrollDown = false;
    }

    /** Height of the page below the header, as drawOverlay (state 8) lays it out. */
    private int pageHeight() {
        int step = lineHeight();
        // One extra row of this height is counted for the number drawn under each count group.
        int number = getFont().getHeight() + 3;
        int h = bodyLines.length * step;
        if (summaryLines != null) {
            h += paragraphGap() + summaryLines.length * step;
        }
        // Groups are counted in the order drawOverlay shows them. A group not yet revealed is null
        // and adds nothing.
        char[][][] groups = {itemLinesA, summaryLinesB, itemLinesB, summaryLinesC, itemLinesC};
        for (int i = 0; i < groups.length; i++) {
            if (groups[i] != null) {
                h += groups[i].length * step;
            }
        }
        if (countLinesA != null) {
            h += paragraphGap() + countLinesA.length * step + number;
        }
        // B and C are counted together because step 13 sets both at once.
        if (countLinesB != null && countLinesC != null) {
            h += paragraphGap() + countLinesB.length * step + number + countLinesC.length * step + number;
        }
        return h;
    }

    /**
     * tallies: [0] enemies defeated (25 points each), [1] combos (15 each), [2] puzzles solved (20 each), as the
     * entities part counts them since the level was read; [3] the level's score, [4] the level's best score,
     * [5] the total of the best scores of all levels.
     */
    public void computeTallies() {
        // All lines except the body are cleared, so the first height counts the body alone and
        // revealNext adds the rest.
        summaryLines = summaryLinesB = summaryLinesC = null;
        itemLinesA = itemLinesB = itemLinesC = null;
        countLinesA = countLinesB = countLinesC = null;
        tallies[0] = kills;
        tallies[1] = combos;
        tallies[2] = solved;
        // Example: 4 kills, 2 combos and 1 puzzle give 100 + 30 + 20 = 150.
        tallies[3] = tallies[0] * 25 + tallies[1] * 15 + tallies[2] * 20;
        // bestScores is not updated here; [4] only compares this level's score with the stored
        // best.
        tallies[4] = Math.max(tallies[3], bestScores[currentLevel]);
        // The current level counts with [4] instead of its stored best. Bests {100, 80, 50} with
        // level 1 scoring 120 give [4] = 120 and [5] = 270.
        tallies[5] = tallies[4];
        for (int level = 0; level < bestScores.length; level++) {
            if (level != currentLevel) {
                tallies[5] += bestScores[level];
            }
        }
        contentHeight = pageHeight();
    }

    /** The score of the level just finished. */
    public int getScore() {
        return tallies[3];
    }

    /** The sum of the best scores of all levels. */
    public int getTotalScore() {
        int total = 0;
        // Only stored bests are summed; a score not yet written to bestScores is not included.
        for (int level = 0; level < bestScores.length; level++) {
            total += bestScores[level];
        }
        return total;
    }

    /** A finished game's score: to the community when there is one, else into the local table. */
    public void submitScore(char[] name, int score) {
        if (isOperatorCommunity()) {
            sendScore(name, score);
        } else {
            addHighScore(name, score);
        }
    }

    // -------------------------------------------------------------------- high scores and saves

    public int highScoreCount() {
        int count = 0;
        // Counts entries up to the first null name.
        while (count < highScoreNames.length && highScoreNames[count] != null) {
            count++;
        }
        return count;
    }

    /** Inserts the entry after those with an equal or higher score; the table keeps its ten best. */
    public void addHighScore(char[] name, int score) {
        // A shorter table is first copied into arrays of 10, keeping its entries.
        if (highScoreNames.length < 10) {
            char[][] names = new char[10][];
            int[] values = new int[10];
            System.arraycopy(highScoreNames, 0, names, 0, highScoreNames.length);
            System.arraycopy(highScoreValues, 0, values, 0, highScoreValues.length);
            highScoreNames = names;
            highScoreValues = values;
        }
        int count = highScoreCount();
        int at = 0;
        // New entries go after all equal scores: with values 50, 40, 40, 30, a score of 40 goes in
        // at 3.
        while (at < count && highScoreValues[at] >= score) {
            at++;
        }
        // Only a full table with every score at least as high reaches this; the new entry is then
        // dropped.
        if (at >= highScoreNames.length) {
            return;
        }
        // When the table is full, last is 9, so the shift pushes the tenth entry out. Otherwise
        // everything moves down by one into the first empty place.
        int last = Math.min(count, highScoreNames.length - 1);
        for (int i = last; i > at; i--) {
            highScoreNames[i] = highScoreNames[i - 1];
            highScoreValues[i] = highScoreValues[i - 1];
        }
        // The name array is stored as given, not copied.
        highScoreNames[at] = name;
        highScoreValues[at] = score;
    }

    public void selectSlot(int slot) {
        selectedSlot = slot;
    }

    /** Whether progress (record "b") has been saved. */
    public boolean hasSlotData() {
        return MenuCanvas.readRecord("b") != null;
    }

    /** The settings before any record is read: no slot, the first level, nothing unlocked; then record a if given. */
    public void loadSettings(DataInputStream in) {
        currentLevel = 0;
        currentStage = 0;
        maxUnlockedLevel = 0;
        chosenLevel = 0;
        // -1 means no slot chosen yet. Screen 0 then opens on its first slot.
        selectedSlot = -1;
        gameMode = sidekickScore = rivalScore = lastWorld = worldProgress = 0;
        if (in != null) {
            // readState may override any of the defaults set above.
            readState(in);
        }
    }

    // -------------------------------------------------------------------- assets and sound

    /** Takes the canvas size now that it is shown full screen. */
    public void initGraphics() {
        width = getWidth();
        height = getHeight();
    }

    /** The menus' art (the licensor logo of screen 4); the menu music starts when back at the menus. */
    public void loadMenuAssets() {
        if (licensorImage == null) {
            licensorImage = BitmapFont.loadImage("/licensor.png");
        }
        int state = currentState();
        // Menu music starts only in states 3 and 4.
        if (soundEnabled && (state == 3 || state == 4)) {
            playSound(0, 1);
        }
    }

    public void releaseImages() {
        licensorImage = null;
    }

    /** Stops the music playing (the level's, on leaving play). */
    public void resetSounds() {
        stopCurrentSound();
        playingPriority = 0;
    }

    // -------------------------------------------------------------------- MenuCanvas's abstract methods

    public char[][] formatLines(char[] text, char[][] args) {
        return MenuCanvas.wrapText(getFont(), text, textWidth(), args);
    }

    /**
     * After each change of the typed text: the accept key (right) shows only when there is text, the left key deletes
     * while there is text and goes back when it is empty.
     */
    public void onTextChanged() {
        BitmapFont menu = currentScreen;
        int type = menu.getType();
        // Only entry screens change their commands with the text.
        if (type != -4 && type != -5) {
            return;
        }
        int length = (type == -4 ? inputText : typedBuffer).length;
        // With text, accept and delete both go to onScreenCommand (-1).
        if (length > 0) {
            menu.setRightCommand(getLabelOk(), -1);
            menu.setLeftCommand(getLabelDelete(), -1);
        } else {
            // With no text the right command has no label, so runCommand ignores it and empty text
            // cannot be accepted.
            menu.setRightCommand(null, -2);
            menu.setLeftCommand(getLabelBack(), -1);
        }
        // Copied into the canvas so drawSoftKeys and key handling see the new labels.
        rightLabel = menu.slots[4];
        leftLabel = menu.slots[5];
    }

    /** Up in text entry: the left soft key's command (delete, or back when empty). */
    public void onBackKey() {
        runCommand(leftLabel);
    }

    /** Down in text entry: the right soft key's command (accept). */
    public void onFireKey() {
        runCommand(rightLabel);
    }

    /** A soft-key command as update runs it. */
    private void runCommand(Object command) {
        // A soft key with no label runs nothing.
        if (command == null) {
            return;
        }
        int target = currentScreen.getTarget(command);
        // -2 selects the current item, -1 goes to onScreenCommand, and any other value is a screen
        // id.
        if (target == -2) {
            selectCurrentItem();
        } else if (target == -1) {
            onScreenCommand(currentScreen, currentIndex, command);
        } else {
            enterScreen(target);
        }
    }

    /** Items of the current screen. */
    public int getItemCount() {
        char[][][] items = (char[][][]) currentScreen.slots[1];
        // Counts items. BitmapFont.getItemCount counts rows.
        return items == null ? 0 : items.length;
    }

    /** Items of the current list that fit on screen from menuTop (lines of a page: its scroll record's rows). */
    public int getVisibleCount() {
        if (currentScreen.getType() != -2) {
            // On a non-list screen this is the rows per page from the scroll record, or all items
            // without one.
            return scrollIndex == -1 ? getItemCount() : scrollData[(scrollIndex << 3) + 1];
        }
        char[][][] items = (char[][][]) currentScreen.slots[1];
        int room = listRoom();
        int count = 0;
        // Counts whole items from menuTop while their rows fit. With room 60, lineHeight 15 and
        // items of 2, 1 and 3 rows: 30 then 15 fit, 45 does not, so the count is 2.
        for (int i = menuTop; i < getItemCount() && room >= items[i].length * lineHeight(); i++) {
            room -= items[i].length * lineHeight();
            count++;
        }
        return count;
    }

    public boolean isItemVisible(int i) {
        if (currentScreen.getType() != -2) {
            return true;
        }
        return i >= menuTop && i < menuTop + getVisibleCount();
    }

    /** Items with target -4 do nothing when chosen. */
    public boolean isItemSelectable(int i) {
        return ((int[]) currentScreen.slots[3])[i] != -4;
    }

    /** Keeps the selected item of a list in view (moves menuTop). */
    public void onTick() {
        if (currentScreen.getType() != -2) {
            menuTop = 0;
            return;
        }
        int selected = ((int[]) currentScreen.params[0])[2];
        // If the cursor is above the first item shown, or menuTop is past the end, the list
        // restarts at the cursor.
        if (selected < menuTop || menuTop >= getItemCount()) {
            menuTop = Math.max(0, selected);
        }
        // Otherwise the top moves down one item at a time until the cursor fits.
        while (menuTop < selected && !isItemVisible(selected)) {
            menuTop++;
        }
    }

    /** Back from a pause: everything is drawn again. */
    public void onResume() {
        hudDirty = true;
        healthBarDirty = true;
        powerBarDirty = true;
        softKeysDirty = true;
    }

    /** Height a list has below its title (as drawScreen lays it out). */
    private int listRoom() {
        // Repeats drawScreen's layout for a list: 4 px, the title rows and 4 px, down to bottomY()
        // - 2. A change to either must be made in both.
        int top = 4;
        char[][] title = (char[][]) currentScreen.slots[6];
        if (title != null) {
            top += title.length * lineHeight() + 4;
        }
        return bottomY() - 2 - top;
    }

    // ===================== play: levels, player, tiles, rooms, camera, drawing, flow
    // World units: 4096 = 1.0, a tile is 40960 units = 24 px. A level (/levelN.bin) is one tile
    // grid; its rooms are rectangles of it. Player points (setBox): [0] top-left, [1] top-right, [2] bottom-left,
    // [3] bottom-right, [4] left x / middle y (the crouched box's origin), [5] centre.
    // Player states: 0 on foot, 1 on a ladder, 2 falling, 3 jumping, 4 turning, 5 hanging, 6 held by a trigger
    // (lift ride), 7 grabbing a wall edge, 8 scripted move (startMove), 9/14/15 free for entities, 10 timed action
    // (playAction), 11 running slash, 12 dead, 13 running jump, 16/17 slope slide, 18 pulling up from a hang,
    // 19 falling out of the room.
    public int[] playerX;
    public int[] playerY;
    public int playerCenterX;
    public int playerCenterY;
    public int playerState;
    public BitmapFont playerAnim;
    public BitmapFont playerSprite;
    public int playerAnimFlag;
    public int animFlags;
    public int actionFlags;
    public int actionX, actionY, actionDX, actionDY, actionSpeedX, actionSpeedY, actionFrame, nextState, moveStep;
    public boolean actionByFrames, actionLeftward, actionUpward, flipAtEnd, keepVelY;
    public int velX, velY, targetX, targetY, stateTime, turnTime, idleTime, runTime, runHoldTime, fallDistance,
            fallStartY, actionElapsed, actionNextState, regenTimer, touchedEntity;
    public boolean facingLeft, standing, moving, airborne, gravity, dropping, climbingUp, onLadder, wantStand,
            slideRight, attackDone, attackQueued, autoWalk, autoWalkLeft, autoControl, inputLocked;
    public boolean canAttack, canClimb, canCrouch, canGrab, canJump, canRun, canSlide, canStand, canTurn;
    public boolean upHeld, downHeld, leftHeld, rightHeld, fireHeld, actionHeld;
    public boolean moveUp, moveDown, moveLeft, moveRight, moveFire;
    public boolean[] contacts = new boolean[16];
    public int health;
    public int power;
    public boolean powerDrain;
    public int currentRoom;
    public int roomCount;
    public int[] roomEntityStart, roomActorCount, roomSlotStart, roomSlotCount, roomLayerStart, roomLayerCount,
            roomFixedLayer;
    public int[] layerX, layerY, layerBaseX, layerBaseY, layerSpeedX, layerSpeedY, layerScrollModeX,
            layerScrollModeY;
    public int[] cameraModes, cameraX, cameraY, cameraVelX, cameraVelY, viewLeft, viewTop, scrollLeft, scrollTop,
            viewWidths, viewHeights, offsetX, offsetY, cameraMinX, cameraMinY, cameraMaxX, cameraMaxY,
            cameraTargetX, cameraTargetY;
    public boolean[] cameraSettled;
    public BitmapFont hudSprite;
    public boolean hudDirty, healthBarDirty, powerBarDirty, softKeysDirty, showCoords, slowMotion, debugMode;
    public int playPhase;
    public int exitRequest;

    /**
     * 10.0 in 12-bit fixed point; toPixels turns it into 24 px.
     */
    static final int TILE_UNITS = 40960;
    /**
     * 6.0 units is 14 px wide (14.4 truncated).
     */
    static final int PLAYER_W = 24576;
    /**
     * 11.0 units is 26 px tall (26.4 truncated).
     */
    static final int PLAYER_H = 45056;
    /**
     * Exactly half of PLAYER_H, so standing up from a crouch moves the top by this much.
     */
    static final int CROUCH_H = 22528;
    /** Tile type flags. */
    static final int SOLID = 1, SLOPE_RIGHT = 2, SLOPE_LEFT = 4, HANG_LEFT = 64, HANG_RIGHT = 128, LADDER = 1024;
    /**
     * Full power, restored by each loadLevel.
     */
    static final int MAX_POWER = 10000;
    /** Anim flags whose animation plays once (the others loop). */
    private static final int ONE_SHOT = 2 | 4 | 64 | 256 | 512 | 8192 | 16384 | 32768 | 65536 | 131072 | 262144
            | 2097152 | 8388608 | 16777216 | 33554432 | 536870912 | 1073741824;

    private int levelWidth, levelHeight, skyColour;
    private int[] typeFlags, typeColours;
    private byte[] typeShapes;
    private byte[] tiles;
    private byte[] tileMarks;
    private int[] roomX, roomY, roomW, roomH, roomStartCol, roomStartRow;
    private byte[][] layerTiles;
    private int[] layerW, layerH;
    private int collisionMode;
    private boolean mirrored;
    private boolean actionPass;
    private boolean actionMoveOn;
    private int actionTime, actionSpeed;
    private boolean redrawAll;
    private boolean actionWasHeld;
    private boolean slowTime;
    private BitmapFont effectData;
    /**
     * Eight effect slots; kind -1 marks a free one.
     */
    private int[] effectKind = new int[8];
    private int[] effectX = new int[8];
    private int[] effectY = new int[8];
    private int[] effectVX = new int[8];
    private int[] effectVY = new int[8];
    private long[] effectStart = new long[8];
    private int[] effectOwner = new int[8];
    private int[] effectPower = new int[8];

    public static void setBox(int[] xs, int[] ys, int x, int y, int w, int h) {
        xs[0] = x;
        ys[0] = y;
        // Right and bottom are inclusive: x = 0, w = PLAYER_W gives xs[1] = 24575, still in cell
        // 0.
        xs[1] = x + w - 1;
        ys[1] = y;
        xs[2] = x;
        ys[2] = y + h - 1;
        xs[3] = x + w - 1;
        ys[3] = y + h - 1;
        xs[4] = x;
        // Point 4 is the left edge at half height.
        ys[4] = y + (h >> 1);
        xs[5] = x + (w >> 1);
        ys[5] = y + (h >> 1);
    }

    public int[] playerXs() {
        return playerX;
    }

    public int[] playerYs() {
        return playerY;
    }

    /** Enters a player state and sets what the player may do in it (read by GameScreen's play tick). */
    public void setPlayerState(int state) {
        // The timers and attack flags reset only on a real change. Asking for the same state again
        // keeps them but recomputes the permissions.
        boolean changed = state != playerState;
        playerState = state;
        if (changed) {
            stateTime = 0;
            airborne = false;
            attackDone = false;
            attackQueued = false;
        }
        // Every permission is cleared first, so each state grants only what its case lists.
        canAttack = false;
        canClimb = false;
        canCrouch = false;
        canGrab = false;
        canJump = false;
        canRun = false;
        canSlide = false;
        canStand = false;
        canTurn = false;
        onLadder = false;
        gravity = true;
        switch (state) {
            case 0:
                canAttack = true;
                canClimb = true;
                canCrouch = true;
                // A wall can be grabbed only standing and without a ladder at the feet
                // (contacts[6]).
                canGrab = standing && !contacts[6];
                canRun = true;
                canSlide = standing;
                canStand = true;
                canTurn = standing;
                break;
            case 1:
                onLadder = true;
                gravity = false;
                dropping = false;
                break;
            case 2:
                canClimb = true;
                canSlide = true;
                break;
            case 3:
                canClimb = true;
                break;
            case 4:
                canAttack = true;
                canRun = true;
                break;
            case 5:
                canJump = true;
                gravity = false;
                break;
            case 6:
            case 7:
            case 8:
            case 13:
            case 16:
            case 17:
            case 18:
                gravity = false;
                break;
            default:
                break;
        }
    }

    public void addAnimFlags(int flags) {
        animFlags |= flags;
    }

    /**
     * Shows the animation of the highest anim flag in flags (animation index = its bit number; crouched poses
     * use the crouch animation); it starts again only when the flag differs from previous. The player faces
     * (and is drawn mirrored when) left: the way he moved or turned this tick; facing, the way before, is unused.
     */
    public void setPlayerAnim(int flags, int previous, boolean left, boolean facing) {
        // Finds the highest set bit from 30 down. Flags 0x104 give bit 8 (flag 256). Flags 0 or 1
        // end at bit 0.
        int bit = 30;
        while (bit > 0 && (flags & (1 << bit)) == 0) {
            bit--;
        }
        int flag = 1 << bit;
        // When not standing, any pose below 8192 becomes bit 13, the crouch animation.
        if (!standing && flag < 8192) {
            flag = 8192;
            bit = 13;
        }
        mirrored = left;
        facingLeft = left;
        // A new instance is made only when there is none, the flag changed, or playerAnim was
        // swapped; otherwise the running animation goes on.
        if (playerSprite == null || flag != previous || playerSprite.animData != playerAnim) {
            playerSprite = new BitmapFont(playerAnim, bit, (flag & ONE_SHOT) == 0);
        }
        playerAnimFlag = flag;
    }

    /**
     * A scripted move of the player's box to (x, y) (top-left) in state 8: by velocity (speedX, speedY, through
     * moveBox) or, byFrames, in even steps over the frames of animation animFlag; then state next. flip turns
     * the player round at the end, keepY keeps the vertical speed, pass lets the box through tiles.
     */
    public void startMove(int x, int y, boolean left, boolean byFrames, int animFlag, int speedX, int speedY,
            int next, boolean flip, boolean keepY, boolean pass) {
        if (!standing) {
            // A crouched player is stood up first. The top moves up by CROUCH_H so the bottom, and
            // with it the feet, stays in place.
            setBox(playerX, playerY, playerX[0], playerY[0] - CROUCH_H, PLAYER_W, PLAYER_H);
            standing = true;
        }
        actionByFrames = byFrames;
        actionFlags = animFlag;
        actionSpeedX = speedX;
        actionSpeedY = speedY;
        nextState = next;
        flipAtEnd = flip;
        keepVelY = keepY;
        actionPass = pass;
        // A move with no horizontal distance counts as leftward when left is set.
        actionLeftward = x < playerX[0] || x == playerX[0] && left;
        actionUpward = y < playerY[0];
        // By frames, the move keeps its start and distance; by velocity, only the target.
        if (byFrames) {
            actionX = playerX[0];
            actionY = playerY[0];
            actionDX = x - playerX[0];
            actionDY = y - playerY[0];
        } else {
            actionX = x;
            actionY = y;
            actionDX = 0;
            actionDY = 0;
        }
        actionFrame = -1;
        targetX = x;
        targetY = y;
        moveStep = 0;
        velX = 0;
        if (!keepY) {
            velY = 0;
        }
        setPlayerState(8);
    }

    /** A timed action (state 10): anim flag animFlag for ms, moving on at speed if moveOn, then state next. */
    public void playAction(int ms, int animFlag, int next, boolean moveOn, int speed, int unused) {
        actionFlags = animFlag;
        actionTime = ms;
        actionMoveOn = moveOn;
        actionSpeed = speed;
        actionNextState = next;
        actionElapsed = 0;
        setPlayerState(10);
        // The speed is set at once, so the first tick already moves.
        if (moveOn) {
            velX = facingLeft ? -speed : speed;
            moving = true;
        }
    }

    /** The active trigger's type while one holds the player, else -1. */
    public int activeTriggerType() {
        return triggerActive ? triggerType : -1;
    }

    public boolean isLocked() {
        return inputLocked;
    }

    public void stopPlayer() {
        velX = 0;
        velY = 0;
        playerRunning = false;
        moving = false;
        runHoldTime = 0;
    }

    /** Runs the timed action of states 10 and 11 (see playAction). */
    public void updateAction(int dt) {
        actionElapsed += dt;
        // The action's flags are added every tick so its animation keeps winning.
        addAnimFlags(actionFlags);
        if (actionMoveOn) {
            velX = facingLeft ? -actionSpeed : actionSpeed;
            moving = true;
        }
        // Ends on the first tick at or past actionTime: 500 ms with dt 120 ends on the fifth tick
        // (600).
        if (actionElapsed >= actionTime) {
            setPlayerState(actionNextState);
        }
    }

    public int getHealth() {
        return health;
    }

    public void setHealth(int value) {
        // Health always lies in 0..100.
        health = Math.max(0, Math.min(100, value));
        healthBarDirty = true;
    }

    /** 1: a hit (a quarter of the health); 3: the end of a fall out of the room (state 19) or of a death
     *  (state 12): the fail message, exitRequest 3 (text 133, fell out) or 2 (text 132, defeated, as #3245). */
    public void damagePlayer(int kind) {
        if (kind == 3) {
            // Only the first exit request of a level sticks.
            if (exitRequest == 0) {
                exitRequest = playerState == 19 ? 3 : 2;
            }
        } else if (health > 0) {
            // A hit takes 25, so four hits empty full health. No hit lands at 0.
            setHealth(health - 25);
        }
    }

    public boolean isMirrored() {
        return mirrored;
    }

    /** Reversed controls make the player run on by himself (and ride lifts without a key). */
    public boolean isAutoWalk() {
        return autoWalk;
    }

    /** A short animation (animation kind of /effects.uspac) at (x, y) drifting by (vx, vy) units a second. */
    public void spawnEffect(int kind, int x, int y, int vx, int vy, int owner, int power) {
        // Takes the first free slot. Without one, the slot started earliest is reused.
        int slot = 0;
        for (int i = 0; i < effectKind.length; i++) {
            if (effectKind[i] == -1) {
                slot = i;
                break;
            }
            if (effectStart[i] < effectStart[slot]) {
                slot = i;
            }
        }
        effectKind[slot] = kind;
        effectX[slot] = x;
        effectY[slot] = y;
        effectVX[slot] = vx;
        effectVY[slot] = vy;
        // Effects age by System.currentTimeMillis, not by the tick's dt.
        effectStart[slot] = System.currentTimeMillis();
        effectOwner[slot] = owner;
        effectPower[slot] = power;
    }

    /** The frame (in effectData's data) effect i shows at time now; -1 once it has played (its slot is freed). */
    private int effectFrame(int i, long now) {
        if (effectKind[i] == -1) {
            return -1;
        }
        short[] data = effectData.getData();
        int table = BitmapFont.frameTableOffset(data);
        int first = data[table + (effectKind[i] << 1)];
        int count = data[table + (effectKind[i] << 1) + 1];
        int frame = 0;
        int t = (int) (now - effectStart[i]);
        // Walks the frame durations: with 100, 100 and 200 ms, t = 250 shows the third frame, and
        // from t = 400 the effect is over.
        while (frame < count && t >= data[(first + frame) * 7 + 4]) {
            t -= data[(first + frame) * 7 + 4];
            frame++;
        }
        if (frame >= count) {
            effectKind[i] = -1;
            return -1;
        }
        return first + frame;
    }

    /** A live effect with power, not the entity's own, whose frame's box touches the entity hurts it once. */
    private void hitByEffects(int e) {
        // Only entities with flag 0x10 can be hit by effects.
        if (effectData == null || (entityFlags[e] & 16) == 0) {
            return;
        }
        short[] data = effectData.getData();
        long now = System.currentTimeMillis();
        for (int i = 0; i < effectKind.length; i++) {
            int frame = effectFrame(i, now);
            if (frame == -1 || effectPower[i] <= 0 || effectOwner[i] == e) {
                continue;
            }
            int o = frame * 7;
            int age = (int) (now - effectStart[i]);
            // vx is in units a second. 40960 (a tile a second) at age 500 ms drifts 40 * 500 =
            // 20480 units, half a tile.
            int x = effectX[i] + effectVX[i] / 1000 * age + toUnits(data[o + 2]);
            int y = effectY[i] + effectVY[i] / 1000 * age + toUnits(data[o + 3]);
            if (MenuCanvas.rectsOverlap(x, y, x + toUnits(data[o + 5]), y + toUnits(data[o + 6]),
                    entityXs[e], entityYs[e], entityXs[e] + entityWidth(e), entityYs[e] + entityHeight(e))) {
                int power = effectPower[i];
                // The power is cleared before the damage, so one effect hurts once.
                effectPower[i] = 0;
                // The knock goes right when the effect's box starts left of the entity.
                if (damageEntity(e, power, true, x < entityXs[e])) {
                    addKill();
                }
            }
        }
    }

    /** Flags of the tile at (col, row): 0 outside the level. */
    private int flagsAt(int col, int row) {
        if (tiles == null || col < 0 || row < 0 || col >= levelWidth || row >= levelHeight) {
            return 0;
        }
        return typeFlags[tiles[row * levelWidth + col]];
    }

    /** Blocks movement: solid tiles, and the level's sides and top (its bottom is open: pits). */
    private boolean isSolid(int col, int row) {
        // The level's sides and top block, but below the last row flagsAt gives 0, so the player
        // can fall out.
        if (col < 0 || col >= levelWidth || row < 0) {
            return true;
        }
        return (flagsAt(col, row) & SOLID) != 0;
    }

    /** The top of a ladder is a floor from above. */
    private boolean isLadderTop(int col, int row) {
        return (flagsAt(col, row) & LADDER) != 0 && (flagsAt(col, row - 1) & LADDER) == 0;
    }

    private static int cell(int units) {
        // Floor division: cell(-1) is -1, where plain division would give 0 and count the point in
        // column 0.
        return units >= 0 ? units / TILE_UNITS : (units - TILE_UNITS + 1) / TILE_UNITS;
    }

    public boolean hasTile(int col, int row, int mask) {
        return (flagsAt(col, row) & mask) != 0;
    }

    public int tileFlags(int col, int row) {
        return flagsAt(col, row);
    }

    /** Slide direction of the first slope marker in columns col+a..col+c-1, rows row+b..row+d-1: 0 down to the
     *  right, 1 down to the left, -1 none. */
    public int slopeAt(int col, int row, int a, int b, int c, int d) {
        for (int r = row + b; r < row + d; r++) {
            for (int k = col + a; k < col + c; k++) {
                int flags = flagsAt(k, r);
                if ((flags & SLOPE_RIGHT) != 0) {
                    return 0;
                }
                if ((flags & SLOPE_LEFT) != 0) {
                    return 1;
                }
            }
        }
        return -1;
    }

    /**
     * Moves a point set by (dx, dy) as far as the tiles let it: a box (the 6 points of setBox) or one point
     * (length 1). The player's box (mode 0) also stands on ladder tops and stops at solid entities
     * (touchedEntity); a blocked scripted move ends where it stopped.
     */
    public void moveBox(int dx, int dy, int[] xs, int[] ys) {
        // Only the player's own arrays in collision mode 0 get floors from ladder tops, entity
        // stops and the room-exit check.
        boolean player = xs == playerX && collisionMode == 0;
        int left = xs[0];
        int top = ys[0];
        // A single point works as a box with right = left and bottom = top.
        int right = xs.length > 1 ? xs[1] : left;
        int bottom = xs.length > 1 ? ys[2] : top;
        boolean scripted = playerState == 8 || playerState == 13 || playerState == 16 || playerState == 17
                || playerState == 18;
        // A scripted move with pass and the slope slides (16, 17) go through tiles and entities
        // unchecked.
        boolean ghost = player && (scripted && actionPass || playerState == 16 || playerState == 17);
        int mx = dx;
        int my = dy;
        if (!ghost) {
            // x is swept first, and y is swept at the new x, so a diagonal move checks the columns
            // it ends in.
            mx = sweepX(left, top, right, bottom, dx);
            int feetRow = cell(bottom);
            // Feet less than 8192 units (0.2 tile, about 5 px) into a solid tile with free tiles
            // above are lifted by bottom % TILE_UNITS + 1. A bottom of 5 * 40960 + 3000 gives my =
            // -3001, leaving it on the last unit of the row above.
            if (player && dy >= 0 && bottom % TILE_UNITS < 8192
                    && (isSolid(cell(left + mx), feetRow) || isSolid(cell(right + mx), feetRow))
                    && !isSolid(cell(left + mx), feetRow - 1) && !isSolid(cell(right + mx), feetRow - 1)) {
                // feet sunk into a floor (the end of a slide): back on top of it
                my = -(bottom % TILE_UNITS) - 1;
            } else {
                // Ladder tops hold the player up, except on a ladder or in a scripted move.
                my = sweepY(left + mx, top, right + mx, bottom, dy,
                        player && !onLadder && playerState != 1 && playerState != 8);
            }
            if (player) {
                int w = right - left + 1;
                int h = bottom - top + 1;
                // An entity the box already overlapped does not block, so the player can move out
                // of it.
                int before = blockingEntity(left, top, w, h);
                int e = blockingEntity(left + mx, top, w, h);
                if (e != -1 && e != before) {
                    touchedEntity = e;
                    // Moving right stops one unit short of the entity's left edge; moving left
                    // stops at its right edge.
                    mx = mx > 0 ? Math.max(0, entityX(e) - 1 - right) : Math.min(0, entityX(e) + entityWidth(e) - left);
                }
                // The vertical check uses the horizontal move as corrected above.
                e = blockingEntity(left + mx, top + my, w, h);
                if (e != -1 && e != before) {
                    touchedEntity = e;
                    my = my > 0 ? Math.max(0, entityY(e) - 1 - bottom) : Math.min(0, entityY(e) + entityHeight(e) - top);
                }
            }
        }
        for (int k = 0; k < xs.length; k++) {
            xs[k] += mx;
            ys[k] += my;
        }
        // A velocity move blocked on one axis takes the point reached as its end on that axis, so
        // it does not push on forever.
        if (player && scripted && !actionByFrames) {
            if (mx != dx) {
                actionX = xs[0];
            }
            if (my != dy) {
                actionY = ys[0];
            }
        }
        // The box's bottom at or below the room's last unit row counts as falling out.
        if (player && ys[2] >= (roomY[currentRoom] + roomH[currentRoom]) * TILE_UNITS) {
            // out through the bottom of the room: falls out of view (state 19), then the fail message
            stopPlayer();
            setPlayerState(19);
        }
    }

    private int sweepX(int left, int top, int right, int bottom, int dx) {
        int r0 = cell(top);
        int r1 = cell(bottom);
        if (dx > 0) {
            // Every column the leading edge enters is tested, so a move longer than a tile cannot
            // pass a wall.
            for (int col = cell(right) + 1; col <= cell(right + dx); col++) {
                for (int r = r0; r <= r1; r++) {
                    if (isSolid(col, r)) {
                        // Stops on the last unit before the wall: right = 40959 with column 1
                        // solid returns 0.
                        return col * TILE_UNITS - 1 - right;
                    }
                }
            }
        } else if (dx < 0) {
            for (int col = cell(left) - 1; col >= cell(left + dx); col--) {
                for (int r = r0; r <= r1; r++) {
                    if (isSolid(col, r)) {
                        // Stops on the first unit after the wall: left = 40960 with column 0 solid
                        // returns 0.
                        return (col + 1) * TILE_UNITS - left;
                    }
                }
            }
        }
        return dx;
    }

    private int sweepY(int left, int top, int right, int bottom, int dy, boolean ladderTops) {
        int c0 = cell(left);
        int c1 = cell(right);
        if (dy > 0) {
            for (int row = cell(bottom) + 1; row <= cell(bottom + dy); row++) {
                for (int c = c0; c <= c1; c++) {
                    // Ladder tops count only when moving down, so one can be passed from below.
                    if (isSolid(c, row) || ladderTops && isLadderTop(c, row)) {
                        return row * TILE_UNITS - 1 - bottom;
                    }
                }
            }
        } else if (dy < 0) {
            for (int row = cell(top) - 1; row >= cell(top + dy); row--) {
                for (int c = c0; c <= c1; c++) {
                    if (isSolid(c, row)) {
                        return (row + 1) * TILE_UNITS - top;
                    }
                }
            }
        }
        return dy;
    }

    /** 0 the player (tiles, ladder tops, solid entities), 2 a projectile, 3 an attack test (tiles only). */
    public void setCollisionMode(int mode) {
        collisionMode = mode;
    }

    /**
     * The player's contacts with the tiles: 0/1 left/right foot over an edge, 4/5 that edge has a
     * hang marker, 2/3 a wall of one or two tiles touched on the left/right, 6 ladder at the feet, 7 floor under
     * the feet, 8 the player's top in a ladder's top tile, 9/10 a hang marker to grab on the left/right,
     * 11/12 a ledge at hand height on the left/right, 13/14 a slide marker at the top right/left. Then, unless
     * quiet, finds the trigger under the player (locateTrigger) and works the slow-time key.
     */
    public void updateContacts(boolean quiet) {
        int x0 = playerX[0];
        int x1 = playerX[1];
        int y0 = playerY[0];
        int yb = playerY[2];
        int cL = cell(x0);
        int cR = cell(x1);
        int footRow = cell(yb);
        int topRow = cell(y0);
        // Resting means the bottom is on the last unit of a tile row, e.g. yb = 3 * 40960 - 1.
        boolean resting = (yb + 1) % TILE_UNITS == 0;
        int below = footRow + 1;
        // Each foot column is supported by a solid tile or a ladder top below it.
        boolean supL = isSolid(cL, below) || isLadderTop(cL, below);
        boolean supR = isSolid(cR, below) || isLadderTop(cR, below);
        boolean onFloor = resting && (supL || supR);
        // 0 and 1 mean on the floor with that foot over nothing.
        contacts[0] = onFloor && !supL;
        contacts[1] = onFloor && !supR;
        contacts[4] = contacts[0] && hasTile(cR, footRow, HANG_RIGHT);
        contacts[5] = contacts[1] && hasTile(cL, footRow, HANG_LEFT);
        // A wall counts as low when the box edge is on a tile boundary, the next column is solid
        // at foot height, and two rows up is free on both sides.
        contacts[2] = x0 % TILE_UNITS == 0 && isSolid(cL - 1, footRow) && !isSolid(cL - 1, footRow - 2)
                && !isSolid(cL, footRow - 2);
        contacts[3] = (x1 + 1) % TILE_UNITS == 0 && isSolid(cR + 1, footRow) && !isSolid(cR + 1, footRow - 2)
                && !isSolid(cR, footRow - 2);
        int aheadL = cell(x0 - 1);
        int aheadR = cell(x1 + 1);
        contacts[11] = isSolid(aheadL, footRow - 1) && !isSolid(aheadL, footRow - 2);
        contacts[12] = isSolid(aheadR, footRow - 1) && !isSolid(aheadR, footRow - 2);
        contacts[6] = hasTile(cL, footRow, LADDER) || hasTile(cR, footRow, LADDER);
        // Unlike onFloor, this needs a solid tile; a ladder top is not enough.
        contacts[7] = resting && (isSolid(cL, below) || isSolid(cR, below));
        int cC = cell(playerX[5]);
        contacts[8] = hasTile(cC, topRow, LADDER) && !hasTile(cC, topRow - 1, LADDER);
        boolean air = !onFloor && (playerState == 0 || playerState == 2 || playerState == 3);
        boolean roomBelow = !isSolid(cR, topRow + 1) && !isSolid(cR, topRow + 2);
        // The left edge must be at most 12288 units (0.3 tile, about 7 px) into column cR.
        contacts[9] = air && roomBelow && hasTile(cR - 1, topRow, HANG_LEFT) && x0 <= cR * TILE_UNITS + 12288;
        // The right edge must be at least 28672 units (0.7 tile, about 17 px) into column cR.
        contacts[10] = air && roomBelow && hasTile(cR + 1, topRow, HANG_RIGHT) && x1 >= cR * TILE_UNITS + 28672;
        contacts[13] = !onFloor && slopeAt(cR, topRow, 0, 0, 1, 1) == 0;
        contacts[14] = !onFloor && slopeAt(cL, topRow, 0, 0, 1, 1) == 1;
        if (!quiet) {
            locateTrigger();
            // slow time: the action key turns it on and off; it drains power (and stops with it), and lifts and
            // room exits (GameScreen's powerDrain) stop and resume it
            boolean pressed = actionHeld && !actionWasHeld;
            actionWasHeld = actionHeld;
            // Slow time turns on only with power left, but turns off at any time.
            if (pressed && (powerDrain || power > 0)) {
                powerDrain = !powerDrain;
            }
            // Empty power forces slow time off.
            if (power <= 0) {
                powerDrain = false;
            }
            if (powerDrain != slowTime) {
                slowTime = powerDrain;
                slowMotion = powerDrain;
            }
        }
    }

    public void markTile(int col, int row, int bit, boolean set) {
        // col and row must lie inside the level; the index is not checked.
        int i = row * levelWidth + col;
        if (set) {
            tileMarks[i] |= bit;
        } else {
            tileMarks[i] &= ~bit;
        }
    }

    /** The marks (markTile) of the tile at (col, row); 0 outside the level. */
    public int tileMark(int col, int row) {
        if (tileMarks == null || col < 0 || row < 0 || col >= levelWidth || row >= levelHeight) {
            return 0;
        }
        return tileMarks[row * levelWidth + col];
    }

    public int toPixels(int units) {
        // Truncates: 40960 gives 24, and 24576 gives 14.
        return units * 24 / TILE_UNITS;
    }

    /** World units of px pixels (rounded up, so that toPixels gives px back). */
    static int toUnits(int px) {
        // toUnits(1) = 1707, which toPixels turns back into 1. toUnits(24) = 40960.
        return (px * TILE_UNITS + 23) / 24;
    }

    public int activeRoom() {
        return currentRoom;
    }

    public int roomEntityCount(int room) {
        return roomActorCount[room] + roomSlotCount[room];
    }

    /** Goes on to the next room (enter: the player starts there); after the last room the level is done. */
    public void changeRoom(boolean enter) {
        // After the last room only exitRequest 1 is set, and the room stays as it is.
        if (currentRoom + 1 >= roomCount) {
            exitRequest = 1;
            return;
        }
        currentRoom++;
        currentStage = currentRoom;
        // Marks from earlier rooms stay set, but locateTrigger also compares the room byte, so
        // they find no record.
        markTriggers();
        if (enter) {
            placePlayer();
        }
        placeCamera();
    }

    public void initCamera() {
        cameraModes[0] = 0;
        cameraVelX[0] = 0;
        cameraVelY[0] = 0;
        viewWidths[0] = width;
        viewHeights[0] = playfieldHeight();
        offsetX[0] = 0;
        offsetY[0] = 0;
        cameraSettled[0] = true;
    }

    /** Keeps the camera centre where the view stays inside the current room. */
    public void clampCamera() {
        cameraX[0] = Math.max(cameraMinX[0], Math.min(cameraMaxX[0], cameraX[0]));
        cameraY[0] = Math.max(cameraMinY[0], Math.min(cameraMaxY[0], cameraY[0]));
    }

    /** The view rectangle: it closes from top and bottom while zoneType is 3 (a room exit) and opens again. */
    public void updateView() {
        int full = playfieldHeight();
        // Closes or opens in steps of one sixth. A 320 px screen has a 290 px playfield, so steps
        // are 48 px and closing takes 7 ticks.
        int step = Math.max(1, full / 6);
        if (zoneType == 3) {
            viewHeights[0] = Math.max(0, viewHeights[0] - step);
        } else {
            viewHeights[0] = Math.min(full, viewHeights[0] + step);
        }
        viewWidths[0] = width;
        offsetX[0] = 0;
        // The shift binds after the subtraction, so this is (full - height) / 2, centring the
        // view.
        offsetY[0] = full - viewHeights[0] >> 1;
    }

    public void setCameraMode(int mode) {
        cameraModes[0] = mode;
        cameraSettled[0] = false;
    }

    public void setCameraX(int x, boolean now) {
        cameraTargetX[0] = x;
        if (now) {
            cameraX[0] = x;
        }
    }

    public void setCameraY(int y, boolean now) {
        cameraTargetY[0] = y;
        if (now) {
            cameraY[0] = y;
        }
    }

    public int cameraPixelX() {
        return toPixels(cameraX[0]);
    }

    public int cameraPixelY() {
        return toPixels(cameraY[0]);
    }

    public int viewX() {
        return offsetX[0];
    }

    public int viewY() {
        return offsetY[0];
    }

    public int viewWidth() {
        return viewWidths[0];
    }

    public int viewHeight() {
        return viewHeights[0];
    }

    /** World pixel row at the top of the screen. */
    public int viewTopY() {
        return scrollTop[0];
    }

    /** The screen above the 30-pixel HUD. */
    public int playfieldHeight() {
        // A 320 px screen leaves 290 px.
        return height - 30;
    }

    /** After setRedraw(true): the HUD and the soft keys are drawn again on the next paint. */
    public void refreshView() {
        // Acts once per setRedraw(true).
        if (redrawAll) {
            hudDirty = true;
            healthBarDirty = true;
            powerBarDirty = true;
            softKeysDirty = true;
            redrawAll = false;
        }
    }

    public void setRedraw(boolean redraw) {
        redrawAll = redraw;
    }

    public void setPowerDirty(boolean dirty) {
        powerBarDirty = dirty;
    }

    /** The room's layers (the play layer's tiles as coloured shapes), the player, the effects, the entities. */
    public void drawWorld(Graphics g) {
        int vx = viewX();
        int vy = viewY();
        int vw = viewWidth();
        int vh = viewHeight();
        // clipRect intersects the current clip, so drawing stays inside the view.
        g.clipRect(vx, vy, vw, vh);
        g.setColor(skyColour);
        g.fillRect(vx, vy, vw, vh);
        int room = currentRoom;
        for (int n = 0; n < roomLayerCount[room]; n++) {
            int l = roomLayerStart[room] + n;
            int ox = layerX[l] - scrollLeft[0];
            int oy = layerY[l] - scrollTop[0];
            // The fixed layer draws the level grid over the room's rectangle, unwrapped. Every
            // other layer draws its own grid, repeated.
            if (n == roomFixedLayer[room]) {
                drawTiles(g, tiles, levelWidth, roomX[room], roomY[room], roomX[room] + roomW[room],
                        roomY[room] + roomH[room], ox, oy, false);
            } else {
                drawTiles(g, layerTiles[l], layerW[l], 0, 0, layerW[l], layerH[l], ox, oy, true);
            }
        }
        int sx = -scrollLeft[0];
        int sy = -scrollTop[0];
        if (playerSprite != null && playerX != null) {
            // The sprite is anchored at the box's centre x and the pixel just below its feet.
            int px = toPixels(playerX[5]) + sx;
            int py = toPixels(playerY[2] + 1) + sy;
            playerSprite.drawFrame(g, playerSprite.currentFrame(), mirrored ? Sprite.TRANS_MIRROR : -1, px, py);
            if (debugMode) {
                g.setColor(0xff0000);
                g.drawRect(toPixels(playerX[0]) + sx, toPixels(playerY[0]) + sy,
                        toPixels(playerX[1] - playerX[0]), toPixels(playerY[2] - playerY[0]));
            }
        }
        if (effectData != null) {
            long now = System.currentTimeMillis();
            for (int i = 0; i < effectKind.length; i++) {
                int frame = effectFrame(i, now);
                if (frame == -1) {
                    continue;
                }
                int age = (int) (now - effectStart[i]);
                // Same position as hitByEffects computes, so what is drawn is what hits.
                int ex = effectX[i] + effectVX[i] / 1000 * age;
                int ey = effectY[i] + effectVY[i] / 1000 * age;
                effectData.drawFrame(g, frame, -1, toPixels(ex) + sx, toPixels(ey) + sy);
            }
        }
        drawEntities(g);
    }

    /** Cells [c0, c1) x [r0, r1) of a tile grid with its cell (0, 0) at screen (ox, oy); wrap repeats it. */
    private void drawTiles(Graphics g, byte[] grid, int stride, int c0, int r0, int c1, int r1, int ox, int oy,
            boolean wrap) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // One extra column each side covers tiles cut by the clip and the truncation of negative
        // offsets.
        int from = (clipX - ox) / 24 - 1;
        int to = (clipX + clipW - ox) / 24 + 1;
        // Rows are not wrapped; the loop stays within [r0, r1).
        for (int r = Math.max(r0, (clipY - oy) / 24 - 1); r < r1 && r <= (clipY + clipH - oy) / 24; r++) {
            for (int k = from; k <= to; k++) {
                int c = k;
                if (wrap) {
                    // Positive modulo: with c0 = 0, c1 = 10 and k = -3 the column is 7.
                    c = c0 + ((k - c0) % (c1 - c0) + (c1 - c0)) % (c1 - c0);
                } else if (k < c0 || k >= c1) {
                    continue;
                }
                int type = grid[r * stride + c];
                int x = ox + k * 24;
                int y = oy + r * 24;
                int colour = typeColours[type];
                g.setColor(colour);
                switch (typeShapes[type]) {
                    case 1:
                        g.fillRect(x, y, 24, 24);
                        // Halves each channel for the border: 0xFF8040 gives 0x7F4020.
                        g.setColor(colour >> 1 & 0x7f7f7f);
                        g.drawRect(x, y, 23, 23);
                        break;
                    case 2:
                        // Shape 2 is a triangle with its right angle at the bottom left; shape 3
                        // is its mirror image.
                        g.fillTriangle(x, y, x, y + 24, x + 24, y + 24);
                        break;
                    case 3:
                        g.fillTriangle(x + 24, y, x + 24, y + 24, x, y + 24);
                        break;
                    case 4:
                        g.fillRect(x + 4, y, 2, 24);
                        g.fillRect(x + 18, y, 2, 24);
                        // Rungs at 3, 10 and 17 px.
                        for (int rung = 3; rung < 24; rung += 7) {
                            g.fillRect(x + 4, y + rung, 16, 2);
                        }
                        break;
                    case 5:
                        g.fillRect(x + 3, y, 18, 24);
                        g.setColor(0);
                        g.fillRect(x + 15, y + 11, 3, 3);
                        break;
                    default:
                        // Shapeless tiles show only in debug mode, and only when they have flags
                        // or marks. Marks are read for the level grid alone (wrap false).
                        if (debugMode && (typeFlags[type] | (wrap ? 0 : tileMarks[r * stride + c])) != 0) {
                            g.setColor(0xff00ff);
                            g.drawRect(x + 2, y + 2, 19, 19);
                        }
                        break;
                }
            }
        }
    }

    /** Phase 1 plays (the left soft key opens the in-game menu), phase 4 shows the fail message. */
    public void setPhase(int phase) {
        playPhase = phase;
        if (phase == 4) {
            rightLabel = getLabelStart();
            leftLabel = getLabelQuit();
        } else {
            rightLabel = null;
            leftLabel = getLabelMenu();
        }
        setRedraw(true);
        refreshView();
    }

    /** Reads /level<level>.bin and starts the player in room stage. */
    public void loadLevel(int level, int stage) {
        DataInputStream in = BitmapFont.openStream(new StringBuffer("/level").append(level).append(".bin").toString());
        try {
            // Level file: width and height bytes (at most 255 tiles each) and an int sky colour.
            // Then a type count, with a short of flags, an int colour and a byte shape per type.
            // Then width * height tile bytes.
            levelWidth = in.readUnsignedByte();
            levelHeight = in.readUnsignedByte();
            skyColour = in.readInt();
            int types = in.readUnsignedByte();
            typeFlags = new int[types];
            typeColours = new int[types];
            typeShapes = new byte[types];
            for (int t = 0; t < types; t++) {
                typeFlags[t] = in.readShort();
                typeColours[t] = in.readInt();
                typeShapes[t] = in.readByte();
            }
            // Marks get a fresh array of the same size for every load, so old marks go with the
            // old level.
            tiles = new byte[levelWidth * levelHeight];
            in.readFully(tiles);
            tileMarks = new byte[tiles.length];
            roomCount = in.readUnsignedByte();
            roomX = new int[roomCount];
            roomY = new int[roomCount];
            roomW = new int[roomCount];
            roomH = new int[roomCount];
            roomStartCol = new int[roomCount];
            roomStartRow = new int[roomCount];
            roomLayerStart = new int[roomCount];
            roomLayerCount = new int[roomCount];
            roomFixedLayer = new int[roomCount];
            Vector layers = new Vector();
            for (int r = 0; r < roomCount; r++) {
                roomX[r] = in.readUnsignedByte();
                roomY[r] = in.readUnsignedByte();
                roomW[r] = in.readUnsignedByte();
                roomH[r] = in.readUnsignedByte();
                roomStartCol[r] = in.readUnsignedByte();
                roomStartRow[r] = in.readUnsignedByte();
                // layers holds pairs (int[8], grid), so layer l sits at l << 1 and l << 1 + 1.
                roomLayerStart[r] = layers.size() >> 1;
                roomLayerCount[r] = in.readUnsignedByte();
                roomFixedLayer[r] = in.readUnsignedByte();
                for (int n = 0; n < roomLayerCount[r]; n++) {
                    int[] layer = new int[8];
                    for (int k = 0; k < 2; k++) {
                        layer[k] = in.readShort();
                    }
                    layer[2] = in.readUnsignedByte();
                    layer[3] = in.readUnsignedByte();
                    layer[4] = in.readShort();
                    layer[5] = in.readShort();
                    byte[] grid = null;
                    // The fixed layer has no grid of its own; it draws the level tiles, and its
                    // width and height stay 0.
                    if (n != roomFixedLayer[r]) {
                        layer[6] = in.readUnsignedByte();
                        layer[7] = in.readUnsignedByte();
                        grid = new byte[layer[6] * layer[7]];
                        in.readFully(grid);
                    }
                    layers.addElement(layer);
                    layers.addElement(grid);
                }
            }
            int count = layers.size() >> 1;
            layerX = new int[count];
            layerY = new int[count];
            layerBaseX = new int[count];
            layerBaseY = new int[count];
            layerSpeedX = new int[count];
            layerSpeedY = new int[count];
            layerScrollModeX = new int[count];
            layerScrollModeY = new int[count];
            layerW = new int[count];
            layerH = new int[count];
            layerTiles = new byte[count][];
            for (int l = 0; l < count; l++) {
                int[] layer = (int[]) layers.elementAt(l << 1);
                layerSpeedX[l] = layer[0];
                layerSpeedY[l] = layer[1];
                layerScrollModeX[l] = layer[2];
                layerScrollModeY[l] = layer[3];
                layerBaseX[l] = layer[4];
                layerBaseY[l] = layer[5];
                layerX[l] = layer[4];
                layerY[l] = layer[5];
                layerW[l] = layer[6];
                layerH[l] = layer[7];
                layerTiles[l] = (byte[]) layers.elementAt((l << 1) + 1);
            }
            // A stage past the last room starts in room 0.
            currentRoom = stage < roomCount ? stage : 0;
            currentStage = currentRoom;
            // Entities and then triggers follow in the same stream; readTriggers needs entityMover
            // from readEntities.
            readEntities(in);
            readTriggers(in);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(new StringBuffer("/level").append(level).append(".bin: ").append(e).toString());
        }
        // The HUD is loaded once and kept across levels (unloadLevel does not drop it). The
        // effects are read again for each level.
        if (hudSprite == null) {
            hudSprite = BitmapFont.loadAnimation("/hud.uspac", "/hud.png", null);
        }
        effectData = BitmapFont.loadAnimation("/effects.uspac", "/effects.png", null);
        effectSprite = new BitmapFont(effectData, 0, true);
        for (int i = 0; i < effectKind.length; i++) {
            effectKind[i] = -1;
        }
        // Every load, a restart included, refills power and ends slow time.
        power = MAX_POWER;
        powerDrain = false;
        slowTime = false;
        slowMotion = false;
        exitRequest = 0;
        zoneType = 0;
        autoWalk = false;
        autoWalkLeft = false;
        autoControl = false;
        inputLocked = false;
        // The player is placed first because the camera centres on the player.
        placePlayer();
        placeCamera();
    }

    /** The player stands at the current room's start, facing right. */
    private void placePlayer() {
        if (playerX == null) {
            playerX = new int[6];
            playerY = new int[6];
        }
        int col = roomStartCol[currentRoom];
        int row = roomStartRow[currentRoom];
        standing = true;
        // Centred in the start column, (40960 - 24576) / 2 = 8192 units in. The bottom is on the
        // last unit of the start row.
        setBox(playerX, playerY, col * TILE_UNITS + (TILE_UNITS - PLAYER_W >> 1), (row + 1) * TILE_UNITS - PLAYER_H, PLAYER_W, PLAYER_H);
        playerCenterX = playerX[0] + (PLAYER_W >> 1);
        playerCenterY = playerY[0] + (PLAYER_H >> 1);
        facingLeft = false;
        stopPlayer();
        dropping = false;
        climbingUp = false;
        wantStand = false;
        fallDistance = 0;
        idleTime = 0;
        // Fresh contacts, so nothing from the last room carries over.
        contacts = new boolean[16];
        setPlayerState(0);
        // previous 0 never equals a flag, so the sprite is always made anew.
        setPlayerAnim(1, 0, false, false);
    }

    /** The camera on the player, its bounds the current room, the view open. */
    private void placeCamera() {
        int room = currentRoom;
        int left = roomX[room] * TILE_UNITS;
        int top = roomY[room] * TILE_UNITS;
        int right = (roomX[room] + roomW[room]) * TILE_UNITS;
        int bottom = (roomY[room] + roomH[room]) * TILE_UNITS;
        // Camera bounds keep the view inside the room. For odd widths the halves differ: width 175
        // gives 87 px on the left and 88 px on the right.
        int halfW = toUnits(width >> 1);
        int halfH = toUnits(playfieldHeight() >> 1);
        cameraMinX[0] = left + halfW;
        cameraMaxX[0] = right - toUnits(width - (width >> 1));
        // In a room narrower than the screen the camera is held at the room's centre.
        if (cameraMinX[0] > cameraMaxX[0]) {
            cameraMinX[0] = cameraMaxX[0] = left + right >> 1;
        }
        cameraMinY[0] = top + halfH;
        cameraMaxY[0] = bottom - toUnits(playfieldHeight() - (playfieldHeight() >> 1));
        if (cameraMinY[0] > cameraMaxY[0]) {
            cameraMinY[0] = cameraMaxY[0] = top + bottom >> 1;
        }
        cameraModes[0] = 0;
        cameraVelX[0] = 0;
        cameraVelY[0] = 0;
        cameraX[0] = playerCenterX;
        cameraY[0] = playerCenterY;
        clampCamera();
        viewWidths[0] = width;
        viewHeights[0] = playfieldHeight();
        offsetX[0] = 0;
        offsetY[0] = 0;
        // The view's world pixel edges, from the clamped centre.
        viewLeft[0] = toPixels(cameraX[0]) - (width >> 1);
        viewTop[0] = toPixels(cameraY[0]) - (playfieldHeight() >> 1);
        scrollLeft[0] = viewLeft[0];
        scrollTop[0] = viewTop[0];
        setRedraw(true);
        refreshView();
    }

    /** Drops the level: its entities, triggers, layers, rooms, sprites, tiles and camera. */
    public void unloadLevel() {
        freeEntities();
        freeTriggers();
        freeLayers();
        freeRooms();
        freeSprites();
        freeTiles();
        freeCamera();
        effectData = null;
        effectSprite = null;
        playerSprite = null;
        playerAnim = null;
        // With the player arrays gone, placePlayer makes new ones.
        playerX = null;
        playerY = null;
    }

    /** The level again from the start of the current room, with full health (in-game menu, fail message). */
    public void restartLevel() {
        int room = currentRoom;
        // Entities and triggers are dropped before loadLevel reads them again, from the same room.
        freeEntities();
        freeTriggers();
        loadLevel(currentLevel, room);
        // Health is set after loadLevel; loadLevel itself leaves it alone.
        setHealth(100);
        regenTimer = 0;
        setPhase(1);
    }

    /** Play (re)starts (state 9 entered): keys held before do not act, everything is drawn again. */
    public void resumePlay() {
        upHeld = downHeld = leftHeld = rightHeld = fireHeld = actionHeld = false;
        moveUp = moveDown = moveLeft = moveRight = moveFire = false;
        // A key held across the pause cannot count as a fresh press and toggle slow time.
        actionWasHeld = true;
        runHoldTime = 0;
        setRedraw(true);
        refreshView();
    }

    public void freeRooms() {
        roomX = roomY = roomW = roomH = roomStartCol = roomStartRow = null;
        roomLayerStart = roomLayerCount = roomFixedLayer = null;
        roomEntityStart = roomActorCount = roomSlotStart = roomSlotCount = null;
        roomCount = 0;
    }

    public void freeLayers() {
        layerX = layerY = layerBaseX = layerBaseY = layerSpeedX = layerSpeedY = null;
        layerScrollModeX = layerScrollModeY = layerW = layerH = null;
        layerTiles = null;
    }

    public void freeTiles() {
        tiles = null;
        tileMarks = null;
        typeFlags = typeColours = null;
        typeShapes = null;
    }

    public void freeCamera() {
        cameraModes = cameraX = cameraY = cameraVelX = cameraVelY = null;
        viewLeft = viewTop = scrollLeft = scrollTop = viewWidths = viewHeights = offsetX = offsetY = null;
        cameraMinX = cameraMinY = cameraMaxX = cameraMaxY = cameraTargetX = cameraTargetY = null;
        cameraSettled = null;
    }

    // ===================== entities, projectiles and triggers
    // Entities: x/y = top-left of the box in world units (a tile is 40960). Flags: 1 faces left, 2 present,
    // 4 activated (awake enemy, switched object, arrived mover), 8 solid, 0x10 can be hit, 0x40 can be hurt by
    // an explosion. A spawn slot is free when flag 4 is clear and x = y = 0. States: 0 idle, 1 walking,
    // 2 attacking, 3 hurt, 4 lift ready at its start, 5 riding, 6 dead / solved, 7 moved by a mover,
    // 8 shooting, 10 lift switched on (kinds 118/120), 22 lift ready at its end.
    public byte[] entityKinds;
    public byte[] entityFlags;
    public int[] entityXs;
    public int[] entityYs;
    public int[] entityOwners;
    public BitmapFont[] entitySprites;
    public BitmapFont[] spriteData;
    public BitmapFont effectSprite;
    public boolean[] moverActive;
    public boolean[] moverLeft;
    public int[] moverTargetX, moverTargetY, moverSpeed;
    public int[] projectileState = new int[10];
    public int[] projectileTime = new int[10];
    public int[] projectileDuration = new int[10];
    public int[] projectileStartX = new int[10];
    public int[] projectileStartY = new int[10];
    public int[] projectileEndX = new int[10];
    public int[] projectileEndY = new int[10];
    public int[] projectileX = new int[10];
    public int[] projectileY = new int[10];
    public byte[] triggerData;
    public int triggerOffset = -1;
    public int triggerType = -1;
    public int prevTrigger = -1;
    public int triggerTimer, promptTimer, zoneType, lastCenterX, lastCenterY;
    public boolean triggerActive, waitAtTrigger;
    public int[] scriptTargets, scriptModes, scriptValues;

    /** Tallies of the level for the end-of-level page (computeTallies): enemies killed, combos finished (two
     *  or more blows in a row on one enemy), puzzles solved (crystals broken, targets lit, rooms cleared by 91). */
    public int kills, combos, solved;

    /** Size of a trigger record in triggerData (bytes: type, column, row, room, then words little-endian). */
    static final int TRIGGER_SIZE = 17;

    private int entityCount;
    private int[] entityStates, entityHealth, entityTimers, entityHomeX, entityRange, entityMover, entityRoom;
    private int[] spriteSets;
    private int comboTarget = -1, comboHits;
    private boolean altMusic;
    private int hintKey = -1, hintLine;
    private long hintUntil;
    private int liftTarget, liftEndState;

    public int[] getSpriteSet() {
        return spriteSets;
    }

    public int entityX(int e) {
        return entityXs[e];
    }

    public int entityY(int e) {
        return entityYs[e];
    }

    public int entityWidth(int e) {
        return kindSize(entityKinds[e], true);
    }

    public int entityHeight(int e) {
        return kindSize(entityKinds[e], false);
    }

    /** Box size of a kind in world units (24 px = one tile). */
    private static int kindSize(int kind, boolean width) {
        int w;
        int h;
        switch (kind) {
            case 3:
            case 118:
            case 120:
                w = 4; h = 4; break;          // the lift's rope: the player centres on it
            case 18:
                w = 20; h = 12; break;        // rat
            case 19:
                w = 16; h = 16; break;        // crawler
            case 20:
                w = 24; h = 20; break;        // armoured beetle
            case 61:
                w = 18; h = 26; break;        // shield guard
            case 90:
                w = 20; h = 20; break;        // turret
            case 33:
                w = 12; h = 12; break;        // target switch
            case 35:
                w = 16; h = 20; break;        // bomb barrel
            case 116:
                w = 16; h = 24; break;        // crystal
            case 56:
                w = 24; h = 26; break;        // door the spawner opens
            default:
                w = 15; h = 26; break;        // guard 60, gunner 91, prisoner 52
        }
        // Pixels to units: 15 px is 25600 units and 26 px is 44373.
        return (width ? w : h) * TILE_UNITS / 24;
    }

    public int entityState(int e) {
        return entityStates[e];
    }

    public int entityType(int e) {
        switch (entityKinds[e]) {
            case 90:
            case 91:
                return 9;     // shooters: their own shots pass them, kicks only glance off
            case 20:
                return 28;    // armoured: no kicks; stomp, slide, shots, explosions
            case 61:
                return 29;    // shielded: the same
            default:
                return entityKinds[e];
        }
    }

    private static boolean isEnemy(int kind) {
        return kind >= 18 && kind <= 20 || kind == 60 || kind == 61 || kind == 90 || kind == 91;
    }

    /** The first present entity of the active room from index start on (actors, then spawn slots) whose flags
     *  share a bit with mask and whose box overlaps x, y, w, h; -1 if none. */
    public int findEntity(int mask, int x, int y, int w, int h, int exclude, int start) {
        if (entityKinds == null) {
            return -1;
        }
        int room = activeRoom();
        int first = roomEntityStart[room];
        // Actors and spawn slots of the active room only. start lets a caller go on after a hit by
        // passing e + 1.
        int end = first + roomActorCount[room] + roomSlotCount[room];
        for (int e = Math.max(first, start); e < end; e++) {
            if (e != exclude && (entityFlags[e] & 2) != 0 && (entityFlags[e] & mask) != 0
                    && MenuCanvas.rectsOverlap(x, y, x + w, y + h, entityXs[e], entityYs[e],
                    entityXs[e] + entityWidth(e), entityYs[e] + entityHeight(e))) {
                return e;
            }
        }
        return -1;
    }

    /** A solid entity of the active room in the box (the player's moveBox stops at it); -1 if none. */
    public int blockingEntity(int x, int y, int w, int h) {
        return findEntity(8, x, y, w, h, -1, 0);
    }

    public boolean isEntityActive(int e) {
        return (entityFlags[e] & 2) != 0;
    }

    public void updateEntity(int dt, int e, int order) {
        if (!isEntityActive(e)) {
            return;
        }
        int kind = entityKinds[e];
        // Spawn slots start with room -1, and freeSlot sets it back, so a present slot with room
        // -1 was filled this tick.
        if (entityRoom[e] < 0) {
            // spawned this tick: settle its feet on the floor its source stands on
            int owner = entityOwners[e];
            entityRoom[e] = activeRoom();
            entityHomeX[e] = entityXs[e];
            entityRange[e] = 4 * TILE_UNITS;
            entityHealth[e] = kindHealth(kind);
            entityStates[e] = 1;
            entityFlags[e] |= 4;
            if (owner >= 0) {
                // Its bottom is put level with its owner's bottom.
                entityYs[e] = entityYs[owner] + entityHeight(owner) - entityHeight(e);
            }
        }
        hitByEffects(e);
        int mover = entityMover[e];
        // A mover that is running takes over the entity this tick.
        if (mover >= 0 && moverActive[mover]) {
            moveTowards(dt, e, mover);
            return;
        }
        // Timers keep counting down below 0; the checks below use <= 0.
        entityTimers[e] -= dt;
        int state = entityStates[e];
        if (kind == 35) {
            // the barrel's explosion ended (GameScreen marks the finished animation with 24)
            if (entitySprites[e] != null && entitySprites[e].animId == 24) {
                entityFlags[e] &= ~2;
                freeSlot(e);
            }
            return;
        }
        if (state == 6) {
            if (entityTimers[e] <= 0 && isEnemy(kind)) {
                // the body vanishes once its dying animation has played
                entityFlags[e] &= ~2;
                freeSlot(e);
            }
            return;
        }
        if (!isEnemy(kind)) {
            return;
        }
        int w = entityWidth(e);
        int h = entityHeight(e);
        int dx = playerCenterX - (entityXs[e] + (w >> 1));
        int dy = playerCenterY - (entityYs[e] + (h >> 1));
        boolean playerAlive = getHealth() > 0;
        if ((entityFlags[e] & 4) == 0) {
            // An asleep enemy wakes with the player's centre within 5 tiles across and 2 tiles up
            // or down.
            if (Math.abs(dx) < 5 * TILE_UNITS && Math.abs(dy) < 2 * TILE_UNITS) {
                activateEntity(e);
            }
            return;
        }
        switch (state) {
            case 2:
                // a guard's blow lands at the end of its swing if the player is still in reach
                if (entityTimers[e] <= 0) {
                    // The swing hurts for 10, but only if the player is within a tile on both axes
                    // when its 600 ms end.
                    if (playerAlive && Math.abs(dx) < TILE_UNITS && Math.abs(dy) < TILE_UNITS) {
                        setHealth(getHealth() - 10);
                    }
                    setEntityState(e, 1, 0);
                }
                return;
            case 3:
                if (entityTimers[e] <= 0) {
                    setEntityState(e, 1, 0);
                }
                return;
            case 8:
                // after a shot the shooter reloads
                if (entityTimers[e] <= 0) {
                    // Firing needs the timer at 0 or less, so shots come at least 400 + 1400 =
                    // 1800 ms apart.
                    setEntityState(e, 1, 1400);
                }
                return;
            default:
                break;
        }
        if (kind == 90 || kind == 91) {
            // Shooting range: 5 tiles across and 3 tiles up or down.
            if (playerAlive && entityTimers[e] <= 0 && Math.abs(dx) < 5 * TILE_UNITS
                    && Math.abs(dy) < 3 * TILE_UNITS) {
                fireProjectile(e);
                setEntityState(e, 8, 400);
                return;
            }
            // The turret never walks.
            if (kind == 90) {
                return;
            }
        }
        // Melee reach is under one tile on both axes.
        if ((kind == 60 || kind == 61) && playerAlive && Math.abs(dx) < TILE_UNITS && Math.abs(dy) < TILE_UNITS) {
            setFacing(e, dx < 0);
            setEntityState(e, 2, 600);
            return;
        }
        // walk: chase a player in sight (guards and gunners), else patrol around home
        boolean left = (entityFlags[e] & 1) != 0;
        // Only kinds from 60 up chase; by here that leaves the guards and the gunner.
        if (kind >= 60 && playerAlive && Math.abs(dx) < 5 * TILE_UNITS && Math.abs(dy) < 2 * TILE_UNITS) {
            left = dx < 0;
        }
        // Units a second: rat 1.5 tiles, crawler 1, armoured kinds 0.7, others 1.2. At dt 50 the
        // last moves 49152 * 50 / 1000 = 2457 units.
        int speed = kind == 18 ? 61440 : kind == 20 || kind == 61 ? 28672 : kind == 19 ? 40960 : 49152;
        int x = entityXs[e] + (left ? -1 : 1) * (speed * dt / 1000);
        int min = entityHomeX[e] - entityRange[e];
        int max = entityHomeX[e] + entityRange[e];
        // The patrol is clamped to home ± range, turning at either end.
        if (x < min) {
            x = min;
            left = false;
        } else if (x > max) {
            x = max;
            left = true;
        }
        // a solid one stops at the player instead of walking into him
        int py = playerY[0];
        // A solid entity keeps its old x when the new one would overlap the player's box.
        if ((entityFlags[e] & 8) == 0 || !MenuCanvas.rectsOverlap(playerX[0], py, playerX[0] + PLAYER_W, py + PLAYER_H,
                x, entityYs[e], x + w, entityYs[e] + h)) {
            entityXs[e] = x;
        }
        x = entityXs[e];
        setFacing(e, left);
        // walkers bite on contact
        if (kind <= 20 && playerAlive && entityTimers[e] <= 0 && MenuCanvas.rectsOverlap(playerX[0], py,
                playerX[0] + PLAYER_W, py + PLAYER_H, x - 4096, entityYs[e], x + w + 4096, entityYs[e] + h)) {
            // Walkers (kinds up to 20) bite within 4096 units (0.1 tile) of their box, for 10, at
            // most once a second.
            setHealth(getHealth() - 10);
            entityTimers[e] = 1000;
        }
    }

    private static int kindHealth(int kind) {
        switch (kind) {
            case 18:
            case 19:
                return 1;
            case 60:
            case 91:
                return 3;
            case 20:
            case 61:
                return 4;
            case 90:
                return 5;
            default:
                return 1;
        }
    }

    private void setFacing(int e, boolean left) {
        if (left) {
            entityFlags[e] |= 1;
        } else {
            entityFlags[e] &= ~1;
        }
    }

    /** Sets a state, its timer and the matching animation of the entity's sprite. */
    private void setEntityState(int e, int state, int ms) {
        entityStates[e] = state;
        entityTimers[e] = ms;
        BitmapFont sprite = entitySprites[e];
        int anim = stateAnim(entityKinds[e], state);
        if (entityOwners[e] >= 0 && isEnemy(entityKinds[e])) {
            anim %= 6;      // a spawned creature keeps group 0, as the spawner gave it
        }
        // A new instance is made only when the animation changes. Death (6) plays once; the rest
        // loop.
        if (sprite != null && anim >= 0 && sprite.animIndex != anim) {
            entitySprites[e] = new BitmapFont(sprite.animData, anim, state != 6);
        }
    }

    /** Animation of a kind in a state. Creatures (sprite set role 1): 6 animations per kind, in the order
     *  idle, walk, attack, hurt, die, shoot; group 0 is the spawned creature. Objects (role 0): two
     *  animations per kind: at rest, then on, moving or broken. */
    private static int stateAnim(int kind, int state) {
        if (isEnemy(kind)) {
            int group;
            switch (kind) {
                case 18: group = 1; break;
                case 19: group = 2; break;
                case 20: group = 3; break;
                case 60: group = 4; break;
                case 61: group = 5; break;
                case 90: group = 6; break;
                default: group = 7; break;
            }
            int anim;
            switch (state) {
                case 0: anim = 0; break;
                case 2: anim = 2; break;
                case 3: anim = 3; break;
                case 6: anim = 4; break;
                case 8: anim = 5; break;
                default: anim = 1; break;
            }
            // Group * 6 + state index: guard 60 attacking is 4 * 6 + 2 = 26.
            return group * 6 + anim;
        }
        boolean on = state == 5 || state == 6 || state == 7 || state == 10;
        switch (kind) {
            case 3: return state == 5 ? 1 : 0;
            case 118: return on ? 3 : 2;
            case 120: return on ? 5 : 4;
            case 33: return on ? 7 : 6;
            case 35: return state == 6 ? 9 : 8;
            case 116: return state == 6 ? 11 : 10;
            case 52: return on ? 13 : 12;
            case 56: return on ? 15 : 14;
            default: return -1;
        }
    }

    /** Frees a spawn slot once its entity is gone, so the spawner can use it again. */
    private void freeSlot(int e) {
        int room = entityRoom[e];
        // Only spawn slots of the entity's room are freed; actors just stay absent.
        if (room >= 0 && e >= roomSlotStart[room] && e < roomSlotStart[room] + roomSlotCount[room]) {
            // x = y = 0 with flag 4 clear is what marks the slot free for the spawner.
            entityXs[e] = 0;
            entityYs[e] = 0;
            entityFlags[e] = 0;
            entityStates[e] = 0;
            entitySprites[e] = null;
            entityRoom[e] = -1;
        }
    }

    /** Shoots from the entity's middle at the player; the shot flies 8 tiles in 1.4 s unless it hits. */
    private void fireProjectile(int e) {
        // Only ten shots fly at once. With none free, nothing is fired, but the caller still
        // enters state 8.
        for (int p = 0; p < 10; p++) {
            if (projectileState[p] == 0) {
                int sx = entityXs[e] + (entityWidth(e) >> 1);
                // Fired from a third of the way down the body.
                int sy = entityYs[e] + entityHeight(e) / 3;
                int dx = playerCenterX - sx;
                int dy = playerCenterY - sy;
                int ax = Math.abs(dx);
                int ay = Math.abs(dy);
                // Approximates the distance as max + min / 2. The + 1 keeps a player at the muzzle
                // from dividing by 0.
                int dist = Math.max(ax, ay) + (Math.min(ax, ay) >> 1) + 1;
                int range = 8 * TILE_UNITS;
                projectileStartX[p] = sx;
                projectileStartY[p] = sy;
                projectileX[p] = sx;
                projectileY[p] = sy;
                // Done in long because dx * range overflows int. With dx 30000 and dy 40000, dist
                // is 55001 and the end is 178731 across and 238308 down, roughly 7.3 tiles of the
                // 8.
                projectileEndX[p] = sx + (int) ((long) dx * range / dist);
                projectileEndY[p] = sy + (int) ((long) dy * range / dist);
                projectileTime[p] = 0;
                projectileDuration[p] = 1400;
                projectileState[p] = 1;
                setFacing(e, dx < 0);
                return;
            }
        }
    }

    /** Hurts an entity; true when the blow kills an enemy. */
    public boolean damageEntity(int e, int amount, boolean knock, boolean right) {
        // A negative index, an absent entity or a dead one takes no damage.
        if (e < 0 || !isEntityActive(e) || entityStates[e] == 6) {
            return false;
        }
        int kind = entityKinds[e];
        switch (kind) {
            case 35:
                explode(e);
                return false;
            case 116:
                // the crystal shatters
                entityFlags[e] &= ~(8 | 0x10 | 0x40);
                setEntityState(e, 6, 0);
                solved++;
                return false;
            case 33:
                activateEntity(e);
                return false;
            default:
                break;
        }
        if (!isEnemy(kind)) {
            return false;
        }
        // Any damage wakes the enemy.
        entityFlags[e] |= 4;
        entityHealth[e] -= amount;
        if (knock) {
            // Knocked 12288 units (0.3 tile), kept inside its patrol range.
            int x = entityXs[e] + (right ? 12288 : -12288);
            entityXs[e] = Math.max(entityHomeX[e] - entityRange[e], Math.min(entityHomeX[e] + entityRange[e], x));
            setFacing(e, right);
        }
        if (entityHealth[e] <= 0) {
            entityFlags[e] &= ~(8 | 0x10 | 0x40);
            setEntityState(e, 6, 700);
            // A kill ends the combo on that enemy; setComboTarget counts it when two or more blows
            // landed.
            if (comboTarget == e) {
                setComboTarget(-1);
            }
            return true;
        }
        // Hurt for 300 ms, then updateEntity sets it walking.
        setEntityState(e, 3, 300);
        return false;
    }

    /** The player's blow; hits on the same enemy in a row make a combo and hit harder, blows from behind
     *  count double. True when it kills. */
    public boolean kickEntity(int e, boolean fromFront) {
        if (e != comboTarget) {
            comboTarget = e;
            comboHits = 0;
        }
        comboHits++;
        // 1 from the front, 2 from behind, plus 1 from the third blow in a row: a third blow from
        // behind does 3.
        int amount = (fromFront ? 1 : 2) + (comboHits >= 3 ? 1 : 0);
        return damageEntity(e, amount, true, !facingLeft);
    }

    /** A shot (projectile index) or the player landing on it from high (-1) hits the entity. */
    public void hitEntity(int e, int projectile, boolean right) {
        if (e < 0) {
            return;
        }
        int kind = entityKinds[e];
        if (kind == 52) {
            // the prisoner cannot be hurt: he turns towards the shot
            setFacing(e, right);
            return;
        }
        // Landing on it does 3, a shot 1.
        if (damageEntity(e, projectile == -1 ? 3 : 1, true, right)) {
            addKill();
        }
    }

    /** Switches an entity on: wakes an enemy, turns a switch on, frees the prisoner, opens the door,
     *  readies a cage or cart lift, sets a barrel off. */
    public void activateEntity(int e) {
        if (e < 0 || e >= entityCount) {
            return;
        }
        entityFlags[e] |= 4;
        switch (entityKinds[e]) {
            case 33:
                // A switch counts as solved only the first time.
                if (entityStates[e] != 6) {
                    setEntityState(e, 6, 0);
                    solved++;
                }
                break;
            case 35:
                explode(e);
                break;
            case 52:
            case 56:
                setEntityState(e, 6, 0);
                break;
            case 118:
            case 120:
                // A lift is readied only from rest (state 0).
                if (entityStates[e] == 0) {
                    setEntityState(e, 10, 0);
                }
                break;
            default:
                if (isEnemy(entityKinds[e]) && entityStates[e] == 0) {
                    setEntityState(e, 1, 0);
                }
                break;
        }
    }

    private void explode(int e) {
        if (entityStates[e] == 6) {
            return;
        }
        entityFlags[e] &= ~(8 | 0x10 | 0x40);
        entityStates[e] = 6;
        // The explosion uses the object set (role 0) and plays once.
        entitySprites[e] = new BitmapFont(spriteData[spriteSets[0]], stateAnim(35, 6), false);
    }

    public void addKill() {
        kills++;
    }

    /** The enemy the player's blows are on (-1: the combo ends; two or more blows count as a combo). */
    public void setComboTarget(int e) {
        // Changing target counts a combo if the old target took two or more blows.
        if (e != comboTarget && comboHits >= 2) {
            combos++;
        }
        comboTarget = e;
        comboHits = 0;
    }

    public int moverIndex(int e) {
        return entityMover[e];
    }

    public boolean isMoverLeft(int e) {
        return moverLeft[moverIndex(e)];
    }

    /** Sets the entity walking (creatures) or sliding towards its mover target. */
    public void startMover(boolean left, int e, int mover) {
        setFacing(e, left);
        // Flag 4 is cleared while moving; moveTowards sets it again on arrival.
        entityFlags[e] &= ~4;
        setEntityState(e, 7, 0);
    }

    /** One step of a mover: speed in tiles a second towards the target cell; on arrival it is activated. */
    private void moveTowards(int dt, int e, int m) {
        // Tiles a second to units a millisecond, truncated, then times dt: speed 2 at dt 50 is 81
        // * 50 = 4050.
        int step = moverSpeed[m] * TILE_UNITS / 1000 * dt;
        int dx = moverTargetX[m] - entityXs[e];
        // the target tile is the cell the entity is to stand in
        int top = moverTargetY[m] + TILE_UNITS - entityHeight(e);
        int dy = top - entityYs[e];
        entityXs[e] += Math.max(-step, Math.min(step, dx));
        entityYs[e] += Math.max(-step, Math.min(step, dy));
        // Each step is clamped to the distance left, so arrival is an exact match.
        if (entityXs[e] == moverTargetX[m] && entityYs[e] == top) {
            moverActive[m] = false;
            entityHomeX[e] = entityXs[e];
            setEntityState(e, isEnemy(entityKinds[e]) ? 1 : 0, 0);
            entityFlags[e] |= 4;
        }
    }

    public int readTriggerByte(int offset, int index) {
        return triggerData[offset + index] & 0xff;
    }

    /** Little-endian signed word, so byte 7 of a record and word +7 read the same 0/1 flag. */
    public int readTriggerWord(int offset) {
        // Bytes 0x34, 0x12 read 4660. Bytes 0xFF, 0xFF read -1 through the short cast.
        return (short) (triggerData[offset] & 0xff | triggerData[offset + 1] << 8);
    }

    public void writeTriggerWord(int offset, int value) {
        // The low byte goes first, the order readTriggerWord expects.
        triggerData[offset] = (byte) value;
        triggerData[offset + 1] = (byte) (value >> 8);
    }

    /** Offset of the trigger record with this id (word +5), -1 if none. */
    public int findTriggerOffset(int id) {
        if (triggerData != null) {
            // Records are 17 bytes; bytes after the last whole record are not read.
            for (int off = 0; off + TRIGGER_SIZE <= triggerData.length; off += TRIGGER_SIZE) {
                if (readTriggerWord(off + 5) == id) {
                    return off;
                }
            }
        }
        return -1;
    }

    /** Called each play tick: the trigger whose tile (marked with bit 1) holds the player's centre. */
    public void locateTrigger() {
        // While a trigger is active, the one found before is kept.
        if (triggerData == null || triggerActive) {
            return;
        }
        int col = playerCenterX / TILE_UNITS;
        int row = playerCenterY / TILE_UNITS;
        // The bit-1 mark is checked first, so only marked tiles search the records.
        if ((tileMark(col, row) & 1) != 0) {
            int room = activeRoom();
            for (int off = 0; off + TRIGGER_SIZE <= triggerData.length; off += TRIGGER_SIZE) {
                // Column, row and room must all match; marks left from earlier rooms fail on the
                // room.
                if (readTriggerByte(off, 1) == col && readTriggerByte(off, 2) == row && triggerData[off + 3] == room) {
                    triggerOffset = off;
                    prevTrigger = off;
                    triggerType = triggerData[off] & 0xff;
                    return;
                }
            }
        }
        // No trigger under the player clears all three.
        triggerOffset = -1;
        triggerType = -1;
        prevTrigger = -1;
    }

    /** The trigger is done: it stops, input is free, and it is switched off (lifts stay, to ride again).
     *  87 ends the level; 91 (everything of the room solved) lets the player out to the next room. */
    public void finishTrigger() {
        int type = triggerType;
        // Word +7 is cleared to switch the trigger off, except on lifts 13, 15 and 18, which can
        // be ridden again.
        if (triggerOffset != -1 && type != 13 && type != 15 && type != 18) {
            writeTriggerWord(triggerOffset + 7, 0);
        }
        triggerActive = false;
        inputLocked = false;
        triggerOffset = -1;
        triggerType = -1;
        prevTrigger = -1;
        hintLine = 0;
        // 87 ends the level. 91 counts as a puzzle and moves to the next room, with the player
        // placed there.
        if (type == 87) {
            exitRequest = 1;
        } else if (type == 91) {
            solved++;
            changeRoom(true);
        }
    }

    /** Leaves the trigger without using it; it stays armed for the next time the player stands on it. */
    public void cancelTrigger() {
        triggerActive = false;
        inputLocked = false;
        triggerOffset = -1;
        triggerType = -1;
        prevTrigger = -1;
        hintLine = 0;
    }

    /** The ride of a lift trigger (13, 15, 18): once the player stands on the lift (state 6) the lift carries
     *  him the number of tiles in the trigger's word +11 (up for lifts and cages, right for the cart 120; negative
     *  the other way). A hurting ride (18) drops three times as fast and ends with a hard landing. */
    public void updateLift(int dt, boolean hurts) {
        if (triggerOffset == -1 || playerState != 6) {
            return;
        }
        // Word +9 is the lift entity's index; word +11 is the distance in tiles.
        int lift = readTriggerWord(triggerOffset + 9);
        int amount = readTriggerWord(triggerOffset + 11);
        boolean across = entityKinds[lift] == 120;
        // On the first tick of a ride the end state and target are fixed before the lift enters
        // state 5.
        if (entityStates[lift] != 5) {
            int state = entityStates[lift];
            // Switched on (10) stays 10, ready at the start (4) becomes ready at the end (22), and
            // anything else becomes 4.
            liftEndState = state == 10 ? 10 : state == 4 ? 22 : 4;
            // Upward is minus y, so a positive amount lifts.
            liftTarget = across ? entityXs[lift] + amount * TILE_UNITS : entityYs[lift] - amount * TILE_UNITS;
            setEntityState(lift, 5, 0);
        }
        // 2 tiles a second, or 6 for a hurting ride: at dt 50 that is 4050 or 12250 units.
        int step = (hurts ? 3 : 1) * 2 * TILE_UNITS / 1000 * dt;
        int pos = across ? entityXs[lift] : entityYs[lift];
        int move = Math.max(-step, Math.min(step, liftTarget - pos));
        if (across) {
            entityXs[lift] += move;
        } else {
            entityYs[lift] += move;
        }
        // All six player points move with the lift, so he rides it.
        for (int k = 0; k < 6; k++) {
            if (across) {
                playerX[k] += move;
            } else {
                playerY[k] += move;
            }
        }
        playerCenterX = playerX[0] + (PLAYER_W >> 1);
        playerCenterY = playerY[0] + (PLAYER_H >> 1);
        // On arrival the lift takes its end state, the player is back on foot, a hurting ride
        // costs 25, and the trigger finishes.
        if (pos + move == liftTarget) {
            setEntityState(lift, liftEndState, 0);
            setPlayerState(0);
            if (hurts) {
                damagePlayer(1);
            }
            finishTrigger();
        }
    }

    /** A scene: the player stops where he is and the hint waits. */
    public void beginCutscene() {
        moveLeft = false;
        moveRight = false;
        moveUp = false;
        moveDown = false;
        moveFire = false;
        stopPlayer();
        promptTimer = 0;
        hintUntil = 0;
    }

    /** Shows the key to press (2 up, 4 left, 5 fire, 6 right, 8 down) above the player for a moment. */
    public void showHint(int key) {
        hintKey = key;
        // The hint shows for 250 ms; during scene 90 drawEntities renews it each paint.
        hintUntil = System.currentTimeMillis() + 250;
    }

    /** Text (gameText id) shown with the next hints. */
    public void setHintLine(int arg) {
        hintLine = arg;
    }

    /** How long trigger 90's scene waits before it prompts for its key. */
    public int getPromptDelay() {
        return 1500;
    }

    public boolean isAltMusic() {
        return altMusic;
    }

    public void setAltMusic(boolean on) {
        altMusic = on;
    }

    /** Reads the entity section of a level file and loads its sprite sets. */
    public void readEntities(DataInputStream in) {
        try {
            readEntitySection(in);
        } catch (IOException ex) {
            throw new RuntimeException(new StringBuffer("entity section: ").append(ex).toString());
        }
    }

    private void readEntitySection(DataInputStream in) throws IOException {
        // Sprite sets: a count byte, then a UTF name per set, read as name.uspac and name.png.
        int sets = in.readUnsignedByte();
        spriteData = new BitmapFont[sets];
        for (int i = 0; i < sets; i++) {
            String name = in.readUTF();
            spriteData[i] = BitmapFont.loadAnimation(new StringBuffer(name).append(".uspac").toString(),
                    new StringBuffer(name).append(".png").toString(), null);
        }
        // Role to set: role 0 holds objects, shots and the barrel; role 1 holds creatures.
        spriteSets = new int[in.readUnsignedByte()];
        for (int i = 0; i < spriteSets.length; i++) {
            spriteSets[i] = in.readUnsignedByte();
        }
        // This room count belongs to the entity section and is read apart from roomCount.
        int rooms = in.readUnsignedShort();
        roomEntityStart = new int[rooms];
        roomActorCount = new int[rooms];
        roomSlotStart = new int[rooms];
        roomSlotCount = new int[rooms];
        int total = in.readUnsignedShort();
        entityCount = total;
        entityKinds = new byte[total];
        entityFlags = new byte[total];
        entityXs = new int[total];
        entityYs = new int[total];
        entityOwners = new int[total];
        entitySprites = new BitmapFont[total];
        entityStates = new int[total];
        entityHealth = new int[total];
        entityTimers = new int[total];
        entityHomeX = new int[total];
        entityRange = new int[total];
        entityMover = new int[total];
        entityRoom = new int[total];
        // Tallies, the combo and the hint start again with every level read, restarts included.
        kills = 0;
        combos = 0;
        solved = 0;
        comboTarget = -1;
        comboHits = 0;
        altMusic = false;
        hintKey = -1;
        hintLine = 0;
        for (int p = 0; p < 10; p++) {
            projectileState[p] = 0;
        }
        int e = 0;
        for (int r = 0; r < rooms; r++) {
            int actors = in.readUnsignedByte();
            int slots = in.readUnsignedByte();
            roomEntityStart[r] = e;
            roomActorCount[r] = actors;
            roomSlotStart[r] = e + actors;
            roomSlotCount[r] = slots;
            for (int i = 0; i < actors; i++, e++) {
                // Actor record: kind, flags and state bytes, x and y ints, owner short, then range
                // in tiles.
                int kind = in.readUnsignedByte();
                entityKinds[e] = (byte) kind;
                entityFlags[e] = in.readByte();
                entityStates[e] = in.readUnsignedByte();
                entityXs[e] = in.readInt();
                entityYs[e] = in.readInt();
                entityOwners[e] = in.readShort();
                entityRange[e] = in.readUnsignedByte() * TILE_UNITS;
                entityHomeX[e] = entityXs[e];
                entityHealth[e] = kindHealth(kind);
                entityMover[e] = -1;
                entityRoom[e] = r;
                int anim = stateAnim(kind, entityStates[e]);
                // A barrel gets its sprite only when it explodes; until then drawEntities draws
                // its first frame.
                if (kind != 35 && anim >= 0) {
                    entitySprites[e] = new BitmapFont(spriteData[spriteSets[isEnemy(kind) ? 1 : 0]], anim, true);
                }
            }
            for (int i = 0; i < slots; i++, e++) {
                // Spawn slots start empty: no owner, no mover and room -1.
                entityOwners[e] = -1;
                entityMover[e] = -1;
                entityRoom[e] = -1;
            }
        }
    }

    /** Reads the trigger section: short count, then count records of TRIGGER_SIZE bytes; marks each trigger's
     *  tile with bit 1 and gives every entity a mover slot that a mover trigger (24) names. */
    public void readTriggers(DataInputStream in) {
        try {
            // An unsigned short count, then count records of 17 bytes.
            triggerData = new byte[in.readUnsignedShort() * TRIGGER_SIZE];
            in.readFully(triggerData);
        } catch (IOException ex) {
            throw new RuntimeException(new StringBuffer("trigger section: ").append(ex).toString());
        }
        int movers = 0;
        for (int off = 0; off < triggerData.length; off += TRIGGER_SIZE) {
            if ((triggerData[off] & 0xff) == 24) {
                int e = readTriggerWord(off + 9);
                // An entity named by several mover triggers gets a single mover index.
                if (entityMover[e] < 0) {
                    entityMover[e] = movers++;
                }
            }
        }
        moverActive = new boolean[movers];
        moverLeft = new boolean[movers];
        moverTargetX = new int[movers];
        moverTargetY = new int[movers];
        moverSpeed = new int[movers];
        triggerOffset = -1;
        triggerType = -1;
        prevTrigger = -1;
        triggerActive = false;
        triggerTimer = 0;
        // Marking needs tileMarks, which loadLevel makes before reading this section.
        markTriggers();
    }

    /** Marks the tiles of the active room's triggers (bit 1); again after a room change. */
    public void markTriggers() {
        int room = activeRoom();
        for (int off = 0; off < triggerData.length; off += TRIGGER_SIZE) {
            if (triggerData[off + 3] == room) {
                markTile(readTriggerByte(off, 1), readTriggerByte(off, 2), 1, true);
            }
        }
    }

    /** Entities of the active room, the flying shots, the hint and a scene's bars. */
    public void drawEntities(Graphics g) {
        if (entityKinds == null) {
            return;
        }
        // Turns world pixels into screen pixels within the view.
        int ox = viewX() - viewLeft[0];
        int oy = viewY() - viewTop[0];
        int room = activeRoom();
        int end = roomEntityStart[room] + roomActorCount[room] + roomSlotCount[room];
        for (int e = roomEntityStart[room]; e < end; e++) {
            if (!isEntityActive(e)) {
                continue;
            }
            // drawn at the middle of the box's bottom edge
            int x = toPixels(entityXs[e] + (entityWidth(e) >> 1)) + ox;
            int y = toPixels(entityYs[e] + entityHeight(e)) + oy;
            if (entitySprites[e] != null) {
                drawSprite(g, entitySprites[e], e, x, y);
            } else {
                // an idle barrel: first frame of its animation
                int kind = entityKinds[e];
                BitmapFont set = spriteData[spriteSets[isEnemy(kind) ? 1 : 0]];
                short[] data = set.getData();
                int anim = stateAnim(kind, entityStates[e]);
                int anim0 = anim < 0 ? 0 : anim;
                // The animation's first frame; a kind without an animation uses animation 0.
                set.drawFrame(g, data[BitmapFont.frameTableOffset(data) + (anim0 << 1)], -1, x, y);
            }
        }
        BitmapFont objects = spriteData[spriteSets[0]];
        short[] data = objects.getData();
        // Shots use the first frame of animation 16 of the object set.
        int shotFrame = data[BitmapFont.frameTableOffset(data) + (16 << 1)];
        for (int p = 0; p < 10; p++) {
            if (projectileState[p] == 1) {
                objects.drawFrame(g, shotFrame, -1, toPixels(projectileX[p]) + ox, toPixels(projectileY[p]) + oy);
            }
        }
        // A scene (88 or 90) draws 12 px black bars at the top and bottom of the view.
        boolean scene = triggerActive && (triggerType == 88 || triggerType == 90);
        if (scene) {
            g.setColor(0);
            g.fillRect(viewX(), viewY(), viewWidth(), 12);
            g.fillRect(viewX(), viewY() + viewHeight() - 12, viewWidth(), 12);
            // Scene 90 shows its key (scriptValues[0]) at once, or again after getPromptDelay.
            if (triggerType == 90 && (triggerTimer == 0 || promptTimer >= getPromptDelay())) {
                showHint(scriptValues[0]);
            }
        }
        if (hintKey >= 0 && System.currentTimeMillis() < hintUntil) {
            BitmapFont font = getFont();
            // One digit: key 5 shows '5'.
            char[] key = { (char) ('0' + hintKey) };
            // above the player; in a camera scene (90) at the bottom of the view
            int px = scene && triggerType == 90 ? viewX() + (viewWidth() >> 1) : toPixels(playerCenterX) + ox;
            int py = scene && triggerType == 90 ? viewY() + viewHeight() - 30 - font.getHeight()
                    : toPixels(playerY[0]) + oy - font.getHeight() - 6;
            int bw = font.stringWidth(key, 0, 1) + 8;
            g.setColor(0);
            g.fillRect(px - (bw >> 1), py - 2, bw, font.getHeight() + 4);
            g.setColor(0xFFFFFF);
            g.drawRect(px - (bw >> 1), py - 2, bw - 1, font.getHeight() + 3);
            font.drawChars(g, key, 0, 1, px - (bw >> 1) + 4, py, 20);
            if (hintLine != 0 && gameText != null) {
                char[][] lines = MenuCanvas.wrapText(font, getLine(hintLine, gameText, 2), viewWidth() - 8, null);
                // The hint text sits just above the lower bar, on its own black strip.
                int ty = viewY() + viewHeight() - 12 - lines.length * lineHeight() - 2;
                g.setColor(0);
                g.fillRect(viewX(), ty - 2, viewWidth(), lines.length * lineHeight() + 4);
                drawParagraph(g, font, lines, viewX() + 4, ty, viewWidth() - 8, 0, lines.length, true);
            }
        }
    }

    /** Draws an animation instance's current frame, mirrored when the entity faces left. */
    private void drawSprite(Graphics g, BitmapFont sprite, int e, int x, int y) {
        sprite.animData.drawFrame(g, sprite.currentFrame(), (entityFlags[e] & 1) != 0
                ? Sprite.TRANS_MIRROR : -1, x, y);
    }

    public void freeEntities() {
        entityKinds = null;
        entityFlags = null;
        entityXs = null;
        entityYs = null;
        entityOwners = null;
        entitySprites = null;
        entityStates = null;
        entityHealth = null;
        entityTimers = null;
        entityHomeX = null;
        entityRange = null;
        entityMover = null;
        entityRoom = null;
        moverActive = null;
        moverLeft = null;
        moverTargetX = null;
        moverTargetY = null;
        moverSpeed = null;
        entityCount = 0;
        for (int p = 0; p < 10; p++) {
            projectileState[p] = 0;
        }
    }

    public void freeTriggers() {
        triggerData = null;
        triggerOffset = -1;
        triggerType = -1;
        prevTrigger = -1;
        triggerActive = false;
        waitAtTrigger = false;
        hintKey = -1;
    }

    public void freeSprites() {
        spriteData = null;
        spriteSets = null;
    }


    // ===================== online community screens
    /** Request the busy screen 23 waits for (Messenger.ACCOUNT, SIGN_IN ...; its timeout switches on it). */
    public int pendingRequest;
    /** Screen the error screen 29 leads back to. */
    public int returnScreen;
    /** Selection made on the rating screen 31 (the rating is 10 - ratingValue); 31 opens there again. */
    public int ratingValue;
    /** Community page asked for before the next level: the page of the last score sent, -1 = best scores. */
    public int requestedScreen = -1;

    /** Busy screen timeout (menu ticks count 150 ms each). */
    static final int BUSY_TIMEOUT = 15000;

    /** Lines of the last server answer shown by screens 29, 32, 35, 37, 45. */
    private char[][] answerText;
    /** The last answer not yet applied (-2 = none). */
    private int answerRequest = -2;
    /**
     * Status 0 means success, as applyAnswer and onAnswer read it.
     */
    private int answerStatus;
    private String[] answerLines;

    /** Shows the busy screen 23 (with the Quit key) until an answer, Quit or its timeout. */
    public void showBusy() {
        enterScreen(23);
    }

    /** Waits on the busy screen for the answer to request; the error screen then leads to back. */
    public synchronized void awaitResponse(int request, int back) {
        pendingRequest = request;
        returnScreen = back;
        answerText = null;
        // The busy screen is entered only if it is not already showing.
        if (currentIndex != 23) {
            showBusy();
        }
        // An answer that came before this wait began is applied now; awaitResponse and onAnswer
        // run under one lock.
        if (answerRequest == request) {
            applyAnswer();
        }
    }

    /** The score sent after a level; its answer is the page requested before the next one. */
    public void sendScore(char[] name, int score) {
        messenger.sendScore(new String(name), score, this);
    }

    /** Called by the Messenger (holding this canvas's lock) with a server answer. */
    void onAnswer(int request, int status, String[] lines) {
        if (request == Messenger.SCORE) {
            requestedScreen = status == 0 ? Integer.parseInt(lines[0].trim()) : -1;
            return;
        }
        answerRequest = request;
        answerStatus = status;
        answerLines = lines;
        // The answer is applied now only if the busy screen waits for this request; otherwise it
        // is kept for awaitResponse.
        if (currentIndex == 23 && pendingRequest == request) {
            applyAnswer();
        }
    }

    private void applyAnswer() {
        int request = answerRequest;
        int status = answerStatus;
        String[] lines = answerLines;
        // The answer is used once; -2 marks none left.
        answerRequest = -2;
        answerText = new char[lines.length][];
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            answerText[i] = lines[i].toCharArray();
            joined.append(i == 0 ? "" : "\n").append(lines[i]);
        }
        switch (request) {
            case Messenger.ACCOUNT:
            case Messenger.SIGN_IN:
            case Messenger.SIGN_IN_PASSWORD:
                // A failed account request goes to onResult with its status.
                if (status != 0) {
                    onResult(status);
                    return;
                }
                if (request == Messenger.ACCOUNT) {
                    accountName = lines[0].toCharArray();
                } else {
                    accountName = inputText;
                }
                offline = false;
                saveState(-1);
                if (request == Messenger.ACCOUNT) {
                    enterScreen(24);
                } else {
                    showMessage(joined.toString(), -1);
                }
                return;
            case Messenger.RATING:
                enterScreen(status == 0 ? 32 : 33);
                return;
            case Messenger.LIST:
                enterScreen(status == 0 ? 35 : 34);
                return;
            case Messenger.OFFERS:
                // Failure gives 39, an empty list 38, and offers 37.
                enterScreen(status != 0 ? 39 : lines.length == 0 ? 38 : 37);
                return;
            case Messenger.PAGE:
                // an unanswered earlier page went first (requestScreen); now the one asked for
                if (pendingScreenId != -1) {
                    screenId = pendingScreenId;
                    pendingScreenId = -1;
                    messenger.request(screenId, "", null, this);
                    return;
                }
                screenId = -1;
                enterScreen(status == 0 ? 45 : 44);
                return;
            default:
                return;
        }
    }

    private char[] communityLine(int id, char[] arg) {
        String line = new String(getLine(id, menuText, 1));
        int at = line.indexOf("$0");
        if (arg != null && at != -1) {
            // Only the first "$0" is replaced: "$0 ok" with arg "X" gives "X ok".
            line = new StringBuffer(line).delete(at, at + 2).insert(at, arg).toString();
        }
        return line.toCharArray();
    }

    /** Queues one item per line (the server's answer), or the fallback text when there are none. */
    private void queueLines(int id, char[][] lines, int fallback) {
        // An empty or missing answer shows the fallback line as the only item.
        if (lines == null || lines.length == 0) {
            queueText(id, 0, communityLine(fallback, null), null, -1);
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            queueText(id, i, lines[i], null, -1);
        }
    }

    /** Screens 22..39 and 43..45 of the online community (built for buildMainMenu). */
    public BitmapFont buildCommunityScreen(int id) {
        char[] title = communityLine(41, null);
        switch (id) {
            case 23:
                setupScreen(23, -3, title, -3, -1, null, getLabelQuit());
                queueText(23, 0, communityLine(40, null), null, -4);
                break;
            case 24:
                setupScreen(24, -2, communityLine(42, getAccountName(false)), -1, -3, getLabelOk(), null);
                queueText(24, 0, communityLine(43, null), null, -1);
                queueText(24, 1, communityLine(44, null), null, -1);
                break;
            case 25:
                setupScreen(25, -2, communityLine(45, null), -1, -3, getLabelYes(), null);
                queueText(25, 0, communityLine(46, null), null, -1);
                queueText(25, 1, communityLine(44, null), null, -1);
                break;
            case 26:
            case 27:
                // name (multi-tap, inputText; kept when coming back from 27) or numeric password (typedBuffer)
                if (id == 27) {
                    typedBuffer = new char[0];
                }
                tapKey = -1;
                tapLetter = 0;
                inputComplete = false;
                setupScreen(id, id == 26 ? -4 : -5, communityLine(id == 26 ? 47 : 49, null), -1, -1, getLabelYes(),
                        getLabelBack());
                queueText(id, 0, new char[0], null, -1);
                break;
            case 28:
                setupScreen(28, -3, title, -2, -3, getLabelOk(), null);
                queueText(28, 0, messageText, null, messageTarget);
                break;
            case 29:
                setupScreen(29, -3, communityLine(65, null), -2, -3, getLabelOk(), null);
                queueLines(29, answerText, 50);
                break;
            case 31:
                setupScreen(31, -2, communityLine(51, null), -1, -1, getLabelYes(), getLabelBack());
                // Ratings 10 down to 1 at positions 0..9, so rating = 10 - position: position 3 is
                // 7.
                for (int rating = 10; rating >= 1; rating--) {
                    queueText(31, 10 - rating, Integer.toString(rating).toCharArray(), null, -1);
                }
                break;
            case 32:
            case 33:
            case 34:
            case 38:
            case 39:
                setupScreen(id, -3, title, -2, -3, getLabelOk(), null);
                queueLines(id, id == 32 ? answerText : null, id == 33 ? 52 : id == 34 ? 53 : id == 38 ? 59 : 60);
                break;
            case 35:
                setupScreen(35, -3, communityLine(54, null), -2, 36, getLabelOk(), getLabelBack());
                queueLines(35, answerText, 55);
                break;
            case 36: {
                String operator = getOperatorCommunity();
                setupScreen(36, -2, title, -2, 5, getLabelOk(), getLabelBack());
                queueText(36, 0, communityLine(54, null), null, -1);
                queueText(36, 1, communityLine(56, null), null, -1);
                // getOperatorCommunity must not return null here.
                if (operator.equals("SPR") || operator.equals("NXT")) {
                    queueText(36, 2, communityLine(57, null), null, -1);
                }
                if (operator.equals("SPR") || operator.equals("CNG") || operator.equals("NXT")) {
                    queueText(36, 3, communityLine(58, null), null, -1);
                }
                break;
            }
            case 37:
                setupScreen(37, -3, communityLine(58, null), -2, -3, getLabelOk(), null);
                queueLines(37, answerText, 59);
                break;
            case 43:
                setupScreen(43, -3, title, -1, -1, getLabelOk(), getLabelCancel());
                queueText(43, 0, communityLine(61, null), null, -4);
                break;
            case 44:
            case 45:
                setupScreen(id, -3, communityLine(63, null), -2, -3, getLabelOk(), null);
                queueLines(id, id == 45 ? answerText : null, 62);
                break;
            default:
                return currentScreen;
        }
        BitmapFont built = buildScreen();
        int[] params = (int[]) built.params[0];
        // Only the busy screen times out: 15000 ms is 100 menu ticks.
        params[5] = id == 23 ? BUSY_TIMEOUT : -1;
        params[6] = -1;
        // Entry screens set their soft keys from the text just as typing does.
        if (id == 26 || id == 27) {
            onTextChanged();
        } else if (id == 31) {
            // the rating screen opens at the player's last rating (item values are their positions)
            built.setCursor(ratingValue);
        }
        return built;
    }
}
