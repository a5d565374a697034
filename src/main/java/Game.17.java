/*
 * Applies one image effect to a sprite before it is drawn. The sprite comes either as ARGB ints or
 * as byte indices into a palette, and the effect is chosen by flag bits in bannerX, with
 * parameters read from rows of bannerTable. Both entry points first record the sprite size in the
 * static banner fields, then rotate or flip the source when certain effect bits are set, then get
 * a working int buffer from TileMap. Scaling is done inline: it sizes, clips and resamples in
 * fixed point, and draws through drawShadedSprite in chunks of rows. The other effects are handed
 * to helpers, and the indexed path first turns indices into colors with expandPalette.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {

    // buffer, filterCache, bannerX, bannerTable, bannerShown, bannerY: declared in Game.java;
    // fadeAmount: declared in Game.14.java; bannerW, bannerH: declared in Game.15.java

    // bannerX:
    /**
     * Effect flag bits. 0x2000 selects scaling, 0x1000 alpha, 0x200 gray, 0x400 shade, 0x20 and
     * 0x40 the sprite effects, and 0x4000 replace. 0x5600 is the union of alpha, gray, shade and
     * replace, the effects that need a pre-transformed source. Setting 0x10000 or 0x20000 turns
     * off every effect except scaling.
     */

    // bannerTable:
    /**
     * Effect parameters, one row per effect: 5 and 6 for the sprite effects, 9 gray, 10 shade, 12
     * alpha, 13 scale, 14 replace. In rows 9, 10, 12 and 13, column 0 chooses blending: 1 forces
     * it off, 2 forces it on, and any other value uses the caller's outline flag.
     */

    // bannerShown:
    /**
     * Holds the usePlayer flag of the most recent call.
     */

    // bannerY:
    /**
     * Source width after any quarter-turn swap. Both swaps also use it as a temporary.
     */

    // bannerW:
    /**
     * Source height after any quarter-turn swap. Both swaps also use it as a temporary.
     */

    // bannerH:
    /**
     * Output width: the raw width, or the unclipped scaled width when scaling runs.
     */

    /**
     * Output height: the raw height, or the unclipped scaled height when scaling runs.
     */
    static int bannerGap;

    /**
     * Returns the working buffer only on the scaling path with doDraw false; otherwise returns
     * whatever the chosen helper returns. It returns null when the sprite is clipped away, when
     * the chosen effect is switched off in Config, or when no flag matches.
     */
    static final int[] drawFiltered(Graphics gfx, int[] pixelSrc,
                                    int offsetX, int offsetY,
                                    int rawW, int rawH,
                                    int flip,
                                    boolean usePlayer, boolean outline, boolean doDraw)
    {
        // All four size fields start at the input size, so they still describe the sprite when no
        // effect changes it.
        bannerShown = usePlayer;
        bannerY = rawW;
        bannerW = rawH;
        bannerH = rawW;
        bannerGap = rawH;

        // These effects work on a pre-transformed copy of the source pixels.
        if ((bannerX & 0x5600) != 0) {
            // Bit 4 of flip marks a quarter turn. After the swap, rawW and rawH, and also bannerY
            // and bannerW, hold the rotated width and height.
            if ((flip & 4) != 0) {
                // 90/270 swaps width/height.
                bannerY = rawH;
                bannerW = rawW;
                rawW = bannerY;
                rawH = bannerW;
            }
            // From here on, pixelSrc is rawW by rawH in its new orientation.
            pixelSrc = TileMap.transformPixels(pixelSrc, rawW, rawH, flip, null);
        }
        // The buffer's length later decides how many scaled rows fit in one chunk.
        int[] pixels = TileMap.obtainBuffer(pixelSrc, rawW, rawH);

        if ((bannerX & 0x2000) != 0) {
            if (Config.scaleEffectOn) {
                int mode = bannerTable[13][0];
                // Mode 1 gives false, mode 2 gives true, and any other value falls back to
                // outline.
                boolean blend = mode == 1 ? false : mode == 2 ? true : outline;
                // Scale factors are percentages: 100 keeps the size and 200 doubles it.
                int scaleX = getActiveValue();
                int scaleY = getAltValue();
                // A negative alpha selects the bottom-up copy that keeps source colors unchanged.
                // Otherwise only its low byte is used as an alpha value.
                int alpha = bannerTable[13][2];
                int mirror = flip;
                // Every flip bit except bit 0 goes to transformPixels. Bit 0, the horizontal
                // mirror, is left to the sampling loops by choosing where they start and which way
                // they step.
                int transform = mirror & ~1;
                // With a quarter turn, the whole flip, mirror included, goes to transformPixels
                // and the loops do no mirroring.
                if ((mirror & 4) != 0) {
                    transform = mirror;
                    mirror = 0;
                }
                if (transform != 0) {
                    if ((transform & 4) != 0) {
                        bannerY = rawH;
                        bannerW = rawW;
                        rawW = bannerY;
                        rawH = bannerW;
                    }
                    pixelSrc = TileMap.transformPixels(pixelSrc, rawW, rawH, transform, null);
                    pixels = TileMap.obtainBuffer(pixelSrc, rawW, rawH);
                }
                // Scaled size in percent, rounded up.
                int scaledW = rawW * scaleX / 100 + (rawW * scaleX % 100 != 0 ? 1 : 0);
                int scaledH = rawH * scaleY / 100 + (rawH * scaleY % 100 != 0 ? 1 : 0);
                // Recorded before clipping, so these fields hold the full scaled size even when
                // only part of it is drawn.
                bannerH = scaledW;
                bannerGap = scaledH;
                if (scaledW > 0 && scaledH > 0) {
                    // Fixed-point source steps per destination pixel.
                    int stepX = (rawW << Config.fixedShift) / scaledW;
                    int stepY = (rawH << Config.fixedShift) / scaledH;
                    int startX = getOrientedClipX(gfx, false);
                    int startY = getOrientedClipY(gfx, false);
                    int w = getOrientedClipHeight(gfx, false);
                    int h = getOrientedClipWidth(gfx, false);
                    // fullW keeps the unclipped width, which the mirrored cases need to find their
                    // starting column.
                    int fullW = scaledW;
                    int skipLeft = 0;
                    int endCol = scaledW;
                    int skipTop = 0;
                    // Left clip. For offsetX -5, startX 0 and scaledW 15, this leaves scaledW 10
                    // and skipLeft 5 and moves the draw to x 0. A sprite wholly left of the clip
                    // returns null.
                    if (offsetX < startX) {
                        if ((scaledW -= startX - offsetX) <= 0) {
                            return null;
                        }
                        skipLeft = startX - offsetX;
                        offsetX = startX;
                    }
                    if (offsetY < startY) {
                        if ((scaledH -= startY - offsetY) <= 0) {
                            return null;
                        }
                        skipTop = startY - offsetY;
                        offsetY = startY;
                    }
                    // Right clip. endCol becomes one past the last visible column, counted in
                    // unclipped destination columns.
                    if (offsetX + scaledW > startX + w) {
                        if ((scaledW = startX + w - offsetX) <= 0) {
                            return null;
                        }
                        endCol = skipLeft + scaledW;
                    }
                    // Bottom clip only drops rows from the bottom, so skipTop stays as set above.
                    if (offsetY + scaledH > startY + h && (scaledH = startY + h - offsetY) <= 0) {
                        return null;
                    }
                    // The output buffer is drawn in chunks of as many rows as it can hold.
                    int rowsPerChunk;
                    // For example, a 4096-entry buffer and scaledW 100 give 40 rows per chunk. If
                    // one row does not fit, nothing is drawn.
                    if ((rowsPerChunk = pixels.length / scaledW) <= 0) {
                        return null;
                    }
                    int rowsLeft = rowsPerChunk;
                    int chunkY = offsetY;
                    // This path copies colors as they are and passes the caller's usePlayer to
                    // drawShadedSprite. The paths below always pass true.
                    if (alpha < 0) {
                        int chunkSize = rowsPerChunk * scaledW;
                        int srcX;
                        int srcStep;
                        // Rows here are filled right to left. Without mirroring, sampling starts
                        // at the last visible column and steps backward. With mirroring, it starts
                        // at the mirrored position and steps forward; for example, fullW 10 and
                        // endCol 10 start at source column 0.
                        if ((mirror & 1) != 0) {
                            srcX = (fullW - endCol) * stepX;
                            srcStep = stepX;
                        } else {
                            srcX = (endCol - 1) * stepX;
                            srcStep = -stepX;
                        }
                        int chunkRows;
                        // The bottom chunk is drawn first and holds the leftover rows, so every
                        // later chunk is full. For example, scaledH 100 with 40 rows per chunk
                        // draws 20, then 40, then 40.
                        if ((chunkRows = scaledH - scaledH / rowsPerChunk * rowsPerChunk) == 0) {
                            chunkRows = rowsPerChunk;
                        }
                        int drawRows = chunkRows;
                        // dst starts one past the end of the first, possibly partial, chunk and
                        // counts down.
                        int dst = chunkRows * scaledW;
                        int drawY = offsetY + scaledH - chunkRows;
                        int row = scaledH;
                        // srcY starts one step past the last visible row, because the loop
                        // decrements it before each use.
                        int srcY = (scaledH + skipTop) * stepY;
                        // Fills from the bottom row up, right to left.
                        while (--row >= 0) {
                            // The row offset is shifted into fixed point so the column position
                            // can be added, and the sum is shifted back once per pixel.
                            int src = (((srcY -= stepY) >> Config.fixedShift) * rawW << Config.fixedShift) + srcX;
                            int col = endCol;
                            while (--col >= skipLeft) {
                                dst--;
                                pixels[dst] = pixelSrc[src >> Config.fixedShift];
                                src += srcStep;
                            }
                            // When a chunk is full, it is drawn at drawY and the next chunk goes
                            // rowsPerChunk rows higher, refilled from the end of a full-size
                            // chunk.
                            if (--chunkRows == 0) {
                                if (doDraw) {
                                    drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, drawY, scaledW, drawRows, usePlayer);
                                }
                                drawRows = rowsPerChunk;
                                drawY -= rowsPerChunk;
                                chunkRows = rowsPerChunk;
                                dst = chunkSize;
                            }
                        }
                    } else {
                        int srcX;
                        int srcStep;
                        if ((mirror & 1) != 0) {
                            // Mirrored sampling starts at the source position mirrored from the
                            // first visible column and steps backward.
                            srcX = (fullW - skipLeft - 1) * stepX;
                            srcStep = -stepX;
                        } else {
                            srcX = skipLeft * stepX;
                            srcStep = stepX;
                        }
                        int dst = 0;
                        // The three loops below differ only in how each output alpha is formed:
                        // one fixed alpha for every pixel; a fixed alpha with key colors cleared;
                        // or the source alpha scaled by alpha.
                        if (!blend && !usePlayer) {
                            int alphaBits = (alpha & 0xff) << 24;
                            int row = 0;
                            int srcY = skipTop * stepY;
                            while (row < scaledH) {
                                // Only the integer part of srcY selects the source row, which
                                // gives nearest-neighbour sampling.
                                int rowStart = (srcY >> Config.fixedShift) * rawW;
                                int col = 0;
                                int src = srcX;
                                while (col < scaledW) {
                                    int index = rowStart + (src >> Config.fixedShift);
                                    pixels[dst++] = alphaBits | pixelSrc[index] & 0xffffff;
                                    col++;
                                    src += srcStep;
                                }
                                // A full chunk is drawn at chunkY, and the buffer is then refilled
                                // from index 0 for the rows below.
                                if (--rowsLeft == 0) {
                                    if (doDraw) {
                                        drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, chunkY, scaledW, rowsPerChunk, true);
                                    }
                                    chunkY += rowsPerChunk;
                                    rowsLeft = rowsPerChunk;
                                    dst = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        } else if (!blend && usePlayer) {
                            int alphaBits = (alpha & 0xff) << 24;
                            int row = 0;
                            int srcY = skipTop * stepY;
                            while (row < scaledH) {
                                int rowStart = (srcY >> Config.fixedShift) * rawW;
                                int col = 0;
                                int src = srcX;
                                while (col < scaledW) {
                                    int color;
                                    // Magenta and black are transparent.
                                    if ((color = pixelSrc[rowStart + (src >> Config.fixedShift)] & 0xffffff) != 16711935
                                            && color != 0) {
                                        pixels[dst++] = alphaBits | color;
                                    } else {
                                        // Key colors become 0, a fully transparent pixel.
                                        pixels[dst++] = 0;
                                    }
                                    col++;
                                    src += srcStep;
                                }
                                if (--rowsLeft == 0) {
                                    if (doDraw) {
                                        drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, chunkY, scaledW, rowsPerChunk, true);
                                    }
                                    chunkY += rowsPerChunk;
                                    rowsLeft = rowsPerChunk;
                                    dst = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        } else {
                            int row = 0;
                            int srcY = skipTop * stepY;
                            while (row < scaledH) {
                                int rowStart = (srcY >> Config.fixedShift) * rawW;
                                int col = 0;
                                int src = srcX;
                                while (col < scaledW) {
                                    int index = rowStart + (src >> Config.fixedShift);
                                    // For example, source alpha 255 with alpha 128 gives 255 * 128
                                    // >> 8 = 127.
                                    int pixelAlpha = (pixelSrc[index] >>> 24) * alpha >> 8;
                                    int alphaBits = (pixelAlpha & 0xff & 0xff) << 24;
                                    pixels[dst++] = alphaBits | pixelSrc[index] & 0xffffff;
                                    col++;
                                    src += srcStep;
                                }
                                if (--rowsLeft == 0) {
                                    if (doDraw) {
                                        drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, chunkY, scaledW, rowsPerChunk, true);
                                    }
                                    chunkY += rowsPerChunk;
                                    rowsLeft = rowsPerChunk;
                                    dst = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        }
                        // Draws any rows still waiting. For scaledH 100 and 40 rows per chunk, the
                        // last 20 rows are drawn here.
                        if (doDraw && rowsLeft != rowsPerChunk) {
                            drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, chunkY, scaledW, rowsPerChunk - rowsLeft, true);
                        }
                    }
                    // When nothing is drawn, the buffer holds only the rows written last. It is a
                    // whole image only if the clipped sprite fit in one chunk.
                    if (doDraw) {
                        return null;
                    }
                    return pixels;
                }
                return null;
            }
        } else if ((bannerX & 0x20000) == 0 && (bannerX & 0x10000) == 0) {
            if ((bannerX & 0x1000) != 0) {
                if (Config.alphaEffectOn) {
                    int mode = bannerTable[12][0];
                    boolean blend = mode == 1 ? false : mode == 2 ? true : outline;
                    // The alpha helper works on rawW * rawH pixels, the size after any swap.
                    return scaleAlpha(pixelSrc, pixels, rawW * rawH, bannerTable[12][1], usePlayer, blend);
                }
            } else if ((bannerX & 0x200) != 0) {
                if (Config.grayEffectOn) {
                    int mode = bannerTable[9][0];
                    boolean blend = mode == 1 ? false : mode == 2 ? true : outline;
                    return convertToGray(pixelSrc, pixels, rawW * rawH,
                                         bannerTable[9][2], bannerTable[9][1],
                                         usePlayer, blend);
                }
            } else if ((bannerX & 0x400) != 0) {
                if (Config.shadeEffectOn) {
                    int mode = bannerTable[10][0];
                    // The shade helper receives the position and size, unlike the alpha and gray
                    // helpers.
                    return applyShadeEffect(gfx, pixelSrc, pixels, offsetX, offsetY, rawW, rawH,
                                            mode == 1 ? false : mode == 2 ? true : outline);
                }
            } else if ((bannerX & 0x20) != 0) {
                if (Config.firstSpriteEffectOn) {
                    // The 0x1e0 mask passes along the sprite-effect bits 0x20, 0x40, 0x80 and
                    // 0x100.
                    return drawSprite(gfx, pixelSrc, pixels, offsetX, offsetY, rawW, rawH, flip,
                                      bannerX & 0x1e0, bannerTable[5][0], 0, true);
                }
            } else if ((bannerX & 0x40) != 0) {
                if (Config.secondSpriteEffectOn) {
                    return drawSprite(gfx, pixelSrc, pixels, offsetX, offsetY, rawW, rawH, flip,
                                      bannerX & 0x1e0, bannerTable[6][0], 0, true);
                }
            } else if ((bannerX & 0x80) == 0 && (bannerX & 0x100) == 0) {
                if ((bannerX & 0x4000) != 0) {
                    if (Config.replaceEffectOn) {
                        return replaceTransparent(pixelSrc, pixels, rawW * rawH, bannerTable[14][0]);
                    }
                }
            }
        }
        // Reached when the chosen effect is switched off or no flag matches.
        return null;
    }

    /**
     * Follows the same path as drawFiltered, but the source is byte indices into the tileSrc
     * palette. Each index is masked with 0xff, so it selects an entry from 0 to 255. The scaling
     * path always returns null.
     */
    static final int[] drawFilteredIndexed(Graphics gfx, byte pixelSrc[], int tileSrc[],
            int offsetX, int offsetY,
            int rawW, int rawH,
            int flip, boolean usePlayer,
            boolean outline, boolean doDraw)
    {
        bannerShown = usePlayer;
        bannerY = rawW;
        bannerW = rawH;
        bannerH = rawW;
        bannerGap = rawH;

        if ((bannerX & 0x5600) != 0) {
            if ((flip & 4) != 0) {
                bannerY = rawH;
                bannerW = rawW;
                rawW = bannerY;
                rawH = bannerW;
            }
            // The indices, not colors, are rotated, so the palette lookup still happens per sample
            // later.
            pixelSrc = TileMap.transformIndices(pixelSrc, rawW, rawH, flip, null);
        }
        // No source is passed, so the buffer serves only as the destination for looked-up colors.
        int pixels[] = TileMap.obtainBuffer(null, rawW, rawH);

        if ((bannerX & 0x2000) != 0) {
            if (Config.scaleEffectOn) {
                int mode = bannerTable[13][0];
                boolean blend = mode == 1 ? false : mode == 2 ? true : outline;
                int scaleX = getActiveValue();
                int scaleY = getAltValue();
                int alpha = bannerTable[13][2];
                int mirror = flip;
                int transform = mirror & ~1;
                if ((mirror & 4) != 0) {
                    transform = mirror;
                    mirror = 0;
                }
                if (transform != 0) {
                    if ((transform & 4) != 0) {
                        bannerY = rawH;
                        bannerW = rawW;
                        rawW = bannerY;
                        rawH = bannerW;
                    }
                    // Every flip bit except the mirror is applied to the index array, and a buffer
                    // is taken for the new dimensions.
                    pixelSrc = TileMap.transformIndices(pixelSrc, rawW, rawH, transform, null);
                    pixels = TileMap.obtainBuffer(null, rawW, rawH);
                }
                // Rounded-up percentage sizes, worked out exactly as in drawFiltered.
                int scaledW = rawW * scaleX / 100 + (rawW * scaleX % 100 != 0 ? 1 : 0);
                int scaledH = rawH * scaleY / 100 + (rawH * scaleY % 100 != 0 ? 1 : 0);
                bannerH = scaledW;
                bannerGap = scaledH;
                if (scaledW > 0 && scaledH > 0) {
                    int stepX = (rawW << Config.fixedShift) / scaledW;
                    int stepY = (rawH << Config.fixedShift) / scaledH;
                    int startX = getOrientedClipX(gfx, false);
                    int startY = getOrientedClipY(gfx, false);
                    int w = getOrientedClipHeight(gfx, false);
                    int h = getOrientedClipWidth(gfx, false);
                    int fullW = scaledW;
                    int skipLeft = 0;
                    int endCol = scaledW;
                    int skipTop = 0;
                    if (offsetX < startX) {
                        if ((scaledW -= startX - offsetX) <= 0) {
                            return null;
                        }
                        skipLeft = startX - offsetX;
                        offsetX = startX;
                    }
                    if (offsetY < startY) {
                        if ((scaledH -= startY - offsetY) <= 0) {
                            return null;
                        }
                        skipTop = startY - offsetY;
                        offsetY = startY;
                    }
                    if (offsetX + scaledW > startX + w) {
                        if ((scaledW = startX + w - offsetX) <= 0) {
                            return null;
                        }
                        endCol = skipLeft + scaledW;
                    }
                    if (offsetY + scaledH > startY + h && (scaledH = startY + h - offsetY) <= 0) {
                        return null;
                    }
                    int rowsPerChunk;
                    if ((rowsPerChunk = pixels.length / scaledW) <= 0) {
                        return null;
                    }
                    int rowsLeft = rowsPerChunk;
                    int chunkY = offsetY;
                    // This variant always draws; doDraw is not consulted.
                    if (alpha < 0) {
                        int chunkSize = rowsPerChunk * scaledW;
                        int srcX;
                        int srcStep;
                        // Mirroring picks the same start and direction as the bottom-up path in
                        // drawFiltered.
                        if ((mirror & 1) != 0) {
                            srcX = (fullW - endCol) * stepX;
                            srcStep = stepX;
                        } else {
                            srcX = (endCol - 1) * stepX;
                            srcStep = -stepX;
                        }
                        int chunkRows;
                        if ((chunkRows = scaledH - scaledH / rowsPerChunk * rowsPerChunk) == 0) {
                            chunkRows = rowsPerChunk;
                        }
                        int drawRows = chunkRows;
                        int dst = chunkRows * scaledW;
                        int drawY = offsetY + scaledH - chunkRows;
                        int row = scaledH;
                        int srcY = (scaledH + skipTop) * stepY;
                        while (--row >= 0) {
                            int src = (((srcY -= stepY) >> Config.fixedShift) * rawW << Config.fixedShift) + srcX;
                            int col = endCol;
                            while (--col >= skipLeft) {
                                dst--;
                                // Each sample is looked up in the palette, keeping the palette
                                // entry's alpha.
                                pixels[dst] = tileSrc[pixelSrc[src >> Config.fixedShift] & 0xff];
                                src += srcStep;
                            }
                            if (--chunkRows == 0) {
                                drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, drawY, scaledW, drawRows, usePlayer);
                                drawRows = rowsPerChunk;
                                drawY -= rowsPerChunk;
                                chunkRows = rowsPerChunk;
                                dst = chunkSize;
                            }
                        }
                    } else {
                        int srcX;
                        int srcStep;
                        if ((mirror & 1) != 0) {
                            srcX = (fullW - skipLeft - 1) * stepX;
                            srcStep = -stepX;
                        } else {
                            srcX = skipLeft * stepX;
                            srcStep = stepX;
                        }
                        int dst = 0;
                        if (!blend && !usePlayer) {
                            int alphaBits = (alpha & 0xff) << 24;
                            int row = 0;
                            int srcY = skipTop * stepY;
                            while (row < scaledH) {
                                int rowStart = (srcY >> Config.fixedShift) * rawW;
                                int col = 0;
                                int src = srcX;
                                while (col < scaledW) {
                                    int index = rowStart + (src >> Config.fixedShift);
                                    // The palette entry's own alpha is replaced by the fixed alpha
                                    // byte.
                                    pixels[dst++] = alphaBits | tileSrc[pixelSrc[index] & 0xff] & 0xffffff;
                                    col++;
                                    src += srcStep;
                                }
                                if (--rowsLeft == 0) {
                                    drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, chunkY, scaledW, rowsPerChunk, true);
                                    chunkY += rowsPerChunk;
                                    rowsLeft = rowsPerChunk;
                                    dst = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        } else if (!blend && usePlayer) {
                            int alphaBits = (alpha & 0xff) << 24;
                            int row = 0;
                            int srcY = skipTop * stepY;
                            while (row < scaledH) {
                                int rowStart = (srcY >> Config.fixedShift) * rawW;
                                int col = 0;
                                int src = srcX;
                                while (col < scaledW) {
                                    int color;
                                    // The key-color test is made on the palette color, after the
                                    // lookup.
                                    if ((color = tileSrc[pixelSrc[rowStart + (src >> Config.fixedShift)] & 0xff] & 0xffffff) != 16711935
                                            && color != 0) {
                                        pixels[dst++] = alphaBits | color;
                                    } else {
                                        pixels[dst++] = 0;
                                    }
                                    col++;
                                    src += srcStep;
                                }
                                if (--rowsLeft == 0) {
                                    drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, chunkY, scaledW, rowsPerChunk, true);
                                    chunkY += rowsPerChunk;
                                    rowsLeft = rowsPerChunk;
                                    dst = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        } else {
                            int row = 0;
                            int srcY = skipTop * stepY;
                            while (row < scaledH) {
                                int rowStart = (srcY >> Config.fixedShift) * rawW;
                                int col = 0;
                                int src = srcX;
                                while (col < scaledW) {
                                    int index = rowStart + (src >> Config.fixedShift);
                                    // The palette entry's alpha is scaled by alpha, so 255 at
                                    // alpha 128 gives 127.
                                    int pixelAlpha = (tileSrc[pixelSrc[index] & 0xff] >>> 24) * alpha >> 8;
                                    int alphaBits = (pixelAlpha & 0xff & 0xff) << 24;
                                    pixels[dst++] = alphaBits | tileSrc[pixelSrc[index] & 0xff] & 0xffffff;
                                    col++;
                                    src += srcStep;
                                }
                                if (--rowsLeft == 0) {
                                    drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, chunkY, scaledW, rowsPerChunk, true);
                                    chunkY += rowsPerChunk;
                                    rowsLeft = rowsPerChunk;
                                    dst = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        }
                        // Draws the last partial chunk, if rows are left over.
                        if (rowsLeft != rowsPerChunk) {
                            drawShadedSprite(gfx, pixels, 0, scaledW, offsetX, chunkY, scaledW, rowsPerChunk - rowsLeft, true);
                        }
                    }
                    // Even when doDraw is false, no buffer is returned from scaling.
                    return null;
                }
                return null;
            }
        } else if ((bannerX & 0x20000) == 0 && (bannerX & 0x10000) == 0) {
            if ((bannerX & 0x1000) != 0) {
                if (Config.alphaEffectOn) {
                    int mode = bannerTable[12][0];
                    boolean blend = mode == 1 ? false : mode == 2 ? true : outline;
                    int amount = bannerTable[12][1];
                    // The palette is first expanded into colors, and the expanded array goes to
                    // the same helper drawFiltered uses.
                    return scaleAlpha(expandPalette(pixelSrc, tileSrc, pixels), pixels, rawW * rawH,
                                      amount, usePlayer, blend);
                }
            } else if ((bannerX & 0x200) != 0) {
                if (Config.grayEffectOn) {
                    int mode = bannerTable[9][0];
                    boolean blend = mode == 1 ? false : mode == 2 ? true : outline;
                    int first = bannerTable[9][2];
                    int second = bannerTable[9][1];
                    return convertToGray(expandPalette(pixelSrc, tileSrc, pixels), pixels, rawW * rawH,
                                         first, second, usePlayer, blend);
                }
            } else if ((bannerX & 0x400) != 0) {
                if (Config.shadeEffectOn) {
                    int mode = bannerTable[10][0];
                    boolean blend = mode == 1 ? false : mode == 2 ? true : outline;
                    return applyShadeEffect(gfx, expandPalette(pixelSrc, tileSrc, pixels), pixels,
                                            offsetX, offsetY, rawW, rawH, blend);
                }
            } else if ((bannerX & 0x20) != 0) {
                if (Config.firstSpriteEffectOn) {
                    // The indexed sprite helper gets the raw indices and palette, not expanded
                    // colors.
                    return drawSpriteIndexed(gfx, pixelSrc, tileSrc, pixels, offsetX, offsetY, rawW, rawH, flip,
                                             bannerX & 0x1e0, bannerTable[5][0], 0, true);
                }
            } else if ((bannerX & 0x40) != 0) {
                if (Config.secondSpriteEffectOn) {
                    return drawSpriteIndexed(gfx, pixelSrc, tileSrc, pixels, offsetX, offsetY, rawW, rawH, flip,
                                             bannerX & 0x1e0, bannerTable[6][0], 0, true);
                }
            } else if ((bannerX & 0x80) == 0 && (bannerX & 0x100) == 0) {
                if ((bannerX & 0x4000) != 0) {
                    if (Config.replaceEffectOn) {
                        int color = bannerTable[14][0];
                        // Key colors are replaced after expansion, on the resolved palette colors.
                        return replaceTransparent(expandPalette(pixelSrc, tileSrc, pixels), pixels, rawW * rawH, color);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks up every index in the palette, walking from the last entry to the first. The output
     * gets indices.length entries, so the array from reuseBuffer must be at least that long. Each
     * byte is masked to 0..255 before indexing, so the palette needs an entry for every index that
     * appears.
     */
    private static final int[] expandPalette(byte indices[], int palette[], int pixels[])
    {
        int result[] = TileMap.spareBuffer(pixels);
        int i = indices.length;
        while (--i >= 0)
            result[i] = palette[indices[i] & 0xff];

        return result;
    }

}
