/*
 * Exercises the SMS purchases: unlocking a difficulty from payForm, passing to the next level from
 * the win form, and sending the score on exit. Whether a payment succeeds depends on the static
 * paid flag of the sms Connection class. While the flag is false every send throws IOException;
 * after setPaid(true) every send succeeds. The flag outlives a test, so unpaid resets it after
 * each one; otherwise a paid test would leave later tests paid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

public class PurchaseTest {
    @After
    public void unpaid() {
        Connection.setPaid(false);
    }

    static void chooseDifficulty(JokoSoko midlet, int level) throws Exception {
        Phone.choose(midlet, midlet.mainMenu, "游戏难度");
        Phone.waitForScreen(midlet.difficultyList);
        // The list index is level - 1, so level 3 is index 2.
        midlet.difficultyList.setSelectedIndex(level - 1, true);
        midlet.commandAction(midlet.okCommand, midlet.difficultyList);
    }

    static void winLevelOne(JokoSoko midlet) throws Exception {
        Phone.choose(midlet, midlet.mainMenu, "新的游戏");
        Phone.keys(midlet.gameScreen, GameTest.LEVEL_1_WIN);
        Phone.waitForScreen(midlet.submitForm);
    }

    @Test
    public void unpaidPurchasesUnlockNothing() throws Exception {
        JokoSoko midlet = Phone.start();
        chooseDifficulty(midlet, 3);
        Phone.waitForScreen(midlet.payForm);
        midlet.commandAction(midlet.continueCommand, midlet.payForm);
        // Without this pause waitForScreen would pass at once, before the failing send had any
        // chance to move the MIDlet away from payForm.
        Thread.sleep(200);
        Phone.waitForScreen(midlet.payForm);
        midlet.commandAction(midlet.backCommand, midlet.payForm);
        Phone.waitForScreen(midlet.mainMenu);

        winLevelOne(midlet);
        // Unpaid, continuing from the win form returns to the menu and stays on level 1.
        midlet.commandAction(midlet.continueCommand, midlet.submitForm);
        Phone.waitForScreen(midlet.mainMenu);
        assertEquals(1, midlet.gameScreen.level);

        midlet.commandAction(midlet.exitCommand, midlet.mainMenu);
        Phone.waitForScreen(midlet.smsForm);
        midlet.commandAction(midlet.continueCommand, midlet.smsForm);
        Thread.sleep(200);
        Phone.waitForScreen(midlet.smsForm);
        // The MIDlet is still the current one, so the failed score SMS did not end it.
        assertEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void paidUnlockLetsTheChosenDifficultyLoad() throws Exception {
        JokoSoko midlet = Phone.start();
        Connection.setPaid(true);
        chooseDifficulty(midlet, 3);
        Phone.waitForScreen(midlet.payForm);
        midlet.commandAction(midlet.continueCommand, midlet.payForm);
        // A paid purchase returns to the list, where OK now takes the unlocked difficulty.
        Phone.waitForScreen(midlet.difficultyList);
        midlet.commandAction(midlet.okCommand, midlet.difficultyList);
        Phone.waitForScreen(midlet.mainMenu);
        Phone.choose(midlet, midlet.mainMenu, "新的游戏");
        Phone.waitForScreen(midlet.gameScreen);
        assertEquals(3, midlet.gameScreen.level);
        // Level 3 places the player at (2,4).
        assertEquals(1, Phone.cells(midlet.gameScreen)[2][4].kind);
    }

    @Test
    public void paidPassLoadsTheNextLevelAndWrapsAfterTen() throws Exception {
        JokoSoko midlet = Phone.start();
        Connection.setPaid(true);
        winLevelOne(midlet);
        midlet.commandAction(midlet.continueCommand, midlet.submitForm);
        Phone.waitForScreen(midlet.gameScreen);
        assertEquals(2, midlet.gameScreen.level);

        // loadLevel sets level 10 directly, and the continue command is then sent even though
        // submitForm is not current.
        midlet.gameScreen.loadLevel(10);
        midlet.commandAction(midlet.continueCommand, midlet.submitForm);
        // This is checked with no wait, so the next level must be loaded before commandAction
        // returns; after level 10 the level wraps to 1.
        assertEquals(1, midlet.gameScreen.level);
        assertEquals(1, Phone.cells(midlet.gameScreen)[1][3].kind);
    }

    @Test
    public void paidScoreSmsEndsTheMidlet() throws Exception {
        JokoSoko midlet = Phone.start();
        Connection.setPaid(true);
        midlet.commandAction(midlet.exitCommand, midlet.mainMenu);
        Phone.waitForScreen(midlet.smsForm);
        midlet.commandAction(midlet.continueCommand, midlet.smsForm);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNull(JokoSoko.display);
    }
}
