/*
 * A small stand-in for the Nokia UI extension (com.nokia.mid.ui), written for running on
 * MicroEmulator. It has only the members this game calls, done with the MIDP 2.0 API.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Hands out the DirectGraphics of a Graphics. */
public class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int transform;
            switch (manipulation) {
                case 0: transform = Sprite.TRANS_NONE; break;
                case 8192: transform = Sprite.TRANS_MIRROR; break;          // FLIP_HORIZONTAL
                case 16384: transform = Sprite.TRANS_MIRROR_ROT180; break;  // FLIP_VERTICAL
                case 90: transform = Sprite.TRANS_ROT270; break;            // Nokia turns counter-clockwise,
                case 180: transform = Sprite.TRANS_ROT180; break;
                case 270: transform = Sprite.TRANS_ROT90; break;            // MIDP clockwise
                default: throw new IllegalArgumentException("manipulation " + manipulation);
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                int format) {
            if (format != 8888) {
                throw new IllegalArgumentException("format " + format);
            }
            // An image's Graphics on MicroEmulator has getImage(). It is called by name, because
            // the MIDlet class loader has its own copy of the emulator's DisplayGraphics type.
            Image target;
            try {
                target = (Image) g.getClass().getMethod("getImage").invoke(g);
            } catch (Exception e) {
                throw new IllegalArgumentException("not an image Graphics");
            }
            target.getRGB(pixels, offset, scanlength, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            int alpha = argbColor >>> 24;
            if (alpha == 0 || nPoints < 3) {
                return;
            }
            if (alpha == 255) {
                // Opaque: a fan of triangles from the first corner.
                int color = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                int x0 = xPoints[xOffset], y0 = yPoints[yOffset];
                for (int i = 1; i + 1 < nPoints; i++) {
                    g.fillTriangle(x0, y0, xPoints[xOffset + i], yPoints[yOffset + i],
                            xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
                }
                g.setColor(color);
                return;
            }
            // Translucent: the polygon's pixels (even-odd rule, sampled at pixel centres) go into an
            // ARGB image of its bounding box, and drawImage blends it. (MicroEmulator's drawRGB
            // overwrites pixels instead of blending them.)
            int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE;
            int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                left = Math.min(left, xPoints[xOffset + i]);
                right = Math.max(right, xPoints[xOffset + i]);
                top = Math.min(top, yPoints[yOffset + i]);
                bottom = Math.max(bottom, yPoints[yOffset + i]);
            }
            left = Math.max(left, g.getClipX());
            right = Math.min(right, g.getClipX() + g.getClipWidth());
            top = Math.max(top, g.getClipY());
            bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
            int w = right - left, h = bottom - top;
            if (w <= 0 || h <= 0) {
                return;
            }
            int[] argb = new int[w * h];
            int[] cross = new int[nPoints];
            for (int y = top; y < bottom; y++) {
                int n = 0;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    int yi = yPoints[yOffset + i], yj = yPoints[yOffset + j];
                    if ((yi <= y) != (yj <= y)) {
                        int xi = xPoints[xOffset + i], xj = xPoints[xOffset + j];
                        // x where the edge meets the row's centre line y + 0.5, rounded to a pixel edge.
                        cross[n++] = xi + (int) Math.floor(((2 * y + 1 - 2 * yi) * (long) (xj - xi)
                                + (yj - yi)) / (2.0 * (yj - yi)));
                    }
                }
                sort(cross, n);
                for (int k = 0; k + 1 < n; k += 2) {
                    for (int x = Math.max(cross[k], left); x < Math.min(cross[k + 1], right); x++) {
                        argb[(y - top) * w + x - left] = argbColor;
                    }
                }
            }
            g.drawImage(Image.createRGBImage(argb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
        }

        private static void sort(int[] a, int n) {
            for (int i = 1; i < n; i++) {
                int v = a[i], j = i - 1;
                while (j >= 0 && a[j] > v) {
                    a[j + 1] = a[j--];
                }
                a[j + 1] = v;
            }
        }
    }
}
