/* Stand-in for JBoss Seam 2 (not served by any registry): fills #{...} expressions (where a Seam context is
   active) and {0}-style placeholders of a message. */
package org.jboss.seam.core;

import org.jboss.seam.contexts.Contexts;

public class Interpolator {

    private static final Interpolator INSTANCE = new Interpolator();

    public static Interpolator instance() {
        return INSTANCE;
    }

    public String interpolate(String string, Object... params) {
        if (string == null) {
            return null;
        }
        String text = string;
        if (text.contains("#{") && Contexts.isApplicationContextActive()) {
            text = interpolateExpressions(text);
        }
        if (params == null || params.length == 0 || text.indexOf('{') < 0) {
            return text;
        }
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int close = c == '{' ? text.indexOf('}', i) : -1;
            // Only plain {n} placeholders are filled here, and an index past the parameters is
            // left as written; Seam formats the text with MessageFormat, which also handles forms
            // such as {0,number} and quoted text.
            if (close > i + 1 && text.substring(i + 1, close).matches("\\d+")) {
                int index = Integer.parseInt(text.substring(i + 1, close));
                result.append(index < params.length ? String.valueOf(params[index]) : text.substring(i, close + 1));
                i = close + 1;
            } else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    private String interpolateExpressions(String text) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int start = text.indexOf("#{", i);
            int end = start < 0 ? -1 : text.indexOf('}', start);
            if (start < 0 || end < 0) {
                result.append(text.substring(i));
                break;
            }
            result.append(text, i, start);
            Object value = Expressions.instance().createValueExpression(text.substring(start, end + 1)).getValue();
            result.append(value == null ? "" : value);
            i = end + 1;
        }
        return result.toString();
    }
}
