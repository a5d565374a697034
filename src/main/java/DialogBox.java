/*
 * Shows lines from Game.getText either as a speech bubble above a unit, which pages by itself on a
 * timer, or as a full-width box with a portrait that slides in at the top or bottom and reveals
 * its text one line at a time. start must run first; update and paint return at once while active
 * is false. update advances the slide, the timers and the paging, and paint draws the current
 * state and turns taps into key presses. Lines starting with '#' choose the side, the portrait and
 * a speaker. When the text moves to the bottom side, the top-level box creates or reuses a child
 * box, and the two hand a ready flag back and forth so only one advances while the other is
 * dimmed. The reveal counters and the three sprites are static, so every full box, child included,
 * shares one set.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A dialog box with two modes. When ownerUnit is non-null it is a speech bubble tied to a unit.
 * Otherwise it is a box across the screen with a portrait, and it can own a child box for the
 * other side of the screen. The parent is Game.activeDialog.
 */
final class DialogBox {
    private Unit ownerUnit;
    private TileMap font;
    /**
     * The box for the bottom side; only a box that is not Game.activeDialog.child creates one.
     */
    private DialogBox child;
    /**
     * Ticks before paging on its own; 0 means paging waits for key 16416.
     */
    int delay;
    private int tick;
    /**
     * First wrapped line shown in the full box; each page moves it by 3.
     */
    private int offset;
    /**
     * Same as offset for the bubble, which pages by 2 lines.
     */
    private int scroll;
    /**
     * True while the box is shown or sliding in; false makes it slide out.
     */
    private boolean opening;
    /**
     * Bubble width from 0 to 120, or the full box's slide from -105 (hidden) to 75 (fully in).
     */
    private int slide;
    private int lastLine;
    /**
     * Furthest text index reached by this box and its child together, so both sides walk one
     * shared sequence up to lastLine.
     */
    private int maxLine;
    private int curLine;
    /**
     * Result of wrapText; element 0 is compared with offset as the wrapped line count.
     */
    private short[] bodyLayout;
    private short[] bubbleLayout;
    boolean active;
    /**
     * Top of the full box: 0 at the top of the screen, 420 at the bottom.
     */
    private int baseY;
    /**
     * False pauses this box while the other side speaks: it is dimmed, its portrait is frozen and
     * it does not advance.
     */
    private boolean ready;
    /**
     * Set with pendingLine by closeAt so that, once slid out, the box slides back in on that line.
     */
    private boolean reopenRequested;
    private int pendingLine;
    private String speaker;
    private String markerPrefix;
    private static Entity boxSprite;
    private static Entity nextSprite;
    private static Entity portraitSprite;
    private static int cellWidth;
    private static boolean revealDone;
    private static int revealPos;
    private static int lineHeight;
    private static int revealedLines;
    private static int revealStep;

    DialogBox() {
        ownerUnit = null;
        font = null;
        child = null;
        delay = 0;
        tick = 0;
        offset = 0;
        scroll = 0;
        opening = false;
        slide = 0;
        bodyLayout = null;
        bubbleLayout = null;
        active = false;
        ready = true;
        reopenRequested = false;
        markerPrefix = "\\5";
    }

    /**
     * Restarts the reveal at the first line and caches the line height, so font must already be
     * set.
     */
    private void resetReveal() {
        revealedLines = 0;
        lineHeight = font.getLineSpacing() + font.getLineHeight();
        revealPos = 0;
    }

     /**
      * Starts the box on text index i, with j as the last index and k as the paging delay. reset
      * runs first because it clears font, which is then reassigned. In full mode the sprites are
      * built before readLine, since a '#' line sets the portrait animation. A full box starts
      * hidden at slide -105, and a bubble starts at width 0 with a default delay of 30.
      */
     final void start(Unit unit, TileMap tf, int i, int j, int k) {
        reset();
        child = null;
        ownerUnit = unit;
        font = tf;
        maxLine = i;
        curLine = i;
        lastLine = j;
        // A negative delay is stored as 0, which means key paging.
        if (k <= 0) {
            delay = 0;
        } else {
            delay = k;
        }
        tick = 0;
        offset = 0;
        scroll = 0;
        opening = true;
        slide = -105;
        ready = true;
        if (unit != null) {

            bubbleLayout = font.wrapText(readLine(), 40, false);
            if (delay == 0) {
                delay = 30;
            }
            slide = 0;
        } else {

            revealDone = false;
            resetReveal();
            baseY = 0;
            reopenRequested = false;
            boxSprite = null;
            boxSprite = new Entity(Game.spriteSheets[6], 0, 0);
            boxSprite.setAnimation(0, -1);
            int l = boxSprite.grid.allocate(0, 0);
            boxSprite.grid.reserveRow(l);
            boxSprite.grid.reserveCol(l);
            boxSprite.grid.setRowRange(0, 0);
            boxSprite.grid.setColRange(0, 0);
            nextSprite = null;
            nextSprite = new Entity(Game.spriteSheets[6], 0, 0);
            nextSprite.setAnimation(4, -1);
            portraitSprite = null;
            portraitSprite = new Entity(Game.spriteSheets[6], 0, 0);
            portraitSprite.setAnimation(3, -1);

            // Opening wrap, at width 410; paint and paging later wrap again at 450 or 470.
            bodyLayout = font.wrapText(readLine(), 410, false);
            ready = true;
            // A key-paged box suspends the active message; update resumes it once the top-level
            // box has fully closed.
            if (delay == 0 && Game.activeMessage != null) {
                Game.activeMessage.suspend();
            }
        }
        active = true;
    }

    /**
     * A box with no delay pages on key 16416 only, so it holds the player until it is read.
     */
    final boolean hasNoDelay() {
        // start stores negative delays as 0, and bubble mode raises 0 to 30, so only a full box
        // can answer true.
        return delay <= 0;
    }

     /**
      * Clears active so paint and update stop. The child and the static sprites are left alone.
      */
     final void reset() {
        ownerUnit = null;
        font = null;
        bubbleLayout = null;
        bodyLayout = null;
        active = false;
    }

    /**
     * Returns the text for curLine. For a '#' line, char 1 picks the side, char 2 picks the
     * portrait, and the rest is the text with an optional speaker before the first ':'. For
     * example, "#12Guard: Halt" gives baseY 420, animation 6, speaker "Guard" and text "Halt".
     * Every call repeats these side effects, and paint calls this several times per frame.
     */
    private String readLine() {

        // Lines starting with '#' carry the box side, the portrait and an optional "speaker:" prefix
        if (Game.getText(curLine).startsWith("#")) {
           
            if ((Game.getText(curLine)).charAt(1) == '0') {
                baseY = 0;
            } else {
                baseY = 420;
            }
            // Text index 8196 always uses the bottom position.
            if (curLine == 8196) {
                baseY = 420;
            }
            // Any other character leaves the portrait animation as it was.
            switch ((Game.getText(curLine)).charAt(2)) {
                case '0': // '0'
                    portraitSprite.setAnimation(3, -1);
                    break;

                case '1': // '1'
                    portraitSprite.setAnimation(5, -1);
                    break;

                case '2': // '2'
                    portraitSprite.setAnimation(6, -1);
                    break;

                case '3': // '3'
                    portraitSprite.setAnimation(7, -1);
                    break;

                case '4': // '4'
                    portraitSprite.setAnimation(8, -1);
                    break;

                case '5': // '5'
                    portraitSprite.setAnimation(9, -1);
                    break;

                case '6': // '6'
                    portraitSprite.setAnimation(10, -1);
                    break;
            }

            String textLine;
            int i;
            // With no ':', i is -1, so substring(0) keeps the whole text. A ':' at index 0 gives
            // no speaker but still drops the colon.
            if ((i = (textLine = (Game.getText(curLine)).substring(3)).indexOf(":")) > 0) {
                speaker = textLine.substring(0, i);
            } else {
                speaker = null;
            }
            return textLine.substring(i + 1).trim();
        } else {

            return (Game.getText(curLine)).trim();
        }
    }

    /**
     * Slides out and then back in on text index i; update performs the reopen once slide reaches
     * -105.
     */
    private void closeAt(int i) {
        opening = false;
        reopenRequested = true;
        pendingLine = i;
    }

    /**
     * Slides out and stays closed; update resets the top-level box once it is fully out.
     */
    private void hideNow() {
        opening = false;
        reopenRequested = false;
    }

    final void paint() {
        if (!active) {
            return;
        }
        // The child is painted first, so this box draws over it.
        if (child != null) {
            child.paint();
        }
        if (ownerUnit != null) {
            // The bubble is 120 by 50, centred on anchorX and raised 62 pixels above the unit's
            // top bound, which leaves 12 pixels for the tail.
            int x = ownerUnit.anchorX - 60;
            int y;
            ownerUnit.updateBox(2);
            y = (ownerUnit.toScreenY(ownerUnit.bounds[1], true) - 50) - 12;
            // The bubble grows in paint, 20 per frame; update waits until it reaches 120. At slide
            // 60 the outline is 60 wide, 25 high (60*50/120) and inset by 30.
            if (opening && slide < 120) {
                slide += 20;
                if (slide >= 120) {
                    slide = 120;
                }
                Game.screenGraphics.setColor(-1);
                int j4 = (slide * 50) / 120;
                Game.fillRoundRect(Game.screenGraphics, x + ((120 - slide) >> 1), (y + 50) - j4, slide, j4, 20, 15);
                Game.screenGraphics.setColor(0);
                Game.drawRoundRect(Game.screenGraphics, x + ((120 - slide) >> 1), (y + 50) - j4, slide, j4, 20, 15);
            } else if (!opening) {
                // While shrinking, a width that would drop below 0 resets the box, and no more is
                // drawn.
                if (slide > 0) {
                    slide -= 20;
                    if (slide < 0) {
                        slide = 0;
                        reset();
                        return;
                    }
                    Game.screenGraphics.setColor(-1);
                    int k4 = (slide * 50) / 120;
                    Game.fillRoundRect(Game.screenGraphics, x + ((120 - slide) >> 1), (y + 50) - k4, slide, k4, 20, 15);
                    Game.screenGraphics.setColor(0);
                    Game.drawRoundRect(Game.screenGraphics, x + ((120 - slide) >> 1), (y + 50) - k4, slide, k4, 20, 15);
                } else {
                    reset();
                }
            } else {
                Game.screenGraphics.setColor(-1);
                Game.fillRoundRect(Game.screenGraphics, x, y, 120, 50, 20, 15);
                Game.screenGraphics.setColor(0);
                Game.drawRoundRect(Game.screenGraphics, x, y, 120, 50, 20, 15);
                // The tail runs from the bottom edge, between the centre and 12 pixels right of
                // it, down to a point at anchorX 12 pixels lower.
                int j = x + 60;
                int i1 = y + 50;
                int j1 = ownerUnit.anchorX;
                Game.screenGraphics.setColor(-1);
                int k1 = i1 + 12;
                int l1 = (x + 60) + 12;
                Game.fillTriangle(Game.screenGraphics, j, i1, l1, i1, j1, k1);
                Game.screenGraphics.setColor(0);
                Game.drawLine(Game.screenGraphics, j, i1, j1, k1);
                Game.drawLine(Game.screenGraphics, l1, i1, j1, k1);
                bubbleLayout = font.wrapText(markerPrefix + readLine(), 40, false);
                // Draws two wrapped lines from scroll, centred on the bubble's middle.
                font.drawWrappedText(Game.screenGraphics, markerPrefix + readLine(), bubbleLayout, j, y + 25, scroll, 2, 3, -1, false);
            }
            return;
        }

        // Text wraps wider when portraitSprite.kind is -1.
        int i = 450;
        if (portraitSprite.kind == -1) {
            i = 470;
        }
        bodyLayout = font.wrapText(markerPrefix + readLine(), i, false);
        if (baseY == 0) {
            // A tap on the top box presses key 16416, which is what pages a key-paged box in
            // update.
            if (Game.isReleasedIn(130, 0 + baseY + slide - 75, 510, 153)) {
                Game.pressKey(16416);
            }
            boxSprite.x = 400;
            boxSprite.y = 0 + baseY + slide;
            portraitSprite.x = 10;
            portraitSprite.y = baseY + slide - 82;
            nextSprite.x = 628;
            nextSprite.y = baseY + 105 + 15;
        } else {
            if (Game.isReleasedIn(130, baseY - slide + 75 - 75 - 15, 510, 153)) {
                Game.pressKey(16416);
            }
            boxSprite.x = 400;
            boxSprite.y = baseY - slide + 75 - 19;
            portraitSprite.x = 10;
            portraitSprite.y = baseY - slide + 75 - 82 - 15;
            nextSprite.x = 628;
            nextSprite.y = baseY - slide + 105;
        }
        // A tap in the square at 695,433 presses key 65536.
        if (Game.isReleasedIn(695, 433, 105, 105)) {
            Game.pressKey(65536);
        }
        boxSprite.drawCurrentFrame();
        // A paused box shows only the portrait's first frame.
        if (!ready) {
            portraitSprite.setFrame(0);
        }
        portraitSprite.drawCurrentFrame();
        if (speaker != null) {
            font.setColorIndex(5);
            font.drawText(Game.screenGraphics, speaker, 15, (portraitSprite.y + 153) + (baseY > 0 ? -170 : 5), 20);
        }
        // Text appears only once the box has fully slid in.
        if (slide < 75) {
            return;
        }
        i = 180;
        if (portraitSprite.kind == -1) {
            i = 120;
        }
        font.setColorIndex(5);
        // Text top: at slide 75 this is 6 for the top box and 351 for the bottom box.
        int k = (baseY - slide + (baseY != 0 ? 0 : 75)) + 6;
        int l = !ready ? 1 : 0;
        // The oriented clip is saved here so it can be restored after the clipped reveal.
        int sx = Game.getOrientedClipX(Game.screenGraphics, true);
        int sy = Game.getOrientedClipY(Game.screenGraphics, true);
        int sw = Game.getOrientedClipWidth(Game.screenGraphics, true);
        int sh = Game.getOrientedClipHeight(Game.screenGraphics, true);
        // Each line is glyphWidth + glyphHeight high. The line being revealed sits revealedLines lines
        // below the text top.
        int lineY = k + revealedLines * (font.getLineSpacing() + font.getLineHeight());
        // Lines already revealed are drawn whole; the current line is clipped to revealPos pixels
        // from 2 left of the text. At revealPos 200, the first 200 pixels of that line show.
        if (l == 0 && !revealDone) {
            if (revealedLines > 0) {
                font.drawWrappedText(Game.screenGraphics, markerPrefix + readLine(), bodyLayout, i, k, offset, revealedLines, 20, -1, false);
            }
            Game.setClip(Game.screenGraphics, i - 2, lineY, revealPos, lineHeight, true);
            font.drawWrappedText(Game.screenGraphics, markerPrefix + readLine(), bodyLayout, i, lineY, offset + revealedLines, 1, 20, -1, false);
            int l2;
            if ((l2 = (i + revealPos) - cellWidth) > i) {
                Game.setClip(Game.screenGraphics, l2, lineY, cellWidth, lineHeight, true);
            }
            Game.setClip(Game.screenGraphics, sx, sy, sw, sh, true);
        } else {

            // Once the reveal is done, or while paused, the page shows up to 3 lines.
            font.drawWrappedText(Game.screenGraphics, markerPrefix + readLine(), bodyLayout, i, k, offset, 3, 20, -1, false);
        }
        // The next-page marker shows only on a key-paged box that has the turn.
        if (delay <= 0 && ready) {
            nextSprite.drawCurrentFrame();
        }
        if (!ready) {
            // A paused box dims the screen, and taps on its own area clear the key state so they
            // cannot page it.
            Game.fillScreen(0xa0000000);
            if (baseY == 0) {
                if (Game.isReleasedIn(130, 0, 510, 153)) {
                    Game.clearKeyState();
                }
            } else if (Game.isReleasedIn(130, baseY - slide, 510, 153)) {
                Game.clearKeyState();
            }
        }
    }

    final void update() {
        if (!active) {
            return;
        }
        if (child != null) {
            child.update();
        }
        // A paused box takes the turn back if its child is also paused; otherwise a paused box
        // that is shown waits.
        if (!ready && !reopenRequested) {
            if (child != null && !child.ready) {
                ready = true;
            } else if (opening) {
                return;
            }
        }
        if (ownerUnit != null) {
            // The bubble waits while paint animates its width.
            if (opening && slide < 120 || !opening && slide > 0) {
                return;
            }
            // tick stops at delay, so the page fires once delay updates have passed. With delay 30
            // and 5 wrapped lines, scroll goes 0, 2, 4; then 4+2 is not below 5, so the bubble
            // moves to the next text index, or closes after lastLine.
            if (++tick > delay) {
                tick = delay;
            }
            if (tick == delay) {
                bubbleLayout = font.wrapText(readLine(), 40, false);
                if (scroll + 2 < bubbleLayout[0]) {
                    scroll += 2;
                    tick = 0;
                    return;
                }
                if (curLine < lastLine) {
                    curLine++;
                    scroll = 0;
                    tick = 0;
                    bubbleLayout = font.wrapText(readLine(), 40, false);
                    return;
                } else {
                    opening = false;
                    return;
                }
            }
        } else {

            boxSprite.advanceBy(Game.frameDelta);
            portraitSprite.advanceBy(Game.frameDelta);
            nextSprite.advanceBy(Game.frameDelta);
            // The full box moves 12 per update, taking 15 updates to go from -105 to 75.
            if (opening && slide < 75) {
                slide += 12;
                if (slide >= 75) {
                    slide = 75;
                }
                return;
            }
            if (!opening) {
                if (slide > -105) {
                    slide -= 12;
                    return;
                }
                // A requested reopen restarts at slide 0 on pendingLine without waiting at the
                // hidden position.
                if (reopenRequested) {
                    slide = 0;
                    opening = true;
                    curLine = pendingLine;
                    reopenRequested = false;
                    offset = 0;
                    tick = 0;
                    return;
                }
                // Only the top-level box resets itself and its child and resumes the suspended
                // message; a closed child stays active but hidden.
                if (!(this == Game.activeDialog.child)) {
                    reset();
                    if (child != null) {
                        child.reset();
                    }
                    child = null;
                    if (delay == 0 && Game.activeMessage != null) {
                        Game.activeMessage.resume();
                    }
                }
                return;
            }
            if (++tick > delay) {
                tick = delay;
            }
            // The reveal moves 20 pixels per update, so each line takes 21 updates (420 is past
            // 410). After the third line it is marked done and the counters restart.
            if (!revealDone && (revealPos += revealStep) > 410) {
                revealedLines++;
                revealPos = 0;
                if (revealedLines > 2) {
                    revealDone = true;
                    resetReveal();
                }
            }
            // A timed box pages when tick reaches delay; a key-paged box pages on key 16416 and
            // plays a sound.
            if (delay > 0 && tick == delay || delay <= 0 && Game.isKeyDown(16416)) {
                if (delay <= 0) {
                    Game.playEffect(32);
                }
                // Wraps at the width paint uses, so offset is checked against the same line count
                // paint shows.
                int i = 450;
                if (portraitSprite.kind == -1) {
                    i = 470;
                }
                bodyLayout = font.wrapText(markerPrefix + readLine(), i, false);
                revealDone = false;
                resetReveal();
                if (offset + 3 < bodyLayout[0]) {
                    offset += 3;
                    tick = 0;
                } else if (curLine < lastLine && maxLine < lastLine) {
                    if (maxLine < curLine) {
                        maxLine = curLine;
                    }
                    maxLine++;
                    if (!(this == Game.activeDialog.child)) {
                       
                        if (Game.getText(maxLine).startsWith("#")) {
                          
                            // The next line is for the bottom side. A child is created the first
                            // time; after that the child gets the turn, and a portrait change
                            // makes it slide out and back in on the new line. This box then
                            // pauses.
                            if ((Game.getText(maxLine)).charAt(1) != '0') {
                               
                                if (child == null) {
                                    child = new DialogBox();
                                    child.start(null, font, maxLine, lastLine, delay);
                                } else {
                                    child.ready = true;
                                    if ((Game.getText(maxLine)).charAt(2) != (Game.getText(maxLine - 1)).charAt(2)) {
                                        child.closeAt(maxLine);
                                        ready = false;
                                        return;
                                    }
                                    child.curLine = maxLine;
                                }
                                ready = false;
                                return;
                            }
                            // The next line is on this box's side, so it takes the turn and the
                            // child pauses.
                            if (child != null) {
                                ready = true;
                                child.ready = false;
                            }
                            // A portrait change on this side slides the box out and back in on the
                            // new line.
                            if ((Game.getText(maxLine)).charAt(2) != (Game.getText(maxLine - 1)).charAt(2)) {
                                ready = true;
                                closeAt(maxLine);
                                return;
                            }
                        }
                        curLine++;
                        offset = 0;
                        tick = 0;
                        bodyLayout = font.wrapText(readLine(), 410, false);
                    } else if (Game.getText(maxLine).startsWith("#") && (Game.getText(maxLine)).charAt(1) != '0') {
                        curLine++;
                        offset = 0;
                        tick = 0;
                        bodyLayout = font.wrapText(readLine(), 410, false);
                        return;
                    } else {
                        // The line belongs to the top box, so the child pauses and hands it the
                        // turn. If the portrait differs from the top box's current line, the top
                        // box slides out and back in on it.
                        ready = false;
                        Game.activeDialog.ready = true;
                        if ((Game.getText(maxLine)).charAt(2) != (Game.getText(Game.activeDialog.curLine)).charAt(2)) {
                            Game.activeDialog.closeAt(maxLine);
                            return;
                        }
                        Game.activeDialog.curLine = maxLine;
                        return;
                    }
                } else {
                    // At the last line the child hides itself and the top box, and the top box
                    // hides itself and its child.
                    if (!(!(this == Game.activeDialog.child))) {
                        hideNow();
                        Game.activeDialog.hideNow();
                    } else {
                        hideNow();
                        if (child != null) {
                            child.hideNow();
                        }
                    }
                }
                // Clears the key state so one press cannot page twice.
                Game.clearKeyState();
            }
        }
    }

    static {
        boxSprite = null;
        nextSprite = null;
        portraitSprite = null;
        // cellWidth is the width of the trailing clip band used in the reveal. revealStep is the
        // reveal advance per tick.
        cellWidth = 80;
        // revealDone starts true, so nothing is revealed until start clears it.
        revealDone = true;
        revealedLines = 0;
        revealStep = 20;
    }
}
