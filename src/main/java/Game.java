/*
 * Runs the game loop and screen state machine. run ticks about every 25ms and adds wall-clock
 * deltas to elapsedTime. While the game is not paused, each tick takes one queued key, applies any
 * pending nextState through changeState, then updates and repaints the current screen. Keys from
 * the UI thread enter a synchronized Vector. handleKey offers them to the active Screen first, and
 * otherwise to onMenuSelect or mapNextState, which only set nextState, so transitions happen on
 * the game thread. During the intro, loadNextStep builds one screen per tick, indexed by state
 * number. Settings and high scores persist in a single RMS record, and score posting goes through
 * ContentLoader while in state 16.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Game extends FullScreenCanvas implements Runnable,CommandListener
{
    /* static */
    final static int EVENT_BRANCH_INTRO = 1;
    /**
     * Event ids 1 to 9 are row indices into Event.states. EVENT_BRANCH_IDLE lies outside that
     * table, and Event maps it to row 0.
     */
    final static int EVENT_BRANCH_FALLING_NOT_WORK = 2;
    final static int EVENT_BRANCH_FALLING = 3;
    final static int EVENT_BRANCH_BONUS = 4;
    final static int EVENT_BRANCH_FALLING_PLEASE_WAIT = 5;
    final static int EVENT_BRANCH_FALLING_BRANCH_PLEASE_WAIT = 6;
    final static int EVENT_FIREFLY_RISE = 7;
    final static int EVENT_FIREFLY_RETURN = 8;
    final static int EVENT_WATER_ROLL_IN = 9;
    final static int EVENT_BRANCH_IDLE = 100;
    final static int EVENT_PLAY_SPLASH = 0;
    /**
     * Screen states double as indices into screens, so each id must stay below 20. Ids such as 5,
     * 6, 10, 11 and 14 to 19 have no name and appear as literals below.
     */
    final static int SCREEN_SPLASH = 0;
    final static int SCREEN_INTRO = 1;
    final static int SCREEN_TITLE = 2;
    final static int SCREEN_MAIN = 3;
    final static int GAME_PLAY = 4;
    final static int SCREEN_SCORES = 7;
    final static int SCREEN_OPTIONS = 8;
    final static int SCREEN_PLAY_PAUSE = 9;
    final static int SCREEN_NAME_ENTRY = 12;
    final static int APP_EXIT = 13;
    /* fields */
    App app;
    /**
     * A nextState of -1 means no transition is pending. requestDelay counts the ticks postScore
     * waits before sending.
     */
    int state, loadStep, nextState = -1, requestDelay;
    boolean running = true, paused, repaintNeeded;
    /**
     * elapsedTime is the game clock in ms, summed from wall-clock deltas. titleTime marks when the
     * title screen appeared.
     */
    long elapsedTime, titleTime;
    Screen[] screens;
    PuzzleScreen puzzle;
    HighScores highScores;
    TextBox textBox;
    Command okCommand, cancelCommand;
    /**
     * Current board size. advanceLevel grows it, and it is stored in the record.
     */
    int boardColumns = 3,boardRows=3;
    boolean preview = true;
    /**
     * Key codes queued by the UI thread, drained at one per tick. The queue is cleared on each
     * state change, so keys meant for the old screen are dropped.
     */
    Vector keys = new Vector();
    boolean helpFromPause;
    long oldtime;
    String recordStoreName = "Branch";
    String content = null;

    ContentLoader loader = new ContentLoader();
    String player;
    
    public Game(final App app)
    {
        this.app = app;
        // One slot per state id, filled during the intro by loadNextStep. Slots it never assigns
        // stay null, and handleKey, updateState and drawScreen check for that.
        screens = new Screen[20];
    }
    /* end Game */
    //-- threads
    public final void run()
    {
        try
        {
            while (running)
            {
                elapsedTime += updateDeltaTime();
                // The delta is taken before sleeping, so time spent asleep is counted on the next
                // tick.
                App.delay(25);
                // While paused the clock keeps advancing, but no keys, transitions, updates or
                // repaints run.
                if (paused) continue;
                processKeyQueue();
                changeState();
                if (state != APP_EXIT)
                {
                    updateState();
                    if (repaintNeeded)
                    {
                        repaintNeeded = false;
                        repaint();
                        // serviceRepaints waits until the pending paint has run, so drawing
                        // finishes before the next update.
                        serviceRepaints();
                    }
                }
            }
        }
        catch (Throwable t)
        {
        } /* end try */
    }
    /* end run */
    protected final void hideNotify()
    {
        pause();
    }
    /* end hideNotify */
    protected final void showNotify()
    {
        resume();
    }
    /* end showNotify */
    //-
    // Synchronized with pause, so a pause request from the UI thread is not lost to the reset of
    // nextState at the end.
    final synchronized void changeState()
    {
        if (nextState < 0) return;
        Screen f = screens[nextState];
        if (f != null)
        {
            // Screens with flag 1 get their selection reset each time they are entered.
            if (f.hasFlag(1)) f.resetSelection();
            // Entering a different screen marks it fully dirty (-1) so that it redraws.
            if (nextState != state) f.markDirty(-1);
        } /* end if */
        switch (nextState)
        {
            case SCREEN_INTRO:
                loadStep = 0;
                break;
            case SCREEN_MAIN:
                // Leaving the title for the main menu drops cached images.
                if (state==SCREEN_TITLE) Screen.clearImageCache();
                break;
            case 5:
                // Help remembers whether it was opened from pause, so onMenuSelect can return
                // there.
                helpFromPause = (state==SCREEN_PLAY_PAUSE);
                break;
            case GAME_PLAY:
                // Coming back from pause resumes the existing board; any other entry sets up a new
                // board.
                if (state == SCREEN_PLAY_PAUSE)
                {
                    puzzle.resume();
                    break;
                } /* end if */
                Sound.playSound(6);
                puzzle.setupBoard();
                break;
            case SCREEN_PLAY_PAUSE:
                puzzle.pause();
                if (state == GAME_PLAY) f.resetSelection();
                // fall through: refresh the menu labels
            case SCREEN_OPTIONS:
                updateMenuItems(nextState); break;
            case SCREEN_NAME_ENTRY: // ask for name
                // Opens a system text box prefilled with the player name, limited to 10
                // characters, and shows it. commandAction later returns to state 17 directly.
                textBox = new TextBox(App.getString(24),player,10,0);
                textBox.addCommand(okCommand);
                textBox.addCommand(cancelCommand);
                textBox.setCommandListener(this);
                app.show(textBox);
                break;
            case APP_EXIT:
                app.quit();
                break;
            case 16:
                requestDelay = 1;
                break;
            case 17:
                // addedFromPlay is true only when a score was just added from play. canAdvance
                // depends on this.
                highScores.addedFromPlay = false;
                // The title uses string 33, except when scores were restored from the server
                // response (from state 16), which uses 32.
                int id = 33;
                switch (state) {
                case GAME_PLAY:
                    // A score reached from play is added under the current player name.
                    highScores.addScore(player,puzzle.score);
                    highScores.addedFromPlay = true;
                    break;
                case SCREEN_SCORES:
                    highScores.setButtonsById(19,-1);
                    break;
                case 16:
                    highScores.restoreFrom(content);
                    id = 32;
                    break;
                } /* end switch */
                highScores.setTitle(App.getString(id));
                break;
        } /* end switch */
        // A real state change clears pending keys and lets the new screen refresh its overlays.
        // Re-entering the same state skips both.
        if (nextState != state)
        {
            state = nextState;
            keys.removeAllElements();
            if (f != null) f.updateOverlays();
        }
        nextState = -1;
    }
    /* end changeState */
    final synchronized void pause()
    {
        Sound.stopSound();
        if (!paused)
        {
            paused = true;
            // A pause during play queues the pause menu. changeState applies it only after resume,
            // because the loop skips transitions while paused.
            if (state == GAME_PLAY) nextState = SCREEN_PLAY_PAUSE;
        }
    }
    /* end pause */
    final void resume()
    {
        if (paused) paused = false;
    }
    /* end resume */
    final Displayable currentDisplayable()
    {
        // startApp calls this to show the text box again if the app was hidden during name entry.
        return (state == SCREEN_NAME_ENTRY)? textBox : this;
    }
    /* end currentDisplayable */
    final void requestRepaint() { repaintNeeded = true; }
    /* end requestRepaint */
    protected final void keyRepeated(int keyCode) { keyPressed(keyCode); }
    /* end keyRepeated */
    protected final void keyPressed(int keyCode) { synchronized (keys) { keys.addElement(new Integer(keyCode)); } /* end sync */ }
    /* end keyPressed */
    final void processKeyQueue()
    {
        synchronized (keys)
        { /* begin sync */
             // At most one key is handled per tick; any others wait for later ticks.
             if (keys.size() > 0)
             {
                 Integer i = (Integer)keys.elementAt(0);
                 keys.removeElementAt(0);
                 handleKey(i.intValue());
             } /* end if */
        } /* end sync */
    }
    /* end processKeyQueue */
    final void handleKey(int keyCode)
    {
        // The screen handles the key first. Code 1000 goes to mapNextState only if button 1 has a
        // label. FIRE, or any key on the title, triggers select only if button 0 has a label.
        int k = Sound.translateKey(this, keyCode, state);
        // A translated code is offered to the current screen first, and the fallbacks below run
        // only when the screen reports it as unhandled.
        Screen s = screens[state];
        boolean done = false;
        if (s != null)
        { /* begin if */
            done = s.handleAction(k);
        } /* end if */
        if (!done)
        { /* begin if */
            if (k == 1000)
            { /* begin if */
                if (s==null||s.getButtonLabel(1)!=null) mapNextState(state);
            }
            else if ((k==FIRE||state==SCREEN_TITLE) && (s==null||s.getButtonLabel(0) != null))
            { /* begin if */
                onMenuSelect(state);
            } /* end if */
        } /* end if */
    }
    /* end handleKey */
    //-
    final long updateDeltaTime()
    {
        long t = System.currentTimeMillis();
        long dt = t - oldtime;
        // On the first call oldtime is 0, so elapsedTime starts near the wall-clock time. Callers
        // only compare differences of it.
        // A clock set back adds no time.
        if (dt < 0) dt = 0;
        oldtime = t;
        return dt;
    }
    /* end updateDeltaTime */
    public final void updateState()
    {
        switch (state)
        {
            case Game.SCREEN_SPLASH:
                // The splash lasts a single tick.
                nextState = Game.SCREEN_INTRO;
                break;
            case Game.SCREEN_INTRO:
                // Each intro tick performs one load step. After the last step the title appears,
                // its time is recorded and sound 0 plays.
                if (loadNextStep())
                {
                    titleTime = elapsedTime;
                    nextState = SCREEN_TITLE;
                    Sound.playSound(0);
                }
                break;
            case SCREEN_TITLE:
                // The title stays for 3000ms of elapsedTime before the main menu opens.
                if (elapsedTime - titleTime > 3000)
                {
                    nextState = Game.SCREEN_MAIN;
                }
                break;
            case 16:
                // postScore runs on every tick spent in state 16, first counting down
                // requestDelay.
                postScore();
                break;
        } /* end switch */
        if (screens[state] != null) screens[state].update();
    }
    /* end updateState */
    final boolean loadNextStep()
    {
        Screen f = null;
        // Steps 0, 1, 2, 12 and 13 build no screen, so those slots are stored as null. Step 0
        // instead prepares the default player name and the two text-box commands.
        switch (loadStep)
        {
            case 0:
                player = App.getString(21);
                okCommand = new Command(App.getString(19),Palette.commandTypes[0],Palette.commandPriorities[0]);
                cancelCommand = new Command(App.getString(25),Palette.commandTypes[1],Palette.commandPriorities[1]);
                break;
            case 3:
                // Each slot holds the screen for the state of the same number. Step 3 builds the
                // main menu from the labels in Config.mainItems.
                f = new Screen((short) 2,App.getString(7),buildHelpText(Config.mainItems));
                f.setButtonsById(0,2);
                break;
            case 4:
                // The puzzle is kept both as the puzzle field and as the GAME_PLAY screen.
                f = puzzle = new PuzzleScreen();
                puzzle.startGame();
                break;
            case 5:
                Sound.loadSounds();
                f = new Screen((short) 1,5,15);
                break;
            case 6:
                String ver = app.getAppProperty("MIDlet-Version");
                // A fixed version string is used when the MIDlet-Version property is absent. The
                // version fills placeholder %1% of string 16.
                if (ver == null) ver = "01.01.01";
                f = new Screen((short) 1,App.getString(20),App.getFormattedString(16,1,ver));
                break;
            case 7:
                f = new Screen((short) 2,App.getString(18),buildHelpText(Config.scoreItems));
                break;
            case 8:
                f = new Screen((short) 2,App.getString(4),buildHelpText(Config.optionItems));
                break;
            case 9:
                f = new Screen((short) 2,App.getString(7),buildHelpText(Config.pauseItems));
                break;
            case 10:
                f = new BoardScreen();
                break;
            case 11:
                f = new Screen((short) 1,6,17);
                break;
            case 14:
                f = new Screen((short) 5,31,28);
                break;
            case 15:
                f = new Screen((short) 5,32,30);
                break;
            case 16:
                f = new Screen((short) 1,36,29);
                f.setButtonsById(-1,25);
                break;
            case 17:
                f = highScores = new HighScores();
                // loadRecord fills highScores, so it must run after HighScores is built. If the
                // store is missing, save creates it.
                loadRecord();
                break;
            case 18:
                f = new Screen((short) 1,36,38);
                break;
            case 19:
                f = new Screen((short) 5,40,41);
                break;
        } /* end switch */
        screens[loadStep] = f;
        loadStep++;
        requestRepaint();
        // Twenty steps cover slots 0 to 19. loadStep also sets the width of the intro progress
        // bar.
        if (loadStep >= 20) return true;
        return false;
    }
    /* end loadNextStep */
    //-
    final String buildHelpText(int[][] actions)
    {
        // Joins the column-0 label strings with newlines, one per menu row. actions must not be
        // empty.
        String r = App.getString(actions[0][0]);
        for (int i=1;i<actions.length;i++)
        {
            r += "\n" + App.getString(actions[i][0]);
        }
        return r;
    }
    /* end buildHelpText */
    final void updateMenuItems(int state)
    {
        Screen f;
        int[][] actions = null;
        switch (state)
        {
            case SCREEN_OPTIONS:
                actions = Config.optionItems;
                break;
            case SCREEN_PLAY_PAUSE:
                actions = Config.pauseItems;
                break;
            default:
                return;
        }
        f = screens[state];
        // Only the sound (11) and preview (12) rows are rewritten, with optionLabels[1] appended
        // when enabled and optionLabels[0] otherwise. Other rows keep their text. This loop
        // expects lineCount to be no larger than actions.length.
        for (int i=0;i<f.lineCount;i++)
        {
            int v = 0;
            switch (actions[i][0])
            {
                case 11:
                    if (Sound.soundEnabled) v = 1;
                    break;
                case 12:
                    if (preview) v = 1;
                    break;
                default:
                    continue;
            } /* end switch */
            f.lines[i] = App.getString(actions[i][0]) + " " + App.getString(Config.optionLabels[v]);
        } /* end for */
        f.markDirty(2);
    }
    /* end updateMenuItems */
    final void applyOption(final int[] id)
    {
        // Toggles sound (11) or preview (12), or resets puzzle.state for 27. It then saves and
        // moves to the row's target state in column 1.
        switch (id[0])
        {
            case 11:
                // Sound that is playing is stopped before sound is switched off.
                if (Sound.soundEnabled) Sound.stopSound();
                Sound.soundEnabled = !Sound.soundEnabled;
                break;
            case 12:
                preview = !preview;
                break;
            case 27:
                puzzle.state = 0;
                break;
        }
        save();
        nextState = id[1];
    }
    /* end applyOption */
    final void mapNextState(int state)
    {
        // Back navigation. From the intro, title or main menu it exits, most sub-screens go up one
        // level, and unlisted states request themselves again.
        switch (state)
        {
            case SCREEN_INTRO:
            case SCREEN_TITLE:
            case SCREEN_MAIN:
                nextState = APP_EXIT;
                break;
            case GAME_PLAY:
                nextState = SCREEN_PLAY_PAUSE;
                break;
            case SCREEN_SCORES:
            case SCREEN_OPTIONS:
                nextState = SCREEN_MAIN;
                break;
            case SCREEN_PLAY_PAUSE:
                nextState = GAME_PLAY;
                break;
            case 10:
                nextState = SCREEN_OPTIONS;
                break;
            case 14:
            case 15:
                nextState = SCREEN_SCORES;
                break;
            case 16:
                // Leaving the network screen sets loader mode 0, which also cancels any running
                // request.
                setLeaderboardMode(0);
                nextState = SCREEN_SCORES;
                break;
            case 17: // ask for name
                nextState = SCREEN_NAME_ENTRY;
                break;
            case 19:
                nextState = SCREEN_SCORES;
                break;
            default:
                nextState = state; break;
        }
    }
    //-
    final void onMenuSelect(int state)
    {
        Screen f = screens[state];
        switch (state)
        {
            case SCREEN_TITLE:
                nextState = SCREEN_MAIN;
                break;
            case 5:
                nextState = helpFromPause?SCREEN_PLAY_PAUSE:SCREEN_MAIN;
                break;
            case 6:
                nextState = SCREEN_MAIN;
                break;
            case SCREEN_MAIN:
                // The selected row's column 1 gives the target. For example, row 1 of mainItems
                // leads to SCREEN_OPTIONS.
                nextState = Config.mainItems[f.selectedRow][1];
                break;
            case SCREEN_SCORES:
                nextState = Config.scoreItems[f.selectedRow][1];
                break;
            case SCREEN_OPTIONS:
                applyOption(Config.optionItems[f.selectedRow]);
                break;
            case SCREEN_PLAY_PAUSE:
                applyOption(Config.pauseItems[f.selectedRow]);
                break;
            case 10:
                save();
                nextState = SCREEN_OPTIONS;
                break;
            case 11:
                nextState = SCREEN_OPTIONS;
                break;
            case 14:
                setLeaderboardMode(1);
                nextState = 16;
                break;
            case 15:
                setLeaderboardMode(2);
                nextState = 16;
                break;
            case 17:
                highScores.rollback();
                save();
                // After the score is confirmed, the level-up screen (19) appears only if the score
                // came from play and the board can still grow.
                nextState = (canAdvance())? 19:SCREEN_SCORES;
                break;
            case 18:
                nextState = SCREEN_SCORES;
                break;
            case 19:
                advanceLevel();
                nextState = GAME_PLAY;
                break;
        } /* end switch */
    }
    final boolean canAdvance() { return (highScores.addedFromPlay && (boardColumns<puzzle.columns||boardRows<puzzle.rows)); }
    final void advanceLevel() {
        // Grows whichever dimension lags in proportion, comparing boardColumns/columns with
        // boardRows/rows by cross-multiplying. For example, columns=8, rows=6, boardColumns=3,
        // boardRows=3: 18 < 24, so boardColumns becomes 4.
        if (boardColumns*puzzle.rows < boardRows*puzzle.columns) boardColumns++;
        else boardRows++;
        save();
    }
    public final void commandAction(Command command, Displayable screen)
    {
        if (screen == textBox)
        {
            if (command == okCommand)
            {
                // Newlines become spaces and the text is trimmed. An empty name leaves the text
                // box on screen and changes nothing.
                String t = textBox.getString().replace('\n',' ').trim();
                if (t.length() > 0)
                {
                    player = t;
                    highScores.setName(player);
                    // state is set directly rather than through nextState, so changeState's case
                    // 17 does not run again and queued keys are not cleared.
                    state = 17;
                    app.show(this);
                    return;
                } /* end if */
            }
            else if (command == cancelCommand)
            {
                state = 17;
                app.show(this);
            } /* end if */
        } /* end if */
    }
    /* end commandAction */
    final static String getExitLabel()
    {
        // The exit label is the text of the last main menu row.
        return App.getString(Config.mainItems[Config.mainItems.length-1][0]);
    }
    
    protected final void paint(Graphics g)
    {
        drawScreen(g);
    }

    protected final void drawScreen(Graphics g)
    {
        int x, y;
        // The clip is reset on every paint, because the progress bar narrows it.
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        switch (state)
        {
            case SCREEN_INTRO:
                // The first intro paint measures the screen and creates the shared overlay array.
                // Slot 2 gets an EVENT_BRANCH_IDLE event placed near the top centre.
                if (Screen.overlays == null)
                {
                    Sound.initScreenSize(this);
                    g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                    Screen.overlays = new Event[3];
                    Screen.overlays[2] = new Event(EVENT_BRANCH_IDLE);
                    Screen.overlays[2].x = (Config.screenWidth - Screen.getSpriteWidth(2)) / 2 + 54 - 10;
                    Screen.overlays[2].y = -2;
                } /* end if */
            // The intro falls through to title drawing. Both show the logo sprites, the exit label
            // and the loading bar.
            case SCREEN_TITLE:
                x = Config.screenWidth / 2;
                y = 0;
                Screen.drawSprite(g, 0, x, y, Graphics.TOP|Graphics.HCENTER);
                g.setColor(0x8080FF);
                //- progress bar
                String txt = getExitLabel();
                g.setFont(Theme.aliasBold);
                g.drawString(txt, Config.screenWidth - 4, Config.screenHeight - 2 + y, Graphics.BOTTOM|Graphics.RIGHT);
                Screen.drawSprite(g, 2, x, y, Graphics.TOP|Graphics.HCENTER);
                Screen.overlays[2].paint(g);
                int w = Screen.getSpriteWidth(3);
                // The bar's width scales with load progress. For a 100px sprite at loadStep 5,
                // 100*5/20 gives 25px.
                int len = w*loadStep/20;
                g.setClip(x - w / 2, 0, len, Config.screenHeight);
                Screen.drawSprite(g, 3, x, Screen.getSpriteHeight(2) - 2, Graphics.TOP|Graphics.HCENTER);
                break;
            default:
                if (screens[state]!=null) screens[state].paint(g);
        } /* end switch */
    }
    /* end drawScreen */
    final void loadRecord()
    {
        RecordStore r = null;
        try
        {
            r = RecordStore.openRecordStore(recordStoreName,false);
            // Reads the newest record, the id just before getNextRecordID.
            int last = r.getNextRecordID() - 1;
            byte[] v = r.getRecord(last);
            r.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(v));
            // Fields must be read in the order writeRecord writes them: scores, player, columns,
            // rows, sound, preview, then music.
            highScores.load(in);
            player = in.readUTF();
            boardColumns = in.readInt();
            boardRows = in.readInt();
            Sound.soundEnabled = in.readBoolean();
            preview = in.readBoolean();
            Sound.musicEnabled = in.readBoolean();
        }
        catch (RecordStoreNotFoundException e)
        {
            save(); // creating
        }
        catch (Exception e)
        {
            // A failed read leaves the store open; closing one already closed throws.
            if (r != null) try { r.closeRecordStore(); } catch (Exception x) {}
        } /* end try */
    }
    /* end loadRecord */
    final void save() { writeRecord(); }
    /* end save */
    final void writeRecord()
    {
        RecordStore r = null;
        try
        {
            ByteArrayOutputStream data = new ByteArrayOutputStream(3+20+100+288);
            DataOutputStream out = new DataOutputStream(data);
            highScores.save(out);
            out.writeUTF(player); // player
            out.writeInt(boardColumns);
            out.writeInt(boardRows);
            out.writeBoolean(Sound.soundEnabled); // sound
            out.writeBoolean(preview);
            out.writeBoolean(Sound.musicEnabled);
            r = RecordStore.openRecordStore(recordStoreName,true);
            byte[] v = data.toByteArray();
            // Every record is written as exactly 411 bytes. Shorter data is padded with zeros and
            // longer data is cut at 411.
            int sz = 411;
            byte[] buf = new byte[sz];
            System.arraycopy(v,0,buf,0,Math.min(v.length,sz));
            // The first save adds the record; later saves overwrite the newest record in place.
            if (r.getNumRecords() == 0) r.addRecord(buf,0,sz);
            else
            {
                int last = r.getNextRecordID() - 1;
                r.setRecord(last,buf,0,sz);
            } /* end if */
            r.closeRecordStore();
        }
        catch (Exception e)
        {
            // A failed write leaves the store open; closing one already closed throws.
            if (r != null) try { r.closeRecordStore(); } catch (Exception x) {}
        } /* end try */
    }
    /* end writeRecord */
    //
    final void setLeaderboardMode(int mode)
    {
        loader.mode = mode;
        if (mode==0) loader.cancel();
    }
    /* end setLeaderboardMode */
    final void postScore()
    {
        if (requestDelay>0)
        {
            requestDelay--;
            return;
        }
        // A new request is built only while loader.loading is false, and it is set at once.
        if (!loader.loading)
        {
            loader.loading = true;
            String url = app.getAppProperty("URL-Leaderboard");
            if (url == null) url = "http://www.leaderboard.example/Games/Branch/post.asp";
            // Every request carries the player id, the puzzle's maxTime as MaxSize and Top=10.
            // Mode then appends either the score fields or Score=-1.
            String qString = url+"?UID="+highScores.playerId+"&"+"MaxSize"+"="+puzzle.maxTime()+"&Top=10";
            content = null;
            switch (loader.mode)
            {
                case 0: // none
                    // Mode 0 builds the query but sends nothing.
                    return;
                case 1: // save
                    qString += highScores.toQueryString();
                    break;
                case 2: // load
                    qString += "&Score=-1";
                    break;
            } /* end switch */
            loader.load(qString);
        } /* end if */
    }
    /* end postScore */
} /* end Game */
