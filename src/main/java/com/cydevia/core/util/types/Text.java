package com.cydevia.core.util.types;

import com.cydevia.core.util.EscapeChars;

import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Immutable string that is either plain text or HTML.
 */
public final class Text {

    private final String content;
    private final boolean html;

    private Text(String content, boolean html) {
        this.content = content;
        this.html = html;
    }

    public static Text plain(String content) {
        return new Text(content, false);
    }

    public static Text html(String content) {
        return new Text(content, true);
    }

    public String getContent() {
        return content;
    }

    public boolean isPlain() {
        return !html;
    }

    public boolean isHtml() {
        return html;
    }

    /**
     * Plain text is escaped, line breaks become &lt;br/&gt; and pairs of spaces become
     * &amp;nbsp;&amp;nbsp; so they are not collapsed. HTML is returned as it is.
     */
    public Text convertToHTML() {
        if (html) {
            return this;
        }
        String s = EscapeChars.forHTMLTag(content, true);
        s = s.replace("\r\n", "\n").replace('\r', '\n');
        s = s.replace("\n", "<br/>");
        s = s.replace("  ", "&nbsp;&nbsp;");
        return html(s);
    }

    /**
     * Tags are dropped, &lt;br&gt; and the ends of block elements become line breaks, entities are
     * decoded and no-break spaces become spaces. Plain text is returned as it is.
     */
    public Text convertToPlainText() {
        if (!html) {
            return this;
        }
        String s = content.replaceAll("(?i)<br\\s*/?>", "\n");
        s = s.replaceAll("(?i)</(p|div|h[1-6]|li|tr|ul|ol|table)\\s*>", "\n");
        s = s.replaceAll("(?s)<!--.*?-->", "");
        s = s.replaceAll("<[^>]*>", "");
        s = StringEscapeUtils.unescapeHtml(s).replace('\u00A0', ' ');
        return plain(s);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Text)) {
            return false;
        }
        Text other = (Text) obj;
        return html == other.html && Objects.equals(content, other.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(html, content);
    }
}
