/*
 * Calls the game's own methods directly on the shared MIDlet, which stays at the main menu. The
 * tests cover board building and winning, tile turning, key mapping, level growth, the score
 * table, online replies and text helpers. Tests change shared fields such as boardColumns,
 * playerId and the score entries, and several put back what later code needs. settle also resets
 * the puzzle after each test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the running MIDlet's own objects while it shows the main menu. */
public class RulesTest
{
    /**
     * Taken from the running MIDlet once the main menu is up, so the tests act on the same objects
     * the game loop uses.
     */
    static Game game;
    static PuzzleScreen puzzle;

    @BeforeClass
    public static void start()
    {
        game = Phone.mainMenu();
        puzzle = game.puzzle;
    }

    @After
    public void settle()
    {
        // Returns the puzzle to state 0 with an empty tile list, so a board built by one test is
        // not seen by the next.
        puzzle.state = 0;
        puzzle.tileList.removeAllElements();
    }

    /** A board as Play builds it with Preview on: solved until the countdown ends. */
    static void solvedBoard(int columns, int rows)
    {
        // With Preview on, setupBoard leaves the board solved; resetTiles then brings
        // connectedCount up to date.
        game.preview = true;
        game.boardColumns = columns;
        game.boardRows = rows;
        puzzle.setupBoard();
        puzzle.resetTiles();
    }

    @Test
    public void boardsAreAlwaysSolvableAndWonOnlyWhenEveryTileJoinsTheCentre()
    {
        // The sizes include the largest board the puzzle allows, and each is built 25 times
        // because boards are random.
        int[][] sizes = {{3, 3}, {4, 3}, {3, 5}, {puzzle.columns, puzzle.rows}};
        for (int[] size : sizes)
        {
            for (int n = 0; n < 25; n++)
            {
                solvedBoard(size[0], size[1]);
                assertEquals(size[0] * size[1], puzzle.tileCount);
                assertEquals(puzzle.tileCount, puzzle.connectedCount);
                assertEquals(PuzzleScreen.CHAR_WALLY, puzzle.tiles[puzzle.centerIndex()].type);
            }
        }

        solvedBoard(4, 3);
        puzzle.state = PuzzleScreen.STATE_NORMAL;
        // A quarter turn of one spark tile must keep checkWin from winning, and turning it back
        // must win.
        Tile end = puzzle.tiles[puzzle.findTileOfKind(PuzzleScreen.CHAR_SPARK)];
        end.rotate(1);
        puzzle.resetTiles();
        puzzle.checkWin();
        assertTrue(puzzle.connectedCount < puzzle.tileCount);
        assertEquals(PuzzleScreen.STATE_NORMAL, puzzle.state);
        end.rotate(-1);
        puzzle.resetTiles();
        puzzle.checkWin();
        assertEquals(PuzzleScreen.STATE_WON, puzzle.state);
        assertEquals("Continue", puzzle.buttons[0]);
    }

    @Test
    public void tilesTurnBothWaysAndKeysWaitForTheTurn()
    {
        solvedBoard(3, 3);
        Tile tile = puzzle.tiles[0];
        // Rotation stays in 0 to 3: 0 - 1 gives 3, 3 + 2 = 5 gives 1, and 1 - 5 = -4 gives 0.
        tile.rotation = 0;
        tile.rotate(-1);
        assertEquals(3, tile.rotation);
        tile.rotate(2);
        assertEquals(1, tile.rotation);
        tile.rotate(-5);
        assertEquals(0, tile.rotation);
        Tile empty = new Tile(0);
        empty.rotate(1);
        assertEquals("an empty cell never turns", 0, empty.rotation);

        puzzle.state = PuzzleScreen.STATE_NORMAL;
        puzzle.cursorX = puzzle.cursorY = 0;
        // Action 1001, which is KEY_NUM1 during play, queues the tile under the cursor as
        // pendingTile with reverseSelect set.
        assertTrue(puzzle.handleAction(1001));
        assertEquals(0, puzzle.pendingTile);
        assertTrue(puzzle.reverseSelect);
        puzzle.cursorX = 1;
        // FIRE on another tile is ignored while a turn is pending.
        puzzle.handleAction(Canvas.FIRE);
        assertEquals("a turn waits for the one before", 0, puzzle.pendingTile);
        assertTrue(puzzle.reverseSelect);

        // While tiles move, actions are consumed without effect, but 1000, the Pause action,
        // returns false so that the caller handles it.
        puzzle.animating = true;
        assertTrue(puzzle.handleAction(Canvas.LEFT));
        assertEquals("keys are swallowed while tiles move", 1, puzzle.cursorX);
        assertFalse("but Pause still gets through", puzzle.handleAction(1000));
        puzzle.animating = false;
        puzzle.pendingTile = -1;
    }

    @Test
    public void nextLevelGrowsTheLaggingSideUpToTheBoard()
    {
        int columns = game.boardColumns, rows = game.boardRows;
        game.highScores.addedFromPlay = true;
        game.boardColumns = 3;
        game.boardRows = 3;
        puzzle.columns = 10;
        puzzle.rows = 5;
        // With a 10 by 5 limit, 3 by 3 grows to 4, 5 and 6 columns, and only then to 4 rows.
        game.advanceLevel();
        assertEquals(4, game.boardColumns);
        game.advanceLevel();
        game.advanceLevel();
        assertEquals(6, game.boardColumns);
        game.advanceLevel();
        assertEquals("rows grow once they lag", 4, game.boardRows);
        game.boardColumns = 10;
        game.boardRows = 5;
        // At the full 10 by 5, no further level is offered.
        assertFalse(game.canAdvance());
        game.highScores.addedFromPlay = false;
        game.boardColumns = columns;
        game.boardRows = rows;
        // Restores the size, rebuilds the board and saves, so the stored record keeps the earlier
        // size.
        puzzle.startGame();
        game.save();
    }

    @Test
    public void highScoresKeepTenBestFirstWithTiesBelowAndRollBackAfterAnOnlineView()
    {
        HighScores scores = game.highScores;
        scores.entries.removeAllElements();
        scores.lineCount = 0;
        // Equal scores go below those already there, so A stays ahead of B. C, with 70, goes on
        // top and is selected.
        scores.addScore("A", 50);
        scores.addScore("B", 50);
        scores.addScore("C", 70);
        assertEquals(0, scores.selectedRow);
        assertEquals("C A B", scores.getName(0) + " " + scores.getName(1) + " " + scores.getName(2));
        // Nine more scores, 20 to 28, make twelve, and only ten are kept: C, A, B, then 28 down to
        // 22.
        for (int i = 0; i < 9; i++) scores.addScore("x" + i, 20 + i);
        assertEquals(10, scores.lineCount);
        assertEquals(28, scores.getScore(3));
        assertEquals(22, scores.getScore(9));
        // A new 22 ties the last row and goes below it, off the table, so nothing is selected and
        // Name is not offered.
        scores.addScore("tie with the last", 22);
        assertEquals(-1, scores.selectedRow);
        assertNull("no Name for a score off the table", scores.buttons[1]);

        Object[] local = scores.entries.toArray();
        // An online reply replaces the shown rows; rollback brings back the local entries and
        // count.
        scores.restoreFrom("3\n0\n1\n90 5a$\n");
        assertEquals(1, scores.lineCount);
        scores.rollback();
        assertArrayEquals(local, scores.entries.toArray());
        assertEquals(10, scores.lineCount);
    }

    @Test
    public void onlineRepliesAreReadAndNamesSentAsHex()
    {
        HighScores scores = game.highScores;
        // Each character is sent as lower-case hex followed by $, with ë as eb.
        assertEquals("5a$6f$eb$", scores.toHex("Zo\u00eb"));
        scores.entries.removeAllElements();
        assertEquals("&Name=null&Score=-1", scores.toQueryString());
        scores.addScore("Ann", 500);
        assertEquals("&Name=41$6e$6e$&Score=500", scores.toQueryString());

        // Reply lines are the player id, the selected row and the row count, then one "score name"
        // line per row.
        scores.restoreFrom("7\n1\n3\n900 5a$6f$eb$\n500 41$6e$6e$\n100 zz\n");
        assertEquals(7, scores.playerId);
        assertEquals(1, scores.selectedRow);
        assertEquals(3, scores.lineCount);
        assertEquals("Zo\u00eb", scores.getName(0));
        assertEquals("Ann", scores.getName(1));
        assertEquals("a name that is not hex stays as sent", "zz", scores.getName(2));
        assertEquals(100, scores.getScore(2));

        scores.restoreFrom("9\n");
        assertEquals(9, scores.playerId);
        assertEquals("missing lines read as 0", 0, scores.lineCount);
        scores.rollback();
        scores.playerId = -1;
    }

    @Test
    public void textIsFilledInAndMissingIdsShowTheirNumber()
    {
        // Every occurrence of the marker is replaced, and an empty replacement is allowed.
        assertEquals("a7b7", App.replaceText("a%1%b%1%", "%1%", "7"));
        assertEquals("", App.replaceText("%1%", "%1%", ""));
        assertEquals("Score: 12", App.getFormattedString(23, 1, "12"));
        // A negative id gives null; an id with no string gives STR_ followed by its number.
        assertNull(App.getString(-1));
        assertEquals("STR_45", App.getString(45));
    }

    @Test
    public void textWrapsAtSpacesNewlinesAndDotsAndTruncatesWithDots()
    {
        Font font = Theme.plainSmallFont;
        // Lines break at spaces, at newlines and after a dot. A glyph wider than the width still
        // gets a line of its own.
        assertArrayEquals(new String[] {"one two", "three"}, Screen.wrapText("one two three", font, font.stringWidth("one two")));
        assertArrayEquals(new String[] {"a", "b"}, Screen.wrapText("a\nb", font, 1000));
        assertEquals("www.", Screen.wrapText("www.example", font, font.stringWidth("www.exa"))[0]);
        assertArrayEquals("one glyph per line when none fits", new String[] {"W", "W"}, Screen.wrapText("WW", font, 1));
        assertNull(Screen.wrapText(null, font, 100));

        // Text that fits is unchanged; otherwise it is cut to fit with three dots, and width 0
        // gives an empty string.
        assertEquals("hello", Screen.truncateText("hello", font, 1000));
        assertEquals("hello...", Screen.truncateText("hello world", font, font.stringWidth("hello...")));
        assertEquals("", Screen.truncateText("hello", font, 0));
    }

    @Test
    public void softKeysAndKeypadMapToActions()
    {
        // The left soft key (-6) acts as FIRE; the right one (-7) and code 0 act as Pause (1000).
        // Keypad 2, 4, 6, 8 and 5 act as the arrows and FIRE.
        assertEquals(Canvas.FIRE, Sound.translateKey(game, -6, Game.SCREEN_MAIN));
        assertEquals(1000, Sound.translateKey(game, -7, Game.SCREEN_MAIN));
        assertEquals(1000, Sound.translateKey(game, 0, Game.SCREEN_MAIN));
        assertEquals(Canvas.UP, Sound.translateKey(game, Canvas.KEY_NUM2, Game.SCREEN_MAIN));
        assertEquals(Canvas.LEFT, Sound.translateKey(game, Canvas.KEY_NUM4, Game.SCREEN_MAIN));
        assertEquals(Canvas.RIGHT, Sound.translateKey(game, Canvas.KEY_NUM6, Game.SCREEN_MAIN));
        assertEquals(Canvas.DOWN, Sound.translateKey(game, Canvas.KEY_NUM8, Game.SCREEN_MAIN));
        assertEquals(Canvas.FIRE, Sound.translateKey(game, Canvas.KEY_NUM5, Game.SCREEN_MAIN));
        // KEY_NUM1 becomes 1001 only in play with the puzzle NORMAL, not at the menu or in the
        // countdown; in play KEY_NUM3 acts as FIRE.
        assertNotEquals(1001, Sound.translateKey(game, Canvas.KEY_NUM1, Game.SCREEN_MAIN));
        puzzle.state = PuzzleScreen.STATE_NORMAL;
        assertEquals(1001, Sound.translateKey(game, Canvas.KEY_NUM1, Game.GAME_PLAY));
        assertEquals(Canvas.FIRE, Sound.translateKey(game, Canvas.KEY_NUM3, Game.GAME_PLAY));
        puzzle.state = PuzzleScreen.STATE_COUNTDOWN;
        assertNotEquals(1001, Sound.translateKey(game, Canvas.KEY_NUM1, Game.GAME_PLAY));
    }
}
