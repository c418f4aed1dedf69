/*
 * Reads the picture of a VML w:pict element once, in the constructor. init walks the element's
 * children, unwraps JAXB elements and picks the image data id from each v:shape. It resolves that
 * id to an image relationship, from which the content type and file name follow, while the
 * displayed size comes from the shape's CSS style. The size stored in the image file is decoded
 * only when getOriginalShape or hasOriginalShape is called.
 */
package com.cydevia.ooxml.wml.internal.html.pict;

import com.cydevia.core.util.xml.CSSStyle;
import com.cydevia.core.util.xml.HTMLRectangle;
import com.cydevia.core.util.xml.HTMLSize;
import com.cydevia.ooxml.util.html.CSSEnum;
import com.cydevia.ooxml.wml.WmlDocument;

import javax.xml.bind.JAXBElement;

import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.wml.Pict;

public class WmlPictReader implements IPictureReader {

    private Pict pict;
    private WmlDocument wmlDocument;

    private Relationship imageRel;
    private String pictureName;
    private String contentType;
    private HTMLRectangle originalShape;
    private HTMLRectangle shape;

    public WmlPictReader(Pict pict, WmlDocument wmlDocument) {
        if (pict == null) {
            throw new IllegalArgumentException("pict is null"); //$NON-NLS-1$
        }
        this.pict = pict;
        this.wmlDocument = wmlDocument;
        init();
    }

    @SuppressWarnings("unchecked")
    private void init() {
        if (pict.getAnyAndAny() == null) {
            return;
        }
        // Every child is visited and later matches overwrite earlier ones, so with several image
        // shapes the last resolvable one determines all fields, and a style without a size can
        // reset shape to null.
        for (Object item : pict.getAnyAndAny()) {
            if (item instanceof JAXBElement) {
                item = ((JAXBElement) item).getValue();
            }
            String relId = null;
            CTShape ctShape = null;
            if (item instanceof CTShape) {
                ctShape = (CTShape) item;
                if (ctShape.getPathOrFormulasOrHandles() != null) {
                    // If a shape holds several imagedata elements, the last one with an id is
                    // used.
                    for (Object object : ctShape.getPathOrFormulasOrHandles()) {
                        if (object instanceof JAXBElement) {
                            object = ((JAXBElement) object).getValue();
                        }
                        if (object instanceof CTImageData) {
                            CTImageData imageData = (CTImageData) object;
                            if (imageData.getId() != null) {
                                relId = imageData.getId();
                            }
                        }
                    }
                }
            }
            if (relId == null) {
                continue;
            }
            // An id that does not name an image relationship leaves the previous results
            // untouched.
            Relationship rel = PictureReaderHelper.getImageRelationship(relId, wmlDocument);
            if (rel != null) {
                imageRel = rel;
                contentType = PictureReaderHelper.getPictureContentType(imageRel, wmlDocument);
                // No picture name is passed, so the file name comes from the last path segment of
                // the relationship target, with its extension adjusted when the content type is a
                // known image type.
                pictureName = PictureReaderHelper.derivePictureFileName(imageRel, null, contentType);
                if (ctShape != null) {
                    shape = rectangleFromShape(ctShape);
                }
            }
        }
    }

    /**
     * Parses the inline style, e.g. width:441pt;height:62.25pt gives the sizes parsed from 441pt
     * and 62.25pt. A missing style or rule, or a value that cannot be parsed, makes the result
     * null.
     */
    private static HTMLRectangle rectangleFromShape(CTShape shape) {
        // <v:shape id="_x0000_i1025" type="#_x0000_t75" style="width:441pt;height:62.25pt" o:ole="">
        if (shape.getStyle() == null) {
            return null;
        }
        CSSStyle style = CSSStyle.parse(shape.getStyle());
        CSSStyle.Rule widthRule = style.getRule(CSSEnum.WIDTH.getProperty());
        String widthStr = widthRule != null ? widthRule.getValue() : null;
        HTMLSize width = HTMLSize.fromString(widthStr);
        CSSStyle.Rule heightRule = style.getRule(CSSEnum.HEIGHT.getProperty());
        String heightStr = heightRule != null ? heightRule.getValue() : null;
        HTMLSize height = HTMLSize.fromString(heightStr);
        if (width == null || height == null) {
            return null;
        }
        return new HTMLRectangle(width, height);
    }

    @Override
    public String getPictureId() {
        return imageRel != null ? imageRel.getId() : null;
    }

    @Override
    public String getPictureFileName() {
        return pictureName;
    }

    /**
     * Returns the contentType.
     * @return the contentType
     */
    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public boolean hasOriginalShape() {
        // True when either size is unknown, otherwise only when the style size equals the decoded
        // pixel size; this call decodes the image.
        if (getShape() == null || getOriginalShape() == null) {
            return true;
        }
        return getShape().equals(getOriginalShape());
    }

    public HTMLRectangle getOriginalShape() {
        // Only a non-null decode result is cached, so failures are retried on each call.
        if (originalShape == null) {
            originalShape = PictureReaderHelper.getOriginalShape(imageRel, wmlDocument);
        }
        return originalShape;
    }

    @Override
    public HTMLRectangle getShape() {
        return shape;
    }
}
