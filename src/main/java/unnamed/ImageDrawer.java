/*
 * Static drawing and resource helpers for a MIDP game built on the Nokia DirectGraphics extension.
 * Sprite-sheet frames go from drawSheetFrame to drawTransformedRegion. That method clips to the
 * destination box and draws the whole image shifted, so the chosen region lands inside the clip
 * after its flip or rotation. The text helpers draw outlined, shadowed or wave-animated strings;
 * the wave phase comes from frameCounter, which tick() advances by one per call. Image loading
 * rebuilds PNG bytes from resources whose body is stored in reversed 100-byte blocks, and can
 * patch palette bytes in from a second resource.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageDrawer {

    public static int lastTransform = 3;
    /**
     * Anchor used by every drawImage and drawString call here; all the offset arithmetic in
     * drawTransformedRegion assumes it.
     */
    public static int anchor = Graphics.TOP | Graphics.LEFT;
    /**
     * PNG 文件头（签名加 IHDR 块长度与类型）与文件尾（IEND 块）。
     */
    public static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
    public static final byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * Animation counter read by drawWavyString, where only its low two bits matter.
     */
    public static int frameCounter = 0;
    /**
     * Shared generator seeded from the clock, so randomRange sequences differ between runs.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * ARGB value read back from a new 1×1 image by initBlankPixel when the class loads.
     */
    public static int pixelSample;
    public static final byte[] paletteChunk;
    public static int transparentColor;

    static {
        initBlankPixel();
        paletteChunk = new byte[]{80, 76, 84, 69};
        transparentColor = 6435074;
    }

    /**
     * A new mutable image is white under MIDP, so this records the value the device reports for a
     * blank pixel in 8888 format.
     */
    public static void initBlankPixel() {
        pixelSample = getImagePixels(Image.createImage(1, 1), 0, 0, 1, 1)[0];
    }

    public static void tick() {
        frameCounter += 1;
    }

    /**
     * Swaps 0 with 2 and 1 with 3; any other input, 4 to 7 included, returns 0. For example
     * mapTransform(1) is 3.
     */
    public static int mapTransform(int t) {
        int mapped = 0;

        switch (t) {
            case 0:
                mapped = 2;
                break;

            case 2:
                mapped = 0;
                break;

            case 1:
                mapped = 3;
                break;

            case 3:
                mapped = 1;
                break;
        }

        return mapped;
    }

    /**
     * Draws the w×h region at (xSrc, ySrc) of img to (xDst, yDst) under transform 1 to 3, 5 or 6;
     * any other value, 0 included, draws it unchanged. The clip confines output to the destination
     * box, and the full image is placed so the transformed region coincides with that box. The
     * clip stays set afterwards.
     */
    public static void drawTransformedRegion(Graphics g, Image img, int xSrc, int ySrc, int w, int h, int transform,
            int xDst, int yDst) {
        // Transforms 5 and 6 are quarter turns, so the destination box swaps width and height.
        if (transform != 5 && transform != 6)
            g.setClip(xDst, yDst, w, h);
        else {
            g.setClip(xDst, yDst, h, w);
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        switch (transform) {
            case 1:
                // FLIP_VERTICAL (16384) moves the region's top row to img.getHeight() - h - ySrc.
                // With a 100-pixel-high image, h 20 and ySrc 10, that is row 70, so the image is
                // drawn 70 pixels above yDst.
                dg.drawImage(img, xDst - xSrc, yDst - (img.getHeight() - h - ySrc), anchor, 16384);
                break;

            case 2:
                // FLIP_HORIZONTAL (8192) mirrors the x offset the same way, using img.getWidth() -
                // w - xSrc.
                dg.drawImage(img, xDst - (img.getWidth() - w - xSrc), yDst - ySrc, anchor, 8192);
                break;

            case 3:
                // A 180-degree rotation mirrors both axes, combining the offsets of the two flips.
                dg.drawImage(img, xDst - (img.getWidth() - w - xSrc), yDst - (img.getHeight() - h - ySrc),
                        anchor, 180);
                break;

            case 5:
                // For 270 degrees the destination x offset comes from the mirrored source y and
                // the y offset from xSrc.
                dg.drawImage(img, xDst - (img.getHeight() - h - ySrc), yDst - xSrc, anchor, 270);
                break;

            case 6:
                // For 90 degrees the destination x offset comes from ySrc and the y offset from
                // the mirrored source x.
                dg.drawImage(img, xDst - ySrc, yDst - (img.getWidth() - w - xSrc), anchor, 90);
                break;

            default:
                g.drawImage(img, xDst - xSrc, yDst - ySrc, anchor);
                break;
        }
    }

    /**
     * Returns the w×h block at (x, y) of img as ARGB ints, row-major with w per row. img is drawn
     * shifted by (-x, -y) into a scratch image of that size, and its pixels are read back in
     * DirectGraphics 8888 format. Parts of the block that lie outside img keep the scratch image's
     * initial white.
     */
    public static int[] getImagePixels(Image img, int x, int y, int w, int h) {
        int[] pixels = new int[w * h];

        Graphics g;
        (g = Image.createImage(w, h).getGraphics()).drawImage(img, -x, -y, anchor);

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        dg.getPixels(pixels, 0, w, 0, 0, w, h, 8888);

        return pixels;
    }

    /**
     * Frames are numbered row-major across the sheet. A 64-pixel-wide image with frameWidth 16 has
     * 4 per row, so frame 6 is column 2, row 1, giving source (32, frameHeight). frameWidth must
     * not exceed the image width, because the per-row count is used as a divisor.
     */
    public static void drawSheetFrame(Graphics g, Image img, int frame, int frameWidth, int frameHeight, int transform, int x, int y) {
        int xFrameCount = img.getWidth() / frameWidth;

        drawTransformedRegion(g, img, frame % xFrameCount * frameWidth, frame
                / xFrameCount * frameHeight, frameWidth, frameHeight, transform, x, y);
    }

    /**
     * Draws all of img at (x, y). Transform 0 uses a direct drawImage; other values go through
     * drawTransformedRegion. Both paths leave the clip set to the image's box.
     */
    public static void drawImageTransformed(Graphics g, Image img, int x, int y, int transform) {
        if (transform == 0) {
            g.setClip(x, y, img.getWidth(), img.getHeight());
            g.drawImage(img, x, y, anchor);
        } else {
            drawTransformedRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y);
        }
    }

    /**
     * Returns a value in [min, max), or -1 when the range is empty; randomRange(3, 7) yields 3 to
     * 6.
     */
    public static int randomRange(int min, int max) {
        if (max <= min) {
            return -1;
        }

        return min + Math.abs(random.nextInt() % (max - min));
    }

    /**
     * Splits on every c, keeps empty pieces and never returns null. "a,,b" gives a, an empty piece
     * and b; a string with no c gives one element; a trailing c adds an empty last piece.
     */
    public static String[] splitString(String source, char c) {
        int nextStart = 0;

        Vector v = new Vector();
        while (true) {
            int index = source.indexOf(c, nextStart);
            if (index == -1) {
                v.addElement(source.substring(nextStart));
                break;
            }
            v.addElement(source.substring(nextStart, index));
            nextStart = index + 1;
        }

        String[] sa = new String[v.size()];
        v.copyInto(sa);
        return sa;
    }

    /**
     * A negative colorOutline skips the outline. Type 0 draws four copies one pixel up, down, left
     * and right; type 1 draws one copy down-right as a shadow; other types draw none. The main
     * text goes last so it stays on top, and the colour is left at colorMain.
     */
    public static void drawOutlinedString(Graphics g, String string, int x, int y, int colorMain,
            int colorOutline, byte type) {
        if (colorOutline >= 0) {
            g.setColor(colorOutline);

            if (type == 0) {
                g.drawString(string, x, y - 1, anchor);
                g.drawString(string, x, y + 1, anchor);
                g.drawString(string, x - 1, y, anchor);
                g.drawString(string, x + 1, y, anchor);
            } else if (type == 1) {
                g.drawString(string, x + 1, y + 1, anchor);
            }
        }
        g.setColor(colorMain);
        g.drawString(string, x, y, anchor);
    }

    public static void drawOutlinedStringDefault(Graphics g, String string, int x, int y, int colorMain, int colorOutline) {
        drawOutlinedString(g, string, x, y, colorMain, colorOutline, (byte) 0);
    }

    public static void drawWavyString(Graphics g, String string, int x, int y, int colorMain,
            int colorOutline, int offsetY, byte type) {
        // With offsetY 0 the string is drawn whole. Otherwise each character is drawn on its own
        // at x plus the width of the text before it, so proportional fonts stay aligned.
        if (offsetY == 0) {
            drawOutlinedString(g, string, x, y, colorMain, colorOutline, type);
        } else {
            Font f = g.getFont();
            int width = 0;
            // Vertical offsets cycle -offsetY, 0, +offsetY, 0. The index adds frameCounter's low
            // two bits, so each tick() moves the wave by one character: at frameCounter 5 the
            // first character gets 0 and the second +offsetY.
            int[] currentOffset = new int[]
                    {-offsetY, 0, offsetY, 0};

            for (int i = 0; i < string.length(); i++) {
                width = f.substringWidth(string, 0, i);
                drawOutlinedString(g, string.substring(i, i + 1), x + width,
                        y + currentOffset[(i + (frameCounter & 3) & 3)], colorMain,
                        colorOutline, type);
            }
        }
    }

    public static void drawWavyStringDefault(Graphics g, String string, int x, int y, int colorMain, int colorOutline, int offsetY) {
        drawWavyString(g, string, x, y, colorMain, colorOutline, offsetY, (byte) 0);
    }

    /**
     * The clip is set even when alpha is 0 and nothing is drawn. Opaque colours use a plain fill
     * with the alpha byte stripped. Partial alpha, such as 128 from 0x80000000, goes through a
     * DirectGraphics polygon fill that takes the full ARGB value.
     */
    public static void fillAlphaRect(Graphics g, int argb, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);

        int alpha = argb >>> 24;
        if (alpha == 0) {
            return;
        }
        if (alpha == 255) {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, width, height);
        } else {
            DirectUtils.getDirectGraphics(g).fillPolygon(new int[]
                    {x, x + width, x + width, x}, 0, new int[]
                    {y, y, y + height, y + height}, 0, 4, argb);
        }
    }

    public static void printFreeMemory() {
        System.out.println(new StringBuffer().append("FreeMemory = ").append(Runtime.getRuntime().freeMemory()).toString());
    }

    /**
     * Each rectangle's parameters come in the order y, x, height, width. The bounds are inclusive,
     * so rectangles that only touch still overlap: x 0 with width 10 and x2 10 with width 5 return
     * true.
     */
    public static boolean rectsOverlap(int y, int x, int height, int width, int y2, int x2, int height2, int width2) {
        if (x2 + width2 >= x && x2 <= x + width)
            if (y2 + height2 >= y && y2 <= y + height) {
                return true;
            }

        return false;
    }

    /**
     * Reads to end of stream in 64-byte chunks, closes in and returns the bytes.
     */
    public static byte[] readAllBytes(InputStream in)
            throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int size = 0;
        int count = size;
        byte[] buffer = new byte[64];
        while ((size = in.read(buffer)) != -1) {
            count += size;
            baos.write(buffer, 0, size);
        }

        buffer = baos.toByteArray();

        baos.close();

        in.close();
        return buffer;
    }

    public static void printError(Exception e) {
        e.printStackTrace();
    }

    /**
     * 资源以 4 字节大端长度开头，其后的数据按 100 字节分块倒序存放；
     * 读回原顺序后补上 PNG 文件头和文件尾。
     */
    public static Image loadImage(String path) {
        Image img;
        try {
            byte[] buf;
            DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(path));

            is.readFully(buf = new byte[4]);
            // Big-endian body length; the header and trailer added around the body are not
            // counted.
            int tmp = ((buf[0] & 0xFF) << 24) + ((buf[1] & 0xFF) << 16)
                    + ((buf[2] & 0xFF) << 8) + (buf[3] & 0xFF);

            // The header and trailer are placed first, and the body is then filled in between
            // them.
            System.arraycopy(pngHeader, 0, buf = new byte[pngHeader.length + tmp + pngTrailer.length], 0, pngHeader.length);

            System.arraycopy(pngTrailer, 0, buf, buf.length - pngTrailer.length, pngTrailer.length);

            // Example: a length of 250 gives a 16 + 250 + 12 = 278-byte buffer with the body at
            // 16..265. The 50-byte remainder, read first, fills 216..265, and the two full blocks
            // then fill 116..215 and 16..115.
            int count = tmp / 100;
            int remainder = tmp % 100;
            int index = pngHeader.length + tmp;

            if (remainder != 0) {
                index -= remainder;

                is.readFully(buf, index, remainder);
            }

            // Each full block lands 100 bytes before the previous one, moving back toward the
            // header.
            for (int i = count - 1; i >= 0; i--) {
                index -= 100;
                is.readFully(buf, index, 100);
            }

            is.close();

            img = Image.createImage(buf, 0, buf.length);
        } catch (Throwable e) {
            // Any Throwable, such as the NullPointerException from a missing resource, is rethrown
            // unchanged.
            throw rethrow(e);
        }

        return img;
    }

    /**
     * 同 loadImage，另从调色板资源（跳过前 4 字节）覆盖图像数据偏移 41 处的内容。
     */
    public static Image loadImageWithPalette(String imgPath, String palPath) {
        Image img;
        try {
            byte[] buf;
            DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(imgPath));

            is.readFully(buf = new byte[4]);
            int tmp = ((buf[0] & 0xFF) << 24) + ((buf[1] & 0xFF) << 16)
                    + ((buf[2] & 0xFF) << 8) + (buf[3] & 0xFF);

            System.arraycopy(pngHeader, 0, buf = new byte[pngHeader.length + tmp + pngTrailer.length], 0, pngHeader.length);

            System.arraycopy(pngTrailer, 0, buf, buf.length - pngTrailer.length, pngTrailer.length);

            int count = tmp / 100;
            int remainder = tmp % 100;
            int index = pngHeader.length + tmp;

            if (remainder != 0) {
                index -= remainder;

                is.readFully(buf, index, remainder);
            }

            for (int i = count - 1; i >= 0; i--) {
                index -= 100;
                is.readFully(buf, index, 100);
            }

            is.close();

            // readAllBytes also closes this stream.
            byte[] pal = readAllBytes("".getClass().getResourceAsStream(palPath));

            // Overwrites pal.length - 4 bytes of the rebuilt PNG starting at offset 41; the
            // palette resource must be short enough for that range to fit inside buf.
            System.arraycopy(pal, 4, buf, 41, pal.length - 4);

            img = Image.createImage(buf, 0, buf.length);
        } catch (Throwable e) {
            throw rethrow(e);
        }

        return img;
    }

    // 原样抛出异常，无需声明受检异常。
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, the cast goes unchecked and the original throwable is thrown. The
        // RuntimeException return type only lets callers write throw rethrow(e), so the compiler
        // treats that path as ending.
        throw (T) thrown;
    }
}
