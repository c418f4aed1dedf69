/*
 * Static conversions between OOXML measurement units and pixels or points, rounded to whole units.
 * Pixel conversions assume 96 pixels per inch and 0.75 points per pixel.
 */
package com.cydevia.ooxml;

public class UnitConverter {

    public static final String DXA = "dxa";
    public static final String PCT = "pct";

    private UnitConverter() {
    }

    public static int emu2pixel(long emu) {
        // 914400 EMU make one inch, so 9525 EMU map to one pixel and 914400 EMU give 96 px.
        return Math.round((emu * 96) / 914400f);
    }

    public static long pixel2emu(int px) {
        return Math.round((px * 914400f) / 96);
    }

    public static int dxa2pt(int dxa) {
        // 20th of a point
        return Math.round(dxa / 20f);
    }

    public static int pt2dxa(int pt) {
        // 20th of a point
        return pt * 20;
    }

    /**
     * Pixels go to points, then to twentieths: 10 px is 7.5 pt, which is 150 dxa.
     */
    public static int px2dxa(int px) {
        // 20th of a point
        return Math.round(px * 0.75f * 20);
    }

    public static int pt2px(int pt) {
        return Math.round(pt / 0.75f);
    }

    public static int px2pt(int px) {
        return Math.round(px * 0.75f);
    }

    public static int pct2percent(int pct) {
        // 50th of a percent
        return Math.round(pct / 50f);
    }

    public static int percent2pct(float percent) {
        // 50th of a percent
        return Math.round(percent * 50);
    }

    public static int eighthsOfPoint2pt(int eighthsOfPoint) {
        return Math.round(eighthsOfPoint / 8f);
    }

    public static int pt2eighthsOfPoint(int pt) {
        return pt * 8;
    }
    
    public static int px2halfPt(int px) {
        return Math.round(px * 0.75f * 2);
    }
    
    public static int pt2halfPt(int pt) {
        return Math.round(pt * 2f);
    }
    
    public static float halfPt2Pt(int halfPt) {
        return halfPt / 2f;
    }
    
    public static int halfPt2Px(int halfPt) {
        // Dividing half-points by 1.5 gives pixels: 24 half-points is 12 pt, which is 16 px.
        return Math.round(halfPt / 1.5f);
    }
}
