/*
 * Writes the binary resources of the game into src/main/resources from the text sources beside
 * it, in the forms the game reads:
 *   - scripts: tools/scripts/NAME.txt becomes /script/NAME (one writeUTF string per line; a line
 *     starts with its command code, written as the character itself or as \xNN), and
 *     tools/scripts/vars.txt becomes /script.tbd (variable count and names);
 *   - maps: tools/maps/NAME.txt (one character per tile: '.' ground, 'X' wall) becomes /map/NAME.m,
 *     CollisionMap's layout run-length coded for Decompressor;
 *   - blank placeholder images (/1, /2, /4, /5 and /action) in the encoded form of
 *     ImageDrawer.loadImage: 4-byte body length, PNG body without signature, IHDR header and IEND,
 *     stored in reversed 100-byte blocks;
 *   - one-image sprites /action/NAME.an for every sprite the data tables name;
 *   - short MIDI tunes /music/NAME.mid.
 * Run from the project root: java tools/MakeResources.java
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Every output is rewritten on each run, except sprite images that already exist.
 */
public class MakeResources {
    static final String OUT = "src/main/resources";
    static final String DATA = OUT + "/data/";

    public static void main(String[] args) throws Exception {
        scripts();
        maps();
        images();
        sprites();
        // The tunes are MIDI note numbers, six to a tune, where 60 is middle C.
        music("town", new int[]{60, 64, 67, 72, 67, 64});
        music("field", new int[]{57, 60, 64, 62, 60, 55});
        music("battle", new int[]{64, 64, 71, 69, 67, 64});
    }

    // ---------------- scripts ----------------

    static void scripts() throws IOException {
        File dir = new File("tools/scripts");
        // Every file in tools/scripts is used: vars.txt becomes the variable table, and any other
        // file becomes a script named after it without .txt.
        for (File f : dir.listFiles()) {
            if (f.getName().equals("vars.txt")) {
                List<String> names = lines(f);
                DataOutputStream out = open(OUT + "/script.tbd");
                // The count comes first, so the reader knows how many writeUTF names follow.
                out.writeInt(names.size());
                for (String n : names) {
                    out.writeUTF(n);
                }
                out.close();
            } else {
                DataOutputStream out = open(OUT + "/script/" + f.getName().replace(".txt", ""));
                for (String line : lines(f)) {
                    // Each kept line becomes one writeUTF string, which is a two-byte length plus
                    // modified UTF-8, so one line can't exceed 65535 encoded bytes.
                    out.writeUTF(code(line));
                }
                out.close();
            }
        }
    }

    // "\xNN" at the start of a line is the control character NN; "\n" in a line is a line break
    static String code(String line) {
        // The two characters backslash and n become a line break first. Then \x13 2,3,name turns
        // into the character 0x13 followed by " 2,3,name". The \x form needs two hex digits after
        // it, or parseInt or substring throws.
        line = line.replace("\\n", "\n");
        if (line.startsWith("\\x")) {
            return (char) Integer.parseInt(line.substring(2, 4), 16) + line.substring(4);
        }
        return line;
    }

    // non-empty lines that are not comments (#)
    static List<String> lines(File f) throws IOException {
        List<String> result = new ArrayList<>();
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            // A line of only blanks is dropped. # counts only in the first column, so an indented
            // # line is kept.
            if (!l.trim().isEmpty() && !l.startsWith("#")) {
                result.add(l);
            }
        }
        return result;
    }

    static DataOutputStream open(String path) throws IOException {
        // Parent folders are created as needed.
        new File(path).getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(path));
    }

    // ---------------- maps ----------------

    static void maps() throws IOException {
        for (File f : new File("tools/maps").listFiles()) {
            List<String> rows = lines(f);
            // The width comes from the first row, so a shorter later row makes charAt throw.
            int cols = rows.get(0).length();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(raw);
            // The header holds the bytes 0 and 1, the tile sheet's name, the 16 by 16 tile size,
            // the column and row counts, and a colour int.
            out.writeByte(0);
            out.writeByte(1);
            out.writeUTF("tiles.png");
            out.writeShort(16);
            out.writeShort(16);
            out.writeShort(cols);
            out.writeShort(rows.size());
            out.writeInt(0x204020);
            // Tiles are written column by column, four bytes each. Only the second and fourth
            // bytes differ between a wall (2, 8) and ground (1, 0).
            for (int c = 0; c < cols; c++) {
                for (int r = 0; r < rows.size(); r++) {
                    boolean wall = rows.get(r).charAt(c) == 'X';
                    out.writeByte(0);
                    out.writeByte(wall ? 2 : 1);
                    out.writeByte(0);
                    out.writeByte(wall ? 8 : 0);
                }
            }
            // A single 0 byte closes the layout.
            out.writeByte(0);
            out.close();
            byte[] data = raw.toByteArray();
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            // Run-length coding turns each run of equal bytes into a count and the byte, so 0, 0,
            // 0, 5 becomes 3, 0, 1, 5.
            for (int i = 0; i < data.length; ) {
                int n = 1;
                // Runs stop at 255 so the count fits in one unsigned byte. A longer run goes on in
                // a new pair.
                while (i + n < data.length && n < 255 && data[i + n] == data[i]) {
                    n++;
                }
                packed.write(n);
                packed.write(data[i]);
                i += n;
            }
            write(OUT + "/map/" + f.getName().replace(".txt", ".m"), packed.toByteArray());
        }
    }

    // ---------------- images ----------------

    static void images() throws IOException {
        // Each entry holds the path under resources without .p, then width, height and fill
        // colour.
        Object[][] list = {
                {"1/snow", 3, 3, 0xFFFFFF}, {"1/mao", 16, 16, 0xC08040}, {"1/loading_zuan", 32, 8, 0x8080FF},
                {"1/face0", 48, 48, 0xE0B090}, {"1/face5", 48, 48, 0xB09070},
                {"2/tiles", 32, 16, 0x306030},
                {"4/film", 200, 140, 0x303030}, {"4/map_smf", 240, 320, 0x204060}, {"4/menubg", 16, 16, 0x203050},
                {"4/num4", 60, 8, 0xFFFFFF}, {"4/item", 120, 40, 0xA0A060}, {"4/propertyfocus", 22, 22, 0xFFFF00},
                {"4/num2", 50, 7, 0xFFFFFF}, {"4/fontborder", 16, 16, 0x808080}, {"4/fontback", 16, 16, 0x202020},
                {"4/arrow", 9, 6, 0xFFFF00},
                {"5/fightborder", 94, 15, 0xC0A060}, {"5/blood", 8, 9, 0xFF2020}, {"5/lttx", 48, 44, 0x404040},
                {"5/f_num", 80, 12, 0xFFFFFF}, {"5/f_supernum", 100, 14, 0xFFD000}, {"5/miss", 24, 10, 0xA0A0A0},
                {"5/view", 120, 160, 0x000000}, {"5/fightboundborder", 26, 26, 0x806040},
                {"5/skillicon1", 20, 20, 0xFF6060}, {"5/skillicon2", 20, 20, 0x60FF60},
                {"5/skillicon3", 20, 20, 0x6060FF}, {"5/skillicon4", 20, 20, 0xFFFF60},
        };
        for (Object[] spec : list) {
            // 2/tiles is written plain here first, then replaced at the end by the two-tile sheet.
            write(OUT + "/" + spec[0] + ".p", encode(blank((Integer) spec[1], (Integer) spec[2], (Integer) spec[3])));
        }
        // the tile sheet: ground, then wall
        BufferedImage tiles = blank(32, 16, 0x306030);
        // Setting palette index 1, the darker colour, over the right 16 by 16 half makes that half
        // the wall tile. The left half keeps the framed ground look.
        for (int y = 0; y < 16; y++) {
            for (int x = 16; x < 32; x++) {
                tiles.getRaster().setSample(x, y, 0, 1);
            }
        }
        write(OUT + "/2/tiles.p", encode(tiles));
    }

    // a plain rectangle in one colour with a darker frame, as a two-colour palette image
    static BufferedImage blank(int w, int h, int rgb) {
        // Halving each channel darkens the colour: 0x306030 becomes 0x183018. The mask drops bits
        // shifted down from the next channel.
        int dark = (rgb >> 1) & 0x7F7F7F;
        byte[] r = {(byte) (rgb >> 16), (byte) (dark >> 16)};
        byte[] g = {(byte) (rgb >> 8), (byte) (dark >> 8)};
        byte[] b = {(byte) rgb, (byte) dark};
        // The palette has two entries at 8 bits a pixel: index 0 is the fill and index 1 the
        // frame.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 2, r, g, b));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                img.getRaster().setSample(x, y, 0, edge ? 1 : 0);
            }
        }
        return img;
    }

    static byte[] encode(BufferedImage img) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        byte[] all = png.toByteArray();
        // The body leaves out the first 16 bytes, which are the 8-byte PNG signature plus IHDR's
        // length and type fields. It also leaves out the last 12, which are the IEND chunk.
        int length = all.length - 16 - 12;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeInt(length);
        // The body is cut into 100-byte blocks. The short last block goes first, then the full
        // blocks from last to first. For example, 250 bytes give count 2 and rest 50, so the
        // output holds body bytes 200 to 249, then 100 to 199, then 0 to 99.
        int count = length / 100;
        int rest = length % 100;
        out.write(all, 16 + count * 100, rest);
        for (int i = count - 1; i >= 0; i--) {
            out.write(all, 16 + i * 100, 100);
        }
        return out.toByteArray();
    }

    static void write(String path, byte[] data) throws IOException {
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), data);
    }

    // ---------------- sprites ----------------

    static void sprites() throws IOException {
        // Insertion order keeps the output order and colours stable. A name put in again takes the
        // later size but keeps its first place.
        Map<String, int[]> sprites = new LinkedHashMap<>();
        // width, height, actions, frames in each action
        sprites.put("loading", new int[]{32, 32, 1, 4});
        sprites.put("push", new int[]{16, 16, 1, 4});
        sprites.put("superattack", new int[]{40, 40, 1, 4});
        sprites.put("attack", new int[]{24, 24, 1, 4});
        for (String s : new String[]{"f1_1", "f4_1", "f19_1"}) {
            sprites.put(s, new int[]{32, 40, 8, 4});
        }
        // Sprites named in the data tables get the size given for their table. A table name that
        // matches a fixed entry replaces its size.
        table("heroes.txt", 1, sprites, new int[]{16, 24, 9, 2});
        table("fighters.txt", 1, sprites, new int[]{32, 40, 8, 4});
        table("skills.txt", 2, sprites, new int[]{40, 40, 2, 6});
        int colour = 0x4080C0;
        for (Map.Entry<String, int[]> e : sprites.entrySet()) {
            int[] s = e.getValue();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(raw);
            // The header holds width and height, then fixed fields, then three rectangles that
            // each cover the whole image.
            out.writeShort(s[0]);
            out.writeShort(s[1]);
            out.writeShort(1);
            out.writeShort(1);
            out.writeShort(0);
            out.writeByte(0);
            out.writeByte(0);
            out.writeShort(0);
            out.writeShort(0);
            for (int k = 0; k < 3; k++) {
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(s[0]);
                out.writeShort(s[1]);
            }
            // Next come the action count and, for each action, its frame count followed by three
            // shorts per frame.
            out.writeShort(s[2]);
            for (int a = 0; a < s[2]; a++) {
                out.writeShort(s[3]);
                for (int f = 0; f < s[3]; f++) {
                    out.writeShort(0);
                    out.writeShort(1);
                    out.writeShort(0);
                }
            }
            write(OUT + "/action/" + e.getKey() + ".an", raw.toByteArray());
            String image = OUT + "/action/" + e.getKey() + ".p";
            // An image already at this path is left as it is, so only missing images get a blank
            // one.
            if (!new File(image).exists()) {
                write(image, encode(blank(s[0], s[1], colour)));
            }
            // Each sprite gets the next colour, computed as times 7 plus 0x305070, cut to 24 bits:
            // 0x4080C0 becomes 0xF3D5B0.
            colour = (colour * 7 + 0x305070) & 0xFFFFFF;
        }
    }

    // the sprite named in column col of a data table, with its image in the next column
    static void table(String name, int col, Map<String, int[]> sprites, int[] size) throws IOException {
        for (String line : lines(new File(DATA + name))) {
            // Each line needs more than col comma-separated fields. The trimmed field at col is
            // the sprite name.
            String[] fields = line.split(",");
            sprites.put(fields[col].trim(), size);
        }
    }

    // ---------------- music ----------------

    static void music(String name, int[] notes) throws Exception {
        // At 4 ticks a quarter note, each note below sounds for three ticks at velocity 90 on
        // channel 0, followed by one tick of rest.
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track t = seq.createTrack();
        for (int i = 0; i < notes.length; i++) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * 4));
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
        }
        File f = new File(OUT + "/music/" + name + ".mid");
        f.getParentFile().mkdirs();
        // MIDI file type 0, which holds a single track.
        MidiSystem.write(seq, 0, f);
    }
}
