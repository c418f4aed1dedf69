/*
 * Reads the picture that a w:object element shows through its VML shape. init scans every child of
 * the object, unwraps JAXB elements, takes the image data id from each v:shape and resolves it
 * through PictureReaderHelper. The last resolvable one sets the relationship, content type, file
 * name and displayed size. EMF and WMF pictures are reported with the content type produced by the
 * OLE converter, so the derived file name follows that format too.
 */
package com.cydevia.ooxml.wml.internal.html.pict;

import com.cydevia.core.util.xml.CSSStyle;
import com.cydevia.core.util.xml.HTMLRectangle;
import com.cydevia.core.util.xml.HTMLSize;
import com.cydevia.core.util.xml.HtmlConstants;
import com.cydevia.ooxml.oleconverter.OleConverter;
import com.cydevia.ooxml.util.html.CSSEnum;
import com.cydevia.ooxml.wml.WmlDocument;

import javax.xml.bind.JAXBElement;

import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.wml.CTObject;

public class WmlObjectReader implements IPictureReader {

    private CTObject ctObject;
    private WmlDocument wmlDocument;

    /**
     * Set by init only from a relationship that resolved as an image; it stays null when no child
     * qualified, and getPictureId then returns null.
     */
    private Relationship imageRel;
    private String pictureName;
    private String contentType;
    private HTMLRectangle originalShape;
    private HTMLRectangle shape;

    public WmlObjectReader(CTObject ctObject, WmlDocument wmlDocument) {
        if (ctObject == null) {
            throw new IllegalArgumentException("pict is null"); //$NON-NLS-1$
        }
        this.ctObject = ctObject;
        this.wmlDocument = wmlDocument;
        init();
    }

    @SuppressWarnings("unchecked")
    private void init() {
        if (ctObject.getAnyAndAny() == null) {
            return;
        }
        // Later children overwrite earlier results, so when several shapes carry image data the
        // last resolvable one wins, and its style may reset the size to null.
        for (Object item : ctObject.getAnyAndAny()) {
            if (item instanceof JAXBElement) {
                item = ((JAXBElement) item).getValue();
            }
            String relId = null;
            CTShape ctShape = null;
            if (item instanceof CTShape) {
                ctShape = (CTShape) item;
                if (ctShape.getPathOrFormulasOrHandles() != null) {
                    // Within one shape the last imagedata element with a non-null id provides the
                    // relationship id.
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
            // Children that are not shapes, and shapes without image data, are skipped.
            if (relId == null) {
                continue;
            }
            Relationship rel = PictureReaderHelper.getImageRelationship(relId, wmlDocument);
            if (rel != null) {
                imageRel = rel;
                contentType = PictureReaderHelper.getPictureContentType(imageRel, wmlDocument);
                // EMF/WMF pictures are reported in the format the OLE converter produces
                if (contentType != null && (contentType.equals(HtmlConstants.ImgContentType.EMF.getContentType()) || contentType.equals(HtmlConstants.ImgContentType.WMF.getContentType()))) {
                    contentType = OleConverter.getInstance().getConvertedImageFormat().getContentType();
                }
                pictureName = PictureReaderHelper.derivePictureFileName(imageRel, null, contentType);
                if (ctShape != null) {
                    shape = rectangleFromShape(ctShape);
                }
            }
        }
    }

    /**
     * Reads width and height from the shape's inline CSS style, e.g. width:441pt gives
     * HTMLSize.fromString("441pt"). A missing style, a missing rule or a value that fromString
     * returns as null yields null.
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

    /**
     * Only checks that no displayed size was found: whenever a size was read from the style, this
     * reports false without decoding the image or comparing sizes.
     */
    @Override
    public boolean hasOriginalShape() {
        if (getShape() == null) {
            return true;
        }
        return false;
    }

    // XXX: duplicate of WmlPictReader
    public HTMLRectangle getOriginalShape() {
        // Only a non-null decode result is cached, so a failed decode is repeated on each call;
        // hasOriginalShape in this class never calls this.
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
