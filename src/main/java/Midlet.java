/*
 * Runs one GameCanvas on its own thread from the first startApp call, and on destroy stops it,
 * frees its sounds and clears the static instance.
 */
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    public static Midlet instance;
    private GameCanvas engine;

    public void startApp() {
        // Later startApp calls, such as after a pause, skip this so no second engine or thread is
        // made.
        if (instance == null) {
            instance = this;
            this.engine = new GameCanvas(this);
            new Thread(this.engine).start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (this.engine != null) {
            this.engine.stop();
            this.engine.releaseSounds();
        }
        this.engine = null;
        instance = null;
    }
}
