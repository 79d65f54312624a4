/*
 * One animation action: parallel frameIds, frameDelays and frameOffsets arrays, all sized to
 * count, with ready starting false.
 */
package unnamed;

public class ActionData {
    public boolean ready;

    public short[] frameOffsets;

    public short count;

    public short[] frameDelays;

    public short[] frameIds;

    public ActionData(short frameCount) {
        count = frameCount;

        frameIds = new short[count];

        frameDelays = new short[count];

        frameOffsets = new short[count];

        ready = false;
    }
}
