/*
 * Collects the pictures placed on a spreadsheet drawing, each with its anchor cell, file name,
 * description, MIME type, pixel size and access to its bytes. fromDrawingPart first maps the
 * drawing's picture relationships by relationship id. It then walks the two-cell anchors, then the
 * one-cell anchors, and resolves each picture's embedded blip id against that map. Anchors that
 * lack a start marker, a picture, an embed id or a matching picture part are dropped, so the list
 * can be shorter than the number of anchors. Instances are built only by this factory, and no
 * member changes their fields afterwards.
 */
package com.cydevia.ooxml.sml;

import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.xml.HTMLRectangle;
import com.cydevia.core.util.xml.HTMLSize;
import com.cydevia.ooxml.UnitConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTDrawing;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTMarker;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTOneCellAnchor;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTPicture;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTTwoCellAnchor;
import org.w3c.dom.Node;

public class ImageInfo {

    /**
     * Relationship id that links the drawing to the picture part.
     */
    private String id;
    /**
     * Last path segment of the picture's package part name.
     */
    private String fileName;
    /**
     * The picture's descr attribute, or null.
     */
    private String description;
    private String contentType;
    private SmlCellReference anchorCell;
    private XSSFPictureData pictureData;
    /**
     * Displayed size in pixels, or null when the picture has no extent.
     */
    private HTMLRectangle shape;

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * @return same as {@link #getFileName()} except that if {@link #getDescription()} exists and is a file name,
     *         it's returned instead
     */
    public String getPrettyFileName() {
        // The description is used only if it contains a dot, passes FileHelper's file-name check
        // and has at most 50 characters; for example "report.png" qualifies, while "Logo" has no
        // dot and falls back to the part's file name.
        if (description != null) {
            int idx = description.lastIndexOf('.');
            if ((idx >= 0) && FileHelper.isValidFileName(description) && (description.length() <= 50)) {
                return description;
            }
        }
        return getFileName();
    }

    public String getDescription() {
        return description;
    }

    public String getContentType() {
        return contentType;
    }

    public SmlCellReference getAnchorCell() {
        return anchorCell;
    }

    public HTMLRectangle getShape() {
        return shape;
    }

    /**
     * The caller must close the returned stream; an IOException is rethrown unchecked.
     */
    public InputStream getContent() {
        try {
            return pictureData.getPackagePart().getInputStream();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Result order is all two-cell anchored pictures, then all one-cell anchored ones; absolute
     * anchors are not read.
     */
    public static List<ImageInfo> fromDrawingPart(XSSFDrawing drawingPart) {
        Map<String, XSSFPictureData> pictureDataMap = getPictureDataMap(drawingPart);
        List<ImageInfo> infos = new ArrayList<ImageInfo>();

        CTDrawing ctDrawing = getCTDrawing(drawingPart);
        for (CTTwoCellAnchor twoCellAnchor : ctDrawing.getTwoCellAnchorList()) {
            ImageInfo info = createImageInfo(twoCellAnchor.getFrom(), twoCellAnchor.getPic(), pictureDataMap);
            if (info != null) {
                infos.add(info);
            }
        }
        for (CTOneCellAnchor oneCellAnchor : ctDrawing.getOneCellAnchorList()) {
            ImageInfo info = createImageInfo(oneCellAnchor.getFrom(), oneCellAnchor.getPic(), pictureDataMap);
            if (info != null) {
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * POI 3.7 parses a drawing read from a file as a document whose child is the wsDr element, so
     * the anchors are found only after parsing it again without that element.
     */
    private static CTDrawing getCTDrawing(XSSFDrawing drawingPart) {
        CTDrawing ctDrawing = drawingPart.getCTDrawing();
        // Parses again only when the underlying node is a whole document; otherwise the bean is
        // used as it is.
        if (ctDrawing.getDomNode().getNodeType() == Node.DOCUMENT_NODE) {
            try {
                ctDrawing = CTDrawing.Factory.parse(ctDrawing.getDomNode(),
                        new XmlOptions().setLoadReplaceDocumentElement(null));
            } catch (XmlException e) {
                throw new RuntimeException(e);
            }
        }
        return ctDrawing;
    }

    /**
     * Keys are the ids of the drawing's relationships to its parts; relations to anything other
     * than picture data are skipped.
     */
    private static Map<String, XSSFPictureData> getPictureDataMap(XSSFDrawing drawing) {
        Map<String, XSSFPictureData> map = new HashMap<String, XSSFPictureData>();
        for (POIXMLDocumentPart part : drawing.getRelations()) {
            if (part instanceof XSSFPictureData) {
                String relId = part.getPackageRelationship().getId();
                map.put(relId, (XSSFPictureData)part);
            }
        }
        return map;
    }

    /**
     * Returns null as soon as a link is missing: marker, picture, embed id, or picture part under
     * that id. Only the from marker sets the anchor cell, so a picture spanning several cells is
     * keyed to its first cell.
     */
    private static ImageInfo createImageInfo(CTMarker from, CTPicture pic, Map<String, XSSFPictureData> pictureDataMap) {
        if (from != null && pic != null) {
            String embedRelId = getEmbedRelationId(pic);
            if (embedRelId != null) {
                XSSFPictureData pictureData = pictureDataMap.get(embedRelId);
                if (pictureData != null) {
                    ImageInfo info = new ImageInfo();
                    info.id = embedRelId;
                    info.fileName = getFileName(pictureData.getPackagePart().getPartName());
                    info.description = getDescription(pic);
                    info.contentType = pictureData.getMimeType();
                    info.anchorCell = getCellReference(from);
                    info.pictureData = pictureData;
                    info.shape = getShape(pic);
                    return info;
                }
            }
        }
        return null;
    }

    private static HTMLRectangle getShape(CTPicture pic) {
        if (pic.getSpPr() != null
                && pic.getSpPr().getXfrm() != null
                && pic.getSpPr().getXfrm().getExt() != null) {
            CTPositiveSize2D ext = pic.getSpPr().getXfrm().getExt();
            // Width and height extents are in EMUs and are each converted to pixels through
            // UnitConverter.
            HTMLSize width = HTMLSize.fromPixels(UnitConverter.emu2pixel(ext.getCx()));
            HTMLSize height = HTMLSize.fromPixels(UnitConverter.emu2pixel(ext.getCy()));
            return new HTMLRectangle(width, height);
        }
        return null;
    }

    /**
     * For example "/xl/media/image1.png" becomes "image1.png"; a name without a slash is returned
     * unchanged.
     */
    private static String getFileName(PackagePartName partName) {
        String name = partName.getName();
        int idx = name.lastIndexOf('/');
        if (idx >= 0) {
            name = name.substring(idx + 1);
        }
        return name;
    }

    private static SmlCellReference getCellReference(CTMarker marker) {
        // The marker's row and column are passed to SmlCellReference unchanged.
        return SmlCellReference.get(marker.getRow(), marker.getCol());
    }

    private static String getDescription(CTPicture pic) {
        if (pic.getNvPicPr() != null && pic.getNvPicPr().getCNvPr() != null) {
            return pic.getNvPicPr().getCNvPr().getDescr();
        }
        return null;
    }

    private static String getEmbedRelationId(CTPicture pic) {
        if (pic.getBlipFill() != null && pic.getBlipFill().getBlip() != null) {
            return pic.getBlipFill().getBlip().getEmbed();
        }
        return null;
    }

}
