package com.cydevia.ooxml.wml;

import org.docx4j.wml.Br;
import org.docx4j.wml.R;
import org.docx4j.wml.STBrType;
import org.docx4j.wml.Text;

/**
 * Simple visitor that extract only text from document. TODO replace by more complex
 * <code>DocumentSkeleton</code> analysis with separating paragraphs, images, breaks.
 * TODO detect end of row or/and cell in table for by analysing REnd element.
 */
public class TextExtractingVisitor extends AbstractWmlVisitor
{
    private StringBuilder builder = new StringBuilder();
    private R firstRun = null;

    @Override
    public void visitText(WmlNode<Text> text)
    {
        String value = text.getNode().getValue();
        if (value != null)
        {
            builder.append(value);
        }
    }
    
    @Override
    public void visitBreak(WmlNode<Br> br)
    {
        // Only text-wrapping breaks, or breaks with no type (whose default is text wrapping),
        // become newlines. Page and column breaks add nothing.
        if (br.getNode().getType() == STBrType.TEXT_WRAPPING || br.getNode().getType() == null)
        {
            builder.append("\n");
        }
    }
    
    public String getText()
    {
        return builder.toString();
    }
    
    @Override
    public boolean startRun(WmlNode<R> run)
    {
        // The first run visited is kept even if it has no text.
        if (firstRun == null)
        {
            firstRun = run.getNode();
        }
        
        return true;
    }
    
    public R getFirstRun()
    {
        return firstRun;
    }
}
