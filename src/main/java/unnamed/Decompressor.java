/*
 * Run-length decoding of map resources: the data is a sequence of (count, value) byte pairs, each
 * standing for count copies of value (count 1 to 255).
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public class Decompressor {
    public static byte[] decompress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        for (int i = 0; i + 1 < data.length; i += 2) {
            int count = data[i] & 0xFF;
            for (int j = 0; j < count; j++) {
                out.write(data[i + 1]);
            }
        }
        return out.toByteArray();
    }
}
