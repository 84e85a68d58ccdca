/** The guard table under the name its callers use; see ConfigTable. */
public class Integrity {
    public static final int[] values = ConfigTable.values;
}
