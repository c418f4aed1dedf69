/*
 * Static helpers shared by the picture readers, all resolving against the relationships of the
 * document's main part. A reader first turns a relationship id into an image relationship. It then
 * asks for the content type of that relationship's part and derives a file name from a picture
 * name and that content type. It may later decode the image bytes to learn the pixel size stored
 * in the file.
 */
package com.cydevia.ooxml.wml.internal.html.pict;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.HTMLRectangle;
import com.cydevia.core.util.xml.HTMLSize;
import com.cydevia.core.util.xml.HtmlConstants;
import com.cydevia.ooxml.html.wml.HtmlUtils;
import com.cydevia.ooxml.wml.WmlDocument;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;

public class PictureReaderHelper {
    /**
     * Returns the relationship with the given id only if its type is the OOXML image relationship
     * URI; a null id, an unknown id or any other relationship type yields null.
     */
    public static Relationship getImageRelationship(String relId, WmlDocument wmlDocument) {
        if (relId != null) {
            RelationshipsPart relsPart = getRelationshipsPart(wmlDocument);
            Relationship picRel = relsPart.getRelationshipByID(relId);
            if (picRel != null && "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(picRel.getType())) { //$NON-NLS-1$
                return picRel;
            }
        }
        return null;
    }

    /**
     * Every relationship lookup in this class goes through the main document part's relationships
     * part.
     */
    private static RelationshipsPart getRelationshipsPart(WmlDocument wmlDocument) {
        MainDocumentPart documentPart = wmlDocument.getMainDocumentPart();
        return documentPart.getRelationshipsPart();
    }

    /**
     * Derives the picture file name from the given picture name or, if it is empty, from the relationship target,
     * and fixes its extension according to the content type.
     * @param rel         image relationship whose target is used as the fallback file name
     * @param pictureName preferred picture name, may be empty
     * @param contentType content type of the picture, may be null
     */
    public static String derivePictureFileName(Relationship rel, String pictureName, String contentType) {
        // Only the last path segment of the target is kept, e.g. a target of media/image1.png
        // gives image1.png; a target without a slash is used whole.
        String target = rel != null ? rel.getTarget() : null;
        String mediaFileName = target;
        if (target != null && target.contains("/")) {
            mediaFileName = target.substring(target.lastIndexOf("/") + 1);
        }
        String pictureFileName = mediaFileName;
        if (!ObjectUtils.emptyString(pictureName)) {
            pictureFileName = pictureName;
        }
        if (contentType != null) {
            HtmlConstants.ImgContentType imgContentType = HtmlConstants.ImgContentType.fromContentType(contentType);
            // The extension is adjusted only when the content type maps to a known image type; an
            // unknown type leaves the name as chosen above.
            if (imgContentType != null && !HtmlUtils.isFilePreview(ObjectUtils.notNull(pictureFileName))) {
                // file previews keep their extension
                pictureFileName = imgContentType.fixFileExtension(pictureFileName);
            }
        }
        return pictureFileName;
    }

    /**
     * Copies the whole binary part behind the relationship into memory; a part that is not a
     * BinaryPart gives null.
     */
    private static byte[] readPictureData(Relationship rel, WmlDocument wmlDocument) throws IOException {
        RelationshipsPart relsPart = getRelationshipsPart(wmlDocument);
        Part imagePart = relsPart.getPart(rel);
        if (imagePart instanceof BinaryPart) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ((BinaryPart) imagePart).writeDataToOutputStream(baos);
            return baos.toByteArray();
        }
        return null;
    }

    /**
     * Decodes the full image just to read its pixel width and height. An undecodable format makes
     * ImageIO return null, which is logged as a warning. Any exception on the way, including a
     * null byte array from a non-binary part, is logged as an error. Both cases return null rather
     * than throwing.
     */
    public static HTMLRectangle getOriginalShape(Relationship imageRel, WmlDocument wmlDocument) {
        try {
            byte[] pictureData = readPictureData(imageRel, wmlDocument);
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(pictureData));
            if (img == null) {
                Logger.getLogger(PictureReaderHelper.class).warn("Failed to determine image size. Relationship id: " + imageRel.getId() + ", relationship target: " + imageRel.getTarget()); //$NON-NLS-1$ //$NON-NLS-2$
                return null;
            }
            return new HTMLRectangle(HTMLSize.fromPixels(img.getWidth()), HTMLSize.fromPixels(img.getHeight()));
        } catch (Exception e) {
            Logger.getLogger(PictureReaderHelper.class).error("Failed to determine image size", e); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Reports the content type of the related part only when it is a BinaryPart; a null
     * relationship or another kind of part gives null.
     */
    public static String getPictureContentType(Relationship rel, WmlDocument wmlDocument) {
        if (rel == null) {
            return null;
        }
        RelationshipsPart relsPart = getRelationshipsPart(wmlDocument);
        Part imagePart = relsPart.getPart(rel);
        if (imagePart instanceof BinaryPart) {
            return imagePart.getContentType();
        }
        return null;
    }
}
