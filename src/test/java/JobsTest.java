/*
 * Drives one shared MIDlet, started once through Phone, job by job in name order, by pressing key
 * codes and waiting for the game loop to reach each state. Each job after the first returns to the
 * main menu through Phone.mainMenu, but the jobs still depend on one another. j02 needs a score
 * table with no saved scores, and winRound needs Preview left on. j11 and j12 use the server
 * process that j10 starts, and j99 ends the MIDlet, so it must sort last. The score server runs as
 * a separate JVM on PORT and is stopped after the class.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test for each job, through the running MIDlet. They share it and run in name order; each
 * starts from the main menu and the exit test comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
    static final int PORT = 18765;
    /**
     * Started by j10, killed by j12 so the phone finds no server, and stopped again after the
     * class.
     */
    static Process scoreServer;

    /** Plays a round from the main menu with Preview on, turning each tile back to its solved turn. */
    static PuzzleScreen winRound(Game game)
    {
        // Row 0 of the main menu is Play, so the caller must be at the main menu.
        Phone.choose(0);
        PuzzleScreen p = game.puzzle;
        // During the countdown with Preview on, the board is shown solved (j03 checks this), so
        // the rotations read now are each tile's target.
        Phone.waitFor("the solved preview", () -> game.state == Game.GAME_PLAY && p.state == PuzzleScreen.STATE_COUNTDOWN);
        int[] solved = new int[p.tiles.length];
        for (int i = 0; i < solved.length; i++) solved[i] = p.tiles[i].rotation;
        // Keys are swallowed while tiles move, so the first press must wait until the scramble
        // animation ends.
        Phone.waitFor("the scramble", () -> p.state == PuzzleScreen.STATE_NORMAL && !p.animating);
        // Tiles are visited in row-major order, and the state check ends the loop once a turn wins
        // the round. The cursor only moves right or down, which relies on it wrapping from the
        // last column back to column 0.
        for (int i = 0; i < solved.length && p.state == PuzzleScreen.STATE_NORMAL; i++)
        {
            while (p.cursorX != i % p.gridWidth) Phone.press(Phone.RIGHT);
            while (p.cursorY != i / p.gridWidth) Phone.press(Phone.DOWN);
            // Counts the clockwise turns still needed, kept in 0 to 3 by adding 4 before the
            // modulo. A tile solved at 1 and now at 2 gives (1 - 2 + 4) % 4 = 3; one solved at 0
            // and now at 3 gives 1.
            int turns = (solved[i] - p.tiles[i].rotation + 4) % 4;
            // Three clockwise turns equal one turn back, so that case takes a single TURN_BACK
            // press.
            if (turns == 3) turn(p, Phone.TURN_BACK);
            else for (int k = 0; k < turns && p.state == PuzzleScreen.STATE_NORMAL; k++) turn(p, Phone.FIRE);
        }
        Phone.waitFor("the win", () -> p.state == PuzzleScreen.STATE_WON);
        return p;
    }

    /**
     * Waits until no tile is pending or selected, because a second turn is ignored while the first
     * is pending (see RulesTest). The pause then gives the game loop time before the next key.
     */
    static void turn(PuzzleScreen p, int key)
    {
        Phone.press(key);
        Phone.waitFor("the turn", () -> p.pendingTile == -1 && p.selectedIndex == -1);
        Phone.pause(60);
    }

    /**
     * Flattens the shown table into "name score" strings, so whole tables can be compared with
     * equals across saves, reloads and online views.
     */
    static Vector<String> names(HighScores scores)
    {
        Vector<String> names = new Vector<>();
        for (int i = 0; i < scores.lineCount; i++) names.addElement(scores.getName(i) + " " + scores.getScore(i));
        return names;
    }

    static void startScoreServer() throws Exception
    {
        // Uses the Java installation that runs the tests and launches ScoreServer.java directly
        // from source.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Stderr is merged into stdout, so the line read below is whatever the process prints
        // first.
        scoreServer = new ProcessBuilder(java, "stubs/server/ScoreServer.java", Integer.toString(PORT)).redirectErrorStream(true).start();
        // Blocks until the server prints a line. The server prints "listening" only after the port
        // is bound, so no request goes out before the server can answer it.
        assertTrue(new java.io.BufferedReader(new java.io.InputStreamReader(scoreServer.getInputStream())).readLine().contains("listening"));
    }

    @AfterClass
    public static void stopScoreServer()
    {
        // The null check covers runs in which j10 never started the server.
        if (scoreServer != null) scoreServer.destroy();
    }

    @Test
    public void j01_startShowsTheTitleThenTheMainMenu()
    {
        // Phone.start returns as soon as the state reaches the title, so on this first start the
        // title is still up when checked.
        Game game = Phone.start();
        assertEquals(Game.SCREEN_TITLE, game.state);
        assertEquals(20, game.loadStep);
        Phone.waitFor("the main menu", () -> game.state == Game.SCREEN_MAIN);
        Screen menu = game.screens[Game.SCREEN_MAIN];
        assertEquals("Menu", menu.title);
        // Later jobs pick rows by index through Phone.choose: 0 is Play, 1 Options, 2 High scores,
        // 3 About, 4 Help and 5 Exit.
        assertArrayEquals(new String[] {"Play", "Options", "High scores", "About", "Help", "Exit"}, menu.lines);
        assertArrayEquals(new String[] {"Select", "Exit"}, menu.buttons);
    }

    @Test
    public void j02_localScoresStartEmptyThenListWonRoundsBestFirst()
    {
        Game game = Phone.mainMenu();
        HighScores scores = game.highScores;
        // High scores, then row 2 of the scores menu, opens the local table (state 17).
        Phone.choose(2);
        Phone.choose(2);
        assertEquals(17, game.state);
        assertEquals("Local scores", scores.title);
        assertEquals(0, scores.lineCount);
        assertEquals("No scores yet.", String.join(" ", scores.emptyNotice.lines));
        // SELECT on the empty table returns to the scores menu.
        Phone.press(Phone.SELECT);
        assertEquals(Game.SCREEN_SCORES, game.state);

        int[] won = new int[2];
        for (int round = 0; round < 2; round++)
        {
            Phone.mainMenu();
            // The score falls while a round is played, so each won score is read back rather than
            // fixed.
            won[round] = winRound(game).score;
            Phone.press(Phone.SELECT);
            assertEquals(17, game.state);
            // SELECT leaves the table for the bigger-board offer, and BACK declines it (see j06),
            // so the board size is unchanged for the next round.
            Phone.press(Phone.SELECT, Phone.BACK);
        }
        Phone.mainMenu();
        Phone.choose(2);
        Phone.choose(2);
        assertEquals(2, scores.lineCount);
        // The table is ordered best first, whichever round scored more.
        assertEquals(Math.max(won[0], won[1]), scores.getScore(0));
        assertEquals(Math.min(won[0], won[1]), scores.getScore(1));
        // Player is the default name, since no name has been entered yet.
        assertEquals("Player", scores.getName(1));
    }

    @Test
    public void j03_playARoundFromPreviewToTheScoreTable()
    {
        Game game = Phone.mainMenu();
        PuzzleScreen p = game.puzzle;
        Phone.choose(0);
        Phone.waitFor("the preview", () -> p.state == PuzzleScreen.STATE_COUNTDOWN);
        assertEquals(game.boardColumns, p.gridWidth);
        assertEquals(game.boardRows, p.gridHeight);
        // As in RulesTest, resetTiles runs before connectedCount is read, so the count matches the
        // tiles shown.
        p.resetTiles();
        assertEquals("shown solved", p.tileCount, p.connectedCount);
        Phone.waitFor("the scramble", () -> p.state == PuzzleScreen.STATE_NORMAL && !p.animating);
        assertTrue("scrambled", p.connectedCount < p.tileCount);
        assertEquals("Rotate", p.buttons[0]);

        int score = p.score;
        Phone.pause(300);
        // The score counts down during play; j04 checks that it holds while paused.
        assertTrue("the score falls", p.score < score);

        // The cursor wraps at the edges: two RIGHT and two DOWN end at column 0, row 0, and LEFT
        // and UP from there reach the last column and row.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN);
        assertEquals(0, p.cursorX);
        assertEquals(0, p.cursorY);
        Phone.press(Phone.LEFT, Phone.UP);
        assertEquals(p.gridWidth - 1, p.cursorX);
        assertEquals(p.gridHeight - 1, p.cursorY);
        // The last tile in row-major order is the bottom-right cell, which is now under the
        // cursor.
        Tile tile = p.tiles[p.tileCount - 1];
        int turn = tile.rotation;
        turn(p, Phone.FIRE);
        // FIRE turns the tile one step clockwise, modulo 4, and TURN_BACK undoes it.
        assertEquals((turn + 1) % 4, tile.rotation);
        turn(p, Phone.TURN_BACK);
        assertEquals(turn, tile.rotation);
        Phone.press(Phone.RIGHT, Phone.DOWN);

        // Returning to the menu abandons this round; Phone.mainMenu does it by setting nextState.
        Phone.mainMenu();
        int before = game.highScores.lineCount;
        score = winRound(game).score;
        // On a won board the left soft key reads Continue instead of Rotate.
        assertEquals("Continue", p.buttons[0]);
        Phone.press(Phone.SELECT);
        assertEquals(17, game.state);
        assertEquals(before + 1, game.highScores.lineCount);
        // selectedRow marks the row where the new score landed.
        assertEquals(score, game.highScores.getScore(game.highScores.selectedRow));
        Phone.press(Phone.SELECT, Phone.BACK);
    }

    @Test
    public void j04_pauseMenuAndResume()
    {
        Game game = Phone.mainMenu();
        PuzzleScreen p = game.puzzle;
        Phone.choose(0);
        // Waits for play proper, so that BACK opens the pause menu.
        Phone.waitFor("play", () -> p.state == PuzzleScreen.STATE_NORMAL && !p.animating);
        // Kept to prove that resuming reuses the board rather than building a new one.
        Tile[] board = p.tiles;
        Phone.press(Phone.BACK);
        assertEquals(Game.SCREEN_PLAY_PAUSE, game.state);
        Screen menu = game.screens[Game.SCREEN_PLAY_PAUSE];
        assertArrayEquals(new String[] {"Resume", "Help", "Sound On", "Quit game"}, menu.lines);
        int score = p.score;
        Phone.pause(300);
        assertEquals("the score waits", score, p.score);

        // Help (state 5) returns to the pause menu on SELECT.
        Phone.choose(1);
        assertEquals(5, game.state);
        Phone.press(Phone.SELECT);
        assertEquals(Game.SCREEN_PLAY_PAUSE, game.state);
        // Each toggle changes the row label at once; the second toggle leaves sound on for later
        // jobs.
        Phone.choose(2);
        assertFalse(Sound.soundEnabled);
        assertEquals("Sound Off", menu.lines[2]);
        Phone.choose(2);
        assertTrue(Sound.soundEnabled);
        Phone.choose(0);
        assertEquals(Game.GAME_PLAY, game.state);
        assertSame("the same board", board, p.tiles);
        assertEquals(0, p.pauseStart);

        // Showing another Displayable hides the game canvas, as an incoming call would, and that
        // alone must pause the game.
        Display phone = Display.getDisplay(App.instance);
        phone.setCurrent(new Form("Incoming call"));
        Phone.waitFor("the game to pause", () -> game.paused);
        phone.setCurrent(game);
        // Coming back lands in the pause menu, not straight back in play.
        Phone.waitFor("the pause menu", () -> game.state == Game.SCREEN_PLAY_PAUSE);
        Phone.choose(3);
        assertEquals(Game.SCREEN_MAIN, game.state);
    }

    @Test
    public void j05_nameANewHighScore()
    {
        Game game = Phone.mainMenu();
        HighScores scores = game.highScores;
        winRound(game);
        // SELECT opens the local table with this round's row selected.
        Phone.press(Phone.SELECT);
        int row = scores.selectedRow;
        // The right soft key reads Name for this round's row, and BACK presses it.
        assertEquals("Name", scores.buttons[1]);
        Phone.press(Phone.BACK);
        assertEquals(Game.SCREEN_NAME_ENTRY, game.state);
        assertEquals(game.player, game.textBox.getString());

        // The TextBox is a native screen, so its OK and Cancel are driven by calling commandAction
        // directly.
        game.textBox.setString(" \n ");
        game.commandAction(game.okCommand, game.textBox);
        assertEquals("an empty name is refused", Game.SCREEN_NAME_ENTRY, game.state);
        game.textBox.setString(" Ann ");
        // Surrounding spaces are trimmed, and the name goes to both the row and the player name
        // used for later scores.
        game.commandAction(game.okCommand, game.textBox);
        assertEquals(17, game.state);
        assertEquals("Ann", scores.getName(row));
        assertEquals("Ann", game.player);

        Phone.press(Phone.BACK);
        game.textBox.setString("Bob");
        // Cancel returns to the table and keeps the earlier name.
        game.commandAction(game.cancelCommand, game.textBox);
        assertEquals(17, game.state);
        assertEquals("Ann", scores.getName(row));
        Phone.press(Phone.SELECT, Phone.BACK);
        assertEquals(Game.SCREEN_SCORES, game.state);
    }

    @Test
    public void j06_nextLevelOfferAfterANewHighScore()
    {
        Game game = Phone.mainMenu();
        int columns = game.boardColumns, rows = game.boardRows;
        winRound(game);
        // The first SELECT opens the table, and the second leaves it for the bigger-board offer
        // (state 19).
        Phone.press(Phone.SELECT, Phone.SELECT);
        assertEquals(19, game.state);
        assertEquals("Try a bigger board?", String.join(" ", game.screens[19].lines));
        Phone.press(Phone.BACK);
        assertEquals(Game.SCREEN_SCORES, game.state);
        // Only the total of columns and rows is compared, so the check does not depend on which
        // side would have grown.
        assertEquals(columns + rows, game.boardColumns + game.boardRows);

        Phone.mainMenu();
        winRound(game);
        // The third SELECT accepts the offer, which starts a new round at once.
        Phone.press(Phone.SELECT, Phone.SELECT, Phone.SELECT);
        assertEquals(Game.GAME_PLAY, game.state);
        // Accepting adds exactly one column or one row.
        assertEquals(columns + rows + 1, game.boardColumns + game.boardRows);
        assertEquals(game.boardColumns * game.boardRows, game.puzzle.tileCount);
        // BACK pauses that round, and Quit game ends it.
        Phone.press(Phone.BACK);
        Phone.choose(3);
    }

    @Test
    public void j07_boardSizeKeptBySelectRestoredByBack()
    {
        Game game = Phone.mainMenu();
        Phone.choose(1);
        // Options, then its row 0, Board size, opens the size screen (state 10).
        Phone.choose(0);
        assertEquals(10, game.state);
        BoardScreen sizes = (BoardScreen) game.screens[10];
        assertTrue("the hint is up", sizes.firstRun);
        int columns = game.boardColumns;
        // The first key only clears the hint.
        Phone.press(Phone.LEFT);
        assertFalse("the first key clears the hint", sizes.firstRun);
        assertEquals("and leaves the size alone", columns, game.boardColumns);
        while (game.boardColumns > 3) Phone.press(Phone.LEFT);
        // The extra LEFT shows that columns stop at 3; the UP presses lower rows to 3.
        Phone.press(Phone.LEFT, Phone.UP, Phone.UP, Phone.UP);
        assertEquals(3, game.boardColumns);
        assertEquals(3, game.boardRows);
        // Size changes reach the puzzle at once: 3 by 3 becomes 4 columns and 5 rows.
        Phone.press(Phone.RIGHT, Phone.DOWN, Phone.DOWN);
        assertEquals(4, game.puzzle.gridWidth);
        assertEquals(5, game.puzzle.gridHeight);
        // SELECT keeps the size and stores it, which the zeroing and reload below prove.
        Phone.press(Phone.SELECT);
        assertEquals(Game.SCREEN_OPTIONS, game.state);
        // Preview must stay on, because winRound relies on it.
        assertTrue("Preview is kept", game.preview);
        game.boardColumns = game.boardRows = 0;
        game.loadRecord();
        assertEquals(4, game.boardColumns);
        assertEquals(5, game.boardRows);

        Phone.choose(0);
        while (game.boardColumns < game.puzzle.columns) Phone.press(Phone.RIGHT);
        // One more RIGHT at puzzle.columns leaves the width at that limit.
        Phone.press(Phone.RIGHT);
        assertEquals(game.puzzle.columns, game.boardColumns);
        // BACK discards the change and restores the 4 by 5 that SELECT kept.
        Phone.press(Phone.BACK);
        assertEquals(Game.SCREEN_OPTIONS, game.state);
        assertEquals(4, game.boardColumns);
        assertEquals(5, game.boardRows);
    }

    @Test
    public void j08_optionsToggleTheirLabelsAndSaveAtOnce()
    {
        Game game = Phone.mainMenu();
        Phone.choose(1);
        Screen options = game.screens[Game.SCREEN_OPTIONS];
        assertArrayEquals(new String[] {"Board size", "Preview On", "Sound On"}, options.lines);
        Phone.choose(1);
        Phone.choose(2);
        assertArrayEquals(new String[] {"Board size", "Preview Off", "Sound Off"}, options.lines);
        // Setting the fields by hand and then reloading proves that each toggle was already saved.
        game.preview = Sound.soundEnabled = true;
        game.loadRecord();
        assertFalse(game.preview);
        assertFalse(Sound.soundEnabled);
        // Toggling both back leaves Preview and Sound on, which winRound and j09 rely on.
        Phone.choose(1);
        Phone.choose(2);
        assertArrayEquals(new String[] {"Board size", "Preview On", "Sound On"}, options.lines);
    }

    @Test
    public void j09_recordStoreKeepsEveryField()
    {
        Game game = Phone.mainMenu();
        HighScores scores = game.highScores;
        game.highScores.playerId = 42;
        game.boardRows = 6;
        Sound.musicEnabled = false;
        game.save();
        Vector<String> table = names(scores);
        String player = game.player;

        // Everything in memory is overwritten, so only loadRecord can bring the values back.
        scores.entries.removeAllElements();
        scores.playerId = -1;
        game.player = "x";
        game.boardColumns = game.boardRows = 9;
        Sound.soundEnabled = game.preview = Sound.musicEnabled = false;
        game.loadRecord();

        assertEquals(table, names(scores));
        assertEquals(42, scores.playerId);
        assertEquals(player, game.player);
        // The columns come from what j07 saved.
        assertEquals(4, game.boardColumns);
        assertEquals(6, game.boardRows);
        assertTrue(Sound.soundEnabled);
        assertTrue(game.preview);
        assertFalse(Sound.musicEnabled);
        // The id and music setting go back to their earlier values and are saved, so j10 starts
        // with no online id.
        scores.playerId = -1;
        Sound.musicEnabled = true;
        game.save();
    }

    @Test
    public void j10_submitTheBestScoreOnline() throws Exception
    {
        startScoreServer();
        Game game = Phone.mainMenu();
        HighScores scores = game.highScores;
        Vector<String> local = names(scores);
        Phone.choose(2);
        // Row 0 of the scores menu sends the best local score after a confirmation screen (state
        // 14).
        Phone.choose(0);
        assertEquals("Send your best score?", String.join(" ", game.screens[14].lines));
        Phone.press(Phone.SELECT);
        // The online table arrives later, on the same table screen (state 17), now titled Online
        // scores.
        Phone.waitFor("the online table", () -> game.state == 17);
        assertEquals("Online scores", scores.title);
        // The server has just started, so only this phone's row is in its table, selected as row
        // 0.
        assertEquals(1, scores.lineCount);
        assertEquals(0, scores.selectedRow);
        assertEquals(local.elementAt(0), names(scores).elementAt(0));
        // For a request with no id, the server hands out ids counting up from 1.
        assertTrue(scores.playerId > 0);
        Phone.press(Phone.SELECT);
        assertEquals(Game.SCREEN_SCORES, game.state);
        // Row 2 shows the local table again, unchanged by the online rows.
        Phone.choose(2);
        assertEquals("Local scores", scores.title);
        assertEquals(local, names(scores));
    }

    @Test
    public void j11_fetchTheOnlineTopTen() throws Exception
    {
        Game game = Phone.mainMenu();
        HighScores scores = game.highScores;
        Object best = names(scores).elementAt(0);
        // Posts another player's score straight to the server under the MaxSize the phone uses, so
        // the fetch below sees two rows. UID -1 gets a new id, and the name is hex-encoded as the
        // phone does it.
        InputStream reply = new URL("http://127.0.0.1:" + PORT + "/post?UID=-1&MaxSize=" + game.puzzle.maxTime()
            + "&Top=10&Name=" + scores.toHex("Zo\u00eb") + "&Score=999999").openStream();
        // Reading the reply in full makes sure the post has finished before the phone fetches.
        reply.readAllBytes();
        reply.close();
        Phone.choose(2);
        // Row 1 of the scores menu fetches the online top ten once SELECT confirms.
        Phone.choose(1);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the online table", () -> game.state == 17);
        assertEquals(2, scores.lineCount);
        // 999999 beats this phone's best, so the other player is on top.
        assertEquals("Zo\u00eb 999999", names(scores).elementAt(0));
        assertEquals(best, names(scores).elementAt(1));
        assertEquals(-1, scores.selectedRow);
        Phone.press(Phone.SELECT);
    }

    @Test
    public void j12_onlineFailureAndCancel() throws Exception
    {
        // Waiting for the process to end frees the port, so the phone's connection is refused.
        scoreServer.destroy();
        scoreServer.waitFor();
        Game game = Phone.mainMenu();
        Vector<String> local = names(game.highScores);
        Phone.choose(2);
        Phone.choose(0);
        Phone.press(Phone.SELECT);
        // A refused connection leads to the failure screen (state 18).
        Phone.waitFor("the failure screen", () -> game.state == 18);
        assertEquals("Connection failed.", String.join(" ", game.screens[18].lines));
        Phone.press(Phone.SELECT);
        assertEquals(Game.SCREEN_SCORES, game.state);

        // A bare socket on the same port accepts the phone's connection but answers nothing until
        // told to, which holds the fetch open.
        try (ServerSocket silent = new ServerSocket(PORT, 1, java.net.InetAddress.getByName("127.0.0.1")))
        {
            Phone.choose(1);
            Phone.press(Phone.SELECT);
            // While the request is open, the waiting screen (state 16) offers Cancel on the right
            // soft key.
            assertEquals(16, game.state);
            assertEquals("Cancel", game.screens[16].buttons[1]);
            // Blocks until the phone has connected, so the cancel below happens mid-request.
            Socket request = silent.accept();
            Phone.press(Phone.BACK);
            assertEquals(Game.SCREEN_SCORES, game.state);
            OutputStream out = request.getOutputStream();
            // Sends a late but well-formed reply. Content-Length 12 counts the body: three 2-byte
            // lines, "1\n", "0\n" and "1\n", plus 6 bytes for "5 41$\n".
            out.write("HTTP/1.0 200 OK\r\nContent-Length: 12\r\n\r\n1\n0\n1\n5 41$\n".getBytes("ISO-8859-1"));
            out.flush();
            // Waits for the loader to finish with the reply before the socket closes.
            Phone.waitFor("the late reply", () -> !game.loader.loading);
            request.close();
        }
        Phone.pause(100);
        assertEquals(Game.SCREEN_SCORES, game.state);
        // The cancelled reply is dropped: no content is kept, the screen stays, and the local
        // table below is unchanged.
        assertNull(game.content);
        Phone.choose(2);
        assertEquals(local, names(game.highScores));
    }

    @Test
    public void j13_helpAndAbout()
    {
        Game game = Phone.mainMenu();
        // About (row 3, state 6) and Help (row 4, state 5) each return to the main menu on SELECT.
        Phone.choose(3);
        assertEquals(6, game.state);
        assertEquals("About", game.screens[6].title);
        assertTrue(String.join(" ", game.screens[6].lines).contains("Version 2.3.4"));
        Phone.press(Phone.SELECT);
        assertEquals(Game.SCREEN_MAIN, game.state);
        Phone.choose(4);
        assertEquals(5, game.state);
        assertTrue(String.join(" ", game.screens[5].lines).contains("5: turn clockwise"));
        Phone.press(Phone.SELECT);
        assertEquals(Game.SCREEN_MAIN, game.state);
    }

    @Test
    public void j15_stringsFollowThePhoneLocale()
    {
        Phone.mainMenu();
        // The property is saved so that the finally block can restore it, or clear it if it was
        // unset.
        String locale = System.getProperty("microedition.locale");
        try
        {
            // A locale with its own string table gives its own text for id 0.
            System.setProperty("microedition.locale", "xx-YY");
            App.instance.loadLocale();
            assertEquals("W\u00e4hlen", App.getString(0));
            // A locale with no table falls back to the default strings.
            System.setProperty("microedition.locale", "zz-ZZ");
            App.instance.loadLocale();
            assertEquals("Select", App.getString(0));
        }
        finally
        {
            if (locale == null) System.clearProperty("microedition.locale");
            else System.setProperty("microedition.locale", locale);
        }
    }

    @Test
    public void j99_exitFromTheMainMenu()
    {
        Phone.mainMenu();
        // Exit is row 5. The MIDlet ends and App.game is cleared, so this job must sort last.
        Phone.choose(5);
        Phone.waitFor("the MIDlet to end", () -> App.game == null);
    }
}
