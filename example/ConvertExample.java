import com.cydevia.ooxml.html.wml.WmlDocumentBuilder;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.ooxml.wml.html.Wml2HtmlVisitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Converts an .html file to .docx, or a .docx file to .html:
 * java ConvertExample.java in.html out.docx, or java ConvertExample.java in.docx out.html
 */
public class ConvertExample {

    public static void main(String[] args) throws Exception {
        Path in = Path.of(args[0]);
        File out = new File(args[1]);
        if (args[0].endsWith(".docx")) {
            WmlDocument wmlDocument;
            try (InputStream stream = new FileInputStream(in.toFile())) {
                wmlDocument = WmlDocument.fromInputStream(stream);
            }
            Document html = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Wml2HtmlVisitor visitor = new Wml2HtmlVisitor(wmlDocument, html);
            wmlDocument.acceptMainDocumentVisitor(visitor);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD, "html");
            transformer.transform(new DOMSource(visitor.getDocument()), new StreamResult(out));
        } else {
            String html = new String(Files.readAllBytes(in), StandardCharsets.UTF_8);
            WmlDocumentBuilder builder = WmlDocumentBuilder.newInstance();
            WmlDocument.fromWmlPackage(builder.parse(html).writePackage()).writeTo(out);
        }
        System.out.println("Wrote " + out);
    }
}
