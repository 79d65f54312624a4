/*
 * Shows text wrapped into lines inside a fixed box and scrolls it upward by moving offset when the
 * lines are taller than the box. The constructor or a setter wraps the text and decides whether to
 * scroll. play moves offset once per call and loops it. drawLines paints only the lines that fall
 * in the box at the current offset.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollText {
    public String text; // 滚动文本
    private int width; // 文本框宽
    private int height; //文本框高
    public int offset; // 行距离上边框的距离
    int lineHeight;
    public int scrollSpeed;
    Font font; // 字体
    public String[] lines; // 保存输出文本

    boolean scrolling;

    /**
     * 创建滚动文本显示，行高是一定的
     *
     * @param text
     * @param width
     * @param height
     * @param lineHeight
     * @param scrollSpeed
     * @param font
     */
    public ScrollText(String text, int width, int height, int lineHeight, int scrollSpeed, Font font) {
        // With null text the method returns before any field is set, so lines stays null.
        if (text == null) return;
        this.text = text;
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
        this.scrollSpeed = scrollSpeed;
        this.font = font;
        // 根据width分割字符串。
        this.lines = GameCanvas.wrapText(text, this.width-5);
        this.offset = 0;
        // 文本超出显示区域高度时才滚动
        scrolling = false;
        // Scrolling turns on only when the lines' total height exceeds the box; the first line
        // then starts one line height down.
        if (this.lineHeight * this.lines.length > height) {
            scrolling = true;
            this.offset = this.lineHeight; //设置为行高
        } else {
            this.offset = 0;
        }

    }

    /**
     * 更新文本，文本改变时重置滚动位置
     *
     * @param text
     * @param width
     * @param height
     * @param lineHeight
     * @param float_height
     * @param font
     */
    public void setText(String text, int width, int height, int lineHeight, int float_height, Font font) {
        if (text == null) return;
        int offsetAdjust = 0;
        //判断文本是否改变
        if (!text.equals(this.text)) offsetAdjust = 1;
        this.text = text;
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
        // The speed is set to 1 whatever the arguments; setTextAndSpeed takes the speed as a
        // parameter instead.
        this.scrollSpeed = 1;
        this.font = font;
        this.lines = GameCanvas.wrapText(text, this.width - 5);
        if (offsetAdjust == 1) {
            if (this.lineHeight * lines.length > height) {
                this.offset = height;
            } else {
                this.offset = 0;
            }
        }
        this.scrolling = false;
        if (this.lineHeight * lines.length > height)
            this.scrolling = true;
    }

    /**
     * 更新滚动字幕文本和速度
     *
     * @param text
     * @param width
     * @param height
     * @param lineHeight
     * @param scrollSpeed
     * @param font
     * @param float_height
     */
    public void setTextAndSpeed(String text, int width, int height, int lineHeight, int scrollSpeed, Font font, boolean float_height) {
        if (text == null) return;
        int offsetAdjust = 0;
        if (!text.equals(this.text)) offsetAdjust = 1;
        this.text = text;
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
        this.scrollSpeed = scrollSpeed;
        this.font = font;

        this.lines = GameCanvas.wrapText(text, this.width - 5);

        if (offsetAdjust == 1) {
            if (this.lineHeight * lines.length > height) {
                this.offset = height;
            } else {
                this.offset = 0;
            }
        }
        //行数量足够
        this.scrolling = this.lineHeight * this.lines.length > this.height;

    }

    /**
     * 播放滚动文本，刷新offset
     */
    public void play() {
        if (scrolling) {
            // Once the whole block is above the top, offset returns to height. With lineHeight 20,
            // five lines and height 60, offset runs down to -100 and then restarts at 60.
            this.offset -= scrollSpeed;
            if (this.offset <= -this.lineHeight * this.lines.length) {
                offset = height;
            }
        }
    }

    /**
     * 开启滚动
     */
    public void startScrolling() {
        scrolling = true;
    }

    /**
     * 绘制多行文本区域
     * @param g
     * @param x
     * @param y
     * @param frontColor 前景色
     * @param backColor 背景色
     * @param alignLeft 是否左对齐，否则居中
     */
    public void drawLines(Graphics g, int x, int y, int frontColor, int backColor, boolean alignLeft) {
        // The clip reaches 5 pixels left of x, is 20 pixels wider than width, and stays set after
        // the method returns.
        g.setClip(x - 5, y, this.width + 20, this.height);
        g.setFont(this.font);
        // Skips lines entirely above the box and stops one line past the bottom, capped at the
        // last line. With lineHeight 20, height 60 and offset -45, firstLine is 2 and lastLine is
        // 105 / 20 + 1 = 6 before the cap.
        int firstLine = -offset / lineHeight; //首个可见行
        if (firstLine < 0) firstLine = 0;
        int lastLine = (height - offset) / lineHeight + 1;
        if (lastLine > lines.length - 1) lastLine = lines.length - 1;

        for (int i = firstLine; i <= lastLine; i++) {
            // 左对齐或居中输出
            if (alignLeft) {
                ImageDrawer.drawOutlinedStringDefault(g, lines[i], x, y + i * lineHeight + offset, frontColor, backColor);
            } else {
                ImageDrawer.drawOutlinedStringDefault(g, lines[i], x + (width - this.font.stringWidth(lines[i])) / 2, y + i * lineHeight + offset, frontColor, backColor);
            }
        }
    }
}
