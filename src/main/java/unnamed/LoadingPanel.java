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
     * Both config strings are comma-separated lists that are passed on as arrays; a null mapConfig
     * passes null. fontConfig is split directly, so it must not be null.
     */
    void loadSprite(String fontFile, String fontConfig, String mapConfig) {
        String[] aConfig = ImageDrawer.splitString(fontConfig, ',');
        if (aConfig == null) {
            aConfig = new String[1];
            aConfig[0] = fontConfig;
        }
        if (mapConfig == null) {
            sprite = GameCanvas.loadAction(fontFile, aConfig, null);
        } else {
            String[] bConfig = ImageDrawer.splitString(mapConfig, ',');
            if (bConfig == null) {
                bConfig = new String[1];
                bConfig[0] = mapConfig;
            }
            sprite = GameCanvas.loadAction(fontFile, aConfig, bConfig);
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
