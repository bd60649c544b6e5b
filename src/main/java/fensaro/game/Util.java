package fensaro.game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Byte buffer access, resources, clipping, and texts drawn glyph by glyph from bitmap fonts.
 * A text in a buffer is a run of character bytes ending with a 0 byte.
 */
public final class Util {
    /**
     * A font's table: its glyph height, the first character, the glyph count, then one width a
     * glyph. The glyphs stand side by side in the font's image, in character order.
     */
    private static Image[] fontImages = new Image[3];
    private static int[][] glyphLeft = new int[3][];
    private static int[][] glyphWidth = new int[3][];
    private static int[] fontHeights = new int[3];
    private static int[] firstChars = new int[3];
    private static int font;
    // Pixels between two glyphs.
    private static int mode;

    public static int sign(int value) {
        return MathUtil.signum(value);
    }

    public static int wrap(int value, int range) {
        return MathUtil.wrap(value, range);
    }

    public static short readShort(byte[] data, int pos) {
        return (short) ((data[pos] << 8) | (data[pos + 1] & 0xff));
    }

    public static void writeShort(byte[] data, int pos, short value) {
        data[pos] = (byte) (value >> 8);
        data[pos + 1] = (byte) value;
    }

    /**
     * Reads an unsigned number of nBytes bytes, high byte first.
     */
    public static int readInt(InputStream in, int nBytes) {
        int value = 0;
        try {
            for (int i = 0; i < nBytes; i++) {
                value = (value << 8) | in.read();
            }
        } catch (IOException e) {
        }
        return value;
    }

    /**
     * Reads a length byte, then that many character bytes.
     */
    public static String readString(InputStream in) {
        byte[] text = new byte[readInt(in, 1)];
        for (int i = 0; i < text.length; i++) {
            text[i] = (byte) readInt(in, 1);
        }
        return new String(text);
    }

    /**
     * Fills target from the start with the resource's bytes.
     */
    public static void loadResource(String path, byte[] target) {
        InputStream in = Util.class.getResourceAsStream(path);
        try {
            int pos = 0;
            int read = 0;
            while (read >= 0 && pos < target.length) {
                read = in.read(target, pos, target.length - pos);
                pos += read;
            }
            in.close();
        } catch (IOException e) {
        }
    }

    public static void copy(byte[] source, int from, int count, byte[] target, int to) {
        System.arraycopy(source, from, target, to, count);
    }

    /**
     * Writes value's decimal digits from pos, with no terminator, and returns how many.
     */
    public static int writeNumber(int value, byte[] data, int pos) {
        String digits = Integer.toString(value);
        for (int i = 0; i < digits.length(); i++) {
            data[pos + i] = (byte) digits.charAt(i);
        }
        return digits.length();
    }

    public static void writeString(String text, byte[] data, int pos) {
        for (int i = 0; i < text.length(); i++) {
            data[pos + i] = (byte) text.charAt(i);
        }
        data[pos + text.length()] = 0;
    }

    /**
     * The text's length in bytes, its terminator included.
     */
    public static int textLength(byte[] data, int pos) {
        int end = pos;
        while (data[end] != 0) {
            end++;
        }
        return end - pos + 1;
    }

    /**
     * The width of the text in the current font, each glyph followed by the mode's spacing.
     */
    public static int textWidth(byte[] data, int pos) {
        int width = 0;
        for (int i = pos; data[i] != 0; i++) {
            width += glyphWidth[font][glyph(data[i])] + mode;
        }
        return width;
    }

    public static int fontHeight(int index) {
        return fontHeights[index];
    }

    public static void registerFont(Image image, byte[] data, int offset, int index) {
        int count = data[offset + 2] & 0xff;
        fontImages[index] = image;
        fontHeights[index] = data[offset];
        firstChars[index] = data[offset + 1] & 0xff;
        glyphLeft[index] = new int[count];
        glyphWidth[index] = new int[count];
        int left = 0;
        for (int i = 0; i < count; i++) {
            glyphLeft[index][i] = left;
            glyphWidth[index][i] = data[offset + 3 + i];
            left += glyphWidth[index][i];
        }
    }

    public static void setFont(int index) {
        font = index;
    }

    public static int getFont() {
        return font;
    }

    public static void setMode(int spacing) {
        mode = spacing;
    }

    // A character outside the font shows as its first glyph.
    private static int glyph(byte character) {
        int index = (character & 0xff) - firstChars[font];
        return index >= 0 && index < glyphWidth[font].length ? index : 0;
    }

    /**
     * Draws the text at pos, at most length characters (0: all of it), in the current font.
     * anchor 0 acts as LEFT | TOP; HCENTER and RIGHT move the text left by half or all of its
     * width.
     */
    public static void drawText(Graphics g, byte[] data, int pos, int x, int y, int length, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(data, pos) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(data, pos);
        }
        for (int i = pos; data[i] != 0 && (length == 0 || i < pos + length); i++) {
            int glyph = glyph(data[i]);
            int width = glyphWidth[font][glyph];
            g.drawRegion(fontImages[font], glyphLeft[font][glyph], 0, width, fontHeights[font], 0, x, y,
                    Graphics.LEFT | Graphics.TOP);
            x += width + mode;
        }
    }

    public static void saveClip(Graphics g, int[] clip) {
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
    }

    public static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public static void restoreClip(Graphics g, int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }
}
