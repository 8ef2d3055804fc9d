/*
 * Widens each 4-bit channel by 17 into 32-bit ARGB and passes the whole block to Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone's own Nokia UI API, which no registry serves. Only the 4444 ARGB pixel
 * format is drawn, through Graphics.drawRGB.
 */
public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Each short holds alpha, red, green and blue in 4 bits each, so 0xf000 is opaque black and
     * 0x8fff half-covering white. The manipulation argument is ignored.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
            int y, int width, int height, int manipulation, int format) {
        if (format != 4444) {
            return;
        }
        int[] argb = new int[width * height];
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                int p = pixels[offset + row * scanlength + col];
                int c = 0;
                for (int shift = 12; shift >= 0; shift -= 4) {
                    c = (c << 8) | ((p >> shift) & 15) * 17;
                }
                argb[row * width + col] = transparency ? c : c | 0xff000000;
            }
        }
        graphics.drawRGB(argb, 0, width, x, y, width, height, transparency);
    }
}
