// Stand-in for Minecraft's NativeImage: an image whose ABGR pixels are kept in an int array.
package com.mojang.blaze3d.platform;

public class NativeImage {
    public final int width, height;
    public final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    // setPixelRGBA (the int is ABGR)
    public void m_84988_(int x, int y, int abgr) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("pixel " + x + "," + y + " outside " + width + "x" + height);
        pixels[y * width + x] = abgr;
    }
}
