import javax.microedition.lcdui.Font;

public interface Palette
{

  /**
   * The field holds {4, 2}; the colors array in initPalette is never returned.
   */
  public static final int        palette[]               = initPalette();

  public static final int        indices[]               = { 0, 1 };

  public static final int        offsets[]               = { -6, -7, 0 };

  public static final Font large = Font.getFont(Font.FACE_PROPORTIONAL,
      Font.STYLE_BOLD, Font.SIZE_LARGE);
  public static final Font small = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static final Font                       defaultFont                = initDefaultFont();

  static int[] initPalette()
  {
    int[] colors = { 0xFBFFE5, 0xE39229, 0xC4CC83, 0x533600 };
    return new int[] { 4, 2 };
  }

  static Font initDefaultFont()
  {
    // These two fonts are requested and their results discarded; the default font is always small.
    Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_BOLD, Font.SIZE_LARGE);
    Font.getFont(Font.FACE_PROPORTIONAL,
        Font.STYLE_PLAIN, Font.SIZE_SMALL);

    return small;
  }
}
