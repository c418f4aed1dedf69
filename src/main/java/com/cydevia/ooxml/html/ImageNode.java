/*
 * Converts an HTML img element into an inline drawing inside a Word run. Setters supply the image
 * bytes, name, alt text, size and an optional download URL before writeRImpl runs. writeRImpl
 * first looks for an Inline in the context's image cache, keyed by the absolute source plus size,
 * and builds a new image part from the bytes only when the cache has none. A download URL turns
 * the part into an external link rather than embedded data. Name and alt text have forbidden
 * characters replaced by underscores.
 */
package com.cydevia.ooxml.html;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.xml.HTMLRectangle;
import com.cydevia.ooxml.html.api.IImageNode;
import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.HtmlUtils;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.html.HTMLEnum;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.ImageSize;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.R;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImageNode extends AbstractHtmlSymbol implements IImageNode {
    /**
     * Matches characters treated as forbidden in names and alt text, such as slash, colon,
     * wildcards, quotes, angle brackets, pipe, several punctuation marks, tab and line breaks; for
     * example, "a:b?.png" becomes "a_b_.png".
     */
    private final String INVALID_CHARS_REGEX = "[\\/:*?\"<>|#';$^`%~&\t\n\r]";
    private final String CHAR_REPLACEMENT = "_";

    private String name = null;
    private String src = null;
    private String alt = null;
    private byte[] data = null;
    private String fieldId;
    private boolean skipImage;
    private HTMLRectangle imageSize;
    private boolean keepNext = false;
    @Nullable private ModuleWorkItemReference ref;
    @Nullable private String downloadUrl;
    private boolean filePreview = false;

    public ImageNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    public HTMLEnum getTag() {
        return HTMLEnum.IMG;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }

    @Override
    public void setSkipImage() {
        skipImage = true;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    @Override
    public void setAlt(String alt) {
        this.alt = alt;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
    }

    public void setSize(HTMLRectangle size) {
        this.imageSize = size;
    }

    public void setKeepNext(boolean keepNext) {
        this.keepNext = keepNext;
    }

    public void setWorkItemReference(@Nullable ModuleWorkItemReference ref) {
        // Once a non-null reference is stored, any further call throws, even one passing null.
        if (this.ref != null) {
            throw new IllegalStateException("Work Item Reference cannot be modified");
        }

        this.ref = ref;
    }

    public String getName() {
        // Returns an empty string instead of null, so createImageInline always receives a name.
        return name != null ? replaceForbiddenCharacters(name) : "";
    }

    @Override
    public String getSrc() {
        return src;
    }

    public String getAlt() {
        return alt != null ? replaceForbiddenCharacters(alt) : "";
    }

    public String replaceForbiddenCharacters(String text) {
        return text.replaceAll(INVALID_CHARS_REGEX, CHAR_REPLACEMENT);
    }

    @Override
    public void accept(INodeVisitor visitor) {
        visitor.visitImg(this);
    }

    @Override
    protected void writeRImpl(R run) {
        // A skipped image writes nothing, but its data is still dropped below.
        if (!skipImage) {
            HtmlContext context = getContext();
            Inline inline = getInlineFromCache(context);
            // A cache hit reuses the inline built for an earlier node with the same descriptor, so
            // repeated images share one image part. With no hit and no bytes, nothing is written.
            if (inline == null && data != null) {
               inline = writeImage(context);
            }
            if (inline != null) {
               Drawing drawing = getFactory().createDrawing();
               drawing.getAnchorOrInline().add(inline);
               run.getRunContent().add(getFactory().createRDrawing(drawing));
               // On a cache hit this stores the same key and inline again, which changes nothing.
               putInlineToCache(context, inline);
            }
         }
         // The bytes are released after the first write, so a second call can produce output only
         // through the cache.
         data = null;
      }

    private Inline writeImage(HtmlContext context) {
        WordprocessingMLPackage wordMLPackage = getPackage();
        Inline inline = null;
        HtmlContext.GlobalCounter counter = context.getGlobalCounter();
        try {
            BinaryPartAbstractImage imagePart;

            if (hasDownloadUrl()) {
                imagePart = createImagePartWithExternalLink(wordMLPackage, data, ObjectUtils.notNull(getDownloadUrl()));
            } else {
                imagePart = BinaryPartAbstractImage.createImagePart(wordMLPackage, data);
            }

            ImageSize imageInfoSize = imagePart.getImageInfo().getSize();
            // The resolution is fixed at 96 dpi before sizes are computed from pixels, so 96
            // pixels come out as one inch.
            imageInfoSize.setResolution(96, 96);
            // Without an explicit size, the pixel size read from the image data is kept.
            if (imageSize != null) {
                imageInfoSize.setSizeInPixels(imageSize.getWidth().getPixels(), imageSize.getHeight().getPixels());
            }
            imageInfoSize.calcSizeFromPixels();

            String fixedName = getName();
            // A new number from the global counter is the first id passed to createImageInline, so
            // each created image gets its own id.
            inline = imagePart.createImageInline(fixedName, getAlt(), counter.getNewNumber(), 1, false);
        } catch (Exception ex) {
            // Any failure, including I/O on the temporary file, is rethrown unchecked with the
            // source and, when set, the work item reference.
            throw new RuntimeException("Could not create image part for image: " + getSrc() + getErrorDetails(), ex);
        }

        return inline;
    }

    /**
     * docx4j 2.7.1 has no createImagePartWithExternalLink: the image info is read from the bytes
     * (through a temporary file URL), the part is created as an external link, then re-targeted.
     */
    private static BinaryPartAbstractImage createImagePartWithExternalLink(WordprocessingMLPackage pkg, byte[] bytes, String url) throws Exception {
        // The temporary file exists only so the image info can be read; finally deletes it whether
        // or not creation succeeded.
        File tmp = File.createTempFile("img", null);
        try {
            Files.write(tmp.toPath(), bytes);
            BinaryPartAbstractImage part = BinaryPartAbstractImage.createLinkedImagePart(pkg, tmp.toURI().toURL());
            // Re-targeting points the linked relationship at the download URL instead of the
            // temporary file that is about to be deleted.
            part.getSourceRelationship().setTarget(url);
            return part;
        } finally {
            tmp.delete();
        }
    }

    private boolean hasDownloadUrl() {
        // Null and empty download URLs both count as absent, and in both cases the image is
        // embedded.
        if (StringUtils.getNullIfEmpty(getDownloadUrl()) != null) {
            return true;
        }

        return false;
    }

    @Nullable
    private String getDownloadUrl() {
        return downloadUrl;
    }

    @NotNull
    private String getErrorDetails() {
        return ref != null ? String.format("; Details: %s", ref) : "";
    }

    private String getInlineDescriptor() {
       String s = src;
       // Relative sources are made absolute against the server URL, so a relative and an absolute
       // reference to the same image share one cache key. When a size is set, "/" and the size's
       // string form are appended, so the same source at two sizes is cached twice.
       if(HtmlUtils.isRelativeUrl(s)) {
          String host = HtmlUtils.getServerUrl();
          s = HtmlUtils.getAbsolutePath(host, s);
       }
       return imageSize != null ? s + "/" + imageSize : s;
    }
    
    private Inline getInlineFromCache(HtmlContext context) {
        String descriptor = getInlineDescriptor();
        Map<String, Inline> inlineCache = context.getImageCache();
        return inlineCache.get(descriptor);
    }
    
    private void putInlineToCache(HtmlContext context, Inline inline) {
        String descriptor = getInlineDescriptor();
        Map<String, Inline> inlineCache = context.getImageCache();
        inlineCache.put(descriptor, inline);
    }
    
    public boolean hasKeepNext() {
      return keepNext;
    }

    public void setDownloadUrl(@Nullable String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setFilePreview(boolean filePreview) {
        this.filePreview = filePreview;
    }

    @Override
    public boolean isFilePreview() {
        return filePreview;
    }
}
