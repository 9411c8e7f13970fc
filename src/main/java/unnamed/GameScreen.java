/*
 * Runs a MIDP game as a stack of integer states. setState, pushState and popState change the top
 * entry and call runTransition, which queues numbered loading tasks, opens menu screens or sets up
 * the results page. update works through the task queue for about 100 ms per call, then advances
 * the current state. Loader states wait for computeProgress to report idle, menu states handle
 * list scrolling, keypad text entry, soft keys and screen timers, state 8 reveals end-of-level
 * tallies, and state 9 runs play: projectiles, room entities, level triggers, player movement,
 * background layers and the camera. drawOverlay paints the same state numbers and reads the dirty
 * flags that play code raises, so the HUD is repainted only when it changes. readData/writeData
 * and readState/writeState store progress and settings, and each pair must keep the same field
 * order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Top-level game screen: owns the menu/state machine, loads assets in small
 * steps and drives the gameplay loop of {@link GameEngine}.
 */
public final class GameScreen extends GameEngine {

    // -------------------------------------------------------------------------
    // Loading task queue, worked off a little at a time by update()
    // -------------------------------------------------------------------------
    private int[] taskQueue;
    /**
     * Index in taskQueue of the next task update() will run. The queue is a ring, so this index
     * wraps modulo the array length.
     */
    private int   taskHead;
    /**
     * Number of tasks still waiting. When update() finishes the last one it also sets taskQueue to
     * null, so enqueueTask must see 0 here and allocate a new array before it writes.
     */
    private int   taskCount;
    /**
     * Tasks queued since the queue was last empty; computeProgress compares it with taskCount.
     * enqueueTask zeroes it when it starts from an empty queue. update() zeroes it on the first
     * call that finds no tasks, and only that makes computeProgress report idle.
     */
    private int   taskBudget;

    // -------------------------------------------------------------------------
    // State stack
    // -------------------------------------------------------------------------
    private int[] stateStack = new int[10];
    /**
     * Index of the current entry in stateStack. It starts at 0 with stateStack[0] = 0, which is
     * the logo state that update() handles first. pushState does not check the bound, so at most
     * nine pushed states fit above the base entry, and popState at 0 would index -1.
     */
    private int   stackTop;

    // -------------------------------------------------------------------------
    // Localisation / UI strings
    // -------------------------------------------------------------------------
    private char[][] labelTable;

    /**
     * Main font, created by loading task 9. bottomY, the soft-key bar, the loading caption and all
     * menu and results text use it, so nothing here can draw text before task 9 has run.
     */
    private BitmapFont font;
    /**
     * Second font, built in task 9 from the numbers font file. It is only handed out through
     * getSmallFont.
     */
    private BitmapFont smallFont;
    /**
     * Loaded in state 0 and drawn centred on white while state 1 loads. It is set back to null
     * when state 1 hands over to state 5, or when the splash state 2 ends.
     */
    private Image      logoImage;

    // Soft-key labels taken from labelTable
    private Object labelStart;
    /**
     * Soft-key labels are line arrays from labelTable, stored as Object. onScreenCommand and the
     * soft-key code in update compare them with ==, so the array's identity, not its text, decides
     * which command runs. Task 8 fills several of these fields from the same table line.
     */
    private Object labelBack;
    private Object labelYes;
    private Object labelOk;
    private Object labelCancel;
    private Object labelNext;
    private Object labelMenu;
    private Object labelDelete;
    private Object labelNo;
    private Object labelQuit;

    private char[] moreAboveLabel;   // labelTable line 31
    private char[] moreBelowLabel;   // labelTable line 32
    /**
     * Name that progress is saved under. Task 1 sets it to an empty array. Name entry or the
     * account name replace it, and transition 8 empties it again after the last level. writeData
     * builds a String from it, so it must not be null when progress is saved.
     */
    private char[] saveName;

    // -------------------------------------------------------------------------
    // Runtime state
    // -------------------------------------------------------------------------
    private int splashTimer;

    /** Menu screen to return to after the pause overlay (state 13). */
    private int savedState;

    /**
     * Loaded in task 1 from /splash.png and released when level loading (state 10) starts. In this
     * class only getSplashImage reads it.
     */
    private Image splashImage;
    /**
     * Set when the in-game menu (state 7) is requested while a level is still loading (state 10).
     * Transition 7 then pops straight back to 10. When loading ends, transition 9 clears the flag
     * and pushes 7, so the menu opens as soon as the level is ready.
     */
    private boolean quitPending;

    // -------------------------------------------------------------------------
    // Accessors used by inherited / engine code
    // -------------------------------------------------------------------------
    protected final char[] getMoreAboveLabel() { return moreAboveLabel; }
    /**
     * Returns saveName as it stands, which is null until loading task 1 has run.
     */
    protected final char[] getSaveName()   { return saveName; }
    protected final char[] getMoreBelowLabel() { return moreBelowLabel; }

    /**
     * These accessors return null until the loading task that fills their field has run: task 0
     * for labelTable, task 8 for the labels and scroll markers, task 9 for the fonts, and task 1
     * for the splash image.
     */
    public final char[][] getLabelTable()   { return labelTable; }
    protected final BitmapFont getFont()     { return font; }
    protected final BitmapFont getSmallFont(){ return smallFont; }
    protected final Image getSplashImage()   { return splashImage; }
    protected final Object getLabelMenu()  { return labelMenu; }
    protected final Object getLabelBack()  { return labelBack; }
    protected final Object getLabelDelete(){ return labelDelete; }
    protected final Object getLabelCancel(){ return labelCancel; }
    protected final Object getLabelYes()   { return labelYes; }
    protected final Object getLabelStart() { return labelStart; }
    protected final Object getLabelOk()    { return labelOk; }
    protected final Object getLabelNext()  { return labelNext; }
    protected final Object getLabelNo()    { return labelNo; }
    protected final Object getLabelQuit()  { return labelQuit; }

    /**
     * Replaces the top entry, so the stack depth stays the same. The new state is stored before
     * runTransition runs, so transition code that calls currentState already sees the new value,
     * and a transition can push another state on top of it (transition 9 does this).
     */
    public final void setState(int state) {
        int prev = stateStack[stackTop];
        stateStack[stackTop] = state;
        runTransition(prev, state);
    }

    /**
     * Keeps the current state underneath so popState can return to it. runTransition receives the
     * old top as from and the pushed state as to.
     */
    public final void pushState(int s) {
        int prev = stateStack[stackTop];
        stateStack[++stackTop] = s;
        runTransition(prev, s);
    }

    /**
     * Settings record: the sound flag, then the selected slot. readState reads the same two values
     * in the same order, so the two methods must change together.
     */
    public final void writeState(DataOutputStream out) {
        try {
            out.writeBoolean(soundEnabled);
            out.writeInt(selectedSlot);
        } catch (Throwable t) {
            // rethrow lets a checked IOException leave a method that declares none. The throw
            // keyword here only satisfies Java's flow analysis, because rethrow throws before it
            // could return.
            throw rethrow(t);
        }
    }

    /**
     * Calls setSoundEnabled and selectSlot instead of writing the fields directly, so whatever
     * those setters do also happens when settings are loaded.
     */
    public final void readState(DataInputStream in) {
        try {
            setSoundEnabled(in.readBoolean());
            selectSlot(in.readInt());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Fraction of queued loading work done (fixed point), or -4096 when idle. */
    private int computeProgress() {
        // Example: ten tasks queued (taskBudget 10) with four left (taskCount 4) gives (6 << 12)
        // over (10 << 12). That is the share of work done, 6 of 10, in the 12-bit scale that the
        // loading bar later multiplies by.
        int result;

        if (this.taskBudget != 0) {
            result = BitmapFont.div((this.taskBudget - this.taskCount) << 12, this.taskBudget << 12);
        } else {
            // -4096 is the idle signal that every loading state polls for before it moves on.
            // drawOverlay also hides the progress bar when it sees this value.
            result = -4096;
        }

        return result;
    }

    /**
     * Java evaluates arguments left to right, so from is the state being popped and to is the
     * state beneath it after the decrement; the method then returns that new top. Callers must
     * have pushed first, because at stackTop 0 the index becomes -1.
     */
    public final int popState() {
        runTransition(stateStack[stackTop], stateStack[--stackTop]);
        return stateStack[stackTop];
    }

    public final int currentState() {
        return stateStack[stackTop];
    }

    /**
     * Top y of the soft-key row, one font height plus one pixel above the bottom edge. Example: a
     * height of 320 and a 12-pixel font give 307. loadScreen and the power bar use the same row.
     */
    public final int bottomY() {
        return height - this.font.getHeight() - 1;
    }

    public GameScreen() {
        System.currentTimeMillis();
    }

    /** Starts the level loading screen, or goes back to the menu loader on the first level. */
    public final void startGame() {
        // currentLevel is 0 both for a first game and after transition 8 has wrapped past the last
        // level. State 3 unloads level data and reloads the menu. State 10 loads currentLevel and
        // currentStage.
        if (GameEngine.currentLevel == 0) {
            this.setState(3);
        } else {
            this.setState(10);
        }
    }

    public final void saveAll() {
        // Writes the settings record first, then progress, both with slot -1. The two boolean
        // results are not checked here.
        saveState(-1);
        saveData(-1);
    }

    /**
     * The slot argument is not passed on; saveData always receives -1. The boolean result is what
     * screen 1 uses in onScreenCommand to decide whether storage works.
     */
    public final boolean saveProgress(int slot) {
        return saveData(-1);
    }

    public final boolean saveSettings(int slot) {
        return saveState(-1);
    }

    // -------------------------------------------------------------------------
    // JAD property helpers
    // -------------------------------------------------------------------------

    /** Reads MIDlet-Version from the JAD manifest. */
    protected final String getVersion() {
        // getAppProperty returns null for a property that is not present. Each of these three
        // getters returns a fixed placeholder instead, so callers never get null.
        String v = GameMidlet.instance.getAppProperty("MIDlet-Version");
        return (v != null) ? v : "?.?.?";
    }

    /** Reads MIDlet-Name from the JAD manifest. */
    protected final String getAppName() {
        String n = GameMidlet.instance.getAppProperty("MIDlet-Name");
        return (n != null) ? n : "??";
    }

    /** Reads MIDlet-Vendor from the JAD manifest. */
    protected final String getVendor() {
        String v = GameMidlet.instance.getAppProperty("MIDlet-Vendor");
        return (v != null) ? v : "??";
    }

    // -------------------------------------------------------------------------
    // Soft-key bar
    // -------------------------------------------------------------------------

    /** Draws the bottom soft-key labels. */
    public final void drawSoftKeys(Graphics g, char[] rightLabel, char[] leftLabel) {
        // y comes from bottomY, so both labels sit on the row that loadScreen keeps free below the
        // list area.
        int y = bottomY();

        // During play (state 9) the area under the soft keys is not cleared every frame. A black
        // cell 11 pixels wide and one font height plus one tall is therefore painted under each
        // label that is present.
        if (currentState() == 9) {
            g.setColor(0x000000);
            int bh = font.getHeight() + 1;
            if (leftLabel  != null) g.fillRect(0, y, 11, bh);
            if (rightLabel != null) g.fillRect(width - 11, y, 11, bh);
        } else if (currentState() == 9) {
            g.setColor(0x000000);
            g.fillRect(0, y, (width >> 2) - (width >> 3), height);
            int w = width;
            g.fillRect(w - (w >> 2) + (w >> 3), y, w, height);
        }

        // Anchor 20 is TOP|LEFT. The left label starts 2 pixels in from the edge. The right label
        // is placed so that its measured width ends 2 pixels from the right edge.
        g.setColor(0xffffff);
        if (leftLabel != null)
            font.drawChars(g, leftLabel, 0, leftLabel.length, 2, y, 20);
        if (rightLabel != null)
            font.drawChars(g, rightLabel, 0, rightLabel.length,
                   width - font.stringWidth(rightLabel, 0, rightLabel.length) - 2, y, 20);
    }

    // -------------------------------------------------------------------------
    // Canvas callbacks
    // -------------------------------------------------------------------------

    public final void drawOverlay(Graphics g) {
        // Any exception while drawing is caught and the frame simply ends, so a half-drawn frame
        // stays on screen until the next repaint.
        try {
            int state = currentState();
            // The cases use the same state numbers as update and runTransition: loaders 1-4 and
            // 10-12, menus 5-7 and the pause overlay 13, results 8, and play 9.
            switch (state) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 10:
                case 11:
                case 12: {
                    // States 3, 4, 10, 11 and 12 start from black. State 1 paints white with the
                    // logo centred. State 2 draws no background and keeps whatever is already on
                    // screen.
                    if (state != 2 && state != 1) {
                        g.setColor(0);
                        g.fillRect(0, 0, width, height);
                    } else if (state == 1) {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, width, height);
                        if (logoImage != null) {
                            g.drawImage(logoImage, (width >> 1) - (logoImage.getWidth() >> 1),
                                    (height >> 1) - (logoImage.getHeight() >> 1), 20);
                        }
                    }
                    // The bar appears only while computeProgress is not -4096. That includes the
                    // one frame after the last task finishes, when taskBudget has not yet been
                    // reset, so the bar is shown full for one frame.
                    int progress = computeProgress();
                    if (progress != -4096) {
                        // loading bar
                        int scaledHeight = height * 1000 / 100;
                        // scaledHeight is height times 10, so scaledHeight * 85 / 1000 is 85
                        // percent of the height. Example: height 320 gives 3200, and labelY
                        // becomes 272.
                        int labelY = scaledHeight * 85 / 1000;
                        if (state != 1) {
                            char[] loadingLabel;
                            if (state == 10) {
                                loadingLabel = getLine(22, labelTable, 0);
                            } else {
                                loadingLabel = getLine(23, labelTable, 0);
                            }
                            g.setColor(0);
                            font.drawChars(g, loadingLabel, 0, loadingLabel.length,
                                    (width >> 1) - (font.stringWidth(loadingLabel, 0, loadingLabel.length) >> 1),
                                    labelY - font.getHeight(), 20);
                        }
                        // The same times-10 scaling turns percentages into pixels. Example: width
                        // 240 gives scaledWidth 2400, barX 36 (15 percent) and barWidth 168 (70
                        // percent); height 320 gives barHeight 12 (4 percent).
                        int scaledWidth = width * 1000 / 100;
                        g.setColor(0);
                        int barHeight = (scaledHeight << 2) / 1000;
                        int barWidth = scaledWidth * 70 / 1000;
                        int barY = labelY + 1;
                        int barX = scaledWidth * 15 / 1000;
                        g.drawRect(barX, barY, barWidth, barHeight);
                        g.setColor(11206665);
                        // The fill is inset 2 pixels and is at most barWidth - 3 wide.
                        // BitmapFont.mul takes that width shifted up 12 bits together with the
                        // progress value, and the result is shifted back down, which scales the
                        // width by the done share. With barWidth 168 and six of ten tasks done the
                        // fill covers about 99 pixels.
                        g.fillRect(barX + 2, barY + 2, BitmapFont.mul(barWidth - 3 << 12, progress) >> 12, barHeight - 3);
                    }
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 13:
                    // Menu states and the pause overlay draw the screen object built by loadScreen
                    // and held in currentScreen.
                    drawScreen(g, currentScreen);
                    break;
                case 8: {
                    // end-of-level results page
                    g.setColor(0);
                    // Layout from the top: the header paragraph, the more-above marker, then the
                    // body. The body is clipped to clipHeight, starts one line below the header
                    // and is shifted up by scrollOffset. The more-below marker sits 5 pixels under
                    // the clip.
                    g.fillRect(0, 0, width, height);
                    // Shift binds more loosely than minus, so this is (width - textWidth()) / 2,
                    // which centres the text column. Each marker is centred the same way using its
                    // own width.
                    int left = width - textWidth() >> 1;
                    int markerWidth = font.stringWidth(moreAboveLabel, 0, moreAboveLabel.length);
                    int markerX = width - markerWidth >> 1;
                    // The header is always drawn at the top. The y it returns is where the
                    // more-above marker and the clipped body area begin.
                    int textY = GameEngine.drawParagraphLimited(g, font, headerLines, left, 0, textWidth(), 0,
                            headerLines.length, true, 384);
                    if (canScrollUp) {
                        font.drawChars(g, moreAboveLabel, 0, moreAboveLabel.length, markerX, textY + 3, 20);
                    }
                    int clipTop = textY + lineHeight();
                    g.setClip(left, clipTop, textWidth(), clipHeight);
                    int footerY = clipTop + clipHeight + 5;
                    // The body starts at clipTop and moves up as scrollOffset grows. The state 8
                    // key code in update keeps scrollOffset between 0 and contentHeight -
                    // clipHeight.
                    int bodyY = clipTop - scrollOffset;
                    int y = drawParagraph(g, font, bodyLines, left, bodyY, textWidth(), 0, bodyLines.length, true);
                    // Each optional section is drawn only when its line array is set. Each draw
                    // returns the y below what it drew, so the sections stack without fixed
                    // positions.
                    if (summaryLines != null) {
                        int summaryY = y + paragraphGap();
                        y = drawParagraph(g, font, summaryLines, left, summaryY, textWidth(), 0, summaryLines.length, false);
                    }
                    if (itemLinesA != null) {
                        y = drawParagraph(g, font, itemLinesA, left, y, textWidth(), 0, itemLinesA.length, false);
                        // The points shown are the tally times a fixed factor for each kind: 25
                        // here, and 15 and 20 below. Example: tallies[0] = 4 draws 100. Anchor 40
                        // is BOTTOM|RIGHT, so the number ends at the right margin, 3 pixels above
                        // the end of its paragraph.
                        char[] count = Integer.toString(tallies[0] * 25).toCharArray();
                        font.drawNumber(g, count, 0, count.length, width - left, y - 3, 40);
                    }
                    if (summaryLinesB != null) {
                        y = drawParagraph(g, font, summaryLinesB, left, y, textWidth(), 0, summaryLinesB.length, false);
                    }
                    if (itemLinesB != null) {
                        y = drawParagraph(g, font, itemLinesB, left, y, textWidth(), 0, itemLinesB.length, false);
                        char[] count = Integer.toString(tallies[1] * 15).toCharArray();
                        font.drawNumber(g, count, 0, count.length, width - left, y - 3, 40);
                    }
                    if (summaryLinesC != null) {
                        y = drawParagraph(g, font, summaryLinesC, left, y, textWidth(), 0, summaryLinesC.length, false);
                    }
                    if (itemLinesC != null) {
                        y = drawParagraph(g, font, itemLinesC, left, y, textWidth(), 0, itemLinesC.length, false);
                        char[] count = Integer.toString(tallies[2] * 20).toCharArray();
                        font.drawNumber(g, count, 0, count.length, width - left, y - 3, 40);
                    }
                    if (countLinesA != null) {
                        int countY = y + paragraphGap();
                        int afterY = drawParagraph(g, font, countLinesA, left, countY, textWidth(), 0, countLinesA.length, false);
                        // Counts appear as the reveal progresses: tallies[3] from revealStep 12,
                        // and tallies[4] and tallies[5] from 16. Anchor 24 is TOP|RIGHT, so this
                        // number hangs below its paragraph.
                        if (revealStep >= 12) {
                            char[] count = Integer.toString(tallies[3]).toCharArray();
                            font.drawNumber(g, count, 0, count.length, width - left, afterY, 24);
                        }
                        // y advances by one row plus 3 whether or not the number is shown yet, so
                        // nothing below it moves when the number appears.
                        y = afterY + (font.getHeight() + 3);
                    }
                    if (countLinesB != null && countLinesC != null) {
                        int countY = y + paragraphGap();
                        int afterY = drawParagraph(g, font, countLinesB, left, countY, textWidth(), 0, countLinesB.length, false);
                        int nextY;
                        if (revealStep >= 16) {
                            char[] count = Integer.toString(tallies[4]).toCharArray();
                            nextY = afterY + (font.getHeight() + 3);
                            font.drawNumber(g, count, 0, count.length, width - left, nextY, 40);
                        } else {
                            nextY = afterY + (font.getHeight() + 3);
                        }
                        // The last paragraph is laid out one row plus 3 below the first, leaving
                        // space for tallies[4]. The same gap then holds tallies[5] under the last
                        // paragraph.
                        int lastY = drawParagraph(g, font, countLinesC, left, nextY, textWidth(), 0, countLinesC.length, false);
                        if (revealStep >= 16) {
                            char[] count = Integer.toString(tallies[5]).toCharArray();
                            int numberY = lastY + (font.getHeight() + 3);
                            font.drawNumber(g, count, 0, count.length, width - left, numberY, 40);
                        }
                    }
                    // The clip is widened again before the more-below marker and the soft keys are
                    // drawn, because both lie outside the scroll area.
                    g.setClip(0, 0, width, height);
                    if (canScrollDown) {
                        font.drawChars(g, moreBelowLabel, 0, moreBelowLabel.length, markerX, footerY + 3, 20);
                    }
                    // leftLabel and rightLabel are typed Object and hold label arrays from
                    // labelTable or null, so they are cast back to char[] here.
                    drawSoftKeys(g, (char[]) rightLabel, (char[]) leftLabel);
                    break;
                }
                case 9:
                    try {
                        // Phase 1 is live play. Phase 4 is the end-of-level message, entered
                        // through exitRequest 2 or 3. Other phases draw nothing in this switch.
                        switch (playPhase) {
                            case 1: {
                                // Play uses the whole screen except a 30-pixel strip at the bottom
                                // for the HUD. That area is cleared to black, then the world is
                                // drawn clipped to the view rectangle.
                                g.setClip(0, 0, width, height - 30);
                                g.setColor(0);
                                g.fillRect(0, 0, width, height - 30);
                                g.setClip(viewX(), viewY(), viewWidth(), viewHeight());
                                drawWorld(g);
                                g.setClip(0, 0, width, height);
                                // The HUD strip is cleared only when hudDirty is set, and each bar
                                // is repainted only when its own dirty flag is set. The flags are
                                // cleared after drawing, so any code that changes health or power
                                // must raise them again.
                                if (hudDirty) {
                                    g.setColor(0);
                                    g.fillRect(0, height - 30, width, 30);
                                    hudDirty = false;
                                }
                                short[] hud = hudSprite.getData();
                                char[] menuString = getLine(30, labelTable, 0);
                                int menuStringWidth = font.stringWidth(menuString, 0, menuString.length);
                                // The margin grows with screen width and is at least 1 pixel.
                                // Example: width 240 gives 6.
                                int pixelMargin = Math.max(1, width / 40);
                                if (healthBarDirty) {
                                    // health bar
                                    short rightInset = hud[5];
                                    // Bar geometry comes from fixed positions in the HUD sprite's
                                    // data, and half the menu label width is kept free at each
                                    // end. The fill spans from barX - 3 to barEnd + 4, scaled by
                                    // health out of 100. Example: barX 40, barEnd 200 and health
                                    // 50 give 167 * 50 / 100 = 83 pixels.
                                    int barX = (menuStringWidth >> 1) + hud[12];
                                    short frameHeight = hud[13];
                                    short tileWidth = hud[19];
                                    short fillHeight = hud[20];
                                    int frameY = bottomY() - pixelMargin - frameHeight;
                                    int barEnd = width - (menuStringWidth >> 1) - rightInset;
                                    g.setColor(0);
                                    g.fillRect(0, frameY, width, frameHeight);
                                    int fillY = frameY + (frameHeight - fillHeight >> 1);
                                    if (health != 0) {
                                        int fillWidth = (barEnd + 4 - (barX - 3)) * health / 100;
                                        g.setColor(382750);
                                        g.fillRect(barX - 3, fillY, fillWidth, fillHeight);
                                    }
                                    // Frame 1 is drawn at the left end. Frame 2 is then tiled
                                    // across the bar every tileWidth pixels under a clip. Frame 0
                                    // closes the right end after the clip is reset. Zero health
                                    // leaves only the frame tiles, with no fill.
                                    hudSprite.drawFrame(g, 1, -1, menuStringWidth >> 1, frameY);
                                    g.setClip(barX, fillY, barEnd, fillHeight);
                                    for (; barX < barEnd; barX += tileWidth) {
                                        hudSprite.drawFrame(g, 2, -1, barX, fillY);
                                    }
                                    g.setClip(0, 0, width, height);
                                    hudSprite.drawFrame(g, 0, -1, width - (menuStringWidth >> 1) - rightInset, fillY);
                                    healthBarDirty = false;
                                }
                                if (powerBarDirty) {
                                    // power bar
                                    short tileWidth = hud[26];
                                    // The power bar sits on the soft-key row between the menu
                                    // label and the right edge. Frame 11 draws the left end, the
                                    // inside is cleared and edged with white top and bottom lines,
                                    // and frame 10 draws the right edge.
                                    short capWidth = hud[68];
                                    short edgeWidth = hud[82];
                                    short barHeight = hud[83];
                                    int barY = bottomY();
                                    int barEnd = width - menuStringWidth - (pixelMargin << 1) - capWidth - edgeWidth;
                                    g.setColor(0);
                                    int barX = menuStringWidth + pixelMargin + 1;
                                    // Because of operator precedence, the width cleared here is
                                    // the screen width minus twice (menuStringWidth +
                                    // pixelMargin).
                                    g.fillRect(barX, barY, width - (menuStringWidth + pixelMargin << 1), barHeight);
                                    hudSprite.drawFrame(g, 11, -1, barX, barY);
                                    g.setColor(0);
                                    int span = barEnd - barX;
                                    g.fillRect(barX + edgeWidth, barY, span - (edgeWidth << 1), barHeight);
                                    g.setColor(16777215);
                                    g.drawLine(barX + edgeWidth, barY, barEnd - edgeWidth, barY);
                                    int bottomLine = barY + barHeight - 1;
                                    g.drawLine(barX + edgeWidth, bottomLine, barEnd - edgeWidth, bottomLine);
                                    hudSprite.drawFrame(g, 10, -1, barEnd - edgeWidth, barY);
                                    if (power > 0) {
                                        // The clip width is span * power / MAX_POWER. span is
                                        // shifted up 12 bits before the division so that precision
                                        // is kept; with power at half of MAX_POWER the clip is
                                        // about half the span. Frame 3 tiles are drawn across the
                                        // whole bar, the clip shows only the filled part, and
                                        // frame 9 caps the end.
                                        g.setClip(barX, barY, (span << 12) / MAX_POWER * power >> 12, barHeight);
                                        for (; barX < barEnd; barX += tileWidth) {
                                            hudSprite.drawFrame(g, 3, -1, barX, barY);
                                        }
                                        g.setClip(0, 0, width, height);
                                        hudSprite.drawFrame(g, 9, -1, barEnd, barY);
                                    }
                                    powerBarDirty = false;
                                }
                                setRedraw(true);
                                refreshView();
                                break;
                            }
                            case 4: {
                                g.setClip(0, 0, width, height);
                                g.setColor(0);
                                g.fillRect(0, 0, width, height);
                                // This phase repaints the whole screen every frame, so the soft
                                // keys are flagged for redrawing as well.
                                softKeysDirty = true;
                                drawWorld(g);
                                int longMessageIndex;
                                if (exitRequest != 3) {
                                    longMessageIndex = 132;
                                } else {
                                    longMessageIndex = 133;
                                }
                                char[][] longMessage = { getLine(longMessageIndex, gameText, 2) };
                                int wrapWidth = width - 30;
                                char[][] lines = MenuCanvas.wrapText(font, getLine(134, gameText, 2), wrapWidth, longMessage);
                                int lineStep = font.getHeight() + 3;
                                // Shift binds more loosely than minus, so top = (height - lineStep
                                // * lines.length) / 2, which centres the block vertically. The
                                // black band starts half a line above the text and is one line
                                // taller than it.
                                int top = height - lineStep * lines.length >> 1;
                                g.setColor(0);
                                g.fillRect(0, top - (lineStep >> 1), width, lineStep * (lines.length + 1));
                                drawParagraph(g, font, lines, 0, top, width, 0, lines.length, true);
                                break;
                            }
                            default:
                                break;
                        }
                        g.setClip(0, 0, width, height);
                        // Debug overlay switched by a cheat code. It shows the raw playerX[0] and
                        // playerY[0] values on a white box in the top-right corner.
                        if (showCoords && playerX != null) {
                            int coordX = playerX[0];
                            int coordY = playerY[0];
                            StringBuffer xyHudBuffer = new StringBuffer();
                            xyHudBuffer.append(coordX);
                            xyHudBuffer.append(",");
                            xyHudBuffer.append(coordY);
                            char[] coords = xyHudBuffer.toString().toCharArray();
                            int coordsWidth = font.stringWidth(coords, 0, coords.length);
                            g.setColor(0xffffff);
                            g.fillRect(width - coordsWidth - 1, 0, coordsWidth + 2, font.getHeight() + 1);
                            font.drawChars(g, coords, 0, coords.length, width - coordsWidth - 1, 0, 20);
                        }
                        // The soft keys are painted only when flagged. Phase 4 flags them every
                        // frame; any other code that changes the labels must set softKeysDirty.
                        if (softKeysDirty) {
                            drawSoftKeys(g, (char[]) rightLabel, (char[]) leftLabel);
                            softKeysDirty = false;
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                default:
                    break;
            }
            System.currentTimeMillis();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Key repeats do nothing. update reads held and fired keys each frame instead.
     */
    protected final void keyRepeated(int key) {}

    /**
     * Maps action codes 14 to 18 onto the digits 5, 2, 8, 4 and 6. This is the reverse of the
     * digit-to-code table that trigger hints use in update (2 to 15, 4 to 17, 5 to 14, 6 to 18, 8
     * to 16).
     */
    public final int getAliasKey(int key) {
        int state = this.currentState();
        // Aliases are switched off only on screens 20, 26 and 27 of state 5, the name and password
        // entry screens, so digit keys keep their text-entry meaning there. A return of -1 means
        // the key has no alias.
        if (state != 5 || state == 5 && currentIndex != 20 && currentIndex != 27 && currentIndex != 26) {
            switch (key) {
                case 14: return 5;
                case 15: return 2;
                case 16: return 8;
                case 17: return 4;
                case 18: return 6;
                default:
                    break;
            }
        }
        return -1;
    }

    public final void onPause() {
        // Loading (10) and play (9) call pauseGame. The splash (state 2) and menu screens 1, 3 and
        // 4 push the pause overlay 13 after storing currentIndex; popping 13 later runs transition
        // 5, which re-enters that screen. Any other state ignores the pause.
        int state = this.currentState();
        if (state != 10 && state != 9) {
            if (state == 2 || state == 5 && (currentIndex == 4 || currentIndex == 3 || currentIndex == 1)) {
                this.savedState = currentIndex;
                this.pushState(13);
                return;
            }
        } else {
            pauseGame();
        }
    }

    // -------------------------------------------------------------------------
    // Save / load player progress
    // -------------------------------------------------------------------------

    public final void readData(DataInputStream in) {
        // Reads fields in exactly the order writeData writes them. Adding or moving a field must
        // change both methods, or stored records will be misread.
        try {
            GameEngine.currentLevel = in.readInt();
            GameEngine.currentStage = in.readInt();

            // Exactly four best scores, one per level, matching transition 8, which wraps
            // currentLevel after index 3.
            for (int index = 0; index < 4; ++index) {
                bestScores[index] = in.readInt();
            }

            gameMode = in.readInt();
            sidekickScore = in.readInt();
            rivalScore = in.readInt();
            lastWorld = in.readInt();
            worldProgress = in.readInt();
            GameEngine.maxUnlockedLevel = in.readInt();
            this.saveName = in.readUTF().toCharArray();
            // The stored count sizes fresh high-score arrays, so the table that is read replaces
            // the default one built in task 1. A stored count of 0 leaves empty arrays.
            int numHighScores = in.readInt();
            highScoreNames = new char[numHighScores][];
            highScoreValues = new int[numHighScores];

            for (int index = 0; index < numHighScores; ++index) {
                highScoreNames[index] = in.readUTF().toCharArray();
                highScoreValues[index] = in.readInt();
            }

            accountName = in.readUTF().toCharArray();
            screenId = in.readInt();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void writeData(DataOutputStream out) {
        // Field order must match readData exactly.
        try {
            out.writeInt(GameEngine.currentLevel);
            out.writeInt(GameEngine.currentStage);

            for (int index = 0; index < 4; ++index) {
                out.writeInt(bestScores[index]);
            }

            out.writeInt(gameMode);
            out.writeInt(sidekickScore);
            out.writeInt(rivalScore);
            out.writeInt(lastWorld);
            out.writeInt(worldProgress);
            out.writeInt(GameEngine.maxUnlockedLevel);
            out.writeUTF(new String(this.saveName));
            int count;
            // A missing table is written as a count of 0, which readData turns into empty arrays.
            if (highScoreValues != null) {
                count = highScoreValues.length;
            } else {
                count = 0;
            }

            out.writeInt(count);

            // The loop bound repeats the null check, so when there is no table no entries are
            // written after the count.
            for (int index = 0; index < (highScoreValues != null ? highScoreValues.length : 0); ++index) {
                out.writeUTF(new String(highScoreNames[index]));
                out.writeInt(highScoreValues[index]);
            }

            out.writeUTF(new String(getAccountName(false)));
            out.writeInt(screenId);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // -------------------------------------------------------------------------
    // Loading task queue (ring buffer)
    // -------------------------------------------------------------------------

    private void enqueueTask(int task) {
        // update() sets taskQueue to null after the last task, so an empty queue always gets a new
        // 10-slot array and the progress total starts again from zero.
        if (taskCount == 0) {
            taskQueue  = new int[10];
            taskHead   = 0;
            taskBudget = 0;
        }
        // When the ring is full it is unrolled into an array 10 slots larger, oldest task first.
        // Example: length 10, head 7: entries 7-9 move to 0-2 and entries 0-6 to 3-9, head becomes
        // 0, and the new task lands at index 10.
        if (taskCount == taskQueue.length) {
            int[] bigger = new int[taskQueue.length + 10];
            int segLen   = taskQueue.length - taskHead;
            System.arraycopy(taskQueue, taskHead, bigger, 0, segLen);
            System.arraycopy(taskQueue, 0,        bigger, segLen, taskHead);
            taskQueue = bigger;
            taskHead  = 0;
        }
        // The tail is head plus count, wrapped. Example: head 8, count 4 and length 10 put the new
        // task at index 2.
        int tail = (taskHead + taskCount) % taskQueue.length;
        taskQueue[tail] = task;
        taskCount++;
        // taskBudget grows with every task queued before the queue drains, so tasks added during
        // loading enlarge the bar's total instead of restarting it.
        taskBudget++;
    }

    // -------------------------------------------------------------------------
    // Cheat codes
    // -------------------------------------------------------------------------

    public final void onCheatCode(String id) {
        // This code clears the account name and saves progress, in any state.
        if (id.equals("#3000")) {
            accountName = null;
            saveData(-1);
            return;
        }

        // The next three codes work in any state: they switch the coordinate overlay, switch slow
        // motion, and unlock up to level index 3, the last of the four levels.
        if (id == "#0627") {
            showCoords = !showCoords;
        } else if (id == "#7569") {
            slowMotion = !slowMotion;
        } else if (id == "#6736") {
            GameEngine.maxUnlockedLevel = 3;
        } else {
            // All remaining codes act only during live play, which is state 9 in phase 1.
            if (this.currentState() != 9 || playPhase != 1) {
                return;
            }

            if (id == "#3245") {
                exitRequest = 2;
            } else if (id == "#7547") {
                // Moves ahead one room unless playerState is 6. From the last room it sets
                // exitRequest 1 instead, which ends the level and leads to the results state on
                // the next play update.
                if (playerState != 6) {
                    if (currentRoom + 1 >= roomCount) {
                        exitRequest = 1;
                    } else {
                        // changeRoom(false) followed by restartLevel places the player at the
                        // start of the next room.
                        changeRoom(false);
                        restartLevel();
                    }
                }
            } else if (id == "#9464") {
                // exitRequest 1 completes the level. exitRequest 2, set above, opens the
                // end-message phase.
                exitRequest = 1;
            } else if (id == "#0343") {
                setHealth(0);
            } else if (id == "#0463") {
                debugMode = !debugMode;
            }
        }
    }

    public final BitmapFont loadScreen(int index) {
        int state = this.currentState();
        // previousType is read before the new screen is built, so that the old screen's scroll
        // record can be dropped further down.
        int previousType = currentScreen.getType();
        BitmapFont menu = null;

        // Main-menu and loader states build screens with buildMainMenu. The in-game menu (7) and
        // level loading (10) build screens 2, 14, 40 and 41 here and otherwise keep currentScreen.
        // The pause overlay (13) always builds the same one-message screen.
        if (state == 1 || state == 3 || state == 4 || state == 5 || state == 6) {
            menu = buildMainMenu(index);
        } else if (state == 7 || state == 10) {
            menu = currentScreen;
            switch (index) {
                case 2:
                    // Screens 2 and 41 are OK/Cancel confirmations. onScreenCommand handles their
                    // commands for state 7.
                    setupScreen(2, -3, null, -1, 40, this.labelOk, this.labelCancel);
                    queueText(2, 0, getLine(120, getGameText(), 2), null, -4);
                    menu = buildScreen();
                    break;
                case 14:
                    menu = buildHelpScreen(index, 40);
                    break;
                case 40: {
                    // Screen 40 is the in-game menu. Its sound item label follows soundEnabled, so
                    // onCustomAction rebuilds this screen after toggling sound in order to update
                    // the label.
                    setupScreen(40, -2, getLine(2, this.labelTable, 0), -2, -1, this.labelYes, this.labelBack);
                    queueText(40, 0, getLine(1, this.labelTable, 0), null, -1);
                    queueText(40, 1, getLine(119, getGameText(), 2), null, 2);
                    char[] strMusicLabel;
                    if (soundEnabled)
                        strMusicLabel = getLine(14, this.labelTable, 0);
                    else
                        strMusicLabel = getLine(15, this.labelTable, 0);
                    queueText(40, 3, strMusicLabel, null, -1);
                    queueText(40, 1, getLine(24, this.labelTable, 0), null, 14);
                    queueText(40, 5, getLine(121, getGameText(), 2), null, 41);
                    menu = buildScreen();
                    break;
                }
                case 41:
                    setupScreen(41, -3, null, -1, 40, this.labelOk, this.labelCancel);
                    queueText(41, 0, getLine(122, getGameText(), 2), null, -4);
                    menu = buildScreen();
                    break;
                default:
                    break;
            }
        } else if (state == 13) {
            setupScreen(2, -3, getLine(2, this.labelTable, 0), -3, -3, null, null);
            queueText(2, 0, getLine(34, menuText, 1), null, -1);
            menu = buildScreen();
        }

        // Height of the list area, keeping the soft-key bar free
        switch (menu.getType()) {
            // The list height leaves room for the item rows (font height plus 3 each) and one font
            // row. Example: type -3, 3 items and a 12-pixel font give h = 36 + 9 = 45, so
            // listHeight = height - 57.
            case -3: case -10: {
                int h = (menu.getItems() != null)
                        ? font.getHeight() * menu.getItems().length + 3 * menu.getItems().length : 0;
                listHeight = height - font.getHeight() - h;
                break;
            }
            // Types -8 and -9 measure from bottomY. Type -9 also reserves one lineHeight for each
            // help line.
            case -8: case -9: {
                int h  = (menu.getItems() != null) ? (font.getHeight() + 3) * menu.getItems().length : 0;
                int helpHeight = 0;
                if (menu.getType() == -9) {
                    helpHeight = helpLines.length * lineHeight();
                }

                listHeight = bottomY() - h - helpHeight;
                break;
            }
            case -5: case -4: case -2: {
                int h = (menu.getItems() != null)
                        ? font.getHeight() * menu.getItems().length + 3 * menu.getItems().length : 0;
                listHeight = height - h - font.getHeight();
                break;
            }
            default:
                break;
        }

        // Types -1, -2, -4 and -5 have no scroll record. Only the other types pop a record when
        // they are left and push one when they are shown, so the record stack follows the nesting
        // of screens.
        if (previousType != -1 && previousType != -2 && previousType != -4 && previousType != -5)
            decrementScroll();
        if (menu.getType() != -1 && menu.getType() != -2 &&
            menu.getType() != -4 && menu.getType() != -5) {
            int fontSpace  = 2 * font.getHeight();
            int visible    = listHeight - fontSpace;
            int itemCount  = menu.getItemCount();
            int rowHeight  = lineHeight();
            // scrollIndex is raised and capped at 4, so at most five records of 8 shorts are used,
            // which matches the 40 shorts that task 1 allocates. base is the index of the record's
            // first entry.
            int base       = (scrollIndex = Math.min(scrollIndex + 1, 4)) << 3;

            // number of visible rows and the largest scroll position
            if (rowHeight != 0) {
                // Example: listHeight 200, a 12-pixel font and rowHeight 20 give visible 176 and 8
                // rows; with 12 items the largest scroll position is 4. A zero row height gives no
                // rows instead of dividing by zero.
                short rows = (short) (visible / rowHeight);
                scrollData[base + 1] = rows;
                scrollData[base + 2] = (short) (itemCount - rows);
            } else {
                scrollData[base + 2] = 0;
                scrollData[base + 1] = 0;
            }

            // Record layout used by the scroll code in update: [0] position, [1] visible rows, [2]
            // largest position, [3] row height, [4] item count, [5] previous position, [6]
            // horizontal flag, [7] paging flag. A new screen starts at the top, vertical and
            // without paging.
            scrollData[base + 3] = (short) rowHeight;
            scrollData[base + 4] = (short) itemCount;
            scrollData[base]     = 0;
            scrollData[base + 5] = 0;
            scrollData[base + 7] = 0;
            scrollData[base + 6] = 0;
        }

        return menu;
    }

    private void runTransition(int from, int to) {
        // Switches on the target state. from matters only where the same target can be reached
        // from different places. Loading work goes through enqueueTask and is carried out later by
        // update.
        switch (to) {
            case 1:
                if (isOperatorCommunity()) {
                    enqueueTask(5);
                }
                // Start-up order matters. Fonts (9) come first. Defaults (1) come before saved
                // progress (7) and settings (6) overwrite them. labelTable (0) must load before
                // task 8 reads labels from it. Sounds (3) and menu text (4) come last. Task 5 runs
                // first, and only when isOperatorCommunity is true.
                enqueueTask(9);
                enqueueTask(1);
                enqueueTask(2);
                enqueueTask(7);
                enqueueTask(6);
                enqueueTask(0);
                enqueueTask(8);
                enqueueTask(3);
                enqueueTask(4);
                return;
            case 2:
                // The splash screen shows no soft keys.
                rightLabel = null;
                leftLabel = null;
                return;
            case 3:
                // Back to the main menu: level data, the screen and images are dropped. Sounds are
                // reset only when coming from play (9) or the in-game menu (7). Task 4 then
                // reloads menu text, and update moves on to state 5 when it is done.
                unloadLevel();
                resetScreen();
                releaseImages();
                if (from == 9 || from == 7) {
                    resetSounds();
                }
                rightLabel = null;
                leftLabel = null;
                enqueueTask(4);
                return;
            case 4:
                rightLabel = null;
                leftLabel = null;
                enqueueTask(4);
                return;
            case 5:
                // The menu screen that opens depends on where the menu was entered from: 3 or 6
                // give screen 5, 11 gives screen 7, 12 gives screen 1, 13 gives the screen stored
                // by onPause, and start-up (1) is handled below.
                if (from == 3 || from == 6) {
                    enterScreen(5);
                } else if (from == 1) {
                    // The logo is no longer needed once start-up loading is done.
                    logoImage = null;
                    // After start-up, slot 0 is chosen automatically when slots are enabled, none
                    // is selected and no slot holds data. If there is still no selection, the slot
                    // chooser (screen 0) opens; otherwise screen 1 opens.
                    if (GameEngine.slotsEnabled() && selectedSlot == -1 && !hasSlotData()) {
                        selectSlot(0);
                    }
                    if (GameEngine.slotsEnabled() && selectedSlot == -1) {
                        enterScreen(0);
                        return;
                    }
                    enterScreen(1);
                } else if (from == 11) {
                    enterScreen(7);
                } else if (from == 12) {
                    enterScreen(1);
                } else if (from == 13) {
                    enterScreen(savedState);
                }
                return;
            case 6:
                // Online operator sessions go to screen 43. For operator codes other than the two
                // tested here this happens directly; for those two it happens after requesting
                // requestedScreen and waiting. Everyone else gets screen 11.
                if (isOperatorCommunity() && !offline) {
                    if (!getOperatorCommunity().equals("SPR") && !getOperatorCommunity().equals("NXT")) {
                        enterScreen(43);
                        return;
                    }
                    awaitResponse(43, 5);
                    requestScreen(requestedScreen);
                    return;
                }
                enterScreen(11);
                return;
            case 7:
                // The in-game menu opens only from play or loading. From loading it is deferred
                // with quitPending and the state pops straight back to 10.
                if (from != 9 && from != 10) {
                    return;
                }
                if (from == 10) {
                    quitPending = true;
                    popState();
                    return;
                }
                if (from == 9) {
                    resetSounds();
                }
                // Coming from play, sounds are reset before the in-game menu screen 40 opens.
                enterScreen(40);
                return;
            case 8: {
                // Results page set-up: the reveal restarts at step 0 with a 2000 ms timer, the
                // view is unscrolled, and Start is the only soft key.
                revealStep = 0;
                scrollOffset = 0;
                revealTimer = 2000;
                canScrollDown = false;
                canScrollUp = false;
                rightLabel = labelStart;
                leftLabel = null;
                // The header and body are wrapped to the text width. The body template gets the
                // 1-based level number, so currentLevel 0 shows 1.
                headerLines = MenuCanvas.wrapText(font, getLine(123, gameText, 2), textWidth(), null);
                char[][] levelArg = { Integer.toString(GameEngine.currentLevel + 1).toCharArray() };
                bodyLines = MenuCanvas.wrapText(font, getLine(124, gameText, 2), textWidth(), levelArg);
                tallies = new int[6];
                contentHeight = lineHeight() * bodyLines.length;
                int headerHeight = headerLines.length * lineHeight();
                // Height of the scroll area: everything below the header and one line, less a
                // soft-key row of font height plus 9, less 3 pixels.
                clipHeight = height - headerHeight - lineHeight() - (font.getHeight() + 9) - 3;
                computeTallies();
                // The best score is recorded under the level just finished, before currentLevel
                // moves on.
                if (bestScores[GameEngine.currentLevel] < getScore()) {
                    bestScores[GameEngine.currentLevel] = getScore();
                }
                // There are four levels. Finishing index 3 wraps to 0 and counts as the last
                // level. Example: currentLevel 1 becomes 2, and maxUnlockedLevel rises to at least
                // 2.
                boolean lastLevel = GameEngine.currentLevel + 1 >= 4;
                if (!lastLevel) {
                    GameEngine.currentLevel++;
                } else {
                    GameEngine.currentLevel = 0;
                }
                GameEngine.currentStage = 0;
                if (GameEngine.currentLevel > GameEngine.maxUnlockedLevel) {
                    GameEngine.maxUnlockedLevel = GameEngine.currentLevel;
                }
                // Operator builds submit each level's total while online and clear the save name
                // after the last level. Other builds submit once, after the last level, under
                // saveName. Progress is saved in every case.
                if (isOperatorCommunity()) {
                    if (!offline) {
                        submitScore(getAccountName(false), getTotalScore());
                    }
                    if (lastLevel) {
                        saveName = new char[0];
                    }
                } else if (lastLevel) {
                    submitScore(saveName, getTotalScore());
                    saveName = new char[0];
                }
                saveData(-1);
                return;
            }
            case 9:
                // A menu request made during loading is served now that play is ready, by pushing
                // 7 on top of 9.
                if (from == 10 && quitPending) {
                    quitPending = false;
                    pushState(7);
                    return;
                }
                // resumePlay runs on every entry to play. Only coming out of loading also sets
                // phase 1.
                resumePlay();
                if (from == 10) {
                    setPhase(1);
                }
                return;
            case 10:
                // Returning to loading from the in-game menu (7) skips reloading. Otherwise menu
                // data and images are released, and tasks 10-14 queue the player, the camera
                // arrays, the level, menu assets and game text.
                if (from != 7) {
                    resetScreen();
                    decrementScroll();
                    menuText = null;
                    // menuText is set to null before freeMenuText runs, and the screen is reset
                    // both before and after the texts are dropped.
                    freeMenuText();
                    splashImage = null;
                    resetScreen();
                    releaseImages();
                    enqueueTask(10);
                    enqueueTask(11);
                    enqueueTask(12);
                    enqueueTask(13);
                    enqueueTask(14);
                }
                // Sound 0 is stopped whenever level loading is entered, and the soft keys are
                // hidden.
                stopSound(0);
                rightLabel = null;
                leftLabel = null;
                return;
            case 11:
            case 12:
                // States 11 and 12 reload labelTable and menu text after a slot change. update
                // moves both to state 5 once the queue is idle.
                enqueueTask(0);
                enqueueTask(4);
                return;
            case 13:
                enterScreen(2);
                return;
            default:
                break;
        }
    }

    // -------------------------------------------------------------------------
    // Menu callbacks
    // -------------------------------------------------------------------------

    public final void onCustomAction(BitmapFont item, int screenIndex) {
        // Handles a selected list item, by current state and screen index. In states 5 and 6,
        // cases that fall out of the switch (paged text not on its last page) scroll down one step
        // at the end.
        int state = this.currentState();
        if (state == 5 || state == 6) {
            int selection = item.getSelection();
            switch (screenIndex) {
                case 0:
                    // Slot chooser: the slot is selected and settings are saved, then state 12
                    // reloads text for that slot before the menu opens.
                    if (GameEngine.slotsEnabled()) {
                        selectSlot(selection);
                        saveSettings(-1);
                        setState(12);
                    }
                    return;
                case 3:
                    // Continue goes to level loading when MenuCanvas.canContinue allows it;
                    // otherwise it returns to screen 5.
                    if (MenuCanvas.canContinue()) {
                        setState(10);
                        return;
                    }
                    enterScreen(5);
                    return;
                case 5:
                    // Item 0 continues. Item 1 starts a new game: online operator sessions use the
                    // account name directly, and everyone else enters a name on screen 20.
                    if (selection == 0) {
                        setState(10);
                        return;
                    }
                    if (selection == 1) {
                        if (isOperatorCommunity() && !offline) {
                            saveName = getAccountName(false);
                            setState(10);
                            return;
                        }
                        enterScreen(20);
                    }
                    return;
                case 6:
                    // Only unlocked levels can be picked. The choice is held in chosenLevel until
                    // screen 19 is confirmed, and only then is currentLevel changed.
                    if (selection <= GameEngine.maxUnlockedLevel) {
                        chosenLevel = selection;
                        enterScreen(19);
                    }
                    return;
                case 7:
                    if (GameEngine.slotsEnabled() && selection == 0) {
                        enterScreen(17);
                        return;
                    }
                    // Sound toggle: the screen is rebuilt so the item label changes, and the
                    // cursor is restored so the selection stays on the same row. Sound 0 plays as
                    // feedback when sound is switched on.
                    if (selection == 1) {
                        setSoundEnabled(!soundEnabled);
                        saveSettings(-1);
                        if (soundEnabled) {
                            playSound(0, 1);
                        }
                        int cursor = currentScreen.getCursor();
                        enterScreen(7);
                        currentScreen.setCursor(cursor);
                    }
                    return;
                case 10:
                    // Paged text: on the last page the item goes to the Back target; otherwise the
                    // shared scrollDown at the end runs.
                    if (isOnLastPage()) {
                        enterScreen(item.getTarget(this.labelBack));
                        return;
                    }
                    break;
                case 11:
                    if (isOnLastPage()) {
                        requestedScreen = -1;
                        startGame();
                        return;
                    }
                    break;
                case 13:
                case 14:
                case 15:
                    if (isOnLastPage()) {
                        enterScreen(item.getTarget(leftLabel));
                        return;
                    }
                    break;
                case 17:
                    if (GameEngine.slotsEnabled()) {
                        // Slot change from options: state 11 reloads text, then transition 5 from
                        // 11 returns to the options screen 7.
                        selectSlot(selection);
                        setState(11);
                        saveSettings(-1);
                    }
                    return;
                case 21:
                    // A stored, non-empty account name skips the account check. Otherwise
                    // awaitResponse(24, 4) is set up and messenger.checkAccount is started.
                    if (isOperatorCommunity()) {
                        if (getAccountName(false) != null && getAccountName(false).length != 0) {
                            enterScreen(24);
                            offline = false;
                            return;
                        }
                        awaitResponse(24, 4);
                        messenger.checkAccount(this);
                        return;
                    }
                    enterScreen(4);
                    return;
                default:
                    if (isOperatorCommunity()) {
                        switch (screenIndex) {
                            case 24:
                                if (selection != 0) {
                                    if (selection == 1) {
                                        offline = true;
                                        enterScreen(4);
                                    }
                                    return;
                                }
                                offline = false;
                                enterScreen(4);
                                return;
                            case 25:
                                if (selection != 0) {
                                    enterScreen(4);
                                    offline = true;
                                    return;
                                }
                                enterScreen(26);
                                return;
                            case 26:
                                // A name is required. For the listed operator codes a password
                                // screen (27) follows; other operators sign in with the name
                                // alone.
                                if (inputText.length > 0) {
                                    if (!getOperatorCommunity().equals("CNG") && !getOperatorCommunity().equals("SPR")
                                            && !getOperatorCommunity().equals("NXT")) {
                                        messenger.signIn(new String(inputText), null, this);
                                        awaitResponse(26, 4);
                                        return;
                                    }
                                    enterScreen(27);
                                }
                                return;
                            case 27:
                                if (typedBuffer.length > 0) {
                                    messenger.signIn(new String(inputText), new String(typedBuffer), this);
                                    awaitResponse(27, 27);
                                }
                                return;
                            case 28:
                            case 30:
                                enterScreen(4);
                                return;
                            case 29:
                                enterScreen(returnScreen);
                                return;
                            case 31:
                                super.showBusy();
                                // Ratings count down from the top item: selection 0 sends 10 and
                                // selection 3 sends 7. The raw selection is kept in ratingValue.
                                ratingValue = selection;
                                messenger.sendRating(10 - selection, null, this);
                                awaitResponse(31, 31);
                                return;
                            case 32:
                            case 33:
                            case 34:
                            case 37:
                            case 38:
                            case 39:
                                enterScreen(36);
                                return;
                            case 35:
                                if (isOnLastPage()) {
                                    enterScreen(item.getTarget(this.labelBack));
                                    return;
                                }
                                scrollDown();
                                return;
                            case 36:
                                // Screen 36 items: 0 requests the list and 1 opens rating. Items 2
                                // and 3 exist only for some operator codes and open the lobby
                                // address or request offers.
                                if (selection == 1) {
                                    enterScreen(31);
                                    return;
                                }
                                if (selection == 0) {
                                    super.showBusy();
                                    messenger.requestList("", 0, this);
                                    awaitResponse(35, 36);
                                    return;
                                }
                                if ((getOperatorCommunity().equals("SPR") || getOperatorCommunity().equals("CNG")
                                        || getOperatorCommunity().equals("NXT")) && selection == 3) {
                                    super.showBusy();
                                    messenger.requestOffers(this);
                                    awaitResponse(3, 36);
                                    return;
                                }
                                if ((getOperatorCommunity().equals("SPR") || getOperatorCommunity().equals("NXT"))
                                        && selection == 2) {
                                    StringBuffer buffer = new StringBuffer();
                                    // The lobby address is the two JAD properties joined without a
                                    // separator.
                                    buffer.append(GameMidlet.instance.getAppProperty("PCS-Game-Lobby-URI"));
                                    buffer.append(GameMidlet.instance.getAppProperty("PCS-Game-Main"));
                                    openUrl(buffer.toString());
                                }
                                return;
                            case 44:
                            case 45:
                                if (isOnLastPage()) {
                                    startGame();
                                    return;
                                }
                                scrollDown();
                                return;
                            default:
                                return;
                        }
                    }
                    return;
            }
            // Shared path for paged text screens that are not on their last page: the item moves
            // the page down.
            scrollDown();
            return;
        }

        if (state == 7) {
            int selection = item.getSelection();
            switch (screenIndex) {
                case 10:
                case 13:
                case 14:
                case 15:
                    if (!isOnLastPage()) {
                        scrollDown();
                        return;
                    }
                    enterScreen(item.getTarget(leftLabel));
                    return;
                case 40:
                    // Resume: popping 7 returns to 9, whose transition calls resumePlay;
                    // stopSound(0) and refreshView follow.
                    if (selection == 0) {
                        popState();
                        stopSound(0);
                        refreshView();
                        return;
                    }
                    // Item 3 is the sound toggle queued at position 3 in loadScreen. Rebuilding
                    // the screen updates its label, and the cursor is put back.
                    if (selection == 3) {
                        setSoundEnabled(!soundEnabled);
                        saveSettings(-1);
                        if (soundEnabled) {
                            playSound(0, 1);
                        }
                        int cursor = currentScreen.getCursor();
                        enterScreen(40);
                        currentScreen.setCursor(cursor);
                    }
                    return;
                default:
                    break;
            }
        } else if (state == 13) {
            // Any item on the pause overlay pops back, and transition 5 from 13 restores the
            // stored screen.
            popState();
        }
    }

    public final void onScreenCommand(BitmapFont item, int screenIndex, Object label) {
        // Handles soft-key commands whose screen target is -1. Labels are compared by identity
        // with the fields set in task 8. Outside states 5 and 6, only the in-game menu's
        // confirmations are handled.
        int state = this.currentState();

        if (state != 5 && state != 6) {
            if (state == 7) {
                switch (screenIndex) {
                    case 2:
                        // Restart confirmation: OK leaves the menu and restarts the level; any
                        // other label goes back to screen 40.
                        if (label != this.labelOk) {
                            enterScreen(40);
                            return;
                        }
                        // popState runs transition 9 back into play before the level restarts.
                        popState();
                        stopSound(0);
                        restartLevel();
                        return;
                    case 40:
                        if (label == this.labelBack) {
                            popState();
                            stopSound(0);
                            refreshView();
                            return;
                        }
                        break;
                    case 41:
                        if (label != this.labelOk) {
                            enterScreen(40);
                            return;
                        }
                        // Quit confirmation: the menu's scroll record is dropped and the menu
                        // popped, then state 3 unloads the level and returns to the main menu.
                        resetScreen();
                        decrementScroll();
                        popState();
                        setState(3);
                        return;
                    default:
                        break;
                }
            }
            return;
        }

        switch (screenIndex) {
            case 1: {
                // Sound prompt: OK turns sound on, Cancel turns it off, and any other label leaves
                // it unchanged. Both records are then written. && skips the settings save when the
                // progress save fails, and either failure shows screen 21.
                if (label != this.labelOk) {
                    if (label == this.labelCancel) {
                        setSoundEnabled(false);
                    }
                } else {
                    setSoundEnabled(true);
                }
                boolean ready = saveProgress(-1) && saveSettings(-1);
                if (!ready) {
                    enterScreen(21);
                    return;
                }
                if (!isOperatorCommunity()) {
                    enterScreen(4);
                    return;
                }
                if (getAccountName(false) != null && getAccountName(false).length != 0) {
                    enterScreen(24);
                    offline = false;
                    return;
                }
                awaitResponse(24, 4);
                messenger.checkAccount(this);
                return;
            }
            case 8:
                enterScreen(7);
                return;
            case 9:
                // Both records are saved before the URL from a JAD property is opened, then screen
                // 5 is shown again.
                if (label == this.labelOk) {
                    saveSettings(-1);
                    saveProgress(-1);
                    openUrl(GameMidlet.instance.getAppProperty("UNITYGAMECATALOGURL"));
                    enterScreen(5);
                    return;
                }
                break;
            case 16:
                if (label == this.labelOk) {
                    // OK ends the application by destroying the MIDlet.
                    GameMidlet.instance.destroyApp(true);
                    return;
                }
                break;
            case 18:
                if (label == this.labelOk) {
                    // New-game confirmation: online operator sessions start at level 0 under the
                    // account name; everyone else goes to name entry.
                    if (isOperatorCommunity() && !offline) {
                        saveName = getAccountName(false);
                        GameEngine.currentLevel = 0;
                        GameEngine.currentStage = 0;
                        setState(10);
                        return;
                    }
                    enterScreen(20);
                    return;
                }
                if (label == this.labelCancel) {
                    enterScreen(5);
                    return;
                }
                break;
            case 19:
                if (label == this.labelOk) {
                    // Level confirmation starts loading the level picked on screen 6, at stage 0.
                    GameEngine.currentLevel = chosenLevel;
                    GameEngine.currentStage = 0;
                    setState(10);
                    break;
                }
                if (label == this.labelCancel) {
                    enterScreen(6);
                    return;
                }
                break;
            case 20:
                if (label == this.labelStart) {
                    // Start needs a non-empty name. Progress restarts at level and stage 0 with
                    // all four best scores cleared, and the inputText array itself becomes
                    // saveName.
                    if (inputText.length > 0) {
                        GameEngine.currentLevel = 0;
                        GameEngine.currentStage = 0;
                        for (int i = 0; i < 4; ++i) bestScores[i] = 0;
                        saveName = inputText;
                        setState(10);
                        return;
                    }
                    break;
                }
                if (label == this.labelDelete) {
                    backspaceName();
                    return;
                }
                if (label == this.labelBack) {
                    enterScreen(5);
                    return;
                }
                break;
            default:
                if (isOperatorCommunity()) {
                    // Operator account screens, reached only when isOperatorCommunity is true.
                    switch (screenIndex) {
                        case 23:
                            if (label == this.labelQuit) {
                                // Quitting the wait screen stops the messenger and shows screen
                                // 29.
                                stopMessenger();
                                enterScreen(29);
                                return;
                            }
                            break;
                        case 24: {
                            int selection = item.getSelection();
                            if (selection == 0) {
                                offline = false;
                                enterScreen(4);
                                return;
                            }
                            if (selection == 1) {
                                offline = true;
                                enterScreen(4);
                                return;
                            }
                            break;
                        }
                        case 25:
                            if (label == this.labelYes) {
                                if (item.getSelection() != 0) {
                                    offline = true;
                                    enterScreen(4);
                                    return;
                                }
                                enterScreen(26);
                                return;
                            }
                            break;
                        case 26:
                            if (label == this.labelYes) {
                                if (!getOperatorCommunity().equals("CNG") && !getOperatorCommunity().equals("SPR")
                                        && !getOperatorCommunity().equals("NXT")) {
                                    messenger.signIn(new String(inputText), null, this);
                                    awaitResponse(26, 4);
                                    return;
                                }
                                enterScreen(27);
                                return;
                            }
                            if (label == this.labelDelete) {
                                backspaceName();
                                return;
                            }
                            if (label == this.labelBack) {
                                enterScreen(25);
                                return;
                            }
                            break;
                        case 27:
                            if (label == this.labelYes) {
                                messenger.signIn(new String(inputText), new String(typedBuffer), this);
                                awaitResponse(27, 27);
                                return;
                            }
                            if (label == this.labelDelete) {
                                backspacePassword();
                                return;
                            }
                            if (label == this.labelBack) {
                                enterScreen(26);
                                return;
                            }
                            break;
                        case 31:
                            if (label == this.labelYes) {
                                // Same rating rule as the list selection: the top item sends 10.
                                int rating = 10 - item.getSelection();
                                super.showBusy();
                                messenger.sendRating(rating, null, this);
                                awaitResponse(31, 31);
                                return;
                            }
                            enterScreen(36);
                            return;
                        case 43:
                            // Any label other than OK skips the request and starts the game.
                            if (label != this.labelOk) {
                                startGame();
                                return;
                            }
                            awaitResponse(43, 5);
                            requestScreen(requestedScreen);
                            return;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    // -------------------------------------------------------------------------
    // Per-frame update: works off queued loading tasks (about 100 ms per call)
    // and then advances the current state.
    // -------------------------------------------------------------------------

    public final void update(int deltaMs) {
        // Any exception in the frame update is caught and the frame ends, leaving the state as far
        // as it got.
        try {
            // At least one task runs per call. More follow while less than 100 ms have passed
            // since the first began, so a slow task can overrun the budget but is never split.
            if (taskCount > 0) {
                long startMs = System.currentTimeMillis();
                do {
                    int task = taskQueue[taskHead];
                    switch (task) {
                        case 0:
                            labelTable = loadText(0);
                            break;
                        // Sets defaults that tasks 6 and 7 may later overwrite with saved settings
                        // and progress.
                        case 1:
                            new Random(System.currentTimeMillis());
                            splashImage = BitmapFont.loadImage("/splash.png");
                            loadSettings(null);
                            currentScreen = new BitmapFont(false);
                            scrollIndex = -1;
                            scrollData = new short[40];
                            // saveName and bestScores get values here so that writeData never
                            // meets null for them, even when no saved progress exists.
                            saveName = new char[0];
                            bestScores = new int[4];
                            setSoundEnabled(false);
                            addCheatCode("#3000");
                            screenId = -1;
                            pendingScreenId = -1;
                            selectSlot(-1);
                            // Keypad tables indexed by key codes 0-9. keyDigits gives one digit
                            // per key, and keyLetters gives the characters cycled by repeated
                            // presses in multi-tap entry.
                            keyDigits = "0123456789".toCharArray();
                            keyLetters = new char[][] {
                                "0_".toCharArray(),      "1".toCharArray(),         "ABCabc2".toCharArray(),
                                "DEFdef3".toCharArray(), "GHIghi4".toCharArray(),   "JKLjkl5".toCharArray(),
                                "MNOmno6".toCharArray(), "PQRSpqrs7".toCharArray(), "TUVtuv8".toCharArray(),
                                "WXYZwxyz9".toCharArray(),
                            };
                            inputText = new char[0];
                            typedBuffer = new char[0];
                            // typedBuffer holds up to 10 digits. Of the two assignments to
                            // maxNameLength the second one wins, so names stop at 8 characters.
                            inputLimit = 10;
                            maxNameLength = 15;
                            maxNameLength = 8;
                            // Ten empty high-score slots, which the default table below fills.
                            highScoreNames = new char[10][];
                            highScoreValues = new int[10];

                            // default high-score table
                            if (highScoreCount() == 0) {
                                // A default high-score table is filled only when none is present;
                                // loadData in task 7 may replace it.
                                addHighScore("KIP".toCharArray(), 450);
                                addHighScore("ZED".toCharArray(), 400);
                                addHighScore("LOU".toCharArray(), 350);
                                addHighScore("MIRA".toCharArray(), 300);
                                addHighScore("OTTO".toCharArray(), 250);
                                addHighScore("IVY".toCharArray(), 200);
                                addHighScore("LOU".toCharArray(), 150);
                                addHighScore("NELL".toCharArray(), 100);
                                addHighScore("FINN".toCharArray(), 50);
                                addHighScore("GRETA".toCharArray(), 25);
                            }
                            break;
                        case 2:
                        case 4:
                            // Tasks 2 and 4 share a case. Task 2 loads the licensor image,
                            // registers cheat codes with addCheatCode and sets promptCountdown to
                            // 10 for screen 1. Task 4 loads menu text and menu assets.
                            if (task == 2) {
                                licensorImage = BitmapFont.loadImage("/licensor.png");
                                addCheatCode("#6736");
                                addCheatCode("#0627");
                                addCheatCode("#7569");
                                addCheatCode("#7547");
                                addCheatCode("#9464");
                                addCheatCode("#3245");
                                addCheatCode("#0343");
                                addCheatCode("#0463");
                                addCheatCode("#7287");
                                addCheatCode("#8398");
                                promptCountdown = 10;
                                BitmapFont.clearCache();
                                break;
                            }
                            menuText = loadText(1);
                            loadMenuAssets();
                            break;
                        case 3: {
                            // Pairs of path and MIME type. A sound's id is its pair index, so
                            // empty paths keep later ids in place: /muzak.mid is pair 9 and
                            // /squeak.mid pair 12. Ids 0, 1 and 2 are the ones playSound uses in
                            // this class.
                            String[] sounds = new String[] {
                                "/menu.mid",       "audio/midi",
                                "/btime.mid",      "audio/midi",
                                "/btimerev.mid",   "audio/midi",
                                "/lift.mid",       "audio/midi",
                                "",                "audio/midi",
                                "",                "audio/midi",
                                "",                "audio/midi",
                                "",                "audio/midi",
                                "",                "audio/midi",
                                "/muzak.mid",      "audio/midi",
                                "",                "audio/midi",
                                "",                "audio/midi",
                                "/squeak.mid",     "audio/midi",
                            };
                            // 26 strings give 13 sound slots. Unused slots stay null in soundData.
                            int soundCount = sounds.length >> 1;
                            soundData = new byte[soundCount][];
                            soundTypes = new String[soundCount];
                            // No sound is playing after a reload; playingId -1 and priority 0
                            // describe that.
                            playingId = -1;
                            playingPriority = 0;
                            int index = 0;
                            soundLock = new Object();
                            for (; index < sounds.length; index += 2) {
                                // String literals are interned, so == matches the empty
                                // placeholder entries, and those are skipped.
                                if (sounds[index] == "") continue;
                                // Sounds that are already loaded are kept.
                                if (!(soundData[index >> 1] != null)) {
                                    loadSound(sounds[index], sounds[index + 1], index >> 1);
                                }
                            }
                            break;
                        }
                        case 6:
                            loadState();
                            break;
                        case 7:
                            loadData();
                            break;
                        case 8:
                            // Depends on labelTable from task 0. Several labels share a table
                            // line: 26 for start, yes, OK and no, and 27 for cancel, next and
                            // quit.
                            this.labelStart    = getLine(26, this.labelTable, 0);
                            this.labelBack     = getLine(29, this.labelTable, 0);
                            this.labelYes      = getLine(26, this.labelTable, 0);
                            this.labelOk       = getLine(26, this.labelTable, 0);
                            this.labelCancel   = getLine(27, this.labelTable, 0);
                            this.labelNext     = getLine(27, this.labelTable, 0);
                            this.labelMenu     = getLine(30, this.labelTable, 0);
                            this.labelDelete     = getLine(28, this.labelTable, 0);
                            this.labelNo       = getLine(26, this.labelTable, 0);
                            this.labelQuit     = getLine(27, this.labelTable, 0);
                            this.moreAboveLabel = getLine(31, this.labelTable, 0);
                            this.moreBelowLabel = getLine(32, this.labelTable, 0);
                            break;
                        case 9:
                            // Both font files are loaded before the fonts are built. debugFont
                            // refers to the same object as the main font.
                            initGraphics();
                            BitmapFont.loadFonts(new int[] {72}, "/PROPORTIONAL_PLAIN_SMALL");
                            BitmapFont.loadFonts(new int[] {73}, "/PROPORTIONAL_NUMBERS_SMALL");
                            this.font = debugFont = new BitmapFont(72, false);
                            this.smallFont = new BitmapFont(73, false);
                            break;
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            // Level loading frees memory before each of its steps.
                            System.gc();
                            switch (task) {
                                case 10:
                                    // Task 10 resets the player: level data unloaded, full health,
                                    // player animation loaded, facing right, state 0.
                                    unloadLevel();
                                    health = 100;
                                    playerAnim = BitmapFont.loadAnimation("/Wesley.uspac", "/Wesley.png", null);
                                    facingLeft = false;
                                    setPlayerState(0);
                                    setPlayerAnim(1, 0, facingLeft, facingLeft);
                                    break;
                                case 11:
                                    // Task 11 allocates single-entry camera arrays, with index 0
                                    // as the only camera, plus five script slots, then calls
                                    // initCamera. It is queued before task 12 loads the level.
                                    scriptTargets = new int[5];
                                    scriptModes = new int[5];
                                    scriptValues = new int[5];
                                    cameraModes = new int[1];
                                    cameraX = new int[1];
                                    cameraY = new int[1];
                                    cameraVelX = new int[1];
                                    cameraVelY = new int[1];
                                    viewLeft = new int[1];
                                    viewTop = new int[1];
                                    scrollLeft = new int[1];
                                    scrollTop = new int[1];
                                    viewWidths = new int[1];
                                    viewHeights = new int[1];
                                    offsetX = new int[1];
                                    offsetY = new int[1];
                                    cameraMinX = new int[1];
                                    cameraMinY = new int[1];
                                    cameraMaxX = new int[1];
                                    cameraMaxY = new int[1];
                                    cameraTargetX = new int[1];
                                    cameraTargetY = new int[1];
                                    cameraSettled = new boolean[1];
                                    initCamera();
                                    break;
                                case 12:
                                    // Loads the level and stage that were chosen before state 10
                                    // was entered.
                                    loadLevel(GameEngine.currentLevel, GameEngine.currentStage);
                                    break;
                                case 13:
                                    loadMenuAssets();
                                    break;
                                case 14:
                                    // Game text, with the results, end-message and in-game menu
                                    // lines, is loaded last.
                                    gameText = loadText(2);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            // Task 5 creates the messenger once. offline stays true until sign-in
                            // or a menu choice changes it.
                            if (task == 5) {
                                if (messenger == null) {
                                    messenger = new Messenger();
                                }
                                offline = true;
                            }
                            break;
                    }
                    // The head task is removed only after it has run. When the last one finishes,
                    // the array is dropped and the loop ends, but taskBudget stays set for now.
                    taskHead = (taskHead + 1) % taskQueue.length;
                    if (--taskCount <= 0) {
                        taskCount = 0;
                        taskQueue = null;
                        break;
                    }
                } while (System.currentTimeMillis() - startMs < 100);
            } else {
                // Only a call that finds no tasks resets taskBudget. So the frame after loading
                // finishes still shows a full bar, and loaders move on one update later, when
                // computeProgress returns -4096.
                taskBudget = 0;
            }

            int state = this.currentState();
            // Outside play every update counts as 150 ms, however much time really passed, so menu
            // timers count updates. Example: the 2000 ms splash needs 14 updates and the 1000 ms
            // multi-tap pause needs 7.
            if (state != 9) {
                deltaMs = 150;
            }

            switch (state) {
                // Logo state. Nothing is queued at start, so computeProgress already returns
                // -4096, and after loading the logo the first update moves on to state 1, which
                // queues the start-up tasks.
                case 0:
                    if (this.logoImage == null) {
                        // The logo is loaded here, before state 1 needs to draw it.
                        this.logoImage = BitmapFont.loadImage("/iplay.png");
                    }
                    if (computeProgress() == -4096) {
                        setState(1);
                        return;
                    }
                    break;
                // Start-up, return-to-menu and slot-reload loading end in the menu state once
                // every queued task is done.
                case 1:
                case 3:
                case 11:
                    if (computeProgress() == -4096) {
                        setState(5);
                        return;
                    }
                    break;
                // The splash ends once loading is done and either more than 2000 ms of counted
                // time has passed or key 14 is pressed.
                case 2:
                    this.splashTimer += deltaMs;
                    // blinkOn is forced on while the splash shows, so the blinking screens start
                    // visible.
                    blinkOn = true;
                    if (computeProgress() == -4096 && (this.splashTimer > 2000 || isKeyFired(14))) {
                        this.logoImage = null;
                        setState(5);
                        return;
                    }
                    break;
                case 4:
                    if (computeProgress() == -4096) {
                        setState(6);
                        return;
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 13: {
                    // list scrolling
                    if (currentScreen.getType() != -2 && scrollIndex != -1) {
                        // Scroll record of the current screen (layout in loadScreen). Key 16, or
                        // 18 when horizontal, moves forward up to the largest position; key 15, or
                        // 17, moves back down to 0. On paging screens key 14 jumps a page. [5]
                        // ends up holding the position before the last move.
                        int base = scrollIndex << 3;
                        boolean horizontal = scrollData[base + 6] == 1;
                        short position = scrollData[base];
                        short maxPosition = scrollData[base + 2];
                        short previous = scrollData[base + 5];
                        short total = scrollData[base + 4];
                        short visibleRows = scrollData[base + 1];
                        boolean paging = scrollData[base + 7] == 1;
                        short newPosition;
                        if (!isKeyFired(horizontal ? 18 : 16)) {
                            if (!isKeyFired(horizontal ? 17 : 15)) {
                                // Paging example: 12 items, 8 visible rows and position 0. Key 14
                                // jumps to min(8, 11) = 8. From 8, because 8 is not below 12 - 8 =
                                // 4, the position stays.
                                if (paging) {
                                    if (isKeyFired(14)) {
                                        if (position < total - visibleRows) {
                                            newPosition = (short) Math.min(position + visibleRows, total - 1);
                                        } else {
                                            newPosition = position;
                                        }
                                    } else {
                                        // With no key pressed, position and previous are both
                                        // written back unchanged.
                                        newPosition = position;
                                        position = previous;
                                    }
                                } else {
                                    newPosition = position;
                                    position = previous;
                                }
                            } else {
                                newPosition = (short) Math.max(position - 1, 0);
                            }
                        } else if (position < maxPosition) {
                            // Forward movement is clamped to the largest position, so a list never
                            // scrolls past its last full page.
                            newPosition = (short) Math.min(position + 1, maxPosition);
                        } else {
                            newPosition = position;
                        }
                        scrollData[base + 5] = position;
                        scrollData[base] = newPosition;
                    }

                    // Type -4 is multi-tap letter entry and -5 is numeric entry. Every other type
                    // moves a line cursor with keys 16 and 15.
                    if (currentScreen.getType() != -4) {
                        if (currentScreen.getType() != -5) {
                            if (currentScreen.getType() != -4 && currentScreen.getType() != -5 && isKeyFired(16)) {
                                BitmapFont current = currentScreen;
                                char[][][] lines = current.getLines();
                                int[] params = (int[]) current.params[0];
                                int line = params[2];
                                if (params[1] != -3) {
                                    int next;
                                    if (line + 1 < lines.length) {
                                        next = line + 1;
                                    } else {
                                        next = 0;
                                    }
                                    params[2] = next;
                                    params[7] = current.lineOffset(params[2]);
                                } else {
                                    // params[2] is not changed on type -3 lists; only params[7]
                                    // moves.
                                    params[7] = Math.min(current.getItemCount() - 1, line + 1);
                                }
                            } else if (currentScreen.getType() != -4 && currentScreen.getType() != -5 && isKeyFired(15)) {
                                BitmapFont current = currentScreen;
                                char[][][] lines = current.getLines();
                                int[] params = (int[]) current.params[0];
                                int line = params[2];
                                if (params[1] != -3) {
                                    int next;
                                    if (line - 1 < 0) {
                                        next = lines.length - 1;
                                    } else {
                                        next = line - 1;
                                    }
                                    params[2] = next;
                                    params[7] = current.lineOffset(params[2]);
                                } else {
                                    params[7] = Math.max(0, line - 1);
                                }
                            }
                        } else if (!isKeyFired(15)) {
                            // Numeric entry: key 15 acts as back, 16 as fire and 17 deletes. Each
                            // digit key appends its digit while fewer than inputLimit digits are
                            // typed.
                            if (!isKeyFired(16)) {
                                if (!isKeyFired(17)) {
                                    // numeric entry
                                    for (int key = 0; key < keyDigits.length; key++) {
                                        if (isKeyFired(0 + key)) {
                                            char c = keyDigits[key];
                                            if (typedBuffer.length < inputLimit) {
                                                char[] tinyBuffer = new char[typedBuffer.length + 1];
                                                System.arraycopy(typedBuffer, 0, tinyBuffer, 0, typedBuffer.length);
                                                tinyBuffer[typedBuffer.length] = c;
                                                typedBuffer = tinyBuffer;
                                            }
                                            // onTextChanged runs for each digit key press,
                                            // including when the buffer is already full.
                                            onTextChanged();
                                        }
                                    }
                                } else {
                                    backspacePassword();
                                }
                            } else {
                                onFireKey();
                            }
                        } else {
                            onBackKey();
                        }
                    } else if (!isKeyFired(15)) {
                        if (!isKeyFired(16)) {
                            if (!isKeyFired(17)) {
                                // multi-tap text entry
                                for (int key = 0; key < keyLetters.length; key++) {
                                    if (isKeyFired(0 + key)) {
                                        // A key different from the last one starts a new character
                                        // with its first entry, if the name has room. The same key
                                        // again replaces the last character with the next entry in
                                        // that key's list, wrapping: key 2 gives A, B, C, a, b, c,
                                        // 2, then A again.
                                        if (tapKey != key) {
                                            if (inputText.length < maxNameLength) {
                                                tapKey = key;
                                                tapLetter = 0;
                                                inputComplete = true;
                                                char c = keyLetters[key][0];
                                                if (inputText.length < maxNameLength) {
                                                    char[] tinyBuffer = new char[inputText.length + 1];
                                                    System.arraycopy(inputText, 0, tinyBuffer, 0, inputText.length);
                                                    tinyBuffer[inputText.length] = c;
                                                    inputText = tinyBuffer;
                                                }
                                                onTextChanged();
                                            }
                                        } else {
                                            tapLetter = (tapLetter + 1) % keyLetters[tapKey].length;
                                            char c = keyLetters[tapKey][tapLetter];
                                            // Cycling rewrites the last character in place, so the
                                            // length does not change.
                                            inputText[inputText.length - 1] = c;
                                            onTextChanged();
                                        }
                                        tapTimer = 0;
                                    }
                                }
                                // tapTimer resets on every press. After more than 1000 ms without
                                // one the letter is committed, and the next press of the same key
                                // starts a new character.
                                tapTimer += deltaMs;
                                if (tapTimer > 1000) {
                                    tapTimer = 0;
                                    tapKey = -1;
                                    tapLetter = 0;
                                    inputComplete = false;
                                    onTextChanged();
                                }
                            } else {
                                backspaceName();
                            }
                        } else {
                            onFireKey();
                        }
                    } else {
                        onBackKey();
                    }

                    // Key 14 selects the current item. Keys 21 and 22 run the right and left
                    // soft-key labels: target -2 selects the current item, -1 goes to
                    // onScreenCommand, and any other value opens that screen.
                    if (!isKeyFired(14)) {
                        if (!isKeyFired(21)) {
                            if (isKeyFired(22)) {
                                Object command = leftLabel;
                                if (command != null) {
                                    int target = currentScreen.getTarget(command);
                                    if (target != -2) {
                                        if (target == -1) {
                                            onScreenCommand(currentScreen, currentIndex, command);
                                        } else {
                                            enterScreen(target);
                                        }
                                    } else {
                                        // A -2 target means the soft key acts like pressing select
                                        // on the highlighted item.
                                        super.selectCurrentItem();
                                    }
                                }
                            }
                        } else {
                            Object command = rightLabel;
                            if (command != null) {
                                int target = currentScreen.getTarget(command);
                                if (target != -2) {
                                    if (target != -1) {
                                        enterScreen(target);
                                    } else {
                                        onScreenCommand(currentScreen, currentIndex, command);
                                    }
                                } else {
                                    super.selectCurrentItem();
                                }
                            }
                        }
                    } else {
                        super.selectCurrentItem();
                    }

                    // params[5] is a timeout and params[6] a repeat interval, both in ms, with -1
                    // meaning none. Both count in the 150 ms steps set above.
                    timeoutElapsed += deltaMs;
                    intervalElapsed += deltaMs;
                    int timeout = ((int[]) currentScreen.params[0])[5];
                    if (timeout != -1 && timeoutElapsed >= timeout) {
                        int index = currentIndex;
                        int current = currentState();
                        if (current == 5 || current == 6) {
                            // On timeout, screen 3 continues or returns to screen 5, and screen 4
                            // goes to 3. In operator builds the waiting screen 23 stops the
                            // messenger and continues according to pendingRequest.
                            switch (index) {
                                case 3:
                                    if (!MenuCanvas.canContinue()) {
                                        enterScreen(5);
                                        break;
                                    }
                                    setState(10);
                                    break;
                                case 4:
                                    enterScreen(3);
                                    break;
                                default:
                                    if (isOperatorCommunity()) {
                                        switch (index) {
                                            case 23:
                                                stopMessenger();
                                                switch (pendingRequest) {
                                                    case 0:
                                                        enterScreen(34);
                                                        break;
                                                    case 3:
                                                        enterScreen(39);
                                                        break;
                                                    case 24:
                                                        onResult(-1);
                                                        break;
                                                    case 26:
                                                    case 27: {
                                                        // The message line depends on the operator code: 48
                                                        // for the two codes tested first, 68 for the third,
                                                        // and 72 for any other.
                                                        int messageLine = 72;
                                                        if (!getOperatorCommunity().equals("SPR")
                                                                && !getOperatorCommunity().equals("NXT")) {
                                                            if (getOperatorCommunity().equals("CNG")) {
                                                                messageLine = 68;
                                                            }
                                                        } else {
                                                            messageLine = 48;
                                                        }
                                                        showMessage(new String(getLine(messageLine, menuText, 1)), -1);
                                                        break;
                                                    }
                                                    case 31:
                                                        enterScreen(33);
                                                        break;
                                                    case 43:
                                                        enterScreen(44);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                            }
                        }
                        // The timeout clock restarts only after it fires, so a screen's timeout
                        // repeats once per period while the screen stays up.
                        timeoutElapsed = 0L;
                    }

                    int interval = ((int[]) currentScreen.params[0])[6];
                    // Interval ticks apply only in states 5 and 6. Screens 3 and 4 flip blinkOn
                    // and rebuild; screen 1 counts promptCountdown down from 10, one per tick.
                    if (interval != -1 && intervalElapsed >= interval) {
                        intervalElapsed = 0L;
                        int index = currentIndex;
                        int current = currentState();
                        if (current != 5 && current != 6) {
                            break;
                        }
                        if (index == 4) {
                            blinkOn = !blinkOn;
                            buildMainMenu(index);
                            return;
                        }
                        if (index == 3) {
                            blinkOn = !blinkOn;
                            buildMainMenu(index);
                            break;
                        }
                        if (index == 1) {
                            // Example: with 150 ms steps and an interval of 1000 ms, each tick
                            // takes 7 updates, so the countdown from 10 ends after 70 updates.
                            promptCountdown--;
                            if (promptCountdown > 0) {
                                buildMainMenu(index);
                                return;
                            }
                            // When the countdown ends, the same flow as confirming the prompt
                            // runs: settings are saved, then the account check or screen 4
                            // follows, or screen 21 if saving failed.
                            if (saveSettings(-1)) {
                                if (isOperatorCommunity()) {
                                    if (getAccountName(false) != null && getAccountName(false).length != 0) {
                                        enterScreen(24);
                                        offline = false;
                                        return;
                                    }
                                    awaitResponse(24, 4);
                                    messenger.checkAccount(this);
                                    return;
                                }
                                enterScreen(4);
                                return;
                            }
                            enterScreen(21);
                            return;
                        }
                    }
                    break;
                }
                case 8: {
                    // Results state. revealNext is called once revealTimer is used up. When
                    // revealStep reaches 16, keys scroll the page or leave it.
                    revealTimer -= deltaMs;
                    if (revealTimer <= 0) {
                        super.revealNext();
                    }
                    if (revealStep == 16) {
                        // After the full reveal, key 22 returns to the main menu, keys 15 and 16
                        // scroll by 15 pixels, and keys 21 or 14 continue.
                        if (!isKeyFired(21) && !isKeyFired(14)) {
                            if (isKeyFired(22)) {
                                setState(3);
                                return;
                            }
                            if (isKeyFired(15) && canScrollUp) {
                                canScrollDown = true;
                                // Scrolling up always makes room to scroll down again, and
                                // reaching 0 hides the more-above marker.
                                scrollOffset -= 15;
                                if (scrollOffset <= 0) {
                                    scrollOffset = 0;
                                    canScrollUp = false;
                                    return;
                                }
                                break;
                            }
                            if (isKeyFired(16) && canScrollDown) {
                                if (scrollOffset == 0) {
                                    canScrollUp = true;
                                }
                                scrollOffset += 15;
                                // Scrolling stops at contentHeight - clipHeight. Example: content
                                // 300 and clip 200 stop at 100 on the seventh step, clamped from
                                // 105.
                                int maxOffset = contentHeight - clipHeight;
                                if (scrollOffset >= maxOffset) {
                                    scrollOffset = maxOffset;
                                    canScrollDown = false;
                                    return;
                                }
                            }
                            break;
                        }
                        // Continue, when not online with an operator: the next level loads; if
                        // currentLevel wrapped to 0 it goes to the main menu when offline. Every
                        // other case takes state 4, which reloads menu text and then enters state
                        // 6.
                        if (!isOperatorCommunity() || offline) {
                            if (GameEngine.currentLevel != 0) {
                                setState(10);
                                return;
                            }
                            if (offline) {
                                setState(3);
                                return;
                            }
                        }
                        setState(4);
                        return;
                    }
                    // Before the full reveal, key 21 reveals every remaining step and key 14
                    // reveals up to the end of the current group, at 3, 6, 9, 12 or 16. Example:
                    // at step 4, two calls reach 6.
                    if (!isKeyFired(21)) {
                        if (isKeyFired(14)) {
                            // skip to the next group of tallies
                            int step = revealStep;
                            int remaining = 16 - step;
                            if (step < 3) {
                                remaining = 3 - step;
                            } else if (step < 6) {
                                remaining = 6 - step;
                            } else if (step < 9) {
                                remaining = 9 - step;
                            } else if (step < 12) {
                                remaining = 12 - step;
                            }
                            int done = 0;
                            while (done < remaining) {
                                done++;
                                super.revealNext();
                            }
                        }
                        break;
                    }
                    // Key 21 reveals all steps at once. Example: at step 5, eleven calls reach 16.
                    int remaining = 16 - revealStep;
                    int done = 0;
                    while (done < remaining) {
                        done++;
                        super.revealNext();
                    }
                    break;
                }
                case 9: {
                    int phase = playPhase;
                    // Key 22, outside phase 4, opens the in-game menu on top of play, and that
                    // frame is not simulated.
                    if (phase != 4 && isKeyFired(22)) {
                        pushState(7);
                    } else {
                        switch (phase) {
                            case 1: {
                                // Slow motion runs at a third of the time. While trigger 88 has
                                // set triggerTimer to -1 with input locked, time stops, so that
                                // frame handles only the trigger's key prompt.
                                if (slowMotion) {
                                    deltaMs /= 3;
                                }
                                if (inputLocked && triggerType == 88 && triggerTimer == -1) {
                                    deltaMs = 0;
                                }

                                // projectiles
                                for (int p = 0; p < 10; p++) {
                                    // There are ten projectile slots: state 1 is flying, 2 is just
                                    // hit or blocked and freed next frame, 0 is free. The wanted
                                    // position is interpolated linearly from start to end over
                                    // projectileDuration ms, dividing first. Example: start 0, end
                                    // 10000, duration 1000 and time 250 give 2500.
                                    if (projectileState[p] == 1) {
                                        projectileTime[p] += deltaMs;
                                        int targetPosX = projectileStartX[p]
                                                + (projectileEndX[p] - projectileStartX[p]) / projectileDuration[p] * projectileTime[p];
                                        int targetPosY = projectileStartY[p]
                                                + (projectileEndY[p] - projectileStartY[p]) / projectileDuration[p] * projectileTime[p];
                                        int oldX = projectileX[p];
                                        int oldY = projectileY[p];
                                        int dx = targetPosX - oldX;
                                        int[] newX = new int[1];
                                        newX[0] = oldX;
                                        int[] newY = new int[1];
                                        newY[0] = oldY;
                                        int dy = targetPosY - oldY;
                                        boolean leftward = dx < 0;
                                        boolean upward = dy < 0;
                                        // Collision mode 2 is set for the projectile sweep, and
                                        // moveBox writes the reachable position into the
                                        // one-element arrays.
                                        setCollisionMode(2);
                                        moveBox(dx, dy, newX, newY);
                                        int movedX = newX[0] - oldX;
                                        int movedY = newY[0] - oldY;
                                        // The hit test uses a 2867-unit square placed behind the
                                        // new position along each axis of travel. Entities of type
                                        // 9 are not hit.
                                        int hit = findEntity(16, newX[0] - (leftward ? 2867 : 0),
                                                newY[0] - (upward ? 2867 : 0), 2867, 2867, -1, 0);
                                        if (hit != -1 && entityType(hit) != 9) {
                                            // A hit stops the projectile, and hitEntity receives
                                            // whether it was moving right.
                                            projectileState[p] = 2;
                                            hitEntity(hit, p, movedX > 0);
                                        }
                                        // If moveBox could not cover the whole step the projectile
                                        // stops. It is freed once its time runs out.
                                        if (movedX == targetPosX - oldX && movedY == targetPosY - oldY) {
                                            projectileX[p] = newX[0];
                                            projectileY[p] = newY[0];
                                        } else {
                                            projectileState[p] = 2;
                                        }
                                        if (projectileTime[p] >= projectileDuration[p]) {
                                            projectileState[p] = 0;
                                        }
                                    } else if (projectileState[p] == 2) {
                                        projectileState[p] = 0;
                                    }
                                }

                                // entities of the active room
                                int room = activeRoom();
                                // Actors and slot entities of the active room update in one
                                // sequence, with order counting across both groups.
                                int entityCount = roomEntityCount(room);
                                int order = 0;
                                for (int e = roomEntityStart[room]; e < roomEntityStart[room] + roomActorCount[room]; e++) {
                                    updateEntity(deltaMs, e, order);
                                    order++;
                                }
                                for (int e = roomSlotStart[room]; e < roomSlotStart[room] + roomSlotCount[room]; e++) {
                                    updateEntity(deltaMs, e, order);
                                    order++;
                                }
                                for (int e = roomEntityStart[room]; e < roomEntityStart[room] + entityCount; e++) {
                                    if (entitySprites[e] != null && isEntityActive(e)) {
                                        entitySprites[e].update(deltaMs);
                                        // While its animation runs, an entity of kind 35 hurts
                                        // everything near it. Each other entity found by
                                        // findEntity in its box, widened by 8192 on each side,
                                        // takes 100 damage, and kills are counted. An overlapping
                                        // player loses 100 health. When the animation ends, animId
                                        // switches to 24.
                                        if (entityKinds[e] == 35) {
                                            if (entitySprites[e].currentAnim != -1) {
                                                for (int other = findEntity(64, entityX(e) - 8192, entityY(e) - 8192,
                                                        entityWidth(e) + 16384, entityHeight(e) + 16384, e, 0);
                                                        other != -1;
                                                        other = findEntity(64, entityX(e) - 8192, entityY(e) - 8192,
                                                        entityWidth(e) + 16384, entityHeight(e) + 16384, e, other + 1)) {
                                                    if (other != e) {
                                                        boolean towardsRight = entityX(e) < entityX(other);
                                                        if (damageEntity(other, 100, true, towardsRight)) {
                                                            addKill();
                                                        }
                                                    }
                                                }
                                                // The player test uses the player box against the
                                                // widened entity box, and it applies only while the
                                                // player still has health.
                                                if (getHealth() > 0 && MenuCanvas.rectsOverlap(playerXs()[0], playerYs()[0],
                                                        playerXs()[0] + PLAYER_W, playerYs()[0] + PLAYER_H,
                                                        entityX(e) - 8192, entityY(e) - 8192,
                                                        entityX(e) + entityWidth(e) + 16384,
                                                        entityY(e) + entityHeight(e) + 16384)) {
                                                    setHealth(getHealth() - 100);
                                                }
                                            } else {
                                                entitySprites[e].animId = 24;
                                            }
                                        }
                                    }
                                }

                                // level triggers
                                if (triggerOffset != -1 && triggerType != -1) {
                                    // A trigger is pending when triggerOffset and triggerType are
                                    // set. A trigger that is not yet active starts if its byte 7
                                    // equals 1 and is cancelled otherwise. An active trigger is
                                    // updated by the second switch each frame until finishTrigger
                                    // or cancelTrigger runs.
                                    if (!triggerActive) {
                                        int tileX = readTriggerByte(triggerOffset, 1);
                                        int tileY = readTriggerByte(triggerOffset, 2);
                                        // markDone marks the trigger tile as done once the trigger
                                        // starts. Types that stay on the tile, or that may still
                                        // be cancelled, clear it.
                                        boolean markDone = true;
                                        boolean ready = readTriggerByte(triggerOffset, 7) == 1;
                                        if (ready) {
                                            int type = triggerType;
                                            int offset = triggerOffset;
                                            switch (type) {
                                                case 11:
                                                    markDone = false;
                                                    triggerActive = true;
                                                    inputLocked = false;
                                                    waitAtTrigger = false;
                                                    // Hint trigger: the duration word is multiplied by
                                                    // 1000. A negative value means no countdown, and the
                                                    // hint lasts while the player stays on the trigger
                                                    // cell.
                                                    triggerTimer = readTriggerWord(offset + 11) * 1000;
                                                    if (triggerTimer < 0) {
                                                        waitAtTrigger = true;
                                                    }
                                                    break;
                                                case 12:
                                                    markDone = false;
                                                    autoControl = false;
                                                    triggerActive = true;
                                                    inputLocked = true;
                                                    break;
                                                case 13:
                                                case 15:
                                                // Lift-style triggers 13, 15 and 18 need the target
                                                // in its ready state: 10 for kinds 118 and 120,
                                                // otherwise 4 or 22. The ride starts only with no
                                                // entity over the player, the player not in state 2,
                                                // 3 or 13, and fire pressed or auto-walk on.
                                                // Otherwise the trigger is cancelled.
                                                case 18: {
                                                    int target = readTriggerWord(offset + 9);
                                                    int amount = readTriggerWord(offset + 11);
                                                    markDone = false;
                                                    boolean usable;
                                                    if (entityKinds[target] != 118 && entityKinds[target] != 120) {
                                                        usable = entityState(target) == 4 || entityState(target) == 22;
                                                    } else {
                                                        usable = entityState(target) == 10;
                                                    }
                                                    if (usable) {
                                                        if (type == 18 && amount < 0) {
                                                            damagePlayer(1);
                                                        }
                                                        // Hint 5 is shown only when the player is not
                                                        // auto-walking.
                                                        if (!isAutoWalk()) {
                                                            showHint(5);
                                                        }
                                                        if (findEntity(16, playerCenterX - (PLAYER_W >> 1), playerCenterY - (PLAYER_H >> 1),
                                                                PLAYER_W, PLAYER_H, -1, 0) == -1 && playerState != 13
                                                                && playerState != 3 && playerState != 2
                                                                && (isKeyFired(14) || isAutoWalk())) {
                                                            if (entityKinds[target] == 3 && entityState(target) == 4
                                                                    && type != 18) {
                                                                // Riding kind 3 in state 4, unless the trigger is
                                                                // type 18, sets zone 4.
                                                                zoneType = 4;
                                                            }
                                                            triggerActive = true;
                                                            inputLocked = true;
                                                            powerDrain = false;
                                                            stopPlayer();
                                                            // The player is walked to 12288 left of the target
                                                            // entity's x, keeping the current y.
                                                            startMove(entityXs[target] - 12288, playerY[0], facingLeft,
                                                                    false, 8, 204800, 0, 6, false, false, false);
                                                            moveStep = 0;
                                                            break;
                                                        }
                                                    }
                                                    cancelTrigger();
                                                    break;
                                                }
                                                case 14:
                                                    triggerActive = true;
                                                    inputLocked = true;
                                                    activateEntity(readTriggerWord(offset + 9));
                                                    break;
                                                case 17:
                                                    markDone = false;
                                                    triggerActive = true;
                                                    inputLocked = true;
                                                    break;
                                                case 21: {
                                                    // Flips the value at offset 7 of the linked trigger
                                                    // between 0 and 1, which is the same field the ready
                                                    // test reads, then finishes.
                                                    int linked = findTriggerOffset(readTriggerWord(offset + 9));
                                                    if (linked != -1) {
                                                        boolean on = readTriggerWord(linked + 7) == 1;
                                                        writeTriggerWord(linked + 7, on ? 0 : 1);
                                                    }
                                                    super.finishTrigger();
                                                    break;
                                                }
                                                case 23:
                                                    // Auto-walk is toggled and walks in the direction
                                                    // the player faces now.
                                                    autoWalk = !autoWalk;
                                                    autoWalkLeft = facingLeft;
                                                    super.finishTrigger();
                                                    break;
                                                case 24: {
                                                    inputLocked = true;
                                                    triggerActive = true;
                                                    int target = readTriggerWord(offset + 9);
                                                    // The mover destination is given in cells and scaled
                                                    // by 40960, like all cell positions here. Kinds
                                                    // 18-20, 60, 61, 90 and 91 move at speed 1 and every
                                                    // other kind at 7.
                                                    int destX = readTriggerWord(offset + 11) * 40960;
                                                    int destY = readTriggerWord(offset + 13) * 40960;
                                                    boolean leftward = destX < entityX(target);
                                                    int mover = moverIndex(target);
                                                    moverActive[mover] = true;
                                                    moverTargetX[mover] = destX;
                                                    moverTargetY[mover] = destY;
                                                    byte kind = entityKinds[target];
                                                    if (kind != 60 && kind != 61 && kind != 90 && kind != 91
                                                            && kind != 19 && kind != 20 && kind != 18) {
                                                        moverSpeed[mover] = 7;
                                                    } else {
                                                        moverSpeed[mover] = 1;
                                                    }
                                                    moverLeft[mover] = leftward;
                                                    super.startMover(moverLeft[mover], target, mover);
                                                    break;
                                                }
                                                // Spawner start: a timer of 0 makes the first spawn
                                                // happen on the next active update.
                                                case 25:
                                                    inputLocked = true;
                                                    triggerActive = true;
                                                    triggerTimer = 0;
                                                    break;
                                                case 77:
                                                    // A non-negative first word locks input and sets
                                                    // zone 3 until the view closes (see the active
                                                    // case). A negative value damages the player
                                                    // instead.
                                                    if (readTriggerWord(offset + 9) >= 0) {
                                                        triggerActive = true;
                                                        inputLocked = true;
                                                        zoneType = 3;
                                                        powerDrain = false;
                                                        break;
                                                    }
                                                    damagePlayer(1);
                                                    break;
                                                case 86: {
                                                    // Music switch: turning it on plays sound 1 unless
                                                    // the other music is already on; turning it off
                                                    // plays sound 2 only if it was on.
                                                    boolean on = readTriggerWord(offset + 9) != 0;
                                                    if (on) {
                                                        if (!isAltMusic()) {
                                                            playSound(1, 1);
                                                        }
                                                    } else if (isAltMusic()) {
                                                        playSound(2, 1);
                                                    }
                                                    setAltMusic(on);
                                                    super.finishTrigger();
                                                    break;
                                                }
                                                case 87:
                                                    super.finishTrigger();
                                                    break;
                                                // The player centre is stored so that the active
                                                // case can tell when the player has stopped moving.
                                                case 88:
                                                    triggerActive = true;
                                                    inputLocked = true;
                                                    lastCenterX = playerCenterX;
                                                    lastCenterY = playerCenterY;
                                                    autoControl = true;
                                                    markDone = false;
                                                    beginCutscene();
                                                    break;
                                                case 90: {
                                                    // Camera cutscene: the camera jumps to the target
                                                    // entity in mode 2, and the active case waits for
                                                    // the key word at offset 13.
                                                    triggerActive = true;
                                                    inputLocked = true;
                                                    int target = readTriggerWord(offset + 9);
                                                    scriptTargets[0] = target;
                                                    scriptModes[0] = 4;
                                                    scriptValues[0] = readTriggerWord(offset + 13);
                                                    // Passing true moves the camera straight to the
                                                    // entity instead of easing toward it.
                                                    setCameraX(entityX(target), true);
                                                    setCameraY(entityY(target), true);
                                                    setCameraMode(2);
                                                    triggerTimer = 0;
                                                    autoControl = true;
                                                    beginCutscene();
                                                    break;
                                                }
                                                case 91: {
                                                    // The puzzle counts as solved only when all four
                                                    // listed entities are in state 6; otherwise the
                                                    // trigger is cancelled and can start again later.
                                                    boolean solved = true;
                                                    markDone = false;
                                                    if (entityState(readTriggerWord(offset + 9)) != 6) {
                                                        solved = false;
                                                    }
                                                    if (entityState(readTriggerWord(offset + 11)) != 6) {
                                                        solved = false;
                                                    }
                                                    if (entityState(readTriggerWord(offset + 13)) != 6) {
                                                        solved = false;
                                                    }
                                                    if (entityState(readTriggerWord(offset + 15)) != 6) {
                                                        solved = false;
                                                    }
                                                    if (solved) {
                                                        super.finishTrigger();
                                                        break;
                                                    }
                                                    cancelTrigger();
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                            if (markDone) {
                                                // The tile at the trigger's cell is marked done once
                                                // the trigger has started.
                                                markTile(tileX, tileY, 1, false);
                                            }
                                        } else {
                                            // A trigger that is not ready is dropped. If it
                                            // differs from the previous trigger, the previous
                                            // trigger's tile is marked again with the last
                                            // argument true.
                                            if (triggerOffset != prevTrigger) {
                                                markTile(readTriggerByte(prevTrigger, 1), readTriggerByte(prevTrigger, 2), 1, true);
                                            }
                                            cancelTrigger();
                                        }
                                    } else {
                                        switch (triggerType) {
                                            case 11: {
                                                // Waiting hints are cancelled as soon as the
                                                // player's centre leaves the trigger cell, with
                                                // cells 24 pixels wide. Timed hints count down
                                                // instead.
                                                if (waitAtTrigger) {
                                                    int cellX = toPixels(playerCenterX) / 24;
                                                    int cellY = toPixels(playerCenterY) / 24;
                                                    int tileX = readTriggerByte(prevTrigger, 1);
                                                    int tileY = readTriggerByte(prevTrigger, 2);
                                                    if (cellX != tileX || cellY != tileY) {
                                                        cancelTrigger();
                                                        break;
                                                    }
                                                } else {
                                                    triggerTimer -= deltaMs;
                                                }
                                                int key = readTriggerWord(triggerOffset + 9);
                                                showHint(key);
                                                // A timed hint that runs out clears all trigger
                                                // state without marking the tile.
                                                if (triggerTimer <= 0 && !waitAtTrigger) {
                                                    inputLocked = false;
                                                    triggerActive = false;
                                                    triggerOffset = -1;
                                                    triggerType = -1;
                                                    prevTrigger = -1;
                                                    break;
                                                }
                                                // Digit codes from level data map to action keys: 2
                                                // to up (15), 4 to left (17), 5 to fire (14), 6 to
                                                // right (18) and 8 to down (16). Other values are
                                                // used unchanged.
                                                switch (key) {
                                                    case 2: key = 15; break;
                                                    case 4: key = 17; break;
                                                    case 5: key = 14; break;
                                                    case 6: key = 18; break;
                                                    case 8: key = 16; break;
                                                    default: break;
                                                }
                                                // Holding the required key marks the tile done and
                                                // finishes the trigger. Fire also plays a 300 ms
                                                // action.
                                                if (isKeyHeld(key)) {
                                                    markTile(readTriggerByte(triggerOffset, 1), readTriggerByte(triggerOffset, 2), 1, false);
                                                    if (key == 14) {
                                                        playAction(300, 1, 0, false, 0, 0);
                                                    }
                                                    super.finishTrigger();
                                                }
                                                break;
                                            }
                                            case 12: {
                                                // Switch trigger: standing in the trigger cell and
                                                // holding fire activates both listed entities.
                                                // Leaving the cell drops the trigger without
                                                // finishing it.
                                                int cellX = toPixels(playerCenterX) / 24;
                                                int cellY = toPixels(playerCenterY) / 24;
                                                int tileX = readTriggerByte(triggerOffset, 1);
                                                int tileY = readTriggerByte(triggerOffset, 2);
                                                if (cellX == tileX && cellY == tileY) {
                                                    if (isKeyHeld(14)) {
                                                        int first = readTriggerWord(triggerOffset + 9);
                                                        activateEntity(readTriggerWord(triggerOffset + 11));
                                                        activateEntity(first);
                                                        markTile(readTriggerByte(triggerOffset, 1), readTriggerByte(triggerOffset, 2), 1, false);
                                                        super.finishTrigger();
                                                    }
                                                    break;
                                                }
                                                triggerOffset = -1;
                                                triggerType = -1;
                                                prevTrigger = -1;
                                                triggerActive = false;
                                                inputLocked = false;
                                                break;
                                            }
                                            // Lift ride update. Trigger 18 passes true instead of
                                            // false.
                                            case 13:
                                            case 15:
                                                super.updateLift(deltaMs, false);
                                                break;
                                            case 14:
                                                super.finishTrigger();
                                                break;
                                            case 17: {
                                                // Waits until flag bit 4 of the target is set,
                                                // keeping automatic control off meanwhile.
                                                int target = readTriggerWord(triggerOffset + 9);
                                                if ((entityFlags[target] & 4) != 4) {
                                                    autoControl = false;
                                                    break;
                                                }
                                                super.finishTrigger();
                                                break;
                                            }
                                            case 18:
                                                super.updateLift(deltaMs, true);
                                                break;
                                            case 24: {
                                                int target = readTriggerWord(triggerOffset + 9);
                                                int destX = readTriggerWord(triggerOffset + 11) * 40960;
                                                // Finishes when the mover passes its destination: a
                                                // leftward mover once its x is within one cell
                                                // (40960) right of it, a rightward mover once its x
                                                // reaches it.
                                                if (isMoverLeft(target) && entityX(target) <= destX + 40960
                                                        || !isMoverLeft(target) && entityX(target) >= destX) {
                                                    super.finishTrigger();
                                                }
                                                break;
                                            }
                                            case 25: {
                                                // spawner: places a new entity at the source every interval
                                                int source = readTriggerWord(triggerOffset + 9);
                                                int kind = readTriggerWord(triggerOffset + 11);
                                                int remaining = readTriggerWord(triggerOffset + 13);
                                                // 65535 stops the spawner. When the timer reaches
                                                // zero, the first free slot of the active room (flag
                                                // bit 4 clear, position 0,0) receives the new
                                                // entity, one unit above the source.
                                                if (triggerTimer != 65535) {
                                                    if (triggerTimer <= 0) {
                                                        int spawnRoom = activeRoom();
                                                        int sourceX = entityX(source);
                                                        int sourceY = entityY(source);
                                                        int slot = roomSlotStart[spawnRoom];
                                                        while (slot < roomSlotStart[spawnRoom] + roomSlotCount[spawnRoom]) {
                                                            if ((entityFlags[slot] & 4) != 0 || entityXs[slot] != 0
                                                                    || entityYs[slot] != 0) {
                                                                slot++;
                                                                continue;
                                                            }
                                                            // The spawned entity takes the source position and
                                                            // gets flags 0x10, 0x40 and 2; its owner is the
                                                            // source.
                                                            entityXs[slot] = sourceX;
                                                            entityYs[slot] = sourceY - 1;
                                                            entityFlags[slot] = (byte) (entityFlags[slot] | 0x10);
                                                            entityFlags[slot] = (byte) (entityFlags[slot] | 0x40);
                                                            entityFlags[slot] = (byte) (entityFlags[slot] | 0x40);
                                                            entityFlags[slot] = (byte) (entityFlags[slot] | 2);
                                                            int animated = -1;
                                                            entityKinds[slot] = (byte) kind;
                                                            entityOwners[slot] = source;
                                                            // Kinds 19, 20, 60, 61, 90 and 91 get a sprite from
                                                            // the level's sprite set, playing animation 1.
                                                            switch (kind) {
                                                                case 19:
                                                                case 20:
                                                                case 60:
                                                                case 61:
                                                                case 90:
                                                                case 91:
                                                                    animated = 1;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            if (animated != -1) {
                                                                entitySprites[slot] = new BitmapFont(spriteData[getSpriteSet()[1]], 0, true);
                                                                entitySprites[slot].setAnim(1);
                                                            }
                                                            // The source entity is activated with each spawn.
                                                            activateEntity(source);
                                                            break;
                                                        }
                                                        // The remaining count drops even when no free slot
                                                        // was found. Example: a count of 3 spawns three
                                                        // times, writing 2, then 1, then finishing. The wait
                                                        // between spawns is the word at offset 15 times
                                                        // 1000.
                                                        if (remaining - 1 > 0) {
                                                            triggerTimer = readTriggerWord(triggerOffset + 15) * 1000;
                                                            writeTriggerWord(triggerOffset + 13, remaining - 1);
                                                            break;
                                                        }
                                                        super.finishTrigger();
                                                        break;
                                                    }
                                                    triggerTimer -= deltaMs;
                                                }
                                                break;
                                            }
                                            case 77:
                                                // Waits for the view height to reach 0, then changes
                                                // room, restarts power drain and finishes.
                                                if (viewHeight() == 0) {
                                                    zoneType = 0;
                                                    changeRoom(true);
                                                    powerDrain = true;
                                                    super.finishTrigger();
                                                }
                                                break;
                                            case 88: {
                                                // While time runs, the trigger follows the player,
                                                // and leaving its cell area cancels it. When the
                                                // centre stops moving, triggerTimer becomes -1,
                                                // which freezes time at the top of play on following
                                                // frames.
                                                if (deltaMs != 0) {
                                                    int corner;
                                                    if (!facingLeft) {
                                                        corner = 3;
                                                    } else {
                                                        corner = 2;
                                                    }
                                                    int cellX = toPixels(playerX[corner]) / 24;
                                                    int cellY = toPixels(playerY[corner]) / 24;
                                                    int tileX = readTriggerByte(prevTrigger, 1);
                                                    int tileY = readTriggerByte(prevTrigger, 2);
                                                    // && binds more tightly than ||, so the trigger is
                                                    // cancelled when the player is off the trigger row,
                                                    // or is neither on nor next to the trigger column.
                                                    boolean closeEnough = cellX - 1 == tileX || cellX + 1 == tileX;
                                                    if (!closeEnough && cellX != tileX || cellY != tileY) {
                                                        cancelTrigger();
                                                        autoControl = false;
                                                        break;
                                                    }
                                                    if (lastCenterX == playerCenterX && lastCenterY == playerCenterY) {
                                                        // The value at offset 7 is set to 0, so this
                                                        // trigger's ready test fails from now on.
                                                        triggerTimer = -1;
                                                        writeTriggerWord(triggerOffset + 7, 0);
                                                        break;
                                                    }
                                                    lastCenterX = playerCenterX;
                                                    lastCenterY = playerCenterY;
                                                    break;
                                                }
                                                // While frozen, the hint and the optional hint line
                                                // are shown until the required key is held. Holding
                                                // it resets the timer, returns control and finishes
                                                // the trigger.
                                                int key = readTriggerWord(triggerOffset + 11);
                                                int hintLine = readTriggerWord(triggerOffset + 13);
                                                if (hintLine != 0) {
                                                    setHintLine(hintLine);
                                                }
                                                showHint(key);
                                                switch (key) {
                                                    case 2: key = 15; break;
                                                    case 4: key = 17; break;
                                                    case 5: key = 14; break;
                                                    case 6: key = 18; break;
                                                    case 8: key = 16; break;
                                                    default: break;
                                                }
                                                if (isKeyHeld(key)) {
                                                    triggerTimer = 0;
                                                    autoControl = false;
                                                    super.finishTrigger();
                                                }
                                                break;
                                            }
                                            case 90: {
                                                // Finishes as soon as the mapped key is held,
                                                // restoring camera mode 0. Until then triggerTimer
                                                // starts once effectSprite shows animation 6. After
                                                // 500 ms promptTimer runs up to getPromptDelay, and
                                                // both reset once triggerTimer reaches the delay
                                                // plus 1000, so the prompt cycle repeats.
                                                int key = readTriggerWord(triggerOffset + 13);
                                                switch (key) {
                                                    case 2: key = 15; break;
                                                    case 4: key = 17; break;
                                                    case 5: key = 14; break;
                                                    case 6: key = 18; break;
                                                    case 8: key = 16; break;
                                                    default: break;
                                                }
                                                if (!isKeyHeld(key)) {
                                                    if (triggerTimer != 0) {
                                                        triggerTimer += deltaMs;
                                                        if (triggerTimer >= 500) {
                                                            if (promptTimer >= getPromptDelay()) {
                                                                if (triggerTimer >= getPromptDelay() + 1000) {
                                                                    triggerTimer = 0;
                                                                    promptTimer = 0;
                                                                }
                                                                break;
                                                            }
                                                            promptTimer += deltaMs;
                                                        }
                                                        break;
                                                    }
                                                    if (effectSprite.animId == 6) {
                                                        triggerTimer += deltaMs;
                                                    }
                                                    break;
                                                }
                                                triggerTimer = 0;
                                                promptTimer = 0;
                                                setCameraMode(0);
                                                super.finishTrigger();
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    // No trigger is pending, so input is never left locked.
                                    inputLocked = false;
                                }

                                // player movement
                                touchedEntity = -1;
                                // Zero time, when trigger 88 has frozen play, skips the player
                                // update. Player state 6 skips it too.
                                if (deltaMs != 0) {
                                    if (playerSprite != null) {
                                        playerSprite.update(deltaMs);
                                    }
                                    if (playerState != 6) {
                                        // Player state 19 skips the normal controls and is handled
                                        // by the fall branch further down.
                                        if (playerState != 19) {
                                            // A key counts as held only while isKeyHeld is true
                                            // and isKeyTapped is false.
                                            upHeld = isKeyHeld(15) && !isKeyTapped(15);
                                            downHeld = isKeyHeld(16) && !isKeyTapped(16);
                                            leftHeld = isKeyHeld(17) && !isKeyTapped(17);
                                            rightHeld = isKeyHeld(18) && !isKeyTapped(18);
                                            fireHeld = isKeyHeld(14) && !isKeyTapped(14);
                                            actionHeld = isKeyHeld(10) && !isKeyTapped(10);
                                            // Under automatic control the move flags keep their
                                            // previous values. Auto-walk overrides the direction,
                                            // alternates up and down in state 5, and follows
                                            // climbingUp in state 1.
                                            if (!autoControl) {
                                                moveUp = upHeld;
                                                moveDown = downHeld;
                                                moveLeft = leftHeld;
                                                moveRight = rightHeld;
                                                moveFire = fireHeld;
                                                boolean action = actionHeld;
                                                // Auto-walk forces movement in autoWalkLeft's
                                                // direction whatever keys are pressed.
                                                if (autoWalk) {
                                                    if (!autoWalkLeft) {
                                                        moveRight = true;
                                                        moveLeft = false;
                                                    } else {
                                                        moveLeft = true;
                                                        moveRight = false;
                                                    }
                                                    if (playerState == 5) {
                                                        if (dropping) {
                                                            dropping = false;
                                                            moveDown = true;
                                                            moveUp = false;
                                                        } else {
                                                            moveUp = true;
                                                            moveDown = false;
                                                        }
                                                    } else if (playerState == 1) {
                                                        moveUp = climbingUp;
                                                        moveDown = !climbingUp;
                                                    }
                                                }
                                            }
                                            // Animation flags are rebuilt from 1 each frame. Later
                                            // steps OR in more bits, and setPlayerAnim reads the
                                            // total.
                                            animFlags = 0;
                                            addAnimFlags(1);
                                            // Cell coordinates are positions divided by 40960.
                                            // Ladder contact is dropped unless the foot cell or
                                            // the one to its right holds a ladder tile.
                                            int footCellX = playerX[2] / 40960;
                                            int footCellY = playerY[2] / 40960;
                                            if (!hasTile(footCellX, footCellY, LADDER) && !hasTile(footCellX + 1, footCellY, LADDER)) {
                                                contacts[6] = false;
                                            }
                                            updateContacts(false);
                                            moving = false;
                                            boolean turnRight = false;
                                            boolean turnLeft = false;
                                            idleTime += deltaMs;

                                            // hanging from a wall edge
                                            if (playerState != 8 && contacts[10] || contacts[9]) {
                                                // && binds more tightly than ||: not in state 8 with
                                                // contact 10, or contact 9. A hang tile beside the
                                                // matching contact starts a move to the cell's edge,
                                                // at the bottom of the row.
                                                int col = playerX[1] / 40960;
                                                int row = playerY[0] / 40960;
                                                boolean left = hasTile(col - 1, row, HANG_LEFT) && contacts[9];
                                                boolean right = hasTile(col + 1, row, HANG_RIGHT) && contacts[10];
                                                if (left || right) {
                                                    int baseX = col * 40960;
                                                    // Example: col 3 snaps to 122881 next to a left
                                                    // tile, or to 139263 next to a right tile.
                                                    targetX = baseX + (left ? 1 : 16383);
                                                    targetY = (row + 1) * 40960 - 1;
                                                    velY = 0;
                                                    velX = 0;
                                                    startMove(targetX, targetY, facingLeft, false, 128, 204800,
                                                            225280, 5, false, false, false);
                                                }
                                            }

                                            // running jump
                                            if (runTime == deltaMs && standing
                                                    && (playerState == 0 && playerRunning || playerState == 11)
                                                    && (facingLeft && !contacts[2] && contacts[11]
                                                    || !facingLeft && !contacts[3] && contacts[12])
                                                    && activeTriggerType() != 77) {
                                                // Running jump. runTime is reset to 0 while running
                                                // and increased by deltaMs later in the frame, so
                                                // with even frame times it equals deltaMs only if
                                                // the player was running last frame. The target is
                                                // one cell above the top of the foot cell.
                                                targetY = playerY[2] / 40960 * 40960 - 40960 - 1;
                                                int startX = playerX[0];
                                                int shift;
                                                if (!facingLeft) {
                                                    shift = -40960;
                                                } else {
                                                    shift = 40960;
                                                }
                                                // The move runs with flags 16777216, and
                                                // setPlayerState(13) gives it the out-and-back arc
                                                // handled in the scripted-move case.
                                                startMove(startX + shift, targetY, facingLeft, false, 16777216,
                                                        204800, 225280, 0, true, false, true);
                                                setPlayerState(13);
                                            }

                                            // slopes
                                            if (canSlide) {
                                                // Slides down a slope once the player's corner has
                                                // passed the diagonal of its cell. The y target adds
                                                // the remaining difference, so the box meets the
                                                // slope surface.
                                                if (contacts[13] && !facingLeft) {
                                                    int offsetToX = 40960 - playerX[1] % 40960;
                                                    int offsetToY = 40960 - playerY[1] % 40960;
                                                    if (playerX[1] % 40960 >= playerY[1] % 40960) {
                                                        startMove(playerX[0], playerY[0] + (offsetToY - offsetToX),
                                                                facingLeft, false, 16, 204800, 204800, 0, false, false, false);
                                                        setPlayerState(17);
                                                        slideRight = true;
                                                    }
                                                } else if (contacts[14] && facingLeft) {
                                                    int offsetInX = playerX[0] % 40960;
                                                    int offsetInY = playerY[0] % 40960;
                                                    if (offsetInX + offsetInY < 40960) {
                                                        startMove(playerX[0], playerY[0] + (40960 - offsetInX - offsetInY),
                                                                facingLeft, false, 16, 204800, 204800, 0, false, false, false);
                                                        setPlayerState(17);
                                                        slideRight = false;
                                                    }
                                                }
                                            }

                                            switch (playerState) {
                                                case 3: {
                                                    // State 3 arc. Against a wall it climbs the ledge
                                                    // instead. Otherwise the player moves forward at
                                                    // 191000, rises for the first 375 ms and falls until
                                                    // 750 ms. Fire in the first 300 ms queues an attack
                                                    // that fires at 300 ms.
                                                    if (facingLeft && contacts[2] || !facingLeft && contacts[3]) {
                                                        int ledgeY = playerY[2] / 40960 * 40960 - 40960 - 1;
                                                        int ledgeX = playerX[2] / 40960 * 40960;
                                                        targetY = ledgeY;
                                                        // Facing right puts the target 16383 inside the
                                                        // ledge cell; facing left puts it 1 inside.
                                                        targetX = ledgeX + (!facingLeft ? 16383 : 1);
                                                        startMove(targetX, targetY, facingLeft, true, 64, 122880,
                                                                327680, 5, false, false, false);
                                                        break;
                                                    }
                                                    airborne = true;
                                                    if (moveFire && !attackDone && stateTime < 300) {
                                                        attackQueued = true;
                                                    }
                                                    if (stateTime >= 300 && attackQueued) {
                                                        attackDone = true;
                                                        // Two effects spawn, one below and one above the
                                                        // player's reference point, carrying the current
                                                        // speed.
                                                        spawnEffect(4, playerX[4], playerY[4] + 22528 + 1, velX, 0, -1, 2);
                                                        spawnEffect(0, playerX[4], playerY[4] - 45056 + 11264, velX, velY, -1, 2);
                                                        attackQueued = false;
                                                    }
                                                    if (attackDone || attackQueued) {
                                                        addAnimFlags(262144);
                                                    }
                                                    if (facingLeft) {
                                                        velX = -191000;
                                                    } else {
                                                        velX = 191000;
                                                    }
                                                    moving = true;
                                                    stateTime += deltaMs;
                                                    if (stateTime < 750) {
                                                        if (stateTime <= 375) {
                                                            velY = -98000;
                                                        } else {
                                                            velY = 98000;
                                                        }
                                                    }
                                                    // Flag 16 (falling) is set once the foot is at or
                                                    // below its start height after the first frame. Flag
                                                    // 32 is set while rising, with gravity off.
                                                    if (stateTime > deltaMs && fallStartY <= playerY[2]) {
                                                        addAnimFlags(16);
                                                        break;
                                                    }
                                                    gravity = false;
                                                    addAnimFlags(32);
                                                    break;
                                                }
                                                case 4:
                                                    // Turning: 750 ms of a slow step at 16384 toward the
                                                    // facing side, then back to state 0.
                                                    turnTime += deltaMs;
                                                    if (turnTime < 750) {
                                                        moving = true;
                                                        addAnimFlags(4);
                                                        if (!facingLeft) {
                                                            velX = 16384;
                                                            break;
                                                        }
                                                        velX = -16384;
                                                        break;
                                                    }
                                                    setPlayerState(0);
                                                    break;
                                                case 7: {
                                                    // Hanging: the same edge snap as the wall-hang
                                                    // check, using the left tile unless there is a right
                                                    // hang tile.
                                                    int col = playerX[1] / 40960;
                                                    int row = playerY[0] / 40960;
                                                    boolean left = true;
                                                    if (hasTile(col + 1, row, HANG_RIGHT)) {
                                                        left = false;
                                                    }
                                                    int baseX = col * 40960;
                                                    targetX = baseX + (left ? 1 : 16383);
                                                    targetY = (row + 1) * 40960 - 1;
                                                    velY = 0;
                                                    velX = 0;
                                                    startMove(targetX, targetY, facingLeft, false, 128, 204800,
                                                            225280, 5, false, false, false);
                                                    break;
                                                }
                                                case 8:
                                                case 13:
                                                case 16:
                                                case 17:
                                                case 18: {
                                                    addAnimFlags(actionFlags);
                                                    // Scripted moves from startMove. By velocity, each
                                                    // axis moves at its speed until it reaches the
                                                    // target and then snaps. When both are done, the
                                                    // optional flip and the next state follow.
                                                    if (!actionByFrames) {
                                                        boolean doneX = false;
                                                        boolean doneY = false;
                                                        if (actionLeftward && playerX[0] > actionX
                                                                || !actionLeftward && playerX[0] < actionX) {
                                                            int speed;
                                                            if (!actionLeftward) {
                                                                speed = actionSpeedX;
                                                            } else {
                                                                speed = -actionSpeedX;
                                                            }
                                                            velX = speed;
                                                            moving = true;
                                                        } else {
                                                            // setBox places the whole box from the top-left x
                                                            // and y, so all corner entries stay consistent after
                                                            // a snap.
                                                            GameEngine.setBox(playerX, playerY, actionX, playerY[0], PLAYER_W, PLAYER_H);
                                                            velX = 0;
                                                            doneX = true;
                                                        }
                                                        if (actionUpward && playerY[0] > actionY
                                                                || !actionUpward && playerY[0] < actionY) {
                                                            int speed;
                                                            if (!actionUpward) {
                                                                speed = actionSpeedY;
                                                            } else {
                                                                speed = -actionSpeedY;
                                                            }
                                                            velY = speed;
                                                        } else {
                                                            doneY = true;
                                                            GameEngine.setBox(playerX, playerY, playerX[0], actionY, PLAYER_W, PLAYER_H);
                                                            if (!keepVelY) {
                                                                velY = 0;
                                                            }
                                                        }
                                                        if (doneX && doneY) {
                                                            GameEngine.setBox(playerX, playerY, actionX, actionY, PLAYER_W, PLAYER_H);
                                                            if (flipAtEnd) {
                                                                facingLeft = !facingLeft;
                                                                if (playerState == 13) {
                                                                    autoWalkLeft = !autoWalkLeft;
                                                                }
                                                            }
                                                            // A slope slide counts how many diagonal slope cells
                                                            // follow and starts one long move across all of
                                                            // them, then switches to state 16. Leaving 16 turns
                                                            // gravity on again.
                                                            if (playerState == 17) {
                                                                int offset;
                                                                if (!slideRight) {
                                                                    offset = playerX[0] % 40960;
                                                                } else {
                                                                    offset = 40960 - playerX[1] % 40960;
                                                                }
                                                                int corner = slideRight ? 1 : 0;
                                                                int steps = 1;
                                                                int col = playerX[corner] / 40960;
                                                                int row = playerY[corner] / 40960;
                                                                if (slideRight) {
                                                                    // The loop stops at the first cell that is no longer
                                                                    // a slope, so steps-- leaves the count of slope
                                                                    // cells passed.
                                                                    for (; slopeAt(col + steps, row + steps, 0, 0, 1, 1) == 0; steps++) {}
                                                                    steps--;
                                                                    startMove(playerX[0] + offset + 40960 * steps - 1,
                                                                            playerY[0] + offset + 40960 * steps + 1,
                                                                            facingLeft, false, 268435456, 204800,
                                                                            204800, 2, false, false, false);
                                                                } else {
                                                                    for (; slopeAt(col - steps, row + steps, 0, 0, 1, 1) == 1; steps++) {}
                                                                    steps--;
                                                                    startMove(playerX[0] - offset - 40960 * steps - 1,
                                                                            playerY[0] + offset + 40960 * steps + 1,
                                                                            facingLeft, false, 268435456, 204800,
                                                                            204800, 2, false, false, false);
                                                                }
                                                                // State 16 then carries the long slide; when it
                                                                // finishes, the branch below switches gravity back
                                                                // on.
                                                                setPlayerState(16);
                                                            } else {
                                                                boolean startFall = playerState == 16;
                                                                setPlayerState(nextState);
                                                                if (startFall) {
                                                                    gravity = true;
                                                                }
                                                            }
                                                        }
                                                    } else if (playerSprite != null && playerAnimFlag == actionFlags
                                                            && playerSprite.frameIndex != actionFrame) {
                                                        short[] data = playerSprite.animData.getData();
                                                        short frames = data[BitmapFont.frameTableOffset(data) + (playerSprite.animIndex << 1) + 1];
                                                        actionFrame = playerSprite.frameIndex;
                                                        // By animation frames, the position follows the
                                                        // frame number. Example: 4 frames and actionDX 40960
                                                        // put frame 0 at +10240 and frame 3 at +40960.
                                                        int posX = actionX + actionDX * (actionFrame + 1) / frames;
                                                        int posY = actionY + actionDY * (actionFrame + 1) / frames;
                                                        // State 13 goes out and back. Example: with 4 frames
                                                        // and actionDY -20480, frames 0-3 give -10240,
                                                        // -20480, -10240 and 0.
                                                        if (playerState == 13) {
                                                            int half = frames >> 1;
                                                            boolean rising = actionFrame < half;
                                                            if (rising) {
                                                                posY = actionY + actionDY * (actionFrame + 1) / half;
                                                            } else {
                                                                posY = actionY + actionDY - actionDY * (actionFrame - half + 1) / half;
                                                            }
                                                        }
                                                        GameEngine.setBox(playerX, playerY, posX, posY, PLAYER_W, PLAYER_H);
                                                        // The last frame ends the move with the same flip
                                                        // and next-state handling as the velocity branch.
                                                        if (actionFrame + 1 == frames) {
                                                            if (!keepVelY) {
                                                                velY = 0;
                                                            }
                                                            if (flipAtEnd) {
                                                                facingLeft = !facingLeft;
                                                                if (playerState == 13) {
                                                                    autoWalkLeft = !autoWalkLeft;
                                                                }
                                                            }
                                                            setPlayerState(nextState);
                                                        }
                                                    } else {
                                                        velX = 0;
                                                        velY = 0;
                                                    }
                                                    canClimb = false;
                                                    // Jump attack: fire before 450 ms queues an effect
                                                    // that spawns at 450 ms. Once queued or done, flag
                                                    // 33554432 stays set.
                                                    if (playerState == 13) {
                                                        stateTime += deltaMs;
                                                        if (moveFire && !attackDone && stateTime < 450) {
                                                            attackQueued = true;
                                                        }
                                                        if (stateTime >= 450 && attackQueued) {
                                                            int effect = !facingLeft ? 6 : 2;
                                                            int baseX = playerX[4];
                                                            int shift = !facingLeft ? -24576 : 49153;
                                                            spawnEffect(effect, baseX + shift, playerY[4] + 16896, velX, velY, -1, 3);
                                                            attackQueued = false;
                                                            attackDone = true;
                                                        }
                                                        if (!attackQueued && !attackDone) {
                                                            break;
                                                        }
                                                        actionFlags = 33554432;
                                                        addAnimFlags(33554432);
                                                    }
                                                    break;
                                                }
                                                case 10:
                                                    updateAction(deltaMs);
                                                    break;
                                                case 11:
                                                    updateAction(deltaMs);
                                                    // Attack state: the effect spawns once after 400 ms,
                                                    // and releasing fire ends the state.
                                                    if (!attackDone && actionElapsed >= 400) {
                                                        int effect = !facingLeft ? 2 : 6;
                                                        int baseX = playerX[4];
                                                        int shift = !facingLeft ? 36865 : -12288;
                                                        spawnEffect(effect, baseX + shift, playerY[4] - 11264, velX, velY, -1, 1);
                                                        attackDone = true;
                                                    }
                                                    if (!moveFire) {
                                                        setPlayerState(actionNextState);
                                                    }
                                                    break;
                                                case 12:
                                                    damagePlayer(3);
                                                    break;
                                                default:
                                                    break;
                                            }

                                            // attack
                                            if (canAttack && moveFire) {
                                                // Melee: a 32768 by 45056 box in front of the player
                                                // finds a target. The box is shifted by 8192 when
                                                // facing left and raised by 22528 when crouched.
                                                setCollisionMode(3);
                                                int baseX = playerX[0];
                                                int shiftX = !facingLeft ? 0 : 8192;
                                                int baseY = playerY[0];
                                                int hitX = baseX - shiftX;
                                                int shiftY = !standing ? 22528 : 0;
                                                int hit = findEntity(16, hitX, baseY - shiftY, 32768, 45056, -1, 0);
                                                // Types 28 and 29 and kinds 33, 52, 56 and 116 count
                                                // as misses, and a miss spawns a swing effect. A
                                                // fast swing while standing turns into attack state
                                                // 11.
                                                if (hit != -1 && entityType(hit) != 28 && entityType(hit) != 29
                                                        && entityKinds[hit] != 33 && entityKinds[hit] != 116
                                                        && entityKinds[hit] != 116 && entityKinds[hit] != 52
                                                        && entityKinds[hit] != 56) {
                                                    if (Math.abs(velX) > 16384) {
                                                        playAction(600, 536870912, 0, true, 102400, 0);
                                                    } else {
                                                        playAction(600, 32768, 0, false, 0, 0);
                                                    }
                                                    if (entityType(hit) != 9) {
                                                        boolean fromFront = !isMirrored();
                                                        // Kicking from the front is the opposite of
                                                        // isMirrored. A kick that kills clears the combo
                                                        // target and counts the kill.
                                                        if (kickEntity(hit, fromFront)) {
                                                            setComboTarget(-1);
                                                            addKill();
                                                        }
                                                    }
                                                } else {
                                                    int effect = facingLeft ? 6 : 2;
                                                    int effectX = playerX[4] + (facingLeft ? -12288 : 36865);
                                                    int effectY = playerY[4] + (!standing ? -5632 : -11264);
                                                    spawnEffect(effect, effectX, effectY, velX, velY, -1, 1);
                                                    if (Math.abs(velX) > 16384 && standing) {
                                                        playAction(800, 131072, 0, true, 204800, 0);
                                                        setPlayerState(11);
                                                        attackDone = false;
                                                    } else {
                                                        playAction(300, 65536, 0, false, 0, 0);
                                                    }
                                                }
                                                setCollisionMode(0);
                                            }

                                            // jump / drop
                                            if (canJump) {
                                                // Jump moves up 45056 and forward about 35840,
                                                // entering state 18. Down drops 20480 through the
                                                // floor.
                                                addAnimFlags(128);
                                                if (moveUp) {
                                                    targetY = playerY[0] - 45056;
                                                    if (!facingLeft) {
                                                        targetX = playerX[0] + 35840 + 1;
                                                    } else {
                                                        targetX = playerX[0] - 35841;
                                                    }
                                                    startMove(targetX, targetY, facingLeft, true, 256, 225280, 122880,
                                                            0, false, false, true);
                                                    setPlayerState(18);
                                                } else if (moveDown) {
                                                    startMove(playerX[0], playerY[0] + 20480, facingLeft, false, 16, 0,
                                                            327680, 2, false, true, false);
                                                    dropping = true;
                                                }
                                            }

                                            // ledge grab
                                            boolean ledgeJump = standing && playerState == 0 && playerRunning
                                                    && (facingLeft && contacts[2] && contacts[11]
                                                    || !facingLeft && contacts[3] && contacts[12]);
                                            // Ledge grab on up, or while running into a wall with
                                            // contact. Against a wall the player climbs the ledge;
                                            // otherwise, after more than 600 ms idle, a jump
                                            // (state 3) starts and fallStartY is recorded.
                                            if (canGrab && health > 0 && (moveUp || ledgeJump)) {
                                                dropping = false;
                                                if (facingLeft && contacts[2] || !facingLeft && contacts[3]) {
                                                    int ledgeY = playerY[2] / 40960 * 40960 - 40960 - 1;
                                                    int ledgeX = playerX[2] / 40960 * 40960;
                                                    targetY = ledgeY;
                                                    targetX = ledgeX + (!facingLeft ? 16383 : 1);
                                                    startMove(targetX, targetY, facingLeft, true, 64, 122880, 327680,
                                                            5, false, false, false);
                                                } else if (idleTime > 600) {
                                                    idleTime = 0;
                                                    fallStartY = playerY[2];
                                                    setPlayerState(3);
                                                    addAnimFlags(32);
                                                }
                                            }

                                            // drop over an edge
                                            if (canTurn && (moveDown || contacts[5] && !facingLeft || contacts[4] && facingLeft)
                                                    && (contacts[0] || contacts[1])) {
                                                // Drop over the edge: the player faces the edge,
                                                // then moves one cell over and 45056 down. Facing
                                                // left needs a hang tile; without one the flip is
                                                // undone and nothing moves.
                                                boolean canDrop = true;
                                                boolean flipped = false;
                                                if (contacts[0] && !facingLeft || contacts[1] && facingLeft) {
                                                    flipped = true;
                                                    facingLeft = !facingLeft;
                                                }
                                                stopPlayer();
                                                targetY = playerY[0] + 45056;
                                                if (facingLeft) {
                                                    int col = playerX[1] / 40960;
                                                    if (!hasTile(col, playerY[3] / 40960, HANG_RIGHT)) {
                                                        canDrop = false;
                                                    }
                                                    targetX = col * 40960 - 24577;
                                                } else {
                                                    targetX = playerX[0] / 40960 * 40960 + 40960 + 1;
                                                }
                                                if (!canDrop) {
                                                    if (flipped) {
                                                        facingLeft = !facingLeft;
                                                    }
                                                } else {
                                                    startMove(targetX, targetY, facingLeft, false, 512, 204800, 122880,
                                                            5, true, false, true);
                                                    dropping = true;
                                                }
                                            }

                                            // walking / running
                                            if (canRun) {
                                                // Direction held for more than 150 ms runs at
                                                // 204800. Shorter presses against the facing side
                                                // start the turn state, and shorter presses toward
                                                // it only mark a turn for the animation. Example:
                                                // with 50 ms frames, running starts on the fourth
                                                // frame (200 ms).
                                                if (!moveLeft) {
                                                    if (moveRight) {
                                                        runHoldTime += deltaMs;
                                                        moving = true;
                                                        if (runHoldTime > 150) {
                                                            velX = 204800;
                                                            // Running cancels a turn in progress by returning to
                                                            // state 0.
                                                            if (playerState == 4) {
                                                                setPlayerState(0);
                                                            }
                                                            playerRunning = true;
                                                            runTime = 0;
                                                            addAnimFlags(8);
                                                        } else {
                                                            playerRunning = false;
                                                            if (playerState != 4 && !facingLeft) {
                                                                turnTime = 0;
                                                                setPlayerState(4);
                                                                velX = 16384;
                                                                addAnimFlags(4);
                                                            } else {
                                                                turnRight = true;
                                                            }
                                                        }
                                                    } else {
                                                        runHoldTime = 0;
                                                    }
                                                } else {
                                                    runHoldTime += deltaMs;
                                                    moving = true;
                                                    if (runHoldTime <= 150) {
                                                        playerRunning = false;
                                                        if (playerState != 4 && facingLeft) {
                                                            turnTime = 0;
                                                            setPlayerState(4);
                                                            velX = -16384;
                                                            addAnimFlags(4);
                                                        } else {
                                                            turnLeft = true;
                                                        }
                                                    } else {
                                                        velX = -204800;
                                                        if (playerState == 4) {
                                                            setPlayerState(0);
                                                        }
                                                        playerRunning = true;
                                                        runTime = 0;
                                                        addAnimFlags(8);
                                                    }
                                                }
                                            }

                                            // crouch / climb down
                                            if (canCrouch) {
                                                // Down while standing crouches by shrinking the box
                                                // to CROUCH_H. Down while already crouched climbs
                                                // onto a ladder in the cell below.
                                                if (moveDown && standing) {
                                                    GameEngine.setBox(playerX, playerY, playerX[4], playerY[4], PLAYER_W, CROUCH_H);
                                                    standing = false;
                                                    playAction(playerRunning ? 0 : 500, 8192, 0, false, 0, 0);
                                                } else if (moveDown) {
                                                    int col = playerX[!facingLeft ? 3 : 2] / 40960;
                                                    int row = playerY[2] / 40960;
                                                    if (hasTile(col, row + 1, LADDER)) {
                                                        stopPlayer();
                                                        // The ladder target is 8192 inside the column, one
                                                        // and a half cells below the current row.
                                                        targetX = col * 40960 + 8192;
                                                        targetY = row * 40960 + 40960 + 20480;
                                                        if (targetX < playerX[2]) {
                                                            velX = 1;
                                                            facingLeft = true;
                                                        } else {
                                                            velX = -1;
                                                            facingLeft = false;
                                                        }
                                                        climbingUp = false;
                                                        startMove(targetX, targetY, facingLeft, false, 4096, 204800,
                                                                81920, 1, false, false, false);
                                                    }
                                                }
                                            }

                                            // stand up again if there is room
                                            boolean headroom = false;
                                            // Headroom test: a copy of the box is moved up by
                                            // CROUCH_H, and only if its entry 2 ends at the
                                            // current entry 0 did it move the full way. Auto-walk
                                            // remembers a blocked attempt in wantStand.
                                            if (!standing) {
                                                int[] testX = new int[6];
                                                int[] testY = new int[6];
                                                System.arraycopy(playerX, 0, testX, 0, 6);
                                                System.arraycopy(playerY, 0, testY, 0, 6);
                                                moveBox(0, -CROUCH_H, testX, testY);
                                                headroom = testY[2] == playerY[0];
                                                if (autoWalk && !wantStand) {
                                                    wantStand = !headroom;
                                                }
                                            }
                                            // Standing needs canStand, headroom and either up or a
                                            // remembered wish to stand.
                                            if (canStand && !standing && (moveUp || wantStand) && headroom) {
                                                GameEngine.setBox(playerX, playerY, playerX[0], playerY[0] - CROUCH_H, PLAYER_W, PLAYER_H);
                                                standing = true;
                                                wantStand = false;
                                                playAction(playerRunning ? 0 : 500, 16384, 0, false, 0, 0);
                                            }
                                            // The first 400 ms of a run while standing adds flag 2
                                            // and gives a starting speed of 102400 if none was
                                            // set.
                                            if (playerRunning && playerState == 0) {
                                                runTime += deltaMs;
                                                if (standing && runTime < 400) {
                                                    addAnimFlags(2);
                                                    if (velX == 0) {
                                                        velX = (!facingLeft) ? 102400 : -102400;
                                                        moving = true;
                                                    }
                                                }
                                            } else if (playerState != 11) {
                                                playerRunning = false;
                                            }

                                            // start climbing a ladder
                                            if (canClimb && contacts[6] && (moveUp || velY != 0 && !contacts[7])
                                                    && (standing || headroom)) {
                                                // Ladder climb: picks the ladder cell at or to the
                                                // right of the foot, steps to 8192 inside it, and
                                                // turns the player to face it.
                                                stopPlayer();
                                                int col = playerX[2] / 40960;
                                                if (!hasTile(col, playerY[2] / 40960, LADDER)) {
                                                    col++;
                                                }
                                                targetX = col * 40960 + 8192;
                                                moving = true;
                                                if (targetX >= playerX[2]) {
                                                    facingLeft = false;
                                                } else {
                                                    facingLeft = true;
                                                }
                                                climbingUp = true;
                                                startMove(targetX, playerY[0], facingLeft, false, 8, 204800, 0, 1,
                                                        false, false, false);
                                            }
                                            // Gravity adds 1310 per ms, capped at 2621440.
                                            // Example: 50 ms adds 65500.
                                            if (gravity) {
                                                velY += 1310 * deltaMs;
                                                velY = Math.min(2621440, velY);
                                            }

                                            // on a ladder
                                            if (onLadder) {
                                                // On a ladder, up climbs at 81920, or climbs off at
                                                // the top when contact 8 is set. Down descends and
                                                // stands at the bottom. No key holds still. Losing
                                                // ladder contact ends climbing.
                                                if (!moveUp) {
                                                    if (moveDown) {
                                                        if (!contacts[7]) {
                                                            addAnimFlags(4096);
                                                        } else {
                                                            setPlayerState(0);
                                                        }
                                                        velY = 81920;
                                                    } else {
                                                        velY = 0;
                                                        addAnimFlags(1024);
                                                    }
                                                } else if (contacts[8]) {
                                                    int topY = playerY[0] / 40960 * 40960 - 45056 - 1;
                                                    startMove(playerX[0], topY, false, true, 1073741824, 0, 81920, 0,
                                                            false, false, true);
                                                } else {
                                                    velY = -81920;
                                                    addAnimFlags(2048);
                                                }
                                                if (!contacts[6]) {
                                                    setPlayerState(0);
                                                }
                                            }

                                            // projectiles hitting the player
                                            if (activeTriggerType() != 18) {
                                                // Projectile hits cost 10 health each, except during
                                                // triggers 13 and 77. During trigger 18 no hits are
                                                // checked at all.
                                                int px = playerX[0];
                                                int py = playerY[0];
                                                for (int p = 0; p < 10; p++) {
                                                    if (projectileState[p] == 1 && MenuCanvas.rectsOverlap(px, py, px + PLAYER_W,
                                                            py + PLAYER_H, projectileX[p], projectileY[p],
                                                            projectileX[p] + 2867, projectileY[p] + 2867)) {
                                                        projectileState[p] = 2;
                                                        if (activeTriggerType() != 13 && activeTriggerType() != 18
                                                                && activeTriggerType() != 77) {
                                                            setHealth(getHealth() - 10);
                                                        }
                                                    }
                                                }
                                            }
                                            if (!moving) {
                                                velX = 0;
                                            }
                                            // Velocities are per second: divide by 1000 first,
                                            // then multiply by ms. Example: 204800 over 50 ms
                                            // gives 204 * 50 = 10200, with the remainder of 800
                                            // dropped.
                                            int stepX = velX / 1000 * deltaMs;
                                            int stepY = velY / 1000 * deltaMs;
                                            // At zero health a death action plays, unless the
                                            // player is already in a locked state. In state 5 the
                                            // player drops first.
                                            if (health <= 0) {
                                                int deadState = playerState;
                                                if (deadState != 8 && deadState != 10 && deadState != 12
                                                        && deadState != 3 && deadState != 2) {
                                                    if (deadState == 5) {
                                                        startMove(playerX[0], playerY[0] + 20480, facingLeft, false, 16,
                                                                0, 327680, 2, false, true, false);
                                                        dropping = true;
                                                    } else if (dropping) {
                                                        playAction(600, 2097152, 12, false, 0, 0);
                                                    } else {
                                                        playAction(600, 8388608, 12, false, 0, 0);
                                                    }
                                                }
                                            }
                                            int oldFootY = playerY[2];
                                            int stateNow = playerState;
                                            // Any state not in this list falls back to 0 before
                                            // the move.
                                            if (stateNow != 17 && stateNow != 16 && stateNow != 13 && stateNow != 11
                                                    && stateNow != 10 && stateNow != 9 && stateNow != 8 && stateNow != 3
                                                    && stateNow != 4 && stateNow != 5 && stateNow != 1 && stateNow != 6
                                                    && stateNow != 12 && stateNow != 2 && stateNow != 14
                                                    && stateNow != 15 && stateNow != 18) {
                                                setPlayerState(0);
                                            }
                                            setCollisionMode(0);
                                            // contacts is cleared before the move each frame.
                                            contacts = new boolean[16];
                                            int oldY = playerY[0];
                                            int oldX = playerX[0];
                                            // moveBox moves all six entries of the box at once.
                                            moveBox(stepX, stepY, playerX, playerY);
                                            int xPosDelta = playerX[0] - oldX;
                                            int yPosDelta = playerY[0] - oldY;
                                            // Fall distance adds up only in states 2 and 3.
                                            if (playerState != 2 && playerState != 3) {
                                                fallDistance = 0;
                                            } else {
                                                fallDistance += yPosDelta;
                                            }
                                            int fallState;
                                            // Moving down in a state that does not move on its own
                                            // becomes a fall (state 2), except in state 19.
                                            if (yPosDelta > 0 && (fallState = playerState) != 10 && fallState != 9
                                                    && fallState != 8 && fallState != 18 && fallState != 3
                                                    && fallState != 1 && fallState != 17 && fallState != 16) {
                                                if (fallState != 19) {
                                                    setPlayerState(2);
                                                }
                                                addAnimFlags(16);
                                            } else if (yPosDelta == 0 && (playerState == 3 && airborne || playerState == 2)) {
                                                int landState = playerState;
                                                if (landState != 11 && landState != 17 && landState != 16
                                                        && landState != 13 && landState != 10 && landState != 9
                                                        && landState != 18 && landState != 8 && landState != 4
                                                        && landState != 5 && landState != 1 && landState != 14
                                                        && landState != 15) {
                                                    if (fallDistance > 143360 && touchedEntity != -1) {
                                                        hitEntity(touchedEntity, -1, true);
                                                    }
                                                    if (fallDistance > 327680 && activeTriggerType() != 18
                                                            && activeTriggerType() != 77) {
                                                        setHealth(0);
                                                        playAction(600, 2097152, 12, false, 0, 0);
                                                    } else if (!contacts[9] && !contacts[10]) {
                                                        if (health > 0) {
                                                            dropping = false;
                                                        }
                                                        setPlayerState(0);
                                                    }
                                                    Math.min(BitmapFont.div(fallDistance, 327680), 4096);
                                                    fallDistance = 0;
                                                }
                                            }
                                            // Crouch-sliding at full run speed, and the jump state
                                            // 18, damage the entity touched.
                                            if (canStand && !standing && Math.abs(velX) == 204800 && touchedEntity != -1) {
                                                damageEntity(touchedEntity, 2, true, !facingLeft);
                                            }
                                            if (playerState == 18 && touchedEntity != -1) {
                                                damageEntity(touchedEntity, 2, true, !facingLeft);
                                            }
                                            // An airborne state that made no horizontal progress
                                            // this frame becomes a fall.
                                            if (airborne && xPosDelta == 0) {
                                                setPlayerState(2);
                                            }
                                            // If the foot did not move, vertical speed is cleared.
                                            if (playerY[2] == oldFootY) {
                                                velY = 0;
                                            }
                                            playerCenterX = playerX[0] + (PLAYER_W >> 1);
                                            playerCenterY = playerY[0] + (PLAYER_H >> 1);
                                            // Animation facing follows actual movement. With no
                                            // movement, a turn intent from the run code decides.
                                            boolean leftFacing = facingLeft;
                                            if (xPosDelta == 0) {
                                                if (!turnLeft) {
                                                    if (turnRight) {
                                                        leftFacing = false;
                                                    }
                                                } else {
                                                    leftFacing = true;
                                                }
                                            } else if (xPosDelta < 0) {
                                                leftFacing = true;
                                            } else {
                                                leftFacing = false;
                                            }
                                            // Health regenerates by 1 point every 150 ms up to
                                            // 100, except in states 12 and 6 or while a death
                                            // animation flag is set.
                                            if (playerState != 12 && playerState != 6) {
                                                if (playerAnimFlag != 8388608 && playerAnimFlag != 2097152) {
                                                    regenTimer -= deltaMs;
                                                    if (regenTimer <= 0) {
                                                        regenTimer = 150;
                                                        if (health + 1 <= 100) {
                                                            setHealth(health + 1);
                                                        }
                                                    }
                                                }
                                                setPlayerAnim(animFlags, playerAnimFlag, leftFacing, facingLeft);
                                            }
                                        } else if (toPixels(playerY[0]) - viewTopY() <= playfieldHeight()) {
                                            // State 19: the box falls under gravity with all six
                                            // entries moved together. Once it is more than a
                                            // playfield below the view top, damagePlayer(3) runs.
                                            velY += 1310 * deltaMs;
                                            velY = Math.min(2621440, velY);
                                            int step = velY / 1000 * deltaMs;
                                            for (int k = 0; k < 6; k++) {
                                                playerY[k] += step;
                                            }
                                            playerCenterY = playerY[0] + (PLAYER_H >> 1);
                                        } else {
                                            damagePlayer(3);
                                        }
                                    }
                                }

                                // background layers
                                int lastRoom = currentRoom;
                                // Only the current room's background layers are updated; the first
                                // and last room are the same index.
                                int firstRoom = currentRoom;
                                int layer = roomLayerStart[firstRoom];
                                for (int roomIndex = currentRoom; roomIndex <= lastRoom; roomIndex++) {
                                    for (int n = 0; n < roomLayerCount[roomIndex]; n++) {
                                        if (n != roomFixedLayer[roomIndex]) {
                                            // Scroll mode 0 is parallax: the base plus the camera
                                            // position times speed over 4096, so speed 2048 moves
                                            // at half the camera's pace. Mode 1 adds
                                            // toPixels(speed) every frame.
                                            if (layerScrollModeX[layer] != 0) {
                                                if (layerScrollModeX[layer] == 1) {
                                                    layerX[layer] += toPixels(layerSpeedX[layer]);
                                                }
                                            } else {
                                                layerX[layer] = layerBaseX[layer] + (cameraPixelX() * layerSpeedX[layer] >> 12);
                                            }
                                            if (layerScrollModeY[layer] != 0) {
                                                if (layerScrollModeY[layer] == 1) {
                                                    layerY[layer] += toPixels(layerSpeedY[layer]);
                                                }
                                            } else {
                                                layerY[layer] = layerBaseY[layer] + (cameraPixelY() * layerSpeedY[layer] >> 12);
                                            }
                                        } else {
                                            // The room's fixed layer stays at its base position.
                                            layerX[layer] = layerBaseX[layer];
                                            layerY[layer] = layerBaseY[layer];
                                        }
                                        layer++;
                                    }
                                }

                                // Power drains by 1 per ms while draining is on, and each change
                                // marks the HUD bar for redraw.
                                if (powerDrain && power > 0) {
                                    power -= deltaMs;
                                    setPowerDirty(true);
                                }
                                // The effect sprite advances by a fixed 100 each frame.
                                effectSprite.update(100);

                                // camera
                                switch (cameraModes[0]) {
                                    case 0: {
                                        // Unless a lift or room-change trigger holds the camera,
                                        // the zone comes from the tile under the player's centre:
                                        // flag 0x20 gives 1, otherwise 0x10 gives 2.
                                        if (!isLocked() || activeTriggerType() != 13 && activeTriggerType() != 15
                                                && activeTriggerType() != 18 && activeTriggerType() != 77) {
                                            int zone = 0;
                                            int flags = tileFlags(playerCenterX / 40960, playerCenterY / 40960);
                                            if ((flags & 0x20) != 32) {
                                                if ((flags & 0x10) == 16) {
                                                    zone = 2;
                                                }
                                            } else {
                                                zone = 1;
                                            }
                                            zoneType = zone;
                                        }
                                        // The camera lead eases toward ±102400 when the player
                                        // moves faster than that, and back to 0 otherwise, by up
                                        // to accel = 51.2 per ms. Example: 50 ms gives 2560.
                                        int accel = 51200 * deltaMs / 1000;
                                        if (velX <= 102400) {
                                            if (velX >= -102400) {
                                                if (cameraVelX[0] <= 0) {
                                                    if (cameraVelX[0] < 0) {
                                                        // Subtracting a negative amount moves the lead
                                                        // toward 0 by at most accel, so it never overshoots.
                                                        cameraVelX[0] -= Math.max(-accel, cameraVelX[0]);
                                                    }
                                                } else {
                                                    cameraVelX[0] -= Math.min(accel, cameraVelX[0]);
                                                }
                                            } else if (cameraVelX[0] > -102400) {
                                                cameraVelX[0] -= accel;
                                            }
                                        } else if (cameraVelX[0] < 102400) {
                                            cameraVelX[0] += accel;
                                        }
                                        if (velY <= 102400) {
                                            if (velY >= -102400) {
                                                if (cameraVelY[0] <= 0) {
                                                    if (cameraVelY[0] < 0) {
                                                        cameraVelY[0] -= Math.max(-accel, cameraVelY[0]);
                                                    }
                                                } else {
                                                    cameraVelY[0] -= Math.min(accel, cameraVelY[0]);
                                                }
                                            } else if (cameraVelY[0] > -102400) {
                                                cameraVelY[0] -= accel;
                                            }
                                        } else if (cameraVelY[0] < 102400) {
                                            cameraVelY[0] += accel;
                                        }
                                        // The camera moves toward the player centre plus the lead,
                                        // using BitmapFont.mul with 1228. In the 12-bit scale mul
                                        // is used with elsewhere, that is about 30 percent of the
                                        // gap per frame.
                                        int diffX = playerCenterX + cameraVelX[0] - cameraX[0];
                                        int diffY = playerCenterY + cameraVelY[0] - cameraY[0];
                                        cameraX[0] += BitmapFont.mul(diffX, 1228);
                                        cameraY[0] += BitmapFont.mul(diffY, 1228);
                                        // clampCamera runs after every move, so the view never
                                        // leaves the camera limits.
                                        clampCamera();
                                        super.updateView();
                                        break;
                                    }
                                    case 3: {
                                        // Mode 3 pans vertically to cameraTargetY at 8192 per
                                        // frame, 4096 within 40960 and 2048 within 20480, never
                                        // overshooting. cameraSettled is set on arrival.
                                        int step = 8192;
                                        int distance = Math.abs(cameraY[0] - cameraTargetY[0]);
                                        if (distance >= 20480) {
                                            if (distance < 40960) {
                                                step = 4096;
                                            }
                                        } else {
                                            step = 2048;
                                        }
                                        if (cameraY[0] != cameraTargetY[0]) {
                                            if (cameraY[0] < cameraTargetY[0]) {
                                                cameraY[0] += step;
                                                if (cameraY[0] > cameraTargetY[0]) {
                                                    cameraY[0] = cameraTargetY[0];
                                                }
                                            } else {
                                                cameraY[0] -= step;
                                                if (cameraY[0] < cameraTargetY[0]) {
                                                    cameraY[0] = cameraTargetY[0];
                                                }
                                            }
                                        }
                                        if (cameraY[0] == cameraTargetY[0]) {
                                            cameraSettled[0] = true;
                                        }
                                        super.updateView();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // Modes 0, 3 and 8 centre the camera in the full width and the
                                // playfield height, plus offsets. Other modes centre it in the
                                // view size.
                                if (cameraModes[0] != 0 && cameraModes[0] != 8 && cameraModes[0] != 3) {
                                    viewLeft[0] = toPixels(cameraX[0]) - (viewWidths[0] >> 1);
                                    viewTop[0] = toPixels(cameraY[0]) - (viewHeights[0] >> 1);
                                } else {
                                    viewLeft[0] = toPixels(cameraX[0]) - (width >> 1) + offsetX[0];
                                    viewTop[0] = toPixels(cameraY[0]) - (playfieldHeight() >> 1) + offsetY[0];
                                }
                                // The scroll origin is the view corner without its offsets.
                                scrollLeft[0] = viewLeft[0] - offsetX[0];
                                scrollTop[0] = viewTop[0] - offsetY[0];

                                // exitRequest 1 completes the level: all level data is freed and
                                // the results state follows. 2 and 3 switch to the end-message
                                // phase.
                                if (exitRequest != 0) {
                                    switch (exitRequest) {
                                        case 1:
                                            // The cache is cleared before level data is freed, and
                                            // setState(8) runs only after everything is released.
                                            BitmapFont.clearCache();
                                            freeEntities();
                                            freeTriggers();
                                            freeLayers();
                                            scriptTargets = null;
                                            scriptModes = null;
                                            scriptValues = null;
                                            freeRooms();
                                            freeSprites();
                                            freeTiles();
                                            freeCamera();
                                            setState(8);
                                            return;
                                        case 2:
                                        case 3:
                                            // Phase 4 keeps the level loaded, so key 21 can
                                            // restart it.
                                            setPhase(4);
                                            return;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            case 4:
                                // End message: key 21 restarts the level and key 22 returns to the
                                // main menu.
                                if (isKeyFired(21)) {
                                    restartLevel();
                                    return;
                                }
                                if (isKeyFired(22)) {
                                    setState(3);
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                case 10:
                    if (computeProgress() == -4096) {
                        setState(9);
                        return;
                    }
                    break;
                case 12:
                    if (computeProgress() == -4096) {
                        setState(5);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Generic rethrow: T is inferred as an unchecked type at each call, so any Throwable passes
     * through unwrapped. The RuntimeException return type only lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
