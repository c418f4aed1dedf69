/*
 * Converts embedded images such as WMF into a browser-displayable format by running an external
 * program set through system properties, and returns a bundled placeholder picture whenever
 * conversion cannot happen. One shared instance reads the program path, its numbered arguments and
 * the target format once, when it is constructed. Each convertImage call copies the argument list.
 * It then either sends the bytes through the program's standard input and output or, when usefiles
 * is "true", writes them to a temporary file and replaces the $in and $out arguments with the
 * temporary paths. A nonzero exit status, a launch exception or a temporary-file error yields the
 * placeholder instead of an exception.
 */
package com.cydevia.ooxml.oleconverter;

import com.cydevia.core.util.Executor;
import com.cydevia.core.util.xml.HtmlConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.jetbrains.annotations.NotNull;

public class OleConverter implements IOleConverter {

    private static final Logger log = Logger.getLogger(OleConverter.class);

    /**
     * Created eagerly during class initialisation, so the constructor sees only system properties
     * that are already set when the class loads.
     */
    private static final OleConverter instance = new OleConverter();
    /**
     * The command line: element 0 is the program path, followed by param1, param2 and so on in
     * order; it may contain the literal placeholders $in and $out.
     */
    private ArrayList<String> appParams = new ArrayList<String>();
    /**
     * Null when the property is unset, which makes every conversion return the placeholder
     * picture.
     */
    private String converterApp = System.getProperty("com.cydevia.oleconverter.app");
    private HtmlConstants.ImgContentType convertedImageFormat;

    /**
     * Only the exact string "true" selects temporary-file mode; any other value, or null, uses
     * standard input and output.
     */
    private String useFiles = System.getProperty("com.cydevia.oleconverter.usefiles");

    private OleConverter() {
        // The format property holds a file extension and defaults to JPEG's preferred extension.
        final String fileType = System.getProperty("com.cydevia.oleconverter.convertedImageFormat",
                HtmlConstants.ImgContentType.JPEG.getPreferredFileExtension());

        convertedImageFormat = getContentType(fileType);

        // The program path is added even when it is null; convertImage checks converterApp before
        // the list is used.
        appParams.add(converterApp);
        int cnt = 1;
        String param = null;
        // Reads param1, param2 and so on until the first missing index, so setting param1 and
        // param3 without param2 passes only param1.
        while ((param = System.getProperty("com.cydevia.oleconverter.param" + cnt)) != null) {
            appParams.add(param);
            cnt++;
        }
    }

    public String getConverterApp() {
        return converterApp;
    }

    @Override
    @NotNull
    public HtmlConstants.ImgContentType getConvertedImageFormat() {
        return convertedImageFormat;
    }

    /**
     * Compares the value case-insensitively against every extension of every image content type
     * and takes the first match in enum order; an unrecognised value falls back to JPEG.
     */
    private HtmlConstants.ImgContentType getContentType(final String fileType) {
        for (HtmlConstants.ImgContentType contentType : HtmlConstants.ImgContentType.values()) {
            for (String extension : contentType.getFileExtensions()) {
                if (extension.equalsIgnoreCase(fileType)) {
                    return contentType;
                }
            }
        }
        return HtmlConstants.ImgContentType.JPEG;
    }

    public static OleConverter getInstance() {
        return instance;
    }

    @NotNull
    public byte[] convertImage(BinaryPart input) throws Exception {
        // Passes the part name's extension, so in file mode the temporary input file gets the
        // part's suffix.
        return convertImage(input.getBuffer(), input.getPartName().getExtension(),
                "Converting type " + input.getContentType() + " name " + input.getPartName());
    }

    @Override
    @NotNull
    public byte[] convertWmf(@NotNull final ByteBuffer data, @NotNull final String logPrefix) throws IOException, FileNotFoundException {
        // The fixed extension "wmf" affects only the temporary input file's name in file mode.
        return convertImage(data, "wmf", logPrefix);
    }

    @NotNull
    public byte[] convertImage(@NotNull final ByteBuffer data, @NotNull final String extension, @NotNull final String logPrefix) throws IOException, FileNotFoundException {
        if (converterApp == null)
            return failedConversionPicture();

        if (log.isDebugEnabled()) {
            log.debug(logPrefix + " size " + data.capacity());
        }

        // clear() sets the position to 0 and the limit to capacity without erasing data, so the
        // whole backing buffer is copied no matter how much was read before.
        data.clear();
        byte[] bytes = new byte[data.capacity()];
        data.get(bytes, 0, bytes.length);

        ByteArrayInputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        CharArrayWriter errorsWriter = new CharArrayWriter();
        byte[] convertedData = null;

        // A copy, so that replacing placeholders never changes the shared argument list used by
        // later calls.
        ArrayList<String> tmpAppParams = new ArrayList<String>(appParams);

        File file = null, convertedFile = null;
        FileOutputStream os = null;
        if ("true".equals(useFiles)) {
            try {
                file = File.createTempFile("picture", "." + extension);
                file.deleteOnExit();

                convertedFile = File.createTempFile("convertedPic", "." + convertedImageFormat.getPreferredFileExtension());
                convertedFile.deleteOnExit();

                os = new FileOutputStream(file);
                os.write(bytes);
            } catch (Exception e) {
                log.error("Problems with temporary files " + (file != null ? file.getAbsolutePath() : null) + " "
                        + (convertedFile != null ? convertedFile.getAbsolutePath() : null), e);
                return failedConversionPicture();
            } finally {
                // Closes the input file before the program runs, so that every written byte is on
                // disk.
                IOUtils.closeQuietly(os);
            }

            // replace the $in / $out placeholders with the temporary file paths
            for (ListIterator<String> iter = tmpAppParams.listIterator(); iter.hasNext(); ) {
                String param = iter.next();
                // Only arguments exactly equal to $in or $out are replaced; a placeholder inside a
                // longer argument is passed unchanged.
                if (param.equals("$in")) {
                    iter.set(file.getAbsolutePath());
                } else {
                    if (param.equals("$out")) {
                        iter.set(convertedFile.getAbsolutePath());
                    }
                }
            }
        } else {
            // In stream mode Executor receives these streams; in file mode both stay null.
            inputStream = new ByteArrayInputStream(bytes);
            outputStream = new ByteArrayOutputStream();
        }

        int status;
        try {
            // Executor returns the exit status; the text left in errorsWriter is logged afterwards
            // by logErrors.
            status = Executor.execute(tmpAppParams.toArray(new String[tmpAppParams.size()]), inputStream, outputStream, errorsWriter);
        } catch (Exception e) {
            String files = cleanFiles(file, convertedFile);
            log.error(logPrefix + " useFiles " + useFiles + "\n" + " cmd params: " + tmpAppParams.toString() + files, e);
            return failedConversionPicture();
        }
        logErrors(errorsWriter);
        log.debug("... status: " + status);

        // Any nonzero status counts as failure: the command and temporary paths are logged and the
        // placeholder is returned.
        if (status != 0) {
            String files = cleanFiles(file, convertedFile);
            log.error(logPrefix + " useFiles " + useFiles + "\n" + " cmd params: " + tmpAppParams.toString() + files);
            return failedConversionPicture();
        }

        if ("true".equals(useFiles)) {
            file.delete();
            FileInputStream is = null;
            try {
                is = new FileInputStream(convertedFile);
                // The buffer is sized from the output file's length at this moment, cast to int.
                convertedData = new byte[(int) convertedFile.length()];
                is.read(convertedData);
            } catch (Exception e) {
                log.error("Cannot read converted file " + convertedFile.getAbsolutePath(), e);
                return failedConversionPicture();
            } finally {
                IOUtils.closeQuietly(is);
            }
            convertedFile.delete();
        } else {
            convertedData = outputStream.toByteArray();
        }
        log.debug("... converted!");
        return convertedData;
    }

    /**
     * Builds a log suffix naming both temporary paths and deletes both files; in stream mode it
     * returns an empty suffix and touches no files.
     */
    private String cleanFiles(final File file, final File convertedFile) {
        String files = "";
        if ("true".equals(useFiles)) {
            files = " tmp files:" + file.getAbsolutePath() + " " + convertedFile.getAbsolutePath();
            file.delete();
            convertedFile.delete();
        }
        return files;
    }

    /**
     * Loads unsupported_object.jpg from the class's package on the classpath; it is returned for
     * every failure, whatever output format is configured.
     */
    private static byte[] failedConversionPicture() throws IOException, FileNotFoundException {
        final InputStream is = OleConverter.class.getResourceAsStream("unsupported_object.jpg");
        final byte[] data = IOUtils.toByteArray(is);
        is.close();
        return data;
    }

    /**
     * Logs only when the collected output contains non-whitespace characters.
     */
    private static void logErrors(CharArrayWriter errorsWriter) {
        String errors = errorsWriter.toString();
        if (!errors.trim().isEmpty()) {
            log.warn("Error output of image converter utility:\n" + errors);
        }
    }
}
