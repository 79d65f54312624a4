/*
 * Sprite data read by GameCanvas.loadAction from an .an resource. A frame (FrameData) is a list
 * of pieces: frameSprites[i] picks the image, frameTypes[i] its transform and offsetX/offsetY its
 * place from the frame's top left. An action (ActionData) lists the frames it plays in frameIds.
 * width and height are the sprite's size; drawFrame mirrors a frame inside that box when flip is
 * set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Animation {
    ActionData[] actions;
    FrameData[] frames;
    int actionCount;
    int width;
    int height;
    Image[] images;

    void drawFrame(Graphics g, int frameId, int x, int y, boolean flip) {
        FrameData f = frames[frameId];
        for (int i = 0; i < f.count; i++) {
            Image img = images[f.frameSprites[i]];
            if (flip) {
                ImageDrawer.drawImageTransformed(g, img, x + width - f.offsetX[i] - img.getWidth(), y + f.offsetY[i],
                        ImageDrawer.mapTransform(f.frameTypes[i]));
            } else {
                ImageDrawer.drawImageTransformed(g, img, x + f.offsetX[i], y + f.offsetY[i], f.frameTypes[i]);
            }
        }
    }

    void release() {
        images = null;
        frames = null;
        actions = null;
    }
}
