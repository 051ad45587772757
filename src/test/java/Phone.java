/*
 * Helpers shared by the tests. They boot the MIDlet in headless MicroEmulator, poll until a screen
 * or condition appears, choose list entries, press direction keys and read the board's private
 * grid. Tests send commands by calling commandAction on the test thread while the MIDlet's own
 * threads switch screens. Every check after a command therefore goes through waitFor, which polls
 * every 5 ms and fails after 10 seconds.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator, headless, as the phone would, and waits for its screens. */
class Phone {
    /**
     * The record store is kept in memory only. The system class loader lets tests cast the running
     * MIDlet to JokoSoko; a separate loader would make that cast throw ClassCastException.
     */
    static final String[] ARGS = {"--rms", "memory", "--appclassloader", "system", "JokoSoko",
            "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"};

    interface Condition {
        boolean holds();
    }

    /** A new MIDlet on a new memory record store, its splash dismissed, its main menu current. */
    static JokoSoko start() throws Exception {
        Headless.main(ARGS);
        JokoSoko midlet = (JokoSoko) MIDletBridge.getCurrentMIDlet();
        passSplash(midlet);
        return midlet;
    }

    /** Waits for the splash of a starting MIDlet, dismisses it and waits for the main menu. */
    static void passSplash(JokoSoko midlet) throws InterruptedException {
        // splashCanvas only exists once startup has created it, so it is checked for null before
        // the comparison.
        waitFor(() -> midlet.splashCanvas != null && JokoSoko.display.getCurrent() == midlet.splashCanvas);
        // A key press dismisses the splash.
        midlet.splashCanvas.keyPressed(0);
        waitForScreen(midlet.mainMenu);
    }

    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            // Fails with an AssertionError carrying "timed out" once 10 seconds pass without the
            // condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static void waitForScreen(Displayable screen) throws InterruptedException {
        waitFor(() -> JokoSoko.display.getCurrent() == screen);
    }

    static Alert waitForAlert(String text) throws InterruptedException {
        waitFor(() -> JokoSoko.display.getCurrent() instanceof Alert
                && text.equals(((Alert) JokoSoko.display.getCurrent()).getString()));
        return (Alert) JokoSoko.display.getCurrent();
    }

    /** Chooses an entry of a list by its text, as the select key does. */
    static void choose(JokoSoko midlet, List list, String entry) {
        // The first entry with exactly this text is chosen; a missing entry throws an
        // AssertionError naming the list's title.
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                midlet.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError(entry + " is not in " + list.getTitle());
    }

    /** Presses the keys of a path such as "URRD" on the board. */
    static void keys(SokobanCanvas board, String path) {
        for (char key : path.toCharArray()) {
            // Any letter other than U, D or L counts as right.
            int action = key == 'U' ? Canvas.UP : key == 'D' ? Canvas.DOWN : key == 'L' ? Canvas.LEFT : Canvas.RIGHT;
            // getKeyCode turns the game action into the device's key code, which keyPressed maps
            // back to the action.
            board.keyPressed(board.getKeyCode(action));
        }
    }

    static Tile[][] cells(SokobanCanvas board) throws Exception {
        // Reads the private field by its name, so renaming that field breaks every test that uses
        // this. The array returned is the board's own, so writes to it change the game.
        Field cells = SokobanCanvas.class.getDeclaredField("cells");
        cells.setAccessible(true);
        return (Tile[][]) cells.get(board);
    }
}
