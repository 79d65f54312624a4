/*
 * One piece of PanelDrawer's markup: kind 0 colours length characters from start, kind 1 breaks
 * the line at start.
 */
package unnamed;

public class TextSegment {
    private int color;
    private int start;
    private int length;
    private int kind;

    public TextSegment(int color, int start, int length, int kind) {
        this.color = color;
        this.start = start;
        this.length = length;
        this.kind = kind;
    }

    public int color() {
        return color;
    }

    public int start() {
        return start;
    }

    public int length() {
        return length;
    }

    public int kind() {
        return kind;
    }
}
