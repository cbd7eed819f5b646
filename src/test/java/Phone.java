import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts App the way the phone does, in MicroEmulator's headless mode (one MIDlet per JVM), and
 * drives it with key codes.
 */
final class Phone
{
    static final int SELECT = -6, BACK = -7, UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = 53, TURN_BACK = 49;

    private static boolean started;

    /** Starts App once and waits for the main menu. */
    static synchronized Game start()
    {
        if (!started)
        {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/test/resources/test.jad", "App"});
        }
        waitFor("main menu", () -> App.game != null && App.game.state == Game.SCREEN_MAIN);
        return App.game;
    }

    /** Presses each key in turn and gives the game loop time to act on it. */
    static void press(int... keys)
    {
        for (int key : keys)
        {
            App.game.keyPressed(key);
            waitFor("key " + key + " taken", () -> App.game.keys.isEmpty());
            pause(120);
        }
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 15000;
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
            Thread.currentThread().interrupt();
        }
    }
}
