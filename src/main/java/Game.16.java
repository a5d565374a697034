/*
 * Renders tiled regions and outlines, and applies per-pixel ARGB effects to sprite arrays. It also
 * keeps a small table of effect parameters with bit flags that record which effect ids are on. The
 * pixel routines read a source int array and write a destination array, and several of them set
 * bannerShown when their output can hold non-opaque alpha. Each effect id owns one row of
 * bannerTable: resetFeature restores a row's defaults, and enableFeature and disableFeature toggle
 * that id's bit in bannerX, and in fadeX for ids 0–4. Drawing goes through oriented clip getters
 * and drawTransformed, whose last flag is false in mirrored mode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {

	/**
	 * drawTiledRegion always paints with the row buffers[cursor2], so cursor2 must index a filled
	 * buffer before it is called.
	 */
	// buffers is asVec3, filled by setFillColor (touchCache in the notes; Game.15.java); drawTiledRegion is fillAlphaRect;
	// resetFeature is initModule. cursor2 is declared in Game.java
	
	// fadeX, bannerX and bannerTable: declared in Game.java
	/**
	 * Bit set indexed by effect id; bit n is set by enableFeature(n) and cleared by
	 * disableFeature(n).
	 */
	/**
	 * One row of parameters per effect id; resetFeature writes the defaults, and the effect
	 * methods read them, for example row 10 for the light band and row 13 for the value getters.
	 */
	
    private static boolean newBestTimeDialogEnabled;

	
    public static void fillAlphaRect(Graphics graphics, int regionX, int regionY, int regionWidth, int regionHeight) {
        // Works out the intersection of the requested region and the current clip, draws only
        // inside it, and restores the saved clip before returning.
        int savedClipX = getOrientedClipX(graphics, true);
        int savedClipY = getOrientedClipY(graphics, true);
        int savedClipW = getOrientedClipHeight(graphics, true);
        int savedClipH = getOrientedClipWidth(graphics, true);
        int clipRight = savedClipX + savedClipW;
        int clipBottom = savedClipY + savedClipH;
        int clipLeft = regionX > savedClipX ? regionX : savedClipX;
        int clipTop = regionY > savedClipY ? regionY : savedClipY;
        // Here clipWidth and clipHeight hold the right and bottom edges of the intersection; the
        // next two lines turn them into sizes.
        int clipWidth = regionX + regionWidth < clipRight ? regionX + regionWidth : clipRight;
        int clipHeight = regionY + regionHeight < clipBottom ? regionY + regionHeight : clipBottom;
        clipWidth -= clipLeft;
        clipHeight -= clipTop;
        // An empty or negative intersection leaves the clip untouched and draws nothing.
        if (clipWidth <= 0 || clipHeight <= 0) {
            return;
        }
        setClip(graphics, clipLeft, clipTop, clipWidth, clipHeight, true);
        // In mirrored mode the rectangle is rotated into buffer space: x becomes TileMap.height -
        // y - h, y becomes the old x, and width and height swap.
        if (Config.mirrored) {
            int temp = clipLeft; // must store the original x
            clipLeft = TileMap.screenHeight - clipTop - clipHeight;
            clipTop = temp;
            temp = clipWidth; // swap width and height
            clipWidth = clipHeight;
            clipHeight = temp;
        }

        // An area under one tile is drawn in a single call sized to the clip; for example, with
        // tileSize 16 a 10x10 clip (100 < 256) takes this path.
        if (clipWidth * clipHeight < Config.tileSize * Config.tileSize) {
            if (Config.mirrored) {
                drawTransformed(graphics, asVec3[cursor2], 0, clipWidth, clipLeft, clipTop, clipWidth, clipHeight, true, true, 0, -1, false);
            }
            else {
                drawTransformed(graphics, asVec3[cursor2], 0, clipWidth, clipLeft, clipTop, clipWidth, clipHeight, true, true, 0, -1, true);
            }
        }
        else {
            int rightEdge = clipLeft + clipWidth;
            int bottomEdge = clipTop + clipHeight;
            // Steps whole tiles from the clip origin; the last column and row may reach past the
            // edge, but the clip set above trims them.
            for (int x = clipLeft; x < rightEdge; x = x + Config.tileSize) {
                for (int y = clipTop; y < bottomEdge; y += Config.tileSize) {
                    if (Config.mirrored) {
                        drawTransformed(graphics, asVec3[cursor2], 0, Config.tileSize, x, y, Config.tileSize, Config.tileSize, true, true, 0, -1, false);
                    } else {
                        drawTransformed(graphics, asVec3[cursor2], 0, Config.tileSize, x, y, Config.tileSize, Config.tileSize, true, true, 0, -1, true);
                    }
                }
            }
        }
        // Restores the clip saved on entry so later drawing by the caller is not confined to this
        // region.
        setClip(graphics, savedClipX, savedClipY, savedClipW, savedClipH, true);
    }

    static void drawAlphaFrame(Graphics graphics, int x, int y, int width, int height, int alpha) {
        // The alpha argument is a packed ARGB value: the low 24 bits give the line colour and the
        // top byte the alpha passed to every edge.
        int color = alpha & 0xFFFFFF;
        alpha = alpha >>> 24; // top byte holds the alpha
        drawLine(graphics, x + 1, y, x + width, y, color, alpha, alpha);
        drawLine(graphics, x, y, x, y + height, color, alpha, alpha);
        drawLine(graphics, x + width, y + height, x + width, y, color, alpha, alpha);
        drawLine(graphics, x + width + 1, y + height, x, y + height, color, alpha, alpha);
    }

	/**
	 * Adds source RGB to destination RGB per channel with saturation, and replaces the destination
	 * alpha with the low byte of alpha.
	 */
	private static final void blendAdditive(int[] src, int sourceYStart, int sourceXStart, int sourceStride, int[] dst, int destYStart, int destYStep, int destYEnd, int width, int step, int alpha) {
		final int ALPHA_MASK = 0xFF;
		final int RED_MASK = 0xFF0000;
		final int GREEN_MASK = 0xFF00;
		final int BLUE_MASK = 0xFF;
		int i = 0;
		alpha &= ALPHA_MASK;
		alpha <<= 24;
		// destY must reach destYEnd exactly by steps of destYStep, since the test is != rather
		// than <.
		for (int destY = destYStart; destY != destYEnd; destY += destYStep) {
			int sourceX = sourceYStart + sourceXStart;
			// Counts from width down to 0, so each row handles width + 1 pixels; the destination
			// index i runs on across rows and is never reset.
			for (int x2 = width; x2 >= 0; x2--) {
				int sourceColor = src[sourceX];
				int dest = dst[i];
				int r = sourceColor & RED_MASK;
				int g = sourceColor & GREEN_MASK;
				int b = sourceColor & BLUE_MASK;
				int dr = dest & RED_MASK;
				int dg = dest & GREEN_MASK;
				int db = dest & BLUE_MASK;
				// Channels stay in place in their masks, so the sums are compared with the mask
				// itself; for example red 0xC0 plus 0x80 gives 0x140 in the red byte, above
				// 0xFF0000, and is clamped to 0xFF.
				if ((r = r + dr) > RED_MASK) {
					r = RED_MASK;
				}
				if ((g = g + dg) > GREEN_MASK) {
					g = GREEN_MASK;
				}
				if ((b = b + db) > BLUE_MASK) {
					b = BLUE_MASK;
				}
				dst[i] = alpha | r | g | b;
				sourceX += step;
				i++;
			}
			sourceYStart += sourceStride;
		}
	}

	// each channel becomes dest + source * dest / 64, clamped to 255
	private static final void blendModulate(int[] src, int sourceYStart, int sourceXStart, int sourceStride, int[] dst, int destYStart, int destYStep, int destYEnd, int width, int step, int alpha) {
		int i = 0;
		alpha &= 0xFF;
		alpha <<= 24;
		for (int destY = destYStart; destY != destYEnd; destY += destYStep) {
			int sourceX = sourceYStart + sourceXStart;
			for (int x2 = width; x2 >= 0; x2--) {
				int sourceColor = src[sourceX];
				int dest = dst[i];
				int r = sourceColor >> 16 & 0xFF;
				int g = sourceColor >> 8 & 0xFF;
				int b = sourceColor & 0xFF;
				int dr = dest >> 16 & 0xFF;
				int dg = dest >> 8 & 0xFF;
				int db = dest & 0xFF;
				// Example: source 32 over destination 100 gives (32*100 >> 6) + 100 = 50 + 100 =
				// 150.
				if ((r = (r * dr >> 6) + dr) > 0xFF) {
					r = 0xFF;
				}
				if ((g = (g * dg >> 6) + dg) > 0xFF) {
					g = 0xFF;
				}
				if ((b = (b * db >> 6) + db) > 0xFF) {
					b = 0xFF;
				}
				dst[i] = alpha | r << 16 | g << 8 | b;
				sourceX += step;
				i++;
			}
			sourceYStart += sourceStride;
		}
	}

    // copies the red channel into green and blue, optionally resetting the alpha
    private static final int[] convertToGray(int[] src, int[] dst, int length, int gray, int intensity, boolean fillRedGreen, boolean fillBlackAlpha) {
        final int RED_MASK = 0xFF;
        final int GREEN_MASK = 0xFF;
        final int BLUE_MASK = 0xFF;
        final int FULL_ALPHA = 255;
        // A negative intensity keeps the source alpha and red bytes and only changes green and
        // blue; a non-negative intensity also sets the alpha.
        if (intensity < 0) {
            if (gray <= 0) {
                while (length != 0) {
                    length--;
                    int color = src[length];
                    color >>= 16;
                    color &= RED_MASK;
                    color &= 0xFF;
                    dst[length] = src[length] & 0xFFFF0000 | color << 8 | color;
                }
            } else if (gray < 255) {
                while (length != 0) {
                    length--;
                    int color = src[length];
                    color >>= 16;
                    color &= RED_MASK;
                    dst[length] = src[length] & 0xFFFF0000;
                    int green = color + (gray * (((src[length] >> 8) & GREEN_MASK) - color) >> 8);
                    dst[length] |= ((green) & BLUE_MASK) << 8;
                    int blue = color + (gray * (((src[length]) & BLUE_MASK) - color) >> 8);
                    dst[length] |= (blue) & 0xFF;
                }
            } else {
                // With gray at 255 or more the source array itself is returned and dst is not
                // written.
                dst = src;
            }
        }
        else {
            bannerShown = true;

            // Scales the source alpha by intensity/256; the RGB bytes all take the red value.
            if (fillBlackAlpha) {
                while (length != 0) {
                    length--;
                    int color = src[length];
                    color >>= 16;
                    color &= RED_MASK;
                    color &= GREEN_MASK;
                    dst[length] = (((((src[length] >>> 24) * intensity) >> 8) & FULL_ALPHA) << 24)
                        | (color << 16);
					dst[length] |= (color << 8);
					dst[length] |= color;
                }
            } else if (fillRedGreen) {
                intensity <<= 24;
                while (length != 0) {
                    length--;
                    // Pixels whose red and blue bytes are both 0xFF become fully transparent zero;
                    // all others take intensity as alpha.
                    if ((src[length] & (0xff00ff)) != 0xff00ff) {
                        int color = src[length];
                        color >>= 16;
                        color &= RED_MASK;
                        color &= GREEN_MASK;
                        dst[length] = intensity | (color << 16);
						dst[length] |= (color << 8);
						dst[length] |= (color);
                    } else {
						dst[length] = 0;
					}
                }
            } else {
                intensity <<= 24;
                while (length != 0) {
                    length--;
                    int color = src[length];
                    color >>= 16;
                    color &= RED_MASK;
                    color &= GREEN_MASK;
                    dst[length] = intensity | (color << 16);
					dst[length] |= (color << 8);
					dst[length] |= color;
                }
            }
        }
        return dst;
    }

	/**
	 * Clamps alpha to 0..255 first, then picks one of three modes; every mode writes RGB unchanged
	 * and sets bannerShown.
	 */
	private static final int[] scaleAlpha(int[] src, int[] dst, int length, int alpha, boolean keepTransparent, boolean multiply) {
        final int ALPHA_MASK = 0xFF;
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }
		alpha &= ALPHA_MASK;
		if (multiply) {
			// Multiplies each pixel's alpha by alpha/256, e.g. 255 with alpha 128 gives 127;
			// pixels with zero alpha become 0 in full.
			while (length > 0) {
				length--;
				int sourceAlpha = src[length] >>> 24;
				if (sourceAlpha != 0) {
					int color = (sourceAlpha * alpha) >> 8;
					color &= 255;
					color <<= 24;
					dst[length] = src[length] & 16777215 | color;
				} else {
					dst[length] = 0;
				}
			}
		} else if (keepTransparent) {
			alpha <<= 24;
			while (length > 0) {
				length--;
				if ((src[length] & 0xff000000) != 0) {
					dst[length] = src[length] & 16777215 | alpha;
				} else {
					dst[length] = 0;
				}
			}
		} else {
			alpha <<= 24;
			while (length > 0) {
				length--;
				dst[length] = src[length] & 16777215 | alpha;
			}
		}
		bannerShown = true;
        return dst;
	}

	// draws the sprite, then builds a vertical light band over its opaque pixels
	private static final int[] applyShadeEffect(Graphics g, int[] src, int[] dst, int x, int y, int width, int height, boolean scaleSourceAlpha) {
		if (Config.effect10Enabled) {
			// Row 10 holds the band position, width, RGB colour, a centring flag and an alpha bit
			// depth; maxAlpha is 2^shift - 1, which is 255 with the default shift of 8.
			int bandX = bannerTable[10][1];
			int bandWidth = bannerTable[10][2];
			int color = bannerTable[10][3] & 0xFFFFFF;
			int shift = bannerTable[10][5];
			int maxAlpha = (1 << shift) - 1;
			int index = 0;
			// When the flag is set, the band position is taken as a centre in screen space and
			// moved to the band's left edge in sprite-local columns.
			if (bannerTable[10][4] != 0) {
				bandX = bandX - x - (bandWidth >> 1);
			}
			drawShadedSprite(g, src, 0, width, x, y, width, height, true);
			if (!scaleSourceAlpha) {
				// dst is filled row-major with width * height pixels; only opaque-alpha pixels
				// strictly inside the band get alpha, which falls off linearly from the band
				// centre.
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int bandAlpha = 0;
						if (col > bandX && col < bandX + bandWidth && (src[index] & 0xFF000000) != 0) {
							// Example with width 40 and shift 8: half is 20, and a column 10 from
							// the centre gets 255 - ((10 << 8) - 1) / 20 = 255 - 127 = 128.
							bandAlpha = maxAlpha - (((col - (bandX + (bandWidth >> 1)) < 0 ? -(col - (bandX + (bandWidth >> 1))) : col - (bandX + (bandWidth >> 1))) << shift) - 1) / (bandWidth >> 1);
						}
						dst[index] = (bandAlpha & 0xFF) << 24 | color;
						index++;
					}
				}
			} else {
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int bandAlpha = 0;
						if (col > bandX && col < bandX + bandWidth && (src[index] & 0xFF000000) != 0) {
							bandAlpha = maxAlpha - ((col - (bandX + (bandWidth >> 1)) < 0 ? -(col - (bandX + (bandWidth >> 1))) : col - (bandX + (bandWidth >> 1))) << shift) / (bandWidth >> 1);
						}
						// This branch also multiplies the band alpha by the source alpha over 256,
						// so half-transparent source pixels give a fainter band.
						dst[index] = ((src[index] >>> 24) * bandAlpha >> 8 & 0xFF) << 24 | color;
						index++;
					}
				}
			}
			bannerShown = true;
			return dst;
		}
		// Returns null when effect 10 is disabled, so callers must check before using the result.
		return null;
	}

	/**
	 * Paints every pixel whose alpha is non-zero with color and copies fully transparent pixels
	 * unchanged; returns null when effect 14 is disabled.
	 */
	private static final int[] replaceTransparent(int[] src, int[] dst, int length, int color) {
		if (Config.effect14Enabled) {
			while (length > 0) {
				length--;
				if ((src[length] & 0xFF000000) != 0) {
					dst[length] = color;
				} else {
					dst[length] = src[length];
				}
			}
			// bannerShown is set only when the replacement colour is not fully opaque.
			if ((color & 0xFF000000) != 0xFF000000) {
				bannerShown = true;
			}
			return dst;
		}
		return null;
	}

    static final int toGrayscale(int color) {
        int red = color >> 16 & 0xFF;
        // Keeps the alpha and red bytes and copies red into green and blue.
        return color & 0xFFFF0000 | red << 8 | red;
    }

	private static final void drawShadedSprite(Graphics graphics, int[] src, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
		if (Config.mirrored) {
			drawTransformed(graphics, src, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, false);
		} else {
			drawTransformed(graphics, src, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, true);
		}
	}

	private static void initModule(int id) {
		// Puts the parameter row for id back to its defaults, only when that effect's Config flag
		// is on; ids 15 and 17 and unknown ids change nothing.
		switch (id) {
			case 0: {
				if (Config.effect0Enabled) {
					bannerTable[0][4] = 250;
				}
				break;
			}
			case 1: {
				if (Config.effect1Enabled) {
					bannerTable[1][3] = 250;
				}
				break;
			}
			case 15: {
				return;
			}
			case 17: {
				return;
			}
			case 9: {
				if (Config.effect9Enabled) {
					bannerTable[9][1] = -1;
					bannerTable[9][0] = -1;
					bannerTable[9][2] = 0;
				}
				break;
			}
			case 10: {
				if (Config.effect10Enabled) {
					// Defaults for the band: at column 0, 40 wide, white, not centred, with shift
					// 8, so the peak alpha is 255.
					bannerTable[10][1] = 0;
					bannerTable[10][2] = 40;
					bannerTable[10][3] = 16777215;
					bannerTable[10][4] = 0;
					bannerTable[10][5] = 8;
					bannerTable[10][0] = -1;
				}
				break;
			}
			case 12: {
				if (Config.effect12Enabled) {
					bannerTable[12][1] = 255;
					bannerTable[12][0] = -1;
				}
				break;
			}
			case 11: {
				if (Config.effect11Enabled) {
					bannerTable[11][0] = 172;
					bannerTable[11][1] = 104;
					bannerTable[11][2] = 2;
					bannerTable[11][3] = 0;
					bannerTable[11][4] = 0;
					bannerTable[11][5] = 0;
					bannerTable[11][6] = 1 << Config.shiftUnit;
					bannerTable[11][7] = 2 << Config.shiftUnit;
					bannerTable[11][8] = 4;
					bannerTable[11][9] = 4;
					bannerTable[11][10] = 16;
					bannerTable[11][11] = 112;
					bannerTable[11][12] = 64;
					bannerTable[11][13] = 72;
					bannerTable[11][14] = 3;
				}
				break;
			}
			// Sets rows 1, 3 and 4 to 100, the sentinel at which getActiveValue and getAltValue
			// fall back to the stored values.
			case 13: {
				if (Config.effect13Enabled) {
					bannerTable[13][1] = 100;
					bannerTable[13][2] = -1;
					bannerTable[13][0] = -1;
					bannerTable[13][3] = 100;
					bannerTable[13][4] = 100;
				}
				break;
			}
			case 14: {
				if (Config.effect14Enabled) {
					bannerTable[14][0] = -16777216;
				}
				break;
			}
			case 16: {
				if (Config.effect13Enabled) {
					bannerTable[16][0] = 0;
				}
				break;
			}
			case 6: {
				if (Config.effect6Enabled) {
					bannerTable[6][0] = 255;
				}
				break;
			}
			case 5: {
				if (Config.effect5Enabled) {
					bannerTable[5][0] = 255;
				}
				break;
			}
		}
	}

	static final void enableFeature(int id, boolean force) {
        // Sets the id's bit before any Config check, so the flag is recorded even for effects that
        // are off.
        bannerX |= 1 << id;
        // Unless featureLocked, an id inside mask 0x9ff (ids 0–8 and 11) clears every bit of that
        // group in bannerX.
        if (!featureLocked && ((1 << id) & 0x9ff) != 0) {
            bannerX &= ~0x9ff;
        }
        // Ids 0–4 (mask 0x1f) are also tracked in fadeX.
        if (((1 << id) & 0x1f) != 0) {
            fadeX |= 1 << id;
        }

        if (id == 14 && !Config.effect14Enabled) {
			return;
		}
		if (id == 13 && !Config.effect13Enabled) {
			return;
		}
		if (id == 12 && !Config.effect12Enabled) {
			return;
		}
		if (id == 9 && !Config.effect9Enabled) {
			return;
		}
		if (id == 17) {
			return;
		}

		if (id == 10 && !Config.effect10Enabled) {
			return;
		}
		if (id == 5 && !Config.effect5Enabled || id == 6 && !Config.effect6Enabled) {
			return;
		}
    }

	static final void disableFeature(int id, boolean force) {
		// Id 0 with effect 0 enabled is cleared only once row 0 field 3 equals 3; any other id is
		// cleared at once.
		if (!Config.effect0Enabled || id != 0 || bannerTable[0][3] == 3) {
			bannerX &= ~(1 << id);
			if (((1 << id) & 0x1f) != 0) {
				fadeX &= ~(1 << id);
			}
			
            if (id == 1 && !Config.effect1Enabled) {
				return;
			}
		} else {
            // Otherwise the flag stays set and field 3 is raised to at least 2, leaving a value of
            // 3 untouched.
            if (bannerTable[0][3] < 2) {
				bannerTable[0][3] = 2;
			}
		}
	}

	static final int getActiveValue() {
		int value;
		// A first value other than 100 wins; at 100 the stored field 3 is returned, which
		// resetFeature also sets to 100.
		if ((value = bannerTable[13][1]) != 100) {
			return value;
		}
		return bannerTable[13][3];
	}

	static final int getAltValue() {
		int value;
		// Same fallback as getActiveValue but reads field 4 when the first value is 100.
		if ((value = bannerTable[13][1]) != 100) {
			return value;
		}
		return bannerTable[13][4];
	}

	/**
	 * Writes all three fields, so both getters return value afterwards, even when value is 100.
	 */
	static final void setValue(int value) {
		bannerTable[13][1] = value;
		bannerTable[13][3] = value;
		bannerTable[13][4] = value;
	}

    // Covers the whole logical screen with one ARGB colour, blended over what is already drawn.
    static void fillScreen(int argb) {
        setFillColor(argb);
        fillAlphaRect(screenGraphics, 0, 0, screenWidth, screenHeight);
    }
}
