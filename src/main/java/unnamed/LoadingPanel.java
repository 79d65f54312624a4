/*
 * Base for an animated object. It holds the sprite Animation, the current action, the frame and
 * tick counters, and a position. loadSprite fills sprite and copies its size, setAction restarts
 * an action, and draw places the current frame so that (posX, posY) is its bottom centre.
 * Subclasses such as Fighter advance frame and frameTicks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class LoadingPanel {
    Animation sprite;
    int spriteId;
    String label;
    int hitX;
    int hitY;
    int hitWidth;
    int zOrder;
    byte frame;
    byte action;
    int width = 0;

    int height;
    int posX;
    int posY;
    int frameTicks;
    int hitHeight;
    boolean actionDone;
    int ticksPerFrame;

    public LoadingPanel(int sprId) {
        ticksPerFrame = 2;

        spriteId = sprId;
    }

    /**
     * Both lists are comma-separated strings that are passed on as arrays; a null paletteList
     * passes null. imageList is split directly, so it must not be null.
     */
    void loadSprite(String animName, String imageList, String paletteList) {
        String[] images = ImageDrawer.splitString(imageList, ',');
        if (images == null) {
            images = new String[1];
            images[0] = imageList;
        }
        if (paletteList == null) {
            sprite = GameCanvas.loadAction(animName, images, null);
        } else {
            String[] palettes = ImageDrawer.splitString(paletteList, ',');
            if (palettes == null) {
                palettes = new String[1];
                palettes[0] = paletteList;
            }
            sprite = GameCanvas.loadAction(animName, images, palettes);
        }
        // width and height copy the sprite's size at load time.
        width = sprite.width;
        height = sprite.height;
    }

    /**
     * Restarts from frame 0 with a fresh tick count and clears actionDone.
     */
    void setAction(int index) {
        action = ((byte) index);
        frame = 0;
        frameTicks = 0;
        actionDone = false;
    }

    void release() {
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }

        action = 0;
        frame = 0;
        frameTicks = 0;
    }

    void drawFrame(Graphics g, int x, int y) {
        try {
            // The action's frameIds maps the current frame to the frame index the Animation draws.
            short actionIndex = sprite.actions[action].frameIds[frame];

            sprite.drawFrame(g, actionIndex, x, y, false);
        } catch (Exception e) {
            // Any failure, such as an out-of-range action or frame, is logged with spriteId,
            // action and frame, and nothing is drawn.
            e.printStackTrace();
            System.out.println(new StringBuffer().append("sprID=").append(spriteId).toString());
            System.out.println(new StringBuffer().append("currentAction=").append(action).toString());
            System.out.println(new StringBuffer().append("currentFrame=").append(frame).toString());
        }
    }

    void draw(Graphics g) {
        try {
            // Example: a 40×60 sprite at posX 100, posY 200 is drawn at (80, 140).
            drawFrame(g, posX - (sprite.width >> 1), posY - sprite.height);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(spriteId);
            System.out.println(action);
            System.out.println(frame);
        }
    }
}
