import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends Canvas implements Runnable {
	public boolean paused = false;
	public boolean running = true;
	public boolean blink = false;
	public int phase = 0;
	public boolean finished = false;
	public int bossHealth = 1000;
	public boolean bossSpawned = false;
	public Image[] bossImages = null;
	public int backgroundId = 0;
	public boolean inBattle = false;
	public int mode2 = 0;
	public int subStage = 0;
	public String[] dialogText = null;
	public int[][] mapData = null;
	public Image backBuffer = null;
	public int displayMode = 0;
	public String message = null;
	public int dialogPos = 0;
	public String[] dialogTexts = {
			"终于来到城门口了,翻过城墙就是敌人所在的城镇了,要尽快找到天守阁的入口,这次的任务才刚刚开始啊!",
			"",
			""
	};
	public int counter = 0;
	public int animTick = 0;
	public int animFrame = 0;
	public int animDir = 0;
	public int[] blockTiles = null;
	public int animState = 0;
	public Image arrowLeftImage = null;
	public Image arrowRightImage = null;
	public int score = 0;
	public int lives = 0;
	public int ammo = 0;
	public Image faceImage = null;
	public Image enemyImage = null;
	public int energy = 0;
	public int energy2 = 0;
	public int maxEnergy = 0;
	public int upY = 0;
	public int downY = 0;
	public int[][][] animFrames2 = null;
	public Image fontImage = null;
	public Image tileImage = null;
	public Image background = null;
	public Image arrowImage = null;
	public Image hitImage = null;
	public int currentSlot = 0;
	public Image doorImage = null;
	public Image keyImage = null;
	public Image bgImage = null;
	public boolean debugMode = false;
	public Image barMiddle = null;
	public Image barEnd = null;
	public Image charImage = null;
	public Image alertImage = null;
	public int comboCount = 0;
	public int hitStreak = 0;
	public int attackRange = 0;
	public int itemCursor = 10;
	public int moveRange = 20;
	public int gameState = 0;
	public int facing = 1;
	public ninjamidp game;
	public int mode = 0;
	public Graphics graphics;
	public Image[] tileImages = null;
	public int[][] entities = null;
	public Image[][] spriteFrames = null;
	public int[] dataB = null;
	public int[][] mapLayer1 = null;
	public int[] dataC = null;
	public int[][] mapLayer2 = null;
	public int[] dataD = null;
	public int[][] collisionMap2 = null;
	public int[] dataE = null;
	public int[][] eventPoints = null;
	public int[][] collisionMap = null;
	public int[] dataF = null;
	public int[][] blockMap = null;
	public int[] drawPos = null;
	public int[][] bottomMap = null;
	public int[] blockIds = null;
	public int actionIndex = 0;
	public int mapRows = 0;
	public int mapCols = 0;
	public int[][] animFrames = null;
	public int[] tileCodeTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 126, 19, 127, 128, 129, 20,
			53, 130, 131, 132, 21, 54, 133, 134, 135, 22, 23, 24, 25, 136, 137, 138, 139, 140, 141, 142, 143, 26, 27,
			28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 144, 145,
			146, 147, 148, 149, 114, 115, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86,
			87, 88, 89, 90, 91, 92, 93, 94, 150, 95, 39, 96, 97, 98, 99, 151, 152, 100, 116, 153, 117, 118, 119, 40, 41,
			42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 154, 155, 156, 157, 101, 102, 103, 104, 105, 106, 107, 108, 109,
			110, 111, 112, 113, 120, 121, 122, 123, 124, 125};
	public Image[] effectImages = null;
	public int effectType = 0;
	public int frame = 0;
	public int animFrame2 = 0;
	public int[] inventory = new int[50];
	public int offsetX = 0;
	public int offsetY = 0;
	public int baseX = 0;
	public int baseY = 0;
	public int moveStep = 8;
	public int animFrame3 = 0;
	public int waitTicks = 0;
	public int exitCode = 0;
	public int idleTimer = 0;
	public boolean animating = false;
	public int enemyIndex = 0;
	public int tick = 0;
	public int scrollY = 0;
	public int speed = 2;
	public int selectedIndex = 0;
	public int keyMask = 0;
	public int alpha = 255;
	public int fadeStep = 0;
	public int fadeCounter = 0;

	public GameCanvas2(ninjamidp g) {
		game = g;
		setFullScreenMode(true);
		// Drawing goes to the game's offscreen Graphics, not to a context owned by this canvas.
		graphics = game.offscreenGraphics;
		setFullScreenMode(true);
	}

	public void run() {

		try {
			game.stopMusic();

			loadAssassinateData();

			// paused is set when returning to this screen, so the already-loaded tile images are
			// reused.
			if (!paused) {//每次return 回来时 不应该重新loading tiles
				loadImages();
			}
			resetGame();
			game.needsRefresh = true;

			if (game.mode == 1 && game.ready) {
				String msg = new String(
						"群雄争霸的战国时代刚刚开始不久，全国各地都笼罩在战乱的阴影中。在最最臭名昭著的川田总武管辖的地区，老百姓更是生活的苦不堪言，最后大家不得不联名请求后山忍之里的忍者能帮助大家除掉这个祸害老百姓的大魔头！于是，我们的主角登场了，他就是忍之里最有潜力的年青忍者，大家叫他：金色闪光");
				game.playScrollText(graphics, game.worker, 1, msg);
				mode2 = 1;
				dialogText = loadCarton(mode2);
				subStage = 0;
				inBattle = false;
				game.menuCursor = 0;
			}
		} catch (Exception e) {

		}

		try {
			while (exitCode == 0) {
				System.gc();
				refresh();
				if (!inBattle) {

					if (mode2 == 0) {
						idleTimer++;
						// After 151 passes with no script running, the loop switches to the menu
						// branch.
						if (idleTimer > 150) {
							idleTimer = 0;
							inBattle = true;
							game.menuCursor = 0;
						}

						if (game.mode == 5 && bossHealth < 1) {
							game.paused = false;
							displayMode = 1;
							// For mode 5 the index is 5/2 + 5%2 - 1 = 2.
							message = dialogTexts[game.mode / 2 + game.mode % 2 - 1];
						}
						if (displayMode == 0) {
							update2();
						} else {
							// The message is revealed one character per loop pass. When it ends
							// after a mode-5 boss dialog (displayMode 1), game.busy marks the
							// stage complete.
							if (dialogPos < message.length() - 1) {
								dialogPos++;
							} else {
								dialogPos = 0;
								if (displayMode == 1) {//对话结束后标记任务完成
									game.busy = true;
								}
								displayMode = 0;
							}
						}

						if (game.busy) {
							if (game.mode != 5) {
								game.busy = false;
								exitCode = 2;
								game.screenType = 1;
								refresh();
								game.mode++;
								render();
								game.changeScreen(game.mode);
								inBattle = false;
								break;
							} else {//boss关
								// Index 0 is kept; the other boss images are released before the
								// memory reading.
								for (int i = 1; i < bossImages.length; i++) {
									bossImages[i] = null;
								}
								System.gc();
								System.out.println("gamecanvas_boss_appear_neicun_4 = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
								// Entity 0 dead starts ending script 2; otherwise busy is just
								// cleared and play continues.
								if (entities[0][3] < 1) {//node0已死去
									game.busy = false;
									mode2 = 2;
									dialogText = loadCarton(mode2);
									subStage = 0;
									inBattle = false;
									game.menuCursor = 0;
									keyMask = 0;
								} else {
									game.busy = false;
								}
							}
						} else {
							selectTarget();
							if (!animating) {
								update();
							}
						}
						if (game.screenType != 1) {
							drawScreen();
						}
					} else {
						if (!game.paused) {
							// Each pass plays one script line. Once the lines run out, script 2
							// sets finished and script 3 deletes the "save" record store and ends
							// the MIDlet.
							if (subStage < dialogText.length) {
								String str = dialogText[subStage];
								subStage++;
								renderScript(graphics, str);
							} else {
								if (mode2 == 2) {
									finished = true;
								} else if (mode2 == 3) {
									exitCode = 1;
									game.screenType = 1;
									refresh();
									ninjamidp.deleteRecordStore("save");
									render();
									game.stopMusic();
									game.destroyApp(true);
									game.notifyDestroyed();
								}
								mode2 = 0;
								subStage = 0;
								dialogText = null;
								System.gc();
							}
							refresh();
							try {
								// backgroundId doubles as the delay in milliseconds between script
								// lines.
								Thread.sleep(backgroundId);
							} catch (Exception h) {
							}
						} else {
							try {
								Thread.sleep(500);
							} catch (Exception h) {
							}
						}
					}
				} else {
					// Menu results: 1 resumes play, 2 leaves for screen 7, 3 quits through the
					// exitCode 1 path after the loop.
					int op = game.drawMenuScreen(graphics, keyMask, 3);
					keyMask = 0;
					switch (op) {
					case 1:
						inBattle = false;
						game.releaseMenuImages();
						break;
					case 2:
						exitCode = 2;
						game.screenType = 1;
						refresh();
						render();
						game.changeScreen(7);
						inBattle = false;
						game.releaseMenuImages();
						break;
					case 3:
						exitCode = 1;
						game.releaseMenuImages();
						break;
					}
				}
				// && binds tighter than ||, so this reads (exitCode == 0 && screenType == 0) ||
				// comboCount != 0; a nonzero comboCount selects the track even after exit was
				// requested.
				if (exitCode == 0 && game.screenType == 0 || comboCount != 0)
					game.selectTrack(0, 3);
			}
		} catch (Exception exe) {

		}

		if (exitCode == 1) {
			game.stopMusic();
			game.destroyApp(true);
			game.notifyDestroyed();
		}
	}

	public void hitMonsterAt(int standTile[]) {

		// standTile[0] is the column and standTile[2] is the row. Every living entity whose tile
		// lies in the 3x3 block around them takes 40 damage.
		for (int i = 0; i < entities.length; i++) {
			//检查被打击那个格子及其周围是否真的有存活的obj
			if (entities[i][3] > 0
					&& (entities[i][1] / 16 == standTile[0] || entities[i][1] / 16 == standTile[0] - 1 || entities[i][1] / 16 == standTile[0] + 1)
					&& (entities[i][2] / 16 == standTile[2] || entities[i][2] / 16 == standTile[2] - 1 || entities[i][2] / 16 == standTile[2] + 1)) {

				entities[i][3] -= 40;
				if (entities[i][3] < 1) {
					game.stage++;
					// Index 0, the entity type, is kept; the position, health and the rest are
					// zeroed, so later entities[i][3] > 0 checks skip it.
					for (int j = 1; j < entities[i].length; j++)
						entities[i][j] = 0;
				}
				// This runs after the zeroing, so a killed type-5 entity sets bossHealth to 0,
				// which the run loop reads as the boss being beaten in mode 5.
				if (entities[i][0] == 5)
					bossHealth = entities[i][3];
			}
		}

		if ((this.game.mode == 1 && collisionMap2[standTile[2]][standTile[0]] == 6)
				|| (this.game.mode == 3 && collisionMap2[standTile[2]][standTile[0]] == 1)
				|| (this.game.mode == 5 && collisionMap2[standTile[2]][standTile[0]] == 1)) {
			// Mark that tile as destroyed.
			collisionMap2[standTile[2]][standTile[0]] = 0;

			// If that door hides special loot then spawn it for pickup.
			for (int i = 0; i < eventPoints.length; i++) {//如果砸到的是一个有特殊物品的门 则更新可拾取地点格子
				// Only the first event point on the broken tile gets a random item.
				if (eventPoints[i][1] == standTile[0] && eventPoints[i][2] == standTile[2]) {
					eventPoints[i][0] = this.game.randomInt(1, 7);
					return;
				}
			}
			return;
		}
	}

	//拾取站立格子上的物品, 并检查obj是否在其朝向的前方
	public void selectTarget() {
		if (gameState == 1 || gameState == 2) {
			return;
		}
		if (comboCount != 0 || displayMode != 0) {
			return;
		}

		// Nothing is picked up or targeted while inventory[0] is below 1.
		if (inventory[0] < 1)
			return;

		if (mode == 14 || mode == 16)
			return;

		if (animating)
			return;
		int standTile[] = locateTile(baseX + offsetX, baseY + offsetY);

		// 找一下当前的游戏角色站立地点检查是否有event物品点
		if (mode != 15) {
			for (int i = 0; i < eventPoints.length; i++) {
				if (eventPoints[i][1] == standTile[0]
						&& eventPoints[i][2] == standTile[2]
						&& eventPoints[i][0] != 0) {
					if (eventPoints[i][0] == 4 || eventPoints[i][0] == 5) {
						// Types 4 and 5 go into inventory slots 10-19. If all ten are taken, the
						// item stays on the ground.
						for (int j = 0; j < 10; j++) {
							if (inventory[10 + j] == 0) {
								inventory[10 + j] = eventPoints[i][0];
								eventPoints[i][0] = 0;
								break;
							}
						}
					} else if (eventPoints[i][0] == 1
							|| eventPoints[i][0] == 2
							|| eventPoints[i][0] == 3
							|| eventPoints[i][0] == 6) {
						for (int j = 0; j < 10; j++) {
							if (inventory[20 + j] == 0) {
								inventory[20 + j] = eventPoints[i][0];
								// Slots 30-39 remember which event point each item in slots 20-29
								// came from.
								inventory[30 + j] = i;

								// Types 2 and 3 become 12 and 13 rather than 0. The point stays
								// non-empty, but no pickup branch matches those values.
								if (eventPoints[i][0] == 2
										|| eventPoints[i][0] == 3)
									eventPoints[i][0] += 10;
								else
									eventPoints[i][0] = 0;

								break;
							}
						}
					}
					break;
				}
			}
		}

		if (mode != 14 && mode != 16) {
			for (int i = 0; i < entities.length; i++) {//遍历obj
				if (entities[i][3] > 0
						&& (entities[i][14] == 0 || entities[i][14] == 10)) {//存活且状态为0或10
					// Entity pixel positions map to 16-pixel tiles, as with standTile.
					int oX = entities[i][1] / 16;//obj站立格子位置
					int oY = entities[i][2] / 16;//obj站立格子位置
					switch (entities[i][13]) {//obj的朝向
					case 1:
						if (standTile[0] == oX && standTile[2] == oY + 1) {//当前角色站在地点是选中obj的正下方
							animating = true;
							currentSlot = i;
						}
						break;
					case 2:
						if (standTile[0] == oX && standTile[2] == oY - 1) {
							animating = true;
							currentSlot = i;
						}
						break;
					case 3:
						if (standTile[0] == oX - 1 && standTile[2] == oY) {
							animating = true;
							currentSlot = i;
						}
						break;
					case 4:
						if (standTile[0] == oX + 1 && standTile[2] == oY) {
							animating = true;
							currentSlot = i;
						}
						break;
					default:
						break;
					}
				}
				// This runs for every entity scanned, dead ones included, so types 5 and 1 can
				// never become currentSlot.
				if (entities[i][0] == 5 || entities[i][0] == 1) {//类型5和1不能被选为目标
					animating = false;
				}
				if (animating) {
					enemyIndex = entities[i][0];
					loadBattleImages();
					return;   //发现被攻击的目标立即返回
				}
			}
		}
	}

	//沿角色朝向最多检查6个格子, 把角色移到第一个四层地图都为空的格子上
	public boolean findFreeTile() {
		int life = 0;
		int startX = (offsetX + baseX) / 16;
		int startY = (offsetY + baseY) / 16;
		boolean found = false;

		// Position is re-read from offsetX/baseX at the end of each failed pass, so pass n tests
		// the tile exactly n tiles ahead (0 to 5). At a map edge the clamp makes later passes
		// retest the edge tile. A facing outside 0..3 tests the standing tile six times.
		for (int n = 0; n < 6; n++) {
			switch (facing) {
			case 0: {
				startY -= n;
				if (startY < 0)
					startY = 0;
			}
				break;
			case 1: {
				startY += n;
				if (startY > collisionMap.length - 1)
					startY = collisionMap.length - 1;
			}
				break;
			case 2: {
				startX -= n;
				if (startX < 0)
					startX = 0;
			}
				break;
			case 3: {
				startX += n;
				if (startX > collisionMap[0].length - 1)
					startX = collisionMap[0].length - 1;
			}
				break;
			}

			int tile = collisionMap2[startY][startX];

			//四层地图在该格子上都为空时可走
			if (tile == 0 && collisionMap[startY][startX] == 0 && blockMap[startY][startX] == 0 && bottomMap[startY][startX] == 0) {
				// Snaps to the tile centre in the offset frame. For example, startX = 3 and baseX
				// = 20 gives offsetX = 3*16 + 8 - 20 = 36, which is world x 56.
				offsetX = (startX * 16) + 8 - baseX;
				offsetY = (startY * 16) + 8 - baseY;
				found = true;
				break;
			}
			startX = (offsetX + baseX) / 16;
			startY = (offsetY + baseY) / 16;
		}
		return found;
	}

	//沿角色朝向最多检查6个格子, 把角色移到第一个属于blockTiles的格子上
	public boolean findWalkableTile() {
		int startX = (offsetX + baseX) / 16;
		int startY = (offsetY + baseY) / 16;
		boolean result = false;
		int maxAttempts = 6;

		// This is the same 0..5-tile scan as findFreeTile, but a tile qualifies when its
		// collisionMap value appears in blockTiles, not when all four layers are 0.
		for (int i = 0; i < maxAttempts; i++) {
			switch (facing) {
			case 0:
				startY -= i;
				if (startY < 0) {
					startY = 0;
				}
				break;

			case 1:
				startY += i;
				if (startY > this.collisionMap.length - 1) {
					startY = this.collisionMap.length - 1;
				}
				break;

			case 2:
				startX -= i;
				if (startX < 0) {
					startX = 0;
				}
				break;

			case 3:
				startX += i;
				if (startX > this.collisionMap[0].length - 1) {
					startX = this.collisionMap[0].length - 1;
				}
				break;
			}

			boolean valid = false;
			int tileValue = this.collisionMap[startY][startX];
			for (int j = 0; j < this.blockTiles.length; j++) {
				if (tileValue == blockTiles[j]) {
					this.offsetX = (startX * 16) + 8 - this.baseX;
					this.offsetY = (startY * 16) + 8 - this.baseY;
					valid = true;
					break;
				}
			}

			if (valid) {
				result = true;
				break;
			}

			startX = (this.offsetX + this.baseX) / 16;
			startY = (this.offsetY + this.baseY) / 16;
		}

		return result;
	}
}
