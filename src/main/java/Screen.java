import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Screen
{
    /**
     * Default style values.
     */
    static final int[] DEFAULT_STYLE = new int[] { 0x1F383C, 0x000000, 0xFFFFFF, 0x1000000, 0xFFFFFF, 0x1000000, 0xB80000, 0x1FFFFC4, Theme.colors.length + 2 + 1 };

    /**
     * Style values, indexed as follows:
     * 0: text color
     * 2: title color
     * 3: title outline
     * 4: button text color
     * 5: button outline
     * 6: selected text color
     * 7: text outline
     * 8: stroke size
     * Outline values keep the offset in the top byte and the color in the
     * lower 24 bits.
     */
    int[] styles;

    /**
     * The text of the dialog box.
     */
    String[] lines;

    /**
     * The title of the dialog box.
     */
    String title;

    /**
     * Two sized array containing the display strings of buttons.
     */
    String[] buttons;

    /**
     * The width of this screen.
     */
    int width;

    /**
     * The height of this screen.
     */
    int height;

    /**
     * The index of the first line in the text to show.
     */
    int topIndex;

    /**
     * The number of lines visible at once in this screen.
     */
    int visibleRows;

    /**
     * The line that is highlighted.
     */
    int selectedRow;

    /**
     * The number of lines in this screen.
     */
    int lineCount;

    /**
     * Screen type.
     */
    short type;

    /**
     * Time (in ms) of last timer tick.
     */
    static long lastTick;

    /**
     * Font used in the title.
     */
    Font titleFont = Theme.boldSmallFont;

    /**
     * Font used for the body text.
     */
    Font bodyFont = Theme.plainSmallFont;

    /**
     * Font used for the button descriptions.
     */
    Font buttonFont = Theme.aliasFont;

    /**
     * Whether the screen is double buffered.
     */
    boolean buffered;

    /**
     * Image buffer used to take advantage of double buffering.
     */
    static Image buffer;

    /**
     * Graphics associated with the buffer image.
     */
    static Graphics bufferGraphics;

    /**
     * Height of the button area.
     */
    int buttonAreaHeight;

    /**
     * Y position of the first line of text.
     */
    int textY;

    /**
     * The usable area for the text.
     */
    int contentHeight;

    /**
     * Height of the title.
     */
    int titleHeight;

    /**
     * The parts of the screen that need to be repainted.
     */
    int dirtyFlags = 0xFFFFFFFF;

    /**
     * Graphical events.
     */
    static Event[] overlays;

    /**
     * Application-wide random number generator.
     */
    static Random random = new Random(System.currentTimeMillis());

    /**
     * Parallel arrays of 14 slots: the image, its numeric id and the App.game.elapsedTime of its
     * last use.
     */
    private static Image[] imageCache;
    private static int[] imageCacheKeys;
    private static long[] imageCacheTimes;

    /**
     * Sprite data read from JAR.
     */
    protected static byte[][] spriteData;

    /**
     * Table that indicates for each group of sprites:
     * - the starting sprite index
     * - the canvas width
     * - the canvas height
     */
    protected static final int[][] spriteTable =
    {
        {8, 13, 13},
        {12, 11, 9},
        {76, 13, 13},
        {88, 16, 16},
        {103, 22, 25},
        {121, 11, 9},
    };

    /**
     * Initializing the screen object.
     *
     * @param type Type of this screen.
     */
    public Screen(short type, int title, int text)
    {
        this(type, App.getString(title), App.getString(text));
    }

    /**
     * Initializing the screen object.
     *
     * @param type Type of this screen.
     */
    public Screen(short type, String title, String text)
    {
        // Sets the size and runs a first layout before the type-specific setup below. Types not
        // listed get no title, text or buttons.
        this(Config.screenWidth, Config.screenHeight, type);

        switch(type)
        {
            case 1:
                setTitle(title);
                setText(text);
                setButtonsById(19, -1);
                break;
            case 2:
                // The font must be chosen before setText, which wraps with bodyFont.
                bodyFont = Theme.aliasBold;
                setTitle(title);
                setText(text);
                setButtonsById(0, 1);
                break;
            case 5:
                setTitle(title);
                setText(text);
                setButtonsById(34, 35);
                break;
            case 9:
                width /= 2;
                height /= 2;
                setStyle(8, 2);
                bodyFont = Theme.dialogFont;
                setText(text);
                while(visibleRows < lineCount && (width <
                    Config.screenWidth ||
                    height < Config.screenHeight))
                {
                    width = Math.min(width + 20,
                        Config.screenWidth);
                    height = Math.min(height + 20,
                        Config.screenHeight);
                    setText(text);
                }
                // Shrinks the height to the wrapped lines.
                fitHeight();
                break;
        }
    }

    /**
     * Creates a message screen sized to fit the text with the given id.
     *
     * @param dialogKey Identifier of the dialog's text.
     */
    public final Screen makeDialog(int dialogKey)
    {
        // The search starts from half of this screen's text width and content height.
        Screen dialog = null;
        int maxSize = getTextWidth() / 2;
        int height = getContentHeight() / 2;

        int wordStart = 0;
        int wordEnd;
        String value = App.getString(dialogKey);

        while(wordStart < value.length())
        {
            wordEnd = wordStart + 1;
            while(wordEnd < value.length() &&
                value.charAt(wordEnd) != ' ' && value.charAt(wordEnd) != '\n' &&
                value.charAt(wordEnd) != '\t')
            {
                wordEnd++;
            }
            // The width must hold the widest single word in the dialog font. The extra 6 offsets
            // the margin that setText subtracts for non-type-5 screens.
            maxSize = Math.max(maxSize, Theme.dialogFont.stringWidth(
                value.substring(wordStart, wordEnd)) + 6);
            wordStart = wordEnd + 1;
        }

        // The width is never wider than this screen's text area.
        int width = Math.min(maxSize, getTextWidth());

        // Each retry grows both sides by 20 px, capped at this screen's area. It ends once the
        // text fits or both caps are reached.
        while(dialog == null)
        {
            dialog = new Screen(width, height, (short)1);
            dialog.bodyFont = Theme.dialogFont;
            dialog.setText(App.getString(dialogKey));

            if(dialog.visibleRows < dialog.lineCount &&
                (width < getTextWidth() || height < getContentHeight()))
            {
                dialog = null;
                width = Math.min(width + 20,
                    getTextWidth());
                height = Math.min(height + 20,
                    getContentHeight());
            }
            else
            {
                // The stroke is narrowed only after sizing. Changing style 8 triggers a relayout
                // before fitHeight trims the height.
                dialog.setStyle(8, 2);
                dialog.fitHeight();
            }
        }

        return dialog;
    }

    /**
     * Create a default screen of the current app size.
     */
    public Screen()
    {
        this(Config.screenWidth, Config.screenHeight, (short)1);
    }

    /**
     * Initializes the screen object.
     *
     * @param width Width of this screen.
     * @param height Height of this screen.
     * @param type Type of this screen.
     */
    public Screen(int width, int height, short type)
    {
        this.width = width;
        this.height = height;
        this.type = type;
        // Only full-screen, non-type-9 screens are buffered. All of them share one static buffer,
        // created once at the size of the first such screen.
        buffered = type != 9 && width == Config.screenWidth &&
            height == Config.screenHeight;

        if(buffered && buffer == null)
        {
            buffer = Image.createImage(width, height);
            bufferGraphics = buffer.getGraphics();
        }

        // The default style array stays shared until the first setStyle call.
        styles = DEFAULT_STYLE;
        buttonAreaHeight = 0;
        layout();

        // The overlays array must already be allocated. Slots 0 and 1 are filled once, by the
        // first screen built.
        if(overlays[1] == null)
        {
            overlays[1] = new Event(2);
            overlays[0] = new Event(6);
        }
    }

    /**
     * Resets the cursor and resets various controls.
     */
    public void resetSelection()
    {
        topIndex = 0;
        // Flag 1 screens only scroll and have no highlighted row, so -1 matches no line.
        if(hasFlag(1))
        {
            selectedRow = -1;
        }
        else
        {
            selectedRow = 0;
        }

        markDirty(2);
    }

    /**
     * Gets the width available for the text.
     */
    public final int getTextWidth()
    {
        // The stroke is taken off both sides, so a width of 176 with stroke 2 leaves 172.
        return width - 2 * styles[8];
    }

    /**
     * Gets the height available for the main content.
     */
    public final int getContentHeight()
    {
        return contentHeight;
    }

    /**
     * Gets the width of this screen.
     */
    final int width()
    {
        return width;
    }

    /**
     * Gets the height of this screen.
     */
    final int height()
    {
        return height;
    }

    /**
     * Gets the button description at this index.
     *
     * @param index Index of the button.
     */
    final String getButtonLabel(int index)
    {
        return buttons[index];
    }

    /**
     * Updates the animations.
     */
    void update()
    {
        Event e;

        // Update slow events (10 Hz).
        if(App.game.elapsedTime > lastTick + (1000 / 10))
        {
            lastTick = App.game.elapsedTime;
            for(int i = 0; i < overlays.length; i++)
            {
                if((e = overlays[i]).active)
                {
                    App.game.requestRepaint();
                    e.advance();

                    if(!e.active)
                    {
                        // Called only on the tick in which the overlay stops.
                        tickOverlay(e);
                    }
                }
            }
        }

        if(buffered && dirtyFlags != 0)
        {
            // paint reads the same buffer, so drawing into it holds the buffer lock.
            synchronized(buffer)
            {
                // Reset the translation.
                bufferGraphics.translate(
                    -bufferGraphics.getTranslateX(),
                    -bufferGraphics.getTranslateY());

                // paintLayers assumes an origin at the top-left corner, so the translation is
                // reset first.
                paintLayers(bufferGraphics, dirtyFlags);
            }

            App.game.requestRepaint();
            // Cleared only after the regions have been repainted into the buffer.
            dirtyFlags = 0;
        }
    }

    /**
     * Handles key events in this screen.
     *
     * @param action Game action that was triggered.
     */
    boolean handleAction(int action)
    {
        boolean dirty = false;

        switch(action)
        {
            case Canvas.UP:
                if(hasFlag(1))
                {
                    if(topIndex > 0)
                    {
                        topIndex--;
                        dirty = true;
                    }
                }
                else if(hasFlag(2))
                {
                    if(selectedRow > 0)
                    {
                        selectedRow--;
                        dirty = true;

                        if(selectedRow < topIndex)
                        {
                            // Scrolls up so the selected row stays visible.
                            topIndex = selectedRow;
                        }

                        updateOverlays();
                    }
                }
                break;
            case Canvas.DOWN:
                if(hasFlag(1))
                {
                    if(topIndex + visibleRows < lineCount)
                    {
                        topIndex++;
                        dirty = true;
                    }
                }
                else if(hasFlag(2))
                {
                    if(selectedRow < lineCount - 1)
                    {
                        selectedRow++;
                        dirty = true;

                        if(selectedRow >= topIndex + visibleRows)
                        {
                            // The selection moves one row at a time, so one step of scrolling
                            // keeps it visible.
                            topIndex++;
                        }

                        updateOverlays();
                    }
                }
                break;
        }

        if(dirty)
        {
            markDirty(2);
        }

        return dirty;
    }

    /**
     * Checks whether the screen type has the given flag bit.
     *
     * @param flag Flag to check.
     */
    final boolean hasFlag(int flag)
    {
        // The type is used as a bit set. Type 5 has flags 1 and 4, type 9 has flags 1 and 8, and
        // type 2 has flag 2 only.
        if((type & flag) != 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Sets the descriptions for the buttons.
     *
     * @param left Description for the left button.
     * @param right Description for the right button.
     */
    final void setButtonsById(int left, int right)
    {
        setButtonLabels(App.getString(left), App.getString(right));
    }

    /**
     * Sets the descriptions for the buttons.
     *
     * @param left Description for the left button.
     * @param right Description for the right button.
     */
    final void setButtonLabels(String left, String right)
    {
        if(buttons == null)
        {
            buttons = new String[2];
        }
        buttons[0] = left;
        buttons[1] = right;

        // Dirty bits are 1 for the title, 2 for the body and 4 for the buttons. All bits set also
        // repaints the background.
        markDirty(4);

        layout();
    }

    /**
     * Sets the title of a screen.
     *
     * @param text New title to set.
     */
    final void setTitle(String text)
    {
        title = text;
        markDirty(1);
        layout();
    }

    /**
     * Sets the text of this screen.
     *
     * @param text Text to set.
     */
    final void setText(String text)
    {
        lineCount = 0;

        int wrapWidth = getTextWidth();
        // Type 5 reserves a quarter of the width. A width of 176 with stroke 2 wraps at 172 - 44 =
        // 128.
        int marginWidth = (type == 5 ? width / 4: 6);

        // Null text gives null lines and leaves lineCount at 0.
        lines = wrapText(text, bodyFont, wrapWidth - marginWidth);

        if(lines != null)
        {
            lineCount = lines.length;
        }

        markDirty(2);

        // Runs after lineCount is set, because textY depends on it.
        layout();
    }

    /**
     * Sets the style.
     *
     * @param style Style index to set.
     * @param value Value of the style.
     */
    final void setStyle(int style, int value)
    {
        // On arrays, equals compares identity, so this copies only while styles is still the
        // shared default.
        if(styles.equals(DEFAULT_STYLE))
        {
            styles = new int[DEFAULT_STYLE.length];
            System.arraycopy(DEFAULT_STYLE, 0, styles, 0, DEFAULT_STYLE.length);
        }

        styles[style] = value;

        // Only the stroke size changes geometry.
        if(style == 8)
        {
            layout();
        }
    }

    /**
     * Sets the size of the various regions in this screen.
     */
    final void layout()
    {
        int lastTitleHeight = titleHeight;
        int lastButtonHeight = buttonAreaHeight;
        contentHeight = height;

        // Title.
        titleHeight = 0;
        if(title != null)
        {
            titleHeight =
                titleFont.getHeight() + // Title text.
                2; // Border on the bottom.
            contentHeight -= titleHeight;
        }

        // Buttons area.
        buttonAreaHeight = 0;
        if(buttons != null &&
            (buttons[0] != null || buttons[1] != null))
        {
            buttonAreaHeight =
                buttonFont.getHeight() + // Button text.
                4;
        }
        // The stroke frame takes up space above and below the text.
        contentHeight -= buttonAreaHeight + styles[8] * 2;

        // Visible length.
        visibleRows = contentHeight / bodyFont.getHeight();
        int height = visibleRows;
        if(lines != null && visibleRows > lineCount)
        {
            height = lineCount;
        }

        // Centers the lines actually shown. With a content height of 100, a font height of 12 and
        // 3 lines, textY = (100 - 36) / 2 = 32.
        textY = (contentHeight - height * bodyFont.getHeight()) / 2;

        // A change in title or button height shifts the body, so the body must be repainted.
        if(lastTitleHeight != titleHeight ||
            lastButtonHeight != buttonAreaHeight)
        {
            markDirty(2);
        }
    }

    /**
     * Resizes the height of the screen to fit the actual text.
     */
    final void fitHeight()
    {
        int lastHeight;

        if(lines != null && lines.length > 0)
        {
            // The spare height beyond the lines plus half a line. For content 100, 3 lines and
            // font 12 this is 100 - 36 - 6 = 58 px, which is removed.
            lastHeight = getContentHeight() - lines.length *
                bodyFont.getHeight() - bodyFont.getHeight() / 2;
            if(lastHeight > 0)
            {
                height -= lastHeight;
                layout();
            }
        }
    }

    /**
     * Paints this screen.
     *
     * @param graphics Graphic context to paint on.
     */
    void paint(Graphics graphics)
    {
        if(buffered)
        {
            synchronized(buffer)
            {
                // Copied under the lock, so a half-painted buffer is never shown.
                graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            paintLayers(graphics, 0xFFFFFFFF);
        }

        // Overlays are never buffered and are drawn on top on every paint.
        paintOverlays(graphics);
    }

    /**
     * Paints the active overlays (animations).
     *
     * @param graphics Graphic context to paint on.
     */
    void paintOverlays(Graphics graphics)
    {
        for(int i = 0; i < overlays.length; i++)
        {
            int[] clip = saveClip(graphics);
            // Overlay 1 is clipped to start just above the title's bottom edge.
            graphics.setClip(0, (i == 1 ? titleHeight - 1 :
                0), width, height);
            overlays[i].render(graphics);
            restoreClip(graphics, clip);
        }
    }

    /**
     * Paint the tiled background.
     *
     * @param graphics Graphic context to paint on.
     */
    final void paintBackground(Graphics graphics)
    {
        // Sprite 1 is below 8, so it is drawn as the whole image 1.png.
        drawSprite(graphics, 1, width / 2, 0,
            Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Paints the regions specified in the dirty flags for the given object.
     *
     * Assumes the graphics' translation is at the top-left corner of the layer.
     *
     * @param graphics Graphic context to paint.
     * @param flags Flags indicating which regions should be painted.
     */
    void paintLayers(Graphics graphics, int flags)
    {
        int[] clip = saveClip(graphics);
        int lastHeight;

        graphics.setClip(0, 0, width, height);

        // A full repaint clears the background once. Partial repaints restore the background only
        // under each dirty region.
        if(flags == 0xFFFFFFFF)
        {
            paintBackground(graphics);
        }

        if((flags & 1) != 0)
        {
            if(flags != 0xFFFFFFFF)
            {
                graphics.setClip(0, 0, width, titleHeight);
                paintBackground(graphics);
            }

            paintTitle(graphics);
        }

        if((flags & 2) != 0)
        {
            int translateX = styles[8];
            int translateY = titleHeight;
            int width = getTextWidth();
            int height = getContentHeight();
            lastHeight = this.height - buttonAreaHeight - titleHeight;

            int[] bodyClip = saveClip(graphics);
            // The clip covers everything between the title and the buttons, including the stroke
            // frame.
            graphics.setClip(0, translateY, width + 2 * translateX, lastHeight);

            if(flags != 0xFFFFFFFF)
            {
                paintBackground(graphics);
            }

            // The origin moves to the text area's top-left corner, inside the stroke frame on both
            // axes.
            graphics.translate(translateX, translateY + translateX);
            paintBody(graphics);
            paintScrollbar(graphics, width, height);
            graphics.translate(-translateX, -translateY - translateX);

            restoreClip(graphics, bodyClip);
        }

        if((flags & 4) != 0)
        {
            if(flags != 0xFFFFFFFF)
            {
                graphics.setClip(0, height - buttonAreaHeight, width,
                    buttonAreaHeight);
                paintBackground(graphics);
            }

            graphics.translate(0, height - buttonAreaHeight);
            paintButtons(graphics);
            graphics.translate(0, buttonAreaHeight - height);
        }

        restoreClip(graphics, clip);
    }

    /**
     * Marks part of the Dialog as needing a repaint on the next update.
     */
    final void markDirty(int setDirtyFlags)
    {
        if(buffered)
        {
            dirtyFlags |= setDirtyFlags;
        }
        else
        {
            // Unbuffered screens repaint everything, so the flags are not needed.
            App.game.requestRepaint();
        }
    }

    /**
     * Paints the title of this screen.
     *
     * @param graphics Graphic context to paint on.
     */
    final void paintTitle(Graphics graphics)
    {
        if(title != null)
        {
            graphics.setFont(titleFont);

            int[] clip = saveClip(graphics);
            // Each tile shows image 4 without 9 px on each side. The image must be wider than 18
            // px, or x never advances.
            int tileWidth = getSpriteWidth(
                4) - 9 - 9;
            for(int x = 0; x < width; x += tileWidth)
            {
                graphics.setClip(x, 0, tileWidth,
                    titleHeight);
                // Drawn 9 px to the left so the clipped edge falls outside the tile,
                // bottom-aligned with the title area.
                drawSprite(graphics, 4, x - 9,
                    titleHeight - getSpriteHeight(4),
                    Graphics.TOP | Graphics.LEFT);
            }

            graphics.setColor(styles[2]);
            graphics.setClip(0, 0, width, titleHeight);
            drawOutlinedText(graphics, title, width / 2, 1,
                Graphics.HCENTER | Graphics.TOP, 3);

            restoreClip(graphics, clip);
        }
    }

    /**
     * Paint the text.
     *
     * @param graphics Graphic context to paint on.
     */
    void paintBody(Graphics graphics)
    {
        graphics.setFont(bodyFont);
        graphics.setColor(styles[0]);

        int height = bodyFont.getHeight();
        int sy = textY;
        int line = topIndex;
        while(line < topIndex + visibleRows && line < lineCount)
        {
            if(line == selectedRow)
            {
                graphics.setColor(styles[6]);
                if(type == 2)
                {
                    // Drawn before the line so the text sits on top of it.
                    drawSprite(graphics, 5, getTextWidth() / 2,
                        sy + height / 2, Graphics.HCENTER | Graphics.TOP);
                }
            }
            else
            {
                graphics.setColor(styles[0]);
            }
            paintLine(graphics, line, sy);

            line++;
            sy += height;
        }
    }

    /**
     * Paint this line.
     *
     * @param graphics Graphic context to paint on.
     * @param line Line number to paint.
     * @param sy Y position where to paint the string.
     */
    void paintLine(Graphics graphics, int line, int sy)
    {
        drawOutlinedText(graphics, lines[line], getTextWidth() / 2, sy,
            Graphics.HCENTER | Graphics.TOP, 7);
    }

    /**
     * Gets the width of the button.
     *
     * @param index Index of the button to get the width.
     */
    final int getButtonWidth(int index)
    {
        int width = 0;

        if(buttons[index] != null)
        {
            // Includes 4 px of padding on each side. An absent button has width 0.
            width = 8 + buttonFont.stringWidth(buttons[index]);
        }

        return width;
    }

    /**
     * Gets the y-position for the buttons area.
     */
    final int getButtonY()
    {
        // Centers image 4 vertically in the button area and moves it 2 px down, never above the
        // area's top.
        int y = (buttonAreaHeight - getSpriteHeight(
            4)) / 2 + 2;

        if(y < 0)
        {
            y = 0;
        }

        return y;
    }

    /**
     * Gets the y-position for the left cursor.
     */
    final int getCursorY()
    {
        // The y at which overlay 0 sits beside the buttons. updateOverlays compares against it.
        return height - // Button area.
            buttonAreaHeight + getButtonY() - overlays[0].height +
            1;
    }

    /**
     * Paints both buttons.
     *
     * @param graphics Graphic context to paint on.
     */
    final void paintButtons(Graphics graphics)
    {
        if(buttonAreaHeight > 0)
        {
            graphics.setFont(buttonFont);

            for(int i = 0; i < 2; i++)
            {
                if(buttons[i] != null)
                {
                    int buttonY = getButtonY();
                    int bw = getButtonWidth(i);
                    graphics.setColor(styles[4]);
                    if(i == 0)
                    {
                        drawSprite(graphics, 4, bw + 9,
                            buttonY, Graphics.TOP | Graphics.RIGHT);
                        drawOutlinedText(graphics, buttons[i], 4,
                            buttonAreaHeight - 2, Graphics.BOTTOM |
                            Graphics.LEFT, 5);
                    }
                    else
                    {
                        drawSprite(graphics, 4, width - bw - 9,
                            buttonY, Graphics.TOP | Graphics.LEFT);
                        drawOutlinedText(graphics, buttons[i], width - 4,
                            buttonAreaHeight - 2,
                            Graphics.BOTTOM | Graphics.RIGHT, 5);
                    }
                }
            }
        }
    }

    /**
     * Paints the scrollbar.
     *
     * @param graphics Graphic context to paint on.
     * @param textWidth Maximum width for the text.
     * @param textHeight Maximum height for the text.
     */
    void paintScrollbar(Graphics graphics, int textWidth, int textHeight)
    {
        int size = Theme.colors.length;
        int edge = 2;
        // The full frame needs 2 + Theme.colors.length pixels of stroke. Narrower strokes fall
        // back to 1 + 1, then 0 + 1 for a stroke of 1, and to no frame for a stroke of 0.
        int innerEdge = size;

        int totalWidth = styles[8];
        if(edge + innerEdge > totalWidth)
        {
            if(totalWidth >= edge)
            {
                edge = 1;
                innerEdge = 1;
            }
            else if(totalWidth == 1)
            {
                edge = 0;
                innerEdge = 1;
            }
            else
            {
                return;
            }
        }

        int totalBarWidth = edge + innerEdge;
        int actualWidth = textWidth + 2 * totalBarWidth;
        int actualHeight = textHeight + 2 * totalBarWidth;
        int scrollLength = actualHeight;
        int scrollStart = -totalBarWidth;
        if(visibleRows < lineCount)
        {
            // The thumb is proportional to the visible share. With 4 of 10 rows and actualHeight
            // 100, it is 40 px long.
            scrollLength = visibleRows * actualHeight / lineCount;
            if(topIndex > 0)
            {
                // The divisor is positive because more lines exist than rows. With topIndex 3 the
                // thumb moves (100 - 40) * 3 / 6 = 30 px.
                scrollStart += (actualHeight - scrollLength) * topIndex /
                    (lineCount - visibleRows);
            }
        }

        paintHorizontalBevel(graphics, -totalBarWidth,
            -innerEdge, actualWidth, innerEdge);
        paintVerticalBevel(graphics, textWidth, scrollStart, innerEdge,
            scrollLength);
        paintHorizontalBevel(graphics, -totalBarWidth, textHeight, actualWidth,
            innerEdge);
        paintVerticalBevel(graphics, -innerEdge, -totalBarWidth, innerEdge,
            actualHeight);

        // Redraws the top bar's left end over the left bar, which was drawn after it.
        int[] clip = saveClip(graphics);
        graphics.setClip(-totalBarWidth, -innerEdge, totalBarWidth,
            innerEdge);
        paintHorizontalBevel(graphics, -totalBarWidth,
            -innerEdge, actualWidth, innerEdge);
        restoreClip(graphics, clip);
    }

    /**
     * Paints a square with a horizontal gradient stroke.
     *
     * @param graphics Graphic context to paint on.
     * @param x X position of the square.
     * @param y Y position of the square.
     * @param width Width of the square.
     * @param size Size of the square.
     */
    final void paintHorizontalBevel(Graphics graphics, int x, int y, int width,
        int size)
    {
        // Colors are indexed by row, so size must lie between 1 and Theme.colors.length.
        for(int i = 0; i < size; i++)
        {
            graphics.setColor(Theme.colors[i]);
            graphics.fillRect(x, y + i, width, 1);
        }

        graphics.setColor(Theme.colors[0]);
        graphics.fillRect(x, y, 1, size);
        graphics.setColor(Theme.colors[size - 1]);
        graphics.fillRect(x + width, y, 1, size);
    }

    /**
     * Paints a square with a vertical gradient stroke.
     *
     * @param graphics Graphic context to paint on.
     * @param x X position of the left border.
     * @param y Y position of the top border.
     * @param width Width of the square.
     * @param height Height of the square.
     */
    final void paintVerticalBevel(Graphics graphics, int x, int y, int width,
        int height)
    {
        for(int i = 0; i < width; i++)
        {
            graphics.setColor(Theme.colors[i]);
            graphics.fillRect(x + i, y, 1, height);
        }

        graphics.setColor(Theme.colors[0]);
        graphics.fillRect(x, y, width, 1);
        graphics.setColor(Theme.colors[width - 1]);
        graphics.fillRect(x, y + height, width, 1);
    }

    /**
     * Draws text with an outline stroke.
     *
     * @param graphics Graphic context to paint on.
     * @param text Text to add.
     * @param x X position to put the text.
     * @param y Y position to put the text.
     * @param anchor Anchor of the text.
     * @param blurType Style index of the outline.
     */
    final void drawOutlinedText(Graphics graphics, String text, int x, int y,
        int anchor, int blurType)
    {
        // Saved because the outline passes overwrite the color.
        int color = graphics.getColor();
        int blurColor = styles[blurType];
        int strokeSize = blurColor >> 24;
        blurColor = blurColor & 0xFFFFFF;

        graphics.setColor(blurColor);
        // Passes 0 to 3 draw the outline offset up, left, down and right by strokeSize. Pass 4
        // draws the text in its own color at the exact position.
        for(int i = 0; i <= 4; i++)
        {
            int shiftX = 0;
            int shiftY = 0;
            if(i == 4)
            {
                graphics.setColor(color);
            }
            else if(i % 2 == 0)
            {
                shiftY = strokeSize * (i - 1);
            }
            else
            {
                shiftX = strokeSize * (i - 2);
            }

            graphics.drawString(text, x + shiftX, y + shiftY, anchor);
        }
    }

    /**
     * Advances the animations.
     *
     * @param event Event to tick.
     */
    void tickOverlay(Event event)
    {
        // Not final, so subclasses can react when an overlay stops.
        event.reset();
    }

    /**
     * Restarts the animation for the cursors on the left and right of the
     * screen based on the currently selected row.
     */
    final void updateOverlays()
    {
        Event e = null;

        if(hasFlag(2))
        {
            showOverlay(100, styles[8] + (getTextWidth() +
                getSpriteWidth(5)) / 2 -
                10 - 2, titleHeight + styles[8] +
                    textY + (selectedRow - topIndex) * bodyFont.getHeight() +
                    (bodyFont.getHeight() + getSpriteHeight(5)) /
                    2 - 18);
        }
        else
        {
            // Non-selectable screens send overlay 2 to a random point just outside the screen.
            showOverlay(0, randomOffset(width),
                randomOffset(height));
        }

        if((e = overlays[1]).active)
        {
            e.startAnimation(4, e.x, height);
        }

        if((e = overlays[0]).active && e.state != 9)
        {
            // Overlay 0 is parked at the button row, so its target is the edge of the button on
            // its side.
            if(e.y == getCursorY())
            {
                if(e.x < width / 2)
                {
                    e.targetX = 9 + getButtonWidth(0);
                }
                else
                {
                    int rightBorder = width - (9 + getButtonWidth(1));
                    e.targetX =
                        (buttons[1] == null || e.x < rightBorder ? 0 : width);
                }
            }
            else
            {
                e.targetX = 0;
            }
        }
    }

    /**
     * Displays the animation or changes the location of the overlay.
     */
    final void showOverlay(int animation, int x, int y)
    {
        Event e = null;
        // Animations 0 and 100 drive overlay 2. Animations 2, 5 and 6 are ignored while their
        // overlay is running, and 3 always restarts overlay 1. Any other id is ignored.
        switch(animation)
        {
            case 0:
            case 100:
                e = overlays[2];
                break;
            case 2:
            case 5:
                if((e = overlays[1]).active)
                {
                    return;
                }
                e.x = x;
                e.y = -30;
                break;
            case 3:
                e = overlays[1];
                break;
            case 6:
                if((e = overlays[0]).active)
                {
                    return;
                }
                e.x = x;
                e.y = y;
                break;
            default:
                return;
        }

        e.startAnimation(animation, x, y);
    }

    /**
     * Gets a random position just outside the range from 0 to maxValue.
     *
     * @param maxValue Upper end of the range.
     */
    static final int randomOffset(int maxValue)
    {
        // result lies in -30..29. A positive value lands 1 to 29 past maxValue, anything else
        // lands in -60..-30. With maxValue 176: 10 gives 186 and -5 gives -35.
        int result = randomInt(60) - 30;
        if(result > 0)
        {
            result += maxValue;
        }
        else
        {
            result -= 30;
        }

        return result;
    }

    /**
     * Helper function to get a random integer using Java's RNG.
     *
     * @param maxValue Maximum value (non-inclusive).
     */
    static final int randomInt(int maxValue)
    {
        // maxValue must be positive.
        return Math.abs(random.nextInt()) % maxValue;
    }

    /**
     * Helper function to get a random chance using Java's RNG.
     *
     * @param percent Chance out of 100.
     */
    static final boolean chance(int percent)
    {
        // A percent of 0 never succeeds, and 100 or more always does.
        return randomInt(100) < percent;
    }

    /**
     * Saves the current clip in the graphics.
     *
     * @param graphics Graphics to save the clip.
     */
    static final int[] saveClip(Graphics graphics)
    {
        int[] result = new int[4];
        result[0] = graphics.getClipX();
        result[1] = graphics.getClipY();
        result[2] = graphics.getClipWidth();
        result[3] = graphics.getClipHeight();

        return result;
    }

    /**
     * Restores a clip in a graphics.
     *
     * @param graphics Graphics to restore the clip.
     * @param clip Clip to restore.
     */
    static final void restoreClip(Graphics graphics, int[] clip)
    {
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Splits a block of text into multiple lines based on a given
     * Font and width. Words are separated by spaces, tabs or newlines; a
     * long word may also be broken after a '.' or '@'.
     *
     * If the text is already split by newline its resulting lines may not
     * extend past each newline.
     *
     * @param text Line of text, with or without newline breaks.
     * @param font Font to render the text.
     * @param lineWidth Width to bound the text on the display.
     * @return A new array with each element representing a line of text that
     * will fit inside the bounded width.
     */
    public static final String[] wrapText(String text, Font font,
        int lineWidth)
    {
        // Empty text gives an empty array.
        if(text == null || font == null)
        {
            return null;
        }

        // Split the string into lines that can fit into the screen width.
        Vector lineVector = new Vector();

        int lineStart = 0;
        int lineEnd = -1;
        boolean skipSpace;
        int n = text.length();
        int potentialBreak = -1;
        int charWidth = 0;
        char c = 0;

        while(lineStart < n)
        {
            skipSpace = false;
            charWidth = 0;

            // Try to find the most characters that can fit in this line.
            for(int i = lineStart; i <= n; i++)
            {
                if(i == n)
                {
                    lineEnd = i;
                    break;
                }

                c = text.charAt(i);
                skipSpace = false;
                // Width of everything from lineStart up to and including character i.
                charWidth = font.substringWidth(text, lineStart, i + 1 -
                    lineStart);

                if(c == ' ' || c == '\n' || c == '\t')
                {
                    // Remembers the last separator as a break point. A newline always ends the
                    // line.
                    lineEnd = i;
                    skipSpace = true;
                    if(c == '\n')
                    {
                        break;
                    }
                }

                if(charWidth <= lineWidth)
                {
                    if(c == '.' || c == '@')
                    {
                        // Breaks after '.' or '@' are used only when the line has no separator. A
                        // break point left over from an earlier line is at or before lineStart, so
                        // it is ignored.
                        potentialBreak = i + 1;
                    }
                    continue;
                }

                // No separator was found in this line. Fall back to the '.' or '@' break, then to
                // the overflowing character.
                if(lineEnd <= lineStart)
                {
                    lineEnd = potentialBreak;

                    if(lineEnd <= lineStart)
                    {
                        lineEnd = i;
                    }

                    if(lineEnd == lineStart)
                    {
                        // At least one character is always taken, so a single glyph wider than the
                        // line still makes progress.
                        lineEnd++;
                    }
                }
                break;
            }

            // A separator is consumed only if it ended the scan. Otherwise the next line starts
            // with it and trim() removes it.
            String line = text.substring(lineStart, lineEnd).trim();
            lineVector.addElement(line);
            lineStart = lineEnd + (skipSpace ? 1 : 0);
        }

        String[] lines = new String[lineVector.size()];
        for(int i = 0; i < lines.length; i++)
        {
            lines[i] = (String)lineVector.elementAt(i);
        }

        return lines;
    }

    /**
     * Truncates a string to fit in a maximum bounded width.
     *
     * @param text Text to truncate.
     * @param font Font used to measure the text.
     * @param maxWidth Maximum rendered width of the string.
     * @return the truncated string.
     */
    public static final String truncateText(String text, Font font,
        int maxWidth)
    {
        String truncated;
        // Returns the text unchanged if it fits. Otherwise returns the longest prefix plus "..."
        // that fits, or "" if none does.
        for(int n = text.length(); n > 0; n--)
        {
            truncated = (n == text.length() ? text : text.substring(0, n) +
                "...");
            if(font.stringWidth(truncated) <= maxWidth)
            {
                return truncated;
            }
        }

        return "";
    }

    /**
     * Loads a file resource into a byte array.
     *
     * @param path Path to the resource to load.
     */
    public static final byte[] loadResource(String path)
    {
        // The path must not be empty. Prefixing '/' resolves it from the JAR root.
        if(path.charAt(0) != '/')
        {
            path = '/' + path;
        }

        InputStream stream = null;
        try
        {
            stream = App.instance.getClass().getResourceAsStream(
                path);

            byte[] buffer = new byte[1024];
            int bytesRead = 1;
            ByteArrayOutputStream file = new ByteArrayOutputStream();

            while(bytesRead > 0)
            {
                if((bytesRead = stream.read(buffer)) > 0)
                {
                    file.write(buffer, 0, bytesRead);
                }
            }

            // A missing resource or a read error returns null.
            return file.toByteArray();
        }
        catch(Exception e)
        {
        }
        finally
        {
            // Closed on success and on a read error. A missing resource has no stream.
            try
            {
                if(stream != null)
                {
                    stream.close();
                }
            }
            catch(Exception e)
            {
            }
        }

        return null;
    }

    /**
     * Loads a numbered data resource. Indices below 4 name plain resources,
     * the others name the .bin data of a sprite group.
     *
     * @param index Index of the resource to retrieve.
     */
    public static final byte[] loadSpriteData(int index)
    {
        // Ids 0 to 3 name plain resources "0" to "3". Id 6, for example, names "10.bin", the data
        // of sprite group 2.
        if(index < 4)
        {
            return loadResource(Integer.toString(index));
        }

        return loadResource(Integer.toString(index - 4 + 8) +
            ".bin");
    }

    /**
     * Loads an image as a resource of the JAR.
     *
     * @param imageId Identifier of the image to create.
     */
    public static final Image loadImage(int imageId)
    {
        int imageSlot = 0;

        if(imageCache == null)
        {
            imageCache = new Image[14];
            imageCacheKeys = new int[14];
            imageCacheTimes = new long[14];
        }

        // After the loop, imageSlot is the first free slot, or -1 if the cache is full. A hit
        // returns early and refreshes its time.
        for(int i = 0, availableSlot = -1; i < imageCache.length; i++)
        {
            if(imageCacheKeys[i] == imageId && imageCache[i] != null)
            {
                imageCacheTimes[i] = App.game.elapsedTime;
                imageSlot = i;
                return imageCache[imageSlot];
            }

            if(availableSlot < 0 && imageCache[i] == null)
            {
                availableSlot = i;
            }

            imageSlot = availableSlot;
        }

        if(imageSlot >= 0)
        {
            try
            {
                imageCache[imageSlot] = Image.createImage("/" +
                    imageId + ".png");
            }
            catch(Throwable e)
            {
            }
        }

        // Falls back to freeing memory when the cache is full, free memory is under 2000 bytes or
        // the load failed.
        if(imageSlot < 0 ||
            Runtime.getRuntime().freeMemory() < 2000 ||
            imageCache[imageSlot] == null)
        {
            // Try to free up memory.
            System.gc();
            Thread.yield();

            if(imageSlot < 0)
            {
                // Remove the least recently used image.
                for(int i = 0; i < imageCache.length; i++)
                {
                    if(imageSlot < 0 ||
                        imageCacheTimes[imageSlot] > imageCacheTimes[i])
                    {
                        imageSlot = i;
                    }
                }
                imageCache[imageSlot] = null;
                System.gc();
                Thread.yield();
            }

            if(imageCache[imageSlot] == null)
            {
                try
                {
                    imageCache[imageSlot] = Image.createImage("/" +
                        imageId + ".png");
                }
                catch(Throwable e)
                {
                }
            }

            // Drops the other cached images, least recently used first, until memory recovers or
            // none is left.
            int deleteSlot = 0;
            while(deleteSlot >= 0 &&
                (Runtime.getRuntime().freeMemory() < 2000 ||
                imageCache[imageSlot] == null))
            {
                deleteSlot = -1;
                for(int j = 0; j < imageCache.length; j++)
                {
                    if(j != imageSlot && imageCache[j] != null &&
                        (deleteSlot < 0 ||
                        imageCacheTimes[deleteSlot] > imageCacheTimes[j]))
                    {
                        deleteSlot = j;
                    }
                }

                if(deleteSlot >= 0)
                {
                    imageCache[deleteSlot] = null;
                }
                System.gc();
                Thread.yield();

                if(imageCache[imageSlot] == null)
                {
                    try
                    {
                        imageCache[imageSlot] = Image.createImage("/" +
                            imageId + ".png");
                    }
                    catch(Throwable e)
                    {
                    }
                }
            }
        }

        // Recorded even if loading failed, so the returned image may be null.
        imageCacheKeys[imageSlot] = imageId;
        imageCacheTimes[imageSlot] = App.game.elapsedTime;

        return imageCache[imageSlot];
    }

    /**
     * Clears the image cache.
     */
    public static final void clearImageCache()
    {
        if(imageCache != null)
        {
            for(int i = 0; i < imageCache.length; i++)
            {
                // Keys stay behind, but lookups also require a non-null image, so they never hit.
                imageCache[i] = null;
            }
        }
        System.gc();
        Thread.yield();
    }

    /**
     * Draws a sprite.
     *
     * @param graphics Graphic context to paint on.
     * @param spriteIndex Adjusted index of the sprite.
     * @param x X position of the sprite in the drawn image.
     * @param y Y position of the sprite in the drawn image.
     * @param anchor Alignment of the sprite.
     */
    public static final void drawSprite(Graphics graphics, int spriteIndex,
        int x, int y, int anchor)
    {
        // Indices below 8 are whole images drawn with their own anchor.
        if(spriteIndex < 8)
        {
            graphics.drawImage(loadImage(spriteIndex), x, y, anchor);
            return;
        }

        int[] clip = saveClip(graphics);

        int spriteGroup = findSpriteGroup(spriteIndex);

        // Load the group if not loaded.
        if(spriteData == null)
        {
            spriteData = new byte[spriteTable.length][];
        }
        if(spriteData[spriteGroup] == null)
        {
            spriteData[spriteGroup] = loadSpriteData(
                4 + spriteGroup);
        }

        int width = getSpriteWidth(spriteIndex);
        int height = getSpriteHeight(spriteIndex);
        // Anchors are applied by hand against the group's canvas size, because the sheet is drawn
        // TOP | LEFT.
        if((anchor & Graphics.RIGHT) != 0)
        {
            x -= width;
        }
        else if((anchor & Graphics.HCENTER) != 0)
        {
            x -= width / 2;
        }
        if((anchor & Graphics.BOTTOM) != 0)
        {
            y -= height;
        }
        else if((anchor & Graphics.VCENTER) != 0)
        {
            y -= height / 2;
        }

        // Each sprite has a 6-byte record: source x and y in the sheet (unsigned), cell width and
        // height, and the cell's offset inside the canvas.
        int dataOffset = 6 * (spriteIndex - spriteTable[spriteGroup][0]);

        int imageX = x + spriteData[spriteGroup][dataOffset + 4];
        int imageY = y + spriteData[spriteGroup][dataOffset + 5];
        int cellWidth = spriteData[spriteGroup][dataOffset + 2];
        int cellHeight = spriteData[spriteGroup][dataOffset + 3];

        // Skips cells entirely outside the current clip. Nothing has been changed yet, so no
        // restore is needed.
        if(imageX + cellWidth <= clip[0] || imageX >= clip[0] + clip[2] ||
            imageY + cellHeight <= clip[1] || imageY >= clip[1] + clip[3])
        {
            // Do not draw.
            return;
        }

        // Intersects with the current clip so only this cell of the sheet shows.
        graphics.clipRect(imageX, imageY, cellWidth, cellHeight);

        graphics.drawImage(loadImage(8 + spriteGroup) ,
            imageX - (spriteData[spriteGroup][dataOffset] & 0xFF),
            imageY - (spriteData[spriteGroup][dataOffset + 1] & 0xFF),
            Graphics.TOP | Graphics.LEFT);

        restoreClip(graphics, clip);
    }

    /**
     * Gets the sprite group this sprite index belongs to.
     *
     * @param spriteIndex Adjusted index of the sprite.
     */
    protected static final int findSpriteGroup(int spriteIndex)
    {
        int spriteGroup = 0;
        while(spriteGroup < spriteTable.length &&
            spriteIndex >= spriteTable[spriteGroup][0])
        {
            spriteGroup++;
        }
        // Returns the last group whose start is at or below the index. Indices below 8 give -1,
        // and indices past the last group map to the last group.
        spriteGroup--;

        return spriteGroup;
    }

    /**
     * Gets the width of this sprite.
     *
     * @param spriteIndex Adjusted index of the sprite.
     */
    public static final int getSpriteWidth(int spriteIndex)
    {
        if(spriteIndex < 8)
        {
            // The whole image is loaded and cached just to measure it.
            return loadImage(spriteIndex).getWidth();
        }

        // All sprites in a group share its canvas size.
        return spriteTable[findSpriteGroup(spriteIndex)][1];
    }

    /**
     * Gets the height of this sprite.
     *
     * @param spriteIndex Adjusted index of the sprite.
     */
    public static final int getSpriteHeight(int spriteIndex)
    {
        if(spriteIndex < 8)
        {
            return loadImage(spriteIndex).getHeight();
        }

        return spriteTable[findSpriteGroup(spriteIndex)][2];
    }
}
