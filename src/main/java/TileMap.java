/*
 * A sprite sheet: modules (rectangles of palette indices), palettes, frames built from modules
 * with a bounding box and typed anchor points, and animations made of timed frames. The same
 * class is the bitmap font (glyph frames chosen through a character map) and the tile set of the
 * stage layers. It also owns the shared pixel buffers and the flip/turn helpers the Game drawing
 * routines use. Transform bits everywhere: 1 flips x, 2 flips y, 4 turns a quarter clockwise, the
 * flips applied before the turn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileMap {

    /** Logical screen height used by the quarter-turn mapping x' = screenHeight - y - h. */
    static int screenHeight = 480;
    /** Shared decode scratch; Game creates it before the first stage sheet loads. */
    static byte[] scratchBuffer;
    /** First of the two shared int buffers spareBuffer hands out; 800 by 120 to start. */
    static int[] pixelBuffer = new int[96000];
    /** Width and height of the last string measured by measureText. */
    static int measuredWidth, measuredHeight;

    private static int[] secondBuffer;
    private static int[] turnBuffer;
    private static byte[] turnIndices;
    /** MIDP Sprite transform for each combination of the transform bits. */
    private static final int[] TRANS = {0, 2, 1, 3, 5, 7, 4, 6};
    private static byte[] in;
    private static int pos;

    /** Palette colours as [0][palette][index] ARGB; Game edits them before the cache is built. */
    int[][][] pixels;
    /** Number of palettes. */
    int frameCount;
    /** Opaque bit field kept for the callers. */
    int flags;
    /** Transform the callers pass to decodeFrame for full-screen pictures. */
    int variant;
    /** Module images per [palette][module], built on first use; null drops them. */
    Image[][] cache;

    private int palette;
    private int opacity = 255;
    private int[] moduleW, moduleH;
    /** Palette indices of each module, row by row, or one index for a one-colour module. */
    private byte[][] modulePixels;
    private byte[][] moduleData;
    /** Per frame: left, top, width, height. */
    private int[][] boxes;
    /** Per frame: module, x, y, flags for each part. */
    private int[][] parts;
    /** Per frame: type, x, y for each anchor. */
    private int[][] anchors;
    /** Per animation: frame, duration, dx, dy, flags for each step. */
    private int[][] steps;
    private short[] charMap;

    TileMap() {
    }

    private static int u8() {
        return in[pos++] & 0xff;
    }

    private static int s16() {
        pos += 2;
        return Game.readShort(in, pos - 2);
    }

    /** Reads a u8 count, then that many records of one u8 or u16 field and two s16 fields. */
    private static int[] record(boolean partRecord) {
        int[] r = new int[u8() * (partRecord ? 4 : 3)];
        for (int i = 0; i < r.length; ) {
            r[i++] = partRecord ? s16() & 0xffff : u8();
            r[i++] = s16();
            r[i++] = s16();
            if (partRecord) {
                r[i++] = u8();
            }
        }
        return r;
    }

    /** Parses one sheet block (formats/TileMap.md) starting at off. */
    void load(byte[] data, int off) {
        in = data;
        pos = off;
        int p = u8();
        int c = u8();
        pixels = new int[1][p][c];
        frameCount = p;
        for (int i = 0; i < p; i++) {
            for (int j = 0; j < c; j++) {
                pixels[0][i][j] = Game.readInt(in, pos);
                pos += 4;
            }
        }
        int n = s16() & 0xffff;
        moduleW = new int[n];
        moduleH = new int[n];
        modulePixels = new byte[n][];
        moduleData = new byte[n][];
        for (int m = 0; m < n; m++) {
            moduleW[m] = s16() & 0xffff;
            moduleH[m] = s16() & 0xffff;
            byte[] px = modulePixels[m] = new byte[u8() == 0 ? 1 : moduleW[m] * moduleH[m]];
            System.arraycopy(in, pos, px, 0, px.length);
            pos += px.length;
        }
        n = s16() & 0xffff;
        boxes = new int[n][4];
        parts = new int[n][];
        anchors = new int[n][];
        for (int f = 0; f < n; f++) {
            for (int i = 0; i < 4; i++) {
                boxes[f][i] = s16();
            }
            parts[f] = record(true);
            anchors[f] = record(false);
        }
        n = s16() & 0xffff;
        steps = new int[n][];
        for (int a = 0; a < n; a++) {
            steps[a] = new int[(s16() & 0xffff) * 5];
            for (int i = 0; i < steps[a].length; i++) {
                steps[a][i] = i % 5 == 4 ? u8() : i % 5 < 2 ? s16() & 0xffff : s16();
            }
        }
        in = null;
    }

    /** Module images are built on first use, so no table needs keeping. */
    void setKeepJumpTable(boolean keep) {
    }

    /** Builds the images of modules first..last (-1 = the last module) for palette pal. */
    void buildModuleImages(int pal, int first, int last, int copyPal) {
        if (last < 0 || last >= moduleW.length) {
            last = moduleW.length - 1;
        }
        for (int m = first; m <= last; m++) {
            image(pal, m);
        }
    }

    /** Drawing goes through the module images, built on first use (or fills a one-colour module). */
    void setReady(boolean cached) {
    }

    void dispose() {
        cache = null;
        modulePixels = null;
        moduleData = null;
    }

    /** Current palette; for a font, the text colour. */
    void setColorIndex(int pal) {
        palette = pal;
    }

    /** Keeps a "/10" block for a module; a module the sheet lacks keeps nothing. */
    void setModuleData(int module, byte[] data) {
        if (module < moduleData.length) {
            moduleData[module] = data;
        }
    }

    // The layer and region settings below carry nothing this sheet draws with: it always draws
    // every module whole.
    void clearLayers() {
    }

    /** A dirty sheet drops its images; they are rebuilt from the palettes on the next draw. */
    void setDirty(boolean dirty) {
        if (dirty) {
            cache = null;
        }
    }

    void setOffset(int a, int b) {
    }

    /** Alpha (0..255) applied to the module images built from now on. */
    void setOpacity(int pal, int alpha) {
        opacity = alpha;
    }

    /** Builds the image of one module for palette pal now, with the current opacity. */
    void buildModuleImage(int pal, int module, int last) {
        buildModuleImages(pal, module, module, -1);
    }

    void setRect(int a, int b, int c, int d) {
    }

    void setStride(int a, int b) {
    }

    void setSpan(int a, int b, int c, int d) {
    }

    void setVisible(boolean visible) {
    }

    // ---- frames and animations ----

    private int step(int anim, int af, int field) {
        if (anim < 0 || anim >= steps.length || af < 0 || af * 5 >= steps[anim].length) {
            return field == 0 ? -1 : 0;
        }
        return steps[anim][af * 5 + field];
    }

    int frameId(int anim, int af) {
        return step(anim, af, 0);
    }

    /** Milliseconds animation frame af is shown, at least 1. */
    int frameTime(int anim, int af) {
        return Math.max(1, step(anim, af, 1));
    }

    int frameCount(int anim) {
        return anim < 0 || anim >= steps.length ? 0 : steps[anim].length / 5;
    }

    int frameX(int anim, int af) {
        return step(anim, af, 2);
    }

    int frameY(int anim, int af) {
        return step(anim, af, 3);
    }

    private int box(int f, int i) {
        return f < 0 || f >= boxes.length ? 0 : boxes[f][i];
    }

    int frameLeft(int f) {
        return box(f, 0);
    }

    int frameTop(int f) {
        return box(f, 1);
    }

    int frameWidth(int f) {
        return box(f, 2);
    }

    int frameHeight(int f) {
        return box(f, 3);
    }

    /** Puts the anchors of the type as x, y pairs into out; null when the frame has none. */
    int[] getAnchor(int f, int type, int[] out) {
        int n = 0;
        for (int i = 0; f >= 0 && f < anchors.length && i < anchors[f].length && n < out.length; i += 3) {
            if (anchors[f][i] == type) {
                out[n++] = anchors[f][i + 1];
                out[n++] = anchors[f][i + 2];
            }
        }
        return n == 0 ? null : out;
    }

    int anchorCount(int f, int type) {
        int n = 0;
        for (int i = 0; f >= 0 && f < anchors.length && i < anchors[f].length; i += 3) {
            if (anchors[f][i] == type) {
                n++;
            }
        }
        return n;
    }

    /** The palette a frame is drawn with: the sheet's current one. */
    int paletteFor(int anim, int af, int unused) {
        return palette;
    }

    private int[] colours(int pal) {
        return pixels[0][pal < frameCount ? pal : 0];
    }

    /** The module's palette indices, w * h of them. */
    private byte[] indices(int m) {
        byte[] px = modulePixels[m];
        if (px.length == 1) {
            px = new byte[moduleW[m] * moduleH[m]];
            for (int i = 0; i < px.length; i++) {
                px[i] = modulePixels[m][0];
            }
        }
        return px;
    }

    private Image image(int pal, int m) {
        if (pal >= frameCount) {
            pal = 0;
        }
        if (cache == null) {
            cache = new Image[frameCount][];
        }
        if (cache[pal] == null) {
            cache[pal] = new Image[moduleW.length];
        }
        if (cache[pal][m] == null && moduleW[m] * moduleH[m] > 0) {
            int[] argb = new int[moduleW[m] * moduleH[m]];
            int[] col = colours(pal);
            byte[] px = modulePixels[m];
            for (int i = 0; i < argb.length; i++) {
                int c = col[px[px.length == 1 ? 0 : i] & 0xff];
                argb[i] = (c >>> 24) * opacity / 255 << 24 | c & 0xffffff;
            }
            cache[pal][m] = Image.createRGBImage(argb, moduleW[m], moduleH[m], true);
        }
        return cache[pal][m];
    }

    /**
     * Renders frame f's bounding box in palette pal as ARGB (uncovered pixels 0), turned by t, into
     * dst or, when dst is null, a shared buffer. Rows are frameWidth long, frameHeight when t & 4.
     */
    int[] decodeFrame(int f, int t, int[] dst, int mode, int pal) {
        int w = frameWidth(f);
        int h = frameHeight(f);
        int[] out = t != 0 ? (turnBuffer = grow(turnBuffer, w * h)) : dst != null ? dst : obtainBuffer(null, w, h);
        for (int i = 0; i < w * h; i++) {
            out[i] = 0;
        }
        int[] col = colours(pal);
        for (int i = 0; f >= 0 && f < parts.length && i < parts[f].length; i += 4) {
            int m = parts[f][i];
            int pf = parts[f][i + 3];
            int pw = (pf & 4) != 0 ? moduleH[m] : moduleW[m];
            int ph = (pf & 4) != 0 ? moduleW[m] : moduleH[m];
            byte[] px = transformIndices(indices(m), pw, ph, pf, new byte[pw * ph]);
            int ox = parts[f][i + 1] - boxes[f][0];
            int oy = parts[f][i + 2] - boxes[f][1];
            for (int r = 0; r < ph; r++) {
                for (int c = 0; c < pw; c++) {
                    int x = ox + c;
                    int y = oy + r;
                    int v = col[px[r * pw + c] & 0xff];
                    if (x >= 0 && x < w && y >= 0 && y < h && v >>> 24 != 0) {
                        out[y * w + x] = v;
                    }
                }
            }
        }
        if (t != 0) {
            out = transformPixels(out, (t & 4) != 0 ? h : w, (t & 4) != 0 ? w : h, t,
                    dst != null ? dst : obtainBuffer(null, w, h));
        }
        return out;
    }

    // ---- drawing ----

    /**
     * Draws module m at x, y with transform t: from its image through Game.drawRegion (a module of
     * one opaque colour as a filled rectangle), or, while a Game effect is on (effectFlags), through
     * drawFilteredIndexed, which draws in device space.
     */
    private void blit(Graphics g, int m, int x, int y, int t, int pct) {
        int w = moduleW[m];
        int h = moduleH[m];
        if (w * h == 0) {
            return;
        }
        if (Game.effectFlags != 0) {
            if (Config.rotateScreen) {
                int ox = x;
                x = screenHeight - y - (((t & 4) != 0 ? w : h) * pct + 99) / 100;
                y = ox;
                t = (t & 4) != 0 ? t ^ 7 : t | 4;
            }
            int[] out = Game.drawFilteredIndexed(g, indices(m), colours(palette), x, y, w, h, t, true, false, true);
            if (out != null) {
                Game.drawTransformed(g, out, 0, Game.effectOutputWidth, x, y, Game.effectOutputWidth, Game.effectOutputHeight, Game.effectUsesAlpha, true, 0, -1, false);
            }
            return;
        }
        // A module of one opaque colour is that colour's rectangle. Filled so, the placeholder
        // boxes take no image turned on every paint; a longer paint lets more of the key events
        // queued behind it arrive in the middle of an update.
        int c = modulePixels[m].length == 1 && opacity == 255 ? colours(palette)[modulePixels[m][0] & 0xff] : 0;
        if (c >>> 24 == 255) {
            int colour = g.getColor();
            g.setColor(c);
            Game.fillRect(g, x, y, (t & 4) != 0 ? h : w, (t & 4) != 0 ? w : h);
            g.setColor(colour);
            return;
        }
        // Game.drawRegion draws on screenGraphics, so g stands in for it during the call.
        Graphics screen = Game.screenGraphics;
        Game.screenGraphics = g;
        Game.drawRegion(image(palette, m), 0, 0, w, h, TRANS[t & 7], x, y, 20);
        Game.screenGraphics = screen;
    }

    /** Draws frame f with its parts placed at x, y, mirrored by the flip bits of t, scaled by pct. */
    private void draw(Graphics g, int f, int x, int y, int t, int pct) {
        for (int i = 0; f >= 0 && f < parts.length && i < parts[f].length; i += 4) {
            int m = parts[f][i];
            int pf = parts[f][i + 3];
            int px = parts[f][i + 1];
            int py = parts[f][i + 2];
            if ((t & 1) != 0) {
                px = -px - ((pf & 4) != 0 ? moduleH[m] : moduleW[m]);
            }
            if ((t & 2) != 0) {
                py = -py - ((pf & 4) != 0 ? moduleW[m] : moduleH[m]);
            }
            // A flip after a part's quarter turn is the other flip before it.
            blit(g, m, x + px * pct / 100, y + py * pct / 100,
                    pf ^ ((pf & 4) == 0 ? t & 3 : (t & 1) << 1 | (t & 2) >> 1), pct);
        }
    }

    /** Draws sheet frame f (the 5- and 7-argument forms; the 6- and 8-argument ones draw an animation frame). */
    void drawFrame(Graphics g, int f, int x, int y, int t, int hx, int hy) {
        draw(g, f, x, y, t, 100);
    }

    void drawFrame(Graphics g, int f, int x, int y, int t) {
        draw(g, f, x, y, t, 100);
    }

    /** Draws frame f scaled to pct percent through Game's scaling effect. */
    void drawSheetFrameScaled(Graphics g, int f, int x, int y, int t, int pct) {
        Game.setEffectScale(pct);
        Game.enableEffect(13, false);
        draw(g, f, x, y, t, pct);
        Game.disableEffect(13, false);
    }

    /** Draws step af of animation anim: its frame, moved by the step offset, with both transforms. */
    private void drawStep(Graphics g, int anim, int af, int x, int y, int t, int pct) {
        int dx = frameX(anim, af) * pct / 100;
        int dy = frameY(anim, af) * pct / 100;
        draw(g, frameId(anim, af), x + ((t & 1) != 0 ? -dx : dx), y + ((t & 2) != 0 ? -dy : dy),
                t ^ step(anim, af, 4), pct);
    }

    /** Draws frame af of animation anim (the 6- and 8-argument forms). */
    void drawFrame(Graphics g, int anim, int af, int x, int y, int t, int hx, int hy) {
        drawStep(g, anim, af, x, y, t, 100);
    }

    void drawFrame(Graphics g, int anim, int af, int x, int y, int t) {
        drawStep(g, anim, af, x, y, t, 100);
    }

    void drawFrameScaled(Graphics g, int anim, int af, int x, int y, int t, int pct) {
        Game.setEffectScale(pct);
        Game.enableEffect(13, false);
        drawStep(g, anim, af, x, y, t, pct);
        Game.disableEffect(13, false);
    }

    // ---- text ----

    /** Maps char codes to glyph frames (/2 block 0); without it a glyph is frame code - 32. */
    void setCharMap(short[] map) {
        charMap = map;
    }

    private int glyph(char c) {
        return charMap == null ? c - 32 : c < charMap.length ? charMap[c] : -1;
    }

    /** True at a two-char palette switch: a backslash and a digit. */
    private static boolean escape(String s, int i) {
        return s.charAt(i) == '\\' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1));
    }

    private int advance(char c) {
        int f = glyph(c);
        return frameWidth(f >= 0 && f < boxes.length ? f : 0);
    }

    private int width(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            if (escape(s, i)) {
                i++;
            } else {
                w += advance(s.charAt(i));
            }
        }
        return w;
    }

    /**
     * Breaks s into lines at most width pixels wide, at spaces where it can and at '\n'. Element
     * 0 is the line count; line k runs from char [2k + 1] to char [2k + 2].
     */
    short[] wrapText(String s, int width, boolean unused) {
        short[] lay = new short[2 * s.length() + 3];
        int n = 0;
        int start = 0;
        int space = -1;
        int w = 0;
        for (int i = 0; i <= s.length(); i++) {
            int end = -1;
            int next = 0;
            if (i == s.length() || s.charAt(i) == '\n') {
                end = i;
                next = i + 1;
            } else if (escape(s, i)) {
                i++;
                continue;
            } else {
                if (s.charAt(i) == ' ') {
                    space = i;
                }
                w += advance(s.charAt(i));
                if (w > width && i > start) {
                    end = space > start ? space : i;
                    next = space > start ? space + 1 : i;
                }
            }
            if (end >= 0) {
                lay[++n * 2 - 1] = (short) start;
                lay[n * 2] = (short) end;
                start = next;
                space = -1;
                w = 0;
                i = next - 1;
            }
        }
        lay[0] = (short) n;
        return lay;
    }

    private static int top(int y, int anchor, int h) {
        return (anchor & Graphics.BOTTOM) != 0 ? y - h : (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : y;
    }

    /** Draws chars from..to as one line, anchored horizontally; backslash-digit switches palette. */
    private void drawLine(Graphics g, String s, int from, int to, int x, int y, int anchor) {
        int w = width(s, from, to);
        x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
        for (int i = from; i < to; i++) {
            if (escape(s, i)) {
                palette = s.charAt(++i) - '0';
            } else {
                draw(g, glyph(s.charAt(i)), x, y, 0, 100);
                x += advance(s.charAt(i));
            }
        }
    }

    /** Draws lines first .. first + n - 1 of a wrapText layout, one line step apart. */
    void drawWrappedText(Graphics g, String s, short[] lay, int x, int y, int first, int n, int anchor, int maxChars, boolean unused) {
        int saved = palette;
        int step = getLineHeight() + getLineSpacing();
        n = Math.min(n, lay[0] - first);
        if (n <= 0) {
            return;
        }
        y = top(y, anchor, n * step - getLineSpacing());
        for (int i = 0; i < lay[2 * first + 1]; i++) {
            if (escape(s, i)) {
                palette = s.charAt(++i) - '0';
            }
        }
        for (int k = first; k < first + n; k++) {
            drawLine(g, s, lay[2 * k + 1], lay[2 * k + 2], x, y, anchor);
            y += step;
        }
        palette = saved;
    }

    void drawText(Graphics g, String s, int x, int y, int anchor) {
        int saved = palette;
        drawLine(g, s, 0, s.length(), x, top(y, anchor, getLineHeight()), anchor);
        palette = saved;
    }

    /** Measures s (one line, or the lines of lay) into measuredWidth and measuredHeight. */
    void measureText(String s, short[] lay) {
        measuredWidth = width(s, 0, s.length());
        measuredHeight = getLineHeight();
        if (lay != null) {
            measuredWidth = 0;
            for (int k = 0; k < lay[0]; k++) {
                measuredWidth = Math.max(measuredWidth, width(s, lay[2 * k + 1], lay[2 * k + 2]));
            }
            measuredHeight = lay[0] * (measuredHeight + getLineSpacing());
        }
    }

    /** Height of a text line: the height of frame 0. */
    int getLineHeight() {
        return frameHeight(0);
    }

    /** Gap between two text lines. */
    int getLineSpacing() {
        return 2;
    }

    /** Text is drawn at once, so there is nothing to finish. */
    void endBatch() {
    }

    // ---- shared buffers and transforms ----

    private static int[] grow(int[] b, int n) {
        return b != null && b.length >= n ? b : new int[Math.max(n, 96000)];
    }

    /** One of the two shared buffers, not notThis, at least as long as notThis. */
    static int[] spareBuffer(int[] notThis) {
        return obtainBuffer(notThis, notThis == null ? 0 : notThis.length, 1);
    }

    /** One of the two shared buffers, not src, holding at least w * h ints. */
    static int[] obtainBuffer(int[] src, int w, int h) {
        if (src != pixelBuffer) {
            return pixelBuffer = grow(pixelBuffer, w * h);
        }
        return secondBuffer = grow(secondBuffer, w * h);
    }

    /** Source index of output pixel (c, r) for an output of w by h under transform t. */
    private static int source(int c, int r, int w, int h, int t) {
        if ((t & 4) == 0) {
            return ((t & 2) != 0 ? h - 1 - r : r) * w + ((t & 1) != 0 ? w - 1 - c : c);
        }
        return ((t & 2) != 0 ? c : w - 1 - c) * h + ((t & 1) != 0 ? h - 1 - r : r);
    }

    /**
     * Flips and turns src into dst, w by h being the output size; a null dst means a shared buffer
     * that is neither src nor one of spareBuffer's.
     */
    static int[] transformPixels(int[] src, int w, int h, int t, int[] dst) {
        if (dst == null) {
            dst = src == turnBuffer ? spareBuffer(src) : (turnBuffer = grow(turnBuffer, w * h));
        }
        for (int i = 0; i < w * h; i++) {
            dst[i] = src[source(i % w, i / w, w, h, t)];
        }
        return dst;
    }

    static byte[] transformIndices(byte[] src, int w, int h, int t, byte[] dst) {
        if (dst == null) {
            if (turnIndices == null || turnIndices.length < w * h || src == turnIndices) {
                turnIndices = new byte[w * h];
            }
            dst = turnIndices;
        }
        for (int i = 0; i < w * h; i++) {
            dst[i] = src[source(i % w, i / w, w, h, t)];
        }
        return dst;
    }
}
