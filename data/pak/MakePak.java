/*
 * Writes the resource pack src/main/resources/1.pak and the splash images s0.png and s1.png from
 * the tables beside this file. Run from the repository root: java data/pak/MakePak.java
 *
 * /1.pak layout (GameCanvas.loadResources): short count, count shorts (block sizes, each below
 * 32768), then the blocks in id order. Blocks come from:
 *   images.txt   plain-fill PNG images (sprite sheets and Drawable images)
 *   headers.txt  3-byte sprite headers: frameCount, cellWidth, cellHeight
 *   fonts.txt    the text font (glyph strip + metrics) and the digit font sheet
 *   sounds.txt   one MIDI file (music) and short WAV effects
 *   data/maps/mapNN.txt  skirmish maps 64-71: rows, cols, then rows*cols cell values; packed as
 *                short rows, short cols, then the cells as bytes. A missing file gets a 2x2 map of 0.
 * Any id below the highest one that nothing fills gets an empty block (reported).
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioSystem;

/**
 * Each builder below adds blocks to the shared id map through put, and writePak then lays them
 * out. The call order in main matters: headers() checks frame grids against sizes that images()
 * and the digit branch of fonts() record, so both must run before it.
 */
public class MakePak {
    static final String DIR = "data/pak/";
    static final String OUT = "src/main/resources/";
    /**
     * Pack blocks keyed by id; the TreeMap keeps ids sorted, so writePak can take the highest id
     * with lastKey.
     */
    static TreeMap<Integer, byte[]> blocks = new TreeMap<>();
    /**
     * Width and height of each packed image, keyed by block id, used only by headers() to check
     * that a sprite sheet divides into its frames.
     */
    static TreeMap<Integer, int[]> imageSizes = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        // Lets the image and font code run without a display.
        System.setProperty("java.awt.headless", "true");
        // Creates the output directory so the splash PNGs and the pack can be written into it.
        new File(OUT).mkdirs();
        images();
        fonts();
        headers();
        sounds();
        maps();
        writePak();
    }

    /** Table lines without comments and blank lines, split on whitespace. */
    static List<String[]> table(String name) throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(DIR + name))) {
            // Everything after the first '#' is dropped, so no table value can contain '#'.
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            if (!line.isBlank()) rows.add(line.trim().split("\\s+"));
        }
        return rows;
    }

    static void put(int id, byte[] data) {
        // A duplicate id across any of the tables or the maps fails the whole build.
        if (blocks.containsKey(id)) throw new IllegalStateException("block " + id + " filled twice");
        // Block sizes go into the pack as shorts, so 32767 is the largest length that reads back
        // as a positive value.
        if (data.length > 32767) throw new IllegalStateException("block " + id + " is " + data.length + " bytes");
        blocks.put(id, data);
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void images() throws Exception {
        for (String[] row : table("images.txt")) {
            // Image rows are: id (or splash name), width, height, hex colour.
            int w = Integer.parseInt(row[1]), h = Integer.parseInt(row[2]);
            // Parsing through a long accepts an eight-digit hex value whose top bit is set; the
            // int cast keeps its low 32 bits.
            int argb = (int) Long.parseLong(row[3], 16);
            // A six-digit colour has no alpha byte, so it is made fully opaque; an eight-digit
            // colour keeps its own alpha.
            if (row[3].length() == 6) argb |= 0xFF000000;
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            // The true flag makes Color take alpha from the top byte instead of treating the value
            // as opaque.
            g.setColor(new Color(argb, true));
            g.fillRect(0, 0, w, h);
            g.dispose();
            // Names starting with "s" become separate PNG files and get no pack id; for example
            // "s0" is written as s0.png.
            if (row[0].startsWith("s")) {
                Files.write(Path.of(OUT + row[0] + ".png"), png(image));
            } else {
                int id = Integer.parseInt(row[0]);
                put(id, png(image));
                imageSizes.put(id, new int[] { w, h });
            }
        }
    }

    /** Each character rendered alone, black-and-white; returns its image and ink box. */
    static BufferedImage glyph(Font font, char ch, int baseline, int height) {
        // The glyph is drawn at x 10 in a 40-pixel-wide image, leaving 10 columns for ink that
        // overhangs to the left of the pen position.
        BufferedImage image = new BufferedImage(40, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // With antialiasing off, each pixel is either full ink or transparent, which the alpha
        // tests in inkColumns, checkRows and blit rely on.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.WHITE);
        g.setFont(font);
        g.drawString(String.valueOf(ch), 10, baseline);
        g.dispose();
        return image;
    }

    /** Leftmost and rightmost ink columns, or null for a blank glyph. */
    static int[] inkColumns(BufferedImage image) {
        int left = -1, right = -1;
        // Scanning column by column, left is the first column holding any ink and right keeps
        // moving to the last one.
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getRGB(x, y) >>> 24) != 0) {
                    if (left < 0) left = x;
                    right = x;
                }
        return left < 0 ? null : new int[] { left, right };
    }

    /** Checks that nothing of the glyph falls outside rows 0..height-1 of its cell. */
    static void checkRows(Font font, char ch, int baseline, int height) {
        // The glyph is drawn 10 rows lower in an image 20 rows taller, so ink above the cell lands
        // in rows 0..9 and ink below it at row 10+height or later. For height 12, only rows 10..21
        // may hold ink.
        BufferedImage tall = glyph(font, ch, baseline + 10, height + 20);
        for (int x = 0; x < tall.getWidth(); x++)
            for (int y = 0; y < tall.getHeight(); y++)
                if ((tall.getRGB(x, y) >>> 24) != 0 && (y < 10 || y >= 10 + height))
                    throw new IllegalStateException("glyph '" + ch + "' does not fit " + height + " rows");
    }

    /** Copies the ink of a glyph into the sheet at (x, y) in the given colour. */
    static void blit(BufferedImage sheet, BufferedImage glyph, int fromX, int toX, int toY, int width, int rgb) {
        // Only ink pixels are copied, each as opaque rgb, so the glyph's own colour is replaced
        // and the rest of the sheet stays transparent.
        for (int dx = 0; dx < width; dx++)
            for (int y = 0; y < glyph.getHeight(); y++)
                if ((glyph.getRGB(fromX + dx, y) >>> 24) != 0)
                    sheet.setRGB(toX + dx, toY + y, 0xFF000000 | rgb);
    }

    static void fonts() throws Exception {
        for (String[] row : table("fonts.txt")) {
            // Font rows are: kind, image id, data id, font file, point size, cell width, cell
            // height, hex colour, characters.
            int imageId = Integer.parseInt(row[1]), dataId = Integer.parseInt(row[2]);
            Font font = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/" + row[3]))
                    .deriveFont(Float.parseFloat(row[4]));
            int cellW = Integer.parseInt(row[5]), cellH = Integer.parseInt(row[6]);
            // The colour has no alpha here; blit adds full opacity.
            int rgb = Integer.parseInt(row[7], 16);
            String chars = row[8];
            // A field such as 48-57 expands to every character code from the first number to the
            // second, inclusive; any other field is the literal characters.
            if (chars.matches("\\d+-\\d+")) {
                StringBuilder range = new StringBuilder();
                String[] ends = chars.split("-");
                for (int c = Integer.parseInt(ends[0]); c <= Integer.parseInt(ends[1]); c++) range.append((char) c);
                chars = range.toString();
            }
            // A 1x1 image exists only to obtain a Graphics for the font metrics.
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
            if (row[0].equals("digits")) {
                // Fixed cells in one row; digits sit on the cell's bottom row, each centred.
                BufferedImage sheet = new BufferedImage(cellW * chars.length(), cellH, BufferedImage.TYPE_INT_ARGB);
                for (int i = 0; i < chars.length(); i++) {
                    char ch = chars.charAt(i);
                    // The baseline is the cell's bottom row, so any digit with ink below the
                    // baseline fails the row check.
                    checkRows(font, ch, cellH, cellH);
                    BufferedImage g = glyph(font, ch, cellH, cellH);
                    int[] ink = inkColumns(g);
                    // The digit is centred by its ink width: with cellW 8 and ink 5 wide, it
                    // starts (8-5)/2 = 1 column into its cell.
                    int inkW = ink[1] - ink[0] + 1;
                    if (inkW > cellW) throw new IllegalStateException("digit '" + ch + "' wider than " + cellW);
                    blit(sheet, g, ink[0], i * cellW + (cellW - inkW) / 2, 0, inkW, rgb);
                }
                put(imageId, png(sheet));
                imageSizes.put(imageId, new int[] { sheet.getWidth(), sheet.getHeight() });
            } else {
                // Proportional strip: glyphs 0-39 in the top row, the rest in the bottom row, each
                // as wide as its ink (its advance); blank glyphs take the font's own advance.
                int baseline = cellH - metrics.getDescent();
                byte[] advances = new byte[chars.length()];
                BufferedImage[] glyphs = new BufferedImage[chars.length()];
                int[] inkLeft = new int[chars.length()];
                int[] rowWidth = new int[2];
                for (int i = 0; i < chars.length(); i++) {
                    char ch = chars.charAt(i);
                    checkRows(font, ch, baseline, cellH);
                    glyphs[i] = glyph(font, ch, baseline, cellH);
                    int[] ink = inkColumns(glyphs[i]);
                    if (ink == null) {
                        // A glyph with no ink, such as a space, takes the font's advance as its
                        // width, since it has no ink columns to measure.
                        advances[i] = (byte) metrics.charWidth(ch);
                    } else {
                        inkLeft[i] = ink[0];
                        advances[i] = (byte) (ink[1] - ink[0] + 1);
                    }
                    // Characters 0..39 add to the top row's width and the rest to the bottom
                    // row's; the sheet is sized from these sums.
                    rowWidth[i < 40 ? 0 : 1] += advances[i];
                }
                BufferedImage sheet = new BufferedImage(Math.max(rowWidth[0], rowWidth[1]), cellH * 2, BufferedImage.TYPE_INT_ARGB);
                int x = 0;
                for (int i = 0; i < chars.length(); i++) {
                    // The bottom row starts again at x 0 with character 40.
                    if (i == 40) x = 0;
                    // Blank glyphs draw nothing but still move x on by their advance, leaving a
                    // gap in the strip.
                    if (inkColumns(glyphs[i]) != null)
                        blit(sheet, glyphs[i], inkLeft[i], x, i < 40 ? 0 : cellH, advances[i], rgb);
                    x += advances[i];
                }
                put(imageId, png(sheet));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // Metrics block: byte 0, int character count, byte cell height, one advance byte
                // per character, int 40 (characters in the top row), byte cell height, then the
                // characters as a writeUTF string.
                out.writeByte(0);
                out.writeInt(chars.length());
                out.writeByte(cellH);
                out.write(advances);
                out.writeInt(40);
                out.writeByte(cellH);
                out.writeUTF(chars);
                put(dataId, bytes.toByteArray());
            }
        }
    }

    static void headers() throws Exception {
        // Header rows are: id, frame count, cell width, cell height, comma-separated image ids.
        for (String[] row : table("headers.txt")) {
            int id = Integer.parseInt(row[0]);
            int frames = Integer.parseInt(row[1]), cellW = Integer.parseInt(row[2]), cellH = Integer.parseInt(row[3]);
            if (frames > 127 || cellW > 127 || cellH > 127) throw new IllegalStateException("header " + id + ": values are signed bytes");
            for (String image : row[4].split(",")) {
                int[] size = imageSizes.get(Integer.parseInt(image));
                if (size == null) throw new IllegalStateException("header " + id + ": no image " + image);
                // Each listed image must split exactly into frames cells: a 64x32 image with 16x16
                // cells gives 4 x 2 = 8 frames.
                if (size[0] % cellW != 0 || size[1] % cellH != 0 || (size[0] / cellW) * (size[1] / cellH) != frames)
                    throw new IllegalStateException("header " + id + ": image " + image + " is not " + frames + " cells of " + cellW + "x" + cellH);
            }
            put(id, new byte[] { (byte) frames, (byte) cellW, (byte) cellH });
        }
    }

    static void sounds() throws Exception {
        for (String[] row : table("sounds.txt")) {
            // Sound rows are: id, "midi" or a wave kind, then that kind's values.
            int id = Integer.parseInt(row[0]);
            byte[] data = row[1].equals("midi") ? midi(row) : wav(row, id);
            // Both must read back through Java Sound, which MicroEmulator's players use.
            if (row[1].equals("midi")) MidiSystem.getSequence(new ByteArrayInputStream(data));
            else AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
            put(id, data);
        }
    }

    static byte[] midi(String[] row) throws Exception {
        // The sequence resolution is 480 ticks a quarter note, and note lengths in the table count
        // eighths of 240 ticks.
        int ticksPerEighth = 240;
        Sequence sequence = new Sequence(Sequence.PPQ, ticksPerEighth * 2);
        Track track = sequence.createTrack();
        // The set-tempo value is microseconds per quarter note, from beats a minute in row[3]: 120
        // gives 500000.
        int tempo = 60000000 / Integer.parseInt(row[3]);
        byte[] tempoBytes = { (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo };
        track.add(new MidiEvent(new javax.sound.midi.MetaMessage(0x51, tempoBytes, 3), 0));
        // Program change on channel 0 picks the instrument number given in row[2].
        track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, Integer.parseInt(row[2]), 0), 0));
        long tick = 0;
        // Each note from column 4 on is "key:eighths"; a key of 0 or less is a rest that only
        // moves time on.
        for (int i = 4; i < row.length; i++) {
            String[] note = row[i].split(":");
            int key = Integer.parseInt(note[0]);
            long length = Long.parseLong(note[1]) * ticksPerEighth;
            if (key > 0) {
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, 96), tick));
                // Each note ends 20 ticks before its slot is over, so repeated keys sound
                // separately: 2 eighths is 480 ticks, so the note-off falls at tick + 460.
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), tick + length - 20));
            }
            tick += length;
        }
        // The end-of-track event moves to the last tick, so the loop keeps the final rest.
        track.get(track.size() - 1).setTick(tick);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, bytes);
        return bytes.toByteArray();
    }

    static byte[] wav(String[] row, int seed) throws Exception {
        int rate = 8000;
        // Wave rows are: id, "wav", waveform ("noise" or anything else for a square wave), start
        // frequency, end frequency, length in milliseconds.
        double f0 = Double.parseDouble(row[3]), f1 = Double.parseDouble(row[4]);
        // At 8000 samples a second, a 250 ms sound has 2000 samples.
        int samples = rate * Integer.parseInt(row[5]) / 1000;
        boolean noise = row[2].equals("noise");
        // Seeding with the block id makes the noise identical on every build.
        Random random = new Random(seed);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        double phase = 0;
        int held = 0;
        for (int i = 0; i < samples; i++) {
            // t runs from 0 to just under 1, so the frequency slides linearly from f0 towards f1
            // while the volume fades from 12000 towards 0.
            double t = (double) i / samples;
            double freq = f0 + (f1 - f0) * t;
            double volume = 12000 * (1 - t);
            double before = phase;
            // Phase is the fraction of the current cycle; when it wraps below its previous value,
            // a cycle has finished.
            phase = (phase + freq / rate) % 1.0;
            int value;
            if (noise) {
                // Noise changes value once per cycle of the swept frequency, so the pitch falls.
                if (phase < before) held = random.nextBoolean() ? 1 : -1;
                value = (int) (volume * held);
            } else {
                // Square wave: positive for the first half of each cycle, negative for the second.
                value = (int) (phase < 0.5 ? volume : -volume);
            }
            // Samples are 16-bit signed, low byte first, as WAV PCM expects.
            pcm.write(value & 0xFF);
            pcm.write((value >> 8) & 0xFF);
        }
        byte[] data = pcm.toByteArray();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("RIFF".getBytes("US-ASCII"));
        // The RIFF size counts everything after this field: the 36 header bytes that follow plus
        // the sample data.
        writeLE(bytes, 36 + data.length, 4);
        bytes.write("WAVEfmt ".getBytes("US-ASCII"));
        writeLE(bytes, 16, 4);       // fmt chunk size
        writeLE(bytes, 1, 2);        // PCM
        writeLE(bytes, 1, 2);        // mono
        writeLE(bytes, rate, 4);
        writeLE(bytes, rate * 2, 4); // bytes a second
        writeLE(bytes, 2, 2);        // bytes a frame
        writeLE(bytes, 16, 2);       // bits a sample
        bytes.write("data".getBytes("US-ASCII"));
        writeLE(bytes, data.length, 4);
        bytes.write(data);
        return bytes.toByteArray();
    }

    static void writeLE(ByteArrayOutputStream out, int value, int count) {
        // Writes the low byte first (little-endian).
        for (int i = 0; i < count; i++) out.write((value >> (8 * i)) & 0xFF);
    }

    static void maps() throws Exception {
        // Ids 64..71 are the skirmish maps, one file each.
        for (int id = 64; id <= 71; id++) {
            Path file = Path.of("data/maps/map" + id + ".txt");
            int[] values;
            if (Files.exists(file)) {
                // A '#' comments out the rest of its line, so the numbers may be split over any
                // lines.
                String text = Files.readString(file).replaceAll("#[^\n]*", "").trim();
                String[] words = text.split("\\s+");
                values = new int[words.length];
                for (int i = 0; i < words.length; i++) values[i] = Integer.parseInt(words[i]);
                // The first two numbers give rows and columns, so a 3x4 map needs 2 + 12 = 14
                // numbers.
                if (values.length != 2 + values[0] * values[1])
                    throw new IllegalStateException(file + ": expected " + (2 + values[0] * values[1]) + " numbers, found " + values.length);
            } else {
                System.out.println("map " + id + ": " + file + " missing, packed a 2x2 map of zeros");
                values = new int[] { 2, 2, 0, 0, 0, 0 };
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(values[0]);
            out.writeShort(values[1]);
            for (int i = 2; i < values.length; i++) {
                // Cell values are stored as signed bytes, so only -128..127 are accepted.
                if (values[i] < -128 || values[i] > 127) throw new IllegalStateException(file + ": " + values[i] + " is not a byte");
                out.writeByte(values[i]);
            }
            put(id, bytes.toByteArray());
        }
    }

    static void writePak() throws Exception {
        // The count runs up to the highest id filled, so every gap below it also gets a size
        // entry.
        int count = blocks.lastKey() + 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(count);
        for (int id = 0; id < count; id++) {
            if (!blocks.containsKey(id)) {
                System.out.println("block " + id + ": nothing fills it, left empty");
                // An empty block keeps each later block at its own id, because blocks are placed
                // only by their order.
                blocks.put(id, new byte[0]);
            }
            // All sizes come before any data, so the offset of block n is the size table's end
            // plus the sizes of blocks 0..n-1.
            out.writeShort(blocks.get(id).length);
        }
        for (int id = 0; id < count; id++) out.write(blocks.get(id));
        try (FileOutputStream file = new FileOutputStream(OUT + "1.pak")) {
            file.write(bytes.toByteArray());
        }
        System.out.println("wrote " + OUT + "1.pak: " + count + " blocks, " + bytes.size() + " bytes");
    }
}
