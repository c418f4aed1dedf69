/*
 * Holds rich content in one of two forms, HTML Text or a DOM Document, and builds the missing form
 * lazily on first request, caching it in its field. It also carries the image provider that
 * resolves image sources, and a tracked-change flag that callers set.
 */
package com.cydevia.ooxml;

import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.HTMLHelper;

import org.w3c.dom.Document;

public class RichText {

    private Text text;
    private Document document;

    private IImageProvider imageProvider;
    private boolean hasTrackedChange;

    public RichText(Text text, IImageProvider imageProvider) {
        // A null text becomes empty HTML, so getDocument always has something to parse.
        if (text == null) {
            text = Text.html("");
        }
        this.text = text;
        this.imageProvider = imageProvider;
    }

    public RichText(Document document, IImageProvider imageProvider) {
        if (document == null) {
            throw new IllegalArgumentException("document is null"); 
        }
        this.document = document;
        this.imageProvider = imageProvider;
    }

    public Document getDocument() {
        if (document == null) {
            // Parses once into a DOM with a body element; later calls return the same object.
            document = HTMLHelper.parseHTMLAsDOMWithBody(text.convertToHTML().getContent());
        }
        return document;
    }

    public Text getText() {
        if (text == null) {
            text = HTMLHelper.writeBodyContentToText(document);
        }
        return text;
    }

    public IImageProvider getImageProvider() {
        return imageProvider;
    }

    /**
     * Hashes the text form, so an instance built from a Document serializes its body on the first
     * call.
     */
    @Override
    public int hashCode() {
        return getText().hashCode();
    }

    public void setHasTrackedChange(boolean hasTrackedChange) {
        this.hasTrackedChange = hasTrackedChange;
    }

    public boolean hasTrackedChange() {
        return hasTrackedChange;
    }

    public interface IImageProvider {
        String getImageName(String imgSrc);

        String getImageId(String imgSrc);

        byte[] getImageData(String imgSrc);
    }
}
