import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts App the way the phone does, in MicroEmulator's headless mode (one MIDlet per JVM), and
 * drives it with key codes.
 */
final class Phone
{
    /**
     * The soft keys send -6 and -7; the others are the keypad digit codes, the same values as
     * Canvas.KEY_NUM2, 4, 6, 8, 5 and 1.
     */
    static final int SELECT = -6, BACK = -7, UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = 53, TURN_BACK = 49;

    private static boolean started;

    /** Starts App once, and waits for the title (state 2) or anything after it. */
    static synchronized Game start()
    {
        // Headless runs one MIDlet per JVM, so App is started only once.
        if (!started)
        {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/test/resources/test.jad", "App"});
        }
        waitFor("the title", () -> App.game != null && App.game.state >= Game.SCREEN_TITLE);
        return App.game;
    }

    /** Starts App if needed and brings it back to the main menu. */
    static Game mainMenu()
    {
        Game game = start();
        // Asks the game loop to change screen; from the main menu or earlier, nothing is asked.
        if (game.state > Game.SCREEN_MAIN) game.nextState = Game.SCREEN_MAIN;
        // Waits until the loop has taken the change.
        waitFor("the main menu", () -> game.state == Game.SCREEN_MAIN && game.nextState < 0);
        return game;
    }

    /** Presses each key in turn and gives the game loop time to act on it. */
    static void press(int... keys)
    {
        for (int key : keys)
        {
            Game game = App.game;
            game.keyPressed(key);
            // Waits until the game loop has drained its key queue.
            waitFor("key " + key + " to be taken", () -> game.keys.isEmpty());
            pause(120);
        }
    }

    /** Moves the highlight of the current menu to row and selects it. */
    static void choose(int row)
    {
        // Read once, so the menu must stay current while the highlight moves.
        Screen menu = App.game.screens[App.game.state];
        while (menu.selectedRow < row) press(DOWN);
        while (menu.selectedRow > row) press(UP);
        press(SELECT);
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pause(20);
        }
    }

    static void pause(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
