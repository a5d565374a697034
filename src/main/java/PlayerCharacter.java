final class PlayerCharacter extends Unit {
    private boolean aborted;
    boolean animating;
    boolean charged;
    boolean attackReady;
    private boolean flagC;
    boolean finished;
    boolean flagE;
    private int activeSlot = -1;
    private int cooldown2;
    int cooldown3;
    static int sharedCounter;
    int baseY;
    int offsetK;
    int moveCount;
    private Unit pendingTarget;
    Unit backupTarget;
    Unit extraTarget;
    private Unit cachedEntity;
    static int globalIndex;
    static int globalCount;

    private static short[][] frameTable = new short[][] {
            {176, 175, 27},
            {262, 261, 260},
            {259, 258, 257},
            {348, 347, 346}
    };

    private static short[][] frequencyTable = new short[][] {
            {0,  -1},
            {393, 1},
            {7,  -1},
            {57,  1},
            {60,  1},
            {89,  1},
            {15, -1},
            {16,  1},
            {73,  1},
            {72, -1},
            {79,  1},
            {74,  1},
            {81,  1},
            {80, -1},
            {12,  1},
            {13,  1},
            {21, -1},
            {11,  1},
            {116, 1},
            {63,  1},
            {66, -1},
            {69,  1},
            {14,  1},
            {414, 1},
            {422, 1},
            {109, 1},
            {3,  -1},
            {130, 1},
            {117, 1},
            {118, 1},
            {119, 1},
            {6,   1},
            {25,  1},
            {26,  1},
            {27,  1},
            {33,  1},
            {132, 1},
            {35,  1},
            {193, 1},
            {37,  1},
            {28,  1},
            {29,  1},
            {30,  1},
            {31,  1},
            {32,  1},
            {39,  1},
            {42,  1},
            {45, -1},
            {48,  1},
            {230, 1},
            {52,  1},
            {53,  1},
            {54,  1},
            {55,  1},
            {55,  1},
            {114, 1},
            {115, 1},
            {122, 1},
            {123, 1},
            {123, 1},
            {21,  1},
            {252, 1},
            {0,   1},
            {158, 1},
            {166, 1},
            {175, 1},
            {176, 1},
            {177, 1},
            {178, 1},
            {170, 1},
            {170, 1},
            {202, 1},
            {231, 1},
            {0,   1},
            {266, 1},
            {268, 1},
            {263, 1},
            {264, 1},
            {269, 1},
            {270, 1},
            {275, -1},
            {276, -1},
            {277, 1},
            {277, 1},
            {277, 1},
            {277, 1},
            {277, 1},
            {277, 1},
            {277, 1},
            {130, 1},
            {324, 1},
            {335, 1},
            {349, 1},
            {354, 1},
            {357, 1},
            {358, 1},
            {373, -1},
            {374, 1},
            {383, 1},
            {384, -1},
            {385, 1},
            {34,  1},
            {36,  1},
            {396, 1},
            {411, 1},
            {406, 1},
            {409, 1},
            {333, -1},
            {405, 1},
            {408, 1},
            {407, 1},
            {410, 1}
    };


    private static short[][] amplitudeTable = new short[][] {
            {20,  0},
            {30,  0},
            {50,  0},
            {50,  0},
            {300, 600},
            {50,  0},
            {50,  0},
            {100, 0},
            {80,  150},
            {50,  0},
            {50,  0},
            {100, 0},
            {120, 180},
            {0,   0},
            {0,   0},
            {0,   0},
            {0,   0},
            {100, 0},
            {100, 0},
            {100, 0},
            {100, 0},
            {100, 0},
            {20,  0},
            {50,  0},
            {80,  0},
            {100, 0},
            {100, 0},
            {100, 0},
            {300, 400},
            {350, 400},
            {100, 120},
            {100, 120},
            {130, 160},
            {100, 0},
            {600, 800},
            {300, 400}
    };

    public static final short [] defaultLevels = new short[] {
            2000,
            1300,
            800
    };





    // Builds a new character with its four boxes allocated, sets it up and registers its sprite.
    public static Unit createInSlot(int slot, int col, short [] levels) {
        Unit el = new PlayerCharacter();
        el.hitBox = new int[4];
        el.attackBox = new int[4];
        el.rangeBox = new int[4];
        el.hurtBox = new int[4];
        el.setup(slot, levels);
        Unit.addSprite(el, 0);
        return el;
    }
}
