/** The guard table under the name its callers use; see ConfigTable. */
public class IntegrityTable {
    public static final int[] values = ConfigTable.values;
}
