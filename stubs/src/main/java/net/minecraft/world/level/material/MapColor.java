// Stand-in for Minecraft's MapColor: the colour a block shows on a map, packed with a brightness into one byte.
package net.minecraft.world.level.material;

public class MapColor {
    private static final MapColor[] BY_ID = new MapColor[64];

    public static final MapColor f_283808_ = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor WOOL = new MapColor(3, 0xC7C7C7);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor COLOR_PURPLE = new MapColor(24, 0x7F3FB2);
    public static final MapColor COLOR_BLUE = new MapColor(25, 0x334CB2);
    public static final MapColor COLOR_BROWN = new MapColor(26, 0x664C33);
    public static final MapColor COLOR_GRAY = new MapColor(21, 0x4C4C4C);
    public static final MapColor f_283757_ = new MapColor(30, 0xFAEE4D);
    public static final MapColor NETHER = new MapColor(35, 0x700200);
    public static final MapColor DEEPSLATE = new MapColor(59, 0x646464);

    /** The colour's number (0 is "no colour"). */
    public final int f_283805_;
    /** The colour as 0xRRGGBB. */
    public final int f_283871_;

    private MapColor(int id, int rgb) {
        this.f_283805_ = id;
        this.f_283871_ = rgb;
        BY_ID[id] = this;
    }

    /** getPackedId: id in the top six bits, brightness in the low two. */
    public byte m_284523_(Brightness brightness) {
        return (byte) (f_283805_ << 2 | brightness.ordinal());
    }

    /** getColorFromPackedId: the packed colour as 0xAABBGGRR, shaded by its brightness; 0 for no colour. */
    public static int m_284315_(int packed) {
        MapColor c = BY_ID[(packed >> 2) & 63];
        if (c == null || c.f_283805_ == 0) return 0;
        int shade = Brightness.values()[Math.min(packed & 3, 2)].shade;
        int r = (c.f_283871_ >> 16 & 255) * shade / 255;
        int g = (c.f_283871_ >> 8 & 255) * shade / 255;
        int b = (c.f_283871_ & 255) * shade / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public enum Brightness {
        LOW(180), NORMAL(220), HIGH(255);

        final int shade;

        Brightness(int shade) { this.shade = shade; }
    }
}
