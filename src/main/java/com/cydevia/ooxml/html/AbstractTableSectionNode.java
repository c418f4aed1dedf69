/*
 * Base for table-section nodes. When written into a docx4j table, the section adds no markup of
 * its own and passes the Tbl to each child writer in order.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.IWmlWriter;

import java.util.List;

import org.docx4j.wml.Tbl;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractTableSectionNode extends AbstractHtmlSymbol {
    public AbstractTableSectionNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    protected void writeTblImpl(Tbl tbl) {
        List<IWmlWriter> content = getContent();
        // The size check only skips the loop, since an empty content list would write nothing
        // anyway.
        if (content.size() != 0) {
            for (IWmlWriter writer : content) {
                writer.writeTbl(tbl);
            }
        }
    }
}
