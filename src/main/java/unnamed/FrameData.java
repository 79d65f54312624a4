/*
 * Per-frame data: piece transforms, piece images, delays and x/y offsets, all sized to count,
 * plus separate Rect objects for the bounds, attack box and collision box, with ready starting
 * false.
 */
package unnamed;

public class FrameData {

    public short count;
    public byte[] pieceTransforms;
    public short[] pieceImages;
    public byte[] frameDelay;
    public short[] offsetX;
    public short[] offsetY;
    public Rect bounds;
    public Rect attackBox;
    public boolean ready;
    public Rect collisionBox;

    public FrameData(short frameCount) {
        count = frameCount;
        pieceTransforms = new byte[count];
        pieceImages = new short[count];
        frameDelay = new byte[count];
        offsetX = new short[count];
        offsetY = new short[count];
        bounds = new Rect();
        attackBox = new Rect();
        ready = false;
        collisionBox = new Rect();
    }
}
