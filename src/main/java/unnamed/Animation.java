/*
 * Sprite data read by GameCanvas.loadAction from an .an resource. A frame (FrameData) is a list
 * of pieces: pieceImages[i] picks the image, pieceTransforms[i] its transform and offsetX/offsetY its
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
            Image img = images[f.pieceImages[i]];
            if (flip) {
                ImageDrawer.drawImageTransformed(g, img, x + width - f.offsetX[i] - img.getWidth(), y + f.offsetY[i],
                        ImageDrawer.mapTransform(f.pieceTransforms[i]));
            } else {
                ImageDrawer.drawImageTransformed(g, img, x + f.offsetX[i], y + f.offsetY[i], f.pieceTransforms[i]);
            }
        }
    }

    void release() {
        images = null;
        frames = null;
        actions = null;
    }
}
