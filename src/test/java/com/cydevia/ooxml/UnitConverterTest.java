/*
 * Checks conversions between Word units and pixels at 96 pixels per inch.
 */
package com.cydevia.ooxml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitConverterTest {

    @Test
    public void convertsBetweenWordAndScreenUnits() {
        assertEquals(96, UnitConverter.emu2pixel(914400));
        // 10 px is 7.5 pt, which is 150 twentieths of a point.
        assertEquals(150, UnitConverter.px2dxa(10));
        assertEquals(24, UnitConverter.pt2halfPt(12));
        assertEquals(16, UnitConverter.halfPt2Px(24));
    }
}
