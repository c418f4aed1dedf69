package com.cydevia.core.util.xml;

/**
 * A width and a height. Two rectangles are equal when both sizes come to the same whole pixels,
 * whatever units they are written in.
 */
public class HTMLRectangle {

    private final HTMLSize width;
    private final HTMLSize height;

    public HTMLRectangle(HTMLSize width, HTMLSize height) {
        this.width = width;
        this.height = height;
    }

    public HTMLSize getWidth() {
        return width;
    }

    public HTMLSize getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HTMLRectangle)) {
            return false;
        }
        HTMLRectangle other = (HTMLRectangle) obj;
        return width.getPixels() == other.width.getPixels() && height.getPixels() == other.height.getPixels();
    }

    @Override
    public int hashCode() {
        return 31 * width.getPixels() + height.getPixels();
    }

    /**
     * e.g. "300px x 200px"
     */
    @Override
    public String toString() {
        return width.getPixels() + "px x " + height.getPixels() + "px";
    }
}
