/*
 * Test helpers that build a WordprocessingML package from body XML, save it through docx4j and
 * load the bytes back as a WmlDocument. They also read one entry of saved .docx bytes, count
 * substrings, and extract the visible text. load chains createPackage and reload, so test
 * documents always pass through a full save and parse.
 */
package com.cydevia.ooxml.wml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;

/**
 * Builds small .docx inputs for the tests from WML snippets.
 */
final class TestDocx {

    /**
     * The r prefix is declared along with w so that snippets can use r:id, as the hyperlink test
     * does.
     */
    static final String W_NS = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" "
            + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";

    private TestDocx() {
    }

    /** A new package whose body holds the given WML block content. */
    static WordprocessingMLPackage createPackage(String bodyXml) throws Exception {
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        fill(pkg.getMainDocumentPart(), "<w:document " + W_NS + "><w:body>" + bodyXml + "</w:body></w:document>");
        return pkg;
    }

    /** Replaces the content of a part with the given XML. */
    static void fill(JaxbXmlPart<?> part, String xml) throws Exception {
        // Unmarshalling replaces the part's whole JAXB content, not just its body.
        part.unmarshal(stream(xml));
    }

    /** Saves the package through the library and loads the bytes back. */
    static WmlDocument reload(WordprocessingMLPackage pkg) throws Exception {
        // getContent serialises the package, and parsing those bytes makes the tests see only what
        // survives saving.
        return WmlDocument.fromInputStream(new ByteArrayInputStream(WmlDocument.fromWmlPackage(pkg).getContent()));
    }

    static WmlDocument load(String bodyXml) throws Exception {
        return reload(createPackage(bodyXml));
    }

    /** The text of one entry of a saved .docx, e.g. "word/document.xml". */
    static String entry(byte[] docx, String name) throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(docx));
        // Entries are scanned in order, and the first one whose name matches exactly is read until
        // read() reports the end of that entry.
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            if (e.getName().equals(name)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n = zip.read(buf); n > 0; n = zip.read(buf)) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        // A missing entry fails the test rather than returning null.
        throw new AssertionError("no entry " + name);
    }

    static int count(String s, String part) {
        int n = 0;
        // The search restarts one character after each match, so overlapping matches count: "aa"
        // occurs twice in "aaa".
        for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    static String text(WmlDocument doc) {
        TextExtractingVisitor v = new TextExtractingVisitor();
        doc.acceptMainDocumentVisitor(v);
        return v.getText();
    }

    private static InputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }
}
