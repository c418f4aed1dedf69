/*
 * Turns a parsed HTML symbol tree into a docx4j WordprocessingML package. Each call to
 * writePackage or writePackagePartTo runs writeAST afresh: an inner writer opens a new document
 * from the template bytes or a blank package, init loads that document's styles, template, id
 * manager and package into the shared HtmlContext, the optional visitor then walks the tree, and
 * finally the tree writes itself into the main document part. The context is taken from the root
 * symbol at construction, so every write reuses that one context object.
 */
package com.cydevia.ooxml.html.wml;

import com.cydevia.ooxml.wml.IStyleProvider;
import com.cydevia.ooxml.wml.RoundTripDataManager;
import com.cydevia.ooxml.wml.TemplateStyleProvider;
import com.cydevia.ooxml.wml.WmlDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.JAXBException;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;

/**
 * The WmlPackage class represents a functional docx document.
 */
public final class WmlPackage {
    private WmlDocumentBuilder builder = null;
    private IHtmlSymbol root = null;
    private INodeVisitor visitor = null;
    private HtmlContext context = null;
    private WmlDocument template = null;

    WmlPackage(WmlDocumentBuilder builder, IHtmlSymbol root, INodeVisitor visitor, WmlDocument template) {
        this.builder = builder;
        this.root = root;
        this.visitor = visitor;
        this.template = template;
        // The context is read from the root right away, so root must not be null when this
        // constructor runs.
        this.context = this.root.getContext();
    }

    /**
     * Write the internal package content to an OOXML document.
     * 
     * @return the WordML Java object for docx4j.
     * @throws Docx4JException
     *             when serialization fails.
     */
    public WordprocessingMLPackage writePackage() throws Docx4JException {
        // Nothing is cached: each call builds a new package, runs the visitor again and writes the
        // whole tree again.
        WordprocessingMLPackage wordMLPackage = writeAST();
        return wordMLPackage;
    }

    /**
     * Returns the tree passed to the constructor, not a copy, so changes made through it affect
     * later writes.
     */
    public IHtmlSymbol getAST() {
        return root;
    }

    /**
     * Internal class for WML package writer.
     */
    private final class WmlWriter {

        /**
         * Set by init in the constructor and read by the outer init and writeAST; it stays null
         * only if init throws, and then no writer exists.
         */
        private WmlDocument wmlDocument = null;
        private IStyleProvider styleProvider = null;

        private WmlWriter() {
            init();
        }

        private void init() {
            try {
                // A template whose content is null is treated like no template at all and takes
                // the blank-package branch.
                if (template != null && template.getContent() != null) {
                    // The template's content bytes are parsed into a new WmlDocument for each
                    // writer.
                    wmlDocument = WmlDocument.fromInputStream(new ByteArrayInputStream(template.getContent()));
                    styleProvider = new TemplateStyleProvider(wmlDocument);
                } else {
                    wmlDocument = WmlDocument.fromWmlPackage(WordprocessingMLPackage.createPackage());
                    styleProvider = new TemplateStyleProvider(wmlDocument);
                    // Outline numbering is only applied to the blank package; when a template is
                    // used, the builder's outline numbering setting has no effect here.
                    if (builder.isOutlineNumbering()) {
                        styleProvider.addDefaultNumberingToHeadingStyles();
                    }
                }
            } catch (Exception ex) {
                // Any failure, checked or not, reaches the caller as an unchecked RuntimeException
                // rather than a Docx4JException.
                throw new RuntimeException("Could not create document package", ex);
            }
        }

    }

    /**
     * The context is filled in before the visitor runs, so a visitor that holds this context sees
     * the new document's style inspector, style provider and package.
     */
    private void init(WmlWriter writer) {
        WmlDocument wmlDocument = writer.wmlDocument;
        context.setStyleInspector(wmlDocument.getStyleInspector());
        context.setStyleProvider(writer.styleProvider);
        context.setTemplate(template);
        context.setElementIdManager(new RoundTripDataManager());
        context.setWordMLPackage(writer.wmlDocument.getPackage());
        if (visitor != null) {
            // Only AbstractNodeVisitor subclasses are given the context; other visitors still
            // visit the tree but do not receive it here.
            if (visitor instanceof AbstractNodeVisitor) {
                ((AbstractNodeVisitor) visitor).setContext(context);
            }
            root.accept(visitor);
        }
    }

    private WordprocessingMLPackage writeAST() {
        WmlWriter writer = new WmlWriter();
        WmlDocument wmlDocument = writer.wmlDocument;
        WordprocessingMLPackage wordMLPackage = null;
        // The package is assigned inside the condition. If the document, its package or root is
        // null, nothing is written and the result may be null.
        if (wmlDocument != null && (wordMLPackage = wmlDocument.getPackage()) != null && root != null) {
            init(writer);
            MainDocumentPart mdp = writeWordMLPackage(wordMLPackage);
            root.writeMainDocumentPart(mdp);

        }
        return wordMLPackage;
    }

    /**
     * Returns the package's existing main part, or creates one and attaches it; an
     * InvalidFormatException is rethrown unchecked.
     */
    private MainDocumentPart writeWordMLPackage(WordprocessingMLPackage wordMLPackage) {
        MainDocumentPart mdp = wordMLPackage.getMainDocumentPart();
        if (mdp == null) {
            try {
                mdp = new MainDocumentPart();
                wordMLPackage.addTargetPart(mdp);
            } catch (InvalidFormatException ex) {
                throw new RuntimeException(ex);
            }
        }
        return mdp;
    }

    /**
     * Write the internal XML content to an output stream.
     * 
     * @param <T>
     *            the type of the part to write.
     * @param os
     *            output stream to write to.
     * @param partClazz
     *            the part class.
     * @throws IOException
     *             when serialization fails.
     * @throws JAXBException
     *             when serialization fails.
     */
    public <T extends JaxbXmlPart<?>> void writePackagePartTo(OutputStream os, Class<T> partClazz) throws IOException, JAXBException {
        Object o = null;
        WordprocessingMLPackage wordMLPackage = writeAST();
        MainDocumentPart mdp = wordMLPackage.getMainDocumentPart();
        // isAssignableFrom tests whether partClazz is the same as or a supertype of each part
        // class, and the first match wins. For example, passing JaxbXmlPart.class matches
        // MainDocumentPart and writes the main part.
        if (partClazz.isAssignableFrom(MainDocumentPart.class)) {
            o = mdp;
        } else if (partClazz.isAssignableFrom(StyleDefinitionsPart.class)) {
            o = mdp.getStyleDefinitionsPart();
        } else if (partClazz.isAssignableFrom(NumberingDefinitionsPart.class)) {
            o = mdp.getNumberingDefinitionsPart();
        } else if (partClazz.isAssignableFrom(CommentsPart.class)) {
            o = mdp.getCommentsPart();
        } else if (partClazz.isAssignableFrom(DocumentSettingsPart.class)) {
            o = mdp.getDocumentSettingsPart();
        } else if (partClazz.isAssignableFrom(RelationshipsPart.class)) {
            o = mdp.getRelationshipsPart();
        }
        // If no branch matches, or the package lacks that part, nothing is written to the stream.
        if (o != null) {
            ((JaxbXmlPart) o).marshal(os);
        }
    }

}
