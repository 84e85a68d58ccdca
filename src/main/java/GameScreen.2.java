import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class GameScreen {
    public final GameCanvas engine;
    public byte mode;
    public Sprite sprite;
    private Entity entity;
    public String[] commandNames;
    private byte[] slotFlags;
    private int[] slotStages;
    public Panel buttonB;
    private Panel logPanel;
    public static int integrityKey = 51084;

    // Reads the header of each of the three save slots and builds the slot selection panel.
    private Panel loadSaveSlots() {
        // Integrity check against the shared lookup table; fails silently with no panel.
        if (integrityKey == IntegrityTable.values[7]) {
            try {
                for (int i = 0; i < 3; i++) {
                    // Reset first so an empty or unreadable slot stays marked -1.
                    this.slotFlags[i] = (byte) -1;
                    this.slotStages[i] = -1;
                    byte[] data = null;
                    // A read failure is treated the same as an empty slot.
                    try {
                        data = this.engine.readRecord("save", i);
                    } catch (Exception e) {
                    }
                    if (data == null || data.length == 0) {
                        this.commandNames[i] = GameCanvas.texts[54];
                    } else {
                        // Record layout: level byte, role byte, two unused bytes, story state
                        // byte, then a big-endian gold short. That is at least 7 bytes.
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                        byte level = dis.readByte();
                        byte role = dis.readByte();
                        dis.readByte();
                        dis.readByte();
                        byte storyState = dis.readByte();
                        short gold = dis.readShort();
                        dis.close();
                        this.slotFlags[i] = storyState;
                        this.commandNames[i] = buildStatusText(level, role, gold);
                        this.slotStages[i] = role;
                    }
                }
            } catch (Exception e) {
            }
            String[] labels = new String[3];
            for (int i = 0; i < 3; i++) {
                // Gives labels such as texts[19] + "2/3".
                labels[i] = GameCanvas.texts[19] + (i + 1) + "/" + 3;
            }
            logPanel = new Panel((byte) 2, false);
            // Shows the first slot's status to start with.
            logPanel.setCaption(null, commandNames[0], 190, 215);
            Panel panel = new Panel((byte) 12, false);
            panel.addChild(logPanel, 120, 58, 17);
            buttonB = panel.setItems(labels, 0);
            panel.visible = true;
            panel.setLayout((byte) 0, true);
            return panel;
        }
        return null;
    }

}
