package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine between the canvas framework (MenuCanvas) and the game (GameScreen):
 * menus and text, saves and scores, levels, the player, entities, triggers, camera and drawing.
 */
public abstract class GameEngine extends MenuCanvas {
    public static int currentLevel;
    public static int currentStage;
    public static int maxUnlockedLevel;

    /** The player runs (hides MenuCanvas's loop flag of the same name). */
    boolean running;

    public GameEngine() {
    }

    // Members of GameScreen the engine calls
    public abstract char[][] getLabelTable();

    protected abstract BitmapFont getFont();

    protected abstract BitmapFont getSmallFont();

    protected abstract Object getLabelBack();

    protected abstract Object getLabelOk();

    protected abstract Object getLabelCancel();

    protected abstract Object getLabelYes();

    protected abstract Object getLabelStart();

    protected abstract Object getLabelExit();

    protected abstract Object getLabelNext();

    protected abstract Object getLabelQuit();

    protected abstract Object getLabelHelp();

    protected abstract char[] getSaveName();

    protected abstract String getVersion();

    protected abstract String getAppName();

    protected abstract String getVendor();

    public abstract int currentState();

    public abstract void setState(int state);

    public abstract void pushState(int state);

    public abstract int popState();

    public abstract int bottomY();

    public abstract void drawSoftKeys(Graphics g, char[] leftLabel, char[] rightLabel);

    // ===================== front end: menus, text, saves, scores, end-of-level page (issue 4)
    public char[][] menuText;
    public char[][] gameText;
    public char[][] helpLines;
    public int listHeight;
    public boolean blinkOn;
    public int splashCycles;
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

    public static boolean slotsEnabled() {
        return false;
    }

    public static int drawParagraphLimited(Graphics g, BitmapFont font, char[][] lines, int x, int y, int w,
            int from, int count, boolean centered, int limit) {
        return y;
    }

    public char[][] getGameText() {
        return gameText;
    }

    public char[][] loadText(int section) {
        return readLines("/text.bin", section);
    }

    public void freeMenuText() {
    }

    public int textWidth() {
        return width;
    }

    public int lineHeight() {
        return 1;
    }

    public int paragraphGap() {
        return 0;
    }

    public int drawParagraph(Graphics g, BitmapFont font, char[][] lines, int x, int y, int w, int from, int count,
            boolean centered) {
        return y;
    }

    public void drawScreen(Graphics g, BitmapFont menu) {
    }

    public BitmapFont buildMainMenu(int id) {
        return currentScreen;
    }

    public BitmapFont buildHelpScreen(int id, int back) {
        return currentScreen;
    }

    public void revealNext() {
    }

    public int highScoreCount() {
        return 0;
    }

    public void addHighScore(char[] name, int score) {
    }

    public void selectSlot(int slot) {
        selectedSlot = slot;
    }

    public boolean hasSlotData() {
        return false;
    }

    public void loadSettings(DataInputStream in) {
    }

    public int getScore() {
        return 0;
    }

    public int getTotalScore() {
        return 0;
    }

    public void submitScore(char[] name, int score) {
    }

    public void computeTallies() {
    }

    public void initGraphics() {
    }

    public void loadMenuAssets() {
    }

    public void releaseImages() {
    }

    public void resetSounds() {
    }

    public char[][] formatLines(char[] text, char[][] args) {
        return null;
    }

    public void onOtherKey() {
    }

    public void onBackKey() {
    }

    public void onFireKey() {
    }

    public int getItemCount() {
        return 0;
    }

    public int getVisibleCount() {
        return 0;
    }

    public boolean isItemVisible(int i) {
        return true;
    }

    public boolean isItemSelectable(int i) {
        return true;
    }

    public void onTick() {
    }

    public void onResume() {
    }

    // ===================== play: levels, player, tiles, rooms, camera, drawing, flow (issue 5)
    public int[] playerX;
    public int[] playerY;
    public int playerCenterX;
    public int playerCenterY;
    public int playerState;
    public BitmapFont playerAnim;
    public BitmapFont carrier;
    public int playerAnimId;
    public int animFlags;
    public int actionFlags;
    public int actionX, actionY, actionDX, actionDY, actionSpeedX, actionSpeedY, actionFrame, nextState, moveStep;
    public boolean actionByFrames, actionLeftward, actionUpward, flipAtEnd, keepVelY;
    public int velX, velY, targetX, targetY, stateTime, turnTime, idleTime, runTime, runHoldTime, fallDistance,
            fallStartY, chargeTime, chargeEndState, regenTimer, touchedEntity;
    public boolean facingLeft, standing, moving, airborne, gravity, dropping, climbingUp, onLadder, wantStand,
            slideRight, attackDone, attackQueued, reversedControls, reversedFacing, autoControl, inputLocked;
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

    public static void setBox(int[] xs, int[] ys, int x, int y, int w, int h) {
    }

    public int[] playerXs() {
        return playerX;
    }

    public int[] playerYs() {
        return playerY;
    }

    public void setPlayerState(int state) {
        playerState = state;
    }

    public void addAnimFlags(int flags) {
        animFlags |= flags;
    }

    public void setPlayerAnim(int flags, int animId, boolean mirrored, boolean facing) {
    }

    public void startMove(int x, int y, boolean left, boolean byFrames, int animFlag, int speedX, int speedY,
            int next, boolean flip, boolean keepY, boolean upward) {
    }

    public void playAction(int ms, int animFlag, int next, boolean moveOn, int speed, int unused) {
    }

    public int currentAction() {
        return -1;
    }

    public boolean isLocked() {
        return inputLocked;
    }

    public void stopPlayer() {
    }

    public void updateCharge(int dt) {
    }

    public int getHealth() {
        return health;
    }

    public void setHealth(int value) {
        health = value;
    }

    public void damagePlayer(int kind) {
    }

    public boolean isMirrored() {
        return false;
    }

    public boolean isAutoWalk() {
        return false;
    }

    public void spawnEffect(int kind, int x, int y, int vx, int vy, int owner, int power) {
    }

    public boolean hasTile(int col, int row, int mask) {
        return false;
    }

    public int tileFlags(int col, int row) {
        return 0;
    }

    public int slopeAt(int col, int row, int a, int b, int c, int d) {
        return 0;
    }

    public void moveBox(int dx, int dy, int[] xs, int[] ys) {
    }

    public void setCollisionMode(int mode) {
    }

    public void updateContacts(boolean flag) {
    }

    public void markTile(int col, int row, int bit, boolean set) {
    }

    public int toPixels(int units) {
        return units * 24 / 40960;
    }

    public int activeRoom() {
        return currentRoom;
    }

    public int roomEntityCount(int room) {
        return 0;
    }

    public void changeRoom(boolean next) {
    }

    public void initCamera() {
    }

    public void clampCamera() {
    }

    public void updateView() {
    }

    public void setCameraMode(int mode) {
    }

    public void setCameraX(int x, boolean now) {
    }

    public void setCameraY(int y, boolean now) {
    }

    public int cameraPixelX() {
        return 0;
    }

    public int cameraPixelY() {
        return 0;
    }

    public int viewX() {
        return 0;
    }

    public int viewY() {
        return 0;
    }

    public int viewWidth() {
        return 0;
    }

    public int viewHeight() {
        return 0;
    }

    public int viewTopY() {
        return 0;
    }

    public int playfieldHeight() {
        return 0;
    }

    public void refreshView() {
    }

    public void setRedraw(boolean redraw) {
    }

    public void setPowerDirty(boolean dirty) {
        powerBarDirty = dirty;
    }

    public void drawWorld(Graphics g) {
    }

    public void setPhase(int phase) {
        playPhase = phase;
    }

    public void loadLevel(int level, int stage) {
    }

    public void unloadLevel() {
    }

    public void restartLevel() {
    }

    public void stopGameplay() {
    }

    public void freeRooms() {
    }

    public void freeLayers() {
    }

    public void freeTiles() {
    }

    public void freeCamera() {
    }

    // ===================== entities, projectiles and triggers (issue 6)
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

    public int[] getSpriteSet() {
        return new int[2];
    }

    public int entityX(int e) {
        return entityXs[e];
    }

    public int entityY(int e) {
        return entityYs[e];
    }

    public int entityWidth(int e) {
        return 0;
    }

    public int entityHeight(int e) {
        return 0;
    }

    public int entityState(int e) {
        return 0;
    }

    public int entityType(int e) {
        return 0;
    }

    public int findEntity(int mask, int x, int y, int w, int h, int exclude, int start) {
        return -1;
    }

    public boolean isEntityActive(int e) {
        return false;
    }

    public void updateEntity(int dt, int e, int order) {
    }

    public boolean damageEntity(int e, int amount, boolean knock, boolean right) {
        return false;
    }

    public boolean kickEntity(int e, boolean fromFront) {
        return false;
    }

    public void hitEntity(int e, int projectile, boolean right) {
    }

    public void activateEntity(int e) {
    }

    public void addKill() {
    }

    public void setComboTarget(int e) {
    }

    public int moverIndex(int e) {
        return 0;
    }

    public boolean isMoverLeft(int e) {
        return false;
    }

    public void startMover(boolean left, int e, int mover) {
    }

    public int readTriggerByte(int offset, int index) {
        return 0;
    }

    public int readTriggerWord(int offset) {
        return 0;
    }

    public void writeTriggerWord(int offset, int value) {
    }

    public int findTriggerIndex(int id) {
        return -1;
    }

    public void finishTrigger() {
    }

    public void cancelTrigger() {
    }

    public void updateLift(int dt, boolean hurts) {
    }

    public void beginCutscene() {
    }

    public void showHint(int key) {
    }

    public void setHintArg(int arg) {
    }

    public int getPromptDelay() {
        return 0;
    }

    public boolean isAltMusic() {
        return false;
    }

    public void setAltMusic(boolean on) {
    }

    public void freeEntities() {
    }

    public void freeTriggers() {
    }

    public void freeSprites() {
    }

    // ===================== online community screens (issue 7)
    public int pendingRequest;
    public int returnScreen;
    public int ratingValue;
    public int requestedScreen;

    public void awaitResponse(int request, int back) {
    }

    public void showBusy() {
    }
}
