package unnamed;

import com.ixvovio.game.GameMIDletJUDGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class GameScreen extends Canvas implements Runnable {
    public GameMIDletJUDGE midlet;
    // level being played, taken from the midlet in start()
    public JudgeGame level;
    // screen width/height (canvas dimensions)
    public int width, height;
    public static int staticWidth;
    public static int staticHeight;
    public int centerX, centerY;
    // sprite currently iterated during paint
    private AnimatedSprite currentSprite;
    private int spriteIndex = 0;
    public boolean needsRepaint;
    // when positive the HUD strip is redrawn
    public byte dirtyFlag;
    private Font font;
    private int fontHeight;
    // HUD bar geometry
    public int barHeight;
    public int barY;
    public int contentHeight;
    public TileLayer backdrop;
    // presentation state; 3 and 4 draw the running level
    private int state = 0;
    private int stateTimer = 0;
    public boolean repaintPending;
    public int animCounter = 0;
    // scroll positions cached each frame
    public int scrollX, scrollY;
    // wrapped lines of the message shown in the centre of the screen
    private String[] messageLines = null;
    private int linesTimer;
    // scrolling message string
    private String message = null;
    private int messageTimer;
    private int messageDuration;
    private int messageOffset;
    // geometry of the scrolling message box
    public int boxY;
    public int boxX;
    public int boxWidth;
    // lock object used to synchronise key bits between UI thread and game thread
    private Object keyLock;
    // bitfield of buffered key events
    public long pendingKeys;
    // mapping from game action to internal key bit mask
    private static long[] actionMasks = {-1L, 1L, 2L, -1L, -1L, 4L, 8L, -1L, 16L, 32L, 64L, 128L, 256L, -1L, -1L,
            -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L,
            512L, -1L, -1L, -1L, -1L, -1L, -1L, 1024L, -1L, -1L, -1L, -1L, -1L, 2048L, 4096L, 8192L, 16384L, 32768L,
            65536L, 131072L, 262144L, 524288L, 1048576L, -1L, -1L};
    public static final long[] keyMasks = {
        0x2001L, 0x80008L, 0x8002L, 0x20004L, 0x10010L, 0x100000L, 0x40000L
    };
    // bitmap of currently held keys
    public long heldKeys = 0L;
    private boolean redrawAll;
    public static final Command SCROLL_COMMAND = new Command("", 8, 1000);
    private int currentImageId;
    private String[] headerLines;
    private Command leftCommand;
    private Command rightCommand;
    private Image bgImage;
    public int fillColor = 0;
    private int canvasWidth;
    private int canvasHeight;
    private int textFontHeight;
    private Font textFont;
    private Font titleFont;
    private int[] lineBreaks = new int[15];
    private int newlineCount;
    private int imageX;
    private int imageY;
    private int imageAnchor;
    private String[] wrappedLines;
    private String[] secondaryTexts;
    private int panelFill;
    private int panelBorder;
    private int textColor;
    private boolean exitPending;
    public boolean dialogVisible;
    private boolean paginated;
    private int pageOffset;
    private int selectedIndex;
    private int textAreaWidth;
    private int textAreaHeight;
    private int visibleRows;
    private int headerHeight;
    public int dialogX, dialogY, dialogW, dialogH, padding, alignFlags;
    public Image iconImage = null;
    private int titleBgColor;
    private int titleTextColor;
    public Font menuFont = DEFAULT_FONT;
    private CommandListener commandListener;
    private Command okCommand;
    private Command backCommand;
    private Command pendingCommand;
    public static final Font DEFAULT_FONT = Font.getFont(0, 1, 0);

    public GameScreen(GameMIDletJUDGE midlet) {
        this.midlet = midlet;
        this.titleBgColor = 16711680;
        this.titleTextColor = 4223885;
        this.currentImageId = -1;
        this.selectedIndex = 0;
        this.bgImage = null;
        super.setFullScreenMode(true);
        // extra rows for the bottom bar
        this.canvasWidth = 176;
        this.canvasHeight = 208 + 23;

        this.textFont = this.midlet.font;
        this.textFontHeight = this.textFont.getHeight();
        this.titleFont = this.midlet.boldFont;
        this.headerLines = new String[2];
        this.showBox(8, 8, true, 0, 0xffd700, 0xffffff);
        this.backdrop = midlet.stageData;
        this.width = 176;
        GameScreen.staticWidth = 176;
        this.centerX = this.width / 2;
        GameScreen.staticHeight = this.height = 208 + 23;
        this.centerY = this.height / 2;
        this.font = this.midlet.font;
        this.fontHeight = this.font.getHeight();
        this.boxY = 0;
        this.boxX = 9;
        this.boxWidth = this.width - this.boxX;
        super.setFullScreenMode(true);
    }

    public final void start() {
        this.level = this.midlet.level;
        this.barY = 0;
        this.barHeight = 23;
        this.contentHeight = this.height - this.barHeight - this.barY;
        this.keyLock = new Object();
        this.pendingKeys = 0L;
        this.backdrop.setViewport(this, 0, barY, this.width, this.contentHeight);
        this.backdrop.clearBackground = false;

        // ensure the first frame is painted normally
        this.needsRepaint = true;
        this.dirtyFlag = 1;
        this.setState(3);
    }

    public final void setState(final int state) {
        this.stateTimer = 0;
        this.repaintPending = true;
        this.state = state;
    }
    
    public final void reset() {
        this.pendingKeys = 0L;
        this.keyLock = null;
        // clear the buffered inputs
        this.needsRepaint = true;
        this.dirtyFlag = 1;
        this.messageLines = null;
        this.message = null;
        this.linesTimer = 0;
        this.messageOffset = 0;
        this.messageTimer = 0;
        this.setState(0);
    }

    // paint the sprites lying above the given y cutoff
    public final void paintSprites(final Graphics g, final int renderType, final int yCutoff) {
        if (renderType == 1) {
            while (this.currentSprite != null && this.currentSprite.pixelY + this.currentSprite.depthOffset < yCutoff) {
                if (this.currentSprite.active) {
                    this.currentSprite.paint(g, this.scrollX, this.scrollY);
                }
                // move to next sprite
                this.spriteIndex++;
                if (this.spriteIndex >= this.midlet.activeSprites) {
                    this.currentSprite = null;
                    return;
                }
                this.currentSprite = this.midlet.sprites[this.spriteIndex];
            }
        }
    }

    // advance the message timers and the scrolling message
    public final void scrollMessage(final int elapsed) {
        if (elapsed < 0) {
            return;
        }
        if (this.state == 3 && !this.midlet.level.paused) {
            if (this.messageLines != null) {
                if (this.linesTimer < 0) {
                    // once it runs out, clear the message lines
                    this.messageLines = null;
                }
                this.linesTimer -= elapsed;
            }
            if (this.message != null) {
                if (this.messageTimer < 0) {
                    this.message = null;
                    return;
                }
                final int travel = this.midlet.boldFont.stringWidth(this.message) + this.boxWidth;
                this.messageOffset = this.boxWidth - travel * (this.messageDuration - this.messageTimer) / this.messageDuration;
                this.messageTimer -= elapsed;
            }
        }
    }

    public final void paint(final Graphics graphics) {
        try {
            // while loading only the splash image and progress bar are drawn
            if (GameMIDletJUDGE.loader != null && SplashCanvas.bar != null) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
                if (SplashCanvas.image != null) {
                    graphics.drawImage(SplashCanvas.image, this.canvasWidth >> 1, (this.canvasHeight >> 1) - (SplashCanvas.image.getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
                }
                if (SplashCanvas.bar != null) {
                    SplashCanvas.bar.draw(graphics, 16, (this.canvasHeight >> 1) + (SplashCanvas.image == null ? 0 : SplashCanvas.image.getHeight() >> 2), this.canvasWidth - 32, 12);
                }
                return;
            }
            // paint each of the four layers in order
            for (int i = 0; i < 4; ++i) {
                this.paintLayer(graphics, i);
            }
            graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            this.drawCommandBar(graphics);
        } catch (Exception e) {
            return;
        }
    }

    // paint one layer (background, level and HUD, dialog)
    public final void paintLayer(Graphics g, final int layer) {
        final boolean repaintPending = this.repaintPending;
        switch (layer) {
            // layer 0: background colour or image
            case 0: {
                switch (this.state) {
                    case 1:
                    case 3:
                    case 4: {
                        if (repaintPending) {
                            this.repaintPending = false;
                            g.setColor(this.stateTimer);
                            g.setClip(0, 0, this.width, this.height);
                            g.fillRect(0, 0, this.width, this.height);
                            return;
                        }
                        return;
                    }
                    default: {
                        if ((this.alignFlags & 0x80) != 0x0 && !this.redrawAll && !this.exitPending && this.bgImage != null) {
                            return;
                        }
                        final int color = g.getColor();
                        g.setColor(this.fillColor);
                        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
                        g.setColor(color);
                        this.redrawAll = false;
                        if (this.bgImage != null) {
                            g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                            g.drawImage(this.bgImage, this.imageX, this.imageY, this.imageAnchor);
                        }
                        return;
                    }
                }
            }
            // layer 1: backdrop + sprites + HUD + message overlay
            case 1: {
                switch (this.state) {
                    case 3:
                    case 4: {
                        if (this.level != null && this.level.state == 1) {
                            this.midlet.updateActiveSprites();
                            this.currentSprite = this.midlet.sprites[0];
                            this.spriteIndex = 0;
                            try {
                                this.scrollX = this.backdrop.scrollX;
                                this.scrollY = this.backdrop.scrollY;
                                this.backdrop.paint(g);
                                this.paintSprites(g, 1, 9999);
                            }
                            catch (Throwable t) {
                                t.printStackTrace();
                            }
                            if (this.dirtyFlag > 0) {
                                g.setClip(0, this.contentHeight, this.width, this.height - this.contentHeight);
                                try {
                                    g.setClip(0, 0, this.width, this.height);
                                    // when both timers run, the one with less time left moves down a row
                                    int rowB = 0;
                                    int rowA = 0;
                                    if (this.level.timerA != 0 && this.level.timerB != 0) {
                                        if (this.level.timerA < this.level.timerB) {
                                            rowA = 1;
                                        } else {
                                            rowB = 1;
                                        }
                                    }
                                    if (this.level.timerA != 0) {
                                        g.drawImage(this.midlet.getImage(23, 0), this.width - 3, 3 + rowA * 16, 24);
                                    }
                                    if (this.level.timerB != 0) {
                                        g.drawImage(this.midlet.getImage(103, 0), this.width - 3, 3 + rowB * 22, 24);
                                    }
                                    if (this.level.ended) {
                                        // position readout
                                        g.setColor(255, 255, 255);
                                        g.fillRect(0, 0, 60, 20);
                                        g.setColor(0, 0, 0);
                                        g.drawString(this.level.player.pixelX + ", " + this.level.player.pixelY, 3, 3, 20);
                                    }
                                    // meter gauge
                                    final Image meterImage = this.midlet.getImage(28, 0);
                                    int meterWidth = this.level.meter * meterImage.getWidth() / 700;
                                    if (meterWidth > meterImage.getWidth()) {
                                        meterWidth = meterImage.getWidth();
                                    }
                                    final int meterX = (this.width >> 1) - (meterImage.getWidth() >> 1);
                                    g.setColor(0, 0, 0);
                                    g.fillRect(meterX, this.contentHeight + 3, meterImage.getWidth(), meterImage.getHeight());
                                    g.setClip(meterX, 0, meterWidth, this.height);
                                    g.drawImage(meterImage, meterX, this.contentHeight + 3, 20);
                                    g.setClip(0, this.contentHeight, this.width, this.height - this.contentHeight);
                                    // bottom bar background
                                    g.drawImage(this.midlet.getImage(30, 0), 0, this.contentHeight, 20);
                                    // the digit strip holds 11 glyphs; glyph 10 sits between the two counts
                                    final Image digits = this.midlet.getImage(31, 0);
                                    final String points = new Integer(this.level.levelPoints).toString();
                                    final int digitWidth = digits.getWidth() / 11;
                                    int x = digitWidth + 9;
                                    int y = (this.height - this.contentHeight >> 1) - (digits.getHeight() >> 1);
                                    y += this.contentHeight;
                                    for (int i = 0; i < points.length(); ++i) {
                                        final int glyphX = Character.digit(points.charAt(i), 10) * digitWidth;
                                        g.setClip(x, 0, digitWidth, this.height);
                                        g.drawImage(digits, x - glyphX, y, 20);
                                        x += digitWidth;
                                    }
                                    // hit count and target on the right
                                    final String hits = new Integer(this.level.hitCount).toString();
                                    x = this.width - digitWidth * 4 - 12;
                                    final int hitsGlyphX = Character.digit(hits.charAt(0), 10) * digitWidth;
                                    g.setClip(x, 0, digitWidth, this.height);
                                    g.drawImage(digits, x - hitsGlyphX, y, 20);
                                    x += digitWidth;
                                    final int separatorGlyphX = 10 * digitWidth;
                                    g.setClip(x, 0, digitWidth, this.height);
                                    g.drawImage(digits, x - separatorGlyphX, y, 20);
                                    x += digitWidth;
                                    final int targetGlyphX = Character.digit(new Integer(this.level.targetHits).toString().charAt(0), 10) * digitWidth;
                                    g.setClip(x, 0, digitWidth, this.height);
                                    g.drawImage(digits, x - targetGlyphX, y, 20);
                                    // points progress bar
                                    g.setClip(0, this.contentHeight, this.width, this.height - this.contentHeight);
                                    final Image progress = this.midlet.getImage(29, 0);
                                    int progressWidth = this.level.levelPoints * progress.getWidth() / this.level.levelBounds[0];
                                    if (progressWidth > progress.getWidth()) {
                                        progressWidth = progress.getWidth();
                                    }
                                    g.setClip(75, 0, progressWidth, this.height);
                                    g.drawImage(progress, 75, this.height - (5 + progress.getHeight()), 20);
                                }
                                catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }
                        else {
                            this.midlet.paint(g);
                        }
                        g.setClip(0, 0, this.width, this.height);
                        if (this.messageLines != null) {
                            int y = this.centerY;
                            final int length = this.messageLines.length;
                            g.setFont(this.midlet.boldFont);
                            for (int j = 0; j < length; ++j) {
                                GameScreen.drawText(g, this.messageLines[j], this.centerX, y, 16777215, 0, 17);
                                y += this.midlet.fontHeight;
                            }
                        }
                        if (this.message != null) {
                            final int y = this.boxY - this.midlet.fontHeight / 2;
                            g.setFont(this.midlet.boldFont);
                            g.setClip(this.boxX, y, this.boxWidth, this.fontHeight);
                            GameScreen.drawText(g, this.message, this.boxX + this.messageOffset, y, 0, 16777215, 20);
                        }
                        this.needsRepaint = false;
                        break;
                    }
                    default: {
                        this.midlet.paint(g);
                        break;
                    }
                }
                break;
            }
            // layer 2: dialog and its header lines
            case 2: {
                if (this.dialogVisible) {
                    this.drawDialog(g);
                }
                int headerY = this.headerHeight + this.dialogY - this.textFontHeight;
                switch (this.alignFlags & 0xc) {
                    default: {
                        break;
                    }
                    case 4: {
                        headerY -= this.textAreaHeight + this.headerHeight;
                        break;
                    }
                    case 8: {
                        headerY -= this.textAreaHeight + this.headerHeight >> 1;
                        break;
                    }
                }
                int x = this.dialogX;
                switch (this.alignFlags & 0x3) {
                    default: {
                        break;
                    }
                    case 0: {
                        x = this.dialogX + (this.dialogW >> 1);
                        break;
                    }
                    case 1: {
                        x = this.dialogX - (this.dialogW >> 1);
                        break;
                    }
                }
                if (this.headerLines[0] != null) {
                    g.setFont(this.midlet.font);
                    g.setColor(this.textColor);
                    if (this.headerLines[1] != null) {
                        g.drawString(this.headerLines[1], x, headerY, 17);
                        headerY -= this.textFontHeight;
                    }
                    g.drawString(this.headerLines[0], x, headerY, 17);
                }
                break;
            }
        }
    }

    public final void hideNotify() {
        // pause the game timers while the canvas is hidden
        this.midlet.currentTime = -1L;
        this.midlet.lastTime = -1L;
        this.midlet.paused = true;
        SplashCanvas.setPaused(true);
        if (this.midlet.scene == 23) {
            this.midlet.setScene(this.midlet.getBackScene());
        }
    }

    public final void showNotify() {
        // resume timers and ask for a full repaint
        this.midlet.currentTime = -1L;
        this.midlet.lastTime = -1L;
        this.midlet.paused = false;
        SplashCanvas.setPaused(false);
        this.redrawAll = true;
        this.repaintPending = true;
    }
    
    // draw one frame of a vertical image strip, honouring the anchor bits and the current clip
    public static final void drawAnchoredImage(final Graphics g, final Image image, final int frame, final int frameWidth, final int frameHeight, int x, int y, final int anchor, final boolean flip, final boolean unused) {
        if ((anchor & Graphics.RIGHT) != 0x0) {
            x -= frameWidth;
        }
        if ((anchor & Graphics.HCENTER) != 0x0) {
            x -= frameWidth / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0x0) {
            y -= frameHeight;
        }
        if ((anchor & Graphics.VCENTER) != 0x0) {
            y -= frameHeight / 2;
        }
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipRight = clipX + g.getClipWidth();
        final int clipBottom = clipY + g.getClipHeight();
        int left = x;
        int top = y;
        int right = left + frameWidth;
        int bottom = top + frameHeight;
        if (left < clipX) {
            left = clipX;
        }
        if (top < clipY) {
            top = clipY;
        }
        if (right > clipRight) {
            right = clipRight;
        }
        if (bottom > clipBottom) {
            bottom = clipBottom;
        }
        g.setClip(left, top, right - left, bottom - top);
        g.drawImage(image, x, y - frameHeight * frame, 20);
        g.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
    }

    public final void clearMessage() {
        this.messageLines = null;
        this.message = null;
    }

    public final void showMessage(final String text) {
        this.showMessageFor(text, 3000);
    }

    public final void showMessageFor(final String text, final int linesTimer) {
        if (text == null) {
            this.messageLines = null;
            this.linesTimer = 0;
            return;
        }
        this.messageLines = wrapText(text, this.width - 2, this.midlet.boldFont);
        if (this.state != 4) {
            this.linesTimer = linesTimer;
        }
    }

    // read and clear buffered key bits for the gameplay thread
    public final long takePendingKeys() {
        long keys = 0L;
        if (this.pendingKeys != 0L) {
            synchronized (this.keyLock) {
                keys = this.pendingKeys;
                this.pendingKeys = 0L;
            }
        }
        return keys;
    }

    public final void keyPressed(final int originalKeyCode) {
        int keyCode = GameMIDletJUDGE.minisoyoKeyConvert(originalKeyCode);
        if (this.dispatchSoftKey(keyCode)) {
            return;
        }
        // dialog mode takes priority over gameplay controls
        synchronized (this.midlet) {
            if (this.dialogVisible) {
                this.handleDialogKey(keyCode);
                return;
            }
        }
        if (this.state == 1) {
            final int gameAction = GameMIDletJUDGE.minisoyoGameAction(keyCode);
            if (gameAction == Canvas.FIRE) {
                return;
            }
        }
        else if (this.keyLock == null) {
            final int gameAction = GameMIDletJUDGE.minisoyoGameAction(keyCode);
            if (gameAction == Canvas.FIRE) {
                this.midlet.commandAction(this.midlet.selectCommand, this);
                return;
            }
        }
        else {
            this.handleKeyDown(keyCode);
        }
    }

    // clear the held bit of a released key
    public final void keyReleased(final int keyCode) {
        long mask = -1L;
        final int action = GameMIDletJUDGE.minisoyoGameAction(GameMIDletJUDGE.minisoyoKeyConvert(keyCode));
        if (action < GameScreen.actionMasks.length) {
            mask = GameScreen.actionMasks[action];
        }
        if (mask > 0L && (mask & 0xaa00fL) != 0x0L) {
            this.heldKeys &= ~mask;
        }
    }

    // queue the key bit of a pressed key
    private void handleKeyDown(final int keyCode) {
        long mask = -1L;
        final int action = GameMIDletJUDGE.minisoyoGameAction(keyCode);
        if (action < GameScreen.actionMasks.length) {
            mask = GameScreen.actionMasks[action];
        }
        if (mask > 0L) {
            synchronized (this.keyLock) {
                this.pendingKeys |= mask;
            }
            if ((mask & 0xaa00fL) != 0x0L) {
                this.heldKeys |= mask;
            }
        }
    }

    // show this canvas as the current displayable
    public final void show() {
        final Display display = Display.getDisplay(this.midlet);
        if (ScreenManager.current() != this) {
            display.setCurrent(this);
        }
        this.repaintPending = true;
        this.midlet.playSoundEvent(0, 0);
        this.midlet.setScene(8);
    }

    public static final void drawText(final Graphics graphics, final String text, final int x, final int y, final int color, final int backColor, final int anchor) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    // split a string into lines that fit the width
    public static final String[] wrapText(final String text, final int maxWidth, final Font font) {
        int lineWidth = 0;
        int lineStart = 0;
        int pos = 0;
        final int length = text.length();
        char keepBreak = 0;
        final Vector vector = new Vector(font.stringWidth(text) / maxWidth, 4);
        while (pos < length) {
            int lastSpace = -1;
            while (pos < length) {
                final char ch = text.charAt(pos);
                if (ch == '\n') {
                    // paragraph break
                    break;
                }
                final int charWidth = font.charWidth(ch);
                if (lineWidth + charWidth > maxWidth) {
                    break;
                }
                lineWidth += charWidth;
                if (ch == ' ') {
                    lastSpace = pos;
                }
                ++pos;
            }
            switch (pos < length ? text.charAt(pos) : '\n') {
                default: {
                    keepBreak = '\u0001';
                    if (lastSpace > 0) {
                        keepBreak = '\0';
                        pos = lastSpace;
                        break;
                    }
                    break;
                }
                case ' ':
                case '\n': {
                    keepBreak = '\0';
                    break;
                }
            }
            vector.addElement((pos > lineStart) ? text.substring(lineStart, pos) : "");
            lineStart = ++pos;
            if (keepBreak != '\0') {
                --lineStart;
            }
            lineWidth = 0;
        }
        final String[] lines = new String[vector.size()];
        for (int i = 0; i < lines.length; ++i) {
            lines[i] = (String) vector.elementAt(i);
        }
        return lines;
    }

    public final void requestRepaint() {
        this.redrawAll = true;
        this.repaintPending = true;
    }

    public final void showImageCentered(final int imageId) {
        this.setImageAt(imageId, this.canvasWidth / 2, this.canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    // store the background image id/position and load it if needed
    public final void setImageAt(final int currentImageId, final int imageX, final int imageY, final int imageAnchor) {
        this.imageX = imageX;
        this.imageY = imageY;
        this.imageAnchor = imageAnchor;
        if (currentImageId != this.currentImageId) {
            this.bgImage = null;
        }
        this.currentImageId = currentImageId;
        if (this.bgImage == null && this.currentImageId >= 0) {
            this.bgImage = this.midlet.getImage(this.currentImageId, 0);
        }
    }

    // assign the left/right soft commands
    public final void setSoftCommands(final Command leftCommand, final Command rightCommand) {
        if (leftCommand != this.leftCommand) {
            this.removeCommand(this.leftCommand);
            if (leftCommand != null) {
                this.addCommand(leftCommand);
            }
        }
        if (rightCommand != this.rightCommand) {
            this.removeCommand(this.rightCommand);
            if (rightCommand != null) {
                this.addCommand(rightCommand);
            }
        }
        this.leftCommand = leftCommand;
        this.rightCommand = rightCommand;
    }

    // clear dialog state
    public final void clearDialog() {
        this.requestRepaint();
        this.dialogVisible = false;
        this.exitPending = false;
        this.wrappedLines = null;
        this.secondaryTexts = null;
        this.setSoftCommands(null, null);
        this.headerLines[1] = null;
        this.headerLines[0] = null;
    }

    public final void handleDialogKey(final int keyCode) {
        if (!this.exitPending) {
            boolean handled = false;
            if (this.dialogVisible) {
                handled = this.handleMenuAction(GameMIDletJUDGE.minisoyoGameAction(keyCode));
            }
            if (handled) {
                this.midlet.startThread();
            }
            return;
        }
        this.midlet.returnToTitle();
    }

    public final boolean isChoiceMode() {
        return this.dialogVisible && !this.paginated;
    }

    // single paragraph dialog
    public final void showDialog(final String title, final String subtitle, final String text, final int selection) {
        this.clearDialog();
        this.headerLines[0] = title;
        this.headerLines[1] = subtitle;
        int textWidth = this.textAreaWidth - 2 * this.padding;
        if ((this.alignFlags & 0x40) != 0x0) {
            textWidth -= 5;
        }
        this.wrappedLines = wrapText(text, textWidth, this.textFont);
        this.paginated = true;
        this.layoutDialog();
        this.dialogVisible = true;
    }

    // dialog with a list of entries
    public final void showChoiceDialog(final String title, final String subtitle, final String[] wrappedLines, final String[] secondaryTexts, final boolean paginated, final int selectedIndex) {
        this.clearDialog();
        this.headerLines[0] = title;
        this.headerLines[1] = subtitle;
        this.wrappedLines = wrappedLines;
        this.secondaryTexts = secondaryTexts;
        this.paginated = paginated;
        this.layoutDialog();
        this.dialogVisible = true;
        // move the cursor to the requested entry by repeating the "next" action
        int i = selectedIndex - this.lineBreaks[selectedIndex];
        int action = Canvas.RIGHT;
        if ((this.alignFlags & 0x100) == 0x0) {
            action = Canvas.DOWN;
        }
        while (i > 0) {
            this.handleMenuAction(action);
            --i;
        }
    }

    public final void showBox(final int margin, final int padding, final boolean scrollBar, final int panelFill, final int panelBorder, final int textColor) {
        int alignFlags = 128;
        if (scrollBar) {
            alignFlags = 192;
        }
        this.setDialogLayout(margin, margin, this.canvasWidth - 2 * margin, this.canvasHeight - 2 * margin, padding, alignFlags, panelFill, panelBorder, textColor, null);
    }

    // set the dialog box metrics (x/y/w/h, padding etc.)
    public final void setDialogLayout(final int dialogX, final int dialogY, final int dialogW, final int dialogH, final int padding, final int alignFlags, final int panelFill, final int panelBorder, final int textColor, final Image iconImage) {
        this.dialogX = dialogX;
        this.dialogY = dialogY;
        this.dialogW = dialogW;
        this.dialogH = dialogH;
        this.padding = padding;
        this.alignFlags = alignFlags;
        this.panelFill = panelFill;
        this.panelBorder = panelBorder;
        this.textColor = textColor;
        this.iconImage = iconImage;
        this.layoutDialog();
    }

    private void layoutDialog() {
        this.selectedIndex = 0;
        this.pageOffset = 0;
        this.newlineCount = 0;
        this.headerHeight = 0;
        if (this.iconImage != null) {
            this.headerHeight += this.iconImage.getHeight();
        }
        if (this.headerLines[0] != null) {
            this.headerHeight += this.textFontHeight;
            if (this.headerLines[1] != null) {
                this.headerHeight += this.textFontHeight;
            }
        }
        this.textAreaWidth = this.dialogW;

        this.textAreaHeight = this.dialogH - this.headerHeight;
        this.textAreaHeight -= 22;

        if (this.wrappedLines != null) {
            if (!this.paginated) {
                this.splitLines(this.wrappedLines);
            }
            this.visibleRows = this.wrappedLines.length;
        }

        if ((this.alignFlags & 0x100) == 256) {
            this.visibleRows = 2;
        }
        else {
            this.visibleRows = Math.min(this.visibleRows, (this.textAreaHeight - 2 * this.padding) / this.textFontHeight);
        }
        this.textAreaHeight = this.visibleRows * this.textFontHeight + 2 * this.padding;
        this.requestRepaint();
    }

    // split entries containing a newline into two lines
    public final void splitLines(final String[] array) {
        final Vector vector = new Vector();
        int i = 0;
        int extraLines = 0;
        this.newlineCount = 0;
        for (int j = 0; j < array.length; ++j) {
            if (array[j].indexOf("\n") != -1) {
                vector.addElement(array[j].substring(0, array[j].indexOf("\n")));
                this.lineBreaks[i++] = extraLines++;
                vector.addElement(array[j].substring(array[j].indexOf("\n") + 1, array[j].length()));
                this.lineBreaks[i++] = extraLines;
                ++this.newlineCount;
            }
            else {
                this.lineBreaks[i++] = extraLines;
                vector.addElement(array[j]);
            }
        }
        this.wrappedLines = new String[vector.size()];
        for (int k = 0; k < vector.size(); ++k) {
            this.wrappedLines[k] = (String)vector.elementAt(k);
        }
    }

    public final int getSelectedLineIndex() {
        if (selectedIndex < lineBreaks.length) {
            return selectedIndex + lineBreaks[selectedIndex];
        } else {
            return 0;
        }
    }

    private boolean handleMenuAction(final int action) {
        int moved = 0;
        Command command = null;
        final int vertical = (this.alignFlags & 0x100) == 0x0 ? 1 : 0;
        switch (action) {
            case Canvas.UP:
            case Canvas.LEFT: {
                if (action == Canvas.LEFT && vertical != 0) {
                    command = this.midlet.previousCommand;
                    break;
                }
                if ((action == Canvas.LEFT && vertical == 0) || (action == Canvas.UP && vertical != 0)) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        if (!this.paginated && this.pageOffset > 0) {
                            --this.pageOffset;
                        }
                        command = GameScreen.SCROLL_COMMAND;
                    }
                    moved = 1;
                    break;
                }
                break;
            }
            case Canvas.RIGHT:
            case Canvas.DOWN: {
                if (action == Canvas.RIGHT && vertical != 0) {
                    command = this.midlet.nextCommand;
                    break;
                }
                if ((action == Canvas.RIGHT && vertical == 0) || (action == Canvas.DOWN && vertical != 0)) {
                    int lastIndex = this.wrappedLines.length - 1 - this.newlineCount;
                    if (this.paginated) {
                        lastIndex -= this.visibleRows - 1;
                    }
                    if (this.selectedIndex < lastIndex) {
                        ++this.selectedIndex;
                        if (!this.paginated && this.pageOffset < this.visibleRows - 1 - this.newlineCount) {
                            ++this.pageOffset;
                        }
                        command = GameScreen.SCROLL_COMMAND;
                    }
                    moved = 1;
                    break;
                }
                break;
            }
            case Canvas.FIRE: {
                command = this.paginated ? this.rightCommand : List.SELECT_COMMAND;
                break;
            }
        }
        if (command != null) {
            this.midlet.commandAction(command, this);
        }
        return moved != 0;
    }

    private void drawDialog(final Graphics graphics) {
        
        final boolean scrollBar = (this.alignFlags & 0x40) != 0x0;
        final boolean framed = (this.alignFlags & 0x80) != 0x0;
        final int color = graphics.getColor();
        final Font font = graphics.getFont();
        graphics.setFont(this.textFont);
        
        int x = this.dialogX;
        int y = this.dialogY;
        
        switch (this.alignFlags & 0x3) {
            case 1: {
                x -= this.textAreaWidth;
                break;
            }
            case 2: {
                x -= this.textAreaWidth >> 1;
                break;
            }
        }
        
        switch (this.alignFlags & 0xc) {
            case 8: {
                y -= this.textAreaHeight + this.headerHeight >> 1;
                break;
            }
            case 4: {
                y -= this.textAreaHeight + this.headerHeight;
                break;
            }
        }
        
        final int boxHeight = this.textAreaHeight + this.headerHeight;
        graphics.setClip(x, y, this.textAreaWidth, boxHeight);
        if (framed) {
            graphics.setColor(this.panelFill);
            graphics.fillRect(x, y, this.textAreaWidth, boxHeight);
            graphics.setColor(this.panelBorder);
            graphics.drawRect(x, y, this.textAreaWidth - 1, boxHeight - 1);
        }
        
        if (this.iconImage != null) {
            graphics.drawImage(this.iconImage, x + (this.textAreaWidth >> 1), y + this.padding, 17);
        }
        final int first = this.selectedIndex - this.pageOffset;
        final int end = this.selectedIndex - this.pageOffset + this.visibleRows;

        int textX = this.dialogX;
        int valueX = this.canvasWidth - textX - 2;
        int anchor = 16;
        switch (this.alignFlags & 0x3) {
            default: {
                anchor = 16;
                break;
            }
            case 0: {
                anchor = 20;
                textX += this.padding;
                break;
            }
            case 1: {
                anchor = 24;
                textX -= this.padding;
                break;
            }
            case 2: {
                anchor = 17;
                if (scrollBar) {
                    textX -= 2;
                    break;
                }
                break;
            }
        }
        int textY = y + this.headerHeight + this.padding;

        if ((alignFlags & 0x100) == 256) {
            // show only the lines of the selected entry with arrows to the neighbours
            int newLines = 0;
            int k = this.selectedIndex;
            for (int l = this.selectedIndex; l - this.lineBreaks[l] <= this.selectedIndex && k < this.wrappedLines.length; l++) {
                if (l - this.lineBreaks[l] < this.selectedIndex) {
                    k++;
                }
                if (l - this.lineBreaks[l] == this.selectedIndex) {
                    newLines++;
                }
            }
            graphics.setColor(167, 200, 226);
            if (newLines < 2) {
                textY += this.textFontHeight >> 1;
            }
            for (int l = 0; l < newLines; l++) {
                graphics.drawString(this.wrappedLines[k + l], textX, textY, anchor);
                textY += this.textFontHeight;
            }
            if (this.selectedIndex > 0) {
                graphics.drawImage(midlet.getImage(42, 0), 5, this.dialogY, 6);
            }
            if (this.selectedIndex < this.wrappedLines.length - 1 - this.newlineCount) {
                graphics.drawImage(midlet.getImage(43, 0), this.width - 5, this.dialogY, 10);
            }
        }
        else {
            int i = first;
            while (i < end) {
                int lineColor;
                if (!this.isChoiceMode() || i - this.lineBreaks[i] != this.selectedIndex) {
                    lineColor = this.textColor;
                }
                else {
                    lineColor = this.panelBorder;
                }
                graphics.setColor(lineColor);
                graphics.drawString(this.wrappedLines[i], textX, textY, anchor);
                if (this.secondaryTexts != null) {
                    graphics.drawString(this.secondaryTexts[i], valueX, textY, 24);
                }
                ++i;
                textY += this.textFontHeight;
            }
        }
        
        // scroll bar
        if (this.wrappedLines.length > this.visibleRows && scrollBar) {
            final int barX = x + this.textAreaWidth - 5;
            final int barY = y + this.headerHeight + 5;
            final int barHeight = this.textAreaHeight - 10;
            final int thumbY = first * barHeight / this.wrappedLines.length;
            final int thumbHeight = this.visibleRows * barHeight / this.wrappedLines.length;
            graphics.setColor(0);
            graphics.fillRect(barX, barY, 2, barHeight);
            graphics.setColor(16777215);
            graphics.fillRect(barX, barY + thumbY, 2, thumbHeight);
        }
        graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
        graphics.setFont(font);
        graphics.setColor(color);
    }

    public final void addCommand(final Command command) {
        if (command == null) {
            return;
        }
        final int priority = command.getPriority();
        if (priority == 2) {
            this.okCommand = command;
        }
        else if (priority == 1) {
            this.backCommand = command;
        }
    }

    public final void removeCommand(final Command command) {
        if (this.okCommand == command) {
            this.okCommand = null;
        }
        if (this.backCommand == command) {
            this.backCommand = null;
        }
    }

    public final void setCommandListener(final CommandListener commandListener) {
        this.commandListener = commandListener;
    }

    public final boolean dispatchSoftKey(final int keyCode) {
        Command command = null;
        switch (keyCode) {
            case -21:
            case 21:
                command = this.okCommand;
                break;
            case -22:
            case 22:
                command = this.backCommand;
                break;
            default:
                break;
        }
        if (command != null && this.pendingCommand == null) {
            this.pendingCommand = command;
            this.midlet.commandAction(this.pendingCommand, this);
            this.pendingCommand = null;
            return true;
        }
        return false;
    }

    @Override
    public final void run() {
        if (this.commandListener != null) {
            this.commandListener.commandAction(this.pendingCommand, this);
        }
        this.pendingCommand = null;
    }
    
    public final void drawCommandBar(final Graphics graphics) {
        final int barTop = this.height - 20 - 2;
        String leftLabel = null;
        String rightLabel = null;
        if (this.okCommand != null) {
            leftLabel = this.okCommand.getLabel().toUpperCase();
        }
        if (this.backCommand != null) {
            rightLabel = this.backCommand.getLabel().toUpperCase();
        }
        int y = barTop;
        if (this.midlet.level != null && this.midlet.level.state == 1) {
            this.titleBgColor = 2827551;
            this.titleTextColor = 14601394;
            if (!this.midlet.level.paused) {
                // slide the bar off the bottom while the level runs
                if (this.animCounter > 12) {
                    y = barTop + (this.animCounter - 12);
                    if (y > this.height) {
                        return;
                    }
                    ++this.animCounter;
                }
                else {
                    ++this.animCounter;
                }
                this.dirtyFlag = 1;
            }
        }
        else {
            this.titleBgColor = 1589335;
            this.titleTextColor = 8236995;
        }
        graphics.setClip(0, y, this.width, 22);
        if (leftLabel != null) {
            final int labelWidth = this.menuFont.stringWidth(leftLabel) + 4;
            graphics.setColor(this.titleBgColor);
            graphics.fillRect(2, y, labelWidth, 20);
            graphics.setFont(this.menuFont);
            graphics.setColor(this.titleTextColor);
            graphics.drawString(leftLabel, 4, y + 2, 20);
        }
        if (rightLabel != null) {
            final int labelWidth = this.menuFont.stringWidth(rightLabel) + 4;
            graphics.setColor(this.titleBgColor);
            graphics.fillRect(this.width - 2 - labelWidth, y, labelWidth, 20);
            graphics.setFont(this.menuFont);
            graphics.setColor(this.titleTextColor);
            graphics.drawString(rightLabel, this.width - 2 - 2, y + 2, 24);
        }
    }
}
