/*
 * Pulls the first element of a given tag out of an HTML string with plain index searches, then
 * strips its opening and closing tags with regular expressions to return the inner content. Either
 * method returns null when the tag cannot be found.
 */
package dk.dallaza.rko.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExUtil {

    public static String getHTMLTag (String tag, String html) {
        final String startTag = "<" + tag;
        final String endTag = "</" + tag + ">";
        // The start search is case-sensitive and matches any tag name that begins with the given
        // text. Example: "b" finds "<b class=x>hi</b>" inside "a<b class=x>hi</b>z".
        final int startTagIndex = html.indexOf(startTag);
        final int endTagStart = html.indexOf(endTag);
        final int endTagIndex = endTagStart + endTag.length();
        return (startTagIndex != -1 && endTagStart != -1)? html.substring(startTagIndex, endTagIndex) : null;
    }

    public static String getHTMLTagContent(String tag, String html) {
        String htmlTagStr = getHTMLTag(tag, html);
        if (htmlTagStr != null) {
            // The tag text is placed into the pattern as written. The pattern matches the first
            // "<tag" or "</tag" case-insensitively, reading lazily, across newlines, up to the
            // first '>', which skips any attributes.
            Pattern startTagPattern = Pattern.compile("</?(?i:" + tag + ")(.|\\n)*?>");
            Matcher startTagMatcher = startTagPattern.matcher(htmlTagStr);
            if (startTagMatcher.find()) {
                int startTagPos = startTagMatcher.end();
                String tagContent = htmlTagStr.substring(startTagPos);
                // This finds the closing tag in the remainder. For "hi</b>" the match starts at 2,
                // so "hi" is returned.
                Pattern endTagPattern = Pattern.compile("</?(?i:/" + tag + ")(.|\\n)*?>");
                Matcher endTagMatcher = endTagPattern.matcher(tagContent);
                if (endTagMatcher.find()) {
                    return tagContent.substring(0, endTagMatcher.start());
                }
            }
        }
        return null;
    }
}
