/*
 * Builds blended sprite pixels, gradients and antialiased lines in software for a MIDP Canvas, and
 * keeps touch-pointer state. drawSprite clips a sprite against the current clip, which it turns a
 * quarter turn when the screen is rotated, and can pull the captured background under the sprite
 * into dst. It then reads the source in the order the transform bits give and mixes it into dst
 * with one or more per-channel blend loops, returning the result rather than drawing it. The
 * gradient and line routines fill small pixel buffers from TileMap and push them through
 * drawTransformed. Pointer state lives either per pointer in arrays or in single static fields,
 * chosen by Config.pointerCount, and every touch helper does nothing or returns false while
 * Config.touchEnabled is off.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances and all callers share the same pointer, banner and
 * background state.
 */
public final class Game extends Canvas implements Runnable
{
    private static int[] pixelCache;
    // lastTickTime: declared in Game.2.java; shortTable: declared in Game.13.java; cursorX, cursorY, busy,
    // screenGraphics: declared in Game.java; touchX and touchY are frontSpeed and frontAlpha (see below)
    private static boolean[] flagTable;
    /**
     * Read once from Config.screenHeight when the class loads; mirrorPointerPosition subtracts a
     * stored x from it to turn a touch point.
     */
    static int height = Config.screenHeight;
    /**
     * Gates the background read in drawSprite: while it is false, dst keeps whatever the caller
     * left in it before blending starts.
     */
    // backgroundCaptured is flagU2, declared in Game.java and set once Game.2 has created backgroundImage
    /**
     * Written by drawSprite on each visible blend: bannerY and bannerW take the oriented width and
     * height, and bannerShown is true when the blend alpha was below 255.
     */
    // bannerShown, bannerY, backgroundImage: declared in Game.java; bannerW: declared in Game.15.java
    /**
     * State code of the only pointer in single-pointer mode; in multi-pointer mode it mirrors the
     * code of pointer 0.
     */
    // dataCount: declared in Game.12.java
    /**
     * Position of pointer 0, with frontSpeed acting as x and frontAlpha as y in
     * mirrorPointerPosition.
     */
    // frontSpeed and frontAlpha: declared in Game.3.java
    /**
     * Takes the command type of a matching GLSetPointer command in addCommand, in place of adding
     * that command to the canvas.
     */
    // activePointerId: declared in Game.6.java
    /**
     * Per-pointer x, y and state code, indexed by pointer number and used only when
     * Config.pointerCount is above 1; panelColors holds the codes 1 to 4 that the isPointer
     * methods test.
     */
    // panelX, panelY: declared in Game.6.java; panelColors: declared in Game.12.java

    /**
     * Builds the blended pixels of a w by h sprite into dst and returns dst; dst must hold at
     * least the oriented width times the oriented height ints. When clipping leaves nothing
     * visible, it returns src untouched and leaves dst and the banner fields as they were.
     * graphics is read only for its clip, and nothing is drawn here. The blend bits 32, 64, 128
     * and 256 are tested separately, so several set bits run their loops one after another over
     * the same dst.
     */
    static final int[] drawSprite(Graphics graphics, int[] src, int[] dst,
            int x, int y, int w, int h, int transform, int blendMode, int alpha, int blendParam,
            boolean readBackground)
    {
        int skipX = 0;
        int skipY = 0;
        int orientedW = w;
        int orientedH = h;
        int clipX = getOrientedClipX(graphics, true);
        int clipY = getOrientedClipY(graphics, true);
        int clipW = getOrientedClipWidth(graphics, true);
        int clipH = getOrientedClipHeight(graphics, true);
        // In rotated mode the clip is turned into sprite space: x becomes viewHeight minus the
        // clip's bottom edge, y takes the old x, and width and height trade places. Example:
        // viewHeight 240 and clip (10, 20, 100, 50) give (170, 10, 50, 100).
        if (Config.screenRotated)
        {
            int swap = clipX;
            clipX = TileMap.screenHeight - clipY - clipH;
            clipY = swap;
            swap = clipW;
            clipW = clipH;
            clipH = swap;
        }

        // a 90-degree transform swaps the sprite's width and height
        if ((transform & 4) != 0)
        {
            orientedW = orientedH;
            orientedH = w;
        }

        int visibleW = orientedW;
        int visibleH = orientedH;
        // The right and bottom edges are trimmed first, then the left and top. x and y move onto
        // the clip edge so the background read starts at the first visible pixel, and skipX and
        // skipY record how far into the sprite that pixel lies. Example: x -3, clipX 0 and width
        // 10 give skipX 3 and visibleW 7.
        if (y + visibleH > clipH + clipY)
        {
            visibleH = clipH + clipY - y;
        }

        if (x + visibleW > clipW + clipX)
        {
            visibleW = clipW + clipX - x;
        }

        if (x < clipX)
        {
            skipX = clipX - x;
            visibleW -= skipX;
            x += clipX - x;
        }

        if (y < clipY)
        {
            skipY = clipY - y;
            visibleH -= skipY;
            y += clipY - y;
        }

        // A sprite that is empty or fully clipped fails one of these tests, and the method then
        // returns src rather than dst.
        if (orientedW > 0 && visibleW > 0)
        {
            if (orientedH > 0 && visibleH > 0)
            {
                if (readBackground)
                {
                    // The background is read packed, with stride visibleW, into the start of dst;
                    // the loop below then spreads it out.
                    if (flagU2)
                    {
                        getRgb(backgroundImage, dst, 0, visibleW, x, y, visibleW, visibleH);
                    }
                }

                // spread the clipped rows back out to the full sprite stride
                if (visibleW != orientedW || visibleH != orientedH)
                {
                    // Rows are moved bottom-up because each target offset, skipX + (row + skipY) *
                    // orientedW, is never below its source offset row * visibleW. Moving them
                    // top-down would overwrite packed rows that have not been moved yet.
                    for (int row = visibleH - 1; row >= 0; --row)
                    {
                        System.arraycopy(dst, row * visibleW, dst, skipX + (row + skipY) * orientedW, visibleW);
                    }
                }

                // For a quarter turn the source is read column by column. srcRow steps by rowDir
                // and picks the source column (0 to w - 1) for each output row. columnStep, plus
                // or minus orientedH (which equals w here), walks through the source rows for each
                // output column. Bit 1 reverses the column order, and without bit 2 the source
                // rows are read from last to first. The blend loops always write dst in plain
                // row-major order from index 0.
                if ((transform & 4) != 0)
                {
                    int rowStart = 0;
                    int rowEnd = orientedH;
                    int rowDir = 1;
                    if ((transform & 1) != 0)
                    {
                        rowStart = orientedH - 1;
                        rowEnd = -1;
                        rowDir = -1;
                    }

                    int lastColumn = orientedW - 1;
                    int columnStep = -orientedH;
                    int columnStart = (orientedW - 1) * orientedH;
                    if ((transform & 2) != 0)
                    {
                        columnStep = orientedH;
                        columnStart = 0;
                    }

                    int srcRowStep = rowDir;
                    int srcRow = rowStart;
                    if ((blendMode & 32) != 0)
                    {
                        blendAdditive(src, srcRow, columnStart, srcRowStep, dst, rowStart, rowDir, rowEnd, lastColumn, columnStep, alpha);
                    }

                    if ((blendMode & 64) != 0)
                    {
                        blendModulate(src, srcRow, columnStart, srcRowStep, dst, rowStart, rowDir, rowEnd, lastColumn, columnStep, alpha);
                    }

                    if ((blendMode & 128) != 0)
                    {
                        blendPixels(src, srcRow, columnStart, srcRowStep, dst, rowStart, rowDir, rowEnd, lastColumn, columnStep, alpha, blendParam);
                    }

                    if ((blendMode & 256) != 0)
                    {
                        colorDodgeRows(src, srcRow, columnStart, srcRowStep, dst, rowStart, rowDir, rowEnd, lastColumn, columnStep, alpha);
                    }
                } else
                {
                    // Without a quarter turn, output rows map to source rows of stride w: bit 2
                    // reads them bottom to top and bit 1 reads each row right to left. Example: w
                    // 4, h 3 and bit 2 set make srcRow start at 8 and step by -4.
                    int rowStart = 0;
                    int rowEnd = orientedH;
                    int rowDir = 1;
                    if ((transform & 2) != 0)
                    {
                        rowStart = orientedH - 1;
                        rowEnd = -1;
                        rowDir = -1;
                    }

                    int lastColumn = orientedW - 1;
                    int columnStep = 1;
                    int columnStart = 0;
                    if ((transform & 1) != 0)
                    {
                        columnStep = -1;
                        columnStart = orientedW - 1;
                    }

                    int srcRowStep = rowDir * w;
                    int srcRow = rowStart * w;
                    if ((blendMode & 32) != 0)
                    {
                        blendAdditive(src, srcRow, columnStart, srcRowStep, dst, rowStart, rowDir, rowEnd, lastColumn, columnStep, alpha);
                    }

                    if ((blendMode & 64) != 0)
                    {
                        blendModulate(src, srcRow, columnStart, srcRowStep, dst, rowStart, rowDir, rowEnd, lastColumn, columnStep, alpha);
                    }

                    if ((blendMode & 128) != 0)
                    {
                        blendPixels(src, srcRow, columnStart, srcRowStep, dst, rowStart, rowDir, rowEnd, lastColumn, columnStep, alpha, blendParam);
                    }

                    if ((blendMode & 256) != 0)
                    {
                        colorDodgeRows(src, srcRow, columnStart, srcRowStep, dst, rowStart, rowDir, rowEnd, lastColumn, columnStep, alpha);
                    }
                }

                // Written only on this visible path, so a fully clipped call leaves the previous
                // values in place.
                bannerY = orientedW;
                bannerW = orientedH;
                bannerShown = alpha < 255;
                return dst;
            } else
            {
                return src;
            }
        } else
        {
            return src;
        }
    }

    /**
     * Expands data through palette with expandPalette, with dst as its buffer argument, then runs
     * drawSprite with the expanded pixels as the source, keeping the same position, size,
     * transform and blend arguments.
     */
    private static int[] drawSpriteIndexed(Graphics graphics, byte[] data, int[] palette, int[] dst,
            int x, int y, int w, int h, int transform, int blendMode,
            int alpha, int blendParam, boolean readBackground)
    {
        return drawSprite(graphics, expandPalette(data, palette, dst), dst, x, y, w, h, transform, blendMode, alpha, blendParam, true);
    }

    /**
     * Reads src at srcRow + srcColumn, moving srcColumnStep per pixel and srcRowStep per row as
     * drawSprite set them up, and writes dst in order from index 0. Each channel is mixed with a
     * contrast formula: below 128 it is multiplied (2ab / 256), and at 128 or above it is screened
     * (255 - 2(255 - a)(255 - b) / 256). When mode is 0 the source channel picks the branch; any
     * other mode lets the destination channel pick it.
     */
    private static final void blendPixels(int[] src, int srcRow, int srcColumn, int srcRowStep, int[] dst, int rowStart, int rowDir, int rowEnd, int lastColumn, int srcColumnStep, int alpha, int mode)
    {
        int dstIndex = 0;
        if (mode == 0)
        {
            for (int row = rowStart; row != rowEnd; row += rowDir)
            {
                int srcIndex = srcRow + srcColumn;
                for (int column = lastColumn; column >= 0; --column)
                {
                    int dstPixel = dst[dstIndex];
                    int srcPixel = src[srcIndex];
                    int dstRed = dstPixel >> 16 & 255;
                    int dstGreen = dstPixel >> 8 & 255;
                    int dstBlue = dstPixel & 255;
                    int srcRed = srcPixel >> 16 & 255;
                    int srcGreen = srcPixel >> 8 & 255;
                    int srcBlue = srcPixel & 255;
                    int red;
                    // Example: srcRed 64 with dstRed 200 gives 64 * 200 >> 7 = 100; srcRed 200
                    // with dstRed 100 gives 255 - (55 * 155 >> 7) = 255 - 66 = 189.
                    if (srcRed < 128)
                    {
                        red = srcRed * dstRed >> 7;
                    } else
                    {
                        red = 255 - ((255 - srcRed) * (255 - dstRed) >> 7);
                    }

                    int green;
                    if (srcGreen < 128)
                    {
                        green = srcGreen * dstGreen >> 7;
                    } else
                    {
                        green = 255 - ((255 - srcGreen) * (255 - dstGreen) >> 7);
                    }

                    int blue;
                    if (srcBlue < 128)
                    {
                        blue = srcBlue * dstBlue >> 7;
                    } else
                    {
                        blue = 255 - ((255 - srcBlue) * (255 - dstBlue) >> 7);
                    }

                    // The alpha byte is always replaced by alpha, and only its low 8 bits survive
                    // the shift, so 256 acts as 0.
                    dst[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                    srcIndex += srcColumnStep;
                    dstIndex++;
                }

                srcRow += srcRowStep;
            }
        } else
        {
            for (int row = rowStart; row != rowEnd; row += rowDir)
            {
                int srcIndex = srcRow + srcColumn;
                for (int column = lastColumn; column >= 0; --column)
                {
                    int srcPixel = src[srcIndex];
                    int dstPixel = dst[dstIndex];
                    int srcRed = srcPixel >> 16 & 255;
                    int srcGreen = srcPixel >> 8 & 255;
                    int srcBlue = srcPixel & 255;
                    int dstRed = dstPixel >> 16 & 255;
                    int dstGreen = dstPixel >> 8 & 255;
                    int dstBlue = dstPixel & 255;
                    int red;
                    // Same formulas with the roles swapped: here the destination channel's own
                    // level decides between multiply and screen.
                    if (dstRed < 128)
                    {
                        red = dstRed * srcRed >> 7;
                    } else
                    {
                        red = 255 - ((255 - dstRed) * (255 - srcRed) >> 7);
                    }

                    int green;
                    if (dstGreen < 128)
                    {
                        green = dstGreen * srcGreen >> 7;
                    } else
                    {
                        green = 255 - ((255 - dstGreen) * (255 - srcGreen) >> 7);
                    }

                    int blue;
                    if (dstBlue < 128)
                    {
                        blue = dstBlue * srcBlue >> 7;
                    } else
                    {
                        blue = 255 - ((255 - dstBlue) * (255 - srcBlue) >> 7);
                    }

                    dst[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                    srcIndex += srcColumnStep;
                    dstIndex++;
                }

                srcRow += srcRowStep;
            }
        }

    }

    /**
     * For each channel, divides the destination by the inverse of the source, (d << 8) / (255 -
     * s), and clamps the result to 255. Pixels are written to dst in row-major order with alpha as
     * the new alpha byte. Example: d 50 and s 155 give 12800 / 100 = 128, while d 100 and s 155
     * give 256, which is clamped to 255.
     */
    private static final void colorDodgeRows(int[] src, int srcRow, int srcColumn, int srcRowStep, int[] dst, int rowStart, int rowDir, int rowEnd, int lastColumn, int srcColumnStep, int alpha)
    {
        int dstIndex = 0;

        for (int row = rowStart; row != rowEnd; row += rowDir)
        {
            int srcIndex = srcRow + srcColumn;
            for (int column = lastColumn; column >= 0; --column)
            {
                int dstPixel = dst[dstIndex];
                int srcPixel = src[srcIndex];
                int dstRed = dstPixel >> 16 & 255;
                int dstGreen = dstPixel >> 8 & 255;
                int dstBlue = dstPixel & 255;
                int srcRed = srcPixel >> 16 & 255;
                int srcGreen = srcPixel >> 8 & 255;
                int srcBlue = srcPixel & 255;
                int red;
                // A source channel of 255 would make the divisor zero, so it maps straight to 255
                // before any division.
                if (srcRed == 255)
                {
                    red = 255;
                } else
                {
                    red = (dstRed << 8) / (255 - srcRed);
                    if (red > 255)
                    {
                        red = 255;
                    }
                }

                int green;
                if (srcGreen == 255)
                {
                    green = 255;
                } else
                {
                    green = (dstGreen << 8) / (255 - srcGreen);
                    if (green > 255)
                    {
                        green = 255;
                    }
                }

                int blue;
                if (srcBlue == 255)
                {
                    blue = 255;
                } else
                {
                    blue = (dstBlue << 8) / (255 - srcBlue);
                    if (blue > 255)
                    {
                        blue = 255;
                    }
                }

                dst[dstIndex] = alpha << 24 | red << 16 | green << 8 | blue;
                srcIndex += srcColumnStep;
                dstIndex++;
            }

            srcRow += srcRowStep;
        }

    }

    /**
     * Fills the rectangle with one-pixel lines whose colour runs from fromColor to toColor,
     * channel by channel in 16.16 fixed point; the alpha bytes are ignored. direction sets where
     * fromColor sits: 4 at the right edge, 8 at the left, 16 at the bottom and 32 at the top. Any
     * other value draws nothing.
     */
    public static void fillGradient(Graphics graphics, int x, int y, int w, int h, int fromColor, int toColor, int direction)
    {
        int fromRed = fromColor >> 16 & 255;
        int fromGreen = fromColor >> 8 & 255;
        int fromBlue = fromColor & 255;
        int toRed = toColor >> 16 & 255;
        int toGreen = toColor >> 8 & 255;
        int toBlue = toColor & 255;
        int deltaRed = toRed - fromRed;
        int deltaGreen = toGreen - fromGreen;
        int deltaBlue = toBlue - fromBlue;
        int right = x + w - 1;
        int bottom = y + h - 1;
        int red = fromRed << 16;
        int green = fromGreen << 16;
        int blue = fromBlue << 16;
        if (direction == 4)
        {
            // span is w - 1, so the last line lands on toColor exactly; a width of 1 makes span
            // zero and the division throws ArithmeticException. Example: red 0 to 255 with w 5
            // gives a step of 4177920 and lines at red 0, 63, 127, 191 and 255.
            int span = right - x;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;

            for (int lineX = right; lineX >= x; --lineX)
            {
                int currentBlue = blue >> 16;
                int currentGreen = green >> 16;
                int currentRed = red >> 16;
                graphics.setColor(currentRed << 16 | currentGreen << 8 | currentBlue);
                drawLine(graphics, lineX, y, lineX, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 8)
        {
            int span = right - x;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;

            for (int lineX = x; lineX <= right; ++lineX)
            {
                int currentBlue = blue >> 16;
                int currentGreen = green >> 16;
                int currentRed = red >> 16;
                graphics.setColor(currentRed << 16 | currentGreen << 8 | currentBlue);
                drawLine(graphics, lineX, y, lineX, bottom);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 16)
        {
            // Same scheme down the height, so h must be at least 2 for the same reason.
            int span = bottom - y;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;

            for (int lineY = bottom; lineY >= y; --lineY)
            {
                int currentBlue = blue >> 16;
                int currentGreen = green >> 16;
                int currentRed = red >> 16;
                graphics.setColor(currentRed << 16 | currentGreen << 8 | currentBlue);
                drawLine(graphics, x, lineY, right, lineY);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (direction == 32)
        {
            int span = bottom - y;
            int stepRed = (deltaRed << 16) / span;
            int stepGreen = (deltaGreen << 16) / span;
            int stepBlue = (deltaBlue << 16) / span;

            for (int lineY = y; lineY <= bottom; ++lineY)
            {
                int currentBlue = blue >> 16;
                int currentGreen = green >> 16;
                int currentRed = red >> 16;
                graphics.setColor(currentRed << 16 | currentGreen << 8 | currentBlue);
                drawLine(graphics, x, lineY, right, lineY);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        }

    }

    /**
     * Fills a rectangle through screenGraphics with a vertical gradient that includes alpha. The
     * top row gets startColor, the second parameter, and the bottom row gets endColor, the first.
     * Every pixel in a row shares one colour, so a single strip of chunk columns is built once and
     * drawn repeatedly across the width.
     */
    private static void fillGradientRect(int x, int y, int w, int h, int endColor, int startColor, int mode)
    {
        int remaining = w;
        int color = startColor;
        int[] pixels = TileMap.spareBuffer((int[]) null);
        // number of columns that fit in the shared pixel buffer for the whole height
        int chunk = w < pixels.length / h ? w : pixels.length / h;
        int startAlpha = startColor >>> 24;
        int startRed = startColor >> 16 & 255;
        int startGreen = startColor >> 8 & 255;
        int startBlue = startColor & 255;
        int endAlpha = endColor >>> 24;
        int endRed = endColor >> 16 & 255;
        int endGreen = endColor >> 8 & 255;
        int endBlue = endColor & 255;
        // steps is h - 1, so the bottom row reaches endColor; an h of 1 makes it zero and the
        // division throws ArithmeticException.
        int steps = h - 1;
        int stepAlpha = (endAlpha - startAlpha << 16) / steps;
        int stepRed = (endRed - startRed << 16) / steps;
        int stepGreen = (endGreen - startGreen << 16) / steps;
        int stepBlue = (endBlue - startBlue << 16) / steps;
        int alpha = startAlpha << 16;
        int red = startRed << 16;
        int green = startGreen << 16;
        int blue = startBlue << 16;
        int index = 0;

        // Fills h rows of chunk pixels each, with stride chunk; row 0 uses startColor itself and
        // each later row uses the stepped colour.
        for (int row = 0; row < h; ++row)
        {
            int count = chunk;
            while (--count >= 0)
            {
                pixels[index] = color;
                index++;
            }

            alpha += stepAlpha;
            red += stepRed;
            green += stepGreen;
            blue += stepBlue;
            // Each 16.16 channel already holds its integer byte at bits 16 to 23, so alpha moves
            // up 8, red stays put, green moves down 8 and blue down 16, each masked to its own
            // byte.
            color = alpha << 8 & -16777216 | red & 16711680 | green >> 8 & '\uff00' | blue >> 16 & 255;
        }

        // Draws the same strip from left to right, narrowing the last one to the width that
        // remains. Example: a buffer of 1000 and h 100 give chunk 10, so w 25 is drawn as strips
        // of 10, 10 and 5.
        for (; remaining > 0; remaining -= chunk)
        {
            drawTransformed(screenGraphics, pixels, 0, chunk, x, y, chunk < remaining ? chunk : remaining, h, true, true, 0, -1, true);
            x += chunk;
        }

    }

    /**
     * The label is compared with ==, which in Java tests object identity, so only a label that is
     * the very same String instance as the literal takes the first path; every other command goes
     * to Canvas.addCommand.
     */
    public final void addCommand(Command command)
    {
        // a "GLSetPointer" command is not added; only its type is kept
        if (Config.touchEnabled && Config.pointerCount > 1 && command.getLabel() == "GLSetPointer")
        {
            int commandType = command.getCommandType();
            if (Config.touchEnabled && Config.pointerCount > 1)
            {
                activePointerId = commandType;
            }
        } else
        {
            super.addCommand(command);
        }

    }

    /**
     * Hands off to dispatchPointerLegacy only when more than one pointer is configured, and that
     * method acts only with one or fewer, so for a given Config the two never call each other more
     * than once in a row.
     */
    private static void dispatchPointer(int oldState, int newState)
    {
        if (Config.touchEnabled && Config.pointerCount > 1)
        {
            dispatchPointerLegacy(oldState, newState);
        }

    }

    private static void dispatchPointerLegacy(int oldState, int newState)
    {
        if (Config.touchEnabled && Config.pointerCount <= 1)
        {
            dispatchPointer(oldState, newState);
        }

    }

    /**
     * Stores a new state code for a pointer after passing the old and new codes to the dispatcher.
     * With several pointers the code is kept per pointer in panelColors, and pointer 0's code is
     * copied into dataCount. With one pointer, dataCount alone holds the code and the pointer
     * argument is ignored.
     */
    private static void setPointerType(int pointer, int state)
    {
        if (Config.touchEnabled)
        {
            if (Config.pointerCount > 1)
            {
                // The dispatch has to come before the store so it still sees the old code.
                dispatchPointerLegacy(panelColors[pointer], state);
                panelColors[pointer] = state;
                if (pointer == 0)
                {
                    dataCount = state;
                }
            } else
            {
                dispatchPointer(dataCount, state);
                dataCount = state;
            }
        }

    }

    /**
     * Turns a stored touch point a quarter turn: the new x is the old y and the new y is height
     * minus the old x. Example: height 320 turns (10, 50) into (50, 310), and a second call gives
     * (310, 270) rather than the start. Pointer 0's position in frontSpeed and frontAlpha is
     * turned as well, whatever the pointer count.
     */
    private static void mirrorPointerPosition(int pointer)
    {
        if (Config.touchEnabled)
        {
            int swap;
            if (Config.pointerCount > 1)
            {
                swap = panelY[pointer];
                panelY[pointer] = height - panelX[pointer];
                panelX[pointer] = swap;
            }

            if (pointer == 0)
            {
                swap = frontAlpha;
                frontAlpha = height - frontSpeed;
                frontSpeed = swap;
            }
        }

    }

    /**
     * This method and the three below test the same stored code against 2, 1, 3 and 4 in turn. In
     * single-pointer mode they read dataCount and ignore the pointer argument.
     */
    private static boolean isPointerReleased(int pointer)
    {
        if (Config.touchEnabled)
        {
            if (Config.pointerCount > 1)
            {
                return panelColors[pointer] == 2;
            } else
            {
                return dataCount == 2;
            }
        } else
        {
            return false;
        }
    }

    private static boolean isPointerPressed(int pointer)
    {
        if (Config.touchEnabled)
        {
            if (Config.pointerCount > 1)
            {
                return panelColors[pointer] == 1;
            } else
            {
                return dataCount == 1;
            }
        } else
        {
            return false;
        }
    }

    private static boolean isPointerHeld(int pointer)
    {
        if (Config.touchEnabled)
        {
            if (Config.pointerCount > 1)
            {
                return panelColors[pointer] == 3;
            } else
            {
                return dataCount == 3;
            }
        } else
        {
            return false;
        }
    }

    private static boolean isPointerMoved(int pointer)
    {
        if (Config.touchEnabled)
        {
            if (Config.pointerCount > 1)
            {
                return panelColors[pointer] == 4;
            } else
            {
                return dataCount == 4;
            }
        } else
        {
            return false;
        }
    }

    /**
     * Offsets run from -halfThickness up to halfThickness - 1, laid across y for shallow lines and
     * across x for steep ones. Example: thickness 5 gives offsets -2 to 1, so four lines are
     * drawn, and a thickness of 1 draws none. Each line's alpha fades from alpha to 47.
     */
    static void drawThickLine(Graphics graphics, int thickness, int x1, int y1, int x2, int y2, int color, int alpha, int style)
    {
        int distanceX = Math.abs(x2 - x1);
        int distanceY = Math.abs(y2 - y1);
        int halfThickness = thickness >> 1;

        // draw parallel lines offset across the minor axis
        for (int offset = -halfThickness; offset < halfThickness; ++offset)
        {
            if (distanceX > distanceY)
            {
                drawLine(graphics, x1, y1 + offset, x2, y2 + offset, color, alpha, 47);
            } else
            {
                drawLine(graphics, x1 + offset, y1, x2 + offset, y2, color, alpha, 47);
            }
        }

    }

    /**
     * Steps one pixel at a time along the major axis, splitting each step's coverage between two
     * neighbouring pixels on the minor axis and interpolating alpha from startAlpha to endAlpha,
     * all in 16.16 fixed point. color supplies the RGB, and its top byte should be zero because
     * the computed alpha is ORed over it.
     */
    private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int startAlpha, int endAlpha)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy))
        {
            // The endpoints are swapped so that x increases, and the alphas are swapped with them
            // so each alpha stays tied to its own end.
            if (x2 < x1)
            {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
                swap = startAlpha;
                startAlpha = endAlpha;
                endAlpha = swap;
            }

            int spanX = x2 - x1;
            int spanY = y2 - y1;
            int slope = 0;
            if (spanX != 0)
            {
                slope = (spanY << 16) / spanX;
            }

            int startX = x1;
            int startY = (y1 << 16) + 0;
            // firstY starts one slope step past y1, so the first column drawn is already advanced
            // by one step.
            int firstY = startY + slope;
            int endX = x2;
            int alphaStep = 0;
            if (spanX != 0)
            {
                alphaStep = (endAlpha - startAlpha << 16) / spanX;
            }

            int[] pixels = TileMap.spareBuffer((int[]) null);
            int firstAlpha = startAlpha << 16;
            int drawn = 0;
            // Start and end are clamped to the clip's horizontal range, and y and alpha jump ahead
            // by the skipped columns instead of stepping through them. The loop stops before endX
            // and before the clip's right edge.
            int fromX = startX > graphics.getClipX() ? startX : graphics.getClipX();
            int toX = endX < graphics.getClipX() + graphics.getClipWidth() ? endX : graphics.getClipX() + graphics.getClipWidth();
            int skipped = fromX - startX;
            int fixedY = firstY + slope * skipped;
            int fixedAlpha = firstAlpha + alphaStep * skipped;
            int clipBottom = graphics.getClipY() + graphics.getClipHeight();
            int clipTop = graphics.getClipY();

            for (int px = fromX; px < toX; ++px)
            {
                int py;
                if ((py = fixedY >> 16) >= clipTop && py < clipBottom)
                {
                    drawn = 1;
                    // split the coverage between the two pixels straddling the line
                    int fraction = fixedY & '\uffff';
                    // The upper pixel gets weight 1 - fraction and the lower gets fraction, each
                    // as 0 to 255 times the 16.16 alpha, and the top byte of that product is
                    // weight * alpha / 256. The product can pass int range, but wrapping keeps the
                    // low 32 bits, so the masked byte is still correct. Example: alpha 200 and
                    // fraction one quarter give 191 * 200, or 149, above and 64 * 200, or 50,
                    // below.
                    pixels[0] = (65535 - fraction >> 8) * fixedAlpha & -16777216 | color;
                    pixels[1] = (fraction >> 8) * fixedAlpha & -16777216 | color;
                    // Draws the pair as a one-wide, two-tall column through drawTransformed.
                    drawTransformed(graphics, pixels, 0, 1, px, py, 1, 2, true, true, 0, -1, true);
                    fixedY += slope;
                    fixedAlpha += alphaStep;
                } else
                {
                    fixedY += slope;
                    fixedAlpha += alphaStep;
                    // y only moves one way, so once a drawn line leaves the vertical clip it
                    // cannot return, and the rest of the line is skipped.
                    if (drawn != 0)
                    {
                        return;
                    }
                }
            }
        } else
        {
            // Mirrors the x-major case with the axes swapped: the line is walked downward, and
            // each step lights a two-wide, one-tall pair of horizontal neighbours.
            if (y2 < y1)
            {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
                swap = startAlpha;
                startAlpha = endAlpha;
                endAlpha = swap;
            }

            int spanX = x2 - x1;
            int spanY = y2 - y1;
            int slope = 0;
            if (spanY != 0)
            {
                slope = (spanX << 16) / spanY;
            }

            int startY = y1;
            int startX = (x1 << 16) + 0;
            int firstX = startX + slope;
            int endY = y2;
            int alphaStep = 0;
            if (spanY != 0)
            {
                alphaStep = (endAlpha - startAlpha << 16) / spanY;
            }

            int firstAlpha = startAlpha << 16;
            int[] pixels = TileMap.pixelBuffer;
            int drawn = 0;
            int fromY = startY > graphics.getClipY() ? startY : graphics.getClipY();
            int toY = endY < graphics.getClipY() + graphics.getClipHeight() ? endY : graphics.getClipY() + graphics.getClipHeight();
            int skipped = fromY - startY;
            int fixedX = firstX + slope * skipped;
            int fixedAlpha = firstAlpha + alphaStep * skipped;
            int clipRight = graphics.getClipX() + graphics.getClipWidth();
            int clipLeft = graphics.getClipX();

            for (int py = fromY; py < toY; ++py)
            {
                int px;
                if ((px = fixedX >> 16) >= clipLeft && px < clipRight)
                {
                    drawn = 1;
                    // split the coverage between the two pixels straddling the line
                    int fraction = fixedX & '\uffff';
                    pixels[0] = (65535 - fraction >> 8) * fixedAlpha & -16777216 | color;
                    pixels[1] = (fraction >> 8) * fixedAlpha & -16777216 | color;
                    drawTransformed(graphics, pixels, 0, 2, px, py, 2, 1, true, true, 0, -1, true);
                    fixedX += slope;
                    fixedAlpha += alphaStep;
                } else
                {
                    fixedX += slope;
                    fixedAlpha += alphaStep;
                    if (drawn != 0)
                    {
                        // Same early exit as the x-major case, since x only moves one way.
                        return;
                    }
                }
            }
        }

    }

}
