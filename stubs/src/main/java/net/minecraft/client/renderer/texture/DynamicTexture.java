// Stand-in for Minecraft's DynamicTexture: a texture whose pixels the code paints; uploads are only counted.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final NativeImage pixels;
    public int uploads;

    public DynamicTexture(int width, int height, boolean clear) { this.pixels = new NativeImage(width, height, clear); }

    public NativeImage m_117991_() { return pixels; }

    public void m_117985_() { uploads++; }
}
