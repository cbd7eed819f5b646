/*
 * Adds more font constants and a three-entry color table to Palette's, for screens that read them
 * through Theme; several names alias the same Font objects.
 */
import javax.microedition.lcdui.Font;

public interface Theme extends Palette
{
  public static final Font boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL,
      Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static final Font          plainSmallFont       = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final Font                aliasFont                = plainSmallFont;
  /**
   * A bold system font; HighScores uses it for its entries.
   */
  public static final Font          scoreFont              = Font.getFont(Font.FACE_SYSTEM,
      Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static final Font          dialogFont              = Font.getFont(Font.FACE_PROPORTIONAL,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public static final Font          aliasBold          = boldSmallFont;
  public static final Font          aliasBoldTwo          = boldSmallFont;

  /**
   * RGB values; BoardScreen uses only the array's length, 3, when offsetting its arrow labels.
   */
  final int                  colors[]               = {
    0xFBFFE5,
    0xE39229,
      0x533600                  };
}
