/*
 * Per-frame data for one sequence: type, sprite, delay and x/y offset arrays, all sized to count,
 * plus separate Rect objects for bounds, attack boxes and collision boxes, with ready starting
 * false.
 */
package unnamed;

public class FrameData {

    public short count;
    public byte[] frameTypes;
    public short[] frameSprites;
    public byte[] frameDelay;
    public short[] offsetX;
    public short[] offsetY;
    public Rect bounds;
    public Rect attackBoxes;
    public boolean ready;
    public Rect collisionBoxes;

    public FrameData(short frameCount) {
        count = frameCount;
        frameTypes = new byte[count];
        frameSprites = new short[count];
        frameDelay = new byte[count];
        offsetX = new short[count];
        offsetY = new short[count];
        bounds = new Rect();
        attackBoxes = new Rect();
        ready = false;
        collisionBoxes = new Rect();
    }
}
