/*
 * Lays out, paints and navigates a grid of text labels, optionally with an icon strip, for a MIDP
 * game screen. A constructor or reset stores the labels and calls layout, which sizes cells from
 * the widest label and counts rows; it then selects the first cell and makes this menu the one
 * static focused menu. The paint methods draw visibleRows rows starting at topRow and highlight
 * selectedIndex. The key handlers move selectedIndex and topRow together, then report each change
 * to GameMidlet.gameScreen through notifySelect. Selection is a linear index, row times columns
 * plus column, and painting and navigation both use it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m.GameMidlet;

public class Menu {
    /**
     * Labels in row-major order. Null is allowed and makes every paint method skip text. Assigning
     * a new array here does not re-run layout, so cellWidth and rowCount keep their old values.
     */
    public String[] items;
    /**
     * Sprite sheet cut into iconCols by iconRows equal frames. When it is set, iconCols must be
     * nonzero because every paint method divides by it, and paintAll also needs iconIndex.
     */
    public Image icon;
    /**
     * Item count used by navigation. Layout sets it to the passed label count, or to 6 in
     * horizontal mode.
     */
    public int itemCount;
    /**
     * Top-left pixel of the first visible cell; centerHorizontally and centerVertically overwrite
     * these.
     */
    public int originX;
    public int originY;
    /**
     * Number of rows painted at once, counted from topRow.
     */
    public int visibleRows;
    /**
     * Cells per row. Layout divides by it, so it must be nonzero.
     */
    public int columns;
    /**
     * Cell size in pixels, set by layout; the constructors then raise the width to the caller's
     * minimum.
     */
    public int cellWidth;
    public int cellHeight;
    public int[] marks = null;
    /**
     * Passed unchanged, together with labelOutlineColor, to ImageDrawer.drawOutlinedStringDefault by
     * paintAll.
     */
    int labelColor = -1;
    int labelOutlineColor = 0;
    /**
     * Linear cursor index, row * columns + column. It is -1 until resetCursor runs, and both
     * constructors call resetCursor.
     */
    int selectedIndex = -1;
    /**
     * First row painted. The navigation methods change it alongside selectedIndex.
     */
    public int topRow;
    /**
     * Total rows: the item count divided by columns and rounded up. Scrolling uses it as a bound.
     */
    int rowCount;
    /**
     * Frame grid of the icon sheet, in columns and rows.
     */
    int iconCols;
    int iconRows;
    int[][] cellGrid = new int[5][2];
    public boolean enabled = true;
    /**
     * When false, the key handlers do nothing, and the text highlight colour and paintAll's
     * selection frame are not drawn.
     */
    public boolean interactive = true;
    /**
     * Once any label is measured wider than cellWidth, the three text paint methods set this and
     * never clear it. From then on every cell gets left-aligned text clipped to the cell.
     */
    public boolean scrollingText;
    /**
     * When set, moving past an edge keeps the selection or steps it back. When clear, the cursor
     * jumps to the opposite side of the grid.
     */
    boolean wrapAround;
    /**
     * Makes paintAll draw one centred arrow below the grid, except when GameCanvas.screen is 11.
     */
    boolean showScrollArrows;
    /**
     * Options read by paintAll. transparent skips the cell fill, and showSlotBackground paints
     * behind the icon strip; both also drop the 5 pixel row gap. showFrame paints a box around the
     * grid and showBackdrop one over the whole screen.
     */
    boolean transparent;
    boolean showFrame;
    boolean showBackdrop;
    boolean showSlotBackground;
    /**
     * Six-position mode: layout fixes itemCount at 6, and up or down cycle topRow and
     * selectedIndex together through 0 to 5.
     */
    boolean horizontal;
    /**
     * Frame number for each icon cell, by linear index. A negative value leaves the slot empty.
     */
    byte[] iconIndex;
    /**
     * Set by reset. It makes layout ignore the label widths, so cellWidth ends up as the larger of
     * 2 and the minimum width.
     */
    boolean fitWidth = false;
    int padding = 0;
    /**
     * Horizontal pixel offset of the selected overflowing label. Each paint advances it by one;
     * the constructors, reset and moveLeftRight set it back to 0.
     */
    int textScrollX = 0;
    /**
     * Must be true for the selected cell to get the highlight colour in paintNormal, paintInverted
     * and paintCompact.
     */
    boolean focusActive = false;
    /**
     * Whether the last label measured by a text paint method was wider than cellWidth; only that
     * case scrolls.
     */
    public boolean textOverflows = false;
    /**
     * Extra pixels between rows in paintNormal and paintInverted. reset overrides the default of
     * 2.
     */
    int rowSpacing = 2;

    /**
     * Labels must be stored before layout, because layout measures them. Example: labels 30 and 44
     * pixels wide give cellWidth 46, and minWidth 60 then raises it to 60.
     */
    public Menu(String title, String[] labels, int x, int y, int rows, int cols, int minWidth) {
        this.textScrollX = 0;
        this.items = labels;
        layout(labels == null ? 0 : labels.length, x, y, rows, cols);
        if (this.cellWidth < minWidth) {
            this.cellWidth = minWidth;
        }
        resetCursor();
        focus();
    }

    /**
     * Reuses this menu with new labels. Unlike the constructor, it sets fitWidth first and takes a
     * row spacing; fitWidth then stays true.
     */
    public void reset(String title, String[] labels, int x, int y, int rows, int cols, int minWidth, int rowSpace) {
        this.textScrollX = 0;
        this.fitWidth = true;
        this.rowSpacing = rowSpace;
        this.items = labels;
        layout(labels == null ? 0 : labels.length, x, y, rows, cols);
        if (this.cellWidth < minWidth) {
            this.cellWidth = minWidth;
        }
        resetCursor();
        focus();
    }

    /**
     * Measures every label with GameCanvas.smallFont, adds 2 pixels to the width and to the font
     * height, and counts rows by rounding up.
     */
    private void layout(int itemCount, int x, int y, int rows, int cols) {
        this.originX = x;
        this.originY = y;
        this.visibleRows = rows;
        this.columns = cols;
        this.cellWidth= 0;
        if (this.items != null) {
            for (int index = 0; index < this.items.length; index++) {
                if (GameCanvas.smallFont.stringWidth(this.items[index]) > this.cellWidth) {
                    this.cellWidth = GameCanvas.smallFont.stringWidth(this.items[index]);
                }
            }
            if (this.fitWidth) {
                this.cellWidth = 0;
            }
        }
        // The 2 pixels are added after the fitWidth reset, so a fitted width starts at 2.
        this.cellWidth += 2;
        this.cellHeight = GameCanvas.fontHeight + 2;
        // Horizontal mode fixes itemCount at 6, matching the six positions the key handlers cycle
        // through. rowCount still uses the passed count.
        if (this.horizontal) {
            this.itemCount = 6;
        } else {
            this.itemCount = itemCount;
        }
        // row count is taken from the passed item count, not the stored one
        this.rowCount = itemCount / this.columns;
        // Rounds up. Example: 7 labels in 3 columns give 7 / 3 = 2; since 2 * 3 < 7, rowCount
        // becomes 3.
        if (this.rowCount * this.columns < itemCount) {
            this.rowCount++;
        }
    }

    /**
     * Puts the cursor on the first cell with the first row at the top. Both constructors call it
     * after layout.
     */
    public void resetCursor() {
        this.topRow = 0;
        this.selectedIndex = 0;
    }

    /**
     * Single exit for menu events. handleKeys passes action 0 when an action key is held, and
     * every key handler passes 1 after each direction key; the index always comes from
     * getSelectedIndex.
     */
    public final void notifySelect(int action, int index) {
        GameMidlet.gameScreen.onMenuAction(this, action, index);
    }

    /**
     * Makes this the only focused menu, since focused is static. paintAll draws the selection
     * frame and selected fill only for the focused menu.
     */
    public void focus() {
        focused = this;
    }

    /**
     * Shared by all menus. Constructors and reset assign it, so the most recently set-up menu
     * takes focus.
     */
    static Menu focused;

    public boolean isFocused() {
        return focused == this;
    }

    /**
     * Centres the grid inside GameCanvas's box. Example: boxWidth 200 and two columns of 50-pixel
     * cells give originX = panelX + 50.
     */
    public void centerHorizontally() {
        this.originX = GameCanvas.panelX + ((GameCanvas.boxWidth - getTotalWidth()) / 2);
    }

    /**
     * getTotalHeight counts cells only, not rowSpacing or paintAll's gap.
     */
    public void centerVertically() {
        this.originY = GameCanvas.panelY + ((GameCanvas.boxHeight - getTotalHeight()) / 2);
    }

    public int getTotalWidth() {
        return this.cellWidth * this.columns;
    }

    public int getTotalHeight() {
        return this.cellHeight * this.visibleRows;
    }

    /**
     * Draws the visible labels in GameCanvas.whiteColor and the selected one in colorYellow, cell
     * by cell from topRow. Measuring overflow and advancing textScrollX happen here as side
     * effects, so every call both paints and moves the scroll.
     */
    public void paintNormal(Graphics g) {
        for (int row = this.topRow; row < this.topRow + this.visibleRows; row++) {
            for (int col = 0; col < this.columns; col++) {
                int x = this.originX + (this.cellWidth * col);
                // Rows are cellHeight + rowSpacing apart, counted from topRow, so the first
                // visible row sits at originY.
                int y = this.originY + ((this.cellHeight + this.rowSpacing) * (row - this.topRow));
                int index = (row * this.columns) + col;
                if (this.items != null) {
                    // With an icon sheet, text shifts right by one frame width plus 5 pixels.
                    int iconOffset = 0;
                    if (this.icon != null) {
                        iconOffset += (this.icon.getWidth() / this.iconCols) + 5;
                    }
                    // Cells past the last label in a partly filled row draw nothing.
                    if (index < this.items.length) {
                        g.setColor(GameCanvas.whiteColor);
                        if (this.interactive && this.selectedIndex == index && this.focusActive) {
                            g.setColor(GameCanvas.colorYellow);
                        }
                        // Measured for each label on every paint. One overflowing label turns
                        // scrollingText on for the whole menu.
                        if (GameCanvas.smallFont.stringWidth(this.items[index]) > this.cellWidth) {
                            this.textOverflows = true;
                            this.scrollingText = true;
                        } else {
                            this.textOverflows = false;
                        }
                        // Scrolling mode left-aligns text 5 pixels into the cell, clipped to one
                        // cell's size.
                        if (this.scrollingText) {
                            g.setClip(x + iconOffset + 5, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), this.cellWidth, this.cellHeight);
                            // Only the selected, focused, overflowing label moves. It is drawn
                            // textScrollX pixels to the left; once the offset passes the label's
                            // own width it jumps to minus that width, so the text re-enters from
                            // the right. Example: a 60-pixel label scrolls from 0 to 61, then
                            // restarts at -60.
                            if (this.interactive && this.selectedIndex == index && this.focusActive && this.textOverflows) {
                                g.drawString(this.items[index], ((x + iconOffset) + 5) - this.textScrollX, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), 0);
                                this.textScrollX++;
                                if (this.textScrollX > GameCanvas.smallFont.stringWidth(this.items[index])) {
                                    this.textScrollX = -GameCanvas.smallFont.stringWidth(this.items[index]);
                                }
                            } else {
                                g.drawString(this.items[index], x + iconOffset + 5, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), 0);
                            }
                        } else {
                            // Otherwise the label is centred, shifted one pixel left, and centred
                            // vertically in cellHeight. Example: cellWidth 52 and a 40-pixel label
                            // give an offset of (12 >> 1) - 1 = 5. The clip is left on the last
                            // cell drawn, so a caller must reset it before drawing elsewhere.
                            g.setClip((x + iconOffset) + ((this.cellWidth - GameCanvas.smallFont.stringWidth(this.items[index])) >> 1) + -1, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), this.cellWidth, this.cellHeight);
                            g.drawString(this.items[index], (x + iconOffset) + ((this.cellWidth - GameCanvas.smallFont.stringWidth(this.items[index])) >> 1) + -1, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same layout, measuring and scrolling as paintNormal, but labels use colour value -1 and the
     * selected one GameCanvas.colorRed.
     */
    public void paintInverted(Graphics g) {
        for (int row = this.topRow; row < this.topRow + this.visibleRows; row++) {
            for (int col = 0; col < this.columns; col++) {
                int x = this.originX + (this.cellWidth * col);
                int y = this.originY + ((this.cellHeight + this.rowSpacing) * (row - this.topRow));
                int index = (row * this.columns) + col;
                if (this.items != null) {
                    int iconOffset = 0;
                    if (this.icon != null) {
                        iconOffset += (this.icon.getWidth() / this.iconCols) + 5;
                    }
                    if (index < this.items.length) {
                        g.setColor(-1);
                        if (this.interactive && this.selectedIndex == index && this.focusActive) {
                            g.setColor(GameCanvas.colorRed);
                        }
                        if (GameCanvas.smallFont.stringWidth(this.items[index]) > this.cellWidth) {
                            this.textOverflows = true;
                            this.scrollingText = true;
                        } else {
                            this.textOverflows = false;
                        }
                        if (this.scrollingText) {
                            g.setClip(x + iconOffset + 5, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), this.cellWidth, this.cellHeight);
                            if (this.interactive && this.selectedIndex == index && this.focusActive && this.textOverflows) {
                                g.drawString(this.items[index], ((x + iconOffset) + 5) - this.textScrollX, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), 0);
                                this.textScrollX++;
                                if (this.textScrollX > GameCanvas.smallFont.stringWidth(this.items[index])) {
                                    this.textScrollX = -GameCanvas.smallFont.stringWidth(this.items[index]);
                                }
                            } else {
                                g.drawString(this.items[index], x + iconOffset + 5, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), 0);
                            }
                        } else {
                            g.setClip((x + iconOffset) + ((this.cellWidth - GameCanvas.smallFont.stringWidth(this.items[index])) >> 1) + -1, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), this.cellWidth, this.cellHeight);
                            g.drawString(this.items[index], (x + iconOffset) + ((this.cellWidth - GameCanvas.smallFont.stringWidth(this.items[index])) >> 1) + -1, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same as paintNormal, except rows are a fixed 7 pixels apart instead of rowSpacing, and
     * unselected labels use colour value -1.
     */
    public void paintCompact(Graphics g) {
        for (int row = this.topRow; row < this.topRow + this.visibleRows; row++) {
            for (int col = 0; col < this.columns; col++) {
                int x = this.originX + (this.cellWidth * col);
                int y = this.originY + ((this.cellHeight + 7) * (row - this.topRow));
                int index = (row * this.columns) + col;
                if (this.items != null) {
                    int iconOffset = 0;
                    if (this.icon != null) {
                        iconOffset += (this.icon.getWidth() / this.iconCols) + 5;
                    }
                    if (index < this.items.length) {
                        g.setColor(-1);
                        if (this.interactive && this.selectedIndex == index && this.focusActive) {
                            g.setColor(GameCanvas.colorYellow);
                        }
                        if (GameCanvas.smallFont.stringWidth(this.items[index]) > this.cellWidth) {
                            this.textOverflows = true;
                            this.scrollingText = true;
                        } else {
                            this.textOverflows = false;
                        }
                        if (this.scrollingText) {
                            g.setClip(x + iconOffset + 5, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), this.cellWidth, this.cellHeight);
                            if (this.interactive && this.selectedIndex == index && this.focusActive && this.textOverflows) {
                                g.drawString(this.items[index], ((x + iconOffset) + 5) - this.textScrollX, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), 0);
                                this.textScrollX++;
                                if (this.textScrollX > GameCanvas.smallFont.stringWidth(this.items[index])) {
                                    this.textScrollX = -GameCanvas.smallFont.stringWidth(this.items[index]);
                                }
                            } else {
                                g.drawString(this.items[index], x + iconOffset + 5, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), 0);
                            }
                        } else {
                            g.setClip((x + iconOffset) + ((this.cellWidth - GameCanvas.smallFont.stringWidth(this.items[index])) >> 1) + -1, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), this.cellWidth, this.cellHeight);
                            g.drawString(this.items[index], (x + iconOffset) + ((this.cellWidth - GameCanvas.smallFont.stringWidth(this.items[index])) >> 1) + -1, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Full painter: optional backdrop and frame, icon strip, filled cells, outlined labels and
     * scroll arrows, all in one pass over the visible cells. It uses its own 5 pixel row gap, not
     * rowSpacing, and never advances textScrollX.
     */
    public void paintAll(Graphics g) {
        int gap = 5;
        // Gap 0 makes the cells touch vertically.
        if (this.transparent || this.showSlotBackground) {
            gap = 0;
        }
        if (this.showBackdrop) {
            // The backdrop is a fixed 238 by 318 rectangle at (1, 1), drawn through
            // GameCanvas.drawBox.
            GameCanvas.drawBox(g, 1, 1, 238, 318, true);
        }
        if (this.showFrame) {
            // The frame is 40 pixels larger than the grid plus 8 more. Example: 3 rows of 16-pixel
            // cells with gap 5 give (21 * 3) - 5 + 40 = 98, then 106. Left is originX - 24 unless
            // originX - 20 is negative, in which case it is 0. Top is originY - 24 unless originY
            // - 17 is negative. A width over 240 or a height over 320 is capped at that value.
            int margin = 40;
            int frameWidth = (this.cellWidth * this.columns) + margin;
            int frameHeight = ((this.cellHeight + gap) * this.visibleRows) - gap + margin;
            GameCanvas.drawBox(g, this.originX - margin / 2 < 0 ? 0 : this.originX - margin / 2 - 4,
                    this.originY - margin / 2 + 3 < 0 ? 0 : this.originY - margin / 2 - 4,
                    frameWidth > 240 ? 240 : frameWidth + 8, frameHeight > 320 ? 320 : frameHeight + 8, true);
        }
        for (int row = this.topRow; row < this.topRow + this.visibleRows; row++) {
            for (int col = 0; col < this.columns; col++) {
                int x = this.originX + (this.cellWidth * col);
                int y = this.originY + ((this.cellHeight + gap) * (row - this.topRow));
                int index = (row * this.columns) + col;
                // This branch needs iconIndex to be set whenever icon is, and it covers only
                // indexes inside iconIndex.
                if (this.icon != null && index < this.iconIndex.length) {
                    if (this.showSlotBackground) {
                        // Painted once per icon cell. It spans cellWidth * (iconIndex.length + 1)
                        // + 6 pixels, starting at originX - cellWidth * iconIndex.length.
                        GameCanvas.drawBox(g, this.originX - (this.cellWidth * this.iconIndex.length), y - 6, (this.cellWidth * (this.iconIndex.length + 1)) + 6, this.cellHeight + 6, true);
                    }
                    if (this.selectedIndex == index && isFocused()) {
                        GameCanvas.drawBox(g, x - 3, y - 3, this.cellWidth, this.cellHeight, true);
                        System.out.println("iss");
                    }
                    // Frame n is cut from column n % iconCols and row n / iconCols of the sheet.
                    // Example: a 64-pixel-wide sheet with iconCols 4 has 16-pixel frames, so frame
                    // 6 comes from x 32 in frame row 1.
                    if (this.iconIndex[index] >= 0) {
                        ImageDrawer.drawTransformedRegion(g, this.icon, (this.iconIndex[index]%this.iconCols)*(this.icon.getWidth() / this.iconCols), (this.iconIndex[index]/this.iconCols)*(this.icon.getHeight() / this.iconRows), this.icon.getWidth() / this.iconCols, this.icon.getHeight() / this.iconRows, 0, x, y);
                    }
                }
                if (this.items != null) {
                    int iconOffset = 0;
                    // Colour 0 is set before the highlight; the fill branches below then replace
                    // it.
                    g.setColor(0);
                    if (this.icon != null) {
                        iconOffset += (this.icon.getWidth() / this.iconCols) + 5;
                    }
                    // Selection frame, extending 3 pixels beyond the cell on every side; drawn
                    // only for interactive, focused menus.
                    if (this.interactive && this.selectedIndex == index && focused == this) {
                        GameCanvas.drawBox(g, (x + iconOffset) - 3, y - 3, this.cellWidth + 6, this.cellHeight + 6, true);
                    }
                    if (index < this.items.length) {
                        // Opaque cells are filled with one colour for the focused menu's selected
                        // cell and another for all others.
                        if (!this.transparent) {
                            if (this.selectedIndex == index && focused == this) {
                                g.setClip(x + iconOffset, y, this.cellWidth, this.cellHeight);
                                g.setColor(13801521);
                                g.fillRect(x + iconOffset, y, this.cellWidth, this.cellHeight);
                            } else {
                                g.setClip(x + iconOffset, y, this.cellWidth, this.cellHeight);
                                g.setColor(13740129);
                                g.fillRect(x + iconOffset, y, this.cellWidth, this.cellHeight);
                            }
                        }
                        g.setFont(GameCanvas.smallFont);
                        // Text here never scrolls. scrollingText only chooses between left-aligned
                        // at 5 pixels and centred; the centred clip is widened by 2 pixels on each
                        // side to fit the outline.
                        if (this.scrollingText) {
                            g.setClip((x + iconOffset) + 5, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), this.cellWidth, this.cellHeight);
                            ImageDrawer.drawOutlinedStringDefault(g, this.items[index], (x + iconOffset) + 5, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), this.labelColor, this.labelOutlineColor);
                        } else {
                            g.setClip(((x + iconOffset) + -2) + ((this.cellWidth - GameCanvas.smallFont.stringWidth(this.items[index])) >> 1) + -1, (y + -2) + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), this.cellWidth + 4, this.cellHeight + 4);
                            ImageDrawer.drawOutlinedStringDefault(g, this.items[index], ((x + iconOffset) + ((this.cellWidth - GameCanvas.smallFont.stringWidth(this.items[index])) >> 1)) + -1, y + ((this.cellHeight - GameCanvas.smallFont.getHeight()) >> 1), this.labelColor, this.labelOutlineColor);
                        }
                        // Scroll hints are drawn inside the cell loop. An arrow with transform 1
                        // appears on the first visible row when topRow is above 0, and one with
                        // transform 0 below the last visible row when topRow + visibleRows is less
                        // than rowCount. Both bob 0 to 2 pixels with (tickCount / 2) % 3, and
                        // with several columns they repeat in each column.
                        if (this.topRow > 0 && row == this.topRow) {
                            ImageDrawer.drawTransformedRegion(g, GameCanvas.arrowDownImage, 0, 0, GameCanvas.arrowDownImage.getWidth(), GameCanvas.arrowDownImage.getHeight(), 1, ((x + iconOffset) + (this.cellWidth / 2)) - 9, (y + this.cellHeight) - (31 + ((GameCanvas.tickCount / 2) % 3)));
                        }
                        if (this.topRow + this.visibleRows < this.rowCount && row == (this.topRow + this.visibleRows) - 1) {
                            ImageDrawer.drawTransformedRegion(g, GameCanvas.arrowDownImage, 0, 0, GameCanvas.arrowDownImage.getWidth(), GameCanvas.arrowDownImage.getHeight(), 0, ((x + iconOffset) + (this.cellWidth / 2)) - 9, (y + this.cellHeight) + -1 + ((GameCanvas.tickCount / 2) % 3));
                        }
                    }
                }
            }
        }
        // When GameCanvas.screen is 11, the bottom arrow is skipped.
        if (GameCanvas.screen == 11) {
            if (this.showScrollArrows) {
            }
            return;
        }
        if (this.showScrollArrows) {
            // Centred on a 240-pixel-wide area just below getTotalHeight, with the same bob as the
            // per-cell arrows.
            ImageDrawer.drawTransformedRegion(g, GameCanvas.arrowDownImage, 0, 0, GameCanvas.arrowDownImage.getWidth(), GameCanvas.arrowDownImage.getHeight(), 0, (240 - GameCanvas.arrowDownImage.getWidth()) >> 1, (this.originY + getTotalHeight()) + -1 + ((GameCanvas.tickCount >> 1) % 3));
        }
    }

    /**
     * Clamps the reported index to 0 when there are no items or the cursor is at or past
     * itemCount. Example: itemCount 4 with selectedIndex 4 gives 0.
     */
    public int getSelectedIndex() {
        if (this.itemCount <= 0 || this.selectedIndex >= this.itemCount) {
            return 0;
        }
        return this.selectedIndex;
    }

    /**
     * Polls GameCanvas key state and may apply several keys in one call, in this order: action,
     * up, down, left, right. Every held direction reports action 1, even when the cursor did not
     * move.
     */
    public void handleKeys() {
        if (this.interactive) {
            // The action key reports action 0 with the current index, before any movement from
            // keys held in the same call.
            if (GameCanvas.isAnyActionHeld() && getSelectedIndex() >= 0) {
                notifySelect(0, getSelectedIndex());
            }
            if (GameCanvas.isUpHeld()) {
                // Horizontal mode: up steps topRow and selectedIndex back together, wrapping from
                // 0 to 5.
                if (this.horizontal) {
                    int next;
                    if (this.topRow <= 0) {
                        next = 5;
                    } else {
                        next = this.topRow - 1;
                        this.topRow = next;
                    }
                    this.topRow = next;
                    this.selectedIndex = next;
                } else if (this.rowCount > 1) {
                    // Scroll up first when the selected row is the top visible row, so the row
                    // above comes into view.
                    if (this.topRow > 0 && (this.selectedIndex / this.columns) - this.topRow <= 0) {
                        this.topRow--;
                    }
                    if (this.selectedIndex >= this.columns) {
                        this.selectedIndex -= this.columns;
                    } else if (!this.wrapAround) {
                        int column = this.selectedIndex % this.columns;
                        int lastColumn = (this.itemCount - 1) % this.columns;
                        if (column >= lastColumn) {
                            this.selectedIndex = this.itemCount - 1;
                        } else {
                            this.selectedIndex = ((this.itemCount - 1) + column) - lastColumn;
                        }
                        // The view then puts the last row at the bottom. Example: rowCount 3 and
                        // visibleRows 2 give topRow 1; if all rows fit, topRow is 0.
                        if (this.visibleRows > this.rowCount) {
                            this.topRow = 0;
                        } else {
                            this.topRow = this.rowCount - this.visibleRows;
                        }
                    }
                }
                notifySelect(1, getSelectedIndex());
            }
            if (GameCanvas.isDownHeld()) {
                // Horizontal mode: down steps forward, wrapping from 5 to 0.
                if (this.horizontal) {
                    int next;
                    if (this.topRow >= 5) {
                        next = 0;
                    } else {
                        next = this.topRow + 1;
                        this.topRow = next;
                    }
                    this.topRow = next;
                    this.selectedIndex = next;
                } else if (this.rowCount > 1) {
                    // Scroll down first when rows lie below the view and the selected row is the
                    // last visible one.
                    if (this.rowCount - this.topRow > this.visibleRows && (this.selectedIndex / this.columns) - this.topRow >= this.visibleRows - 1) {
                        this.topRow++;
                    }
                    this.selectedIndex += this.columns;
                    // Past the last item, without wrapAround the cursor returns to the same column
                    // in the first row and the view to the top; with wrapAround it steps back.
                    // Example: 8 items in 3 columns, moving down from 6 gives 9, and 9 % 3 = 0.
                    if (this.selectedIndex > this.itemCount - 1) {
                        if (!this.wrapAround) {
                            this.topRow = 0;
                            this.selectedIndex %= this.columns;
                        } else {
                            this.selectedIndex -= this.columns;
                        }
                    }
                }
                notifySelect(1, getSelectedIndex());
            }
            if (GameCanvas.isLeftHeld()) {
                if (!this.horizontal && this.columns > 1) {
                    if (this.selectedIndex == 0 && this.wrapAround) {
                    }
                    // Moving left from index 0 jumps to the last item and scrolls to the bottom,
                    // unless wrapAround is set.
                    if (this.selectedIndex >= 1) {
                        this.selectedIndex--;
                        // Landing in the last column means the cursor crossed into the previous
                        // row, for example from 3 to 2 with 3 columns. wrapAround undoes that
                        // step; otherwise the view scrolls up once the row is in the upper half of
                        // the view.
                        if (this.selectedIndex % this.columns == this.columns - 1) {
                            if (this.wrapAround) {
                                this.selectedIndex++;
                            } else if (this.rowCount > this.visibleRows && (this.selectedIndex / this.columns) - this.topRow <= this.visibleRows / 2 && this.topRow > 0) {
                                this.topRow--;
                            }
                        }
                    } else if (!this.wrapAround) {
                        this.selectedIndex = this.itemCount - 1;
                        if (this.rowCount > this.visibleRows) {
                            this.topRow = this.rowCount - this.visibleRows;
                        } else {
                            this.topRow = 0;
                        }
                    }
                }
                notifySelect(1, getSelectedIndex());
            }
            if (GameCanvas.isRightHeld()) {
                if (!this.horizontal && this.columns > 1) {
                    // Right mirrors left. A step that lands in column 0 is undone under
                    // wrapAround; otherwise that step into the next row scrolls the view down
                    // once the row reaches the lower half. From the last item, without
                    // wrapAround, the cursor returns to 0 and the view to the top.
                    if (this.selectedIndex < this.itemCount - 1) {
                        this.selectedIndex++;
                        if (this.wrapAround) {
                            if (this.selectedIndex % this.columns == 0) {
                                this.selectedIndex--;
                            }
                        } else if (this.selectedIndex % this.columns == 0 && this.rowCount - this.topRow > this.visibleRows && (this.selectedIndex / this.columns) - this.topRow >= this.visibleRows / 2) {
                            this.topRow++;
                        }
                    } else if (!this.wrapAround) {
                        this.selectedIndex = 0;
                        this.topRow = 0;
                    }
                }
                notifySelect(1, getSelectedIndex());
            }
        }
    }

    /**
     * Applies only handleKeys' up and down handling, with no action key and no left or right. It
     * also prints selectedIndex to the console.
     */
    public void moveUp() {
        System.out.println("asdsadsadsadsadsadsa" + this.selectedIndex);
        if (this.interactive) {
            if (GameCanvas.isUpHeld()) {
                if (this.horizontal) {
                    int next;
                    if (this.topRow <= 0) {
                        next = 5;
                    } else {
                        next = this.topRow - 1;
                        this.topRow = next;
                    }
                    this.topRow = next;
                    this.selectedIndex = next;
                } else if (this.rowCount > 1) {
                    if (this.topRow > 0 && (this.selectedIndex / this.columns) - this.topRow <= 0) {
                        this.topRow--;
                    }
                    if (this.selectedIndex >= this.columns) {
                        this.selectedIndex -= this.columns;
                    } else if (!this.wrapAround) {
                        int column = this.selectedIndex % this.columns;
                        int lastColumn = (this.itemCount - 1) % this.columns;
                        if (column >= lastColumn) {
                            this.selectedIndex = this.itemCount - 1;
                        } else {
                            this.selectedIndex = ((this.itemCount - 1) + column) - lastColumn;
                        }
                        if (this.visibleRows > this.rowCount) {
                            this.topRow = 0;
                        } else {
                            this.topRow = this.rowCount - this.visibleRows;
                        }
                    }
                }
                notifySelect(1, getSelectedIndex());
            }
            if (GameCanvas.isDownHeld()) {
                if (this.horizontal) {
                    int next;
                    if (this.topRow >= 5) {
                        next = 0;
                    } else {
                        next = this.topRow + 1;
                        this.topRow = next;
                    }
                    this.topRow = next;
                    this.selectedIndex = next;
                } else if (this.rowCount > 1) {
                    if (this.rowCount - this.topRow > this.visibleRows && (this.selectedIndex / this.columns) - this.topRow >= this.visibleRows - 1) {
                        this.topRow++;
                    }
                    this.selectedIndex += this.columns;
                    if (this.selectedIndex > this.itemCount - 1) {
                        if (!this.wrapAround) {
                            this.topRow = 0;
                            this.selectedIndex %= this.columns;
                        } else {
                            this.selectedIndex -= this.columns;
                        }
                    }
                }
                notifySelect(1, getSelectedIndex());
            }
        }
    }

    /**
     * Applies all four direction keys exactly as handleKeys does, but without the action key.
     */
    public void moveDown() {
        if (this.interactive) {
            if (GameCanvas.isUpHeld()) {
                if (this.horizontal) {
                    int next;
                    if (this.topRow <= 0) {
                        next = 5;
                    } else {
                        next = this.topRow - 1;
                        this.topRow = next;
                    }
                    this.topRow = next;
                    this.selectedIndex = next;
                } else if (this.rowCount > 1) {
                    if (this.topRow > 0 && (this.selectedIndex / this.columns) - this.topRow <= 0) {
                        this.topRow--;
                    }
                    if (this.selectedIndex >= this.columns) {
                        this.selectedIndex -= this.columns;
                    } else if (!this.wrapAround) {
                        int column = this.selectedIndex % this.columns;
                        int lastColumn = (this.itemCount - 1) % this.columns;
                        if (column >= lastColumn) {
                            this.selectedIndex = this.itemCount - 1;
                        } else {
                            this.selectedIndex = ((this.itemCount - 1) + column) - lastColumn;
                        }
                        if (this.visibleRows > this.rowCount) {
                            this.topRow = 0;
                        } else {
                            this.topRow = this.rowCount - this.visibleRows;
                        }
                    }
                }
                notifySelect(1, getSelectedIndex());
            }
            if (GameCanvas.isDownHeld()) {
                if (this.horizontal) {
                    int next;
                    if (this.topRow >= 5) {
                        next = 0;
                    } else {
                        next = this.topRow + 1;
                        this.topRow = next;
                    }
                    this.topRow = next;
                    this.selectedIndex = next;
                } else if (this.rowCount > 1) {
                    if (this.rowCount - this.topRow > this.visibleRows && (this.selectedIndex / this.columns) - this.topRow >= this.visibleRows - 1) {
                        this.topRow++;
                    }
                    this.selectedIndex += this.columns;
                    if (this.selectedIndex > this.itemCount - 1) {
                        if (!this.wrapAround) {
                            this.topRow = 0;
                            this.selectedIndex %= this.columns;
                        } else {
                            this.selectedIndex -= this.columns;
                        }
                    }
                }
                notifySelect(1, getSelectedIndex());
            }
            if (GameCanvas.isLeftHeld()) {
                if (!this.horizontal && this.columns > 1) {
                    if (this.selectedIndex == 0 && this.wrapAround) {
                    }
                    if (this.selectedIndex >= 1) {
                        this.selectedIndex--;
                        if (this.selectedIndex % this.columns == this.columns - 1) {
                            if (this.wrapAround) {
                                this.selectedIndex++;
                            } else if (this.rowCount > this.visibleRows && (this.selectedIndex / this.columns) - this.topRow <= this.visibleRows / 2 && this.topRow > 0) {
                                this.topRow--;
                            }
                        }
                    } else if (!this.wrapAround) {
                        this.selectedIndex = this.itemCount - 1;
                        if (this.rowCount > this.visibleRows) {
                            this.topRow = this.rowCount - this.visibleRows;
                        } else {
                            this.topRow = 0;
                        }
                    }
                }
                notifySelect(1, getSelectedIndex());
            }
            if (GameCanvas.isRightHeld()) {
                if (!this.horizontal && this.columns > 1) {
                    if (this.selectedIndex < this.itemCount - 1) {
                        this.selectedIndex++;
                        if (this.wrapAround) {
                            if (this.selectedIndex % this.columns == 0) {
                                this.selectedIndex--;
                            }
                        } else if (this.selectedIndex % this.columns == 0 && this.rowCount - this.topRow > this.visibleRows && (this.selectedIndex / this.columns) - this.topRow >= this.visibleRows / 2) {
                            this.topRow++;
                        }
                    } else if (!this.wrapAround) {
                        this.selectedIndex = 0;
                        this.topRow = 0;
                    }
                }
                notifySelect(1, getSelectedIndex());
            }
        }
    }

    /**
     * Restarts label scrolling, then applies grid movement for up and down only. The horizontal
     * flag is not checked here, so the six-position cycling is never used.
     */
    public void moveLeftRight() {
        this.textScrollX = 0;
        if (this.interactive) {
            if (GameCanvas.isUpHeld()) {
                if (this.rowCount > 1) {
                    if (this.topRow > 0 && (this.selectedIndex / this.columns) - this.topRow <= 0) {
                        this.topRow--;
                    }
                    if (this.selectedIndex >= this.columns) {
                        this.selectedIndex -= this.columns;
                    } else if (!this.wrapAround) {
                        int column = this.selectedIndex % this.columns;
                        int lastColumn = (this.itemCount - 1) % this.columns;
                        if (column >= lastColumn) {
                            this.selectedIndex = this.itemCount - 1;
                        } else {
                            this.selectedIndex = ((this.itemCount - 1) + column) - lastColumn;
                        }
                        if (this.visibleRows > this.rowCount) {
                            this.topRow = 0;
                        } else {
                            this.topRow = this.rowCount - this.visibleRows;
                        }
                    }
                }
                notifySelect(1, getSelectedIndex());
            }
            if (GameCanvas.isDownHeld()) {
                if (this.rowCount > 1) {
                    if (this.rowCount - this.topRow > this.visibleRows && (this.selectedIndex / this.columns) - this.topRow >= this.visibleRows - 1) {
                        this.topRow++;
                    }
                    this.selectedIndex += this.columns;
                    if (this.selectedIndex > this.itemCount - 1) {
                        if (!this.wrapAround) {
                            this.topRow = 0;
                            this.selectedIndex %= this.columns;
                        } else {
                            this.selectedIndex -= this.columns;
                        }
                    }
                }
                notifySelect(1, getSelectedIndex());
            }
        }
    }

    /**
     * Moves the cursor to the last row in its current column, or to the last item if that row is
     * shorter, and scrolls the last row into view. A single-row menu is left unchanged. Example:
     * with 8 items in 3 columns, selectedIndex 1 gives 7 and 0 gives 6.
     */
    public void clampSelection() {
        if (this.rowCount > 1) {
            int column = this.selectedIndex % this.columns;
            int lastColumn = (this.itemCount - 1) % this.columns;
            if (column >= lastColumn) {
                this.selectedIndex = this.itemCount - 1;
            } else {
                this.selectedIndex = ((this.itemCount - 1) + column) - lastColumn;
            }
            if (this.visibleRows > this.rowCount) {
                this.topRow = 0;
            } else {
                this.topRow = this.rowCount - this.visibleRows;
            }
        }
    }
}
