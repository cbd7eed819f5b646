/*
 * Shared UI constants: command types and priorities for the name box's OK and Cancel commands,
 * soft key codes, and fonts.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public interface Palette
{

  /**
   * The command types of the name box's OK and Cancel commands.
   */
  public static final int        commandTypes[]          = initCommandTypes();

  public static final int        commandPriorities[]     = { 0, 1 };

  public static final int        softKeys[]              = { -6, -7, 0 };

  public static final Font large = Font.getFont(Font.FACE_PROPORTIONAL,
      Font.STYLE_BOLD, Font.SIZE_LARGE);
  public static final Font small = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  /**
   * Interface fields initialize in textual order, so small is already set when initDefaultFont
   * runs; placing this above small would leave defaultFont null.
   */
  public static final Font                       defaultFont                = initDefaultFont();

  static int[] initCommandTypes()
  {
    return new int[] { Command.OK, Command.BACK };
  }

  static Font initDefaultFont()
  {
    return small;
  }
}
