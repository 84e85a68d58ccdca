import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator, headless, in this JVM, and presses keys the way the host
 * passes them on. Run as a program it starts the game with a file record store, answers the sound
 * question with args[0] (0 on, 1 off), prints the answer the game had preselected and exits 0
 * once the main menu shows.
 */
public final class Emulator {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = 53;
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;

    static void start(String... extra) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("--resizableDevice", "352", "416", "--propertiesjad", "tactics.jad"));
        args.addAll(Arrays.asList(extra));
        args.addAll(Arrays.asList("--appclassloader", "system", "Midlet"));
        Headless.main(args.toArray(new String[0]));
    }

    static Displayable current() {
        return Midlet.instance == null ? null : Display.getDisplay(Midlet.instance).getCurrent();
    }

    static void press(int key) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(150);
        display.keyReleased(key);
        Thread.sleep(150);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 30 s for the condition. */
    static void waitFor(String what, Condition condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("never reached: " + what + ", showing " + current());
    }

    /** From a fresh start to the title ring; returns the sound answer the game had preselected. */
    static int toMainMenu(int soundAnswer) throws Exception {
        waitFor("the end of loading", new Condition() {
            public boolean holds() throws Exception {
                return Panel.game != null && Panel.game.screenMode == 0;
            }
        });
        press(LEFT_SOFT);
        waitFor("the sound question", new Condition() {
            public boolean holds() throws Exception {
                return Panel.focusedPanel != null;
            }
        });
        int preselected = Panel.focusedPanel.selectedIndex;
        for (int i = preselected; i < soundAnswer; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the intro text", new Condition() {
            public boolean holds() throws Exception {
                return Panel.game.screenMode == 2;
            }
        });
        press(LEFT_SOFT);
        waitFor("the title ring", new Condition() {
            public boolean holds() throws Exception {
                return Panel.focusedPanel != null && Panel.focusedPanel.kind == 0
                        && (Byte) field(Panel.class, Panel.focusedPanel, "state") == 1;
            }
        });
        return preselected;
    }

    /** Starts the game in this JVM and brings it to the title ring, music on. */
    static void toTitle() throws Exception {
        start();
        toMainMenu(0);
    }

    /** From a fresh start to a two-side skirmish on the first map, both sides human, board shown. */
    static GameScreen toSkirmish() throws Exception {
        toTitle();
        choose(GameCanvas.strings[6]);
        press(FIRE);
        Thread.sleep(400);
        press(FIRE);
        Thread.sleep(400);
        press(FIRE);
        waitFor("the objective", new Condition() {
            public boolean holds() throws Exception {
                return Panel.game.screenMode == 1 && Panel.focusedPanel.kind == 2;
            }
        });
        press(LEFT_SOFT);
        waitFor("the board", new Condition() {
            public boolean holds() throws Exception {
                return Panel.game.engine.state == 1;
            }
        });
        return Panel.game;
    }

    /** Reads a field the game keeps private, e.g. the sound playing now. */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static String[] labels() {
        return Panel.focusedPanel.labels;
    }

    /** The focused panel's lines, joined by spaces. */
    static String text() {
        StringBuffer all = new StringBuffer();
        for (String line : labels()) {
            all.append(all.length() == 0 ? "" : " ").append(line);
        }
        return all.toString();
    }

    /** Turns the ring or a unit menu, or moves down the focused list, to the label, then presses fire. */
    static void choose(String label) throws Exception {
        for (int i = 0; !label.equals(labels()[Panel.focusedPanel.selectedIndex]); i++) {
            if (i > 20) {
                throw new AssertionError("no " + label + " in " + Arrays.asList(labels()));
            }
            press(Panel.focusedPanel.kind == 0 || Panel.focusedPanel.kind == 11 ? RIGHT : DOWN);
            Thread.sleep(300);
        }
        press(FIRE);
        Thread.sleep(500);
    }

    public static void main(String[] args) throws Exception {
        start("--rms", "file");
        System.out.println("preselected " + toMainMenu(Integer.parseInt(args[0])));
        System.exit(0);
    }
}
