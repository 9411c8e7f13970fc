package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    public Object[] slots;
    public Object[] params;
    public int currentAnim;
    public int animId;
    public int frameIndex;
    public int animIndex;
    public BitmapFont animData;

    public BitmapFont(boolean flag) {
        slots = new Object[8];
        params = new Object[1];
        params[0] = new int[8];
    }

    public BitmapFont(int fontId, boolean flag) {
    }

    public BitmapFont(BitmapFont data, int anim, boolean flag) {
    }

    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> 12);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    public static Image loadImage(String path) {
        return null;
    }

    public static void loadFonts(int[] ids, String path) {
    }

    public static void clearCache() {
    }

    public static BitmapFont loadAnimation(String data, String image, short[] table) {
        return null;
    }

    public static int frameTableOffset(short[] data) {
        return 0;
    }

    public static DataInputStream openStream(String path) {
        return null;
    }

    public static byte[] loadBytes(String path) {
        return null;
    }

    public int getHeight() {
        return 0;
    }

    public int charsWidth(char[] chars, int offset, int length) {
        return 0;
    }

    public int stringWidth(char[] chars, int offset, int length) {
        return 0;
    }

    public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
    }

    public void drawNumber(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
    }

    public int getType() {
        return 0;
    }

    public Object[] getItems() {
        return null;
    }

    public char[][][] getLines() {
        return null;
    }

    public int getItemCount() {
        return 0;
    }

    public int lineOffset(int line) {
        return 0;
    }

    public int getSelection() {
        return 0;
    }

    public int getSelectedIndex() {
        return 0;
    }

    public void setSelectedIndex(int index) {
    }

    public int getCursor() {
        return 0;
    }

    public void setCursor(int cursor) {
    }

    public int getTarget(Object label) {
        return 0;
    }

    public void setLeftCommand(Object label, int target) {
    }

    public void setRightCommand(Object label, int target) {
    }

    public void setOffsetX(int x) {
    }

    public void setOffsetY(int y) {
    }

    public void layout() {
    }

    public short[] getData() {
        return null;
    }

    public void drawFrame(Graphics g, int frame, int flags, int x, int y) {
    }

    public void update(int dt) {
    }

    public void setAnim(int anim) {
    }
}
