import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the text resources from data/text:
 *   src/main/resources/lang.dat          from languages.txt (label|code lines), as label, code pairs
 *   src/main/resources/common<code>.dat  from strings-<code>.txt (index|text|comment lines), per language
 * Both use the layout of GameCanvas.readStringTable: a byte, an int count, a byte, then count
 * strings written with DataOutputStream.writeUTF. The two lone bytes are dropped by the reader; 0 here.
 * Lines starting with '#' and blank lines are skipped; "\n" in a text is a line break.
 * Run from the repository root: java data/text/MakeText.java
 */
public class MakeText {
    public static void main(String[] args) throws Exception {
        List<String> langs = new ArrayList<>();
        for (String line : lines("data/text/languages.txt")) {
            String[] parts = line.split("\\|");
            if (parts.length != 2)
                throw new IllegalArgumentException("languages.txt: expected label|code: " + line);
            langs.add(parts[0]);
            langs.add(parts[1]);
        }
        write("src/main/resources/lang.dat", langs);

        for (int i = 1; i < langs.size(); i += 2) {
            String code = langs.get(i).toLowerCase();
            List<String> strings = new ArrayList<>();
            for (String line : lines("data/text/strings-" + code + ".txt")) {
                String[] parts = line.split("\\|", 3);
                if (parts.length != 3)
                    throw new IllegalArgumentException("expected index|text|comment: " + line);
                if (Integer.parseInt(parts[0].trim()) != strings.size())
                    throw new IllegalArgumentException("index out of order, expected " + strings.size() + ": " + line);
                for (char c : parts[1].toCharArray())
                    if (c < 32 || c > 125)
                        throw new IllegalArgumentException("character outside the font (32-125): " + line);
                strings.add(parts[1].replace("\\n", "\n"));
            }
            write("src/main/resources/common" + code + ".dat", strings);
        }
    }

    static List<String> lines(String file) throws Exception {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#"))
                result.add(line);
        return result;
    }

    static void write(String file, List<String> strings) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeByte(0);
            out.writeInt(strings.size());
            out.writeByte(0);
            for (String s : strings)
                out.writeUTF(s);
        }
        System.out.println(file + ": " + strings.size() + " strings");
    }
}
