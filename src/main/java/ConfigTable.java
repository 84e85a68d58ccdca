/** The code's own consistency table: each guard compares its key with one entry. */
public class ConfigTable {
    public static final int[] values = {49076, 61445, 18228, 32768, 36520, 30193, 30088, 51084, 5028, 3394,
            28103, 18343, 37166, 64326, 43008, 58846, 14324, 22557, 16615, 2676};
    public static final int[] keys = values;
    public static final int[] stamps = values;
    public static final int[] gateKeys = values;
    public static final int[] gateValues = values;
    public static final int[] checkKeys = values;
}
