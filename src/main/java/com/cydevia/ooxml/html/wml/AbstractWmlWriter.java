package com.cydevia.ooxml.html.wml;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.ooxml.html.ParagraphNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Body;
import org.docx4j.wml.Comments;
import org.docx4j.wml.Document;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;
import org.jetbrains.annotations.NotNull;

/**
 * DocxWriter default implementation
 */
public abstract class AbstractWmlWriter implements IWmlWriter {

	/**
	 * One factory instance is shared by every writer of every subclass. It is returned by
	 * getFactory() for building docx4j WML objects.
	 */
	private static final ObjectFactory wmlFactory = new ObjectFactory();

	private static final Logger log = Logger.getLogger(AbstractWmlWriter.class);

	/**
	 * Set by the constructor and by add/remove calls on another node. Null marks the top of the
	 * tree, where acceptParent and logDebugTree stop.
	 */
	private IWmlWriter parent = null;

	/**
	 * Created on first access by checkForNull, so a node that never has properties never allocates
	 * a list.
	 */
	private List<IWmlWriter> properties = null;

	private List<IWmlWriter> content = null;

	/**
	 * html-to-ooxml context
	 */
	protected HtmlContext context;

	/**
	 * @param parent symbol-node parent
	 * @param context html-to-ooxml context
	 */
	public AbstractWmlWriter(IWmlWriter parent, @NotNull HtmlContext context) {
		this.parent = parent;
		this.context = context;
	}

	public final ObjectFactory getFactory() {
		return wmlFactory;
	}

	/**
	 * @return current {@link WordprocessingMLPackage}
	 */
	protected final WordprocessingMLPackage getPackage() {
		return getContext().getWordMLPackage();
	}

	@NotNull
	public final HtmlContext getContext() {
		return context;
	}

	@Override
	public void accept(INodeVisitor visitor) {
		acceptNext(visitor);
	}

	/**
	 * Accept next node:
	 * <ul>
	 * <li>accept children if {@link INodeVisitor#isDescendant()} is
	 * {@code true}
	 * <li>accept parent otherwise
	 * </ul>
	 * 
	 * @param visitor node visitor
	 */
	public void acceptNext(INodeVisitor visitor) {
		// The visitor decides the direction: down through this node's own properties and content,
		// or up to the parent.
		if (visitor.isDescendant()) {
			acceptChildren(visitor);
		} else {
			acceptParent(visitor);
		}
	}

	/**
	 * Accept node {@link #getProperties()} and {@link #getContent()}
	 * 
	 * @param visitor
	 *            node visitor
	 */
	public void acceptChildren(INodeVisitor visitor) {
		// Properties are visited before content. Calling the getters creates empty lists as a side
		// effect, so visiting a node allocates both lists.
		List<IWmlWriter> properties = getProperties();
		for (IWmlWriter writer : properties) {
			writer.accept(visitor);
		}
		List<IWmlWriter> content = getContent();
		for (IWmlWriter writer : content) {
			writer.accept(visitor);
		}
	}

	/**
	 * Accept node {@link #getParent()}
	 * 
	 * @param visitor
	 *            node visitor
	 */
	public void acceptParent(INodeVisitor visitor) {
		IWmlWriter parent = getParent();
		if (parent != null) {
			parent.accept(visitor);
		}
	}

	@Override
	public final void writeMainDocumentPart(final MainDocumentPart mdp) {
		// Inheritable styles from the parent are attached to this node only while the matching
		// Impl method runs. The same set is then passed back so exactly those entries are detached
		// again.
		Set<IWmlWriter> inheritedStyles = preWriteAction();
		// safeWrite & addition properties that inherited from parent
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writeMainDocumentPartImpl(mdp);
				return null;
			}
		});
		postWriteAction(inheritedStyles);
	}

	/**
	 * Accept/Write mdp part to wml DOM tree
	 * 
	 * @param mdp
	 *            object that must be written
	 */
	protected void writeMainDocumentPartImpl(MainDocumentPart mdp) {
		// empty.
	}

	@Override
	public final void writeDocument(final Document document) {
		Set<IWmlWriter> inheritedStyles = preWriteAction();
		// safeWrite & addition properties that inherited from parent
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writeDocumentImpl(document);
				return null;
			}
		});
		postWriteAction(inheritedStyles);
	}

	/**
	 * Accept/Write document to wml DOM tree
	 * 
	 * @param document
	 *            object that should be written
	 */
	protected void writeDocumentImpl(Document document) {
		// empty.
	}

	@Override
	public final void writeBody(final Body body) {
		Set<IWmlWriter> inheritedStyles = preWriteAction();
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writeBodyImpl(body);
				return null;
			}
		});
		postWriteAction(inheritedStyles);
	}

	/**
	 * Implementation of {@link #writeBody(Body)}
	 * 
	 * @param body
	 *            object that must be written to {@link Body}
	 */
	protected void writeBodyImpl(Body body) {
		// empty.
	}

	@Override
	public final void writeP(final P paragraph) {
		Set<IWmlWriter> inheritedStyles = preWriteAction();
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writePImpl(paragraph);
				return null;
			}
		});
		postWriteAction(inheritedStyles);
	}

	/**
	 * Implementation of {@link #writeP(P)}
	 * 
	 * @param p
	 *            object that must be written to {@link P}
	 */
	protected void writePImpl(P p) {
		// empty.
	}

	@Override
	public final void writeR(final R run) {
		Set<IWmlWriter> inheritedStyles = preWriteAction();
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writeRImpl(run);
				return null;
			}
		});
		postWriteAction(inheritedStyles);
	}

	/**
	 * Implementation of {@link #writeR(R)}
	 * 
	 * @param r
	 *            object that must be written to {@link R}
	 */
	protected void writeRImpl(R r) {
		// empty.
	}

	@Override
	public final void writeTbl(final Tbl table) {
		Set<IWmlWriter> inheritedStyles = preWriteAction();
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writeTblImpl(table);
				return null;
			}
		});
		postWriteAction(inheritedStyles);
	}

	/**
	 * Implementation of {@link #writeTbl(Tbl)}
	 * 
	 * @param tbl
	 *            object that must be written to {@link Tbl}
	 */
	protected void writeTblImpl(Tbl tbl) {
		// empty.
	}

	@Override
	public final void writeTr(final Tr row) {
		Set<IWmlWriter> inheritedStyles = preWriteAction();
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writeTrImpl(row);
				return null;
			}
		});
		postWriteAction(inheritedStyles);
	}

	/**
	 * Implementation of {@link #writeTr(Tr)}
	 * 
	 * @param tr object that must be written to {@link Tr}
	 */
	protected void writeTrImpl(Tr tr) {
		// empty.
	}

	@Override
	public final void writeTc(final Tc cell) {
		Set<IWmlWriter> inheritedStyles = preWriteAction();
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writeTcImpl(cell);
				return null;
			}
		});
		postWriteAction(inheritedStyles);
	}

	/**
	 * Implementation of {@link #writeTc(Tc)}
	 * 
	 * @param tc
	 *            object that must be written to {@link Tc}
	 */
	protected void writeTcImpl(Tc tc) {
		// empty.
	}

	@Override
	public final void writeSdtBlock(final SdtBlock sdt) {
		Set<IWmlWriter> inheritedStyles = preWriteAction();
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writeSdtBlockImpl(sdt);
				return null;
			}
		});
		postWriteAction(inheritedStyles);
	}

	/**
	 * Implementation of {@link #writeSdtBlock(SdtBlock)}
	 * 
	 * @param sdt
	 *            object that must be written to {@link SdtBlock}
	 */
	protected void writeSdtBlockImpl(SdtBlock sdt) {
		// empty.
	}

	@Override
	public final void writeSdtContentBlock(final SdtContentBlock sdtContentBlock) {
		Set<IWmlWriter> inheritedStyles = preWriteAction();
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writeSdtContentBlockImpl(sdtContentBlock);
				return null;
			}
		});
		postWriteAction(inheritedStyles);
	}

	/**
	 * Implementation of
	 * {@link #writeSdtContentBlock(SdtContentBlock)}
	 * 
	 * @param sdtContentBlock
	 *            object that must be written to {@link SdtContentBlock}
	 */
	protected void writeSdtContentBlockImpl(SdtContentBlock sdtContentBlock) {
		// empty.
	}

	@Override
	public final void writeComment(final Comments.Comment comment) {
		Set<IWmlWriter> inheritedStyles = preWriteAction();
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writeCommentImpl(comment);
				return null;
			}
		});
		postWriteAction(inheritedStyles);
	}

	/**
	 * Implementation of {@link #writeComment(Comments.Comment)}
	 * 
	 * @param comment
	 *            comment node
	 */
	protected void writeCommentImpl(Comments.Comment comment) {
		// empty.
	}

	@Override
	public final void writeHyperlink(final P.Hyperlink hyperlink) {
		Set<IWmlWriter> inheritedStyles = preWriteAction();
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writeHyperlinkImpl(hyperlink);
				return null;
			}
		});
		postWriteAction(inheritedStyles);
	}

	/**
	 * Implementation of {@link #writeHyperlink(P.Hyperlink)}
	 * 
	 * @param hyperlink
	 *            hyperlink
	 */
	protected void writeHyperlinkImpl(P.Hyperlink hyperlink) {
		// empty.
	}

	/**
	 * Property writers skip preWriteAction and postWriteAction, so they never receive inherited
	 * styles from their parent.
	 */
	@Override
	public final void writePPr(final PPr pPr) {
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writePPrImpl(pPr);
				return null;
			}
		});
	}

	/**
	 * Implementation of {@link #writePPr(PPr)}
	 * 
	 * @param pPr
	 *            object that must be written to {@link PPr}
	 */
	protected void writePPrImpl(PPr pPr) {
		// empty.
	}

	@Override
	public final void writeRPr(final RPr rPr) {
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writeRPrImpl(rPr);
				return null;
			}
		});
	}

	/**
	 * Implementation of {@link #writeRPr(RPr)}
	 * 
	 * @param rPr
	 *            object must be written to {@link RPr}
	 */
	protected void writeRPrImpl(RPr rPr) {
		// empty.
	}

	@Override
	public final void writeTblPr(final TblPr tableProperty) {
		safeWrite(RunnableWEx.wrap(() -> writeTblPrImpl(tableProperty)));
	}

	/**
	 * Implementation of {@link #writeTblPr(TblPr)}
	 * 
	 * @param tblPr
	 *            object must be written to {@link TblPr}
	 */
	protected void writeTblPrImpl(@NotNull TblPr tblPr) {
		// empty.
	}

	@Override
	public final void writeTrPr(final TrPr rowProperty) {
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writeTrPrImpl(rowProperty);
				return null;
			}
		});
	}

	/**
	 * Implementation of {@link #writeTrPr(TrPr)}
	 * 
	 * @param trPr
	 *            object must be written to {@link TrPr}
	 */
	protected void writeTrPrImpl(TrPr trPr) {
		// empty.

	}

	@Override
	public final void writeTcPr(final TcPr cellProperty) {
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writeTcPrImpl(cellProperty);
				return null;
			}
		});
	}

	/**
	 * @param tcPr
	 *            object must be written to {@link TcPr}
	 */
	protected void writeTcPrImpl(TcPr tcPr) {
		// empty.
	}

	@Override
	public final void writeSdtPr(final SdtPr sdtPr) {
		safeWrite(new RunnableWEx<Void>() {
			@Override
			public Void runWEx() throws Exception {
				writeSdtPrImpl(sdtPr);
				return null;
			}
		});
	}

	/**
	 * Implementation of {@link #writeSdtPr(SdtPr)}
	 * 
	 * @param sdtPr
	 *            object must be written to {@link SdtPr}
	 */
	protected void writeSdtPrImpl(SdtPr sdtPr) {
		// empty.
	}

	/**
	 * Unlike the other write methods, this one is not wrapped by safeWrite.
	 */
	@Override
	public void writeStyle(Style style) {
		// empty.
	}

	/**
	 * Runs a write operation, wrapping unexpected errors.
	 * 
	 * @param runnable
	 *            wrapped provider of non-critical conversion.
	 * 
	 * @throws WmlWriterException
	 *             in case of unrecoverable error during conversion process
	 */
	private void safeWrite(@NotNull RunnableWEx<Void> runnable) {
		try {
			// A WmlWriterException passes through unchanged, so it is neither logged here nor
			// wrapped a second time as it climbs nested writers.
			runnable.run();
		} catch (WmlWriterException ex) {
			// this is the standard exception a writer can raise. Just rethrow it
			throw ex;
		} catch (Exception ex) {
			log.error("Error during writing AST DOM tree", ex);
			// Building the debug tree walks the whole hierarchy from the root, so it is done only
			// when debug logging is on.
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("AST DOM tree error output:\n").append(logDebugTree()).toString());
			}
			// Any other exception, checked or unchecked, becomes a WmlWriterException that keeps
			// the original as its cause.
			throw new WmlWriterException("Error during writing AST DOM tree. Enable debug logging for more information", ex);
		}
	}

	/**
	 * @return pretty printed html-dom tree
	 */
	@NotNull
	public String logDebugTree() {
		SimpleASTFlattener printer = new SimpleASTFlattener(context, this);
		IWmlWriter node = this;
		// Climbs the parent chain to the root so the printout shows the full tree, not just this
		// subtree. The loop assumes the parent links contain no cycle.
		while (node.getParent() != null) {
			// move to top element of hierarchy
			node = node.getParent();
		}
		node.accept(printer);

		return printer.getResult();
	}

	/**
	 * Do stuff before write node to wml document.
	 * 
	 * @return list of {@link IWmlWriter} that should be removed after write
	 *         operation completed.
	 */
	private final Set<IWmlWriter> preWriteAction() {
		// Only the direct parent's properties are read. A style reaches a grandchild only if it is
		// still in the parent's list when the grandchild writes.
		List<IWmlWriter> props = parent != null ? parent.getProperties() : Collections.emptyList();
		Set<IWmlWriter> inheritedStyles = new HashSet<>();
		for (IWmlWriter writer : props) {
			if (writer instanceof IStyleSymbol) {
				IStyleSymbol styleSymbol = (IStyleSymbol) writer;
				if (styleSymbol.canBeInherited()) {
					// Only style symbols that report canBeInherited are copied. Other parent
					// properties stay with the parent.
					inheritedStyles.add(writer);
				}
			}
		}
		// Inherited styles are appended directly, not through addProperty, so their parent still
		// points to the node that owns them.
		this.getProperties().addAll(inheritedStyles);
		return inheritedStyles;
	}

	/**
	 * Do stuff after write node to wml document.
	 * 
	 * @param stylesForRemove
	 *            styles that were inherited during write operation and must be
	 *            removed.
	 */
	private final void postWriteAction(Set<IWmlWriter> stylesForRemove) {
		// Removes every element equal to an inherited style, not just the copies appended by
		// preWriteAction.
		getProperties().removeAll(stylesForRemove);
	}

	@Override
	public IWmlWriter getParent() {
		return parent;
	}

	@Override
	public void setParent(IWmlWriter parent) {
		this.parent = parent;
	}

	@Override
	public List<IWmlWriter> getProperties() {
		checkForNull(false);
		return properties;
	}

	@Override
	public List<IWmlWriter> getContent() {
		checkForNull(true);
		return content;
	}

	@Override
	public void addProperty(IWmlWriter writer) {
		// The parent is reassigned before the writer is stored. Adding a writer that already
		// belongs to another node does not remove it from that node's lists.
		writer.setParent(this);
		checkForNull(false);
		properties.add(writer);
	}

	@Override
	public void addContent(IWmlWriter writer) {
		writer.setParent(this);
		checkForNull(true);
		content.add(writer);
	}

	@Override
	public boolean removeProperty(IWmlWriter writer) {
		// The parent link is cleared even if the writer is not in this node's list, and even if
		// the list was never created.
		writer.setParent(null);
		if (properties != null) {
			if (properties.remove(writer)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean removeContent(IWmlWriter writer) {
		writer.setParent(null);
		if (content != null) {
			if (content.remove(writer)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param isContent
	 *            {@code true} is we need to check if {@code content} is not
	 *            {@code null}, {@code false} and we need to check node
	 *            {@code properties} is not {@code null}
	 */
	private final void checkForNull(boolean isContent) {
		if (isContent) {
			if (content == null) {
				// Capacity 1, since many nodes hold only a single child or property.
				content = new ArrayList<>(1);
			}
		} else {
			if (properties == null) {
				properties = new ArrayList<>(1);
			}
		}
	}

	/**
	 * Add writer to first paragraph of HtmlSymbol
	 * 
	 * @param root node root
	 * @param writer node writer
	 */
	protected final void addWriterToFirstParagraph(IWmlWriter root, IWmlWriter writer) {

		// A one-element array lets the anonymous visitor record a result, because the local
		// variable must be effectively final.
		final IHtmlSymbol[] paragraph = new IHtmlSymbol[1];

		INodeVisitor visitor = new AbstractNodeVisitor() {

			@Override
			public boolean visitParagraph(ParagraphNode node) {

				// Only the first paragraph seen is kept. Later paragraphs do not overwrite it.
				if (paragraph[0] == null) {
					paragraph[0] = node;
				}
				return false;
			}

		};

		if (root != null) {
			root.accept(visitor);
			// If root holds no paragraph, an empty one is created and added through addContent,
			// which also sets its parent to root.
			if (paragraph[0] == null) {
				paragraph[0] = new ParagraphNode(null, context);
				root.addContent(paragraph[0]);
			}
			// The writer goes in front of any existing content. Inserting into the list directly
			// bypasses addContent, so the writer's parent is not changed.
			paragraph[0].getContent().add(0, writer);
		}
	}

}
