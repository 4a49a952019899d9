import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 该类继承于Canvas，同时实现Runnable接口.包含了本游戏的主逻辑.
public class GameCanvas2 extends Canvas implements Runnable {
	public boolean stopped = false;
	public boolean running = true;
	public boolean loaded = false;
	public boolean finish = false; // 是否完成全部任务.
	public int bossLife = 1000; // 控制显示的boss状态栏生命值.
	public int frameCount = 0;
	public boolean isPaused = false; // 是否暂停.
	public int mode2 = 0; // 用于标识任务状态.
	public int proNum = 0; // 用于标识对话进度.
	public String[] str = null; // 文本数组.
	public int[] lineOffsets = null;
	public Image background = null;
	public Image imagePlayer = null;
	public int menuIndex = 0;
	public int menuOffset = 0;
	public Image imageBoss = null;
	public Image imageMonster = null;
	public boolean showDialog = false;
	public Image tempImage = null;
	public Image tileImage = null; // 烟雾效果动画图片(每帧宽30).
	public int effectType = 0; // 当前效果类型(5为烟雾,6为火焰).
	public int load2 = 0; // 效果动画帧计数.
	public int effectTimer = 0; // 效果结束后的等待计数.
	public int itemSlot = 10; // 道具栏选择位置(10-19).
	public int useSlot = 20; // 使用栏选择位置(20-29).
	public int bgId = 0; // 效果状态(1为效果开始,2为效果结束).
	public int facing = 1; // 方向(0上,1下,2左,3右).
	public ninjamidp game; // 游戏类的引用.
	public int mode = 0; // 游戏模式.
	public Graphics graphics;
	public int[][] enemies = null; // 敌人数据(类型,x,y,生命值...).
	public int[][] map = null; // 存放地图数据.
	public int[][] itemsPos = null; // 存放道具id和出现位置的数组.
	public int[][] animFrames = null; // 人物动画帧表.
	public int frameCol = 0; // 人物动画帧列.
	public int attackFrame = 0; // 攻击动画帧位置.
	public int moveTicks = 0; // 移动计数.
	public int[] inventory = new int[50]; // 0:生命值,1:最大生命值,10-19:道具,20-39:可用物品及其编号.
	public int sx = 0; // 人物在屏幕上的x坐标.
	public int sy = 0; // 人物在屏幕上的y坐标.
	public int baseX = 0; // 地图卷动x坐标.
	public int baseY = 0; // 地图卷动y坐标.
	public int moveStep = 8; // 每次移动的距离.
	public int frameRow = 0; // 人物动画帧行.
	public int frameBase = 0; // 动画帧基准偏移.
	public int exitCode = 0;
	public boolean isShowExec = false;
	public int keyState = 0; // 当前按键状态.
	public int colorLevel = 255;

	public void update2() {
		// Input is ignored while a walking-mode effect is playing (bgId 1 or 2), while the exec
		// scene is showing, or while any effect is active. Mode 7 is the exception, because its
		// countdown must still advance.
		if ((bgId != 1 && bgId != 2 || mode != 4) && !isShowExec && (effectType == 0 || mode == 7)) {
			if (keyState == 16777216) { // 暂停.
				isPaused = true;
				game.nKeyPressed = 0;
				keyState = 0;
				return;
			}
			// Any key while lives remain restores 200 of 200 health and uses up one life.
			if (inventory[0] < 1) { // 玩家生命值小于1.
				if (game.lives > 0) { // 剩余生命大于0,按键后复活.
					if (keyState != 0) {
						inventory[0] = 200;
						inventory[1] = 200;
						frameCol = 6;
						game.lives--;
					}
				} else if (keyState != 0) { // 游戏结束.
					exitCode = 2;
					game.loseState = 1;
					refresh();
					unloadImages();
					game.changeScreen(7);
					isPaused = false;
				}
				return;
			}
			switch (mode) {
			case 4: // 行走模式.
				moveTicks++;
				if (keyState == 1) { // 上.
					facing = 0;
					frameCol = 0;
					frameBase = 3;
					// Walking mode tests the tile one step plus 4 pixels ahead. Mode 15 tests
					// exactly one step ahead.
					if (canMoveTo(locateTile(baseX + sx, baseY + sy - moveStep - 4), 2)) {
						// The walking frame alternates between animFrames[0][frameBase] + 1 and +
						// 2.
						if (frameRow != frameBase && frameRow != frameBase + 2) {
							frameRow = animFrames[0][frameBase] + 2;
						} else {
							frameRow = animFrames[0][frameBase] + 1;
						}
						// The map scrolls first. The scroll is kept only while it stays in bounds
						// and the player is above screen middle. Otherwise it is undone and the
						// sprite moves instead, stopping at sy 26. For example, baseY 0 with sy 80
						// gives baseY -8, which is rejected, so sy becomes 72.
						baseY -= moveStep;
						if (baseY >= 0 && sy < 88) {
							break;
						}
						baseY += moveStep;
						if (sy > 26) {
							sy -= moveStep;
						}
					}
					break;
				}
				if (keyState == 16) { // 下.
					facing = 1;
					frameCol = 0;
					frameBase = 0;
					if (canMoveTo(locateTile(baseX + sx, baseY + sy + moveStep + 4), 2)) {
						if (frameRow != frameBase && frameRow != frameBase + 2) {
							frameRow = animFrames[0][frameBase] + 2;
						} else {
							frameRow = animFrames[0][frameBase] + 1;
						}
						baseY += moveStep;
						// The largest vertical scroll is map height in pixels minus 176. For
						// example, 30 rows give 480 - 176 = 304.
						if (baseY <= map.length * 16 - 176 && sy > 88) {
							break;
						}
						baseY -= moveStep;
						if (sy < 172) {
							sy += moveStep;
						}
					}
					break;
				}
				if (keyState == 256) { // 左.
					facing = 2;
					frameBase = 6;
					frameRow = 0;
					if (canMoveTo(locateTile(baseX + sx - moveStep - 4, baseY + sy), 1)) {
						// Side walking alternates frameCol 7 and 8 for left, and 2 and 3 for
						// right.
						if (frameCol == 7) {
							frameCol = 8;
						} else {
							frameCol = 7;
						}
						baseX -= moveStep;
						if (baseX >= 0 && sx <= 88) {
							break;
						}
						baseX += moveStep;
						if (sx > 15) {
							sx -= moveStep;
						}
					}
					break;
				}
				if (keyState == 4096) { // 右.
					facing = 3;
					frameBase = 1;
					frameRow = 0;
					if (canMoveTo(locateTile(baseX + sx + moveStep + 4, baseY + sy), 1)) {
						if (frameCol == 2) {
							frameCol = 3;
						} else {
							frameCol = 2;
						}
						baseX += moveStep;
						// The width is read from row 1, so the map must have at least two rows.
						if (baseX <= map[1].length * 16 - 176 && sx > 88) {
							break;
						}
						baseX -= moveStep;
						if (sx < 161) {
							sx += moveStep;
						}
					}
					break;
				}
				if (keyState == 65536) { // 攻击.作用于面前的格子.
					// pos[0] is the tile column and pos[2] the tile row. The neighbour in the
					// facing direction is clamped to the map, so at an edge the attack acts on the
					// player's own tile.
					int[] pos = locateTile(baseX + sx, baseY + sy);
					switch (facing) {
					case 0:
						frameBase = 4;
						// A gap of more than 4 updates since the last attack restarts the attack
						// animation. Faster presses continue it.
						if (moveTicks > 4) {
							attackFrame = 0;
							moveTicks = 0;
						} else {
							moveTicks = 0;
						}
						frameCol = 5;
						frameRow = animFrames[frameCol][attackFrame] + frameBase;
						if (attackFrame < animFrames[frameCol].length - 1) {
							attackFrame++;
						} else {
							attackFrame = 0;
						}
						if (pos[2] - 1 > -1) {
							pos[2]--;
						}
						break;
					case 1:
						frameBase = 0;
						if (moveTicks > 4) {
							attackFrame = 0;
							moveTicks = 0;
						} else {
							moveTicks = 0;
						}
						frameCol = 5;
						frameRow = animFrames[frameCol][attackFrame] + frameBase;
						if (attackFrame < animFrames[frameCol].length - 1) {
							attackFrame++;
						} else {
							attackFrame = 0;
						}
						if (pos[2] + 1 < map.length) {
							pos[2]++;
						}
						break;
					case 2:
						frameRow = 0;
						frameBase = 18;
						if (moveTicks > 4) {
							attackFrame = 0;
							moveTicks = 0;
						} else {
							moveTicks = 0;
						}
						// Left and right attacks animate through frameCol; up and down attacks
						// animate through frameRow.
						frameCol = animFrames[5][attackFrame] + frameBase;
						if (attackFrame < animFrames[5].length - 1) {
							attackFrame++;
						} else {
							attackFrame = 0;
						}
						if (pos[0] - 1 > -1) {
							pos[0]--;
						}
						break;
					case 3:
						frameRow = 0;
						frameBase = 11;
						if (moveTicks > 4) {
							attackFrame = 0;
							moveTicks = 0;
						} else {
							moveTicks = 0;
						}
						frameCol = animFrames[5][attackFrame] + frameBase;
						if (attackFrame < animFrames[5].length - 1) {
							attackFrame++;
						} else {
							attackFrame = 0;
						}
						if (pos[0] + 1 < map[0].length) {
							pos[0]++;
						}
						break;
					default:
						break;
					}
					actOnTile(pos);
				}
				break;
			case 7: // 效果结束后等待一段时间再回到行走模式.
				// This waits 10 more updates after the effect ends before walking resumes.
				if (bgId == 2) {
					if (effectTimer < 10) {
						effectTimer++;
						break;
					}
					bgId = 0;
					effectTimer = 0;
					effectType = 0;
					mode = 4;
				}
				break;
			case 10: // 选择道具.
				if (keyState == 256) {
					if (itemSlot > 10) {
						itemSlot--;
					} else {
						itemSlot = 19;
					}
				} else if (keyState == 4096) {
					if (itemSlot < 19) {
						itemSlot++;
					} else {
						itemSlot = 10;
					}
				} else if (keyState == 65536) {
					switch (inventory[itemSlot]) {
					case 4:
						mode = 7;
						effectType = 4;
						bgId = 1;
						break;
					case 5:
						mode = 7;
						effectType = 5;
						bgId = 1;
						break;
					default:
						mode = 4;
						effectType = 0;
						bgId = 0;
						break;
					}
					// The slot is emptied whatever it held, including an empty slot, which just
					// returns to walking.
					inventory[itemSlot] = 0;
				}
				// Clearing the key makes one press move the selection by exactly one slot.
				keyState = 0;
				break;
			case 11: // 选择物品.
				if (keyState == 256) {
					if (useSlot > 20) {
						useSlot--;
					} else {
						useSlot = 29;
					}
				} else if (keyState == 4096) {
					if (useSlot < 29) {
						useSlot++;
					} else {
						useSlot = 20;
					}
				} else if (keyState == 65536) {
					switch (inventory[useSlot]) {
					case 1: // 恢复生命.
						mode = 4;
						// Healing is capped at the maximum, so 150 + 100 with a maximum of 200
						// gives 200.
						inventory[0] += 100;
						if (inventory[0] > inventory[1]) {
							inventory[0] = inventory[1];
						}
						break;
					case 2: // 将物品放在人物所在位置上方.
						// Slots 30-39 hold the itemsPos index of the item in slots 20-29. The item
						// is placed one tile row above the player.
						itemsPos[inventory[useSlot + 10]][0] = inventory[useSlot];
						itemsPos[inventory[useSlot + 10]][1] = (baseX + sx) / 16;
						itemsPos[inventory[useSlot + 10]][2] = (baseY + sy) / 16 - 1;
						mode = 4;
						break;
					case 3:
						itemsPos[inventory[useSlot + 10]][0] = inventory[useSlot];
						itemsPos[inventory[useSlot + 10]][1] = (baseX + sx) / 16;
						itemsPos[inventory[useSlot + 10]][2] = (baseY + sy) / 16 - 1;
						mode = 4;
						break;
					case 6:
						// Mode 6 is not 7, so update2 ignores input until updateEffects clears
						// effectType.
						mode = 6;
						effectType = 6;
						bgId = 1;
						break;
					default:
						mode = 4;
						effectType = 0;
						bgId = 0;
						break;
					}
					inventory[useSlot] = 0;
				}
				keyState = 0;
				break;
			case 15: // 另一种行走模式.
				moveTicks++;
				if (keyState == 1) {
					facing = 0;
					frameCol = 0;
					frameBase = 3;
					if (canWalkTo(locateTile(baseX + sx, baseY + sy - moveStep), 2)) {
						if (frameRow != frameBase && frameRow != frameBase + 2) {
							frameRow = animFrames[0][frameBase] + 2;
						} else {
							frameRow = animFrames[0][frameBase] + 1;
						}
						baseY -= moveStep;
						if (baseY >= 0 && sy < 88) {
							break;
						}
						baseY += moveStep;
						if (sy > 26) {
							sy -= moveStep;
						}
					}
					break;
				}
				if (keyState == 16) {
					facing = 1;
					frameCol = 0;
					frameBase = 0;
					if (canWalkTo(locateTile(baseX + sx, baseY + sy + moveStep), 2)) {
						if (frameRow != frameBase && frameRow != frameBase + 2) {
							frameRow = animFrames[0][frameBase] + 2;
						} else {
							frameRow = animFrames[0][frameBase] + 1;
						}
						baseY += moveStep;
						if (baseY <= map.length * 16 - 176 && sy > 88) {
							break;
						}
						baseY -= moveStep;
						if (sy < 172) {
							sy += moveStep;
						}
					}
					break;
				}
				if (keyState == 256) {
					facing = 2;
					frameBase = 6;
					if (canWalkTo(locateTile(baseX + sx - moveStep, baseY + sy), 1)) {
						if (frameCol == 7) {
							frameCol = 8;
						} else {
							frameCol = 7;
						}
						frameRow = 0;
						baseX -= moveStep;
						if (baseX >= 0 && sx <= 88) {
							break;
						}
						baseX += moveStep;
						if (sx > 15) {
							sx -= moveStep;
						}
					}
					break;
				}
				if (keyState == 4096) {
					facing = 3;
					frameBase = 1;
					if (canWalkTo(locateTile(baseX + sx + moveStep, baseY + sy), 1)) {
						if (frameCol == 2) {
							frameCol = 3;
						} else {
							frameCol = 2;
						}
						frameRow = 0;
						baseX += moveStep;
						if (baseX <= map[1].length * 16 - 176 && sx > 88) {
							break;
						}
						baseX -= moveStep;
						if (sx < 161) {
							sx += moveStep;
						}
					}
				}
				break;
			default:
				break;
			}
			return;
		}
	}

	public void render() {
		if (finish) { // 若全部任务完成.

			// 绘制游戏结束文字.
			game.playScrollText(graphics, game.worker, 1,
					("任务成功。暗杀" + game.coins)
							+ "人，击杀"
							+ game.stage
							+ "人。"
							+ "总评分数"
							+ (27000 - game.coins * 500 - game.stage * 1000)
							+ "任务结束，即将退出应用");
			int gradeX;
			// Total score is 27000 minus 500 per assassination and 1000 per kill. For example, 3
			// and 2 give 27000 - 1500 - 2000 = 23500, which is just enough for the top grade.
			if ((27000 - game.coins * 500 - game.stage * 1000) >= 23500) { // 最高等级.
				gradeX = 0;
			} else if ((27000 - game.coins * 500 - game.stage * 1000) >= 20000) {
				gradeX = 80;
			} else if ((27000 - game.coins * 500 - game.stage * 1000) >= 15000) {
				gradeX = 160;
			} else { // 最低等级
				gradeX = 240;
			}
			// 绘制评价文字图片.
			graphics.setClip(40, 100, 80, 80);
			// The grade image is a strip of 80-pixel cells. Shifting it left by gradeX inside the
			// 80x80 clip shows only the chosen cell.
			graphics.drawImage(game.loadImage("/pingjia.png"), 40 - gradeX, 100,
					Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, 176, 208);

			refresh();
			try {
				// This blocks the calling thread for 5 seconds before the closing dialog is
				// loaded.
				Thread.sleep(5000L);
			} catch (Exception localException3) {
			}
			finish = false;
			mode2 = 3;
			// Dialog 3 is loaded, and progress restarts from its first line.
			str = loadCarton(mode2);
			proNum = 0;
			isPaused = false;
			game.nKeyPressed = 0;
			keyState = 0;
			return;
		}
		if (inventory[0] < 1) { // 玩家生命值小于1.
			drawHud();
			if (game.lives > 0) { // 剩余生命大于0.
				game.drawContinueScreen(graphics, 0);
			} else { // 游戏结束.
				game.drawGameOver(graphics, 0);
				refresh();
				try {
					Thread.sleep(5000L);
				} catch (Exception localException2) {
				}
				exitCode = 2; // 游戏失败.
				game.loseState = 1;
				// 刷新屏幕.
				refresh();
				// 卸载图片资源.
				unloadImages();
				// 转到结束场景界面.
				game.changeScreen(7);
				isPaused = false;
			}
			return;
		}
		game.releaseContinueImages();

		if (mode != 14 && mode != 16) {
			if (!isShowExec) {
				// 背景图绘制.
				drawBackground(baseX, baseY);

				// 前景绘制.
				drawForeground(baseX, baseY);

				// 绘制地图上的道具.
				drawObjects();

				drawMapObject();
				// 绘制人物.
				drawRole();

				if (effectType != 0) {
					updateEffects();
				}

				// 绘制状态栏.
				drawHud();
			} else {
				operateExecShowing();
			}
		}
	}

	public void drawObjects() {
		for (int i = 0; i < itemsPos.length; i++) {
			// Only types 1-9 are drawn, from itemImages at index type - 1. Type 0 means an empty
			// entry.
			if (itemsPos[i][0] != 0 && itemsPos[i][0] < 10) {
				// 绘制每个未拾取道具.
				graphics.drawImage(game.itemImages[itemsPos[i][0] - 1],
						itemsPos[i][1] * 16 - baseX, itemsPos[i][2] * 16
								- baseY, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	public void updateEffects() {
		switch (effectType) {
		case 5: // 烟雾.
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i][3] > 0) { // 活动状态敌人.
					drawSmokeAt(enemies[i][1] - 32, enemies[i][2] - 32);
					drawSmokeAt(enemies[i][1] - 32, enemies[i][2] + 32);
					drawSmokeAt(enemies[i][1] - 16, enemies[i][2] - 16);
					drawSmokeAt(enemies[i][1] - 16, enemies[i][2] + 16);
					drawSmokeAt(enemies[i][1], enemies[i][2]);
					drawSmokeAt(enemies[i][1] + 16, enemies[i][2] + 16);
					drawSmokeAt(enemies[i][1] + 16, enemies[i][2] - 16);
					drawSmokeAt(enemies[i][1] + 32, enemies[i][2] + 32);
					drawSmokeAt(enemies[i][1] + 32, enemies[i][2] - 32);
				}
			}

			load2++;
			// Smoke damage is applied once, on the fourth call. Earlier calls only draw frames
			// 0-3.
			if (load2 > 3) {
				for (int i = 0; i < enemies.length; i++) {
					// 若当前敌人活动状态且在屏幕内.
					if (enemies[i][3] > 0 && enemies[i][1] > baseX
							&& enemies[i][1] < baseX + 176
							&& enemies[i][2] > baseY
							&& enemies[i][2] < baseY + 208) {
						// Only enemies strictly inside the 176x208 view take the 400 damage.
						enemies[i][3] -= 400;
						// 将该敌人从enemies中清除
						if (enemies[i][3] < 1) {
							game.stage++;
							for (int j = 1; j < enemies[i].length; j++) {
								// On death, every field but the type is zeroed. Life becomes 0, so
								// later loops skip this enemy.
								enemies[i][j] = 0;
							}
						}
						if (enemies[i][0] == 5) { // 是boss.
							// This is read after the zeroing, so a dead boss shows 0.
							bossLife = enemies[i][3];
						}
					}
				}
				load2 = 0; // 重新开始.
				effectType = 0; // 效果类型归零
				bgId = 0;
			}
			break;
		case 6: // 火焰.
			drawPlayer(load2);

			load2++;
			// Fire damage lands on the sixth call. It hits enemies in the player's row or column 1
			// to 9 tiles ahead, never on the player's own tile.
			if (load2 > 5) {
				int[] pos = locateTile(baseX + sx, baseY + sy); // 当前位置.
				int dragon = 10; // 火焰效果的范围.
				for (int i = 0; i < enemies.length; i++) { // 每个怪物.
					if (enemies[i][3] > 0) { // 活动状态敌人.
						switch (facing) { // 方向.
						case 0:
							if (enemies[i][2] / 16 < pos[2]
									&& enemies[i][2] / 16 > pos[2] - dragon
									&& enemies[i][1] / 16 == pos[0]) {
								enemies[i][3] -= 200;

								// 将该敌人从enemies中清除.
								if (enemies[i][3] < 1) {
									game.stage++;
									for (int j = 1; j < enemies[i].length; j++) {
										enemies[i][j] = 0;
									}
								}
								if (enemies[i][0] == 5) { // 是boss.
									bossLife = enemies[i][3];
								}
							}
							break;
						case 1:
							if (enemies[i][2] / 16 > pos[2]
									&& enemies[i][2] / 16 < pos[2] + dragon
									&& enemies[i][1] / 16 == pos[0]) {
								enemies[i][3] -= 200;

								// 将该敌人从enemies中清除
								if (enemies[i][3] < 1) {
									game.stage++;
									for (int j = 1; j < enemies[i].length; j++) {
										enemies[i][j] = 0;
									}
								}
								if (enemies[i][0] == 5) { // 是boss.
									bossLife = enemies[i][3];
								}
							}
							break;
						case 2:
							if (enemies[i][2] / 16 == pos[2]
									&& enemies[i][1] / 16 > pos[0] - dragon
									&& enemies[i][1] / 16 < pos[0]) {
								enemies[i][3] -= 200;

								// 将该敌人从enemies中清除
								if (enemies[i][3] < 1) {
									game.stage++;
									for (int j = 1; j < enemies[i].length; j++) {
										enemies[i][j] = 0;
									}
								}
								if (enemies[i][0] == 5) { // 是boss.
									bossLife = enemies[i][3];
								}
							}
							break;
						case 3:
							if (enemies[i][2] / 16 == pos[2]
									&& enemies[i][1] / 16 > pos[0]
									&& enemies[i][1] / 16 < pos[0] + dragon) {
								enemies[i][3] -= 200;

								// 将该敌人从enemies中清除
								if (enemies[i][3] < 1) {
									game.stage++;
									for (int j = 1; j < enemies[i].length; j++) {
										enemies[i][j] = 0;
									}
								}
								if (enemies[i][0] == 5) {
									bossLife = enemies[i][3];
								}
							}
							break;
						default:
							break;
						}
					}
				}
				load2 = 0;
				effectType = 0; // 效果类型归零.
				bgId = 0;
			}
			break;
		default:
			break;
		}
	}

	// 按方向绘制第i帧的火焰.
	public void drawPlayer(int i) {
		int x = 0;
		int y = 0;
		switch (facing) {
		case 0: // 上.
			x = 0;
			y = -32;
			break;
		case 1: // 下.
			x = 0;
			y = 32;
			break;
		case 2: // 左.
			x = -32;
			y = 0;
			break;
		case 3: // 右.
			x = 32;
			y = 0;
			break;
		default:
			break;
		}
		// Frames alternate between itemImages[5] and [6] by parity. Each frame moves 32 pixels
		// farther along the facing direction, so frame 5 is drawn 160 pixels out.
		graphics.drawImage(game.itemImages[6 + i % 2 - 1], sx + x * i - 8,
				sy + y * i - 8 - 15, Graphics.TOP | Graphics.LEFT);

	}

	public void drawSmokeAt(int x, int y) {
		int screenX = x - baseX;
		int top = y - baseY - 76;
		int left = screenX - 15;

		// 裁剪出有效绘制区域
		graphics.setClip(left, top, 30 < 176 - left ? 30 : 176 - left,
				80 < 208 - top ? 80 : 208 - top);
		// The strip is shifted by 30 per frame. For example, load2 2 shifts it 60, showing the
		// third frame.
		graphics.drawImage(tileImage, left - 30 * (load2 % 6), top,
				Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 176, 208);
	}
}
