import javax.microedition.lcdui.Canvas;

/**
 * Holds the screen-size and key-translation helpers as well as sound playback.
 */
public final class Sound
{
    static boolean soundEnabled = true;
    private static int currentSound = -1;

    /**
     * Sounds to use during the game.
     */
    public static com.nokia.mid.sound.Sound[] sounds;

    /**
     * Whether music is enabled.
     */
    static boolean musicEnabled = true;


    /**
     * Initialize the device screen size.
     *
     * @param canvas Primary canvas.
     */
    static final void initScreenSize(Canvas canvas)
    {
        // -1 marks a size as unset, so preset sizes are kept.
        if(Config.screenWidth == -1)
        {
            Config.screenWidth = canvas.getWidth();
        }

        if(Config.screenHeight == -1)
        {
            Config.screenHeight = canvas.getHeight();
        }
    }

    /**
     * Gets the right key code for this key press.
     *
     * @param canvas Active canvas.
     * @param keyCode Key code received in this event.
     * @param state Current game state.
     */
    static final int translateKey(Canvas canvas, int keyCode, int state)
    {
        // The Palette.softKeys codes are checked before the keypad mapping, so they override it.
        if(keyCode == Palette.softKeys[0])
        {
            return Canvas.FIRE;
        }
        else if(keyCode == Palette.softKeys[1] ||
            keyCode == Palette.softKeys[2])
        {
            return 1000;
        }

        switch(keyCode)
        {
            case Canvas.KEY_NUM2:
                return Canvas.UP;
            case Canvas.KEY_NUM4:
                return Canvas.LEFT;
            case Canvas.KEY_NUM6:
                return Canvas.RIGHT;
            case Canvas.KEY_NUM8:
                return Canvas.DOWN;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
                // Keys 1 and 3 are special only in play while the board is in its normal state.
                // Otherwise they fall through to getGameAction.
                if(state != Game.GAME_PLAY || App.game.puzzle.state != PuzzleScreen.STATE_NORMAL)
                {
                    break;
                }

                if(keyCode == Canvas.KEY_NUM1)
                {
                    return 1001;
                }
                else
                {
                    return Canvas.FIRE;
                }
            case Canvas.KEY_NUM5:
                return Canvas.FIRE;
        }

        try
        {
            // Codes that map to no game action throw, and are reported as 0.
            return canvas.getGameAction(keyCode);
        }
        catch(Exception e)
        {
        }

        return 0;
    }

    /**
     * Loads the sounds for the game.
     */
    public static final void loadSounds()
    {
        sounds = new com.nokia.mid.sound.Sound[4];
        for(int i = 0; i < 4; i++)
        {
            try
            {
                // A sound that fails to load stays null. startSound catches the resulting
                // exception.
                sounds[i] = new com.nokia.mid.sound.Sound(
                    Screen.loadSpriteData(i), com.nokia.mid.sound.Sound.FORMAT_TONE);
            }
            catch(Exception e) { }
        }
    }

    /**
     * Plays a sound with the given ID.
     *
     * @param soundId Identifier of the sound to play.
     */
    public static final void playSound(int soundId)
    {
        // Sound 0 is replaced by sound 2 half the time.
        if(soundId == 0 && Screen.chance(50))
        {
            soundId = 2;
        }

        Sound.startSound(soundId);
    }

    /**
     * Starts a sound with the given ID.
     *
     * @param soundId Identifier of the sound to start.
     */
    public static final void startSound(int soundId)
    {
        // Only soundEnabled is checked here. Ids of 4 or more are ignored.
        if(!soundEnabled || soundId >= 4)
        {
            return;
        }

        try
        {
            sounds[soundId].play(1);
            currentSound = soundId;
        }
        catch(Exception e)
        {
            currentSound = -1;
        }
    }

    /**
     * Stops the sound that is currently playing.
     */
    public static final void stopSound()
    {
        try
        {
            // With nothing playing, index -1 throws and is caught, so the call has no effect.
            sounds[currentSound].stop();
        }
        catch(Exception e)
        {
        }
        currentSound = -1;
    }
}
