/*
 * Keeps a ranked table of at most ten scores, each row a Hashtable holding "name" and an Integer
 * "score", ordered from highest down. addScore finds the rank and inserts, and setName then names
 * the row it left selected. save and load store the table in a binary stream; toQueryString sends
 * the top row with its name hex-encoded, and restoreFrom reads a newline-separated text reply back
 * in, keeping the old rows so rollback can return to them. The parser methods share one cursor,
 * parseText, parsePos and parseSep, which setSource resets.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HighScores extends Screen
{
  static final byte MAX_ENTRIES = 10;
  /** High score entries */
  Vector entries;
  /** Unmodified high score entries */
  Vector backup;
  int playerId;
  Screen emptyNotice;
  boolean addedFromPlay;
  /**
   * elapsedTime at the last blink toggle.
   */
  long blinkTime;
  boolean blinkOn;
  /** Data being parsed */
  String parseText;
  /** Current parse position */
  int parsePos;
  /** Separator character being used for the current parse */
  char parseSep;
  
  public HighScores()
  {
    super((short)1, 18, -1);
    parseSep = '\n';
    playerId = -1;
    bodyFont = Theme.scoreFont;
    // Room for MAX_ENTRIES + 1 because an insert briefly holds eleven rows before addScore trims
    // the last.
    entries = new Vector(MAX_ENTRIES+1);
    emptyNotice = makeDialog(39);
  }
  
  public final void resetSelection()
  {
    emptyNotice.resetSelection();
    super.resetSelection();
  }
    
  final void addScore(String name, int value)
  {
    selectedRow = 0;
    // Scores equal to the new one stay above it; with 50, 40, 40 and a new 40, selectedRow ends at
    // 3.
    while (selectedRow < entries.size() && value <= getScore(selectedRow))
    {
      selectedRow++;
    }
    // Reaching row 10 means a full table where every score beats or ties the new one, so nothing
    // is inserted and no row is selected.
    if (selectedRow < MAX_ENTRIES)
    {
      insertEntry(selectedRow, name, value);
      // Only the last row can fall off, pushed out by the insert.
      while (entries.size() > MAX_ENTRIES)
      {
        entries.removeElementAt(entries.size()-1);
      }
      lineCount = entries.size();
      // Scrolls so the new row is the last visible one; with topIndex 0, visibleRows 5 and
      // selectedRow 7, topIndex becomes 3.
      if (selectedRow >= topIndex+visibleRows) 
      {
        topIndex = selectedRow-visibleRows+1;
      }
      setButtonsById(19, 22);
      Sound.playSound(5);
    }
    else
    {
      selectedRow = -1;
      setButtonsById(19, -1);
    }
  }
  
  /**
   * getScore and getName rely on both keys being present, with the score boxed as an Integer.
   */
  final void insertEntry(int index, String name, int score)
  {
    Hashtable row = new Hashtable(2);
    row.put("name", name);
    row.put("score", new Integer(score));
    entries.insertElementAt(row, index);
  }
  
  public final void setName(String name)
  {
    // Needs selectedRow to index an existing row, as addScore leaves it after a successful insert.
    Hashtable row = (Hashtable)entries.elementAt(selectedRow);
    row.put("name", name);
    markDirty(2);
  }
  
  final void update()
  {
    // Flips blinkOn once elapsedTime runs more than 1000 past the last flip, repainting each time.
    if (App.game.elapsedTime > blinkTime+1000)
    {
      blinkTime = App.game.elapsedTime;
      blinkOn = !blinkOn;
      markDirty(2);
    }
    super.update();
  }
  
  final void paint(Graphics gfx)
  {
    super.paint(gfx);
    if (lineCount == 0)
    {
      int ox = (width()-emptyNotice.width())/2;
      int oy = (height()-emptyNotice.height())/2;
    
      gfx.translate(ox, oy);
      emptyNotice.paintLayers(gfx, -1);
      gfx.translate(-ox, -oy);
    }
  }
  
  final void paintLine(Graphics gfx, int i, int sy)
  {
    // While blinkOn is false the current color is kept, so rows alternate between two colors.
    if (blinkOn)
    {
      gfx.setColor(styles[0]);
    }
    
    Font sf = gfx.getFont();
    
    int px = 6;
    // The rank column is sized for the text "20." so names line up for any rank; names get the
    // space between it and the score's left edge, truncated to fit.
    int wn = sf.stringWidth("20.");
    
    gfx.drawString(Integer.toString(i+1)+".", px, sy, Graphics.TOP|Graphics.LEFT);
    
    String scoreS = Integer.toString(getScore(i));
    int scoreW = sf.stringWidth(scoreS);
    int scoreX = getTextWidth()-px;
    
    gfx.drawString(scoreS, scoreX, sy, Graphics.TOP|Graphics.RIGHT);
    
    String nameS = getName(i);
    int nameX = px+wn;
    int nameW = scoreX-nameX-scoreW;
    
    gfx.drawString(truncateText(nameS, sf, nameW), nameX, sy, Graphics.TOP|Graphics.LEFT);
    
  }
  
  final int getScore(int i)
  {
    Hashtable row = (Hashtable)entries.elementAt(i);
    return ((Integer)row.get("score")).intValue();
  }
  
  final String getName(int i)
  {
    Hashtable row = (Hashtable)entries.elementAt(i);
    return row.get("name").toString();
  }
  
  final void save(DataOutputStream s) throws IOException
  {
    // Record layout is playerId, count, then score and UTF name per entry; load reads it back in
    // the same order.
    s.writeInt(playerId);
    
    int t = 0;
    // A null entries writes a count of 0.
    if (entries != null) t = entries.size();
    
    s.writeInt(t);
    for (int i=0; i<t; i++)
    {
      int score = getScore(i);
      String name = getName(i);
      
      s.writeInt(score);
      s.writeUTF(name);
    }
  }
  
  final void load(DataInputStream s) throws IOException
  {
    entries.removeAllElements();

    playerId = s.readInt();

    // lineCount is taken from the stream before any entries exist, so the visible count follows
    // the stored count.
    lineCount=s.readInt();
    for (int i=0; i<lineCount; i++)
    {
      int score = s.readInt();
      String name = s.readUTF();
      insertEntry(i, name, score);
    }
    setButtonsById(19, -1);
  }
  
  final String toQueryString()
  {
    String name = null;
    int score = -1;
    
    // With no rows, name stays null and score -1; StringBuffer appends the null name as the text
    // null.
    if (entries.size() > 0)
    {
      name = getName(0);
      score = getScore(0);
    }

    StringBuffer sb = new StringBuffer();

    sb.append("&"+"Name"+"=").append(toHex(name));
    sb.append("&"+"Score"+"=").append(score);

    return sb.toString();
  }
  
  /**
   * Encodes each char as its hex code followed by '$', so "AB" becomes "41$42$"; restoreFrom
   * decodes the same form.
   */
  final String toHex(String s)
  {
    if (s == null) return null;
    
    String out = "";
    
    for (int i=0; i<s.length(); i++)
    {
      char ch = s.charAt(i);
      out = out + Integer.toHexString(ch)+'$';
    }
    return out;
  }

  final void restoreFrom(String source)
  {
    // Expected text is playerId, selected row and row count each on its own line, then per row a
    // score ended by a space and a name ended by a newline; every field needs its separator, since
    // nextToken returns null for a trailing field without one.
    setSource(source, '\n', 0);
    
    playerId = nextInt();
    
    selectedRow = nextInt();

    // The previous rows are copied into backup before entries is cleared, since rollback swaps
    // backup in as entries.
    backup = new Vector(entries.size());
    for (int i=0; i<lineCount; i++)
    {
      backup.addElement(entries.elementAt(i));
    }
    
    entries.removeAllElements();
    lineCount = nextInt();
    for (int i=0; i<lineCount; i++)
    {
      parseSep = ' ';
      int score = nextInt();
      parseSep = '\n';
      String name = nextToken();
      insertEntry(i, name, score);
    }
    
    for (int i=0; i<entries.size(); i++)
    {
      Hashtable row = (Hashtable)entries.elementAt(i);
      // Each name is re-parsed as '$'-separated hex codes; decoding stops at the first non-hex
      // token or after the last '$'.
      setSource(row.get("name").toString(), '$', 0);
      
      String token = nextToken();
      String name = "";
      while (token != null)
      {
        try
        {
          int ascii = Integer.parseInt(token, 16);
          name = name + ((char)ascii);
          token = nextToken();
        }
        catch (NumberFormatException e)
        {
           break;
        }
      }
      if (name != "")
      {
        row.put("name", name);
      }
    }
    
    // Same scroll rule as addScore, applied to the selected row from the reply.
    if (selectedRow >= topIndex+visibleRows) 
    {
      topIndex = selectedRow-visibleRows+1;
    }
    setButtonsById(19, -1);
  }
  
  /**
   * Works once per restoreFrom, since backup is cleared after the swap.
   */
  final void rollback()
  {
    if (backup != null)
    {
      entries = backup;
      backup = null;
      lineCount = entries.size();
    }
  }

  final void setSource(String data, char sep, int pos)
  {
    parseText = data;
    parseSep = sep;
    parsePos = pos;
  }
  
  final String nextToken()
  {
    String out = null;
    
    // A field without its separator after parsePos returns null and leaves the cursor in place.
    int off = parseText.indexOf(parseSep, parsePos);
    if (off >= 0)
    {
      out = parseText.substring(parsePos, off);
      parsePos = off+1;
    }
    return out;
  }
  
  final int nextInt()
  {
    String token = nextToken();
    
    int out = 0;
    try
    {
      // A non-numeric or null token throws NumberFormatException, so nextInt gives 0 for it.
      out = Integer.parseInt(token);
    }
    catch (NumberFormatException e)
    {
    }
    return out;
  }



}
