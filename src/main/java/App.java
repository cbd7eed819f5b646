/*
 * Runs the MIDlet lifecycle around a single Game. The first startApp loads the localized string
 * table, creates the Game and starts it on its own thread, and later calls resume it instead.
 * Pause and destroy are forwarded to the game and stop sound. The static table filled by
 * loadStrings backs getString, getFormattedString and replaceText, which the rest of the program
 * uses for text lookups.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet
{
    /* static */
    static Game game = null;
    static String[] strings;
    static App instance;
    /* methods */
    protected final void startApp()
    {
        if (game == null)
        {
            instance = this;
            // Strings must be loaded before the game starts, because its loading steps read them
            // through getString.
            loadLocale();
            game = new Game(this);
            new Thread(game).start();
        }
        else game.resume();
        show(game.currentDisplayable());
    }
    /* end startApp */
    final void show(Displayable d)
    {
        Display.getDisplay(this).setCurrent(d);
    }
    /* end show */
    protected final void pauseApp()
    {
        game.pause();
    }
    /* end pauseApp */
    protected final void destroyApp(boolean unconditional)
    {
        if (game != null)
        {
            game.running = false;
            game = null;
            Sound.stopSound();
        } /* end if */
    }
    /* end destroyApp */
    final void quit()
    {
        destroyApp(false);
        notifyDestroyed();
    }
    /* end quit */
    final void loadLocale()
    {
        String locale = getAppProperty("Locale");
        // Tries the application's Locale property first, then the device locale, then English.
        // Only the two-letter prefix is used, so "fr_CA" loads text_fr.utf.
        if (locale != null && loadStrings(locale.substring(0,2))) return;
        locale = System.getProperty("microedition.locale");
        if (locale != null && loadStrings(locale.substring(0,2))) return;
        if (!loadStrings("en")) notifyDestroyed();
    }
    /* end loadLocale */
    final boolean loadStrings(String lang)
    {
        final String path = "text_"+lang.toLowerCase()+".utf";
        try
        {
            DataInputStream in=new DataInputStream(new ByteArrayInputStream(Screen.loadResource(path)));
            // The resource holds a short count followed by that many UTF strings. Any read failure
            // returns false, and the next candidate language is tried.
            int len = in.readShort();
            strings = new String[len];
            for (int i=0;i<len;i++) { strings[i] = in.readUTF(); }
            in.close();
            return true;
        } catch (Exception ioe) {}
        return false;
    }
    /* end loadStrings */
    public final static String getString(int id)
    {
        if (id < 0) return null;
        try
        {
            return strings[id];
        } catch (Exception e) {}
        // An id past the table yields a placeholder such as "STR_42" rather than failing; negative
        // ids yield null.
        return "STR_"+id;
    }
    /* end getString */
    public final static String getFormattedString(int id,int key,String value)
    {
        final String str = "%"+key+"%";
        return replaceText(getString(id),str,value);
    }
    /* end getFormattedString */
    public final static String replaceText(String str,String find,String replace)
    {
        while (str.indexOf(find) >= 0)
        {
            // Each pass rebuilds the string around the first occurrence, and the conditional
            // appends the tail only when the match does not end the string.
            str = str.substring(0,str.indexOf(find)) + replace + ((str.indexOf(find)+find.length() < str.length())? str.substring(str.indexOf(find)+find.length()) : "");
        }
        return str;
    }
    /* end replaceText */
    public final static void delay(int msec)
    {
        long start = System.currentTimeMillis();
        Thread.yield();
        try
        {
            Thread.sleep(msec);
        } catch (InterruptedException ex)
        { }
        while (System.currentTimeMillis() - start < msec) Thread.yield();
    }
    /* end delay */
}
/* end App */
