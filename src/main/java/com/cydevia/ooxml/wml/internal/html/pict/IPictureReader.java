/*
 * Describes one document picture for HTML output: id, file name, content type, placement and size.
 */
package com.cydevia.ooxml.wml.internal.html.pict;

import com.cydevia.core.util.xml.HTMLRectangle;

public interface IPictureReader {
    String getPictureId();

    String getPictureFileName();

    String getContentType();

    boolean isInline();

    boolean hasOriginalShape();

    HTMLRectangle getShape();
}
