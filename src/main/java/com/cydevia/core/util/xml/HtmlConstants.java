package com.cydevia.core.util.xml;

public final class HtmlConstants {

    private HtmlConstants() {
    }

    /**
     * Picture types. The first file extension is the preferred one; the types browsers cannot
     * show need conversion.
     */
    public enum ImgContentType {
        JPEG("image/jpeg", new String[] {"image/jpg"}, new String[] {"jpg", "jpeg"}, false),
        PNG("image/png", new String[0], new String[] {"png"}, false),
        GIF("image/gif", new String[0], new String[] {"gif"}, false),
        BMP("image/bmp", new String[0], new String[] {"bmp"}, false),
        TIFF("image/tiff", new String[0], new String[] {"tif", "tiff"}, true),
        EMF("image/x-emf", new String[] {"image/emf"}, new String[] {"emf"}, true),
        WMF("image/x-wmf", new String[] {"image/wmf"}, new String[] {"wmf"}, true),
        PICT("image/pict", new String[] {"image/x-pict"}, new String[] {"pct", "pict"}, true);

        private final String contentType;
        private final String[] aliases;
        private final String[] fileExtensions;
        private final boolean conversionNeeded;

        ImgContentType(String contentType, String[] aliases, String[] fileExtensions, boolean conversionNeeded) {
            this.contentType = contentType;
            this.aliases = aliases;
            this.fileExtensions = fileExtensions;
            this.conversionNeeded = conversionNeeded;
        }

        /**
         * Matches the canonical MIME type or an alias (e.g. "image/emf"), ignoring case.
         *
         * @return null when the type is unknown
         */
        public static ImgContentType fromContentType(String contentType) {
            for (ImgContentType type : values()) {
                if (type.contentType.equalsIgnoreCase(contentType)) {
                    return type;
                }
                for (String alias : type.aliases) {
                    if (alias.equalsIgnoreCase(contentType)) {
                        return type;
                    }
                }
            }
            return null;
        }

        public String getContentType() {
            return contentType;
        }

        /**
         * Extensions without the dot.
         */
        public String[] getFileExtensions() {
            return fileExtensions;
        }

        /**
         * Extension without the dot, e.g. "jpg".
         */
        public String getPreferredFileExtension() {
            return fileExtensions[0];
        }

        public boolean isConversionNeeded() {
            return conversionNeeded;
        }

        /**
         * Keeps the name when its extension is one of this type's (ignoring case); otherwise
         * replaces the extension with the preferred one, or appends it when there is none, e.g.
         * "image1.emf" becomes "image1.jpg" for JPEG.
         */
        public String fixFileExtension(String fileName) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0) {
                String extension = fileName.substring(dot + 1);
                for (String fileExtension : fileExtensions) {
                    if (fileExtension.equalsIgnoreCase(extension)) {
                        return fileName;
                    }
                }
                fileName = fileName.substring(0, dot);
            }
            return fileName + "." + getPreferredFileExtension();
        }
    }
}
