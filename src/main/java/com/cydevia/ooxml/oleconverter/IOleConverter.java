package com.cydevia.ooxml.oleconverter;

import com.cydevia.core.util.xml.HtmlConstants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Turns embedded OLE preview images into a format browsers can display; getConvertedImageFormat
 * reports which format the results use.
 */
public interface IOleConverter {

    /**
     * @return what image type is converted OLE
     */
    @NotNull
    HtmlConstants.ImgContentType getConvertedImageFormat();

    /**
     * Converts WMF image to an image that can be shown in browser
     */
    @NotNull
    byte[] convertWmf(@NotNull final ByteBuffer data, @NotNull final String logPrefix) throws IOException, FileNotFoundException;

}
