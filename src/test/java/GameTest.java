/*
 * Checks how the board loads, moves and ends a level while the MIDlet runs in MicroEmulator. Tests
 * start a game from the main menu with newGame, press direction keys through Phone.keys, and read
 * the board's private Tile grid through Phone.cells. The grid is indexed as cells[column][row]:
 * the up key lowers the second index. Kind 1 moves with the keys, kind 3 is pushed, kind 2 stops a
 * push, 0 is open floor, and target marks goal cells. LEVEL_1_WIN holds a winning key path for
 * level 1 and is reused by PurchaseTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class GameTest {
    /**
     * 44 moves, matching the step count the win form reports; the path pushes the box from (5,4)
     * onto the target at (2,3).
     */
    static final String LEVEL_1_WIN = "URRRDDRRDRRULLLULULLDDDRRUURULLRDDDLLUULUURD";

    static JokoSoko newGame() throws Exception {
        JokoSoko midlet = Phone.start();
        Phone.choose(midlet, midlet.mainMenu, "新的游戏");
        Phone.waitForScreen(midlet.gameScreen);
        return midlet;
    }

    @Test
    public void newGameLoadsLevelOneAndContinueReturnsToIt() throws Exception {
        JokoSoko midlet = newGame();
        Tile[][] cells = Phone.cells(midlet.gameScreen);
        assertEquals(1, midlet.gameScreen.level);
        assertEquals(1, cells[1][3].kind);
        assertEquals(3, cells[5][4].kind);
        assertTrue(cells[2][3].target);
        assertEquals(0, cells[2][3].kind);
        // A started game adds a continue entry at the top of the main menu, giving 8 entries
        // instead of the 7 shown at start.
        assertEquals("继续游戏", midlet.mainMenu.getString(0));
        assertEquals(8, midlet.mainMenu.size());

        midlet.gameScreen.keyPressed(-6);
        Phone.waitForScreen(midlet.mainMenu);
        Phone.choose(midlet, midlet.mainMenu, "继续游戏");
        Phone.waitForScreen(midlet.gameScreen);
        // The grid is the same array object, so continuing keeps the board as it was instead of
        // loading the level again.
        assertSame(cells, Phone.cells(midlet.gameScreen));
        assertEquals(1, cells[1][3].kind);
    }

    @Test
    public void levelTwoHasItsPlayerBoxesTargetsAndPinkBox() throws Exception {
        JokoSoko midlet = newGame();
        // loadLevel is called directly, so no purchase is needed to reach level 2.
        midlet.gameScreen.loadLevel(2);
        Tile[][] cells = Phone.cells(midlet.gameScreen);
        assertEquals(1, cells[1][3].kind);
        assertEquals(3, cells[4][3].kind);
        assertEquals(3, cells[5][5].kind);
        assertTrue(cells[7][3].target && cells[7][3].kind == 0);
        assertTrue(cells[7][5].target && cells[7][5].kind == 0);
        // Kind 5 is the pink box, which aPinkBoxOnTheTargetDoesNotWin shows does not count toward
        // winning.
        assertEquals(5, cells[6][4].kind);
        assertEquals(2, cells[2][3].kind);
        assertEquals(2, cells[6][3].kind);
    }

    @Test
    public void stepsAndPushesFollowTheRules() throws Exception {
        JokoSoko midlet = newGame();
        SokobanCanvas board = midlet.gameScreen;
        Tile[][] cells = Phone.cells(board);
        Phone.keys(board, "U");
        assertEquals(1, cells[1][2].kind);
        assertEquals(0, cells[1][3].kind);

        // Starting from (1,2), four steps right reach (5,2) and the first down reaches (5,3). The
        // second down is refused, because the box at (5,4) would be pushed into the wall at (5,5).
        Phone.keys(board, "RRRRDD");
        assertEquals(1, cells[5][3].kind);
        assertEquals(3, cells[5][4].kind);
        assertEquals(2, cells[5][5].kind);

        // Left goes to (4,3) and down to (4,4), then right pushes the box from (5,4) to (6,4).
        Phone.keys(board, "LDR");
        assertEquals(0, cells[4][4].kind);
        assertEquals(1, cells[5][4].kind);
        assertEquals(3, cells[6][4].kind);

        board.loadLevel(3);
        cells = Phone.cells(board);
        // The last up meets two boxes in a row, at (4,5) and (4,4), and neither of them moves.
        Phone.keys(board, "DDRRU");
        assertEquals(1, cells[4][6].kind);
        assertEquals(3, cells[4][5].kind);
        assertEquals(3, cells[4][4].kind);

        // Key code -7 on the board returns to the main menu.
        board.keyPressed(-7);
        Phone.waitForScreen(midlet.mainMenu);
    }

    @Test
    public void winningStoresTheBestStepsOnlyWhenBeaten() throws Exception {
        JokoSoko midlet = newGame();
        Phone.keys(midlet.gameScreen, LEVEL_1_WIN);
        Phone.waitForScreen(midlet.submitForm);
        assertEquals(" 挑战第 1 关成功！", midlet.submitForm.getTitle());
        assertTrue(((StringItem) midlet.submitForm.get(0)).getText().contains("你只用了 44 步就搞定了！"));
        // The in-memory best is cleared first, so the 44 seen after loadScores must come from the
        // record store.
        JokoSoko.bestSteps[0] = 0;
        midlet.loadScores();
        assertEquals(44, JokoSoko.bestSteps[0]);

        midlet.commandAction(midlet.backCommand, midlet.submitForm);
        Phone.choose(midlet, midlet.mainMenu, "新的游戏");
        // "UD" adds two wasted steps, 46 in all, and the stored best must stay at 44.
        Phone.keys(midlet.gameScreen, "UD" + LEVEL_1_WIN);
        Phone.waitForScreen(midlet.submitForm);
        assertTrue(((StringItem) midlet.submitForm.get(0)).getText().contains("你只用了 46 步就搞定了！"));
        JokoSoko.bestSteps[0] = 0;
        midlet.loadScores();
        assertEquals(44, JokoSoko.bestSteps[0]);
    }

    @Test
    public void backOnTheWinFormRemovesContinueGame() throws Exception {
        JokoSoko midlet = newGame();
        Phone.keys(midlet.gameScreen, LEVEL_1_WIN);
        Phone.waitForScreen(midlet.submitForm);
        midlet.commandAction(midlet.backCommand, midlet.submitForm);
        Phone.waitForScreen(midlet.mainMenu);
        // Back on the win form ends the game, so the continue entry is gone and the menu has its 7
        // starting entries.
        assertEquals(7, midlet.mainMenu.size());
        assertEquals("新的游戏", midlet.mainMenu.getString(0));
    }

    @Test
    public void aPinkBoxOnTheTargetDoesNotWin() throws Exception {
        JokoSoko midlet = newGame();
        Tile[][] cells = Phone.cells(midlet.gameScreen);
        // The live grid is changed in place, turning the box at (5,4) into a pink one before the
        // winning path is played.
        cells[5][4].kind = 5;
        Phone.keys(midlet.gameScreen, LEVEL_1_WIN);
        // The path still pushes the pink box onto the target at (2,3), yet gameState stays 0 and
        // the win form never shows.
        assertEquals(5, cells[2][3].kind);
        assertEquals(0, midlet.gameScreen.gameState);
        assertNotSame(midlet.submitForm, JokoSoko.display.getCurrent());
    }
}
