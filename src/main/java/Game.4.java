/*
 * Builds and configures the per-index TileMap sheets for the current stage, keeps per-slot load
 * flags for Entity resources, and drives a paged list of entries with a cursor and marked items.
 * loadLayer reads the static stage value and the stage-keyed rectangle and flag tables to decide
 * how each sheet is loaded, which pixels get translucent black, and which regions are added.
 * prepareResource and markDirty share the flags array: markDirty requests a load and
 * prepareResource acts on it later. setEntries must run before isMarked, isAtCursor and markEntry,
 * because those read the buttonFlags, slotCount and cursor values it fills in.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    // Comments here keep this piece's names: loadSheet/loadSheetEx are the loadLayer overloads,
    // removeItem(id, remove) and replaceItem are declared in Game.5.java.

    /**
     * Per-slot request bits read by prepareResource: bits 0 and 2 request a load, bits 1 and 3
     * request an unload, and zero means nothing is pending.
     */
    // flags: declared in Game.java



    /**
     * Not read or written by any method here.
     */
    // buffer: declared in Game.java
    /**
     * Indexed by the start argument of setEntries to give the cursor position a list opens at.
     */
    // keyBuffer: declared in Game.java

    /**
     * The array most recently handed to setEntries; markEntry compares it by identity with
     * colorPalette to tell which list is showing.
     */
    // activeItems: declared in Game.java
    /**
     * Working copy of the list entries: the low 28 bits hold an entry id and bit 31 marks the
     * entry. It must be at least as long as any array passed to setEntries, because nothing here
     * resizes it.
     */
    // buttonFlags: declared in Game.java
    /**
     * Index of the selected entry in buttonFlags, set by setEntries and compared by isAtCursor.
     */
    // cursor: declared in Game.java
    /**
     * First visible entry; setEntries moves it so the cursor is on the last visible row when the
     * cursor starts past the first page.
     */
    // scrollOffset: declared in Game.java
    /**
     * Number of live entries in buttonFlags; the query loops stop here, so any slots beyond it are
     * ignored.
     */
    // slotCount: declared in Game.java
    /**
     * Number of entries visible at once.
     */
    // pageSize: declared in Game.java

    /**
     * When true, markEntry skips the replacement of entry 267.
     */
    // busy: declared in Game.java

    /**
     * Not read or written by any method here.
     */
    // animTable: declared in Game.java

    /**
     * Current stage number. It indexes the per-stage boolean tables and is matched against the
     * fifth int of each region record, so it must be a valid index into every one of those boolean
     * arrays.
     */
    // stage: declared in Game.java

    /**
     * Per-sheet switch checked by loadLayer; a false entry leaves that sheet unloaded and null.
     */
    // enabledFlags: declared in Game.java


    /**
     * Each int table pairs with the boolean table beside it. The int table holds records of five
     * ints: four values passed straight to addRegion, then a stage number, where -1 means every
     * stage. The boolean table is indexed by stage and says whether the sheet is set ready on that
     * stage.
     */
    // sprayRects/sprayEnabled … exitBoxes/exitFlags (the nine pairs): declared in Game.java

    /**
     * Loaded sheets by index. A null slot means not yet loaded, which is what lets loadLayer run
     * once per index.
     */
    // spriteSheets: declared in Game.java

    // Loads and prepares the sheet for the given index unless it is already loaded or disabled.
    private static void loadSprite(int index) {
        // Both guards run before any allocation, so calling again for a loaded or disabled index
        // does nothing.
        if (spriteSheets[index] != null) return;
        // Before loadStageFlags has run (start-up), the flags are first set from isStageUnlocked.
        if (enabledFlags == null) loadStageFlags(null);
        if (!enabledFlags[index]) return;
        // The shared 11000-byte scratch buffer is created on the first load that gets this far and
        // is then reused by every later load.
        if (TileMap.scratchBuffer == null) {
            TileMap.scratchBuffer = new byte[11000];
        }
        switch (index) {
            case 2: case 5: case 6: case 7: case 10: case 11:
            case 12: case 13: case 15: case 18: case 20: case 21:
            case 23: case 25: case 26: case 28: case 30: case 31:
            case 32: case 33: case 34: case 35: case 43: case 48:
            case 49: case 50: case 54: case 55: case 57: case 58:
                // Sheets on this early-exit list load with both boolean flags true and are marked
                // ready, skipping the pixel rewrite and region setup below. Index 11 takes this
                // path on every stage except 6; on stage 6 it goes through the general path.
                if (index == 11 && stage != 6) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                if (index == 26) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                if (index == 50) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                if (index == 43) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                if (index == 30) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                if (index == 32) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                if (index == 35) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                if (index == 33 || index == 31) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                // General path: the sheet loads with both flags false, and every pixel whose RGB
                // part is zero, whatever its alpha, is rewritten as black with alpha 0x80, so
                // black areas draw as half-transparent shade.
                spriteSheets[index] = loadSheet(index, 1, false, false);
                int fc = spriteSheets[index].frameCount;
                for (int j = 0; j < fc; j++) {
                    for (int k = 0; k < spriteSheets[index].pixels[0][j].length; k++) {
                        if ((spriteSheets[index].pixels[0][j][k] & 0xffffff) == 0) {
                            spriteSheets[index].pixels[0][j][k] = (int) 0x80000000;
                        }
                    }
                }
                // Per-index region tables: each five-int record is added only when its stage field
                // is -1 or equals the current stage. For example, the record {3, 4, 10, 12, 2} is
                // added on stage 2 only, while {3, 4, 10, 12, -1} is added on all stages.
                if (index == 13) {
                    for (int j = 0; j < exitBoxes.length; j += 5) {
                        if (exitBoxes[j + 4] != -1 && stage != exitBoxes[j + 4]) continue;
                        spriteSheets[index].addRegion(exitBoxes[j], exitBoxes[j + 1], exitBoxes[j + 2], exitBoxes[j + 3]);
                    }
                    // The loop index is not used in the test; the sheet is set ready whenever the
                    // flag for the current stage is true, and the repeated setReady calls all pass
                    // the same value.
                    for (int j = 0; j < exitFlags.length; j++) {
                        if (!exitFlags[stage]) continue;
                        spriteSheets[index].setReady(true);
                    }
                }
                if (index == 25) {
                    for (int j = 0; j < ladderRects.length; j += 5) {
                        if (ladderRects[j + 4] != -1 && stage != ladderRects[j + 4]) continue;
                        spriteSheets[index].addRegion(ladderRects[j], ladderRects[j + 1], ladderRects[j + 2], ladderRects[j + 3]);
                    }
                    for (int j = 0; j < ladderEnabled.length; j++) {
                        if (!ladderEnabled[stage]) continue;
                        spriteSheets[index].setReady(true);
                    }
                }
                if (index == 18) {
                    for (int j = 0; j < animBoxes.length; j += 5) {
                        if (animBoxes[j + 4] != -1 && stage != animBoxes[j + 4]) continue;
                        spriteSheets[index].addRegion(animBoxes[j], animBoxes[j + 1], animBoxes[j + 2], animBoxes[j + 3]);
                    }
                    for (int j = 0; j < animFlags.length; j++) {
                        if (!animFlags[stage]) continue;
                        spriteSheets[index].setReady(true);
                    }
                }
                if (index == 20) {
                    for (int j = 0; j < spikeRects.length; j += 5) {
                        if (spikeRects[j + 4] != -1 && stage != spikeRects[j + 4]) continue;
                        spriteSheets[index].addRegion(spikeRects[j], spikeRects[j + 1], spikeRects[j + 2], spikeRects[j + 3]);
                    }
                    for (int j = 0; j < spikeEnabled.length; j++) {
                        if (!spikeEnabled[stage]) continue;
                        spriteSheets[index].setReady(true);
                    }
                }
                if (index == 7) {
                    for (int j = 0; j < hitboxTable.length; j += 5) {
                        if (hitboxTable[j + 4] != -1 && stage != hitboxTable[j + 4]) continue;
                        spriteSheets[index].addRegion(hitboxTable[j], hitboxTable[j + 1], hitboxTable[j + 2], hitboxTable[j + 3]);
                    }
                    for (int j = 0; j < hitboxFlags.length; j++) {
                        if (!hitboxFlags[stage]) continue;
                        spriteSheets[index].setReady(true);
                    }
                }
                if (index == 58) {
                    for (int j = 0; j < doorRects.length; j += 5) {
                        if (doorRects[j + 4] != -1 && stage != doorRects[j + 4]) continue;
                        spriteSheets[index].addRegion(doorRects[j], doorRects[j + 1], doorRects[j + 2], doorRects[j + 3]);
                    }
                    for (int j = 0; j < doorEnabled.length; j++) {
                        if (!doorEnabled[stage]) continue;
                        spriteSheets[index].setReady(true);
                    }
                }
                // Second pass by index: sets the drawing state of sheets that came through the
                // general path.
                switch (index) {
                    case 2: case 12: case 30: case 55: case 58:
                        // Index 55 first gets a fixed region of 0, 62, 62, -1, then takes the
                        // shared clear, dirty and offset steps below.
                        if (index == 55) {
                            spriteSheets[index].addRegion(0, 62, 62, -1);
                        }
                        // Index 12 takes its regions and ready flag from the gate tables and
                        // breaks out before the layer clear that the other indices in this group
                        // get.
                        if (index == 12) {
                            for (int j = 0; j < gateRects.length; j += 5) {
                                if (gateRects[j + 4] != -1 && stage != gateRects[j + 4]) continue;
                                spriteSheets[index].addRegion(gateRects[j], gateRects[j + 1], gateRects[j + 2], gateRects[j + 3]);
                            }
                            for (int j = 0; j < gateEnabled.length; j++) {
                                if (!gateEnabled[stage]) continue;
                                spriteSheets[index].setReady(true);
                            }
                            break;
                        }
                        // For these indices the layers are cleared and the sheet is marked dirty
                        // with offset (0, -1) and its cache dropped, which presumably forces a
                        // rebuild the next time it is drawn.
                        spriteSheets[index].clearLayers();
                        spriteSheets[index].setDirty(true);
                        spriteSheets[index].setOffset(0, -1);
                        spriteSheets[index].cache = null;
                        break;
                    case 57:
                        // Index 57 on every stage but 6 covers the full sheet and is ready. On
                        // stage 6 control falls into the next cases, where nothing matches index
                        // 57, so the sheet is left as the general path loaded it.
                        if (index == 57 && stage != 6) {
                            spriteSheets[index].addRegion(0, 0, -1, -1);
                            spriteSheets[index].setReady(true);
                            break;
                        }
                    case 5:
                    case 32:
                        // Index 5 takes regions and readiness from the spray tables, filtered by
                        // stage in the same way as the other tables.
                        if (index == 5) {
                            for (int j = 0; j < sprayRects.length; j += 5) {
                                if (sprayRects[j + 4] != -1 && stage != sprayRects[j + 4]) continue;
                                spriteSheets[index].addRegion(sprayRects[j], sprayRects[j + 1], sprayRects[j + 2], sprayRects[j + 3]);
                            }
                            for (int j = 0; j < sprayEnabled.length; j++) {
                                if (!sprayEnabled[stage]) continue;
                                spriteSheets[index].setReady(true);
                            }
                        }
                        break;
                    case 10:
                    case 49:
                        if (index == 53) {
                            spriteSheets[index].addRegion(0, 0, -1, -1);
                            spriteSheets[index].setReady(true);
                            break;
                        }
                        // Indices 10 and 49 each get one full region and are marked ready, so the
                        // stride step after these checks is not reached for them.
                        if (index == 49) {
                            spriteSheets[index].addRegion(0, 0, -1, -1);
                            spriteSheets[index].setReady(true);
                            break;
                        }
                        if (index == 10) {
                            spriteSheets[index].addRegion(0, 0, -1, -1);
                            spriteSheets[index].setReady(true);
                            break;
                        }
                        spriteSheets[index].setStride(0, 1);
                        spriteSheets[index].addRegion(0, 0, -1, -1);
                        spriteSheets[index].setReady(true);
                        break;
                    case 13:
                        break;
                    case 6:
                        // Index 6 sets frame ranges for frames 11 and 12 while opacity is 170,
                        // then sets opacity back to 255.
                        spriteSheets[index].setOpacity(0, 170);
                        spriteSheets[index].setFrameRange(0, 11, -1);
                        spriteSheets[index].setFrameRange(0, 11, -1);
                        spriteSheets[index].setFrameRange(0, 12, -1);
                        spriteSheets[index].setOpacity(0, 255);
                        break;
                    // Indices 13, 25 and 18 need nothing more; their regions and readiness came
                    // from their own tables above.
                    case 25:
                        break;
                    case 18:
                        break;
                    case 28:
                        spriteSheets[index].addRegion(0, 0, -1, -1);
                        spriteSheets[index].setReady(true);
                        break;
                    case 26:
                        // On stage 8 the full sheet is ready; on any other stage the layers are
                        // cleared and control falls into the default steps.
                        if (stage == 8) {
                            spriteSheets[index].addRegion(0, 0, -1, -1);
                            spriteSheets[index].setReady(true);
                            break;
                        }
                        spriteSheets[index].clearLayers();
                    // Default: marks the sheet dirty at offset (0, -1) and drops its cache without
                    // clearing layers. The indices from the first list that have no case of their
                    // own, such as 15, 21, 23, 34 and 54, end here.
                    default:
                        spriteSheets[index].setDirty(true);
                        spriteSheets[index].setOffset(0, -1);
                        spriteSheets[index].cache = null;
                        break;
                    case 7: {
                        // With frameCount c the layer is rebuilt around c. For example, with c = 4
                        // the calls are setRect(0, 0, 0, 4), setStride(4, 1) and setRect(0, 4, 0,
                        // 1), followed by the usual dirty and offset reset.
                        int c = spriteSheets[index].frameCount;
                        spriteSheets[index].clearLayers();
                        spriteSheets[index].setRect(0, 0, 0, c);
                        spriteSheets[index].setStride(c, 1);
                        spriteSheets[index].setRect(0, c, 0, 1);
                        spriteSheets[index].setDirty(true);
                        spriteSheets[index].setOffset(0, -1);
                        spriteSheets[index].cache = null;
                        break;
                    }
                    case 48: {
                        // Same layout steps as index 7, except that the last setRect passes 0
                        // instead of 1 and the sheet is then given a full region and marked ready
                        // instead of being marked dirty.
                        int c = spriteSheets[index].frameCount;
                        spriteSheets[index].clearLayers();
                        spriteSheets[index].setRect(0, 0, 0, c);
                        spriteSheets[index].setStride(c, 1);
                        spriteSheets[index].setRect(0, c, 0, 0);
                        spriteSheets[index].addRegion(0, 0, -1, -1);
                        spriteSheets[index].setReady(true);
                        break;
                    }
                    case 43:
                        // Whether index 43 is drawn ready or dirty depends on
                        // isCurrentStageActive.
                        if (isCurrentStageActive()) {
                            spriteSheets[index].addRegion(0, 0, -1, -1);
                            spriteSheets[index].setReady(true);
                            break;
                        }
                        spriteSheets[index].setDirty(true);
                        spriteSheets[index].setOffset(0, -1);
                        spriteSheets[index].cache = null;
                }
                break;
            case 8:
            case 61:
                // Indices 8 and 61 use the same black-pixel rewrite with a darker alpha of 0xcc,
                // then the dirty and offset reset.
                spriteSheets[index] = loadSheet(index, 1, false, false);
                int fc8 = spriteSheets[index].frameCount;
                for (int j = 0; j < fc8; j++) {
                    for (int k = 0; k < spriteSheets[index].pixels[0][j].length; k++) {
                        if ((spriteSheets[index].pixels[0][j][k] & 0xffffff) == 0) {
                            spriteSheets[index].pixels[0][j][k] = (int) 0xcc000000;
                        }
                    }
                }
                spriteSheets[index].setDirty(true);
                spriteSheets[index].setOffset(0, -1);
                spriteSheets[index].cache = null;
                break;
            case 19:
            case 27:
                // Index 27 on stages 0 and 1 loads ready. Otherwise only frame 0 has its black
                // pixels rewritten, and the sheet is made visible only when isStageComplete
                // reports that the current stage is complete.
                if (index == 27 && (stage == 0 || stage == 1)) {
                    spriteSheets[index] = loadSheet(index, 1, true, true);
                    spriteSheets[index].setReady(true);
                    break;
                }
                spriteSheets[index] = loadSheet(index, 1, false, false);
                for (int j = 0; j < spriteSheets[index].pixels[0][0].length; j++) {
                    if ((spriteSheets[index].pixels[0][0][j] & 0xffffff) == 0) {
                        spriteSheets[index].pixels[0][0][j] = (int) 0x80000000;
                    }
                }
                if (!isStageComplete(stage)) break;
                spriteSheets[index].setVisible(true);
                break;
            case 22:
                spriteSheets[index] = loadSheet(index, 1, false, false);
                // Sets a span of 9 on frame 0 and frame ranges on frames 0 and 9 before the dirty
                // reset.
                spriteSheets[index].setSpan(0, 0, 9, -1);
                spriteSheets[index].setFrameRange(0, 0, -1);
                spriteSheets[index].setFrameRange(0, 9, -1);
                spriteSheets[index].setDirty(true);
                spriteSheets[index].setOffset(0, -1);
                spriteSheets[index].cache = null;
                break;
            case 36:
                spriteSheets[index] = loadSheet(index, 1, true, true);
                spriteSheets[index].setReady(true);
                break;
            case 37:
                spriteSheets[index] = loadSheet(index, 1, true, true);
                spriteSheets[index].setReady(true);
                break;
            case 40:
                spriteSheets[index] = loadSheet(index, 1, false, false);
                // Builds 31 scaled image sets from this sheet: frame 33 for animImages and a
                // stage-dependent frame for altBodyFrames (0 by default, 23 on stage 2, 74 on
                // stage 7).
                Unit.animImages = new Image[31][];
                Unit.altBodyFrames = new Image[31][];
                int altIndex = 0;
                if (stage == 2) {
                    altIndex = 23;
                }
                if (stage == 7) {
                    altIndex = 74;
                }
                // Sizes grow as 10 + j * 7 / 4 with integer division, so j = 0 gives 10, j = 1
                // gives 11, j = 4 gives 17 and j = 28 gives 59. Slots 29 and 30 are then set to 80
                // and 90.
                for (int j = 0; j < 29; j++) {
                    Unit.animImages[j] = Unit.createScaledFrames(spriteSheets[40], 33, 10 + j * 7 / 4);
                    Unit.altBodyFrames[j] = Unit.createScaledFrames(spriteSheets[40], altIndex, 10 + j * 7 / 4);
                }
                Unit.animImages[29] = Unit.createScaledFrames(spriteSheets[40], 33, 80);
                Unit.altBodyFrames[29] = Unit.createScaledFrames(spriteSheets[40], altIndex, 80);
                Unit.animImages[30] = Unit.createScaledFrames(spriteSheets[40], 33, 90);
                Unit.altBodyFrames[30] = Unit.createScaledFrames(spriteSheets[40], altIndex, 90);
                // The cursor image is built from frame 54 at size 16. All of these Unit images are
                // made before the black-pixel rewrite below runs.
                Unit.cursorImage = Unit.createScaledImage(spriteSheets[40], 54, 16);
                int fc40 = spriteSheets[index].frameCount;
                spriteSheets[index].setVisible(true);
                for (int j = 0; j < fc40; j++) {
                    for (int k = 0; k < spriteSheets[index].pixels[0][j].length; k++) {
                        if ((spriteSheets[index].pixels[0][j][k] & 0xffffff) == 0) {
                            spriteSheets[index].pixels[0][j][k] = (int) 0x80000000;
                        }
                    }
                    // Each frame gets its own full region, so every frame of this sheet is
                    // drawable.
                    spriteSheets[index].addRegion(j, 0, -1, -1);
                }
                spriteSheets[index].setReady(true);
                break;
            case 41:
                // Same as index 40, without the Unit images: black pixels are rewritten at alpha
                // 0x80 and every frame gets a full region before the sheet is set ready.
                spriteSheets[index] = loadSheet(index, 1, false, false);
                int fc41 = spriteSheets[index].frameCount;
                for (int j = 0; j < fc41; j++) {
                    for (int k = 0; k < spriteSheets[index].pixels[0][j].length; k++) {
                        if ((spriteSheets[index].pixels[0][j][k] & 0xffffff) == 0) {
                            spriteSheets[index].pixels[0][j][k] = (int) 0x80000000;
                        }
                    }
                    spriteSheets[index].addRegion(j, 0, -1, -1);
                }
                spriteSheets[index].setReady(true);
                break;
            case 44: case 46: case 47:
                spriteSheets[index] = loadSheet(index, 1, true, true);
                // Unit.images is overwritten by whichever of sheets 44, 46 or 47 loads last.
                Unit.images = Unit.createSmallFrames(spriteSheets[index], 28);
                break;
            case 4:
                // Coin sheet: black-pixel rewrite, then regions and readiness from the coin
                // tables, filtered by stage in the same way as the others.
                spriteSheets[index] = loadSheet(index, 1, false, false);
                int fc4 = spriteSheets[index].frameCount;
                for (int j = 0; j < fc4; j++) {
                    for (int k = 0; k < spriteSheets[index].pixels[0][j].length; k++) {
                        if ((spriteSheets[index].pixels[0][j][k] & 0xffffff) == 0) {
                            spriteSheets[index].pixels[0][j][k] = (int) 0x80000000;
                        }
                    }
                }
                for (int j = 0; j < coinRects.length; j += 5) {
                    if (coinRects[j + 4] != -1 && stage != coinRects[j + 4]) continue;
                    spriteSheets[index].addRegion(coinRects[j], coinRects[j + 1], coinRects[j + 2], coinRects[j + 3]);
                }
                for (int j = 0; j < coinEnabled.length; j++) {
                    if (!coinEnabled[stage]) continue;
                    spriteSheets[index].setReady(true);
                }
                break;
            case 38: case 42:
                // On the final stage these sheets load through loadSheetEx with 2 instead of 1,
                // and mode 1 is set on them.
                if (isFinalStage()) {
                    spriteSheets[index] = loadLayer(index, 2, true, true, true);
                    spriteSheets[index].setColorIndex(1);
                    break;
                }
                spriteSheets[index] = loadLayer(index, 1, true, true, true);
                break;
            case 45:
                spriteSheets[index] = loadSheet(index, 1, false, false);
                int fc45 = spriteSheets[index].frameCount;
                // Same layout steps as index 7, with an added frame range on frame 0.
                spriteSheets[index].clearLayers();
                spriteSheets[index].setRect(0, 0, 0, fc45);
                spriteSheets[index].setStride(fc45, 1);
                spriteSheets[index].setRect(0, fc45, 0, 1);
                spriteSheets[index].setFrameRange(0, 0, -1);
                spriteSheets[index].setDirty(true);
                spriteSheets[index].setOffset(0, -1);
                spriteSheets[index].cache = null;
                break;
            case 53:
                spriteSheets[index] = loadSheet(index, 1, true, true);
                spriteSheets[index].setReady(true);
                break;
            case 56:
                // Same as indices 8 and 61, with an alpha of 0xbb.
                spriteSheets[index] = loadSheet(index, 1, false, false);
                int fc56 = spriteSheets[index].frameCount;
                for (int j = 0; j < fc56; j++) {
                    for (int k = 0; k < spriteSheets[index].pixels[0][j].length; k++) {
                        if ((spriteSheets[index].pixels[0][j][k] & 0xffffff) == 0) {
                            spriteSheets[index].pixels[0][j][k] = (int) 0xbb000000;
                        }
                    }
                }
                spriteSheets[index].setDirty(true);
                spriteSheets[index].setOffset(0, -1);
                spriteSheets[index].cache = null;
                break;
            case 59:
                spriteSheets[index] = loadSheet(index, 1, false, false);
                // The second load replaces the first one, so the sheet that is kept is the one
                // loaded with both flags true. It gets stride (0, 1), a full region and the dirty
                // reset.
                spriteSheets[index] = loadSheet(index, 1, true, true);
                spriteSheets[index].setStride(0, 1);
                spriteSheets[index].addRegion(0, 0, -1, -1);
                spriteSheets[index].setDirty(true);
                spriteSheets[index].setOffset(0, -1);
                spriteSheets[index].cache = null;
                break;
            default:
                // Any index not listed above loads with both flags true and is not marked ready.
                spriteSheets[index] = loadSheet(index, 1, true, true);
                if (index == 6) {
                    spriteSheets[index].dispose();
                    spriteSheets[index] = null;
                }
                break;
        }
        return;
    }

    /**
     * Acts on the request bits in flags for one slot. It returns true when nothing is pending,
     * when the requested state already holds, or after an unload attempt, whether or not that
     * attempt threw. It returns false after a load attempt, even a successful one, and when only
     * bits outside 0 to 3 are set.
     */
    private static boolean prepareResource(int slotIndex) {
        if (flags[slotIndex] == 0) {
            return true;
        }
        // Load request: if the entry is already resident there is nothing to do. Otherwise it is
        // loaded from resource "/3" with mode 1 and bit 0 is cleared. Bit 2, if set, stays set, so
        // a later call finds the entry resident and returns true.
        if ((flags[slotIndex] & 5) != 0) {
            if (Entity.isResident(slotIndex)) {
                return true;
            }
            try {
                Entity.loadEntry("/3", slotIndex, false, 1);
                // Bit 0 is cleared only when loadEntry returns normally, so a failed load keeps
                // the request and a later call tries again.
                flags[slotIndex] = (byte) (flags[slotIndex] & 0xfffffffe);
                return false;
            }
            catch (Exception e) {
                return false;
            }
        }
        // Unload request: only reached when neither load bit is set. Exceptions from unloadEntry
        // are caught, and the result is true either way.
        if ((flags[slotIndex] & 0xa) != 0) {
            if (!Entity.isResident(slotIndex)) {
                return true;
            }
            try {
                Entity.unloadEntry(slotIndex);
                return true;
            }
            catch (Exception e) {
                return true;
            }
        }
        return false;
    }


    /**
     * Queues a load by setting flags to exactly 1 (bit 0), which replaces any other bits; a slot
     * whose entry is already resident is left untouched.
     */
    private static void markDirty(int i, int key) {
        if (Entity.isResident(i)) {
            return;
        }
        flags[i] = 1;
    }

    /**
     * Copies the entries into buttonFlags and opens the list at the position stored in
     * keyBuffer[start], or at 0 when start is negative.
     */
    public static void setEntries(int start, int[] array, int size) {
        activeItems = array;
        slotCount = array.length;
        for (int j = 0; j < slotCount; j++) {
            buttonFlags[j] = array[j];
        }
        scrollOffset = 0;
        cursor = start >= 0 ? keyBuffer[start] : 0;
        pageSize = size;
        // A cursor greater than slotCount falls back to 0. A cursor equal to slotCount is kept.
        if (cursor > slotCount) {
            cursor = 0;
        }
        // Scrolls so the cursor sits on the last visible row. For example, with pageSize 5 and
        // cursor 7, scrollOffset becomes 3, so rows 3 to 7 are shown.
        if (cursor > pageSize - 1) {
            scrollOffset = cursor - (pageSize - 1);
        }
    }

    /**
     * True when some live entry has this id in its low 28 bits and also has the mark bit (bit 31)
     * set.
     */
    public static boolean isMarked(int id) {
        for (int j = 0; j < slotCount; j++) {
            int flag = buttonFlags[j] & 0xfffffff;
            if (flag != id || (buttonFlags[j] & 0x80000000) == 0) continue;
            return true;
        }
        return false;
    }

    /**
     * True only if the entry at the cursor index carries this id; other entries with the same id
     * do not count.
     */
    public static boolean isAtCursor(int key) {
        for (int j = 0; j < slotCount; j++) {
            int flag = buttonFlags[j] & 0xfffffff;
            if (flag != key || j != cursor) continue;
            return true;
        }
        return false;
    }

    /**
     * key is an index into buttonFlags, and key2 is the id stored there. The return value is true
     * exactly when the current list is the colorPalette array.
     */
    public static boolean markEntry(int key, boolean flag2) {
        boolean flag2b = false;
        int key2 = buttonFlags[key] & 0xfffffff;
        if (activeItems == colorPalette) {
            flag2b = true;
            // While Stopped.isActive() is true, entry 63 is replaced with 0x6000003f. Otherwise
            // entry 63 is removed only when it is the entry being marked.
            switch (stopped.isActive() ? 0 : -1) {
                default:
                    replaceItem(63, 0x6000003f);
                    break;
                case -1:
                    if (key2 != 63) break;
                    removeItem(63, false);
            }
            // Entry 66 is always removed from this list. Entry 267 is replaced with 99 only when
            // it is the entry being marked and busy is false.
            removeItem(66, false);
            if (key2 == 267 && !busy) {
                replaceItem(267, 99);
            }
        }
        // Marking sets bit 31 on the entry at index key before removeItem is called with its id,
        // which leaves the id bits unchanged.
        if (flag2) {
            buttonFlags[key] |= 0x80000000;
            removeItem(key2, false);
        }
        return flag2b;
    }


}
