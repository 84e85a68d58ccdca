import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the seven campaign levels from data/levels/m1.txt .. m7.txt (levels 0..6):
 *   src/main/resources/m<N>.bin     read by GameScreen.loadMapResource:
 *       byte 0, int script length, byte 0, the level script, int 0, byte 0,
 *       short width, short height, then width x height cell codes (x outer, y inner)
 *   src/main/resources/m<N>en.dat   the level texts, read by GameCanvas.readStringTable:
 *       byte 0, int count, byte 0, count strings (writeUTF):
 *       0 the objective, 1 the intro (scrolled at the start, log page 1), 2+n message n (op "say")
 * The lone bytes and the int are read and dropped by the game; 0 here.
 *
 * Script (GameScreen.executeOp): each op is [count][opcode][arguments]; count must equal the game's
 * scriptStep when the op runs. Each line of a level file gives the count, the op name (OPS below)
 * and the arguments. "builtin" lines write nothing: GameScreen.updateScript runs those counts itself
 * (BUILTIN below). "@name" starts a sub-script that a "watch" op jumps to; it ends with "return".
 * Map characters are in legend.txt; their terrain styles are checked against data/table/blob.txt.
 * Run from the repository root: java data/levels/MakeLevels.java
 */
public class MakeLevels {
    // name, opcode, number of arguments (-1: variable), whether the op moves scriptStep on by one
    static final Object[][] OPS = {
        {"start", 1, 5, true},        // highest buyable type, gold/10 of team 0 and team 1, cursor col row
        {"win", 2, 0, false},         // level won: the script stops, the next level loads
        {"lose", 3, 0, false},        // level lost
        {"barsin", 4, 0, true},       // cinema bars in
        {"barsout", 5, 0, true},      // cinema bars out
        {"play", 6, 0, true},         // hand over to the player and show the objective
        {"resume", 7, 0, true},       // hand over to the player (no objective)
        {"say", 8, 2, true},          // portrait 0..3, message n (text "msg n")
        {"look", 9, 2, true},         // cursor to col row; waits until it is in view
        {"lookunit", 10, 1, true},    // cursor to kings[i]
        {"ally", 11, 6, true},        // type, subtype (-1 none), col, row, walk dcol drow: team 0 unit
        {"put", 12, 4, true},         // type, team, col, row: unit without walk or delay
        {"chain", 13, -1, false},     // n, n types, team, sub, delay, adv, col, row, dcol, drow, walk dcol drow
        {"walk", 14, 4, true},        // the unit at col row walks by dcol drow
        {"remove", 15, 2, true},      // the unit at col row leaves
        {"hit", 16, 3, true},         // the unit at col row is hit; delay
        {"kill", 17, 3, true},        // the unit at col row dies; delay
        {"enemy", 18, 5, true},       // type, col, row, walk dcol drow: team 1 unit (carries the current tag)
        {"enemynow", 19, 5, true},    // as enemy, no delay
        {"lookanchor", 20, 0, true},  // cursor to the unit that fired the last waitnear; tag back to -1
        {"crystal", 21, 2, true},     // col row: the crystal (type 11, team 0) appears
        {"crystaldone", 22, 0, true}, // the crystal leaves; buyable types rise (level 0: 1, 2: 4, 5: 8)
        {"delay", 23, 1, true},       // ticks of 50 ms
        {"watch", 24, -1, true},      // variant (101 or 106), its arguments, "->", label
        {"return", 25, 0, false},     // end of a sub-script: back to the op it interrupted
        {"setcell", 26, 3, true},     // col, row, cell code (logged, so it survives a save)
        {"enemytag", 27, 4, true},    // type, col, row, tag: team 1 unit, no walk, no delay
        {"enemybuys", 28, 0, true},   // the computer may buy units from now on
        {"clearwatches", 29, 0, true},// drop all watches
        {"bridge", 30, 3, true},      // col, row, 1 north-south / 0 east-west bridge
        {"enemytagwalk", 31, 6, true},// type, col, row, walk dcol drow, tag
        {"maxtype", 32, 1, true},     // highest buyable type
        {"halt", 100, 0, false},      // waits for ever (after the last level's ending)
        {"waitnear", 101, 4, true},   // col, row, r, tag: a team-0 unit that has acted within r
        {"waitclear", 102, 1, true},  // tag (-1 all): no team-1 unit with that tag is left
        {"waitcrystal", 103, 2, true},// col, row: the crystal has acted on that cell (a building there turns blue)
        {"waitaltar", 105, 0, true},  // the crystal has acted on an altar
        {"waitside", 106, 2, true},   // col, row: the building there belongs to side 1
    };

    // The counts GameScreen.updateScript runs itself, per level index
    static final int[][] BUILTIN = {
        {23, 24, 40, 46, 47, 51, 52}, {16, 24, 25}, {88}, {}, {}, {}, {82, 83, 84}};

    static Map<Character, Integer> legend = new HashMap<>();
    static byte[] style = new byte[256];

    public static void main(String[] args) throws Exception {
        for (String line : lines("data/table/blob.txt")) {
            String[] t = line.split("#")[0].trim().split("\\s+");
            int index = Integer.parseInt(t[0]);
            if (index >= 3 && index < 3 + 59)
                style[index - 3] = (byte) Integer.parseInt(t[1]);
        }
        for (String line : Files.readAllLines(Path.of("data/levels/legend.txt"))) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] t = line.split("#")[0].trim().split("\\s+");
            legend.put(t[0].charAt(0), Integer.parseInt(t[1]));
        }
        // all seven levels, or only the level indexes given as arguments
        for (int level = 0; level < 7; level++)
            if (args.length == 0 || List.of(args).contains("" + level))
                makeLevel(level);
    }

    static void makeLevel(int level) throws Exception {
        String file = "data/levels/m" + (level + 1) + ".txt";
        List<String> all = Files.readAllLines(Path.of(file), StandardCharsets.UTF_8);
        int width = 0, height = 0;
        List<String> rows = new ArrayList<>();
        List<String> script = new ArrayList<>();
        Map<String, List<String>> texts = new HashMap<>();
        String section = "";
        String language = null;
        for (String raw : all) {
            String line = raw.split("#")[0].strip();
            if (section.equals("text") && !raw.startsWith("#"))
                line = raw.strip();   // texts may hold '#'
            if (line.isEmpty())
                continue;
            if (line.equals("end")) {
                section = "";
            } else if (section.equals("map")) {
                rows.add(line);
            } else if (section.equals("script")) {
                script.add(line);
            } else if (section.equals("text")) {
                texts.get(language).add(line);
            } else if (line.startsWith("size ")) {
                String[] t = line.split("\\s+");
                width = Integer.parseInt(t[1]);
                height = Integer.parseInt(t[2]);
            } else if (line.equals("map") || line.equals("script")) {
                section = line;
            } else if (line.startsWith("text ")) {
                section = "text";
                language = line.substring(5).trim().toLowerCase();
                texts.put(language, new ArrayList<>());
            } else {
                throw new IllegalArgumentException(file + ": unexpected line: " + raw);
            }
        }

        // the grid: cells[x][y]
        if (rows.size() != height)
            throw new IllegalArgumentException(file + ": " + rows.size() + " map rows, size says " + height);
        byte[][] cells = new byte[width][height];
        int buildings = 0, slots = 0, altars = 0;
        for (int y = 0; y < height; y++) {
            String row = rows.get(y);
            if (row.length() != width)
                throw new IllegalArgumentException(file + ": map row " + y + " is not " + width + " wide");
            for (int x = 0; x < width; x++) {
                Integer code = legend.get(row.charAt(x));
                if (code == null)
                    throw new IllegalArgumentException(file + ": no legend entry for '" + row.charAt(x) + "'");
                if (code >= 59 || code < 44 && style[code] >= 10)
                    throw new IllegalArgumentException(file + ": bad cell code " + code);
                if (code >= 44 && (code - 44) / 3 > 2)
                    throw new IllegalArgumentException(file + ": only sides 0..2 in the campaign");
                if (code >= 44 || code == 27)
                    buildings++;
                if (style[code] >= 10)
                    slots++;
                if (style[code] == 8)
                    altars++;
                cells[x][y] = (byte) (int) code;
            }
        }
        // GameScreen.loadLevel keeps at most 30 of each
        if (buildings > 30 || slots > 30)
            throw new IllegalArgumentException(file + ": too many buildings");

        // the texts
        List<String> en = texts.get("en");
        List<String> table = new ArrayList<>();
        String objective = null, intro = null;
        Map<Integer, String> messages = new HashMap<>();
        for (String line : en) {
            int bar = line.indexOf('|');
            String key = line.substring(0, bar).trim();
            String text = line.substring(bar + 1).trim();
            for (char c : text.toCharArray())
                if (c < 32 || c > 125)
                    throw new IllegalArgumentException(file + ": character outside the font: " + line);
            text = text.replace("\\n", "\n");
            if (key.equals("objective"))
                objective = text;
            else if (key.equals("intro"))
                intro = text;
            else if (key.startsWith("msg "))
                messages.put(Integer.parseInt(key.substring(4).trim()), text);
            else
                throw new IllegalArgumentException(file + ": unknown text key " + key);
        }
        table.add(objective);
        table.add(intro);
        for (int n = 0; n < messages.size(); n++) {
            if (!messages.containsKey(n))
                throw new IllegalArgumentException(file + ": msg " + n + " missing");
            table.add(messages.get(n));
        }
        if (objective == null || intro == null)
            throw new IllegalArgumentException(file + ": objective and intro are needed");

        byte[] code = assemble(file, level, script, messages.size(), width, height, altars > 0);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeInt(code.length);
        out.writeByte(0);
        out.write(code);
        out.writeInt(0);
        out.writeByte(0);
        out.writeShort(width);
        out.writeShort(height);
        for (int x = 0; x < width; x++)
            out.write(cells[x]);
        out.close();
        Files.write(Path.of("src/main/resources/m" + (level + 1) + ".bin"), bytes.toByteArray());

        try (DataOutputStream t = new DataOutputStream(new FileOutputStream("src/main/resources/m" + (level + 1) + "en.dat"))) {
            t.writeByte(0);
            t.writeInt(table.size());
            t.writeByte(0);
            for (String s : table)
                t.writeUTF(s);
        }
        System.out.println("m" + (level + 1) + ": " + width + "x" + height + ", script " + code.length
                + " bytes, " + table.size() + " texts");
    }

    /** Two passes: the first finds the byte position of each label, the second writes the bytes. */
    static byte[] assemble(String file, int level, List<String> script, int messageCount,
            int width, int height, boolean hasAltar) {
        Map<String, Integer> labelPos = new HashMap<>();
        Map<String, Integer> labelCount = new HashMap<>();
        ByteArrayOutputStream out = null;
        for (int pass = 0; pass < 2; pass++) {
            out = new ByteArrayOutputStream();
            int expected = 0;           // the count the next op must carry
            boolean flowing = true;      // false after win, lose, return or halt
            String pendingLabel = null;
            for (String line : script) {
                if (line.startsWith("@")) {
                    pendingLabel = line.substring(1).trim();
                    labelPos.put(pendingLabel, out.size());
                    flowing = true;
                    expected = -1;
                    continue;
                }
                String[] t = line.split("\\s+");
                int count = Integer.parseInt(t[0]);
                if (pendingLabel != null) {
                    labelCount.put(pendingLabel, count);
                    pendingLabel = null;
                    expected = count;
                }
                if (!flowing)
                    throw new IllegalArgumentException(file + ": unreachable op: " + line);
                if (count != expected)
                    throw new IllegalArgumentException(file + ": count " + count + " where " + expected + " is due: " + line);
                if (count > 127)
                    throw new IllegalArgumentException(file + ": counts stop at 127 (a signed byte)");
                boolean builtin = false;
                for (int b : BUILTIN[level])
                    builtin |= b == count;
                if (t[1].equals("builtin")) {
                    if (!builtin)
                        throw new IllegalArgumentException(file + ": GameScreen runs no step " + count);
                    expected++;
                    continue;
                }
                if (builtin)
                    throw new IllegalArgumentException(file + ": count " + count + " is run by GameScreen itself: " + line);
                Object[] op = null;
                for (Object[] o : OPS)
                    if (o[0].equals(t[1]))
                        op = o;
                if (op == null)
                    throw new IllegalArgumentException(file + ": unknown op: " + line);
                int opcode = (Integer) op[1];
                int argc = (Integer) op[2];
                List<Integer> a = new ArrayList<>();
                String label = null;
                for (int i = 2; i < t.length; i++) {
                    if (t[i].equals("->")) {
                        label = t[i + 1];
                        break;
                    }
                    a.add(Integer.parseInt(t[i]));
                }
                out.write(count);
                out.write(opcode);
                boolean advances = (Boolean) op[3];
                if (opcode == 13) {
                    int n = a.get(0);
                    if (n < 1 || a.size() != 1 + n + 10)
                        throw new IllegalArgumentException(file + ": chain needs n, n types and 10 more: " + line);
                    advances = a.get(n + 4) != 0;
                } else if (opcode == 24) {
                    int variant = a.get(0);
                    if (variant != 101 && variant != 106 || label == null)
                        throw new IllegalArgumentException(file + ": watch takes 101 or 106 and -> label: " + line);
                    out.write(variant);
                    out.write(a.size() - 1);
                    for (int i = 1; i < a.size(); i++)
                        out.write(a.get(i));
                    Integer pos = labelPos.get(label);
                    Integer rCount = labelCount.get(label);
                    if (pass == 1 && (pos == null || pos > 32767))
                        throw new IllegalArgumentException(file + ": no label " + label);
                    out.write(rCount == null ? 0 : rCount);
                    out.write(pos == null ? 0 : pos >> 8);
                    out.write(pos == null ? 0 : pos & 255);
                    a.clear();
                } else if (a.size() != argc) {
                    throw new IllegalArgumentException(file + ": " + t[1] + " takes " + argc + " arguments: " + line);
                }
                for (int v : a) {
                    if (v < -128 || v > 255)
                        throw new IllegalArgumentException(file + ": argument out of byte range: " + line);
                    out.write(v);
                }
                checkOp(file, line, opcode, a, messageCount, width, height, hasAltar);
                if (opcode == 2 || opcode == 3 || opcode == 25 || opcode == 100)
                    flowing = false;
                if (advances)
                    expected++;
            }
        }
        return out.toByteArray();
    }

    /** Checks that need the level: message numbers, cells on the map, portraits. */
    static void checkOp(String file, String line, int opcode, List<Integer> a, int messageCount,
            int width, int height, boolean hasAltar) {
        int[] cellArg = switch (opcode) {
            case 1 -> new int[] {3};
            case 9, 14, 15, 16, 17, 21, 26, 30, 101, 103, 106 -> new int[] {0};
            case 11 -> new int[] {2};
            case 12, 18, 19, 27, 31 -> new int[] {opcode == 12 ? 2 : 1};
            default -> new int[0];
        };
        if (opcode == 13)
            cellArg = new int[] {a.get(0) + 5};
        for (int i : cellArg) {
            int x = a.get(i), y = a.get(i + 1);
            if (x < 0 || y < 0 || x >= width || y >= height)
                throw new IllegalArgumentException(file + ": cell off the map: " + line);
        }
        if (opcode == 8 && (a.get(0) < 0 || a.get(0) > 3 || a.get(1) >= messageCount))
            throw new IllegalArgumentException(file + ": portrait 0..3 and an existing message: " + line);
        if (opcode == 105 && !hasAltar)
            throw new IllegalArgumentException(file + ": waitaltar needs an altar on the map");
        if (opcode == 1 && a.get(0) > 8 || opcode == 32 && a.get(0) > 8)
            throw new IllegalArgumentException(file + ": buyable types stop at 8 (9 is the king)");
    }

    static List<String> lines(String file) throws Exception {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#"))
                result.add(line);
        return result;
    }
}
