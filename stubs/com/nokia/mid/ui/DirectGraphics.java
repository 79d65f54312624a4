/*
 * A small stand-in for the Nokia UI extension (com.nokia.mid.ui), written for running on
 * MicroEmulator. It has only the members this game calls; DirectUtils does the work with the
 * MIDP 2.0 API.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Extra drawing on a Graphics, as the game uses it. */
public interface DirectGraphics {

    /**
     * Draws img at (x, y) under one manipulation: 8192 flips it left to right, 16384 top to
     * bottom, and 90, 180 or 270 turn it that many degrees counter-clockwise; 0 draws it as is.
     * The anchor applies to the manipulated image.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /**
     * Reads the width x height block at (x, y) of the image the Graphics draws on into pixels,
     * scanlength ints a row from offset on. Only format 8888 (ARGB, one int a pixel) is known.
     */
    void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    /**
     * Fills the polygon of nPoints corners (xPoints[xOffset + i], yPoints[yOffset + i]) with an
     * ARGB colour: alpha 255 is opaque, 0 draws nothing, values between blend.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
