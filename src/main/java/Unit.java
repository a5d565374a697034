/*
 * Base class of every unit on a stage, menu or transition script: the player (PlayerCharacter),
 * enemies, effects, markers and the geometry zones of a stage. Positions and velocities are in
 * 1/256 px: posX, posY is where the unit is drawn, posZ its height (negative above the ground), so
 * the ground point is posY - posZ. The animation comes from Entity; the flag bits (field unitFlags)
 * & 3 are the draw flips (bit 1 = facing left). The statics keep the three script groups (0 stage, 1 menu, 2 transition),
 * the camera limits, the time scale and what the HUD shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Unit extends Entity {

    /** Flag bit (in unitFlags) of a released unit; its group drops it at the end of the next update. */
    private static final int RELEASED = 0x20000;
    /** States of the fighting kinds (10 and 20). Other states are set from outside (player, cinematic). */
    private static final int IDLE = 0, WALK = 1, ATTACK = 2, HURT = 3, DYING = 4;

    // ---- registry: group 0 (stage), group 1 (menus), group 2 (transition scripts) ----
    static Unit[] allUnits = new Unit[128];
    static int unitCount;
    static Unit[] menuUnits = new Unit[64];
    static int menuUnitCount;
    private static Unit[] scriptSprites = new Unit[64];
    private static int scriptCount;

    // ---- game-wide references ----
    static PlayerCharacter player;
    static Unit stageBoss;
    static Unit focus;
    static Unit bossInstance;
    static Unit current;
    static Unit controlledUnit;
    static Entity cameraTarget;
    static Unit activeEnemy;
    static Unit collisionTarget;
    static Unit lastSelected;
    static Unit stageMarker;
    /** Fighting units alive on the stage, and the ones still waiting to be sent (none: 0). */
    static int activeEnemyCount;
    static int queuedEnemyCount;
    static int spawningEnemyCount;
    /** Set once a fighting unit was created on the stage; its defeat of all of them ends the stage. */
    private static boolean stageHasEnemies;
    private static int clearTicks;
    private static boolean fullEnergyAtStart;

    // ---- shared results and buffers ----
    /** What moveTowards allowed of the asked move, and the depth scale it was asked with. */
    static int hitDx;
    static int hitDy;
    static int hitDepth;
    /** Anchor points of the current frame in world units, written by tryAnimation/loadAnchors. */
    static int[] offsets = new int[16];
    static int[] scratchBox = new int[4];
    /** World rectangle (l, t, r, b) the camera and the units stay in. */
    static int[] limits = {0, 0, 204800, 122880};
    /** The camera's view in world units, refreshed by each stage update. */
    static int[] cameraBounds = new int[4];

    // ---- drawing / camera / timing ----
    static boolean overlayMode;
    static boolean paused;
    /** Updates left of a timed slow-down; Game calls resume() when it reaches 0. */
    static int pauseTimer;
    /** Period of one logic step of a unit (ms), also the cinematic step. */
    static final int TICK_MS = 62;
    private static int timeScale = 100;
    static boolean scaled;
    static int pointerX = 800;
    static int pointerY = 480;
    static boolean enabled = true;
    static int freezeTicks;
    static int bossTimer;
    static int cooldown;
    static boolean dirty;
    static int lives;
    static int viewHeight;
    static Image extraImage;
    static Image cursorImage;
    static Image[] images;
    static Image[][] animImages;
    static Image[][] altBodyFrames;
    /** Floating damage numbers: value, x, y (world), frames left. */
    private static int[][] texts = new int[8][4];

    // ---- per unit ----
    int posX;
    int posY;
    int posZ;
    int velX;
    int velY;
    int speed;
    int bombs;
    /** The state before the last setState. */
    int facing;
    int altitude;
    /** Screen point of the unit's top centre (the speech bubble hangs from it). */
    int anchorX;
    int anchorY;
    int weight;
    int pinned;
    /** Milliseconds toward the next logic step. */
    int timer;
    int phase;
    int subPhase;
    int nextState;
    int threshold;
    int score;
    int mode;
    int state;
    /** Unit type: the record kind. */
    int unitType;
    /** Draw order: higher is drawn later; 200 and above go over the HUD buttons. */
    int layer = 100;
    /** Id from the record ([1]), used by findUnitById and the cinematics. */
    int level;
    int health;
    int unitFlags;
    int[] counters = new int[40];
    /**
     * The record's values (stats[i] = values[i]): [4] sheet, [6] animation, [9] layer, [11] scale %
     * (of a menu entry, kind 1: its entry id).
     */
    short[] stats = new short[24];
    /** Per state: {animation, loops}. */
    short[][] stateAnimations;
    int[] hitBox = new int[4];
    int[] attackBox = new int[4];
    int[] rangeBox = new int[4];
    int[] hurtBox = new int[4];
    int[] bounds = new int[4];
    boolean armed;
    boolean hidden;
    boolean guarding;
    Unit target;
    Unit aimTarget;
    Unit target3;
    Unit leader;
    Unit child;
    Unit buildTarget;
    Unit ally;
    Unit overlay;
    SpriteData waypoint;
    Entity effect;
    DialogBox body;
    Cinematic behavior;
    private int group;
    private int maxHealth;
    private int lastHit = -1;
    private boolean hitDone;
    private boolean hasDest;
    private int destX;
    private int destY;

    // ==== registry ====

    private static Unit[] listOf(int group) {
        return group == 1 ? menuUnits : group == 2 ? scriptSprites : allUnits;
    }

    private static int countOf(int group) {
        return group == 1 ? menuUnitCount : group == 2 ? scriptCount : unitCount;
    }

    private static void setList(int group, Unit[] list, int n) {
        if (group == 1) {
            menuUnits = list;
            menuUnitCount = n;
        } else if (group == 2) {
            scriptSprites = list;
            scriptCount = n;
        } else {
            allUnits = list;
            unitCount = n;
        }
    }

    /** Adds u to group 0, 1 or 2 (anything else is 0). */
    static void addSprite(Unit u, int group) {
        if (group < 0 || group > 2) {
            group = 0;
        }
        Unit[] list = listOf(group);
        int n = countOf(group);
        if (n == list.length) {
            Unit[] grown = new Unit[n * 2];
            System.arraycopy(list, 0, grown, 0, n);
            list = grown;
        }
        list[n] = u;
        u.group = group;
        u.unitFlags &= ~RELEASED;
        setList(group, list, n + 1);
    }

    /** Drops the released units of a group, keeping the order of the others. */
    private static void compact(int group) {
        Unit[] list = listOf(group);
        int n = countOf(group);
        int k = 0;
        for (int i = 0; i < n; i++) {
            if (list[i] != null && (list[i].unitFlags & RELEASED) == 0) {
                list[k++] = list[i];
            }
        }
        for (int i = k; i < n; i++) {
            list[i] = null;
        }
        setList(group, list, k);
    }

    /** Builds the unit of a /6 record; kinds 6 and 28 are the player. */
    static Unit createUnitOfKind(int kind, int group, short[] values) {
        if (kind == 6 || kind == 28) {
            return PlayerCharacter.createInSlot(kind, group, values);
        }
        Unit u = new Unit();
        u.setup(kind, values);
        addSprite(u, group);
        return u;
    }

    /**
     * A unit made by code (effects, markers, crowds): at x, y (1/256 px), of the given kind, with
     * mode sub, playing anim (when >= 0), drawn at layer and scale percent (-1: full size). It
     * joins group 0.
     */
    static Unit createActor(int x, int y, int kind, int sub, int anim, int layer, int scale) {
        Unit u = new Unit();
        u.unitType = kind;
        u.mode = sub;
        u.posX = x;
        u.posY = y;
        u.layer = layer;
        u.stats[5] = (short) sub;
        u.stats[6] = (short) anim;
        u.stats[9] = (short) layer;
        u.stats[11] = (short) scale;
        int sheet = kind == 39 || kind == 42 ? 37 : kind == 19 ? 7 : kind == 5 || kind == 12 || kind == 21 || kind == 22 || kind == 27 ? 14 : -1;
        if (sheet >= 0 && Game.spriteSheets != null) {
            u.anims = Game.spriteSheets[sheet];
        }
        if (anim >= 0 && u.anims != null) {
            u.setAnimation(anim, kind == 27 ? 1 : -1);
        }
        addSprite(u, 0);
        return u;
    }

    /** Releases every unit of a group and empties it. */
    static void clearAll(int group) {
        Unit[] list = listOf(group);
        int n = countOf(group);
        for (int i = 0; i < n; i++) {
            if (list[i] != null) {
                list[i].release();
            }
            list[i] = null;
        }
        setList(group, list, 0);
        if (collisionTarget != null && collisionTarget.group == group) {
            collisionTarget = null;
        }
    }

    /**
     * Runs one UPDATE of every unit of the group; the stage group also checks the stage's end. (The
     * name is the one most callers use for this pass.)
     */
    static void updateAll(int group) {
        if (group == 0) {
            cameraBounds[0] = Game.shownCameraX;
            cameraBounds[1] = Game.shownCameraY;
            cameraBounds[2] = Game.shownCameraX + 204800;
            cameraBounds[3] = Game.shownCameraY + 122880;
        }
        for (int i = 0; i < countOf(group); i++) {
            Unit u = listOf(group)[i];
            if (u != null && (u.unitFlags & RELEASED) == 0) {
                u.runFrame();
            }
        }
        compact(group);
        if (group == 0) {
            updateStage();
        }
    }

    /**
     * DRAWS the units of a group in depth order (the stage group leaves layer 200+ to paintOverlay).
     * (The name is the one most callers use for this pass.) The menu entry under the cursor
     * (collisionTarget) is drawn with the others; some menus draw it again on top of their
     * highlights.
     */
    static void paintAll(int group) {
        if (Game.screenGraphics != null) {
            graphics = Game.screenGraphics;
        }
        sort(listOf(group), countOf(group));
        Unit[] list = listOf(group);
        for (int i = 0; i < countOf(group); i++) {
            Unit u = list[i];
            if (u != null && (u.unitFlags & RELEASED) == 0 && u.unitType != 30 && u.unitType != 31
                    && (group != 0 || u.layer < 200)) {
                u.paint();
            }
        }
    }

    /** Sorts the stage group by layer, then by ground depth. */
    static void sortByDepth() {
        sort(allUnits, unitCount);
    }

    private static void sort(Unit[] list, int n) {
        for (int i = 1; i < n; i++) {
            Unit u = list[i];
            if (u == null) {
                continue;
            }
            int j = i - 1;
            while (j >= 0 && list[j] != null && (list[j].layer > u.layer
                    || list[j].layer == u.layer && list[j].posY - list[j].posZ > u.posY - u.posZ)) {
                list[j + 1] = list[j];
                j--;
            }
            list[j + 1] = u;
        }
    }

    /** Closes the gaps the released menu units left. */
    static void compactExtra() {
        compact(1);
    }

    /** Empties all three groups and resets the stage. */
    static void clearAllPools() {
        clearAll(1);
        clearAll(2);
        resetWorld();
    }

    /** Empties the stage group and resets what the stage kept (references, limits, time scale). */
    static void resetWorld() {
        clearAll(0);
        stageBoss = focus = bossInstance = current = controlledUnit = activeEnemy = stageMarker = null;
        cameraTarget = null;
        activeEnemyCount = queuedEnemyCount = spawningEnemyCount = 0;
        stageHasEnemies = false;
        fullEnergyAtStart = false;
        clearTicks = 0;
        pauseTimer = 0;
        timeScale = 100;
        for (int i = 0; i < texts.length; i++) {
            texts[i][3] = 0;
        }
        clearView();
    }

    /** Recomputes the boxes of the stage units (after the start-of-stage passes). */
    static void refreshAll() {
        for (int i = 0; i < unitCount; i++) {
            if (allUnits[i] != null) {
                allUnits[i].updateBox(100);
            }
        }
    }

    /** Back to the default limits (one screen) once the tile layers are gone. */
    static void clearView() {
        limits[0] = limits[1] = 0;
        limits[2] = 204800;
        limits[3] = 122880;
    }

    /** The live stage unit with this id, or null. */
    static Unit findUnitById(int id) {
        return findUnit(0, id);
    }

    /** The live unit of the group with this id, or null. */
    static Unit findUnit(int group, int id) {
        Unit[] list = listOf(group);
        for (int i = 0; i < countOf(group); i++) {
            if (list[i] != null && list[i].level == id && (list[i].unitFlags & RELEASED) == 0) {
                return list[i];
            }
        }
        return null;
    }

    /** The nearest unit that self can fight (hostile: the other side), or null. */
    static Unit findTarget(Unit self, boolean hostile) {
        return findTarget(self, -1, hostile);
    }

    /**
     * As above, only among units toward angle (0 right, 64 down, 128 left, 192 up; -1 any
     * direction).
     */
    static Unit findTarget(Unit self, int angle, boolean hostile) {
        Unit best = null;
        int bestD = Integer.MAX_VALUE;
        for (int i = 0; i < unitCount; i++) {
            Unit u = allUnits[i];
            if (u == null || u == self || !u.canBeTargeted() || hostile && !u.isFoeOf(self)) {
                continue;
            }
            int dx = u.posX - self.posX;
            int dy = (u.posY - u.posZ) - (self.posY - self.posZ);
            if (angle >= 0) {
                int q = ((angle + 32) & 255) >> 6;
                if (q == 0 && dx <= 0 || q == 1 && dy <= 0 || q == 2 && dx >= 0 || q == 3 && dy >= 0) {
                    continue;
                }
            }
            int d = approxDistanceBetween(0, 0, dx, dy);
            if (d < bestD) {
                bestD = d;
                best = u;
            }
        }
        return best;
    }

    /** The nearest fightable unit other than self's current aimTarget, or null. */
    static Unit findNearestSkippingPartner(Unit self) {
        Unit best = null;
        int bestD = Integer.MAX_VALUE;
        for (int i = 0; i < unitCount; i++) {
            Unit u = allUnits[i];
            if (u != null && u != self && u != self.aimTarget && u.canBeTargeted() && u.isFoeOf(self)) {
                int d = approxDistanceBetween(self.posX, self.posY, u.posX, u.posY);
                if (d < bestD) {
                    bestD = d;
                    best = u;
                }
            }
        }
        return best;
    }

    /**
     * The action code of the first zone the box overlaps (the zone's record [5]; plain walls are 0)
     * and focus on that zone; 0 when the box touches no interactive zone.
     */
    static int zoneCodeAt(int[] box, Unit self) {
        return findOverlap(box, self, -1);
    }

    /** As zoneCodeAt, only zones of the given action code (-1 any). */
    static int findOverlap(int[] box, Unit self, int type) {
        for (int i = 0; i < unitCount; i++) {
            Unit z = allUnits[i];
            if (z != null && z != self && z.isZone() && (z.unitFlags & RELEASED) == 0 && z.stats[5] > 0
                    && (type < 0 || z.stats[5] == type) && intersects(box, z.bounds)) {
                focus = z;
                return z.stats[5];
            }
        }
        return 0;
    }

    /** 0 when box misses u; else u's action code when u is a zone, 1 otherwise. */
    static int overlapType(int[] box, Unit u) {
        if (u == null) {
            return 0;
        }
        if (!u.isZone()) {
            u.updateBox(100);
        }
        if (!intersects(box, u.bounds)) {
            return 0;
        }
        return u.isZone() ? u.stats[5] : 1;
    }

    /** Id of the zone under the box, -1 when none. */
    static int zoneIdAt(int[] box, Unit self) {
        for (int i = 0; i < unitCount; i++) {
            Unit z = allUnits[i];
            if (z != null && z != self && z.isZone() && intersects(box, z.bounds)) {
                return z.level;
            }
        }
        return -1;
    }

    /** How far u may go by dy (1/256 px) from its ground point before a zone or the limits stop it. */
    static int probeGround(Unit u, int dy) {
        u.moveTowards(0, dy, u.stats[11], true);
        return hitDy;
    }

    /**
     * The "Add Enemy" cheat: count fighters made like the stage's first kind-10 unit, 400 px in
     * front of the player (moved by x, y px), with health hp. Nothing without such a unit.
     */
    static void spawnEnemies(int kind, int x, int y, int a, int b, int c, int d, int loops, int count, int hp) {
        Unit model = null;
        for (int i = 0; i < unitCount && model == null; i++) {
            if (allUnits[i] != null && allUnits[i].unitType == 10) {
                model = allUnits[i];
            }
        }
        if (model == null || player == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            short[] v = new short[model.stats.length];
            System.arraycopy(model.stats, 0, v, 0, v.length);
            v[2] = (short) ((player.posX >> 8) + (player.isFlipped() ? -400 : 400) + x + i * 40);
            v[3] = (short) (((player.posY - player.posZ) >> 8) + y);
            v[8] = (short) hp;
            createUnitOfKind(10, 0, v);
        }
    }

    /** Sends the stage's boss in: the first waiting kind-20 unit starts to fight. */
    static void sendInBoss() {
        for (int i = 0; i < unitCount; i++) {
            Unit u = allUnits[i];
            if (u != null && u.unitType == 20 && u.health > 0) {
                controlledUnit = stageBoss = u;
                u.hidden = false;
                u.setState(WALK);
                return;
            }
        }
    }

    /** True when the player record asked for a time limit ([12] > 0). */
    static boolean startsWithFullEnergy() {
        return fullEnergyAtStart;
    }

    static boolean flagSet(int value, int mask) {
        return (value & mask) != 0;
    }

    /** Bit number bit of value is set. */
    static boolean bitSet(int value, int bit) {
        return (value >> bit & 1) != 0;
    }

    /**
     * Counts the fighting units; once a stage's last one is gone and the player lives, it is won.
     * Starts the cinematic of a trigger zone the player walks into.
     */
    private static void updateStage() {
        int alive = 0;
        for (int i = 0; i < unitCount; i++) {
            Unit u = allUnits[i];
            if (u != null && u.isFighter() && u.health > 0) {
                alive++;
            }
            // a zone with a cinematic id ([10] > 0) starts it the first time the player stands in it;
            // that moment is the checkpoint that mission failed's "continue" goes back to
            if (u != null && u.isZone() && u.stats[10] > 0 && u.counters[5] == 0 && player != null
                    && isInsideRect(player.posX, player.posY - player.posZ, u.bounds)) {
                u.counters[5] = 1;
                GameSaveData.captureWorldState();
                Game.playCinematic(u.stats[10]);
            }
        }
        activeEnemyCount = alive;
        if (stageBoss != null && (stageBoss.unitFlags & RELEASED) != 0) {
            stageBoss = null;
        }
        if (stageHasEnemies && alive == 0 && player != null && player.health > 0) {
            // about two seconds, so the last death plays out before the results
            if (++clearTicks == 40) {
                Game.stageWon = true;
            }
        } else {
            clearTicks = 0;
        }
    }

    // ==== geometry ====

    static boolean intersects(int[] a, int[] b) {
        return a != null && b != null && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static boolean isInsideRect(int x, int y, int[] r) {
        return x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
    }

    /** Distance in pixels between two points given in 1/256 px (octagonal estimate). */
    static int approxDistanceBetween(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        return (dx + dy - (Math.min(dx, dy) >> 1)) >> 8;
    }

    static int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    static int distance(int x1, int y1, int x2, int y2) {
        return distance(x2 - x1, y2 - y1);
    }

    /** True when box [l, t, r, b] lies wholly inside rect [l, t, r, b]. */
    static boolean contains(int[] box, int[] rect) {
        return box[0] >= rect[0] && box[1] >= rect[1] && box[2] <= rect[2] && box[3] <= rect[3];
    }

    /** v scaled by u's depth scale (stats[11] percent; 0, -1 and 100 leave it; a menu entry's is its id). */
    static int scaleForPerspective(Unit u, int v) {
        int s = u.unitType == 1 ? 100 : u.stats[11];
        return s > 0 && s != 100 ? v * s / 100 : v;
    }

    static int clamp(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }

    /** Moves u by its velocity as far as the zones and the limits allow. */
    static void moveSprite(boolean attacking, Unit u) {
        u.moveTowards(u.velX, u.velY, u.stats[11], true);
        u.posX += hitDx;
        u.posY += hitDy;
    }

    // ==== frame / camera / HUD ====

    /** The stage's tile layers are the backdrop; without any the view is cleared. */
    static void paintBackground() {
        Graphics g = Game.screenGraphics != null ? Game.screenGraphics : graphics;
        for (int i = 0; i < mapBounds.length; i++) {
            if (mapBounds[i][5] > 0) {
                paintLayers(g);
                return;
            }
        }
        if (g != null) {
            g.setColor(0);
            g.fillRect(0, 0, 800, 480);
        }
    }

    /** Draws the stage units of layer 200 and above (effects, gauges) over the HUD buttons. */
    static void paintOverlay() {
        for (int i = 0; i < unitCount; i++) {
            Unit u = allUnits[i];
            if (u != null && (u.unitFlags & RELEASED) == 0 && u.layer >= 200) {
                u.paint();
            }
        }
    }

    /** The player's health bar, and the boss's while it fights. */
    static void paintHud() {
        Graphics g = Game.screenGraphics != null ? Game.screenGraphics : graphics;
        if (g == null) {
            return;
        }
        if (player != null) {
            if (PlayerCharacter.maxPlayerHealth > 0) {
                // the maximum follows the shop's health tier bought during play as well
                ((Unit) player).maxHealth = PlayerCharacter.maxPlayerHealth;
            }
            drawBar(g, 20, 16, player);
        }
        if (stageBoss != null && stageBoss.health > 0 && stageBoss.state != IDLE) {
            drawBar(g, 560, 16, stageBoss);
        }
    }

    private static void drawBar(Graphics g, int x, int y, Unit u) {
        if (u.health > u.maxHealth) {
            u.maxHealth = u.health;
        }
        int w = u.maxHealth > 0 ? 216 * Math.max(u.health, 0) / u.maxHealth : 0;
        g.setColor(0x202020);
        g.fillRect(x, y, 220, 14);
        g.setColor(u == player ? 0xe02020 : 0xe0a020);
        g.fillRect(x + 2, y + 2, w, 10);
    }

    /** The floating damage numbers. */
    static void paintTexts() {
        Graphics g = Game.screenGraphics != null ? Game.screenGraphics : graphics;
        if (g == null) {
            return;
        }
        g.setColor(0xffffff);
        for (int i = 0; i < texts.length; i++) {
            int[] t = texts[i];
            if (t[3] > 0) {
                g.drawString(String.valueOf(t[0]), (t[1] - Game.shownCameraX) >> 8, ((t[2] - Game.shownCameraY) >> 8) - 20 + t[3],
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    /** Ages the floating texts once per drawn frame. */
    static void endFrame() {
        for (int i = 0; i < texts.length; i++) {
            if (texts[i][3] > 0) {
                texts[i][3]--;
            }
        }
    }

    private static void addText(int value, int x, int y) {
        for (int i = 0; i < texts.length; i++) {
            if (texts[i][3] == 0) {
                texts[i][0] = value;
                texts[i][1] = x;
                texts[i][2] = y;
                texts[i][3] = 20;
                return;
            }
        }
    }

    /** End of a timed slow-down (pauseTimer ran out). */
    static void resume() {
        resetScale();
    }

    /** Keeps the camera a cinematic moves inside the limits. */
    static void updateScriptedCamera() {
        Game.shownCameraX = clamp(Game.shownCameraX, limits[0], Math.max(limits[0], limits[2] - 204800));
        Game.shownCameraY = clamp(Game.shownCameraY, limits[1], Math.max(limits[1], limits[3] - 122880));
    }

    /** Grows the limits to the stage's tile layers (the largest one), keeping their left/top. */
    static void clampCameraBounds() {
        int w = 0;
        int h = 0;
        for (int i = 0; i < mapBounds.length; i++) {
            w = Math.max(w, mapBounds[i][5]);
            h = Math.max(h, mapBounds[i][6]);
        }
        limits[2] = Math.max(w, 800) << 8;
        limits[3] = Math.max(h, 480) << 8;
    }

    /** Zoomed view on (grab scenes at another depth); the view stays 800 by 480. */
    static void beginCapture() {
        scaled = true;
        pointerX = 800;
        pointerY = 480;
    }

    static void endCapture() {
        scaled = false;
    }

    /** Time scale in percent for animations and cinematics (10 = slow motion). */
    static void setScale(int percent) {
        timeScale = percent;
    }

    static int getScale() {
        return timeScale;
    }

    static void resetScale() {
        timeScale = 100;
    }

    /** Slow motion at percent for the next ticks updates. */
    static void setScaleOwner(int percent, int ticks) {
        timeScale = percent;
        pauseTimer = ticks;
    }

    /** True while a special's slow motion runs (setScaleOwner); the player ignores hits meanwhile. */
    static boolean isSlowMotion() {
        return pauseTimer > 0;
    }

    /** Each frame of animation anim, scaled to size pixels high. */
    static Image[] createScaledFrames(TileMap sheet, int anim, int size) {
        if (sheet == null) {
            return null;
        }
        int n = sheet.frameCount(anim);
        Image[] out = new Image[Math.max(n, 0)];
        for (int i = 0; i < out.length; i++) {
            out[i] = createScaledImage(sheet, sheet.frameId(anim, i), size);
        }
        return out;
    }

    /** Frame f of the sheet as an image size pixels high (nearest pixel), or null. */
    static Image createScaledImage(TileMap sheet, int f, int size) {
        if (sheet == null || size <= 0) {
            return null;
        }
        int w = sheet.frameWidth(f);
        int h = sheet.frameHeight(f);
        if (w <= 0 || h <= 0) {
            return null;
        }
        int[] src = sheet.decodeFrame(f, 0, null, 2, 0);
        if (src == null || src.length < w * h) {
            return null;
        }
        int nw = Math.max(1, w * size / h);
        int[] dst = new int[nw * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < nw; x++) {
                dst[y * nw + x] = src[(y * h / size) * w + x * w / nw];
            }
        }
        return Image.createRGBImage(dst, nw, size, true);
    }

    /** The frames of the sheet's animation 0 at size pixels high. */
    static Image[] createSmallFrames(TileMap sheet, int size) {
        return createScaledFrames(sheet, 0, size);
    }

    /** Gives the stage's tile set to the tile units (kinds 8000+) that have no sheet. */
    static void bindSheet(TileMap sheet) {
        for (int i = 0; i < unitCount; i++) {
            Unit u = allUnits[i];
            if (u != null && u.unitType >= 8000 && u.anims == null) {
                u.anims = sheet;
            }
        }
    }

    static void drawAttached(DialogBox bubble) {
        if (bubble != null) {
            bubble.paint();
        }
    }

    // ==== lifecycle ====

    /** Takes a /6 record: [0] kind, [1] id, [2] x, [3] y (px), [4] sheet; see unit-records.md. */
    void setup(int kind, short[] values) {
        unitType = kind;
        stats = new short[Math.max(24, values.length)];
        System.arraycopy(values, 0, stats, 0, values.length);
        if (values.length < 12) {
            stats[11] = 100;
        }
        level = values.length > 1 ? values[1] : 0;
        posX = values.length > 2 ? values[2] << 8 : 0;
        posY = values.length > 3 ? values[3] << 8 : 0;
        int sheet = values.length > 4 ? values[4] : -1;
        if (sheet >= 0 && sheet < 64 && Game.spriteSheets != null) {
            anims = Game.spriteSheets[sheet];
        }
        mode = stats[5];
        if (values.length > 9) {
            layer = stats[9];
        }
        health = maxHealth = stats[8] > 0 ? stats[8] : 100;
        if ((kind == 6 || kind == 28) && PlayerCharacter.maxPlayerHealth > 0) {
            // the player's: the difficulty's and the shop's health tier (Game.loadLevelSprites)
            health = maxHealth = PlayerCharacter.maxPlayerHealth;
        }
        int base = values.length > 6 ? stats[6] : -1;
        if (base >= 0) {
            // the player's per-state table is PlayerCharacter's own
            if (kind != 6 && kind != 28) {
                stateAnimations = new short[][] {{(short) base, -1}, {(short) (base + 1), -1}, {(short) (base + 2), 1},
                        {(short) (base + 3), 1}, {(short) (base + 4), 1}};
            }
            if (anims != null) {
                super.setAnimation(base, -1);
            }
        }
        speed = (stats[17] > 0 ? stats[17] : 4) << 8;
        if (kind == 6 || kind == 28) {
            fullEnergyAtStart = stats[12] > 0;
        } else if (isFighter()) {
            stageHasEnemies = true;
            if (kind == 20) {
                stageBoss = this;
            }
        }
        updateBox(100);
    }

    /** Takes the unit out: its group drops it at the end of the next update. */
    void release() {
        unitFlags |= RELEASED;
        hasDest = false;
        if (overlay != null && overlay != this) {
            overlay.release();
            overlay = null;
        }
        if (focus == this) {
            focus = null;
        }
        if (bossInstance == this) {
            bossInstance = null;
        }
        if (current == this) {
            current = null;
        }
    }

    /** Drops the unit's marker (overlay). */
    void releaseOverlay() {
        if (overlay != null && overlay != this) {
            overlay.release();
            overlay = null;
        }
    }

    /** Puts a released or new unit (back) in its group, shown. */
    void activate() {
        if (findIn(group) < 0) {
            addSprite(this, group);
        }
        unitFlags &= ~RELEASED;
        hidden = false;
    }

    private int findIn(int group) {
        Unit[] list = listOf(group);
        for (int i = 0; i < countOf(group); i++) {
            if (list[i] == this) {
                return i;
            }
        }
        return -1;
    }

    /** Hidden units are neither drawn nor moved by their AI. */
    void deactivate() {
        hidden = true;
        clearVelocity();
    }

    /** Finishes a dying unit at once. */
    void die() {
        startDying(false);
        release();
    }

    /** The end of the player's special: every highlighted unit (markTargeted) dies. */
    void killHighlighted(boolean byPlayer) {
        for (int i = 0; i < unitCount; i++) {
            Unit u = allUnits[i];
            if (u != null && u != this && u.isHighlighted() && u.health > 0) {
                u.startDying(byPlayer);
            }
        }
    }

    /**
     * Starts the death: the fight ends, the death animation plays, then the unit goes. A defeat by
     * the player counts for the results (GameSaveData.defeatCount).
     */
    private void startDying(boolean byPlayer) {
        if (state != DYING) {
            if (byPlayer) {
                GameSaveData.defeatCount++;
            }
            setState(DYING);
        }
        health = 0;
        clearVelocity();
    }

    /**
     * One update: the animation and the unit's own cinematic, then (not for the player, which has
     * its own) one logic step per TICK_MS: effects end, fighting kinds fight, units with a
     * destination walk to it.
     */
    void runFrame() {
        int dt = Game.frameDelta * timeScale / 100;
        if (anims != null && kind >= 0) {
            advanceBy(dt);
        }
        if (behavior != null) {
            behavior.update(dt);
            if (behavior != null && behavior.isEnded()) {
                behavior = null;
            }
        }
        if (unitType == 1 && group == 1) {
            showEntry();
        }
        if (this instanceof PlayerCharacter || hidden) {
            return;
        }
        timer += dt;
        if (timer > TICK_MS * 4) {
            timer = TICK_MS * 4;
        }
        while (timer >= TICK_MS && (unitFlags & RELEASED) == 0) {
            timer -= TICK_MS;
            counters[1]++;
            think();
        }
    }

    /**
     * A menu entry (kind 1; [11] its id in Game's entry list): the one under Game.cursor is
     * collisionTarget, which the menus draw on top, and plays animation [6] + 1; a disabled entry
     * plays [6] + 2, any other [6]. Until one is under the cursor, the first entry stands in.
     */
    private void showEntry() {
        boolean atCursor = Game.isAtCursor(stats[11]);
        if (atCursor || collisionTarget == null) {
            collisionTarget = this;
        }
        setAnimation(stats[6] + (atCursor ? 1 : Game.isEntryDisabled(stats[11]) ? 2 : 0), -1);
    }

    private void think() {
        switch (unitType) {
            case 5:
            case 22:
            case 27:
                if (finished || counters[1] > (counters[2] > 0 ? counters[2] : 24)) {
                    release();
                }
                break;
            case 10:
            case 20:
                fight();
                break;
            default:
                break;
        }
        if (hasDest) {
            int dx = destX - posX;
            int dy = destY - (posY - posZ);
            if (Math.abs(dx) <= speed && Math.abs(dy) <= speed) {
                hasDest = false;
                clearVelocity();
            } else {
                setVelocity(clamp(dx, -speed, speed), clamp(dy, -speed, speed));
                moveSprite(false, this);
                if (hitDx == 0 && hitDy == 0) {
                    hasDest = false;
                }
                clearVelocity();
            }
        }
    }

    /** The fighting kinds: wait, walk to the player, strike, take hits, die. */
    private void fight() {
        if (state == DYING) {
            if (finished || anims == null || counters[1] > 24) {
                release();
            }
            return;
        }
        PlayerCharacter p = player;
        takeHits(p);
        if (state == DYING) {
            return;
        }
        if (p == null || p.health <= 0 || (p.unitFlags & RELEASED) != 0) {
            if (state == WALK) {
                setState(IDLE);
            }
            return;
        }
        aimTarget = p;
        int dx = p.posX - posX;
        int dy = (p.posY - p.posZ) - (posY - posZ);
        int reach = (stats[16] > 0 ? stats[16] : 60) << 8;
        if (counters[0] > 0) {
            counters[0]--;
        }
        switch (state) {
            case IDLE:
                if (Math.abs(dx) < 600 << 8 && Math.abs(dy) < 300 << 8 && (unitType != 20 || stageBoss == this)) {
                    setState(WALK);
                }
                break;
            case WALK:
                faceX(p.posX);
                if (Math.abs(dx) <= reach && Math.abs(dy) <= 12 << 8) {
                    if (counters[0] == 0) {
                        hitDone = false;
                        setState(ATTACK);
                    }
                } else {
                    int vx = dx > reach ? speed : dx < -reach ? -speed : 0;
                    int vy = dy > 4 << 8 ? speed >> 1 : dy < -(4 << 8) ? -(speed >> 1) : 0;
                    setVelocity(scaleForPerspective(this, vx), scaleForPerspective(this, vy));
                    moveSprite(false, this);
                    clearVelocity();
                }
                break;
            case ATTACK:
                if (!hitDone && isHitFrame()) {
                    hitDone = true;
                    updateBox(100);
                    p.updateBox(100);
                    if (intersects(attackBox, p.hitBox) && Math.abs(dy) <= 16 << 8) {
                        p.applyDamage(getPower(), this);
                    }
                }
                if (finished && hitDone || counters[1] > 12) {
                    counters[0] = stats[18] > 0 ? stats[18] : 12;
                    setState(WALK);
                }
                break;
            case HURT:
                if (velX != 0) {
                    moveSprite(false, this);
                    velX = velX * 2 / 3;
                    velY = 0;
                }
                if (finished || counters[1] > 6) {
                    clearVelocity();
                    setState(WALK);
                }
                break;
            default:
                // a state the player or a cinematic put the unit in (held, thrown, scripted)
                if (counters[1] > 60) {
                    setState(WALK);
                }
                break;
        }
    }

    /** A hit frame: its frame has an anchor of type 2; an animation without any hits at tick 4. */
    private boolean isHitFrame() {
        if (anims == null || kind < 0) {
            return counters[1] >= 4;
        }
        if (anims.anchorCount(currentFrame(), 2) > 0) {
            return true;
        }
        for (int i = anims.frameCount(kind) - 1; i >= 0; i--) {
            if (anims.anchorCount(anims.frameId(kind, i), 2) > 0) {
                return false;
            }
        }
        return counters[1] >= 4;
    }

    /** Damage from the player: once per hit frame of its animation that reaches this unit. */
    private void takeHits(PlayerCharacter p) {
        if (p == null || p.anims == null || p.kind < 0 || p.anims.anchorCount(p.currentFrame(), 2) <= 0) {
            lastHit = -1;
            return;
        }
        int stamp = p.kind << 8 | p.animStep;
        if (stamp == lastHit) {
            return;
        }
        p.updateBox(100);
        updateBox(100);
        if (intersects(p.attackBox, hitBox) && Math.abs((p.posY - p.posZ) - (posY - posZ)) <= 16 << 8) {
            lastHit = stamp;
            applyDamage(p.getPower(), p);
        }
    }

    /** Takes damage from attacker: a hit reaction, or death at 0 health. */
    void applyDamage(int amount, Unit attacker) {
        if (health <= 0) {
            return;
        }
        health -= amount;
        addText(amount, posX, bounds[1]);
        if (attacker == player) {
            // one more of the player's hits in a row (Game.resetCombo breaks the row)
            GameSaveData.hitStreak++;
        }
        Unit spark = createActor((hitBox[0] + hitBox[2]) >> 1, (hitBox[1] + hitBox[3]) >> 1, 27, -1, 14, layer + 1, stats[11]);
        spark.unitFlags = spark.unitFlags & ~3 | unitFlags & 3;
        if (attacker != null) {
            faceX(attacker.posX);
        }
        if (health <= 0) {
            startDying(attacker == player);
        } else {
            setState(HURT);
            velX = isFlipped() ? 1536 : -1536;
        }
    }

    /** Enters state s: the state's animation (stateAnimations) plays and its tick count restarts. */
    void setState(int s) {
        facing = state;
        state = s;
        phase = 0;
        counters[1] = 0;
        if (stateAnimations != null && s >= 0 && s < stateAnimations.length && stateAnimations[s] != null && anims != null) {
            setAnimation(stateAnimations[s][0], stateAnimations[s][1]);
        }
    }

    /** Back to standing: idle state, no velocity, no held unit. */
    void endAction() {
        clearVelocity();
        child = null;
        setState(IDLE);
    }

    /** Frozen in place: no velocity, back on the ground. */
    void settle() {
        clearVelocity();
        posY -= posZ;
        posZ = 0;
    }

    /** Draws the unit at its place on screen, with its attached animation and speech bubble. */
    void paint() {
        if (hidden) {
            return;
        }
        prepareFrame();
        if (effect != null) {
            effect.setPosition(x, y);
            effect.drawCurrentFrame();
        }
        drawCurrentFrame();
        if (body != null) {
            body.paint();
        }
    }

    /** Screen position (x, y), flips and scale of the current frame, and the bubble anchor. */
    void prepareFrame() {
        x = toScreenX(posX, true);
        y = toScreenY(posY, true);
        transformFlags = unitFlags & 3;
        variant = scaleForPerspective(this, 100);
        anchorX = x;
        anchorY = toScreenY(bounds[1], true);
    }

    /** Draws with g the unit's animation advanced by mode (the menu cursor's highlight variants). */
    void render(Graphics g, int mode, Object arg) {
        if (anims == null || kind < 0) {
            return;
        }
        prepareFrame();
        anims.drawFrame(g, kind + mode, mode == 0 ? animStep : 0, x, y, unitFlags & 3);
    }

    // ==== animation ====

    /** Plays anim; restart starts it over even when it is already playing. */
    void startAnimation(int anim, int loops, boolean restart) {
        if (restart) {
            kind = noAnimation;
        }
        setAnimation(anim, loops);
    }

    /**
     * True on the first tick of a frame with an anchor of type i; the anchors are then in offsets
     * (world units from the unit's position, flipped and scaled as drawn).
     */
    boolean tryAnimation(int i) {
        return animTimer < TICK_MS && loadAnchors(i);
    }

    /** As tryAnimation; with force also later in the frame. */
    boolean attemptAnimation(int i, boolean force) {
        return force ? loadAnchors(i) : tryAnimation(i);
    }

    /** The anchors of type i of the current frame into offsets; false when it has none. */
    boolean loadAnchors(int i) {
        if (anims == null || kind < 0 || anims.getAnchor(currentFrame(), i, offsets) == null) {
            return false;
        }
        adjustOffsets(Math.min(anims.anchorCount(currentFrame(), i), offsets.length / 2));
        return true;
    }

    /** Anchor i of the state's animation list (stateAnimations[state][i] frame 0) into offsets. */
    boolean tryAnimationIndex(int i, int loops) {
        if (anims == null || stateAnimations == null || state >= stateAnimations.length || i >= stateAnimations[state].length) {
            return false;
        }
        return anims.getAnchor(anims.frameId(stateAnimations[state][i], 0), 0, offsets) != null;
    }

    /** Turns the first n anchor points in offsets (frame pixels) into world offsets. */
    void adjustOffsets(int n) {
        for (int k = 0; k < n * 2 && k + 1 < offsets.length; k += 2) {
            int ox = scaleForPerspective(this, offsets[k] << 8);
            offsets[k] = isFlipped() ? -ox : ox;
            offsets[k + 1] = scaleForPerspective(this, offsets[k + 1] << 8);
        }
    }

    // ==== movement and facing ====

    boolean isFlipped() {
        return (unitFlags & 1) != 0;
    }

    /** Faces left. */
    void enableFlip() {
        unitFlags |= 1;
    }

    /** Faces right. */
    void disableFlip() {
        unitFlags &= ~1;
    }

    void setFlipped(boolean f) {
        if (f) {
            unitFlags |= 1;
        } else {
            unitFlags &= ~1;
        }
    }

    void turnAround() {
        unitFlags ^= 1;
    }

    void faceTarget(Unit u) {
        if (u != null) {
            faceX(u.posX);
        }
    }

    void faceX(int x) {
        if (x != posX) {
            setFlipped(x < posX);
        }
    }

    void clearVelocity() {
        velX = 0;
        velY = 0;
    }

    void setVelocity(int vx, int vy) {
        velX = vx;
        velY = vy;
    }

    /** One step by the velocity, stopped by zones and limits. */
    void move() {
        moveSprite(false, this);
    }

    /**
     * Tries to move the ground point by dx, dy: hitDx, hitDy get what the limits and the zones let
     * through (hitDepth the depth scale). Returns 0 when nothing stopped the move, the blocking
     * zone's code (at least 1) otherwise.
     */
    int moveTowards(int dx, int dy, int depth, boolean collide) {
        hitDx = dx;
        hitDy = dy;
        hitDepth = depth;
        if (!collide) {
            return 0;
        }
        int code = 0;
        int gx = posX;
        int gy = posY - posZ;
        if (gx + hitDx < limits[0] || gx + hitDx > limits[2]) {
            hitDx = clamp(gx + hitDx, limits[0], limits[2]) - gx;
            code = 1;
        }
        if (gy + hitDy < limits[1] || gy + hitDy > limits[3]) {
            hitDy = clamp(gy + hitDy, limits[1], limits[3]) - gy;
            code = 1;
        }
        for (int i = 0; i < unitCount; i++) {
            Unit z = allUnits[i];
            if (z == null || z == this || !z.isZone() || z.stats[10] > 0 || (z.unitFlags & RELEASED) != 0) {
                continue;
            }
            if (hitDx != 0 && isInsideRect(gx + hitDx, gy, z.bounds)) {
                hitDx = 0;
                code = Math.max(1, z.stats[5]);
            }
            if (hitDy != 0 && isInsideRect(gx + hitDx, gy + hitDy, z.bounds)) {
                hitDy = 0;
                code = Math.max(1, z.stats[5]);
            }
            if (isInsideRect(gx + hitDx, gy + hitDy, z.bounds)) {
                code = Math.max(1, z.stats[5]);
            }
        }
        return code;
    }

    /** Walks (in later updates) to the ground point x, y. */
    void setDestination(int x, int y) {
        destX = x;
        destY = y;
        hasDest = true;
    }

    /** Walks to x, y at the depth scale depth. */
    void setMoveTarget(int x, int y, int depth) {
        if (depth > 0) {
            stats[11] = (short) depth;
        }
        setDestination(x, y);
    }

    /** Carried by carrier: placed at x, y with height z and drawn just above it. */
    void attach(Unit carrier, int x, int y, int z) {
        target = carrier;
        posX = x;
        posY = y - z;
        posZ = -z;
        layer = carrier.layer + 1;
        clearVelocity();
    }

    /** Put down where it is. */
    void detach() {
        target = null;
        posY -= posZ;
        posZ = 0;
        layer = stats[9] > 0 ? stats[9] : 100;
    }

    /** Thrown from from: velocity vx, vy, rising by arc and falling by gravity per step (kept in counters[3..4]). */
    void launchAt(Unit from, int vx, int vy, int arc, int gravity) {
        detach();
        if (from != null) {
            posX = from.posX;
            posY = from.posY;
        }
        setVelocity(vx, vy);
        counters[3] = arc;
        counters[4] = gravity;
        hitDone = false;
    }

    /** Speed from base pixels per step, scaled by depth when scaled is set (1/256 px). */
    int computeSpeed(int base, boolean scaled) {
        return scaled ? scaleForPerspective(this, base << 8) : base << 8;
    }

    // ==== boxes ====

    /**
     * Recomputes the boxes from the current frame (or the zone's record): bounds/hitBox/hurtBox the
     * frame's box, attackBox the reach (record [16] px) in front, rangeBox the feet, percent wide.
     */
    void updateBox(int percent) {
        if (isZone()) {
            zoneBounds();
            return;
        }
        int l = -16;
        int t = -64;
        int w = 32;
        int h = 64;
        if (anims != null && kind >= 0) {
            int f = currentFrame();
            int fw = anims.frameWidth(f);
            int fh = anims.frameHeight(f);
            if (fw > 0 && fh > 0) {
                w = fw;
                h = fh;
                l = anims.frameLeft(f);
                t = anims.frameTop(f);
            }
        }
        l = scaleForPerspective(this, l << 8);
        t = scaleForPerspective(this, t << 8);
        w = scaleForPerspective(this, w << 8);
        h = scaleForPerspective(this, h << 8);
        if (isFlipped()) {
            l = -(l + w);
        }
        bounds[0] = posX + l;
        bounds[1] = posY + t;
        bounds[2] = posX + l + w;
        bounds[3] = posY + t + h;
        System.arraycopy(bounds, 0, hitBox, 0, 4);
        System.arraycopy(bounds, 0, hurtBox, 0, 4);
        int reach = stats[16] > 0 ? scaleForPerspective(this, stats[16] << 8) : (w >> 1) + 4096;
        attackBox[0] = isFlipped() ? posX - reach : posX;
        attackBox[2] = isFlipped() ? posX : posX + reach;
        attackBox[1] = bounds[1];
        attackBox[3] = bounds[3];
        int half = Math.max(128, w * Math.max(percent, 0) / 200);
        int gy = posY - posZ;
        rangeBox[0] = posX - half;
        rangeBox[2] = posX + half;
        rangeBox[1] = gy - 1024;
        rangeBox[3] = gy + 256;
    }

    /** A zone's rectangle: kind 94 x, y, width [7], height [8]; kind 95 around the corners [6..13] (px). */
    private void zoneBounds() {
        if (unitType == 94) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (stats[7] << 8);
            bounds[3] = posY + (stats[8] << 8);
        } else {
            int l = Integer.MAX_VALUE, t = Integer.MAX_VALUE, r = Integer.MIN_VALUE, b = Integer.MIN_VALUE;
            for (int k = 6; k <= 12; k += 2) {
                l = Math.min(l, stats[k]);
                r = Math.max(r, stats[k]);
                t = Math.min(t, stats[k + 1]);
                b = Math.max(b, stats[k + 1]);
            }
            bounds[0] = l << 8;
            bounds[1] = t << 8;
            bounds[2] = r << 8;
            bounds[3] = b << 8;
        }
    }

    /** World x (1/256 px when fixed, else px) to screen x; the stage group follows the camera. */
    int toScreenX(int x, boolean fixed) {
        int px = fixed ? x >> 8 : x;
        return group == 0 ? px - (Game.shownCameraX >> 8) : px;
    }

    int toScreenY(int y, boolean fixed) {
        int py = fixed ? y >> 8 : y;
        return group == 0 ? py - (Game.shownCameraY >> 8) : py;
    }

    /** Computes the screen position and tells whether the unit can be seen. */
    boolean isOnScreen() {
        prepareFrame();
        return x > -200 && x < 1000 && y > -200 && y < 680;
    }

    /** The ground point is outside the limits. */
    boolean isOutOfBounds() {
        return !isInsideRect(posX, posY - posZ, limits);
    }

    // ==== flags, state and relations ====

    boolean hasFlag(int mask) {
        return (unitFlags & mask) != 0;
    }

    void setFlags(int mask) {
        unitFlags |= mask;
    }

    void clearFlag(int mask) {
        unitFlags &= ~mask;
    }

    boolean isInState(int s) {
        return state == s;
    }

    /** Attack power: record [15], 100 when unset. */
    int getPower() {
        return stats[15] > 0 ? stats[15] : 100;
    }

    /** Pushing strength against another's weight: the health left. */
    int strength() {
        return health;
    }

    /**
     * Put in state s by a move of the player (its only caller): amount damage, which is one more of
     * its hits in a row; held there for time ticks (-1: until changed).
     */
    void applyStatus(int s, int amount, int time) {
        if (amount > 0) {
            health -= amount;
            addText(amount, posX, bounds[1]);
            GameSaveData.hitStreak++;
        }
        if (health <= 0) {
            startDying(true);
            return;
        }
        setState(s);
        counters[1] = time > 0 ? 60 - time : 0;
    }

    /** Reacts to an attacker: plays anim (0 keeps the current one) and enters state s. */
    void setReaction(int anim, int s) {
        clearVelocity();
        setState(s);
        if (anim > 0 && anims != null) {
            setAnimation(anim, 1);
        }
    }

    /** Marks the unit as aimed at (flag 0x10000; the player's special clears it). */
    void markTargeted() {
        unitFlags |= 0x10000;
    }

    /** A waiting unit starts (a fighter walks in, others show). */
    void trigger() {
        hidden = false;
        if (isFighter() && state == IDLE) {
            setState(WALK);
        }
    }

    /** Becomes a still building: no moves, no fight. */
    void becomeBuilding() {
        clearVelocity();
        hasDest = false;
        unitType = 15;
    }

    void unhighlight() {
        unitFlags &= ~0x10000;
    }

    /** A child unit (kind, anim) launched from x, y toward to; a, b, c, d: scale %, layer offset, arc, steps. */
    void spawnChild(Unit to, int x, int y, int kind, int anim, int a, int b, int c, int d) {
        Unit u = createActor(x, y, kind, -1, anim, layer + 1, b > 0 ? b : stats[11]);
        u.target = this;
        if (to != null) {
            int steps = Math.max(d, 1);
            u.launchAt(null, (to.posX - x) / steps, (to.posY - y) / steps, c, 0);
            u.setDestination(to.posX, to.posY - to.posZ);
        }
    }

    // ==== predicates ====

    private boolean isFighter() {
        return unitType == 10 || unitType == 20;
    }

    private boolean isZone() {
        return unitType == 94 || unitType == 95;
    }

    /** The player fights the fighting kinds and they fight the player. */
    private boolean isFoeOf(Unit u) {
        return u instanceof PlayerCharacter ? isFighter() : this instanceof PlayerCharacter;
    }

    boolean isDead() {
        return health <= 0 && state != DYING;
    }

    boolean isDying() {
        return isFighter() && state == DYING;
    }

    /** A regular fighting unit (kind 10). */
    boolean isMinion() {
        return unitType == 10;
    }

    /** Geometry that never moves. */
    boolean isStatic() {
        return isZone();
    }

    boolean isAirborne() {
        return posZ < 0;
    }

    boolean isActive() {
        return (unitFlags & RELEASED) == 0 && !hidden;
    }

    boolean isHighlighted() {
        return (unitFlags & 0x10000) != 0;
    }

    /** Drawn smaller than full size (at another depth). */
    boolean isScaled() {
        return stats[11] > 0 && stats[11] < 100;
    }

    boolean isMirrored() {
        return isFlipped();
    }

    /** u is in front of this unit (on the side it faces). */
    boolean isAheadOf(Unit u) {
        return u != null && (isFlipped() ? u.posX <= posX : u.posX >= posX);
    }

    boolean isCarryingTarget() {
        return child != null && child.target == this;
    }

    boolean canAttack() {
        return isFighter() && health > 0 && state != DYING;
    }

    boolean canAttackTarget() {
        return canAttack() && aimTarget != null && aimTarget.health > 0;
    }

    boolean canBeAttacked() {
        return health > 0 && (unitFlags & RELEASED) == 0 && !hidden && state != DYING;
    }

    boolean canBeTargeted() {
        return canBeAttacked() && (isFighter() || this instanceof PlayerCharacter);
    }

    boolean canTarget() {
        return canAttackTarget();
    }

    boolean hasPendingOrder() {
        return hasDest;
    }

    boolean hasPendingWeapon() {
        return child != null && (child.unitFlags & RELEASED) == 0;
    }

    boolean isAttackable() {
        return canBeAttacked();
    }

    boolean isAttacking() {
        return isFighter() && state == ATTACK;
    }

    boolean isWindingUp() {
        return isAttacking() && !hitDone;
    }

    boolean isBuilding() {
        return unitType == 15;
    }

    boolean isCloseEnoughToPlayer() {
        return player != null && approxDistanceBetween(posX, posY, player.posX, player.posY) < 120;
    }

    boolean isGrabbed() {
        return target != null && target == player;
    }

    boolean isHeadOfChain() {
        return leader == null;
    }

    boolean isIdleReady2() {
        return state == IDLE && counters[0] == 0;
    }

    boolean isIdleState() {
        return state == IDLE;
    }

    boolean isInAttackRange() {
        return player != null && Math.abs(player.posX - posX) <= (stats[16] > 0 ? stats[16] : 60) << 8;
    }

    boolean isWalking() {
        return state == WALK;
    }

    boolean isNearTarget() {
        return aimTarget != null && approxDistanceBetween(posX, posY, aimTarget.posX, aimTarget.posY) < 80;
    }

    boolean isSolid() {
        return isZone() || isBuilding();
    }

    boolean isSpawnState() {
        return state == IDLE;
    }

    boolean isSpecial() {
        return unitType == 20;
    }

    boolean isTargetable() {
        return canBeTargeted();
    }

    boolean isThreatening() {
        return isAttacking() || isWalking();
    }

    boolean isTooClose() {
        return isNearTarget();
    }

    boolean isValidTargetFlag() {
        return (unitFlags & 16) != 0;
    }

    boolean isWithinStrikeRange() {
        return isInAttackRange();
    }

    /** Moved by a cinematic track (flag 0x80000, which Cinematic sets). */
    boolean isBusy() {
        return (unitFlags & 0x80000) != 0;
    }

    boolean hasScript() {
        return behavior != null;
    }

    boolean isOffGround() {
        return posZ != 0;
    }

    boolean isCarriedByTarget() {
        return target != null && target.child == this;
    }

    boolean updateAnimation() {
        return !finished && loops > 0;
    }

    boolean hasSpecialFlag() {
        return (unitFlags & 0x10000) != 0;
    }
}
