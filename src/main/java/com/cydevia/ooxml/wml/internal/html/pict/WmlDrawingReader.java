/*
 * Reads a DrawingML picture from a w:drawing element once, in the constructor, and keeps the
 * results for the getters. init follows the first anchor or inline element down to the pic element
 * and resolves its blip embed id through PictureReaderHelper to an image relationship. From that
 * it derives the content type, file name and displayed size. The size stored in the image file is
 * decoded lazily on first request and compared with the displayed size in hasOriginalShape.
 */
package com.cydevia.ooxml.wml.internal.html.pict;

import com.cydevia.core.util.xml.HTMLRectangle;
import com.cydevia.core.util.xml.HTMLSize;
import com.cydevia.ooxml.UnitConverter;
import com.cydevia.ooxml.wml.WmlDocument;

import java.util.List;

import org.docx4j.dml.CTBlip;
import org.docx4j.dml.CTBlipFillProperties;
import org.docx4j.dml.CTNonVisualDrawingProps;
import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.CTTransform2D;
import org.docx4j.dml.Graphic;
import org.docx4j.dml.GraphicData;
import org.docx4j.dml.picture.CTPictureNonVisual;
import org.docx4j.dml.picture.Pic;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Drawing;

public class WmlDrawingReader implements IPictureReader {
    private Drawing drawing;
    private String pictureId;
    private String pictureFileName;
    private String contentType;
    private boolean inline;
    /**
     * Displayed extent in EMU taken from the shape transform; null when the picture has no
     * transform extent.
     */
    private Long widthEMU;
    private Long heightEMU;
    private HTMLRectangle originalShape;
    private HTMLRectangle shape;
    private Relationship imageRel;
    private WmlDocument wmlDocument;

    public WmlDrawingReader(Drawing drawing, WmlDocument wmlDocument) {
        this.drawing = drawing;
        this.wmlDocument = wmlDocument;
        init();
    }

    @Override
    public String getPictureId() {
        return pictureId;
    }

    @Override
    public String getPictureFileName() {
        return pictureFileName;
    }

    @Override
    public boolean isInline() {
        return inline;
    }

    /**
     * Caches the decoded size; a null result is not cached, so a failed decode is retried on every
     * call.
     */
    public HTMLRectangle getOriginalShape() {
        if (originalShape == null) {
            originalShape = PictureReaderHelper.getOriginalShape(imageRel, wmlDocument);
        }
        return originalShape;
    }

    @Override
    public HTMLRectangle getShape() {
        return shape;
    }

    @Override
    public boolean hasOriginalShape() {
        // A missing displayed or decoded size counts as original; otherwise the two rectangles
        // must be equal. Calling this triggers the image decode.
        if (getShape() == null || getOriginalShape() == null) {
            return true;
        }
        return getShape().equals(getOriginalShape());
    }

    private void init() {
        List<Object> anchorOrInlineList = drawing.getAnchorOrInline();
        if (anchorOrInlineList == null || anchorOrInlineList.isEmpty()) {
            return;
        }
        // Only the first element is examined, so a drawing holding several anchors or inlines
        // reports only that one.
        Object anchorOrInline = anchorOrInlineList.get(0);
        Graphic graphic = null;
        // Any element that is not an Inline is treated as an Anchor and leaves inline false.
        if (anchorOrInline instanceof Inline) {
            graphic = ((Inline) anchorOrInline).getGraphic();
            inline = true;
        } else { // Anchor
            graphic = ((Anchor) anchorOrInline).getGraphic();
        }
        if (graphic != null) {
            GraphicData graphicData = graphic.getGraphicData();
            if (graphicData != null) {
                Pic pic = graphicData.getPic();
                if (pic != null) {
                    imageRel = getImageRelationship(pic);
                    if (imageRel != null) {
                        pictureId = imageRel.getId();
                    }
                    // The non-visual name, if present and non-empty, takes precedence over the
                    // relationship target when the file name is derived.
                    String pictureName = null;
                    CTPictureNonVisual nvPicPr = pic.getNvPicPr();
                    if (nvPicPr != null) {
                        CTNonVisualDrawingProps cNvPr = nvPicPr.getCNvPr();
                        if (cNvPr != null) {
                            pictureName = cNvPr.getName();
                        }
                    }
                    // Both lookups accept a null relationship: the content type becomes null and
                    // the file name falls back to the picture name alone.
                    contentType = PictureReaderHelper.getPictureContentType(imageRel, wmlDocument);
                    pictureFileName = PictureReaderHelper.derivePictureFileName(imageRel, pictureName, contentType);
                    CTShapeProperties spPr = pic.getSpPr();
                    CTTransform2D xfrm = spPr.getXfrm();
                    if (xfrm != null) {
                        CTPositiveSize2D ext = xfrm.getExt();
                        if (ext != null) {
                            widthEMU = ext.getCx();
                            heightEMU = ext.getCy();
                            // The EMU extent is converted to pixels with UnitConverter and wrapped
                            // as pixel sizes; without an extent shape stays null, which
                            // hasOriginalShape treats as original.
                            shape = new HTMLRectangle(
                                    HTMLSize.fromPixels(UnitConverter.emu2pixel(widthEMU)), 
                                    HTMLSize.fromPixels(UnitConverter.emu2pixel(heightEMU))
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows blipFill and blip to the r:embed id; a missing blip fill or blip gives null, as does
     * an id that is not an image relationship.
     */
    private Relationship getImageRelationship(Pic pic) {
        CTBlipFillProperties blipFill = pic.getBlipFill();
        if (blipFill != null) {
            CTBlip blip = blipFill.getBlip();
            if (blip != null) {
                String embed = blip.getEmbed();
                return PictureReaderHelper.getImageRelationship(embed, wmlDocument);
            }
        }
        return null;
    }

    /**
     * Returns the contentType.
     * @return the contentType
     */
    @Override
    public String getContentType() {
        return contentType;
    }
}
