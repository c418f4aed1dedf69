/*
 * Leaf node holding a plain text string that, when written, becomes one text element appended to
 * the given run; visitors reach it through visitText, and it has no children to walk.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.util.html.HTMLEnum;

import org.docx4j.wml.R;
import org.docx4j.wml.Text;
import org.jetbrains.annotations.NotNull;

/**
 * Static text leaf node
 */
public class TextNode extends AbstractHtmlSymbol {

    private static final String SPACE = " ";
    private static final String SPACE_PRESERVE = "preserve";

    private String content = "";

    public TextNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    public HTMLEnum getTag() {
        return HTMLEnum.PCDATA;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getText() {
        return content;
    }

    /**
     * True when the text begins or ends with a space, e.g. " a" or "a "; null, "" and "a b" all
     * give false.
     */
    public boolean isSpacePreserve() {
        if (content != null && (content.startsWith(SPACE) || content.endsWith(SPACE)))
            return true;
        return false;
    }

    public void accept(INodeVisitor visitor) {
        visitor.visitText(this);
    }

    @Override
    protected void writeRImpl(R run) {
        Text text = getFactory().createText();
        if (isSpacePreserve())
            text.setSpace(SPACE_PRESERVE);
        text.setValue(content);
        run.getRunContent().add(getFactory().createRT(text));
    }
}
