/*
 * Renders one block of marked-up text with the small font inside a box. setText clears the old
 * state, strips the markup into plain text plus a list of segments, and stores the default colour.
 * drawText then walks the text one character at a time: it takes each character's colour from the
 * colour segments, starts new lines at break segments, and wraps when the next character would
 * pass the box width. All state is static, so only one text block is held at a time.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class PanelDrawer {
    static Vector segments;
    public static int lineCount;
    static String text;
    static int textColor = 16777215;

    static boolean colorApplied;

    static int lineSpacing = 1;

    static {
        segments = new Vector();

        lineCount = 0;

        colorApplied = false;
    }

    public static void setText(String string, int fontColor) {
        // Clearing first matters because parseMarkup appends to segments rather than replacing
        // them.
        clear();
        parseMarkup(string);
        textColor = fontColor;
    }

    public static void clear() {
        segments.removeAllElements();
        text = "";
    }

    /**
     * 去掉文本中的标记：&lt;break/&gt; 记为换行，成对的颜色标记（单引号内为十六进制颜色）记为着色区段。
     */
    static void parseMarkup(String string) {
        int tagStart = 0;
        int tagEnd = 0;
        int i = 0;
        int j = 0;

        // Tags are removed as they are found, so each recorded position indexes the text with
        // earlier tags already gone, which matches the final text. Example: ab<c='FF0000'>cd</c>e
        // becomes abcde with a colour segment that starts at 2 and has length 2.
        while (string.indexOf('<') >= 0) {
            tagStart = string.indexOf('<');
            tagEnd = string.indexOf('>');

            if (string.substring(tagStart, tagEnd + 1).toLowerCase().equals("<break/>")) {
                string = removeTag(string, string.substring(tagStart, tagEnd + 1));
                // A break records only a position: the character now at tagStart begins a new line
                // in drawText.
                TextSegment segment = new TextSegment(0, tagStart, 0, 1);

                segments.addElement(segment);
            } else {
                // The hex colour runs from just after the first quote to two characters before the
                // tag's end, which drops the closing quote and the '>'.
                int colorIndex = Integer.valueOf(
                        string.substring(tagStart, tagEnd + 1).substring(
                                string.substring(tagStart, tagEnd + 1).indexOf('\'') + 1,
                                string.substring(tagStart, tagEnd + 1).length() - 2),
                        16).intValue();

                TextSegment segment;

                string = removeTag(string, string.substring(tagStart, tagEnd + 1));

                // The next tag after the opening one is taken as its closing tag, and its position
                // ends the coloured run.
                i = string.indexOf('<');

                j = string.indexOf('>');
                string = removeTag(string, string.substring(i,
                        j + 1));

                segment = new TextSegment(colorIndex, tagStart,
                        i - tagStart, 0);

                segments.addElement(segment);
            }
        }

        System.out.println(string);

        text = new String(string);

        // lineCount is the length of the array GameCanvas.getArgument returns for the stripped
        // text and 200.
        lineCount = GameCanvas.wrapText(text, 200).length;
    }

    /**
     * Removes only the first occurrence of tag. The tag must occur in original, since an index of
     * -1 would make substring throw.
     */
    static java.lang.String removeTag(java.lang.String original, java.lang.String tag) {
        int index = original.indexOf(tag);
        original = new StringBuffer().append(original.substring(0, index)).append(original.substring(index + tag.length())).toString();
        return original;
    }

    public static void drawText(Graphics g, int x, int y, int w, int h) {
        int previousX = 0;
        int lineIndex = 0;

        // The clip is 5 pixels wider than the wrap width w and stays set afterwards.
        g.setClip(x, y, w + 5, h);

        for (int i = 0; i < text.length(); i++) {
            if ((segments == null) || (segments.size() <= 0)) {
                g.setColor(textColor);
            } else {
                // The first colour segment covering i wins; otherwise textColor is used. A break
                // segment starting at i resets x and advances the line before the character is
                // drawn.
                colorApplied = false;
                for (int j = 0; j < segments.size(); j++) {
                    TextSegment segment = (TextSegment) segments.elementAt(j);

                    if (segment.kind() == 0) {
                        if ((i < segment.start()) || (i >= segment.start() + segment.length())) {
                            continue;
                        } else {
                            g.setColor(segment.color());

                            colorApplied = true;
                            break;
                        }
                    } else if (i == segment.start()) {
                        previousX = 0;
                        lineIndex++;
                    }
                }

                if (!colorApplied) {
                    g.setColor(textColor);
                }
            }

            // Anchor 20 is TOP | LEFT. Lines sit the small font's height plus lineSpacing apart.
            g.drawChar(text.charAt(i), x + previousX, y + lineIndex
                    * (GameCanvas.smallFont.getHeight() + lineSpacing), 20);

            previousX += GameCanvas.smallFont.charWidth(text.charAt(i));

            // Wraps when the next character would not fit within w. After the last character the
            // test uses the width of one CJK character, so lineIndex may advance once more even
            // though nothing else is drawn.
            if (i < text.length() - 1) {
                if (previousX > w - GameCanvas.smallFont.charWidth(text.charAt(i + 1))) {
                    previousX = 0;
                    lineIndex++;
                }
            } else if (previousX > w - GameCanvas.smallFont.stringWidth("国")) {
                previousX = 0;
                lineIndex++;
            }
        }
    }
}
