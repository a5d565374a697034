/*
 * An animation object: it plays one animation of a TileMap at a screen position, stepping its
 * frames by elapsed milliseconds. Unit extends it. The class also keeps, as statics, the stage's
 * tile layers (drawn from a tile set at the camera position) and the sound channels, which play
 * the sounds of pack "/3" through the host's MMAPI.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

class Entity implements PlayerListener {

    /** Graphics drawCurrentFrame() and the units draw on (Unit.paintAll keeps it the frame's). */
    static Graphics graphics;
    /** Animation id meaning none; setting it first forces the next setAnimation to restart. */
    static int noAnimation = -1;
    /** Part grid of the frame; the dialog panel sets it up with zeros only. */
    static final Grid grid = new Grid();

    /** The sheet the animation comes from. */
    TileMap anims;
    /** Current animation id, -1 for none. */
    int kind = -1;
    /** Current frame within the animation. */
    int animStep;
    /** Milliseconds spent on the current frame. */
    int animTimer;
    /** Plays left, counting the current one; -1 plays forever. */
    int loops;
    /** Screen position the frame is drawn at. */
    int x, y;
    /** Flip bits (1 x, 2 y) the frame is drawn with. */
    int transformFlags;
    /** Draw scale in percent; 0 or 100 draws at full size. */
    int variant;
    /** Set when the last play of the animation has ended. */
    boolean finished;

    Entity() {
    }

    Entity(TileMap sheet, int x, int y) {
        anims = sheet;
        this.x = x;
        this.y = y;
    }

    void setSprite(TileMap sheet) {
        anims = sheet;
    }

    /**
     * Starts animation anim for loops plays (-1 forever). An animation already playing and not
     * finished goes on undisturbed, so callers may set it every frame.
     */
    void setAnimation(int anim, int loops) {
        if (anim == kind && !finished) {
            return;
        }
        kind = anim;
        this.loops = loops;
        animStep = 0;
        animTimer = 0;
        finished = false;
    }

    void setFrame(int frame) {
        animStep = frame;
        animTimer = 0;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Moves the animation on by dt milliseconds; the last play ends on its last frame. */
    void advanceBy(int dt) {
        if (anims == null || finished) {
            return;
        }
        int n = anims.frameCount(kind);
        if (n == 0) {
            // An animation the sheet lacks shows nothing and, unless endless, ends at once.
            finished = loops > 0;
            return;
        }
        animTimer += dt;
        while (animTimer >= anims.frameTime(kind, animStep)) {
            animTimer -= anims.frameTime(kind, animStep);
            if (++animStep >= n) {
                if (loops > 0 && --loops == 0) {
                    animStep = n - 1;
                    finished = true;
                    return;
                }
                animStep = 0;
            }
        }
    }

    /** Draws the current frame at x, y on graphics, scaled when variant asks for it. */
    void drawCurrentFrame() {
        if (anims == null) {
            return;
        }
        if (variant > 0 && variant != 100) {
            anims.drawFrameScaled(graphics, kind, animStep, x, y, transformFlags, variant);
        } else {
            anims.drawFrame(graphics, kind, animStep, x, y, transformFlags);
        }
    }

    boolean isAnimationDone() {
        return finished;
    }

    int getAnimation() {
        return kind;
    }

    int getFrame() {
        return animStep;
    }

    int getLoopCount() {
        return loops;
    }

    /** The sheet frame shown now. */
    int currentFrame() {
        return anims.frameId(kind, animStep);
    }

    int getFrameCount() {
        return anims.frameCount(kind);
    }

    /** The dialog panel's part grid: every call it gets passes zeros, so nothing is kept. */
    static final class Grid {
        int allocate(int row, int col) {
            return 0;
        }

        void reserveRow(int i) {
        }

        void reserveCol(int i) {
        }

        void setRowRange(int a, int b) {
        }

        void setColRange(int a, int b) {
        }
    }

    // ---- tile layers ----

    /** Per layer: [0] columns, [1] rows, [5] width and [6] height in pixels. */
    static int[][] mapBounds = new int[3][7];
    private static int viewWidth = 800, viewHeight = 480, tileWidth = 40, tileHeight = 40;
    private static TileMap[] layerTiles = new TileMap[3];
    private static byte[][] layerMap = new byte[3][];
    private static byte[][] layerFlags = new byte[3][];
    /** Camera pixel position each layer is shown at, set by setLayerCamera. */
    private static int[] layerX = new int[3], layerY = new int[3];
    /** Layers in the order they were set up, back to front. */
    private static int[] layerOrder = new int[3];
    private static int layerCount;

    static void initViewport(int w, int h, int tileW, int tileH) {
        viewWidth = w;
        viewHeight = h;
        tileWidth = tileW;
        tileHeight = tileH;
        layerCount = 0;
    }

    /**
     * Builds layer from its three "/8" blocks: sizeData holds the column and row counts, tileData
     * one tile value per cell (0 empty, v draws frame v - 1 of tiles), flagData the cells' flip
     * bits (or nothing).
     */
    static void setupLayer(int layer, byte[] flagData, byte[] sizeData, byte[] tileData, TileMap tiles, int first, int a, int b, int c) {
        int cols = Game.readShort(sizeData, 0);
        int rows = Game.readShort(sizeData, 2);
        mapBounds[layer][0] = cols;
        mapBounds[layer][1] = rows;
        mapBounds[layer][5] = cols * tileWidth;
        mapBounds[layer][6] = rows * tileHeight;
        layerTiles[layer] = tiles;
        layerMap[layer] = tileData;
        layerFlags[layer] = flagData;
        layerOrder[layerCount++] = layer;
    }

    static void clearLayer(int layer) {
        layerTiles[layer] = null;
        layerMap[layer] = null;
        layerFlags[layer] = null;
        mapBounds[layer][5] = 0;
        mapBounds[layer][6] = 0;
    }

    /** Layers are drawn whole every frame, so there is no kept view to redraw. */
    static void resetLayer(int layer) {
    }

    /**
     * Shows layer at camera pixel camX, camY. Game calls it in the update pass; the cells are
     * drawn in the frame's draw pass by paintLayers (Unit.paintBackground).
     */
    static void setLayerCamera(int layer, int camX, int camY) {
        layerX[layer] = camX;
        layerY[layer] = camY;
    }

    /** Draws the cells of every layer, back to front, that the view at its camera position shows. */
    static void paintLayers(Graphics g) {
        for (int k = 0; k < layerCount; k++) {
            int layer = layerOrder[k];
            byte[] map = layerMap[layer];
            if (map == null) {
                continue;
            }
            int cols = mapBounds[layer][0];
            int camX = layerX[layer];
            int camY = layerY[layer];
            int lastCol = Math.min(cols - 1, (camX + viewWidth) / tileWidth);
            int lastRow = Math.min(mapBounds[layer][1] - 1, (camY + viewHeight) / tileHeight);
            for (int r = Math.max(0, camY / tileHeight); r <= lastRow; r++) {
                for (int c = Math.max(0, camX / tileWidth); c <= lastCol; c++) {
                    int i = r * cols + c;
                    if (map[i] != 0) {
                        layerTiles[layer].drawFrame(g, (map[i] & 0xff) - 1, c * tileWidth - camX,
                                r * tileHeight - camY, i < layerFlags[layer].length ? layerFlags[layer][i] : 0);
                    }
                }
            }
        }
    }

    // ---- sound channels ----

    /** Sound files by id, as read from "/3"; null when not resident. */
    private static byte[][] sounds;
    private static int masterVolume = 100;
    /** Per channel: the id asked for (-1 idle), its player, and a start still to do. */
    private static int[] channelIds = {-1, -1, -1};
    private static Player[] players = new Player[3];
    private static boolean[] starting = new boolean[3];
    private static int[] channelLoops = new int[3];
    private static int[] volumes = new int[3];
    private static final Entity listener = new Entity();

    static void initSlots(int count) {
        sounds = new byte[count][];
    }

    /** Master volume in percent, applied to the players started from now on. */
    static void setMasterVolume(int volume) {
        masterVolume = volume;
    }

    static boolean isResident(int id) {
        return sounds[id] != null;
    }

    /** Reads sound id (block id of pack) into memory. */
    static void loadEntry(String pack, int id, boolean unused, int mode) {
        Game.setResource(pack);
        sounds[id] = Game.readBlock(id);
    }

    static void unloadEntry(int id) {
        sounds[id] = null;
    }

    /** Puts sound id on channel, replacing what it played; the player starts at the next flush. */
    static void startSlot(int channel, int id, int loops, int volume, int priority) {
        cancelSlot(channel);
        channelIds[channel] = id;
        channelLoops[channel] = loops;
        volumes[channel] = volume;
        starting[channel] = true;
    }

    /** True from startSlot until the sound ends or the channel is cancelled. */
    static boolean isActive(int channel) {
        return channelIds[channel] >= 0;
    }

    static int getActiveId(int channel) {
        return channelIds[channel];
    }

    static void cancelSlot(int channel) {
        Player p = players[channel];
        players[channel] = null;
        channelIds[channel] = -1;
        starting[channel] = false;
        try {
            if (p != null) {
                p.stop();
                p.close();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Starts the players of the channels given a sound since the last flush. A sound the host
     * cannot play (no audio device, empty data) stays on its channel until cancelled.
     */
    static void flush() {
        for (int ch = 0; ch < players.length; ch++) {
            if (starting[ch]) {
                starting[ch] = false;
                try {
                    byte[] data = sounds[channelIds[ch]];
                    Player p = Manager.createPlayer(new ByteArrayInputStream(data),
                            data[0] == 'M' ? "audio/midi" : "audio/x-wav");
                    p.addPlayerListener(listener);
                    if (channelLoops[ch] != 1) {
                        p.setLoopCount(channelLoops[ch]);
                    }
                    p.realize();
                    p.prefetch();
                    VolumeControl v = (VolumeControl) p.getControl("VolumeControl");
                    if (v != null) {
                        v.setLevel(volumes[ch] * masterVolume / 100);
                    }
                    players[ch] = p;
                    p.start();
                } catch (Throwable e) {
                }
            }
        }
    }

    /** Stops every channel (the MIDlet is hidden). */
    static void pauseAll() {
        for (int ch = 0; ch < players.length; ch++) {
            cancelSlot(ch);
        }
    }

    /** Called once per drawn frame: starts the sounds asked for since the last one. */
    static void onFrameDrawn() {
        flush();
    }

    /** A channel whose player reached its end (or failed) becomes idle. */
    public void playerUpdate(Player player, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)) {
            for (int ch = 0; ch < players.length; ch++) {
                if (players[ch] == player) {
                    cancelSlot(ch);
                }
            }
        }
    }
}
