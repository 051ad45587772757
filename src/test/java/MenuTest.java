/*
 * Covers the MIDlet's life outside the board: startup screens, main menu entries, high scores,
 * sound, help and about, exit, and pause and resume. Each test boots a new MIDlet in headless
 * MicroEmulator on an in-memory record store, mostly through Phone.start. It then sends commands
 * by calling commandAction directly and polls the display for the screen that should follow.
 * JokoSoko.display is static: the watcher allows for it being null, and the exit test expects it
 * to be null once the MIDlet has ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

public class MenuTest {
    @Test
    public void startShowsLoadingFormThenSplashThenMenu() throws Exception {
        java.util.List<Displayable> seen = new ArrayList<Displayable>();
        // Polls without sleeping so that a screen shown only briefly is still caught, and records
        // a screen only when it differs from the last one recorded.
        Thread watcher = new Thread(() -> {
            while (!Thread.interrupted()) {
                Displayable current = JokoSoko.display == null ? null : JokoSoko.display.getCurrent();
                if (current != null && (seen.isEmpty() || seen.get(seen.size() - 1) != current)) {
                    seen.add(current);
                }
            }
        });
        watcher.start();
        // The MIDlet is booted directly rather than through Phone.start, which would dismiss the
        // splash.
        Headless.main(Phone.ARGS);
        JokoSoko midlet = (JokoSoko) MIDletBridge.getCurrentMIDlet();
        // No key is pressed, so the splash must give way to the menu on its own within waitFor's
        // 10 seconds.
        Phone.waitFor(() -> midlet.mainMenu != null && seen.contains(midlet.mainMenu));
        watcher.interrupt();
        // join waits for the watcher to stop, so seen no longer changes while it is checked.
        watcher.join();

        // Exactly three distinct screens are expected, so nothing else may appear between loading,
        // splash and menu.
        assertEquals(3, seen.size());
        assertEquals("载入中...", ((Form) seen.get(0)).getTitle());
        assertSame(midlet.splashCanvas, seen.get(1));
        assertSame(midlet.mainMenu, seen.get(2));
        assertEquals(7, midlet.mainMenu.size());
        for (int i = 0; i < 7; i++) {
            assertEquals(midlet.menuItems[i], midlet.mainMenu.getString(i));
        }
    }

    @Test
    public void highScoresListTenLevelsOnANewStore() throws Exception {
        JokoSoko midlet = Phone.start();
        Phone.choose(midlet, midlet.mainMenu, "高分榜");
        Alert alert = (Alert) waitForAlertTitle("高分榜:");
        String[] lines = alert.getString().split("\n");
        // On a fresh in-memory store all ten levels read 9999 steps.
        assertEquals(10, lines.length);
        assertEquals("难度 1 : 9999 步", lines[0]);
        assertEquals("难度 10 : 9999 步", lines[9]);
    }

    @Test
    public void startWithAFullStoreStillReachesTheMenu() throws Exception {
        JokoSoko midlet = Phone.start();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(
                RecordStoreManager.class.getClassLoader(), new Class<?>[] {RecordStoreManager.class},
                (proxy, method, args) -> {
                    // Every call to the record store manager, whatever the method, throws
                    // RecordStoreFullException.
                    throw new RecordStoreFullException();
                }));
        // destroyApp and startApp restart the same MIDlet instance while storage fails; reaching
        // the menu through passSplash is the whole check.
        midlet.destroyApp(true);
        midlet.startApp();
        Phone.passSplash(midlet);
    }

    @Test
    public void soundEntryTurnsSoundOffAndOn() throws Exception {
        JokoSoko midlet = Phone.start();
        Phone.choose(midlet, midlet.mainMenu, "声音 开");
        // Sound starts on, and the entry at index 3 flips both soundOn and its own text each time
        // it is chosen.
        assertEquals(false, midlet.gameScreen.soundOn);
        assertEquals("声音 关", midlet.mainMenu.getString(3));
        Phone.choose(midlet, midlet.mainMenu, "声音 关");
        assertEquals(true, midlet.gameScreen.soundOn);
        assertEquals("声音 开", midlet.mainMenu.getString(3));
    }

    @Test
    public void helpAndAboutOpenAndGoBack() throws Exception {
        JokoSoko midlet = Phone.start();
        Phone.choose(midlet, midlet.mainMenu, "游戏帮助");
        Phone.waitForScreen(midlet.helpForm);
        midlet.commandAction(midlet.backCommand, midlet.helpForm);
        Phone.waitForScreen(midlet.mainMenu);

        Phone.choose(midlet, midlet.mainMenu, "游戏关于");
        Phone.waitForScreen(midlet.aboutForm);
        assertEquals("JokoSoko, 版本号： 1.0.0", ((StringItem) midlet.aboutForm.get(0)).getText());
        midlet.commandAction(midlet.backCommand, midlet.aboutForm);
        Phone.waitForScreen(midlet.mainMenu);
    }

    @Test
    public void exitOpensScoreFormWhoseExitEndsTheMidlet() throws Exception {
        JokoSoko midlet = Phone.start();
        // Exit on the main menu does not end the MIDlet; it shows smsForm first.
        midlet.commandAction(midlet.exitCommand, midlet.mainMenu);
        Phone.waitForScreen(midlet.smsForm);
        midlet.commandAction(midlet.exitCommand, midlet.smsForm);
        // Exit on smsForm ends the MIDlet: MicroEmulator's current MIDlet changes and the static
        // display is cleared.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNull(JokoSoko.display);
    }

    @Test
    public void resumeShowsTheScreenThatWasCurrent() throws Exception {
        JokoSoko midlet = Phone.start();
        Phone.choose(midlet, midlet.mainMenu, "游戏帮助");
        Phone.waitForScreen(midlet.helpForm);
        midlet.pauseApp();
        // Another screen takes the display while the MIDlet is paused.
        JokoSoko.display.setCurrent(new Form("来电"));
        Phone.waitFor(() -> JokoSoko.display.getCurrent() != midlet.helpForm);
        // startApp must bring back the screen that was current at pause, not the main menu.
        midlet.startApp();
        Phone.waitForScreen(midlet.helpForm);
    }

    /**
     * Works like Phone.waitForAlert but matches the alert's title instead of its text, since the
     * high-score text has many lines.
     */
    private static Displayable waitForAlertTitle(String title) throws InterruptedException {
        Phone.waitFor(() -> JokoSoko.display.getCurrent() instanceof Alert
                && title.equals(JokoSoko.display.getCurrent().getTitle()));
        return JokoSoko.display.getCurrent();
    }
}
