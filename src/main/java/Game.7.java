/*
 * Runs the per-frame camera and touch input for the game canvas. updateCamera picks a target
 * position (cameraX, cameraY) from the active scene's unit according to the mode in keyBackCode,
 * clamps it to Unit.limits, and eases the shown camera (cameraX2, cameraY2) toward it. It then
 * adds shake, draws the stage's background frames and publishes the visible rectangles in
 * geometryBounds and geometryBounds2. The touch helpers turn pointer positions into key codes in
 * keyPressed, keyHeld and keyLatched, which the camera code checks through isKeyPressed. All state
 * is static and shared, so calls must stay on the one game thread.
 */
import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Runnable {
	// Comments here keep this piece's names: the camera shake's shakeOffsetY is shakeY2.


	private static boolean running;

	private static int[] stageValues;




	// popup is activeDialog (the DialogBox), declared in Game.java

	public static boolean gamePaused;

	public static boolean inputBlocked;

	private static byte[][] stageBytes;




	// CAM_DIR_LOOKUP is dirTable, declared in Game.java


	static Entity currentEntity;

	public static Unit[] units;

	public static boolean inputLocked;

	public static boolean touchEnabled;



	static int keyPressed;

	static int keyState;

	static int keyLatched;

	static int keyHeld;

	static int keyReleased;

	private static int buttonReleased;

	private static int releasedKeys;

	// geometryBounds: declared in Game.java

	// geometryBounds2: declared in Game.java



	public static int autoScrollPos;

	/**
	 * Target camera position chosen each frame; cameraX2 and cameraY2 move toward it and are the
	 * values actually used for drawing.
	 */
	// cameraX, cameraY: declared in Game.java (while a menu is open they hold its choice and text height)


	/**
	 * Camera mode read by both switches in updateCamera: 0 tracks the active unit, 1 copies the
	 * scripted camera, 2 follows with a left limit that only moves right, and 3 adds
	 * autoScrollSpeed to autoScrollPos.
	 */
	public static int keyBackCode;

	/**
	 * Per-axis easing speeds in camera units. accelerateCamera treats them as non-negative; the
	 * other paths give them a sign.
	 */
	private static int camSpeedX;

	private static int camSpeedY;

	public static int autoScrollSpeed;

	public static int phaseTransitionDuration;

	public static int phaseEventArg;

	// scrollOffset is bgOffsetX (the background scroll; the menu scrollOffset is another field), declared in Game.java

	/**
	 * Frames of shake left; updateCamera counts it down and flips the sign of both offsets each
	 * frame.
	 */
	private static int shakeDurationRemaining;

	private static int shakeOffsetX;

	// shakeOffsetY is shakeY2 (the camera shake; Game.java/Game.13 shakeOffsetY is key state), declared in Game.java

	private static int touchHoldTime;

	public static int specialState;

	/**
	 * Read in groups of three: a base index of 0, 3, 6 or 9 picks the group, and the slope of the
	 * touch picks the entry.
	 */
	// directionKeys: declared in Game.java






	// touchX is frontSpeed, declared in Game.3.java

	// touchY is frontAlpha, declared in Game.3.java

	public static void setMode(int mode) {
		if (keyBackCode != mode) {
			keyBackCode = mode;
		}
	}

	/**
	 * Ignored while a shake is still running, so a new shake never replaces or lengthens the
	 * current one. Offsets are in pixels; updateCamera shifts them left by 8 before adding them to
	 * the camera.
	 */
	public static void shakeScreen(int offsetX, int offsetY, int duration) {
		if (shakeDurationRemaining <= 0) {
			shakeOffsetX = offsetX;
			shakeY2 = offsetY;
			shakeDurationRemaining = duration;

			vibrate(500);
		}
	}

	/**
	 * Stops the shake at once; updateCamera then adds zero offsets.
	 */
	public static void clearShake() {
		shakeOffsetX = shakeY2 = shakeDurationRemaining = 0;
	}

	/**
	 * Sets the target as the unit position minus an on-screen anchor, only on the axes chosen by
	 * setTx and setTy. In scaled mode the anchor follows the pointer extent. With pointerX 800 the
	 * X anchor is 102400 + 20480 = 122880 when facing left and 81920 when facing right. With
	 * pointerY 480 the Y anchor is 61440 + 46080 = 107520. These match the fixed unscaled values.
	 */
	private static void setCameraTarget(int px, int py, int cx, int cy, boolean facingLeft, boolean setTx, boolean setTy) {
		if (Unit.scaled) {
			int dx = Unit.pointerX;
			int dy = Unit.pointerY;
			if (setTx) {
				cx = facingLeft ? 102400 + dx * 20480 / 800 : 102400 - dx * 20480 / 800;
			}
			if (setTy) {
				// In states 27 and 29 the Y anchor only moves while effectId is outside
				// timers[11]..timers[12]; inside that range cy keeps the value passed in.
				if (activeScene.state == 27 || activeScene.state == 29) {
					PlayerCharacter npc1 = activeScene;
					if (npc1.kind < activeScene.counters[11] || npc1.kind > activeScene.counters[12]) {
						cy = 61440 + dy * 46080 / 480;
					}
				} else {
					cy = 61440 + dy * 46080 / 480;
				}
			}
		} else {
			if (setTx) {
				cx = facingLeft ? 122880 : 81920;
			}
			if (setTy) {
				cy = 107520;
			}
		}
		if (setTx) {
			cameraX = px - cx;
		}
		if (setTy) {
			cameraY = py - cy;
		}
	}

	/**
	 * Resets easing so the next move starts from rest.
	 */
	public static void clearVelocity() {
		camSpeedX = camSpeedY = 0;
	}

	/**
	 * Drops the speed to zero when its sign differs from dir (a negative XOR means opposite
	 * signs), then adds 2560 toward dir, capped at ±25600. For example, speed 5120 with a negative
	 * dir becomes 0 and then -2560.
	 */
	private static int accelerate(int speed, int dir, int accel, int maxSpeed) {
		speed = (speed ^ dir) >= 0 ? speed : 0;
		speed += (dir >= 0) ? 2560 : -2560;
		if (Math.abs(speed) > 25600) {
			speed = (speed >= 0) ? 25600 : -25600;
		}
		return speed;
	}

	private static int decelerate(int speed, int dir, int accel, int threshold) {
		speed = (speed ^ dir) >= 0 ? speed : 0;
		speed += (dir >= 0) ? -768 : 768;
		if (Math.abs(speed) > 0) {
			speed = 0;
		}
		return speed;
	}

	/**
	 * Moves the shown camera by a fraction of the remaining distance. In scaled mode that is a
	 * third, or the whole X distance when stopped is 285; otherwise it is a fifth. If that step is
	 * below angleUnits, the step becomes min(|distance|, angleUnits) with the distance's sign, so
	 * small gaps close quickly instead of creeping.
	 */
	private static void followTarget() {
		int dx = cameraX - cameraX2;
		int dy = cameraY - cameraY2;

		if (Unit.scaled) {
			if (activeScene.kind == 285) {
				camSpeedX = dx;
			} else {
				camSpeedX = dx / 3;
			}
			camSpeedY = dy / 3;
		} else {
			camSpeedX = dx / 5;
			camSpeedY = dy / 5;
		}

		int adx = Math.abs(dx);
		int ady = Math.abs(dy);

		if (Math.abs(camSpeedX) < angleUnits && adx != 0) {
			if (adx > angleUnits) {
				adx = angleUnits;
			}
			camSpeedX = (dx > 0) ? adx : -adx;
		}

		if (Math.abs(camSpeedY) < angleUnits && ady != 0) {
			if (ady > angleUnits) {
				ady = angleUnits;
			}
			camSpeedY = (dy > 0) ? ady : -ady;
		}

		cameraX2 += camSpeedX;
		cameraY2 += camSpeedY;

		// While hidden is set, updateCamera keeps using this follow path; the flag clears once the
		// camera is within 10 horizontally and 5 vertically of the target.
		if (activeScene.hidden) {
			int dtx = 0;
			int dty = 0;
			if (Math.abs(dtx = cameraX - cameraX2) <= 10 && Math.abs(dty = cameraY - cameraY2) <= 5) {
				activeScene.hidden = false;
			}
		}
	}

	/**
	 * Unsigned ramp: each speed grows by 2560 up to 25600 until the condition below holds, then
	 * shrinks by 768 down to 0. Each axis steps toward the target and snaps onto it once the
	 * remaining distance is no more than the speed or no more than 2560, so it never overshoots.
	 */
	private static void accelerateCamera() {
		int dx = cameraX - cameraX2;
		int dy = cameraY - cameraY2;
		int adx = Math.abs(dx);
		int ady = Math.abs(dy);

		// Refreshes the touch-derived key state before the isKeyPressed check below.
		clampCameraBounds();

		// Settled when timers[27] is zero, the unit's bounds lie strictly inside last frame's
		// visible rectangle, and key 16350 is not pressed or the camera is already on target.
		boolean done = activeScene.counters[27] == 0 && activeScene.bounds[0] > geometryBounds[0] && activeScene.bounds[2] < geometryBounds[2] && activeScene.bounds[1] > geometryBounds[1] && activeScene.bounds[3] < geometryBounds[3]
				&& (!units(16350) || (dx == 0 && dy == 0));

		if (!done) {
			camSpeedX += 2560;
			camSpeedX = Math.min(camSpeedX, 25600);
			camSpeedY += 2560;
			camSpeedY = Math.min(camSpeedY, 25600);
		} else {
			camSpeedX -= 768;
			camSpeedX = Math.max(camSpeedX, 0);
			camSpeedY -= 768;
			camSpeedY = Math.max(camSpeedY, 0);
		}

		if (adx > camSpeedX && adx > 2560) {
			cameraX2 += (dx > 0) ? camSpeedX : -camSpeedX;
		} else {
			cameraX2 = cameraX;
		}
		if (ady > camSpeedY && ady > 2560) {
			cameraY2 += (dy > 0) ? camSpeedY : -camSpeedY;
		} else {
			cameraY2 = cameraY;
		}
	}

	/**
	 * Per-frame order matters. It drops lock-ons, updates input and shake, picks a target, clamps
	 * it, moves the shown camera, adds shake, draws the backgrounds, and finally writes
	 * geometryBounds, which accelerateCamera reads on the next frame.
	 */
	private static void updateCamera() {
		int pt = 0;
		if (activeScene == null) {
			return;
		}

		// Lock-ons are released, clearing their flag 64, once their bounds leave the active unit's
		// attackBox2.
		if (Unit.bossInstance != null && !Unit.intersects(activeScene.rangeBox, Unit.bossInstance.bounds)) {
			Unit.bossInstance.clearFlag(64);
			Unit.bossInstance = null;
		}
		if (Unit.current != null && !Unit.intersects(activeScene.rangeBox, Unit.current.bounds)) {
			Unit.current.clearFlag(64);
			Unit.current = null;
		}

		// A completed stage forces mode 3. Otherwise Unit's own clampCameraBounds runs, not the
		// method of the same name in this class.
		if (isStageComplete(stage)) {
			setMode(3);
		} else {
			Unit.clampCameraBounds();
		}

		// 屏幕抖动
		if (shakeDurationRemaining > 0) {
			shakeDurationRemaining--;
			shakeOffsetX = -shakeOffsetX;
			shakeY2 = -shakeY2;
		} else {
			shakeOffsetX = shakeY2 = 0;
		}

		boolean done3 = false;
		boolean done0 = false;
		boolean trackTargetDone = true;
		int baseX = cameraX;
		int baseY = cameraY;

		switch (keyBackCode) {
		// Targets the active unit, with Y lifted by offsetY. done3 centres X directly (px -
		// 102400) instead of using the facing anchor, and done0 does the same for Y.
		case 0: {
			int px = ((Unit) activeScene).posX;
			int py = ((Unit) activeScene).posY;
			int py2 = py - ((Unit) activeScene).posZ;

			switch (activeScene.state) {
			case 4:
			case 27:
			case 30:
			case 64:
			case 72:
			case 84:
			case 85:
			case 86:
			case 87:
			case 88:
				done3 = true;
				break;

			// States 12, 10 and 8 call hasSpecialFlag, then fall through to share the handling of
			// 11, 9 and 13.
			case 12:
			case 10:
			case 8:
				activeScene.hasSpecialFlag();
			case 11:
			case 9:
			case 13:
				done3 = !activeScene.armed;
				done0 = true;
				break;

			// X is centred when timers[13] is zero. Y is centred only when stopped equals the
			// target's stats[16]; otherwise the previous target is restored below, so the camera
			// holds still.
			case 54:
				done3 = activeScene.counters[13] == 0;
				short timerRef = -1;
				if (activeScene != null && activeScene.target != null) {
					timerRef = activeScene.target.stats[16];
				}
				if (activeScene.kind == timerRef) {
					done0 = true;
				} else {
					trackTargetDone = false;
				}
				break;

			// Sets the target and the shown camera together to px - 61440 (102400 minus 40960), so
			// the camera jumps with no easing.
			case 59:
				int tx = px - (1600 << 6);
				cameraX = cameraX2 = tx + (640 << 6);
				break;

			// Returns before clamping, before drawing and before geometryBounds is updated, so
			// those keep last frame's values.
			case 60:
			case 61:
				return;

			// When a second unit with the same stats[11] is within approximate distance 533 and
			// meets the type checks, the target becomes the midpoint. For example, px 1000 and a
			// partner at 3000 give 2000.
			default:
				if (activeScene.target2 != null && activeScene.stats[11] == activeScene.target2.stats[11] && !activeScene.isBusy() && !activeScene.runAiScript() && activeScene.state != 59
						&& Unit.approxDistanceBetween(((Unit) activeScene).posX, ((Unit) activeScene).posY, ((Unit) activeScene.target2).posX, ((Unit) activeScene.target2).posY) < 533) {
					if ((activeScene.target2.isMinion() && activeScene.target2.isSpawnState()) || (activeScene.target2.isSolid() && activeScene.target2.canTarget())) {
						int s9 = px + ((Unit) activeScene.target2).posX;
						int s13 = py2 + ((Unit) activeScene.target2).posY;
						px = s9 >> 1;
						py2 = s13 >> 1;
						done3 = true;
					}
				}
				break;
			}

			if (done3) {
				cameraX = px - (1600 << 6);
			} else {
				setCameraTarget(px, py2, 102400, 61440, activeScene.isMirrored(), true, false);
			}

			if (done0) {
				cameraY = py2 - 61440;
			} else {
				setCameraTarget(px, py2, 102400, 61440, activeScene.isMirrored(), false, true);
			}

			if (!trackTargetDone) {
				cameraX = baseX;
				cameraY = baseY;
			}
			break;
		}

		// The scripted camera writes cameraX2 and cameraY2. They are copied into the target so the
		// clamp below applies, then copied back in the second switch.
		case 1: {
			Unit.updateScriptedCamera();
			cameraX = cameraX2;
			cameraY = cameraY2;

			break;
		}

		// The left limit becomes max(selected hitBox[0], timers[10]). In scaled mode it is lowered
		// by half the unused pointer width; pointerX 600 gives (200 >> 1) << 8 = 25600. It is
		// stored back into Unit.limits[0] only when larger, so the limit only moves right.
		case 2: {
			setCameraTarget(((Unit) activeScene).posX, ((Unit) activeScene).posY, 102400, 61440, false, true, true);
			int bmin = Unit.cachedEntity2.hitBox[0];
			int bone = Unit.cachedEntity2.counters[10];
			bmin = Math.max(bmin, bone);
			if (Unit.scaled) {
				bmin -= (((800 - Unit.pointerX) >> 1) << 8);
			}
			Unit.limits[0] = Math.max(bmin, Unit.limits[0]);
			if (cameraX < Unit.limits[0]) {
				cameraX = Unit.limits[0];
			}
			if (cameraX2 < cameraX) {
				cameraX2 = cameraX;
			}
			break;
		}

		// Stops early in bonus screen state 10. pt is still 0 here, so the shown camera is pinned
		// to the origin, phaseTransitionDuration becomes 400 and phaseEventArg becomes 220.
		case 3: {
			if (bonusIndex >= 0 && screenState == 10) {
				return;
			}
			autoScrollPos += autoScrollSpeed;
			cameraY2 = 0;
			cameraX2 = pt;
			phaseTransitionDuration = (pt >> 8) + 400;
			phaseEventArg = (cameraY2 >> 8) + 220;
			break;
		}
		}

		// ---- 计算相机限制 ----
		int currentEffectiveHScrollMin = Unit.limits[0];
		// The upper bounds subtract the view size (204800 by 122880), so the far edge of the view
		// stays within limits[2] and limits[3]. For kind 19 the minimum follows the selected
		// unit's target and pushes the active unit forward if it lags behind.
		int currentEffectiveHScrollMax = Unit.limits[2];
		currentEffectiveHScrollMin = Math.max(currentEffectiveHScrollMin, pt);
		if (Unit.cachedEntity2 != null && Unit.cachedEntity2.kind2 == 19) {
			int bmin = Unit.cachedEntity2.target.bounds[0] + (640 << 6);
			if (Unit.scaled) {
				bmin -= (((800 - Unit.pointerX) >> 1) << 8);
			}
			bmin = Math.max(Unit.limits[0], bmin);
			if (((Unit) activeScene).posX < bmin) {
				((Unit) activeScene).posX = bmin;
			}
			currentEffectiveHScrollMin = bmin;
		}
		int currentEffectiveVScrollMin = Math.max(Unit.limits[1], pt);
		int currentEffectiveVScrollMax = Unit.limits[3];
		int maxCam = currentEffectiveHScrollMax - 204800;
		int maxCamY = currentEffectiveVScrollMax - 122880;

		// ---- 钳制到限制 ----
		if (cameraX < currentEffectiveHScrollMin) {
			cameraX = currentEffectiveHScrollMin;
		} else if (cameraX > maxCam) {
			cameraX = maxCam;
		}

		if (cameraY < currentEffectiveVScrollMin) {
			cameraY = currentEffectiveVScrollMin;
		} else if (cameraY > maxCamY) {
			cameraY = maxCamY;
		}

		// ============ 相机位置应用 ============
		switch (keyBackCode) {
		case 1: {
			cameraX2 = cameraX;
			cameraY2 = cameraY;
			break;
		}

		// Chooses how the shown camera moves. A nonzero timers[27] sets a minimum speed for the
		// ramp. Special cases use the proportional follow. updateAnimation uses the ramp.
		// Everything else uses the signed easing below.
		case 0: {
			if (activeScene.counters[27] != 0) {
				if (camSpeedX < activeScene.counters[27]) {
					camSpeedX = activeScene.counters[27];
				}
				accelerateCamera();
			}

			else if (activeScene.target3 != null || activeScene.hidden || !Unit.enabled || done3 || activeScene.moveWithDepth() || activeScene.updateUnit() || activeScene.isCarryingTarget() || activeScene.isInState(96)
					|| activeScene.isInState(97) || (activeScene.isInState(3) && (activeScene.kind >= 373 && activeScene.kind <= 378))) {
				followTarget();
			} else if (activeScene.updateAnimation()) {
				accelerateCamera();
			} else {
				{
					int x = cameraX - cameraX2;
					int y = cameraY - cameraY2;
					int var_10 = Math.abs(x);
					int var_11 = Math.abs(y);
					int speed1 = camSpeedX;
					int speed2 = camSpeedY;
					int var_12 = Math.abs(speed1);
					int var_13 = Math.abs(speed2);

					// Units of type 0 ease by a fifth of the distance when farther than 2560.
					// Other units use accelerate, so their speed resets whenever the direction to
					// the target flips.
					if (activeScene.isInState(0)) {
						if (var_10 <= 2560) {
							camSpeedX = decelerate(camSpeedX, x, 768, 0);
							speed1 = camSpeedX;
							if (Math.abs(speed1) < 2560 && var_10 >= 2560) {
								camSpeedX = (x >= 0) ? 2560 : -2560;
								speed1 = camSpeedX;
							}
						} else {
							camSpeedX = x / 5;
							speed1 = camSpeedX;
						}
						var_12 = Math.abs(speed1);
					} else {
						camSpeedX = accelerate(camSpeedX, x, 2560, 25600);
						speed1 = camSpeedX;
					}

					if (activeScene.isInState(0)) {
						if (var_11 <= 2560) {
							camSpeedY = decelerate(camSpeedY, y, 768, 0);
							speed2 = camSpeedY;
							if (Math.abs(speed2) < 2560 && var_11 >= 2560) {
								camSpeedY = (y >= 0) ? 2560 : -2560;
							}
						} else {
							camSpeedY = y / 5;
							speed2 = camSpeedY;
						}
						var_13 = Math.abs(speed2);
					} else {
						camSpeedY = accelerate(camSpeedY, y, 2560, 25600);
						speed2 = camSpeedY;
						var_13 = Math.abs(speed2);
					}

					// An axis moves only while the remaining distance exceeds both the speed and
					// 2560; otherwise it snaps and zeroes its speed. When not armed, a speed
					// opposite in sign to the unit's velocity is zeroed instead of applied.
					if (var_10 > var_12 && var_10 > 2560) {
						if (!activeScene.armed) {
							int _a = activeScene.velX ^ camSpeedX;
							if ((_a >= 0) == false) {
								camSpeedX = 0;
							} else {
								cameraX2 += camSpeedX;
							}
						} else {
							cameraX2 += camSpeedX;
						}
					} else {
						cameraX2 = cameraX;
						camSpeedX = 0;
					}

					if (var_11 > var_13 && var_11 > 2560) {
						if (!activeScene.armed) {
							int _a = activeScene.velY ^ camSpeedY;
							if ((_a >= 0) == false) {
								camSpeedY = 0;
							} else {
								cameraY2 += camSpeedY;
							}
						} else {
							cameraY2 += camSpeedY;
						}
					} else {
						cameraY2 = cameraY;
						camSpeedY = 0;
					}
				}

			}
			break;
		}

		case 2: {
			followTarget();
			break;
		}

		default:
			break;
		}

		// This flag drops both lock-ons and snaps the shown camera onto the target every frame.
		if (cheatEnabled[2]) {
			Unit.bossInstance = null;
			Unit.current = null;
			cameraX2 = cameraX;
			cameraY2 = cameraY;
		}

		// Added after easing. Because the sign flips each frame, consecutive frames add opposite
		// amounts.
		cameraX2 += shakeOffsetX << 8;
		cameraY2 += shakeY2 << 8;

		if (!isCurrentStageActive()) {
			if (cameraX2 < 0) {
				cameraX2 = 0;
			}
			if (cameraY2 < 0) {
				cameraY2 = 0;
			}
		}

		// Converts to rounded coarse coordinates by adding half a unit before shifting. With a
		// tileShift of 8, 384 becomes (384 + 128) >> 8 = 2.
		pt = cameraX2 + (1 << (Config.tileShift - 1)) >> Config.tileShift;
		int py = cameraY2 + (1 << (Config.tileShift - 1)) >> Config.tileShift;

		// Per-stage drawing style. Mode 0 draws every fourth frameTable entry from index 4 at the
		// camera position. Mode 2 scrolls 24 per frame and wraps at the first frame's
		// frameSizes[..][5] minus 800, independent of the camera's X.
		switch (dirTable[stage]) {
		case 0: {
			for (int i = 4; i < frameTable[stage].length; i += 4) {
				byte n = frameTable[stage][i];
				Entity.drawEntity(n, pt, py);
			}
			break;
		}
		case 2: {
			bgOffsetX += 24;
			int o = frameTable[stage][4];
			o = Entity.mapBounds[o][5] - 800;
			if (bgOffsetX > o) {
				bgOffsetX -= o;
			}
			for (int i = 4; i < frameTable[stage].length; i += 4) {
				byte n = frameTable[stage][i];
				Entity.drawEntity(n, bgOffsetX, py);
			}
			break;
		}
		}

		// The second rectangle pads the view by 102400 horizontally and 61440 vertically on every
		// side.
		geometryBounds[0] = cameraX2;
		geometryBounds[1] = cameraY2;
		geometryBounds[2] = cameraX2 + 204800;
		geometryBounds[3] = cameraY2 + 122880;

		geometryBounds2[0] = cameraX2 - 102400;
		geometryBounds2[1] = cameraY2 - 61440;
		geometryBounds2[2] = cameraX2 + 204800 + 102400;
		geometryBounds2[3] = cameraY2 + 122880 + 61440;

		return;
	} // updateCamera()

	/**
	 * Edges are inclusive, so x 570 with width 125 covers 570..695. A press, a hold or a move all
	 * count.
	 */
	public static boolean isPressedIn(int x, int y, int width, int height) {

		if ((isPointerPressed(0) || isPointerHeld(0) || isPointerMoved(0)) && frontAlpha >= y && frontAlpha <= y + height && frontSpeed >= x && frontSpeed <= x + width) {
			return true;
		}

		return false;
	}

	private static boolean isTapInZone(int x, int y, int unused1, int unused2) {
		if (isPointerPressed(0) && frontAlpha >= y && frontAlpha <= y + 100 && frontSpeed >= 550 && frontSpeed <= 650) {
			return true;
		}
		return false;
	}

	/**
	 * Maps touches to key codes each frame and does nothing while inputLocked is set. During play
	 * it reads the virtual pad and two buttons; on a completed stage with no popup it reads four
	 * 80x80 buttons. A fresh press writes keyPressed, and a hold or move writes keyHeld.
	 */
	public static void clampCameraBounds() {
		if (inputLocked) {
			return;
		}
		if (!isStageComplete(stage)) {
			int direction = getTouchDirection();
			if (0L >= touchHoldTime || 0L >= touchHoldTime) {
				keyPressed = -1;
				keyHeld = -1;
			}
			// Pad directions are ignored while the player is in state 25.
			if (direction != -1 && Unit.player.state != 25) {
				if (isPointerPressed(0)) {
					keyPressed = direction;
				} else {
					keyHeld = direction;
				}
			}
			if (isPressedIn(570, 355, 125, 125)) {
				keyPressed = 16416;
				keyLatched = 16416;
				if (isPointerPressed(0)) {
					keyLatched |= keyState;
				}
				keyLatched = 16416;
			}
			// releasedKeys only gains bits here, and those bits are removed from keyLatched.
			if (isHeldIn(570, 355, 125, 125)) {
				releasedKeys |= 0x4020;
				keyLatched &= ~releasedKeys;
			}
			if (isPressedIn(675, 230, 120, 120)) {
				// Returns early when specialState is set and the scene has a target, which skips
				// the release check below.
				if (specialState != 0 && activeScene.target != null) {
					return;
				}
				keyPressed = 1;
				if (isPointerPressed(0)) {
					keyPressed = 1;
				}
				if (isPointerHeld(0) || isPointerMoved(0)) {
					keyHeld = 1;
				}
			}
			if (isHeldIn(675, 230, 120, 120)) {
				buttonReleased = 1;
				return;
			}
		} else if (activeDialog == null) {
			if (isPressedIn(40, 360, 80, 80)) {
				if (isPointerPressed(0)) {
					keyPressed = 4112;
				}
				if (isPointerHeld(0) || isPointerMoved(0)) {
					keyHeld = 4112;
				}
			}
			if (isPressedIn(160, 360, 80, 80)) {
				if (isPointerPressed(0)) {
					keyPressed = 8256;
				}
				if (isPointerHeld(0) || isPointerMoved(0)) {
					keyHeld = 8256;
				}
			}
			if (isPressedIn(690, 360, 80, 80)) {
				if (isPointerPressed(0)) {
					keyPressed = 1028;
				}
				if (isPointerHeld(0) || isPointerMoved(0)) {
					keyHeld = 1028;
				}
			}
			if (isPressedIn(570, 360, 80, 80)) {
				if (isPointerPressed(0)) {
					keyPressed = 2304;
				}
				if (isPointerHeld(0) || isPointerMoved(0)) {
					keyHeld = 2304;
				}
			}
		}
	}

	// Maps the touch position around the virtual pad centre to a key code, or -1.
	private static int getTouchDirection() {
		if (!isPointerPressed(0) && !isPointerHeld(0) && !isPointerMoved(0)) {
			return -1;
		}
		// Offsets are taken from the pad centre at (105, 365).
		int dy = frontAlpha - 365;
		int dx = frontSpeed - 105;
		// Reflects the offset into the positive quadrant, swapping axes for the mixed-sign cases.
		// Each case sets a base index of 0, 3, 6 or 9 into directionKeys.
		int quadrant = 0;
		if (dx < 0 && dy < 0) {
			quadrant = 6;
			dx = -dx;
			dy = -dy;
		} else if (dx < 0) {
			quadrant = 3;
			int swap = -dx;
			dx = dy;
			dy = swap;
		} else if (dy < 0) {
			quadrant = 9;
			int swap = -dy;
			dy = dx;
			dx = swap;
		}
		// Touches more than 180 from the centre on either axis are ignored, as is a 15-pixel dead
		// zone.
		if (dx <= 180 && dy <= 180) {
			if (dx < 15 && dy < 15) {
				return -1;
			}
			if (dx != 0) {
				// slope is about 256·(dy/dx)² in fixed point. dx 100 with dy 20 gives ratio 51 and
				// slope 10, which picks the first entry. dx 100 with dy 100 gives slope 256, which
				// picks the second.
				int ratio = (dy << 8) / dx;
				int squared = ratio * ratio;
				int slope = squared >> 8;
				if (slope <= 71) {
					return directionKeys[quadrant];
				}
				if (slope <= 914) {
					return directionKeys[quadrant + 1];
				}
				return directionKeys[quadrant + 2];
			}
			// A zero dx would divide by zero, so it goes straight to the third entry.
			return directionKeys[quadrant + 2];
		}
		return -1;
	}

	/**
	 * Same inclusive rectangle as isPressedIn, but only a release event counts.
	 */
	public static boolean isHeldIn(int x, int y, int width, int height) {
		if (isPointerReleased(0) && frontAlpha >= y && frontAlpha <= y + height && frontSpeed >= x && frontSpeed <= x + width) {
			return true;
		}
		return false;
	}

	/**
	 * Bits are only added here. The whole of keyState, not just the new keys, is copied into
	 * keyHeld and keyLatched.
	 */
	public static void addKeyState(int keys) {
		keyState |= keys;
		keyHeld |= keyState;
		keyLatched |= keyState;
	}

	public static void setKeyPressed(int key) {
		keyPressed = key;
	}

}
