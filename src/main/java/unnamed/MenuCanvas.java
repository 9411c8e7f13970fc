/*
 * Provides the abstract base canvas for a MIDP game. A game thread runs a loop paced at 100 ms: it
 * takes a snapshot of the key states, calls the subclass's update and then repaints. The lcdui
 * callbacks feed key presses and visibility changes into state shared through keyLock, paintLock
 * and the canvas monitor. Screens are built in three steps: setupScreen stages a BitmapFont,
 * queueText adds items and buildScreen installs it as currentScreen, while enterScreen takes
 * ready-made screens from the subclass. State and data are kept in two record stores through the
 * subclass's write and read methods, and a load must run before a save is allowed. The class also
 * plays sounds by priority, wraps text to a pixel width with argument substitution, reads
 * sectioned string tables and draws debug counters that typed key codes switch on.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public abstract class MenuCanvas extends GameCanvas implements Runnable {
    public static String[] menuLabels = null;

    public int width;
    public int height;

    /**
     * Keeps the game loop alive; once the loop sees it false it ends and destroys the MIDlet.
     */
    volatile boolean running;
    /**
     * Pause handshake with the game thread: 0 running, 1 pause requested, 2 paused and waiting, 3
     * woken before the requested pause was handled.
     */
    volatile int state;

    public char[] keyDigits;
    public int tapKey;
    public int tapLetter;
    public int tapTimer;
    /**
     * Pairs of first and end-exclusive line indices, one pair per section, filled by readLines and
     * used by getLine to turn a line id into an array index.
     */
    private int columnOffsets[];
    public boolean offline;
    /**
     * Three debug lines drawn by paint: frame count, free memory and total memory; a null entry is
     * not drawn.
     */
    private char[][] infoLines;
    /**
     * Guards keyState, which key events write, against the game thread's per-tick snapshot.
     */
    Object keyLock;
    /**
     * Copy of keyState taken at the start of each tick; the isKey queries read it unless asked for
     * the live state, so their answers stay fixed for a whole update.
     */
    int keyPrevState[];
    /**
     * One bit mask per key index 0 to 22, as built by setKeyState.
     */
    int keyState[];
    /**
     * End of the last completed wait, used to pace ticks at 100 ms.
     */
    private long lastTickTime;
    int messageTarget;
    /**
     * Set by loadState or loadData even when no record exists; saveState and saveData refuse to
     * run until then.
     */
    public boolean loaded;
    public BitmapFont font;
    public BitmapFont debugFont;
    /**
     * Length of the longest registered code; keyPressed stops collecting digits past it.
     */
    private int maxCheatLength;
    private Vector cheatCodes;
    /**
     * Alternating entries: a char[][] of formatted lines, then an int[] holding value and target,
     * one pair per queued item.
     */
    private Vector pendingLines;
    /**
     * Held around update and paint so a frame is never drawn while the state is being changed.
     */
    private Object paintLock;
    public BitmapFont currentScreen;
    /**
     * Screen staged by setupScreen until buildScreen moves it to currentScreen.
     */
    private BitmapFont screen;
    /**
     * -1 while no messenger request is in flight; requestScreen checks it.
     */
    public int screenId;
    public boolean inputComplete;
    public int inputLimit;
    public int maxNameLength;
    public char[] typedBuffer;
    public long timeoutElapsed;
    public long intervalElapsed;
    public int currentIndex;
    public int pendingScreenId;
    /**
     * Monitor for all player calls; stopCurrentSound does nothing while it is null.
     */
    public Object soundLock;
    public boolean soundEnabled;
    public int playingPriority;
    public int playingId;
    public byte[][] soundData;
    public String[] soundTypes;
    private Player soundPlayer;
    public Object rightLabel;
    public Object leftLabel;
    /**
     * Index into cheatCodes of a code just typed, or -1; keyPressed sets it and the game loop
     * handles it and then resets it.
     */
    private int enteredCheat;
    private Thread gameThread;
    private int frameCount;
    public Messenger messenger;
    public char[] accountName;
    public char messageText[];
    /**
     * Eight shorts per scroll entry, starting at scrollIndex * 8: offset 0 is the position, 1 the
     * page size, 4 the total and 5 the position before the last scrollDown.
     */
    public short scrollData[];
    public int scrollIndex;
    /**
     * Characters typed since the last '#', or null while no code is being tracked.
     */
    private StringBuffer typedDigits;
    public char[] keyLetters[];
    private String cachedOperator;
    public char[] inputText;

    public abstract int getItemCount();

    public abstract int getVisibleCount();

    /**
     * Called once per tick under paintLock, always with 100.
     */
    public abstract void update(int millis);

    public abstract boolean isItemVisible(int i);

    public abstract boolean isItemSelectable(int i);

    /**
     * Returns the screen for an index; enterScreen makes it currentScreen.
     */
    public abstract BitmapFont loadScreen(int i);

    /**
     * Another key index that counts as the same key, or -1; the isKey queries follow this chain
     * until it gives -1.
     */
    public abstract int getAliasKey(int i);

    public abstract void onTick();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onTextChanged();

    public abstract void onBackKey();

    public abstract void onFireKey();

    public abstract void onScreenCommand(BitmapFont widget, int command, Object param);

    /**
     * Turns text and arguments into display lines; queueText and setupScreen call it.
     */
    public abstract char[][] formatLines(char ac[], char ac1[][]);

    public abstract void readState(DataInputStream datainputstream);

    public abstract void drawScreen(Graphics graphics, BitmapFont widget);

    public abstract void onCustomAction(BitmapFont widget, int screenIndex);

    public abstract void writeState(DataOutputStream dataoutputstream);

    public abstract void writeData(DataOutputStream dataoutputstream);

    public abstract void readData(DataInputStream datainputstream);

    public abstract void drawOverlay(Graphics graphics);

    /**
     * Receives every registered code except the first two, called from the game loop.
     */
    public abstract void onCheatCode(String s);

    // The boolean overloads only chain into each other; each sets up part of the state.
    public MenuCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public MenuCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this(false, false, false, false, false, false, false);
    }

    public MenuCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13) {
        this(false, false, false, false, false, false, false, false, false, false);
    }

    public MenuCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
    }

    protected MenuCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7) {
        // Every constructor chain ends here. After super, the bodies run back out in reverse
        // order: this one, then the one reading width and height, then the one setting state, then
        // the key and cheat setup. The size is therefore read only after full screen mode is on.
        super(false);
        setFullScreenMode(true);
    }

    public MenuCanvas() {
        this(false);
    }

    public MenuCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15) {
        this();
    }

    public MenuCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false, false, false, false);
    }

    public MenuCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
        this(false, false, false, false, false, false, false, false, false);
    }

    protected MenuCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    protected MenuCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false, false, false);
    }

    public MenuCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false);
        // Never updated afterwards, because sizeChanged is final and empty.
        width = getWidth();
        height = getHeight();
    }

    public MenuCanvas(boolean flag1, boolean flag2, boolean flag3) {
        this(false, false, false, false, false);
    }

    public MenuCanvas(boolean flag1, boolean flag2) {
        this(false, false, false);
    }

    public MenuCanvas(boolean flag1) {
        this(false, false);
    }

    protected MenuCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8) {
        this(false, false, false, false, false, false, false, false, false, false, false);
        state = 0;
    }

    public MenuCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
        // cheatCodes must exist before addCheatCode runs. running is set last, so startThread only
        // starts a loop on a fully built canvas.
        enteredCheat = -1;
        maxCheatLength = 0;
        cheatCodes = new Vector();
        paintLock = new Object();
        infoLines = new char[3][];
        // Creates keyLock and the key arrays before any key event can reach setKeyState.
        setupArrays();
        // Debug key codes: index 0 toggles the frame counter, index 1 the memory display
        addCheatCode("#2005");
        addCheatCode("#2006");
        running = true;
    }

    /**
     * Being final and empty, this keeps width and height at the values read in the constructor.
     */
    public final void sizeChanged(int w, int h) {
    }

    /**
     * Starts the loop once. A later call, or a call after running has gone false, only wakes a
     * paused loop.
     */
    public final synchronized void startThread() {
        if ((gameThread != null) || (!running)) {
            wakeGame();
            return;
        } else {
            state = 0;
            gameThread = new Thread(this);
            gameThread.start();
            return;
        }
    }

    public final synchronized void wakeGame() {
        System.gc();
        // A pause the loop has not handled yet becomes 3, so the loop still calls onPause but does
        // not wait. A waiting loop (state 2) is set to 0 and woken through notifyAll.
        if (state == 1) {
            state = 3;
            return;
        }
        if (state != 3) {
            state = 0;
            notifyAll();
        }
    }

    public final synchronized void pauseGame() {
        System.gc();
        try {
            // Any exception from stopping the player is ignored so that the pause still takes
            // effect.
            soundPlayer.stop();
        } catch (Exception _ex) {
        }
        // A loop that is already paused stays at 2; otherwise the loop picks up 1 at the end of
        // its current tick.
        if ((running) && (state != 2)) {
            state = 1;
        }
    }

    public boolean isAtTop() {
        // True when there is no scroll entry (-1) or the entry sits at position 0.
        if ((scrollIndex == -1)
                || (scrollData[(scrollIndex << 3) + 0] == 0)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isOnLastPage() {
        if (scrollIndex != -1) {
            int i = (scrollIndex << 3);
            // Example: position 7, page 5, total 12 gives 7 < 7 false, so this is the last page.
            if (scrollData[i + 0] < scrollData[i + 4] - scrollData[i + 1]) {
                return false;
            }
        }
        return true;
    }

    public void scrollDown() {
        int i = (scrollIndex << 3);
        int position = scrollData[i + 0];
        int total = scrollData[i + 4];
        int page = scrollData[i + 1];
        // Example: total 12, page 5. From 0 it moves to min(5, 11) = 5, then to min(10, 11) = 10.
        // At 10 the test 10 < 7 fails and the position stays.
        if (position < total - page) {
            position = Math.min(position + page, (total - 1));
        }
        // Keeps the old position in offset 5 before the new one replaces it.
        scrollData[i + 5] = scrollData[i + 0];
        scrollData[i + 0] = (short) position;
    }

    public int getScrollOffset() {
        return scrollData[(scrollIndex << 3) + 1];
    }

    public int getScrollPosition() {
        return scrollData[(scrollIndex << 3) + 0];
    }

    /**
     * Replaces a record store with one holding data as its only record. Deleting first leaves an
     * empty store, so addRecord creates record 1. If the delete fails the store may still hold a
     * record, and setRecord overwrites record 1. Any failure returns false.
     */
    private static boolean saveRecord(byte data[], String name) {
        RecordStore recordstore;

        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception _ex) {
            }
            recordstore = RecordStore.openRecordStore(name, true);
        } catch (Exception _ex) {
            return false;
        }

        try {
            try {
                if (recordstore.getNumRecords() != 0) {
                    recordstore.setRecord(1, data, 0, data.length);
                } else {
                    recordstore.addRecord(data, 0, data.length);
                }
            } finally {
                // Closed in finally so that a failed write still releases the store.
                recordstore.closeRecordStore();
            }
            return true;
        } catch (Exception _ex) {
            return false;
        }
    }

    public static boolean isDemoMode() {
        // True when the application property exists, whatever its value.
        String s = GameMidlet.instance.getAppProperty("UNITYDEMOMODE");
        if (s != null) {
            return true;
        }
        return false;
    }

    public static boolean canContinue() {
        return isDemoMode();
    }

    public boolean isOperatorCommunity() {
        String s = GameMidlet.instance.getAppProperty("OPERATORCOMMUNITY");
        // True only when the property exists and the demo property does not.
        if (s != null) {
            return !isDemoMode();
        } else {
            return false;
        }
    }

    public String getOperatorCommunity() {
        // Cached after the first read; if the property is absent the cache stays null and the
        // property is read again on each call.
        if (cachedOperator == null) {
            cachedOperator = GameMidlet.instance.getAppProperty("OPERATORCOMMUNITY");
        }
        return cachedOperator;
    }

    /**
     * Returns record 1 of the named store. It returns null if the store does not exist or if
     * reading or closing fails. It never creates the store.
     */
    public static byte[] readRecord(String name) {
        RecordStore recordstore;

        try {
            recordstore = RecordStore.openRecordStore(name, false);
        } catch (Exception _ex) {
            return null;
        }

        try {
            byte record[];
            try {
                record = recordstore.getRecord(1);
            } finally {
                recordstore.closeRecordStore();
            }
            return record;
        } catch (Exception _ex) {
            return null;
        }
    }

    /**
     * Drops the last character of inputText, tells the subclass and resets tapLetter and tapKey.
     * On empty text it returns false without any callback.
     */
    public final boolean backspaceName() {
        if (inputText.length != 0) {
            char shortened[] = new char[inputText.length - 1];
            System.arraycopy(inputText, 0, shortened, 0, inputText.length - 1);
            inputText = shortened;
            onTextChanged();
            tapLetter = 0;
            tapKey = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same as backspaceName for typedBuffer, but it leaves the tap fields alone.
     */
    public final boolean backspacePassword() {
        if (typedBuffer.length != 0) {
            char shortened[] = new char[typedBuffer.length - 1];
            System.arraycopy(typedBuffer, 0, shortened, 0, typedBuffer.length - 1);
            typedBuffer = shortened;
            onTextChanged();
            return true;
        } else {
            return false;
        }
    }

    public final boolean saveState(int slot) {
        // slot is only checked against 4, so negative values pass; the bytes always go to record
        // store "a".
        if (slot > 4) {
            return false;
        }
        // Saving before a load would replace the stored record before it was ever read.
        if (!loaded) {
            return false;
        }
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

        boolean saved;
        try {
            // The whole record is built in memory before the store is touched, so an exception
            // here leaves the old record in place.
            writeState(dataoutputstream);
            dataoutputstream.flush();
            saved = saveRecord(bytearrayoutputstream.toByteArray(), "a");
        } catch (Exception _ex) {
            return false;
        } finally {
            try {
                dataoutputstream.close();
            } catch (Exception _ex) {
            }
        }
        return saved;
    }

    /**
     * Mirrors saveState, writing through writeData to record store "b".
     */
    public final boolean saveData(int slot) {
        if (slot > 4) {
            return false;
        }
        if (!loaded) {
            return false;
        }
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

        boolean saved;
        try {
            writeData(dataoutputstream);
            dataoutputstream.flush();
            saved = saveRecord(bytearrayoutputstream.toByteArray(), "b");
        } catch (Exception _ex) {
            return false;
        } finally {
            try {
                dataoutputstream.close();
            } catch (Exception _ex) {
            }
        }
        return saved;
    }

    /**
     * Exceptions from readState are swallowed, so the subclass may be left with partly read state;
     * loaded becomes true either way.
     */
    public final void loadState() {
        byte record[] = readRecord("a");
        if (record != null) {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            try {
                readState(datainputstream);
            } catch (Exception _ex) {
            } finally {
                try {
                    datainputstream.close();
                } catch (Exception _ex) {
                }
            }
        }
        loaded = true;
    }

    /**
     * Mirrors loadState, reading store "b" through readData.
     */
    public final void loadData() {
        byte record[] = readRecord("b");
        if (record != null) {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(record);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            try {
                readData(datainputstream);
            } catch (Exception _ex) {
            } finally {
                try {
                    datainputstream.close();
                } catch (Exception _ex) {
                }
            }
        }
        loaded = true;
    }

    /**
     * Needs currentScreen to be set. It clears queued items, the screen text and both commands (to
     * -3) and resets the offsets to -1 before laying out again.
     */
    public void resetScreen() {
        pendingLines = null;
        currentIndex = 0;
        currentScreen.setType(-1);
        currentScreen.slots[6] = null;
        currentScreen.setRightCommand(null, -3);
        currentScreen.setLeftCommand(null, -3);
        currentScreen.setOffsetX(-1);
        currentScreen.setOffsetY(-1);
        currentScreen.layout();
    }

    /**
     * Exceptions from the platform request are ignored.
     */
    public final void openUrl(String url) {
        try {
            GameMidlet.instance.platformRequest(url);
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Synchronized on the canvas, the same monitor as the pause handshake. It resets both timers,
     * loads the screen and then caches slots 4 and 5 of the new screen as the right and left
     * labels.
     */
    public synchronized void enterScreen(int index) {
        currentIndex = index;
        timeoutElapsed = 0L;
        intervalElapsed = 0L;
        currentScreen = loadScreen(index);
        rightLabel = currentScreen.slots[4];
        leftLabel = currentScreen.slots[5];
    }

    public void selectCurrentItem() {
        // slots[3] holds one target per item, indexed by the selected item. -1 runs
        // onCustomAction, -4 does nothing, and any other value is entered as a screen index.
        int target = ((int[]) currentScreen.slots[3])[currentScreen.getSelectedIndex()];
        if (target == -1) {
            onCustomAction(currentScreen, currentIndex);
        } else if (target != -4) {
            enterScreen(target);
        }
    }

    public void showMessage(String message, int target) {
        // Text and target are stored first, so they are already set when loadScreen builds screen
        // 28.
        messageTarget = target;
        messageText = message.toCharArray();
        enterScreen(28);
    }

    public final void stopCurrentSound() {
        if (soundLock == null) {
            return;
        }
        synchronized (soundLock) {
            if (playingId != -1) {
                stopSound(playingId);
            }
            return;
        }
    }

    /**
     * Stores a sound only once. An occupied slot, a negative slot, missing data or any exception
     * (such as a slot past the array end) gives false, and the first sound loaded into a slot is
     * kept.
     */
    public final boolean loadSound(String path, String contentType, int slot) {
        try {
            byte data[] = BitmapFont.loadBytes(path);
            if (slot >= 0 && data != null) {
                if (soundData[slot] == null) {
                    soundData[slot] = data;
                    soundTypes[slot] = contentType;
                    return true;
                }
                return false;
            }
        } catch (Exception _ex) {
        }
        return false;
    }

    public final void stopSound(int id) {
        synchronized (soundLock) {
            // Only the sound recorded as playing is stopped; playingId keeps its value afterwards.
            if (id >= 0 && id == playingId && soundPlayer != null) {
                try {
                    soundPlayer.stop();
                } catch (Exception _ex) {
                }
            }
            return;
        }
    }

    /**
     * Example: while a priority 5 sound is still in the STARTED state (400), a priority 3 request
     * is dropped and a priority 5 request replaces it. Once that player has stopped, any priority
     * plays.
     */
    public final void playSound(int id, int priority) {
        synchronized (soundLock) {
            // A running sound is only interrupted by one of equal or higher priority
            if (soundPlayer != null && soundPlayer.getState() == 400 && priority < playingPriority) {
                return;
            }
            if (soundEnabled) {
                if (id >= 0) {
                    try {
                        // Each play releases and closes the previous player and builds a new one
                        // from the stored bytes and content type.
                        if (soundPlayer != null) {
                            soundPlayer.deallocate();
                            soundPlayer.close();
                            soundPlayer = null;
                        }
                        if (soundPlayer == null) {
                            soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), soundTypes[id]);
                            soundPlayer.realize();
                        }
                        soundPlayer.start();
                        // Recorded only after start succeeds, so a failed start leaves the
                        // previous id and priority in place.
                        playingId = id;
                        playingPriority = priority;
                    } catch (Exception _ex) {
                    }
                }
            }
            return;
        }
    }

    public final void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
        if (!enabled) {
            // Turning sound off also stops the current sound; turning it on starts nothing.
            stopCurrentSound();
        }
    }

    protected void stopMessenger() {
        Messenger current = messenger;
        // The flag is set before waking, so the messenger sees it when it resumes. notify must be
        // called while holding that object's monitor. A fresh Messenger then serves later
        // requests.
        current.cancelled = true;
        synchronized (current) {
            current.notify();
        }
        messenger = new Messenger();
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping. Example:
     * (0,0,10,10) and (10,5,20,15) give 10 <= 10, 20 >= 0, 5 <= 10 and 15 >= 0, so the result is
     * true.
     */
    public static final boolean rectsOverlap(int left1, int top1, int right1, int bottom1,
            int left2, int top2, int right2, int bottom2) {
        if (left2 <= right1 && right2 >= left1 && top2 <= bottom1 && bottom2 >= top1
                || left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2) {
            return true;
        }
        return false;
    }

    /**
     * Works in two passes. The first substitutes arguments into the text. The second splits the
     * result into lines no wider than maxWidth, breaking at spaces, then at soft hyphens or the
     * other break character, and as a last resort by width.
     */
    public static char[][] wrapText(BitmapFont font, char[] text, int maxWidth, char[][] args) {
        // "$n" in the text is replaced by args[n]
        if (args != null && args.length > 0) {
            int length = text.length;
            StringBuffer buffer = new StringBuffer();
            int copyStart = 0;
            boolean afterDollar = false;
            for (int pos = 0; pos < length; pos++) {
                char c = text[pos];
                if (c != '$') {
                    // A digit directly after '$' is replaced only when it indexes an existing
                    // argument. Example: "Hi $0!" with args {"Bob"}: at the '0' the copy length is
                    // 4 - 1 - 0 = 3, so "Hi " is appended, then "Bob", and copyStart moves to 5;
                    // the tail adds "!", giving "Hi Bob!".
                    if (afterDollar && c >= '0' && c <= '9' && c - 48 < args.length) {
                        // The length stops short of the '$' just before the digit, so the marker
                        // is not copied.
                        int count = pos - 1 - copyStart;
                        if (text.length != 0) {
                            buffer.append(text, copyStart, count);
                        }
                        char[] arg = args[c - 48];
                        if (arg.length != 0) {
                            buffer.append(arg, 0, arg.length);
                        }
                        copyStart = pos + 1;
                        afterDollar = false;
                    }
                } else {
                    afterDollar = true;
                }
            }
            int count = length - copyStart;
            if (text.length != 0) {
                buffer.append(text, copyStart, count);
            }
            text = new char[buffer.length()];
            if (buffer.length() != 0) {
                buffer.getChars(0, buffer.length(), text, 0);
            }
        }

        int length = text.length;
        Vector vector = new Vector(10);
        if (text.length != 0) {
            StringBuffer buffer = new StringBuffer();
            int lineStart = 0;
            int breakLength = 0;
            int breakPos = 0;
            for (int pos = 0; pos < length; pos++) {
                char c = text[pos];
                boolean endLine = false;
                // Line feeds, soft hyphens and the other break character stay out of the buffer,
                // so they never show or take up width.
                if (c != '\n' && c != '\u0082' && c != '\u0082' && c != '\u00ad') {
                    buffer.append(c);
                }
                // The line is measured at each space, each newline and the last character; a
                // trailing space is left out of the measured width.
                if (c == ' ' || pos == length - 1 || c == '\n') {
                    int lineLength = buffer.length();
                    if (c == ' ') {
                        lineLength--;
                    }
                    char[] line = new char[lineLength];
                    if (lineLength != 0) {
                        buffer.getChars(0, lineLength, line, 0);
                    }
                    // Example, assuming 6 px per character and maxWidth 30, for "ab cd ef". The
                    // spaces at 2 and 5 fit (12 and 30 px) and are recorded as breaks. At the last
                    // character "ab cd ef" measures 48 px, so the buffer is cut back to "ab cd"
                    // and reading resumes after the space, which gives "ab cd" and then "ef".
                    if (font.charsWidth(line, 0, lineLength) > maxWidth) {
                        if (breakPos == 0) {
                            // No earlier space on this line: try a soft hyphen or break character
                            int tail = 0;
                            boolean broken = false;
                            // Walks back from pos across the current line; tail counts the visible
                            // characters passed. A soft hyphen is taken when the text before it
                            // plus a '-' fits, and the other break character when the text before
                            // it fits. pos moves back so that the rest is read again for the next
                            // line.
                            for (int back = 0; back < pos - lineStart - breakPos; back++) {
                                if (text[pos - back] != '\u0082' && text[pos - back] != '\u0082'
                                        && text[pos - back] != '\u00ad') {
                                    tail++;
                                } else if (text[pos - back] == '\u00ad') {
                                    char[] hyphen = {'-'};
                                    if (maxWidth - font.charsWidth(hyphen, 0, hyphen.length)
                                            >= font.charsWidth(line, 0, buffer.length() - tail)) {
                                        pos -= back;
                                        buffer.delete(buffer.length() - tail, buffer.length());
                                        buffer.append('-');
                                        broken = true;
                                        break;
                                    }
                                } else if (font.charsWidth(line, 0, buffer.length() - tail) <= maxWidth) {
                                    pos -= back;
                                    broken = true;
                                    buffer.delete(buffer.length() - tail, buffer.length());
                                    break;
                                }
                            }
                            if (!broken) {
                                // Last resort: cuts at the first length that overflows and moves
                                // pos back so the cut-off text is read again.
                                for (int cut = breakPos; cut < buffer.length() - breakLength - 1; cut++) {
                                    if (font.charsWidth(line, 0, cut) > maxWidth) {
                                        buffer.delete(cut - 1, pos - lineStart + 1);
                                        pos = lineStart + (cut - 1) - 1;
                                    }
                                }
                            }
                        } else {
                            // Cuts back to the last space that fitted and moves pos to that space,
                            // so reading restarts just after it.
                            buffer.delete(breakLength, buffer.length());
                            pos = breakPos;
                        }
                        endLine = true;
                    } else if (pos != length - 1 && c != '\n') {
                        // Records this space as the latest place the line can break; breakLength
                        // excludes the space itself.
                        breakPos = pos;
                        breakLength = buffer.length() - 1;
                    } else {
                        endLine = true;
                    }
                }
                if (endLine) {
                    int lineLength = buffer.length();
                    char[] line = new char[lineLength];
                    if (lineLength != 0) {
                        buffer.getChars(0, lineLength, line, 0);
                    }
                    buffer = new StringBuffer();
                    breakLength = 0;
                    // The next line starts after the character that ended this one, and the break
                    // markers are cleared.
                    lineStart = pos + 1;
                    vector.addElement(line);
                    breakPos = 0;
                }
            }
        } else {
            // Empty text still gives one empty line.
            vector.addElement(text);
        }
        char lines[][] = new char[vector.size()][];
        for (int index = 0; index < vector.size(); index++) {
            lines[index] = (char[]) vector.elementAt(index);
        }

        return lines;
    }

    /**
     * Formats text and queues it as one item for the next buildScreen, with value and target
     * stored as a pair right after it.
     */
    public void queueText(int id, int value, char text[], char args[][], int target) {
        char lines[][] = formatLines(text, args);
        if (pendingLines == null) {
            pendingLines = new Vector(2);
        }
        pendingLines.addElement(lines);
        pendingLines.addElement(new int[]{
                    value, target
                });
    }

    public void setupScreen(int id, int type, char text[], int rightCommand, int leftCommand,
            Object rightParam, Object leftParam) {
        // First step in building a screen. The new BitmapFont stays in screen, not currentScreen,
        // until buildScreen runs.
        screen = new BitmapFont(false);
        screen.setType(type);
        char lines[][];
        if (text != null) {
            lines = formatLines(text, null);
        } else {
            lines = null;
        }
        screen.slots[6] = lines;
        // A command of -3 means none and is stored as -2 with a null parameter; resetScreen stores
        // -3 instead.
        if (rightCommand != -3) {
            screen.setRightCommand(rightParam, rightCommand);
        } else {
            screen.setRightCommand(null, -2);
        }
        if (leftCommand != -3) {
            screen.setLeftCommand(leftParam, leftCommand);
        } else {
            screen.setLeftCommand(null, -2);
        }
        screen.setOffsetX(-1);
        screen.setOffsetY(-1);
        screen.layout();
        screen.slots[7] = null;
    }

    /**
     * Must follow setupScreen, because it reads screen and then clears it. With queued items it
     * fills slots 1 to 3. For example, three items make six entries and count 3, and entries 0, 2
     * and 4 go to items 0, 1 and 2. Targets start at -1 before being overwritten.
     */
    public BitmapFont buildScreen() {
        if (pendingLines != null) {
            int count = pendingLines.size() >> 1;
            char[][][] texts = new char[count][0][0];
            screen.slots[1] = texts;
            int[] values = new int[count];
            screen.slots[2] = values;
            int[] targets = new int[count];
            for (int index = 0; index < count; index++) {
                targets[index] = -1;
            }
            screen.slots[3] = targets;
            for (int index = 0; index < pendingLines.size(); index += 2) {
                int[] pair = (int[]) pendingLines.elementAt(index + 1);
                char[][] lines = (char[][]) pendingLines.elementAt(index);
                texts[index >> 1] = lines;
                values[index >> 1] = pair[0];
                targets[index >> 1] = pair[1];
            }
            pendingLines = null;
        }
        currentScreen = screen;
        screen = null;
        return currentScreen;
    }

    // Key state bits: 1 = pressed, 2 = released/consumed, 4 = seen by a tick
    private void setKeyState(int keyCode, int action) {
        int key;
        // Digits map to 0 to 9, '*' to 10 and '#' to 11, and the listed codes map to 14 to 22; any
        // other code is ignored.
        if (keyCode >= 48 && keyCode <= 57) {
            key = keyCode - 48;
        } else {
            switch (keyCode) {
                case -62:
                    key = 18;
                    break;
                case -61:
                    key = 17;
                    break;
                case -60:
                    key = 16;
                    break;
                case -59:
                    key = 15;
                    break;
                case -26:
                    key = 14;
                    break;
                case -11:
                    key = 20;
                    break;
                case -4:
                    key = 21;
                    break;
                case -1:
                    key = 22;
                    break;
                case 0:
                    key = 19;
                    break;
                case 35:
                    key = 11;
                    break;
                case 42:
                    key = 10;
                    break;
                default:
                    key = -1;
                    break;
            }
        }
        synchronized (keyLock) {
            if (key != -1) {
                // A press overwrites the bits and starts a new cycle, while a release is added on
                // top. Typical life: press 1, a tick makes it 5, release makes it 7, and the next
                // tick puts 7 in the snapshot and clears the key to 0.
                if (action != 1) {
                    keyState[key] |= action;
                } else {
                    keyState[key] = action;
                }
            }
            return;
        }
    }

    public void decrementScroll() {
        // Moves to the previous scroll entry but never below 0, so this can't reach the -1 that
        // isAtTop treats as no entry.
        scrollIndex = Math.max(scrollIndex - 1, 0);
    }

    public void requestScreen(int i) {
        // While a request is in flight (screenId not -1), the new index is only kept in
        // pendingScreenId and the current screenId is requested again.
        if (screenId != -1) {
            pendingScreenId = i;
            messenger.request(screenId, "", null, this);
            return;
        } else {
            screenId = i;
            messenger.request(i, "", null, this);
            return;
        }
    }

    public void onResult(int result) {
        // -40 leads to screen 25; any other result leads to screen 29 and marks the canvas
        // offline.
        if (result == -40) {
            enterScreen(25);
        } else {
            enterScreen(29);
            offline = true;
        }
    }

    /**
     * True when the snapshot holds the release bit, which happens in the tick after a release was
     * seen. Otherwise it follows the alias chain.
     */
    public final boolean isKeyTapped(int i) {
        boolean tapped;
        if ((keyPrevState[i] & 2) != 0) {
            tapped = true;
        } else {
            tapped = false;
        }
        if (!tapped) {
            int alias = getAliasKey(i);
            if (alias != -1) {
                return isKeyTapped(alias);
            }
        }
        return tapped;
    }

    public final boolean isKeyHeld(int i) {
        boolean held;
        // True for snapshots 1, 3 and 5 (pressed, pressed and released within one tick, or held),
        // but not 7, a key released after being held.
        if (keyPrevState[i] != 7 && ((keyPrevState[i] & 4) != 0 || (keyPrevState[i] & 1) != 0)) {
            held = true;
        } else {
            held = false;
        }
        if (!held) {
            int alias = getAliasKey(i);
            if (alias != -1) {
                return isKeyHeld(alias);
            }
        }
        return held;
    }

    // Bit 0x8000000 asks for the live key state and marks the key as consumed
    public final boolean isKeyFired(int i) {
        // Without the flag it is true for snapshot 1 or 3, the first tick after a press. With the
        // flag it tries the snapshot first and then the live state.
        boolean live = (i & 0x8000000) != 0;
        int key = i & 0xf7ffffff;
        int states[];
        if (!live) {
            states = keyPrevState;
        } else {
            states = keyState;
        }
        if (live && isKeyFired(key)) {
            return true;
        }
        boolean fired;
        if ((states[key] & 1) != 0 && (states[key] & 4) == 0) {
            fired = true;
        } else {
            fired = false;
        }
        if (!fired) {
            key = getAliasKey(key);
            if (key != -1) {
                // The alias keeps the live flag of the original request.
                fired = isKeyFired(key | i & 0x8000000);
            }
        }
        if (live && fired) {
            // A live hit marks the key released in keyState, so the next tick clears it to 0
            // instead of turning it into a held key.
            keyState[key] |= 2;
        }
        return fired;
    }

    public final void keyPressed(int keyCode) {
        // '#' starts a fresh code; it is then appended as its first character.
        if (keyCode == 35) {
            typedDigits = new StringBuffer();
        }
        if (typedDigits != null) {
            // Example: '#', 2, 0, 0, 5 builds "#2005", which matches index 0. Digits are only
            // added while the buffer is shorter than maxCheatLength, and any other key drops the
            // buffer.
            if (typedDigits.length() < maxCheatLength && keyCode >= 48 && keyCode <= 57
                    || keyCode == 42 || keyCode == 35) {
                typedDigits.append((char) keyCode);
                int index = cheatCodes.indexOf(typedDigits.toString());
                if (index != -1) {
                    typedDigits = null;
                    enteredCheat = index;
                }
            } else {
                typedDigits = null;
            }
        }
        System.currentTimeMillis();
        setKeyState(keyCode, 1);
    }

    public final void keyReleased(int keyCode) {
        setKeyState(keyCode, 2);
    }

    /**
     * Registers a code and widens maxCheatLength to fit it; duplicates are kept, and indexOf in
     * keyPressed finds the first one.
     */
    public final void addCheatCode(String s) {
        cheatCodes.addElement(s);
        maxCheatLength = Math.max(s.length(), maxCheatLength);
    }

    public final boolean isInputComplete() {
        // True once the subclass sets inputComplete or inputText reaches maxNameLength.
        if (!inputComplete && inputText.length < maxNameLength) {
            return false;
        }
        return true;
    }

    /**
     * Adds the release bit to any pressed or held key, so keys down at a pause are cleared on the
     * next tick rather than staying held after the resume.
     */
    public final void markHeldKeys() {
        synchronized (keyLock) {
            for (int key = 0; key < 23; key++) {
                if ((keyState[key] & 4) != 0 || (keyState[key] & 1) != 0) {
                    keyState[key] |= 2;
                }
            }
            return;
        }
    }

    public final void setupArrays() {
        if (keyLock != null) {
            return; // made once by the constructor, so the key events and the game thread share them
        }
        // 23 entries match the key indices 0 to 22 produced by setKeyState.
        keyState = new int[23];
        keyPrevState = new int[23];
        keyLock = new Object();
    }

    public final void showNotify() {
        // Called by lcdui when the canvas is shown; hideNotify below is called when it is hidden.
        wakeGame();
    }

    public final void hideNotify() {
        pauseGame();
    }

    /**
     * Maps a global id to a line of the section's array. Example: with section 1 starting at 3, id
     * 5 returns lines[2]. Ids outside the array, empty lines and unknown sections give the marker
     * text.
     */
    public final char[] getLine(int id, char[][] lines, int section) {
        char line[] = null;
        if (section << 1 < columnOffsets.length) {
            int index = id - columnOffsets[section << 1];
            if (index >= 0 && index < lines.length) {
                line = lines[index];
                if (line != null && line.length == 0) {
                    line = null;
                }
            }
        }
        // Marker text for a missing line
        if (line == null) {
            return "!MTF!".toCharArray();
        }
        return line;
    }

    /**
     * Example: a 15-character name with truncate keeps its first 9 characters and appends "...",
     * giving 12.
     */
    public char[] getAccountName(boolean truncate) {
        if (accountName == null) {
            accountName = "".toCharArray();
        }
        char result[] = accountName;
        if (truncate && accountName.length > 12) {
            result = new char[12];
            System.arraycopy(accountName, 0, result, 0, 12);
            System.arraycopy("...".toCharArray(), 0, result, 9, 3);
        }

        return result;
    }

    public final void run() {
        setupArrays();
        lastTickTime = System.currentTimeMillis();
        long secondStart = System.currentTimeMillis();
        int frames = 0;
        while (running) {
            // Index 0 toggles the frame line, index 1 toggles both memory lines, and any other
            // index goes to onCheatCode.
            if (enteredCheat != -1) {
                if (enteredCheat != 0) {
                    if (enteredCheat == 1) {
                        char[] value;
                        // A hidden line becomes the "N/A" placeholder, which the timing code below
                        // replaces with real figures; a shown line becomes null.
                        if (infoLines[2] == null) {
                            value = "N/A".toCharArray();
                        } else {
                            value = null;
                        }
                        infoLines[1] = value;
                        infoLines[2] = value;
                    } else {
                        onCheatCode((String) cheatCodes.elementAt(enteredCheat));
                    }
                } else {
                    char[] value;
                    if (infoLines[0] == null) {
                        value = "N/A".toCharArray();
                    } else {
                        value = null;
                    }
                    infoLines[0] = value;
                }
                enteredCheat = -1;
            }
            synchronized (keyLock) {
                // The snapshot is taken under keyLock so that a key event can't change a key
                // between the copy and the bit updates below.
                System.arraycopy(keyState, 0, keyPrevState, 0, 23);
                for (int key = 0; key < 23; key++) {
                    // 3 and 7 are released keys whose release is now in the snapshot, so they
                    // reset to 0. Any other nonzero state gains bit 4, marking that a tick has
                    // seen it.
                    if (keyState[key] != 7 && keyState[key] != 3) {
                        if (keyState[key] != 0) {
                            keyState[key] |= 4;
                        }
                    } else {
                        keyState[key] = 0;
                    }
                }
            }
            synchronized (paintLock) {
                // The fixed 100 ms is the target tick length, passed whatever time actually went
                // by.
                update(100);
            }
            try {
                // Exceptions from painting are swallowed so the loop keeps running.
                repaint();
            } catch (Throwable e) {
            }
            try {
                serviceRepaints();
            } catch (Throwable e) {
            }
            frameCount++;
            boolean firstWait;
            synchronized (this) {
                frames++;
                // Both pause cases release held keys and call onPause. Only state 1 then waits, as
                // state 2; state 3 goes straight back to 0.
                if (state == 1) {
                    markHeldKeys();
                    onPause();
                    state = 2;
                    try {
                        // wait gives up the canvas monitor so that wakeGame can enter, set 0 and
                        // call notifyAll.
                        wait();
                    } catch (Exception e) {
                    }
                } else if (state == 3) {
                    markHeldKeys();
                    onPause();
                    state = 0;
                }
                firstWait = true;
            }
            // Keep a 100 ms tick and refresh the debug counters
            while (true) {
                long now = System.currentTimeMillis();
                // Example: a frame that took 30 ms sleeps 70 ms and then breaks. One that took 150
                // ms still sleeps 1 ms the first time, then breaks on -51. lastTickTime becomes
                // now, so time lost is not made up.
                int delay = (int) (100 - (now - lastTickTime));
                if (firstWait) {
                    delay = Math.max(1, delay);
                    firstWait = false;
                }
                if (delay <= 0) {
                    lastTickTime = now;
                    // Once more than a second has passed, the frame line shows the frames counted
                    // since then, if it is switched on.
                    if (now - secondStart > 1000) {
                        if (infoLines[0] != null) {
                            infoLines[0] = Integer.toString(frames).toCharArray();
                        }
                        frames = 0;
                        secondStart = now;
                    }
                    if (infoLines[2] != null) {
                        infoLines[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        infoLines[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                }
            }
        }
        // Reached only once running turns false; it ends the MIDlet.
        if (GameMidlet.instance != null) {
            GameMidlet.instance.notifyDestroyed();
        }
    }

    public final void paint(Graphics graphics) {
        synchronized (paintLock) {
            // The subclass draws under paintLock, so it never sees a half-run update.
            drawOverlay(graphics);
            if ((infoLines[0] != null || infoLines[2] != null) && debugFont != null) {
                int y = 0;
                int line = 0;
                // Resets the clip to the whole canvas so that a clip left by drawOverlay can't
                // hide the debug lines.
                graphics.setClip(0, 0, width, height);
                int lineHeight = debugFont.getHeight() + 1;
                while (line < 3) {
                    char[] chars = infoLines[line];
                    if (chars != null) {
                        int textWidth = debugFont.charsWidth(chars, 0, chars.length);
                        graphics.setColor(16711935);
                        // Each line gets a background exactly as wide as its text and one pixel
                        // taller than the font; anchor 20 is TOP | LEFT.
                        graphics.fillRect(0, y, textWidth, lineHeight);
                        graphics.setColor(0);
                        debugFont.drawChars(graphics, chars, 0, chars.length, 0, y, 20);
                    }
                    line++;
                    y += lineHeight;
                }
            }
            return;
        }
    }

    /**
     * Expects a short N, then 2N ints giving first and end index pairs, then UTF strings. It keeps
     * the strings of the requested section and returns null if the stream can't be opened.
     * Example: offsets {0,3,3,7} and section 1 give a 4-element array holding strings 3 to 6.
     */
    public final char[][] readLines(String path, int section) {
        char lines[][] = null;
        DataInputStream datainputstream;

        try {
            datainputstream = BitmapFont.openStream(path);
        } catch (Exception _ex) {
            return lines;
        }

        try {
            try {
                // Stored in the field so that getLine can map ids for this table afterwards.
                columnOffsets = new int[datainputstream.readShort() << 1];
                for (int k = 0; k < columnOffsets.length; k++) {
                    columnOffsets[k] = datainputstream.readInt();
                }
                int first = columnOffsets[section << 1];
                int index = 0;
                int last = columnOffsets[(section << 1) + 1];
                int count = 0;
                char result[][] = new char[last - first][];
                // Reads until the end of the stream; lines of the section are kept
                while (true) {
                    // The loop ends when readUTF throws at the end of the stream. Because lines is
                    // set to result at the top of each pass, the caller still gets the filled
                    // array.
                    lines = result;
                    String line = datainputstream.readUTF();
                    if (line == null) {
                        break;
                    }
                    if (index >= first && index < last) {
                        result[count] = line.toCharArray();
                        count++;
                    }
                    index++;
                }
            } finally {
                datainputstream.close();
            }
        } catch (Exception _ex) {
        }
        return lines;
    }
}
