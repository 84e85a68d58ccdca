import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes src/main/resources/a, the data table GameCanvas.loadDataBlob reads:
 * int size, size bytes (GameCanvas.dataBlob), int count, count ints (GameCanvas.dataValues).
 * The bytes come from data/table/blob.txt and the ints from data/table/dataValues.txt:
 * one entry a line, "index value", with '#' starting a comment. Indexes must run 0, 1, 2, ...
 * Run from the repository root: java data/table/MakeTable.java
 */
public class MakeTable {
    public static void main(String[] args) throws Exception {
        List<Integer> blob = read("data/table/blob.txt");
        List<Integer> values = read("data/table/dataValues.txt");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream("src/main/resources/a"))) {
            out.writeInt(blob.size());
            for (int value : blob) {
                if (value < -128 || value > 127)
                    throw new IllegalArgumentException("blob value out of byte range: " + value);
                out.writeByte(value);
            }
            out.writeInt(values.size());
            for (int value : values)
                out.writeInt(value);
        }
        System.out.println("src/main/resources/a: " + blob.size() + " bytes, " + values.size() + " ints");
    }

    /** Reads "index value" lines; the index must be the next one in order. */
    static List<Integer> read(String file) throws Exception {
        List<Integer> values = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(file))) {
            int hash = line.indexOf('#');
            if (hash >= 0)
                line = line.substring(0, hash);
            line = line.trim();
            if (line.isEmpty())
                continue;
            String[] parts = line.split("\\s+");
            int index = Integer.parseInt(parts[0]);
            if (parts.length != 2 || index != values.size())
                throw new IllegalArgumentException(file + ": expected index " + values.size() + ": " + line);
            values.add(Integer.decode(parts[1]));
        }
        return values;
    }
}
