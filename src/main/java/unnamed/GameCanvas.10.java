package unnamed;

import game.Main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static Font smallFont =Font.getFont(0,  0, Font.SIZE_SMALL);
	public static Font font;
	public static final int screenWidth;
	public static final int screenHeight;
	/**
	 * 暂停
	 */
	public boolean paused;
	public boolean running;
	public static boolean loaded2;
	public static boolean musicOn2;
	
	public boolean dirty;
	public boolean keyPressed;
	public boolean keyLocked;
	public static boolean battleMode;
	public static boolean battleWon;
	public static Stage state;
	public static Stage offscreenRenderer;
	public static Cursor cursor;
	public static Sprite[] sprites;
	public static Sprite[] sprites2;
	public static Building[] units;
	public static Vector entries;
	public static Vector eventQueue;
	public static int cameraX;
	public static int cameraY;
	public static int selectedIndex;
	public static int[] baseX;
	public static int[] baseY;
	public static Image backBufferImage;
	public static Graphics backBufferGraphics;
	
	public Scene helper;
	public boolean confirmOverwrite;
	
	/**
	 * 渐变的透明度(0~255)
	 */
	public static int fadeAlpha;
	public static boolean fadeEnabled;
	public static int fadeDirection;
	public static boolean scrolling;
	public static int scrollLimit;
	public static int scrollMax;
	public static int sceneIndex;
	public static Sprite currentCaption;
	public static boolean flashing;
	public static int captionLength;
	public static int captionIndex;
	public static int cameraX3;
	public static int cameraY3;
	public static boolean resetPending;
	public static int fadeStart;
	public int cursorX;
	public int animTick;
	public static int frameCount;
	public static int loopCount;
	public static int[] counts;
	public static int[] levels;
	public byte pageKind;
	public static boolean initialized;
	public static boolean blocking;
	
	public static int currentTrack;
	public static final short[] itemTable;
	public static int scriptCount;
	/**
	 * 当前脚本索引
	 */
	public static int currentScript;
	public static int programCounter;
	public static short[][][] scripts;
	public static short[] scriptIds;
	public static boolean locked;
	public static boolean firstStep;
	public static int waitLimit;
	public static int waitCount;
	public static boolean inBackground;
	public static byte screenState;
	private byte pendingCommand;
	private byte pendingPage;
	public int flags;
	public Sprite[] loadingSprites;
	public boolean loadStarted;
	public boolean loadRunning;
	public boolean animated;
	public int progress;
	public int progressStep;
	public static boolean dialogDone;
	public static boolean showingHelp;
	public static boolean subtitleFading;
	public static boolean noticeDone;
	public static boolean hintDone;
	public static boolean fadeDone;
	public static boolean flashDone;
	public static boolean waitingSwapB;
	public static boolean shopOpen;
	public static boolean needRebuild;
	public static Inventory inventory;
	public static GroupTemplate[] groupTemplates;
	public static boolean cameraSnap;
	public static boolean dialogOpen;
	public static boolean dialogDirty;
	public static byte[] sceneData;
	public static int spriteCount;
	public static boolean fullscreen;
	public static Sprite[] actorList;
	public static int currentIndex2;
	public static int currentSubLevel;

	/**
	 * Executes one non-control script command. Commands with a "firstStep" branch start their
	 * effect once and then poll a completion flag on later frames, advancing only when it is set.
	 * Nothing runs while help is shown or events are still queued, so the same command is retried
	 * next frame.
	 */
	private static void runCommand(short[] script) {
		if (showingHelp || !eventQueue.isEmpty()) {
			return;
		}

		switch (script[0]) {

		case 9: // 显示对话/字幕/提示
			short mode = script[4];
			if (firstStep) {
				switch (mode) {
				case 0:
					showDialog(readString(script[1]), readString(script[2]), script[3]);
					break;
				case 1:
					showSubtitle(readString(script[2]));
					break;
				case 2:
					showNotice(readString(script[2]));
					break;
				}
				firstStep = false;
			} else {
				switch (mode) {
				case 0:
					if (dialogDone) {
						closeDialog();
						advance();
					}
					break;
				case 1:
					if (subtitleFading) {
						hideSubtitle();
						advance();
					}
					break;
				case 2:
					if (noticeDone) {
						closeNotice();
						advance();
					}
					break;
				}
			}
			break;

		case 10: // 等待按键
			if (isKeyPressed(1 << script[1])) {
				advance();
			}
			break;

		case 11: // 渐变淡入淡出
			if (firstStep) {
				startFade(script[1]);
				firstStep = false;
			} else if (fadeDone) {
				advance();
			}
			break;

		case 12: // 对话模式
			if (firstStep) {
				setFocus(getSprite(script[1]), script[2] == 1);
				firstStep = false;
				dialogOpen = true;
				dialogDirty = true;
			} else if (cameraSnap) {
				dialogOpen = false;
				advance();
			}
			break;

		case 13: // 场景闪烁效果
			if (firstStep) {
				switch (script[1]) {
				case 0:
					startFlash(script[2]);
					break;
				case 1:
					startWipe(script[2]);
					break;
				}
				firstStep = false;
			} else {
				switch (script[1]) {
				case 0:
					if (flashDone) {
						stopFlash();
						advance();
					}
					break;
				case 1:
					if (waitingSwapB) {
						stopWipe();
						advance();
					}
					break;
				}
			}
			break;

		case 14: // 接受任务
			if (tryAcceptTask(script[1], script[2], script[3])) {
				advance();
			}
			break;

		case 15: // 点数满足任务类目
			if (tryCompleteTask(script[1])) {
				advance();
			}
			break;

		case 16: // 增加指定点数
			if (firstStep) {
				if (addSkillReward(script[1], true, script[2])) {
					refreshTaskCounts();
					if (inventory.findItem(script[1]) != null) {
						inventory.findItem(script[1]).count += script[2];
					}
				}
				firstStep = false;
			} else if (subtitleFading) {
				hideSubtitle();
				advance();
			}
			break;

		case 17: // 增加剧情奖励
			if (firstStep) {
				addRewardItem(script[1], true);
				firstStep = false;
			} else if (subtitleFading) {
				hideSubtitle();
				advance();
			}
			break;

		case 18: // 商店(购买)
			if (firstStep) {
				getInstance().openShop(script[1], script[2], script[3]);
				firstStep = false;
			} else if (shopOpen) {
				advance();
			}
			break;

		case 19: // 界面(关卡/升级)
			if (firstStep) {
				getInstance().openShop2(script[1], script[2], script[3]);
				firstStep = false;
			} else if (needRebuild) {
				advance();
			}
			break;

		case 21: // 战斗结果
			battleMode = false;
			battleWon = false;
			resetPending = false;
			scrolling = false;
			advance();
			// advance runs before the battle result is started, so any instant commands that
			// follow execute with the battle flags already cleared.
			startBattleResult(script[1], script[2], script[3], script[4]);
			break;

		case 22: // 播放音乐
			short track = script[1];
			if (script[2] == 0) {
				stopCurrentTrack();
				playTrack(track, -1);
			} else {
				stopCurrentTrack();
			}
			advance();
			break;

		case 23: // 播放动画
			advance();
			cameraX = -1;
			cameraY = -1;
			// Snapshots every actor's x and ground y before the animation phase; spriteCount must
			// not exceed actorList.length.
			baseX = new int[spriteCount];
			baseY = new int[spriteCount];

			for (int i = 0; i < spriteCount; i++) {
				baseX[i] = actorList[i].x;
				baseY[i] = actorList[i].groundY;
			}

			selectedIndex = Sprite.team[0].getAction();
			loopCount = script[1];
			frameCount = script[2];
			counts = new int[script[3]];
			levels = new int[script[3]];

			// The command layout assumes at most three counts at indices 4 to 6 and levels from
			// index 7, so script[3] above 3 makes counts overlap the level slots.
			for (int i = 0; i < counts.length; i++) {
				counts[i] = script[4 + i];
			}
			for (int i = 0; i < levels.length; i++) {
				levels[i] = script[7 + i];
			}

			if (frameCount == 0) {
				Sprite.team[0].partner.setFlag(16, true);
			}

			Main.canvas.startPhase((byte) 28, 7);
			break;

		case 25: // 设置精灵标志
			Sprite spr = getSprite(script[1]);
			spr.setFlag(8, script[2] != 0);
			spr.setFlag(128, script[2] != 0);
			spr.setFlag(16, script[3] == 0);
			advance();
			break;

		case 26: // 设置主角位置
			// The hero is moved only when no animation snapshot is pending; the animation command
			// marks its start by setting both camera fields to -1.
			if (Sprite.team[0] != null && cameraX == -1 && cameraY == -1) {
				Sprite.team[0].x = script[1];
				Sprite.team[0].groundY = script[2];
				Sprite.team[0].y = Sprite.team[0].groundY;
				setFocus(Sprite.team[0], true);
			}
			advance();
			break;

		case 27: // 队员离队/入队
			switch (script[2]) {
			case 1:
				switch (script[1]) {
				case 1:
					for (int i = 0; i < actorList.length; i++) {
						if (actorList[i].kind == 5) {
							Sprite.team[1] = null;
						}
					}
					// Removing by index while counting up skips the element that slides into the
					// freed slot, so two adjacent entries with the same id are not both removed.
					for (int i = 0; i < entries.size(); i++) {
						if (((Building) entries.elementAt(i)).id == 1) {
							entries.removeElementAt(i);
						}
					}
					break;

				case 2:
					for (int i = 0; i < actorList.length; i++) {
						if (actorList[i].kind == 6) {
							Sprite.team[2] = null;
						}
					}
					for (int i = 0; i < entries.size(); i++) {
						if (((Building) entries.elementAt(i)).id == 2) {
							entries.removeElementAt(i);
						}
					}
					break;

				case 3:
					for (int i = 0; i < actorList.length; i++) {
						if (actorList[i].kind == 7) {
							Sprite.team[3] = null;
						}
					}
					for (int i = 0; i < entries.size(); i++) {
						if (((Building) entries.elementAt(i)).id == 3) {
							entries.removeElementAt(i);
						}
					}
					break;
				}
				break;

			case 2:
				switch (script[1]) {
				case 1:
					for (int i = 0; i < actorList.length; i++) {
						if (actorList[i].kind == 5) {
							Sprite.team[1] = actorList[i];
						}
					}
					// Assumes the scan found an actor of the matching kind; otherwise the team
					// slot keeps its previous value, which may be null.
					if (battleMode) {
						Sprite.team[1].setFlag(8, true);
						Sprite.team[1].setFlag(16, true);
					}
					Sprite.team[1].follow(Sprite.team[0]);
					Sprite.team[1].setAction(Sprite.team[0].getAction(), true);
					if (!hasUnitType(1)) {
						spawnUnit(Sprite.team[1]);
					}
					break;

				case 2:
					for (int i = 0; i < actorList.length; i++) {
						if (actorList[i].kind == 6) {
							Sprite.team[2] = actorList[i];
						}
					}
					if (battleMode) {
						Sprite.team[2].setFlag(8, true);
						Sprite.team[2].setFlag(16, true);
					}
					Sprite.team[2].follow(Sprite.team[0]);
					Sprite.team[2].setAction(Sprite.team[0].getAction(), true);
					if (!hasUnitType(2)) {
						spawnUnit(Sprite.team[2]);
					}
					break;

				case 3:
					for (int i = 0; i < actorList.length; i++) {
						if (actorList[i].kind == 7) {
							Sprite.team[3] = actorList[i];
						}
					}
					if (battleMode) {
						Sprite.team[3].setFlag(8, true);
						Sprite.team[3].setFlag(16, true);
					}
					Sprite.team[3].follow(Sprite.team[0]);
					Sprite.team[3].setAction(Sprite.team[0].getAction(), true);
					if (!hasUnitType(3)) {
						spawnUnit(Sprite.team[3]);
					}
					break;
				}
				break;

			}
			advance();
			break;

		case 29: // 等待阻塞结束
			if (firstStep) {
				startBlocking();
				firstStep = false;
			} else if (!blocking) {
				advance();
			}
			break;

		case 30:

			if (firstStep) {
				addCoins(script[1], script[2] == 0, readString(script[3]));
				firstStep = false;
			} else if (hintDone) {
				advance();
			}
			break;

		case 31: // 播放精灵动作并计数
			Sprite sprite = getSprite(script[1]);
			if (firstStep) {
				waitLimit = script[3];
				waitCount = 0;
				sprite.setAction(script[2], true);
				firstStep = false;
			} else if (sprite != null) {
				// Waits until the action has ended more than waitLimit times; if the sprite is
				// missing the command is skipped at once.
				if (waitCount > waitLimit) {
					advance();
				} else if (sprite.animationEnded) {
					waitCount++;
				}
			} else {
				advance();
			}
			break;

		case 32: // 设置标志
			initialized = (script[2] != 0);
			advance();
			break;

		case 33: // 增加奖励
			addExperience(script[1], script[2] == 0);
			addTeamExperience(script[3], script[4] == 0);
			addPoints(script[5], script[6] == 0);
			advance();
			break;

		case 36: // 设置镜头坐标
			advance();
			cameraX3 = script[1];
			cameraY3 = script[2];
			break;

		case 37: // 播放开场短动画与说明
			advance();
			currentCaption = createSprite(script[1], 0, false);
			currentCaption.setAction(script[2], true);
			captionLength = script[3];
			currentCaption.x = 160;
			currentCaption.y = 120;
			captionIndex = 0;
			flashing = true;
			break;

		case 38: // 切换场景
			advance();
			sceneIndex = script[1];
			getInstance().switchScene(sceneIndex, 2, true);
			break;

		case 39: // 设置全屏
			advance();
			if (script[1] == 0)
				fullscreen = true;
			else
				fullscreen = false;
			break;

		case 40: // 卷轴滚动
			advance();
			if (script[1] == 0) {
				scrolling = true;
			} else {
				scrolling = false;
			}
			scrollLimit = script[2] + script[3];
			scrollMax = script[3];
			state.speed = script[4];
			Stage.setMode(script[5]);
			break;

		case 41: // 精灵卷轴滚动
			advance();
			if (script[1] == 0) {
				getSprite(script[2]).scrolling = true;
				getSprite(script[2]).scrollLimit = script[3] + script[4];
				// If image creation fails, offscreenRenderer stays as before and may be null when
				// its speed is set below.
				try {
					backBufferImage = Image.createImage(getSprite(script[2]).width, getSprite(script[2]).height);
					backBufferGraphics = backBufferImage.getGraphics();
					offscreenRenderer = new Stage(backBufferImage);
				} catch (Exception e) {
					e.printStackTrace();
				}
				getSprite(script[2]).scrollMax = script[4];
				offscreenRenderer.speed = script[5];
				Stage.setMode(script[6]);
			} else {
				if (backBufferImage != null) {
					backBufferImage = null;
				}
				if (offscreenRenderer != null) {
					offscreenRenderer = null;
				}
				if (backBufferGraphics != null) {
					backBufferGraphics = null;
				}
				getSprite(script[2]).scrolling = false;
			}
			break;

		case 42: // 画面渐变淡入淡出
			if (firstStep) {
				if (script[1] == 0) {
					fadeEnabled = true;
				} else {
					fadeEnabled = false;
				}
				fadeDirection = script[2];
				if (fadeDirection == 0) {
					fadeAlpha = 0;
				} else if (fadeDirection == 1) {
					fadeAlpha = 255;
				}
				firstStep = false;
			} else {
				if (fadeDirection == 0) {
					// Thresholds of 250 and 10 let the fade finish without needing fadeAlpha to
					// hit 255 or 0 exactly.
					if (fadeAlpha >= 250) {
						advance();
					}
				} else if (fadeDirection == 1) {
					if (fadeAlpha <= 10) {
						advance();
					}
				}
			}
			break;

		case 43: // 重置上阵单位属性
			advance();
			if (script[1] == 0) {
				for (int i = 0; i < entries.size(); i++) {
					// Sets every stat level of each deployed unit to its template maximum and
					// replays each boost step from 0 up to that maximum.
					for (int j = 0; j < units[((Building) entries.elementAt(i)).id].statLevels.length; j++) {
						units[((Building) entries.elementAt(i)).id].statLevels[j] = groupTemplates[units[((Building) entries.elementAt(i)).id].id].maxLevel;
						for (int k = 0; k < groupTemplates[units[((Building) entries.elementAt(i)).id].id].maxLevel; k++) {
							applyStatBoost(units[((Building) entries.elementAt(i)).id], j, k, false, true);
						}
						fillInventory(units[((Building) entries.elementAt(i)).id].id, 0, false);
					}
				}
			} else if (script[1] == 1) {
				// Effects are cleared for all units first, then every stat level is reset to 0 and
				// the boost steps are replayed in reset mode.
				for (int i = 0; i < entries.size(); i++) {
					units[((Building) entries.elementAt(i)).id].effects.removeAllElements();
				}
				for (int i = 0; i < entries.size(); i++) {
					for (int j = 0; j < units[((Building) entries.elementAt(i)).id].statLevels.length; j++) {
						units[((Building) entries.elementAt(i)).id].statLevels[j] = 0;
						for (int k = 0; k < groupTemplates[units[((Building) entries.elementAt(i)).id].id].maxLevel; k++) {
							applyStatBoost(units[((Building) entries.elementAt(i)).id], j, k, false, false);
						}
					}
					fillInventory(units[((Building) entries.elementAt(i)).id].id, 0, false);
				}
			}
			break;

		case 45:

			if (firstStep) {
				addCoins(script[1], script[2] == 0, readString(script[3]));
				Main.canvas.startPhase((byte) 14, 6);
				firstStep = false;
			} else if (hintDone) {
				advance();
			}
			break;
		}
	}

	/**
	 * Reads the script block of sceneData starting at offset and returns the offset just past it.
	 * Layout: one byte script count, then per script a short id, a short command count, and per
	 * command a type byte, a byte argument count n, and n shorts. Each command array is n + 1 long
	 * with the type at index 0, e.g. type 9 with 4 arguments gives a 5-element array. An offset of
	 * 0 means no block and only skips one byte.
	 */
	private static int loadScriptData(int offset) {
		if (offset == 0) {
			return offset + 1;
		}

		scriptCount = readByte(sceneData, offset);
		offset++;
		scripts = new short[scriptCount][][];
		scriptIds = new short[scriptCount];

		for (int i = 0; i < scripts.length; i++) {
			scriptIds[i] = readShort(sceneData, offset);
			offset += 2;

			short commandCount = readShort(sceneData, offset);
			offset += 2;

			scripts[i] = new short[commandCount][];
			for (int cmd = 0; cmd < commandCount; cmd++) {
				byte commandType = readByte(sceneData, offset);
				offset++;

				int dataLength = readByte(sceneData, offset);
				dataLength += 1;
				offset++;

				scripts[i][cmd] = new short[dataLength];
				scripts[i][cmd][0] = commandType;

				for (int j = 1; j < dataLength; j++) {
					scripts[i][cmd][j] = readShort(sceneData, offset);
					offset += 2;
				}
			}
		}

		return offset;
	}

	public static void startScript(int scriptIndex) {
		locked = true;
		currentScript = scriptIndex;
		programCounter = 0;
		firstStep = true;
	}

	private static void stopScript() {
		locked = false;
		programCounter = -1;
		currentScript = -1;
		firstStep = false;
	}

	/**
	 * Called once per frame; runs the current command of the active script only while one is
	 * locked in.
	 */
	public static void step() {
		if (!locked) {
			return;
		}
		// currentScript and programCounter must be valid here; startScript sets them and
		// stopScript unlocks before they are set to -1.
		dispatch(scripts[currentScript][programCounter]);
	}

	private static void dispatch(short[] script) {
		switch (script[0]) {

            case 7: // stop script
                stopScript();
                return;

            case 8: // sprite command
                // currentScript is used as the sprite id here.
                getSprite(currentScript).setState(script[1]);
                return;

            case 0: { // arithmetic on the variable table
                short index = script[1];
                short value = script[2];
                switch (script[3]) {
                    case 0:
                        itemTable[index] = computeValue(itemTable[index], value, script[4]);
                        break;
                    case 1:
                        itemTable[index] = computeValue(itemTable[index], value, itemTable[script[5]]);
                        break;
                }
                advance();
                return;
            }

            case 1: { // conditional jump
                boolean result = false;
                short index = script[1];
                short value = script[2];
                switch (script[3]) {
                    case 0:
                        // Variable 0x63 is refilled with a fresh random value before each literal
                        // comparison, so scripts read it as a roll in the range 0 to 99.
                        if (index == 0x63) {
                            itemTable[index] = (short) randomInRange(0, 0, 99);
                        }
                        result = compare(itemTable[index], value, script[4]);
                        break;
                    case 1:
                        result = compare(itemTable[index], value, itemTable[script[5]]);
                        break;
                }
                if (result) {
                    advance();
                } else {
                    // On a false condition the jump target is the last element of the command;
                    // advance then adds one, so execution resumes at the entry after the stored
                    // index, e.g. a stored 5 continues at command 6.
                    programCounter = script[script.length - 1];
                    advance();
                }
                return;
            }

            case 2: // jump (unconditional)
                // Jump commands store the index before the target, because advance increments
                // before dispatching.
                programCounter = script[1];
                advance();
                return;

            case 3: // no-op
                advance();
                return;

            case 4: // no-op
                advance();
                return;

            case 5: // jump (unconditional)
                programCounter = script[1];
                advance();
                return;

            case 6: // jump (unconditional)
                programCounter = script[1];
                advance();
                return;

            default:
                runCommand(script);
                return;
        }
	}

	/**
	 * Advancing re-enters dispatch directly, so a chain of instant commands (jumps, flag sets,
	 * arithmetic) runs in the same frame until a command that waits returns without advancing; the
	 * last entry of each script is never dispatched, since reaching length - 1 stops the script.
	 */
	private static void advance() {
		firstStep = true;
		programCounter++;
		if (programCounter < scripts[currentScript].length - 1) {
			dispatch(scripts[currentScript][programCounter]);
		} else {
			stopScript();
		}
	}

	// ---- 二元比较 (条件跳转) ----

	private static boolean compare(int left, int op, int right) {
		switch (op) {
		case 0:
			return left < right;
		case 1:
			return left <= right;
		case 2:
			return left > right;
		case 3:
			return left >= right;
		case 4:
			return left == right;
		case 5:
			return left != right;
		default:
			return false;
		}
	}

	// ---- 二元运算 (算术指令) ----

	private static short computeValue(int a, int op, int b) {
		int result = a;
		switch (op) {
		case 0:
			result = b;
			break;
		case 1:
			result = a + b;
			break;
		case 2:
			result = a - b;
			break;
		case 3:
			result = a * b;
			break;
		case 4:
			result = a / b;
			break;
		case 5:
			result = a % b;
			break;
		case 6:
			result = a + b;
			break;
		case 7:
			result = Math.abs(b);
			break;
		case 8:
			result = a & b;
			break;
		case 9:
			result = a | b;
			break;
		case 10:
			result = a ^ b;
			break;
		case 11:
			result = ~b;
			break;
		case 12:
			result = a << b;
			break;
		case 13:
			result = a >> b;
			break;
		}
		// Only the upper bound is checked; results below -32768 are truncated by the short cast
		// instead of raising. Division or modulo by zero throws ArithmeticException from the
		// arithmetic itself.
		if (result > 32767) {
			throw new NumberFormatException("数据溢出");
		}
		return (short) result;
	}

	/**
	 * 标记游戏已切换至后台，并停止当前音乐
	 */
	public final void hideNotify() {
		// Pausing on hide means the player returns to a paused game; showNotify does not unpause.
		inBackground = true;
		if (!paused) {
			paused = true;
		}
		stopTrack(currentIndex2, false);
	}

	/**
	 * 标记游戏已切换至前台
	 */
	public final void showNotify() {
		inBackground = false;
	}

	/**
	 * 开始切换帧画面
	 * 
	 * @param page
	 *            切换的目标状态
	 * @param flags
	 *            切换效果标志，组合使用（0x01 显示加载动画、0x02 处理原状态、0x04 处理目标状态、0x08 停止音乐、0x10 结束后播放音乐）
	 */
	public final void startPhase(byte page, int flags) {
		// flags: bit 1 shows the loading animation, bit 2 runs the old state's handler, bit 4 runs
		// the new page's handler, bit 8 stops music now, bit 16 resumes music when done.
		endKeyFrame();

		this.flags = flags;

		if ((flags & 8) != 0) {
			stopCurrentTrack();
		}

		this.pendingPage = page;
		// The current screen state is kept so its exit handling can run in updateLoading before
		// the switch.
		this.pendingCommand = screenState;
		this.animated = (flags & 1) != 0;

		startLoading();
	}

	/**
	 * 开启加载显示
	 */
	private void startLoading() {
		loadStarted = false;
		loadRunning = true;
		progress = 0;
		progressStep = 1;

		// Without animation there is no progress thread; updateLoading finishes the switch on its
		// first call.
		if (!animated) {
			return;
		}

		loadImage(29);

		for (int i = 0; i < loadingSprites.length; i++) {
			if (loadingSprites[i] == null) {
				loadingSprites[i] = createSprite(4 + i, 0, false);
				loadingSprites[i].setAction(6, true);
			}
		}

		// 启动进度条动画更新线程
		new Thread() {
			private final GameCanvas canvas;

			{
				canvas = GameCanvas.this;
			}

			public final void run() {
				// Runs until progress is exactly 256; the clamp below keeps it from stepping past.
				// After loading starts the step jumps to its cap of 10 per 30 ms tick, e.g. from
				// 50 it takes about 21 ticks to reach 256.
				while (canvas.progress != 256) {
					canvas.progress += canvas.progressStep;

					if (canvas.loadStarted) {
						if (canvas.animated) {
							canvas.progressStep += 10;

							if (canvas.progressStep > 10) {
								canvas.progressStep = 10;
							}
						} else {
							// If animation is switched off after loading started, the bar finishes
							// at once so the thread ends.
							canvas.progress = 256;
						}
					}

					if (canvas.progress > 256) {
						canvas.progress = 256;
					}

					try {
						canvas.repaint();
						canvas.serviceRepaints();
						Thread.sleep(30L);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.start();
	}

	/**
	 * 结束加载，释放加载图片
	 */
	private static void endLoading() {
		releaseImage(29);
	}

	/**
	 * 推进切换画面
	 */
	private void updateLoading() {
		// The state handlers run exactly once per switch, on the first update after startPhase.
		if (!loadStarted) {
			if ((flags & 2) != 0) {
				onStateChange(pendingCommand);
			}

			if ((flags & 4) != 0) {
				handleCommand(pendingPage);
			}

			if (!animated) {
				// Set just below 256 so that only the completion branch below sets the final
				// value.
				progress = 254; // 非动画模式快速通过
			}

			loadStarted = true;
		}

		// Parsed as (loadStarted && progress >= 256) || !animated, so a non-animated switch
		// completes on the same update that started it.
		if (loadStarted && progress >= 256 || !animated) {
			loadRunning = false;
			endKeyFrame();

			screenState = pendingPage;
			progress = 256;

			resetFade();
			endLoading();

			if ((flags & 16) != 0) {
				playTrack(currentIndex2, currentSubLevel);
			}
		}
	}

	/**
	 * 绘制加载动画界面
	 */
	private void paintLoading(Graphics g) {
		if (!animated) {
			return;
		}

		drawPanel(g, 0);

		g.drawImage(loadImage(29), 70, 93, 0);

		// Four sprites run left to right 40 pixels apart, all driven by progress, so they cross
		// the screen as loading advances.
		loadingSprites[0].draw(g, 0 + progress, 200, false, false, false);
		loadingSprites[2].draw(g, -40 + progress, 200, false, false, false);
		loadingSprites[3].draw(g, -80 + progress, 200, false, false, false);
		loadingSprites[1].draw(g, -120 + progress, 200, false, false, false);

		for (int i = 0; i < loadingSprites.length; i++) {
			loadingSprites[i].update();
		}
	}

}
