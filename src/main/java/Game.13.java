/*
 * Runs a Canvas whose paint() drives each frame. It ages the per-key input counters, counts down a
 * shake timer that wipes input state, sends queued pointer events, updates frame timing, and then
 * calls renderFrame into either the screen or an offscreen Graphics, after which it may blit
 * backgroundImage back. State passes between paints only through static fields, so the order of
 * steps inside paint() matters, and flagN blocks nested paints. The other methods do integer
 * fixed-point math with 1 << Config.fixedShift as one unit. Several of them return extra results
 * through static fields (gridCols/gridRows, gridOffsetX/gridOffsetY, clipPoints), which the caller
 * must read before the next call overwrites them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {




	private static byte[][] dataBlocks;


	public static short[] shortTable;

	public static int stateValue;




	// screenGraphics: Graphics context drawn to in the current frame
	// overlayGraphics: Graphics passed to paint(), null outside it

	// suspended (debugSkip here): True to skip painting

	// threadState (exitCode here): Exit code
	// currentTime: Time at beginning of current frame
	// lastPaintTime: Time of last paint event
	// flagN: True if inside the paint() method


	// frameDelta: Time between frames, in ms
	// idleTime: Time of the previous frame
	// accumulatedTime: Time animated so far
	// frameCounter: Number of frames painted so far

	// nameBytes: declared in Game.java
	/**
	 * Copy of each scoreBytes entry as it was before the current paint advanced it; both arrays
	 * need at least fontSize entries.
	 */
	// scoreBytes: declared in Game.java
	/**
	 * Per-key counters that paint() advances once per frame; negative values last exactly one more
	 * paint before becoming 0.
	 */

	// shakeDuration: declared in Game.java
	/**
	 * While positive, every paint clears the input buffers; Integer.MAX_VALUE (0x7fffffff) is
	 * never counted down, so it holds until reset elsewhere.
	 */


	// angleUnits and halfScale: declared in Game.java
	/**
	 * angleUnits must be the fixed-point one (1 <<
	 * fixedShift) and halfScale is half of it, used for round-to-nearest shifts; with fixedShift 8
	 * these are 256 and 128.
	 */


	// gridCols: declared in Game.java
	/**
	 * Intersection point written by segmentIntersect when it returns 1; gridRows holds the
	 * matching y.
	 */


	// gridOffsetX and gridOffsetY: declared in Game.java
	/**
	 * Curve point written by quadraticPoint.
	 */
	// colorTable: declared in Game.java
	/**
	 * Read by sinFixed at indices 0 through quarterTurn, so it needs quarterTurn + 1 entries.
	 */
	// saveSlotsB: declared in Game.java
	/**
	 * Read by sqrtFixed at indices up to 255.
	 */
	// atanTable: declared in Game.java
	/**
	 * Built on the first table-based atan2Fixed call and kept afterwards.
	 */
	/**
	 * sinFixed masks with fullTurn - 1, so fullTurn must be a power of two for angles to wrap
	 * correctly.
	 */
	public static final int fullTurn = 360 * fixedOne / 360;

	// clipPoints: declared in Game.java
	/**
	 * Two endpoints written by clipLine as {x, y} pairs; must already be allocated with at least
	 * [2][2].
	 */




	private static int frontPhase;

	private static int frontLimit;




	// lastTapX and lastTapY: declared in Game.12.java
	/**
	 * Pointer positions from the previous paint: paint() copies lastTapState into these before
	 * refreshing lastTapState from panelX/panelY.
	 */


	public final void paint(Graphics graphics) {
		Graphics screen = graphics;
		Game game = this;
		overlayGraphics = screen;

		// Handle a long gap between two paints
		if (Config.detectStalls) {
			long elapsed = System.currentTimeMillis() - lastPaintTime;
			lastPaintTime = System.currentTimeMillis();
			if (elapsed > Config.stallThreshold && lastPaintTime != 0L) {
				suspendGame();
				game.resumeGame();
			}
		}

		// Nothing to do while skipping or already inside paint
		if (suspended || flagN) {
			return;
		}

		flagN = true; // Set flag that we are inside a paint event

		if (Config.useKeyStates) {
			// Keep the previous values and advance the non-zero counters
			for (int i = 0; i < fontSize; i++) {
				// Snapshot taken before the counter changes, so nameBytes and scoreBytes together
				// show whether a key just changed state this frame.
				nameBytes[i] = scoreBytes[i];
				byte currByte = scoreBytes[i];
				if (currByte != 0) {
					if (currByte < 0) {
						// A negative counter is reset to 0 on the next paint.
						scoreBytes[i] = 0;
					} else if (currByte < 126) {
						if (currByte == 1) {
							long frameTime = currentTime;
						}
						// Counting stops at 126, so a held key stays at that value; below 18 an
						// index climbs 1, 2, 3 ... 126.
						scoreBytes[i]++;

						// Entries from 18 on are stored negated
						if (i >= 18) {
							// For indices 18 and up the incremented count is negated, so 3 at
							// index 20 becomes -4 and then 0 on the following paint, and these
							// keys stay non-zero for one frame only.
							scoreBytes[i] = (byte) -scoreBytes[i];
						}
					}
				}
			}
		} else {
			bitMask = 0;
			shakeOffsetY = 0;
			shakeTimerY = 0;
			shakeTimerZ = 0;
			long frameTime = currentTime;
		}

		if (shakeDuration > 0) {
			if (Config.timeBased && shakeDuration != 0x7fffffff) {
				// frameDelta still holds the previous frame's delta here, because it is recomputed
				// further down in this method.
				shakeDuration -= frameDelta;
			}
			// Input is wiped every paint while the shake lasts, so key and pointer state seen
			// before it ends is discarded.
			clearBuffers();
		}
		if (Config.pointerEnabled) {
			if (Config.pointerEnabled) {
				// dataCount selects which setPointerType call is made for pointer 0.
				switch (dataCount) {
				default:
					break;

				case 1: // '\001'
					setPointerType(0, 4);
					break;

				case 2: // '\002'
					setPointerType(0, 0);
					break;
				}

				int j = frontPhase;
				int k = frontLimit;

				if (Config.pointerCount > 1) {
					for (int i1 = 0; i1 < Config.pointerCount; i1++) {
						switch (panelColors[i1]) {
						default:
							break;

						case 1: // '\001'
							setPointerType(i1, 4);
							break;

						case 2: // '\002'
							setPointerType(i1, 0);
							break;
						}
						// Copied before lastTapState is overwritten below, so lastTapX/Y lag
						// lastTapStateX/Y by one paint.
						lastTapX[i1] = lastTapStateX[i1];
						lastTapY[i1] = lastTapStateY[i1];
					}

				}
			}

			if (Config.pointerEnabled) {
				// Only one event is sent per paint, in the priority visible, then loaded, then
				// done; a loaded event also drops any pending done event.
				if (frontVisible) {
					setPointerType(0, 1);
					frontVisible = false;
				} else if (frontLoaded) {
					setPointerType(0, 2);
					frontLoaded = (frontDone = false);
				} else if (frontDone) {
					setPointerType(0, 3);
					frontDone = false;
				}
				// frontSpeed and frontAlpha are sampled only once per paint, into frontPhase and
				// frontLimit.
				frontPhase = frontSpeed;
				frontLimit = frontAlpha;

				if (Config.pointerCount > 1) {
					for (int j1 = 0; j1 < Config.pointerCount; j1++) {
						if (activeFlags[j1]) {
							setPointerType(j1, 1);
							activeFlags[j1] = false;
						} else if (doneFlags[j1]) {
							setPointerType(j1, 2);
							doneFlags[j1] = loopFlags[j1] = false;
						} else if (loopFlags[j1]) {
							setPointerType(j1, 3);
							loopFlags[j1] = false;
						}
						// Current positions become the state that the next paint copies into
						// lastTapX/Y.
						lastTapStateX[j1] = panelX[j1];
						lastTapStateY[j1] = panelY[j1];
					}

				}
			}

		}

		// Get the current time in ms, and how much time has elapsed since last frame
		currentTime = System.currentTimeMillis();

		if (Config.timeBased) {

			// Time since the previous frame, never negative
			if ((frameDelta = (int) (currentTime - idleTime)) < 0) {
				frameDelta = 0;
			}

			// Cap delta to one second
			if (frameDelta > 1000) {
				frameDelta = 1000;
			}
			// idleTime is the reference for the next delta, so a paint 1500 ms later still
			// advances accumulatedTime by only 1000.
			idleTime = currentTime;

			accumulatedTime += frameDelta;
			int l1 = frameCounter;
			l1 = accumulatedTime;
		}
		// Counted on every paint that gets past the reentry guard, whether or not timing is
		// time-based.
		frameCounter++;

		try {
			// The offscreen target is used only when featureLocked is set and fadeX or fadeY is
			// non-zero; the ternary is just that test.
			if (featureLocked && (fadeY == 0 && fadeX == 0 ? 0 : 1) != 0) {
				screenGraphics = backBuffer = offscreenGraphics;
			} else {
				backBuffer = screen;
				screenGraphics = screen;

			}

			// Draw the frame
			game.renderFrame();

			if (featureLocked) {
				if (flagU2) {
					int k1 = 0;
					if (Config.checkBannerFlag) {
						// bannerTable[1][4] is read and then cleared, so a set value suppresses
						// the blit for exactly one paint.
						if (bannerTable[1][4] != 0) {
							k1 = 1;
						}
						bannerTable[1][4] = 0;
					}

					if ((fadeY == 0 && fadeX == 0 ? 0 : 1) != 0) {
						if (k1 == 0) {
							screenGraphics = backBuffer = screen;

							// plainBlit selects the final drawImage argument.
							if (Config.plainBlit) {
								drawImage(screen, backgroundImage, 0, 0, 20, false);
							} else {
								drawImage(screen, backgroundImage, 0, 0, 20, true);
							}
						}
						// Only fadeY is reset, so while fadeX stays non-zero the offscreen path is
						// still chosen on the next paint.
						fadeY = 0;
					}

				}

			}
		} catch (Exception e) {
			// Rendering exceptions stop here, so the flag and overlay resets below always run;
			// exitCode becomes -1.
			threadState = 0xffffffff;
		}

		// Paint has finished
		flagN = false;
		// Clear overlay graphics
		overlayGraphics = null;
	}

	private static void clearBuffers() {
		if (Config.useKeyStates) {
			// The arrays may not be allocated yet, so the reset is skipped instead of failing.
			if (nameBytes == null || scoreBytes == null) {
				return;
			}
			for (int i = 0; i < fontSize; i++) {
				nameBytes[i] = 0;
				scoreBytes[i] = 0;
			}
		} else {
			bitMask = 0;
			shakeOffsetY = 0;
			// Unlike the same reset inside paint(), this path also zeroes shakeTimerX.
			shakeTimerX = 0;
			shakeTimerY = 0;
			shakeTimerZ = 0;
		}
	}

	static void pauseAudio() {
	}

	static void resumeAudio() {
	}

	static int randomRange(int low, int high) {
		// Gives a value in [low, high): for low 3 and high 7, next % 4 is 0..3, giving 3..6. Equal
		// bounds return that bound without drawing a number.
		if (high != low) {
			int next = random.nextInt();
			if (next < 0) {
				next = -next;
			}
			return low + next % (high - low);
		}

		return high;
	}

	static int sinFixed(int angle) {
		// Taking the absolute value makes the result the same for angle and -angle.
		if (angle < 0) {
			angle = -angle;
		}

		// Wraps the angle into one turn; because of this mask, fullTurn must be a power of two.
		angle &= fullTurn - 1;

		// The other three quarters mirror the first-quarter table: the second and third quarters
		// are negated, and the fourth reads the mirrored index with no change of sign.
		if (angle <= quarterTurn) {
			return colorTable[angle];
		}

		if (angle < halfTurn) {
			int mirrored = halfTurn - angle;
			return -colorTable[mirrored];
		}

		if (angle <= halfTurn2) {
			int shifted = angle - halfTurn;
			return -colorTable[shifted];
		}

		int reversed = fullTurn - angle;
		return colorTable[reversed];
	}

	static int tanFixed(int angle) {
		int sin = sinFixed(angle);

		// Integer.MAX_VALUE marks an angle where the sinFixed value is zero, before any division
		// by zero can happen.
		if (sin == 0) {
			return Integer.MAX_VALUE;
		}

		int cos = sinFixed(quarterTurn - angle);

		// The result is sinFixed(quarterTurn - angle) divided by sinFixed(angle), scaled to fixed
		// point.
		return (cos << Config.fixedShift) / sin;
	}

	private static int binarySearchAngle(int low, int high, int target) {
		int unused = 0;

		// Bisection that assumes tanFixed grows over [low, high]; it stops when the bounds are
		// adjacent.
		while (low + 1 < high) {
			int mid = (low + high) >> 1;

			if (target > tanFixed(mid)) {
				low = mid;
			} else {
				high = mid;
			}
		}

		// Chooses the upper bound only when the target reaches its tangent; otherwise the answer
		// is the lower bound.
		if (target >= tanFixed(high)) {
			return high;
		} else {
			return low;
		}
	}

	private static int angleFromRatio(int a, int b) {
		// The signs of a and b pick the quarter that is searched, and the fixed-point ratio b / a
		// is the target tangent; zero on an axis returns that axis angle directly.
		if (a > 0) {
			if (b > 0) {
				// b * angleUnits can overflow int when b is large.
				return binarySearchAngle(0, quarterTurn, (b * angleUnits) / a);
			} else if (b == 0) {
				return 0;
			} else {
				return binarySearchAngle(halfTurn2, fullTurn, (b * angleUnits) / a);
			}
		} else if (a == 0) {
			if (b > 0) {
				return quarterTurn;
			} else if (b == 0) {
				return 0;
			} else {
				return halfTurn2;
			}
		} else {
			if (b > 0) {
				return binarySearchAngle(quarterTurn, halfTurn, (b * angleUnits) / a);
			} else if (b == 0) {
				return halfTurn;
			} else {
				return binarySearchAngle(halfTurn, halfTurn2, (b * angleUnits) / a);
			}
		}
	}

	static int atan2Fixed(int y, int x) {
		if (!Config.useAtanTable) {
			return angleFromRatio(y, x);
		}

		if (atanTable == null) {
			// Entry i is the first-quarter angle for the ratio i / angleUnits, so entries 0 to
			// angleUnits cover ratios 0 to 1.
			atanTable = new int[angleUnits + 1];
			for (int i = 0; i < angleUnits + 1; i++) {
				atanTable[i] = angleFromRatio(angleUnits, i);
			}
		}

		if (y == 0) {
			if (x > 0) {
				return quarterTurn;
			} else if (x == 0) {
				return 0;
			} else {
				return halfTurn2;
			}
		}

		if (y > 0) {
			if (x >= 0) {
				// The smaller magnitude is always divided by the larger one, so the ratio stays in
				// 0..angleUnits and within the table; each octant then adds or subtracts the
				// looked-up angle from a quarter boundary.
				if (y >= x) {
					int ratio = (x * angleUnits) / y;
					return atanTable[ratio];
				} else {
					int ratio = (y * angleUnits) / x;
					return quarterTurn - atanTable[ratio];
				}
			} else {
				int absX = -x;
				if (y >= absX) {
					int ratio = (absX * angleUnits) / y;
					return fullTurn - atanTable[ratio];
				} else {
					int ratio = (y * angleUnits) / absX;
					return halfTurn2 + atanTable[ratio];
				}
			}
		} else {
			int absY = -y;
			if (x >= 0) {
				if (absY >= x) {
					int ratio = (x * angleUnits) / absY;
					return halfTurn - atanTable[ratio];
				} else {
					int ratio = (absY * angleUnits) / x;
					return quarterTurn + atanTable[ratio];
				}
			} else {
				int absX = -x;
				if (absY >= absX) {
					int ratio = (absX * angleUnits) / absY;
					return halfTurn + atanTable[ratio];
				} else {
					int ratio = (absY * angleUnits) / absX;
					return halfTurn2 - atanTable[ratio];
				}
			}
		}
	}

	static int sqrtFixed(int value) {
		// The input is shifted right by an even 2k into the table's index range and the entry is
		// shifted by k (left for large inputs, right for small ones), which is how a square root
		// scales. For example, 65536 gives saveSlotsB[64] << 1, twice the value that 16384 gives.
		if (value >= 65536) {
			if (value >= 16777216) {
				if (value >= 268435456) {
					if (value >= 1073741824) {
						return saveSlotsB[(value >> 24)] << 8;
					} else {
						return saveSlotsB[(value >> 22)] << 7;
					}
				} else {
					if (value >= 67108864) {
						return saveSlotsB[(value >> 20)] << 6;
					} else {
						return saveSlotsB[(value >> 18)] << 5;
					}
				}
			} else {
				if (value >= 1048576) {
					if (value >= 4194304) {
						return saveSlotsB[(value >> 16)] << 4;
					} else {
						return saveSlotsB[(value >> 14)] << 3;
					}
				} else {
					if (value >= 262144) {
						return saveSlotsB[(value >> 12)] << 2;
					} else {
						return saveSlotsB[(value >> 10)] << 1;
					}
				}
			}
		} else {
			if (value >= 256) {
				if (value >= 4096) {
					if (value >= 16384) {
						return saveSlotsB[(value >> 8)];
					} else {
						return saveSlotsB[(value >> 6)] >> 1;
					}
				} else {
					if (value >= 1024) {
						return saveSlotsB[(value >> 4)] >> 2;
					} else {
						return saveSlotsB[(value >> 2)] >> 3;
					}
				}
			} else {
				if (value >= 0) {
					return saveSlotsB[value] >> 4;
				} else {
					// Negative inputs return 0.
					return 0;
				}
			}
		}
	}

	static final boolean rectsOverlap(int[] rect, int x1, int y1, int x2,
			int y2) {
		// rect is {left, top, right, bottom}; edges that only touch count as overlapping.
		if (rect[2] < x1) {
			return false;
		}
		if (rect[0] > x2) {
			return false;
		}
		if (rect[3] < y1) {
			return false;
		}
		return rect[1] <= y2;
	}

	static int segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		long dx1 = x2 - x1;
		// Second direction runs from the fourth point back to the third, so the signs of the cross
		// products below are set by that order.
		long dx2 = x3 - x4;

		int minX1, maxX1;
		if (dx1 < 0) {
			minX1 = x2;
			maxX1 = x1;
		} else {
			minX1 = x1;
			maxX1 = x2;
		}
		// Rejects early when the x extents do not overlap; the y test below does the same.
		if (dx2 > 0) {
			if (maxX1 < x4 || x3 < minX1)
				return 0;
		} else {
			if (maxX1 < x3 || x4 < minX1)
				return 0;
		}

		long dy1 = y2 - y1;
		long dy2 = y3 - y4;

		int minY1, maxY1;
		if (dy1 < 0) {
			minY1 = y2;
			maxY1 = y1;
		} else {
			minY1 = y1;
			maxY1 = y2;
		}
		if (dy2 > 0) {
			if (maxY1 < y4 || y3 < minY1)
				return 0;
		} else {
			if (maxY1 < y3 || y4 < minY1)
				return 0;
		}

		long ex = x1 - x3;
		long ey = y1 - y3;
		long cross1 = dy2 * ex - dx2 * ey;

		// den is the cross product of the two directions; cross1 / den is how far along the first
		// segment the crossing lies, and both cross values must fall between 0 and den for the
		// crossing to be on both segments.
		long den = dy1 * dx2 - dx1 * dy2;
		if (den > 0) {
			if (cross1 < 0 || cross1 > den)
				return 0;
		} else {
			if (cross1 > 0 || cross1 < den)
				return 0;
		}

		long cross2 = dx1 * ey - dy1 * ex;
		if (den > 0) {
			if (cross2 < 0 || cross2 > den)
				return 0;
		} else {
			if (cross2 > 0 || cross2 < den)
				return 0;
		}

		// Parallel or collinear segments that pass every test return -1 without setting a point.
		if (den == 0) {
			return -1;
		}

		long numX = dx1 * cross1;
		// Adds half of den, with the sign of the quotient, so the division rounds to nearest: 7 /
		// 2 gives 4 and -7 / 2 gives -4.
		long roundX = (((numX ^ den) >= 0) ? (den >> 1) : (-den >> 1));
		gridCols = (int) (x1 + ((numX + roundX) / den));

		long numY = dy1 * cross1;
		long roundY = (((numY ^ den) >= 0) ? (den >> 1) : (-den >> 1));
		gridRows = (int) (y1 + ((numY + roundY) / den));

		return 1;
	}

	static void quadraticPoint(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
		// t runs from 0 to angleUnits: t = 0 gives (x0, y0), t = angleUnits gives (x2, y2), and
		// the midpoint is (x0 + 2*x1 + x2) / 4. Coordinates times angleUnits squared must fit in
		// an int.
		int tSquared = t * t;
		int invT = angleUnits - t;
		int invTSquared = invT * invT;
		int invTT = invT * t;

		gridOffsetX = (x0 * invTSquared + x1 * 2 * invTT + x2 * tSquared)
				/ (1 << (Config.fixedShift << 1));
		gridOffsetY = (y0 * invTSquared + y1 * 2 * invTT + y2 * tSquared)
				/ (1 << (Config.fixedShift << 1));
	}

	// Fixed-point length of the vector (dx, dy)
	static final int fixedHypot(int dx, int dy) {
		// Squares are summed in long and rounded by halfScale before the shift, so the sum stays
		// in fixed point before the root is taken.
		long x = ((long) dx * (long) dx + (long) dy * (long) dy + halfScale) >> Config.fixedShift;

		// Zero and one unit are their own roots and skip the loops.
		if (x == 0 || x == angleUnits) {
			return (int) x;
		}

		// Sums that do not fit in an int use a bit-by-bit root on the long value.
		if (x >= 2147483647L) {
			int shift = 30 - Config.fixedShift;
			int bit = 1073741824;
			int result = 0;
			long num = x;

			do {
				long trial = (long) (result + result + bit) << shift;

				if (num >= trial) {
					result += bit;
					num -= trial;
				}

				bit >>= 1;
			} while (shift-- >= 0);

			return result;
		}

		int result = (int) x;
		if (result == 0 || result == angleUnits) {
			return result;
		}

		// The starting bit and the final shift depend on whether fixedShift is odd, because a root
		// only halves an even exponent exactly.
		int isOddShift = (Config.fixedShift & 1) == 0 ? 0 : 1;
		long value = result;
		long output = 0L;
		for (long delta = 1 << (30 - isOddShift); delta >= 256L; delta >>= 1) {
			long temp = output + delta;
			if (value >= temp) {
				value -= temp;
				output = temp + delta;
			}
			value <<= 1;
		}

		return (int) (output >> (16 - (Config.fixedShift >> 1) - isOddShift));
	}

	// Clips the line through (ax, ay) and (bx, by) to the given rectangle
	static int clipLine(int ax, int ay, int bx, int by, int rx, int ry, int rw, int rh) {
		int right = rx + rw;
		int bottom = ry + rh;
		int outX1, outY1, outX2, outY2;

		// A vertical line spans the full height at x = bx, if bx lies inside the rectangle.
		if (ax - bx == 0) {
			if (bx < rx || bx > right) {
				return 0;
			}
			outX1 = bx;
			outY1 = ry;
			outX2 = bx;
			outY2 = bottom;
		} else {
			// Slope is computed in fixed point at double precision, then 1 is added and the value
			// halved, which rounds to nearest: a slope of 2.5 becomes 3.
			int slope = (int) (((long) (ay - by) << Config.fixedShift << 1) / (ax - bx) + 1L) >> 1;

			if (slope == 0) {
				if (by < ry || by > bottom) {
					return 0;
				}
				outX1 = rx;
				outY1 = by;
				outX2 = right;
				outY2 = by;
			} else {
				// The y intercept is by - slope * bx, rounded back to whole units.
				int intercept = -(int) (((long) slope * bx + (1 << (Config.fixedShift - 1)))
						>> Config.fixedShift)
						+ by;

				outX1 = rx;
				outY1 = (int) (((long) slope * rx + (1 << (Config.fixedShift - 1))) >> Config.fixedShift)
						+ intercept;
				// If the line leaves the rectangle through the top or bottom, y is clamped to that
				// edge and x is solved from it; an x that is still outside means the line misses
				// and 0 is returned.
				if (outY1 < ry || outY1 > bottom) {
					outY1 = (outY1 < ry) ? ry : bottom;
					outX1 = (int) (((long) (intercept - outY1) << Config.fixedShift << 1)
							/ (-slope) + 1L) >> 1;
					if (outX1 < rx || outX1 > right) {
						return 0;
					}
				}

				outX2 = right;
				outY2 = (int) (((long) slope * right + (1 << (Config.fixedShift - 1))) >> Config.fixedShift)
						+ intercept;
				if (outY2 < ry || outY2 > bottom) {
					outY2 = (outY2 < ry) ? ry : bottom;
					outX2 = (int) (((long) (intercept - outY2) << Config.fixedShift << 1)
							/ (-slope) + 1L) >> 1;
					if (outX2 < rx || outX2 > right) {
						return 0;
					}
				}
			}
		}

		clipPoints[0][0] = outX1;
		clipPoints[0][1] = outY1;
		clipPoints[1][0] = outX2;
		clipPoints[1][1] = outY2;

		// Returns 2 when both clipped endpoints are the same point and 4 when they differ.
		return (outX1 == outX2 && outY1 == outY2) ? 2 : 4;
	}

	// Degrees to angle units, with the same formula as quarterTurn: 90 gives quarterTurn.
	static int fromDegrees(int degrees) {
		return degrees * fullTurn / 360;
	}

	// Fixed-point value (1 << Config.fixedShift per unit) to whole units.
	static int fromFixed(int value) {
		return value >> Config.fixedShift;
	}

	// PlayerCharacter's MathUtil forwards here (its owner has finished). sinFixed reads a
	// first-quarter cosine table, so it is the cosine, and tanFixed is the tangent: the depth ratio
	// of a walk step, dy = dx * perspective(19) >> 8, is about 128.
	static int cos(int angle) {
		return sinFixed(angle);
	}

	static int perspective(int angle) {
		return tanFixed(angle);
	}
}
