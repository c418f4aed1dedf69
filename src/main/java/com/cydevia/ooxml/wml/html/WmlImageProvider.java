/*
 * Encodes an image reference as "image:<fileName>?id=<relId>" and resolves such strings back for
 * rich-text rendering. The string gives the decoded file name and the relationship id, and the
 * image bytes are looked up through that id in the main document part's relationships. Bytes are
 * copied as stored or passed through OleConverter when the part's content type needs conversion.
 * Any string without the prefix makes each getter return null.
 */
package com.cydevia.ooxml.wml.html;

import com.cydevia.core.util.xml.HtmlConstants;
import com.cydevia.ooxml.RichText;
import com.cydevia.ooxml.oleconverter.OleConverter;
import com.cydevia.ooxml.wml.WmlDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.log4j.Logger;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;

public class WmlImageProvider implements RichText.IImageProvider {

	private static final Logger log = Logger.getLogger(WmlImageProvider.class);
	private static final String PREFIX = "image:";
	private static final String ID_SEPARATOR = "?id=";

	private WmlDocument wmlDocument;

	public WmlImageProvider(WmlDocument wmlDocument) {
		this.wmlDocument = wmlDocument;
	}

	@Override
	public String getImageName(String url) {
		ImageUrl imageUrl = ImageUrl.fromString(url);
		if (imageUrl != null) {
			try {
				// Only the file name is URL-decoded as UTF-8; the relationship id is returned as
				// stored.
				return URLDecoder.decode(imageUrl.getFileName(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e); // should never happen
			}
		}

		return null;
	}

	@Override
	public String getImageId(String url) {
		ImageUrl imageUrl = ImageUrl.fromString(url);
		return imageUrl != null ? imageUrl.getRelId() : null;
	}

	@Override
	public byte[] getImageData(String url) {
		// The IOException from reading part data is rethrown unchecked, because the interface
		// method declares no checked exception.
		try {
			ImageUrl imageUrl = ImageUrl.fromString(url);
			if (imageUrl == null) {
				return null;
			}

			return getImageRelationshipData(imageUrl.getRelId());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A missing or unrecognized content type counts as not needing conversion, so those bytes are
	 * returned as stored.
	 */
	private boolean isConversionNeeded(Part imagePart) {
		String contentType = imagePart.getContentType();
		if (contentType != null) {
			HtmlConstants.ImgContentType imgContentType = HtmlConstants.ImgContentType.fromContentType(contentType);
			if (imgContentType != null) {
				return imgContentType.isConversionNeeded();
			}
		}

		return false;
	}

	private byte[] getImageRelationshipData(String relId) throws IOException {
		MainDocumentPart documentPart = wmlDocument.getMainDocumentPart();
		RelationshipsPart relsPart = documentPart.getRelationshipsPart();
		Relationship picRel = relsPart.getRelationshipByID(relId);
		// Only relationships of the image type are read; an unknown id or any other relationship
		// type yields null.
		if (picRel != null && "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(picRel.getType())) {
			Part imagePart = relsPart.getPart(picRel);
			// Non-binary parts also yield null.
			if (imagePart instanceof BinaryPart) {
				if (isConversionNeeded(imagePart)) {
					try {
						return OleConverter.getInstance().convertImage((BinaryPart) imagePart);
					} catch (Exception e) {
						log.warn("Failed to convert " + relId + " " + imagePart.getContentType() + " " + imagePart.getPartName(), e);
						return null;
					}
				} else {
					// The whole part is copied into memory.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					((BinaryPart) imagePart).writeDataToOutputStream(baos);
					return baos.toByteArray();
				}
			}
		}

		return null;
	}

	/**
	 * Inverse of ImageUrl.fromString, e.g. ("a.png", "rId5") gives "image:a.png?id=rId5"; the file
	 * name is not encoded here.
	 */
	public static String createUrl(String fileName, String relId) {
		return new ImageUrl(fileName, relId).toString();
	}

	private static class ImageUrl {
		private String fileName;
		private String relId;

		public ImageUrl(String fileName, String relId) {
			this.fileName = fileName;
			this.relId = relId;
		}

		public String getFileName() {
			return fileName;
		}

		public String getRelId() {
			return relId;
		}

		@Override
		public String toString() {
			return PREFIX + fileName + ID_SEPARATOR + relId;
		}

		/**
		 * A null url throws NullPointerException, so each public getter does as well.
		 */
		public static ImageUrl fromString(String url) {
			if (url.startsWith(PREFIX)) {
				// Splitting at the last separator keeps a file name that contains "?id=", e.g.
				// "image:x?id=y.png?id=rId5" gives file name "x?id=y.png" and id "rId5"; the id
				// itself must not contain the separator.
				int idx = url.lastIndexOf(ID_SEPARATOR);
				if (idx > 0) {
					String fileName = url.substring(PREFIX.length(), idx);
					String relId = url.substring(idx + ID_SEPARATOR.length(), url.length());
					return new ImageUrl(fileName, relId);
				}
			}

			return null;
		}
	}
}
