/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.serialize;

/**
 * Replaces a special string by a replacement, so that the escaped text holds no special string.
 * Literal escape characters and replacements in the text get the escape character in front, so
 * descape restores the text exactly.
 */
public class StringEscape {
    private final String special;
    private final char escapeChar;
    private final String replacement;

    public StringEscape(String special, char escapeChar, String replacement) {
        this.special = special;
        this.escapeChar = escapeChar;
        this.replacement = replacement;
    }

    public String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length();) {
            if (s.startsWith(special, i)) {
                b.append(replacement);
                i += special.length();
            } else {
                if (s.charAt(i) == escapeChar || s.startsWith(replacement, i)) {
                    b.append(escapeChar);
                }
                b.append(s.charAt(i++));
            }
        }
        return b.toString();
    }

    public String descape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length();) {
            if (s.charAt(i) == escapeChar && i + 1 < s.length()) {
                b.append(s.charAt(i + 1));
                i += 2;
            } else if (s.startsWith(replacement, i)) {
                b.append(special);
                i += replacement.length();
            } else {
                b.append(s.charAt(i++));
            }
        }
        return b.toString();
    }
}
