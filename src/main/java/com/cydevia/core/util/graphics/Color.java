package com.cydevia.core.util.graphics;

/**
 * An immutable RGB colour with channels 0-255.
 */
public class Color {

    public static final Color BLACK = new Color(0, 0, 0);
    public static final Color WHITE = new Color(255, 255, 255);

    private final int r;
    private final int g;
    private final int b;

    private Color(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public static Color getColor(int r, int g, int b) {
        return new Color(r, g, b);
    }

    /**
     * @param rgb three bytes: red, green, blue
     */
    public static Color fromRGB(byte[] rgb) {
        return new Color(rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF);
    }

    /**
     * Applies an OOXML tint (-1.0 to 1.0, 0 changes nothing) to the HLS luminance as ECMA-376
     * describes: a negative tint darkens (L * (1 + tint)), a positive one lightens
     * (L * (1 - tint) + tint).
     */
    public Color tint(double tint) {
        if (tint == 0) {
            return this;
        }
        double rf = r / 255d;
        double gf = g / 255d;
        double bf = b / 255d;
        double max = Math.max(rf, Math.max(gf, bf));
        double min = Math.min(rf, Math.min(gf, bf));
        double l = (max + min) / 2;
        double h = 0;
        double s = 0;
        if (max != min) {
            double d = max - min;
            s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
            if (max == rf) {
                h = (gf - bf) / d + (gf < bf ? 6 : 0);
            } else if (max == gf) {
                h = (bf - rf) / d + 2;
            } else {
                h = (rf - gf) / d + 4;
            }
            h /= 6;
        }
        l = tint < 0 ? l * (1 + tint) : l * (1 - tint) + tint;
        if (s == 0) {
            int v = (int) Math.round(l * 255);
            return new Color(v, v, v);
        }
        double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
        double p = 2 * l - q;
        return new Color(hueToChannel(p, q, h + 1 / 3d), hueToChannel(p, q, h), hueToChannel(p, q, h - 1 / 3d));
    }

    private static int hueToChannel(double p, double q, double t) {
        if (t < 0) {
            t += 1;
        }
        if (t > 1) {
            t -= 1;
        }
        double v;
        if (t < 1 / 6d) {
            v = p + (q - p) * 6 * t;
        } else if (t < 1 / 2d) {
            v = q;
        } else if (t < 2 / 3d) {
            v = p + (q - p) * (2 / 3d - t) * 6;
        } else {
            v = p;
        }
        return (int) Math.round(v * 255);
    }

    /**
     * @return three bytes: red, green, blue
     */
    public byte[] getRGB() {
        return new byte[] {(byte) r, (byte) g, (byte) b};
    }

    public int getR() {
        return r;
    }

    public int getG() {
        return g;
    }

    public int getB() {
        return b;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Color)) {
            return false;
        }
        Color other = (Color) obj;
        return r == other.r && g == other.g && b == other.b;
    }

    @Override
    public int hashCode() {
        return (r << 16) | (g << 8) | b;
    }
}
