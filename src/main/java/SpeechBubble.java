/**
 * Speech bubble manager for dialogue scenes.
 * Handles open/close animation, text scrolling, and stacked bubbles
 * for chaining multiple lines from the same or different speakers.
 */
final class SpeechBubble {
  /**
   * Unit the bubble points at; non-null selects the small bubble drawn above that unit, null
   * selects the full-width panel built from shared sprites.
   */
  private Unit ownerUnit = null;
  private Animation textFont = null;
  /**
   * Second full-width panel for lines whose marker places them at the bottom; only the main
   * bubble, Game.bubble, creates one.
   */
  private SpeechBubble child = null;
  /**
   * Ticks to wait before scrolling or advancing; 0 means advancing waits for a key press.
   */
  private int frameDelay = 0;
  private int frameCount = 0;
  /**
   * First wrapped line shown in the panel; steps by 4, one page at a time.
   */
  private int lineOffset = 0;
  /**
   * Pixel scroll of the owner bubble's text, stepping by 2.
   */
  private int scrollY = 0;
  /**
   * True while showing or sliding in; false starts the closing animation.
   */
  private boolean opening = false;
  /**
   * Owner bubble: panel width from 0 to 120. Full-width panel: vertical slide offset from -67
   * (hidden) to 37 (shown).
   */
  private int animStep = 0;
  private int lastLine;
  /**
   * startLine tracks the last line handed out across parent and child, while currentLine is the
   * line this bubble shows.
   */
  private int startLine;
  private int currentLine;
  private short[] bodyLayout = null;
  private short[] bubbleLayout = null;
  private boolean active = false;
  /**
   * 0 places the panel at the top, 260 at the bottom; set by currentLineText from the line's
   * marker.
   */
  private int yOffset;
  /**
   * Whether this bubble is the one advancing; parent and child hand this back and forth.
   */
  private boolean isCurrent = true;
  /**
   * A queued line to reopen with once the close animation finishes.
   */
  private boolean hasPending = false;
  private int pendingLine;
  private String speaker;
  private short speakerX = 0;
  /**
   * Markup prefix prepended to the text before wrapping and drawing.
   */
  private String markup = "\\2";
  /**
   * Sprites and reveal state are static, so the parent and child panels share one box sprite, one
   * next indicator and one reveal progress.
   */
  private static Sprite boxSprite = null;
  private static Sprite nextSprite = null;
  private static int visibleWidth = 80;
  private static boolean revealDone = true;
  private static int revealPos;
  private static int revealLimit;
  private static int revealedLines = 0;
  /**
   * Pixels revealed per update; with the 198-pixel line limit that is 10 updates per line.
   */
  private static int revealStep = 20;

  private void resetReveal() {
    revealedLines = 0;
    // Each revealed line is one character width plus line height tall; this height also spaces
    // successive reveal lines.
    revealLimit = this.textFont.getCharWidth() + this.textFont.getLineHeight();
    revealPos = 0;
  }

  final void open(Unit ownerUnit, Animation textFont, int startLine, int lastLine, int frameDelay) {
    this.reset();
    this.child = null;
    this.ownerUnit = ownerUnit;
    this.textFont = textFont;
    this.startLine = startLine;
    this.currentLine = startLine;
    this.lastLine = lastLine;
    // Negative delays are normalised to 0, meaning manual advance.
    if (frameDelay <= 0) {
      frameDelay = 0;
      this.frameDelay = frameDelay;
    } else {
      this.frameDelay = frameDelay;
    }

    this.frameCount = 0;
    this.lineOffset = 0;
    this.scrollY = 0;
    this.opening = true;
    this.animStep = -67;
    this.isCurrent = true;
    if (ownerUnit != null) {
      // Owner text wraps to 76 pixels.
      this.bubbleLayout = this.textFont.wrapText(this.currentLineText(), 76, 0);
      // An owner bubble never waits for a key: a zero delay becomes 30 ticks.
      if (this.frameDelay == 0) {
        this.frameDelay = 30;
      }

      // Starting at width 0 makes paint grow the bubble from nothing.
      this.animStep = 0;
    } else {
      // The panel path resets the shared reveal and recreates both shared sprites from
      // Game.sprites[6]: animation 0 for the box and 4 for the next indicator.
      revealDone = false;
      this.resetReveal();
      this.yOffset = 0;
      this.hasPending = false;
      boxSprite = null;
      (boxSprite = new Sprite(Game.sprites[6], 0, 0)).setAnim(0, -1);
      // The frameDelay parameter is reused here to hold the new part's id.
      frameDelay = boxSprite.parts.addPart(0, 0);
      boxSprite.parts.showPart(frameDelay);
      boxSprite.parts.hidePart(frameDelay);
      boxSprite.parts.setPartOffset(0, 0);
      boxSprite.parts.setPartSize(0, 0);
      nextSprite = null;
      (nextSprite = new Sprite(Game.sprites[6], 0, 0)).setAnim(4, -1);
      this.bodyLayout = this.textFont.wrapText(this.currentLineText(), 198, 0);
      boolean current = true;
      SpeechBubble bubble = this;
      this.isCurrent = current;
      // A manual-advance panel flushes the sprite sheet; update resets it when the main panel
      // finally closes.
      if (this.frameDelay == 0 && Game.spriteSheet != null) {
        Game.spriteSheet.flush();
      }
    }

    this.active = true;
  }

  final void reset() {
    this.ownerUnit = null;
    this.textFont = null;
    this.bubbleLayout = null;
    this.bodyLayout = null;
    this.active = false;
  }

  private String currentLineText() {
    // Marked lines read '#', a position digit, a key character, then text from index 3. Digit '0'
    // puts the panel at the top, anything else at the bottom. Text before a colon past index 0
    // becomes the speaker; e.g. '#1AName:Hi' gives speaker 'Name', text 'Hi', yOffset 260. Without
    // a colon indexOf is -1, so the whole remainder is used. Each call rewrites yOffset and
    // speaker, and paint calls it every frame.
    if (Game.getLine(this.currentLine).startsWith("#")) {
      if (Game.getLine(this.currentLine).charAt(1) == '0') {
        this.yOffset = 0;
      } else {
        this.yOffset = 260;
      }

      String line;
      int colonIdx;
      if ((colonIdx = (line = Game.getLine(this.currentLine).substring(3)).indexOf(":")) > 0) {
        this.speaker = line.substring(0, colonIdx);
      } else {
        this.speaker = null;
      }

      return line.substring(colonIdx + 1).trim();
    } else {
      return Game.getLine(this.currentLine).trim();
    }
  }

  final boolean isActive() {
    return this.active;
  }

  final boolean hasNoDelay() {
    if (this.frameDelay <= 0) {
      return true;
    } else {
      return false;
    }
  }

  private boolean isChildBubble() {
    // Only the child of Game.bubble counts as a child bubble.
    if (this == Game.bubble.child) {
      return true;
    } else {
      return false;
    }
  }

  private void setPending(int lineIdx) {
    // Leaving opening false makes update slide the panel out; with hasPending set it then reopens
    // on pendingLine.
    this.opening = false;
    this.hasPending = true;
    this.pendingLine = lineIdx;
  }

  private void clearPending() {
    this.opening = false;
    this.hasPending = false;
  }

  final void paint() {
    if (!this.active) {
      return;
    }
    // Draw child bubble first (painter's algorithm — parent on top)
    if (this.child != null) {
      this.child.paint();
    }

    int panelW;
    int viewPort;

    if (this.ownerUnit != null) {
      // --- OWNER-LINKED BUBBLE: small rounded rect above the speaking unit ---
      int bubbleX = -60 + this.ownerUnit.anchorX; // left edge of the bubble
      this.ownerUnit.updateBox(2);
      int bubbleY = this.ownerUnit.screenY(this.ownerUnit.bounds[1], true) - 62; // top edge
      // The owner bubble's growth and shrink advance here in paint, 20 per frame, while update
      // waits for them.
      if (this.opening && this.animStep < 120) {
        // Opening animation: grow the panel from bottom-center upward
        this.animStep += 20;
        if (this.animStep >= 120) {
          this.animStep = 120;
        }

        Util.setFillMode(-1);
        // Height scales with width: at animStep 60 the panel is 60 by 25, inset 30 pixels with its
        // bottom edge fixed, so it grows from the bottom centre.
        panelW = this.animStep * 50 / 120;
        Util.fillRoundRect(bubbleX + (120 - this.animStep >> 1), bubbleY + 50 - panelW, this.animStep, panelW, 20, 15);
        Util.setFillMode(0);
        Util.drawRoundRect(bubbleX + (120 - this.animStep >> 1), bubbleY + 50 - panelW, this.animStep, panelW, 20, 15);
      } else if (!this.opening) {
        // Closing animation: shrink the panel back down
        if (this.animStep > 0) {
          this.animStep -= 20;
          // Once the shrink passes zero the bubble resets and deactivates.
          if (this.animStep < 0) {
            this.animStep = 0;
            this.reset();
            return;
          }

          Util.setFillMode(-1);
          panelW = this.animStep * 50 / 120;
          Util.fillRoundRect(bubbleX + (120 - this.animStep >> 1), bubbleY + 50 - panelW, this.animStep, panelW, 20, 15);
          Util.setFillMode(0);
          Util.drawRoundRect(bubbleX + (120 - this.animStep >> 1), bubbleY + 50 - panelW, this.animStep, panelW, 20, 15);
        } else {
          this.reset();
        }
      } else {
        // Fully open: draw full panel with speech tail and wrapped text
        Util.setFillMode(-1);
        Util.fillRoundRect(bubbleX, bubbleY, 120, 50, 20, 15);
        Util.setFillMode(0);
        Util.drawRoundRect(bubbleX, bubbleY, 120, 50, 20, 15);
        // The tail runs from a 12-pixel base starting at the bubble's horizontal centre down to
        // the owner's anchor, 12 pixels below the panel.
        viewPort = bubbleX + 60;
        int tailY = bubbleY + 50;
        int ownerX = this.ownerUnit.anchorX;
        Util.setFillMode(-1);
        Util.fillTriangle(viewPort, tailY, viewPort + 12, tailY, ownerX, tailY + 12);
        Util.setFillMode(0);
        Util.drawLine(viewPort, tailY, ownerX, tailY + 12);
        Util.drawLine(viewPort + 12, tailY, ownerX, tailY + 12);
        // Text is re-wrapped every frame with the markup prefix and drawn offset by scrollY.
        this.bubbleLayout = this.textFont.wrapText(this.markup + this.currentLineText(), 76, 0);
        this.textFont.drawText(Util.graphics, this.markup + this.currentLineText(), this.bubbleLayout, viewPort, bubbleY + 25, this.scrollY, 2, 3);
      }
    } else {
      // --- GLOBAL BUBBLE: full-width dialogue panel ---
      panelW = 0;
      this.bodyLayout = this.textFont.wrapText(this.markup + this.currentLineText(), 220, 0);
      if (this.yOffset == 0) {
        // The top panel slides down with animStep, while the bottom panel (yOffset 260) slides up
        // from 37 - animStep; speakerX holds the name's vertical position, 40 pixels above the
        // box.
        boxSprite.setPos(120, this.animStep + this.yOffset);
        this.speakerX = (short) (this.animStep - 40 + this.yOffset);
        nextSprite.setPos(228, 67 + this.yOffset + 5);
      } else {
        boxSprite.setPos(120, 37 - this.animStep + this.yOffset);
        this.speakerX = (short) (37 - this.animStep - 40 + this.yOffset);
        nextSprite.setPos(228, 67 - this.animStep + this.yOffset);
      }

      boxSprite.refresh();
      if (this.speaker != null) {
        this.textFont.setFont(2);
        this.textFont.drawString(Util.graphics, this.speaker, 10, this.speakerX + 60 - 55, 20);
      }

      // Text is drawn only once the slide reaches 37.
      if (this.animStep < 37) {
        return;
      }

      int revealH = 0;
      this.textFont.setFont(2);
      // Text top is 15 for the top panel (37+15-37) and 238 for the bottom one (15-37+260).
      panelW = (this.yOffset == 0 ? 37 : 0) + 15 - this.animStep + this.yOffset;
      boolean isCurrent = !this.isCurrent;
      viewPort = panelW;
      boolean drawX = isCurrent;
      SpeechBubble self = this;
      // The current clip is saved so the reveal clipping can be undone afterwards.
      int portraitIdx = Util.graphics.getClipX();
      int speechY = Util.graphics.getClipY();
      int speechW = Util.graphics.getClipWidth();
      int speechH = Util.graphics.getClipHeight();
      int nextLineY = viewPort + revealedLines * (self.textFont.getCharWidth() + self.textFont.getLineHeight());
      // A non-current bubble, or a finished reveal, shows the whole 4-line page at once; otherwise
      // completed lines are drawn fully and the next line is clipped to revealPos pixels wide, so
      // it appears left to right.
      if (drawX != false || revealDone) {
        self.textFont.drawText(Util.graphics, self.markup + self.currentLineText(), self.bodyLayout, 10, viewPort, self.lineOffset, 4, 20);
      } else {
        if (revealedLines > 0) {
          self.textFont.drawText(Util.graphics, self.markup + self.currentLineText(), self.bodyLayout, 10, viewPort, self.lineOffset, revealedLines, 20);
        }

        Util.setClip(8, nextLineY, revealPos, revealLimit);
        self.textFont.drawText(Util.graphics, self.markup + self.currentLineText(), self.bodyLayout, 10, nextLineY, self.lineOffset + revealedLines, 1, 20);
        revealH = 10 + revealPos - visibleWidth;
        if (revealH > 10) {
          Util.setClip(revealH, nextLineY, visibleWidth, revealLimit);
        }

        Util.setClip(portraitIdx, speechY, speechW, speechH);
      }

      // The next indicator shows only for manual advance on the current bubble.
      if (this.frameDelay <= 0 && this.isCurrent) {
        nextSprite.refresh();
      }

      if (!this.isCurrent) {
        Util.setColor(-1610612736);
        int bubbleOffset = this.yOffset;
      }
    }
  }

  final void update() {
    if (!this.active) {
      return;
    }
    // Update child bubble first
    if (this.child != null) {
      this.child.update();
    }

    // A bubble that is not current and has no pending line waits while open,
    // unless its child is not current either; then it becomes current again.
    if (!this.isCurrent && !this.hasPending) {
      SpeechBubble childBubble;
      if (this.child != null && !(childBubble = this.child).isCurrent) {
        boolean current = true;
        SpeechBubble bubble = this;
        this.isCurrent = current;
      } else if (this.opening) {
        return;
      }
    }

    if (this.ownerUnit != null) {
      // --- OWNER BUBBLE UPDATE ---
      if (this.opening && this.animStep < 120 || !this.opening && this.animStep > 0) {
        return;
      }

      // frameCount is clamped at frameDelay, so the test below holds as soon as the wait has
      // elapsed.
      if (++this.frameCount > this.frameDelay) {
        this.frameCount = this.frameDelay;
      }

      if (this.frameCount == this.frameDelay) {
        // Smooth-scroll through wrapped text lines
        this.bubbleLayout = this.textFont.wrapText(this.currentLineText(), 76, 0);
        // Scroll 2 pixels per wait until scrollY reaches the first layout entry, then move to the
        // next line; after lastLine the bubble starts closing.
        if (this.scrollY + 2 < this.bubbleLayout[0]) {
          this.scrollY += 2;
          this.frameCount = 0;
          return;
        }

        // Reached the bottom of this line's pixel range — advance to next line
        if (this.currentLine < this.lastLine) {
          ++this.currentLine;
          this.scrollY = 0;
          this.frameCount = 0;
          this.bubbleLayout = this.textFont.wrapText(this.currentLineText(), 76, 0);
          return;
        }

        this.opening = false;
      }
    } else {
      // --- GLOBAL BUBBLE UPDATE ---
      boxSprite.animate(Util.tick);
      nextSprite.animate(Util.tick);
      if (this.opening && this.animStep < 37) {
        // Opening animation: slide panels into view from off-screen
        this.animStep += 12;
        if (this.animStep >= 37) {
          this.animStep = 37;
        }

        return;
      }

      if (this.opening) {
        if (++this.frameCount > this.frameDelay) {
          this.frameCount = this.frameDelay;
        }

        SpeechBubble self;
        // The reveal grows 20 pixels per update; passing 198 completes a line, and after 4 lines
        // the reveal ends and resets, so a page takes 40 updates.
        if (!revealDone && (revealPos += revealStep) > 198) {
          ++revealedLines;
          revealPos = 0;
          if (revealedLines > 3) {
            revealDone = true;
            self = this;
            this.resetReveal();
          }
        }

        // Advance on the timer when frameDelay is positive, otherwise when a key in mask 16416 is
        // pressed.
        if (this.frameDelay > 0 && this.frameCount == this.frameDelay || this.frameDelay <= 0 && Game.isPressed(16416)) {
          if (this.frameDelay <= 0) {
            Game.pressKey(32);
          }

          this.bodyLayout = this.textFont.wrapText(this.markup + this.currentLineText(), 220, 0);
          revealDone = false;
          this.resetReveal();
          // Another page of 4 wrapped lines remains: show it and restart the wait.
          if (this.lineOffset + 4 < this.bodyLayout[0]) {
            this.lineOffset += 4;
            this.frameCount = 0;
            return;
          }

          // startLine is first caught up to currentLine, then stepped to the next line to hand
          // out.
          if (this.currentLine < this.lastLine && this.startLine < this.lastLine) {
            if (this.startLine < this.currentLine) {
              this.startLine = this.currentLine;
            }

            ++this.startLine;
            // In the child, a following bottom line stays here; any other line passes control back
            // to the main bubble, which either switches to it directly or, if character 2 differs
            // from that of its current text, closes and reopens with it.
            if (this.isChildBubble()) {
              if (Game.getLine(this.startLine).startsWith("#") && Game.getLine(this.startLine).charAt(1) != '0') {
                ++this.currentLine;
                this.lineOffset = 0;
                this.frameCount = 0;
                this.bodyLayout = this.textFont.wrapText(this.currentLineText(), 198, 0);
                return;
              }

              boolean current = false;
              self = this;
              this.isCurrent = current;
              boolean mainCurrent = true;
              self = Game.bubble;
              Game.bubble.isCurrent = mainCurrent;
              if (Game.getLine(this.startLine).charAt(2) != Game.bubble.currentLineText().charAt(2)) {
                Game.bubble.setPending(this.startLine);
                return;
              }

              SpeechBubble mainBubble = Game.bubble;
              int line = this.startLine;
              self = mainBubble;
              mainBubble.currentLine = line;
              return;
            }

            // In the main bubble, a bottom line goes to the child: a new child opens on it, or the
            // existing child takes it, closing and reopening first when character 2 differs from
            // the previous line's. Either way the main bubble stops being current.
            if (Game.getLine(this.startLine).startsWith("#")) {
              if (Game.getLine(this.startLine).charAt(1) != '0') {
                if (this.child == null) {
                  this.child = new SpeechBubble();
                  this.child.open(null, this.textFont, this.startLine, this.lastLine, this.frameDelay);
                } else {
                  self = this.child;
                  boolean childCurrent = true;
                  self.isCurrent = childCurrent;
                  if (Game.getLine(this.startLine).charAt(2) != Game.getLine(this.startLine - 1).charAt(2)) {
                    this.child.setPending(this.startLine);
                    childCurrent = false;
                    self = this;
                    this.isCurrent = childCurrent;
                    return;
                  }

                  SpeechBubble childBubble = this.child;
                  int line = this.startLine;
                  self = childBubble;
                  childBubble.currentLine = line;
                }

                self = this;
                boolean current = false;
                this.isCurrent = current;
                return;
              }

              // A top line makes the main bubble current again and the child not current; a
              // changed key character makes the main bubble close and reopen with the line.
              if (this.child != null) {
                self = this;
                boolean current = true;
                this.isCurrent = current;
                self = this.child;
                boolean childCurrent = false;
                self.isCurrent = childCurrent;
              }

              if (Game.getLine(this.startLine).charAt(2) != Game.getLine(this.startLine - 1).charAt(2)) {
                self = this;
                boolean current = true;
                this.isCurrent = current;
                this.setPending(this.startLine);
                return;
              }
            }

            // Same panel and same speaker: show the next line from its first page, wrapped to 198.
            ++this.currentLine;
            this.lineOffset = 0;
            this.frameCount = 0;
            this.bodyLayout = this.textFont.wrapText(this.currentLineText(), 198, 0);
            return;
          }

          // Past lastLine both bubbles start closing with no pending line.
          if (this.isChildBubble()) {
            this.clearPending();
            Game.bubble.clearPending();
          } else {
            this.clearPending();
            if (this.child != null) {
              this.child.clearPending();
            }
          }
        }
      } else if (!this.opening) {
        if (this.animStep > -67) {
          this.animStep -= 12;
          return;
        }

        // Once hidden (animStep at or below -67), a pending line reopens the panel from animStep
        // 0.
        if (this.hasPending) {
          this.animStep = 0;
          this.opening = true;
          this.currentLine = this.pendingLine;
          this.lineOffset = 0;
          this.frameCount = 0;
        } else {
          // Only the main bubble tears down: it resets itself and the child, drops the child and,
          // for manual-advance dialogue, resets the sprite sheet, matching the flush in open.
          if (!this.isChildBubble()) {
            this.reset();
            if (this.child != null) {
              this.child.reset();
            }

            this.child = null;
            if (this.frameDelay == 0 && Game.spriteSheet != null) {
              Game.spriteSheet.reset();
            }
          }
        }
      }
    }
  }
}
