/*
 * Runs one stage of a tile-based game on a full-screen canvas. run loads map, scene and image
 * data, then loops at no more than ten passes a second until exitCode is set. Each pass does one
 * of three things: shows the menu, plays one line of a carton script through renderScript, or
 * takes a play step. In a play step updatePlayer applies keyMask, selectTarget picks up items and
 * looks for a guard to take down, update advances every guard's state machine, and render draws
 * tile layers, items, guards, player, effects and HUD into the game's offscreen graphics. Guards
 * are int rows in entities, and checkSight, chooseMove and chooseAction walk tile lines through
 * the map layers to decide whether a guard sees, chases or heads for an event point. Standing
 * behind a guard hands render over to stepScene, whose phased scene removes that guard, counts it
 * in game.assassinations and reloads the level images.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The whole game loop lives in run. The Canvas callbacks keyPressed, keyReleased and paint only
 * record input and show the offscreen image, so all state changes happen on the thread that runs
 * run.
 */
public class GameCanvas2 extends Canvas implements Runnable {
	/**
	 * While true, run skips loadImages. Both loadImages and unloadImages set it back to false.
	 */
	public boolean paused = false;
	/**
	 * When true, the next stepScene call stops playback once and clears the flag. The end of the
	 * scene sets it again from game.sound.
	 */
	public boolean running = true;
	/**
	 * Flipped on every drawHud call, so the red alert frame around the face appears on every other
	 * HUD draw.
	 */
	public boolean blink = false;
	/**
	 * Current step of the scene in stepScene, 0 to 4. It returns to 0 when the scene ends.
	 */
	public int phase = 0;
	/**
	 * Set when script 2 runs out. The next render then shows the score screen, clears the flag and
	 * starts script 3.
	 */
	public boolean finished = false;
	/**
	 * Copy of the boss entity's health column, refreshed wherever damage is dealt. On screen 5 a
	 * value below 1 makes run show the closing message.
	 */
	public int bossHealth = 1000;
	/**
	 * Set by update once no entity on screen 5 is alive. While entity row 0 is not yet of type 5,
	 * it triggers the boss setup.
	 */
	public boolean bossSpawned = false;
	/**
	 * Seven boss sheets loaded from /enemy/boss/ when the boss appears. drawEnemy reads them for
	 * id 5, and run drops all but index 0 once the boss fight is over.
	 */
	public Image[] bossImages = null;
	public int scriptDelay = 0;
	/**
	 * While true, run shows game.drawMenuScreen each pass instead of playing or running a script.
	 */
	public boolean menuOpen = false;
	/**
	 * 0 means normal play. 1, 2 and 3 name carton script files, and while it is nonzero run
	 * renders one line of the loaded script per pass.
	 */
	public int scriptNumber = 0;
	/**
	 * Index of the next dialogText line that run hands to renderScript.
	 */
	public int subStage = 0;
	/**
	 * Lines of the current carton script as returned by loadCarton. It is null when no script is
	 * loaded or the load failed.
	 */
	public String[] dialogText = null;
	/**
	 * One row per scene actor. Column 0 (kind) comes from the carton file, and columns 1 to 4 (x,
	 * y, cell, sheet) come from /C commands in the script lines.
	 */
	public int[][] sceneEntries = null;
	public Image backBuffer = null;
	/**
	 * 0 shows the normal HUD and lets updatePlayer run. Any other value freezes player input and
	 * scrolls message along the HUD instead.
	 */
	public int displayMode = 0;
	/**
	 * Text scrolled through the HUD while displayMode is nonzero.
	 */
	public String message = null;
	/**
	 * Scroll step of message. It rises by one per run pass, and drawHud draws each step 18 px
	 * further left.
	 */
	public int dialogPos = 0;
	/**
	 * Stage messages indexed by type_screen / 2 + type_screen % 2 - 1. For screens 1, 3 and 5 that
	 * index is 0, 1 and 2.
	 */
	public String[] dialogTexts = {
			"终于来到城门口了,翻过城墙就是敌人所在的城镇了,要尽快找到天守阁的入口,这次的任务才刚刚开始啊!",
			"",
			""
	};
	/**
	 * Position of the upper half image in the last phase of stepScene. It starts at 48 and moves
	 * 16 px per pass, with x falling and y rising.
	 */
	public int upperX = 0;
	public int animTick = 0;
	public int animFrame = 0;
	/**
	 * Set by drawScene from animState to choose which range animFrame cycles through.
	 */
	public int animDir = 0;
	/**
	 * collisionMap values that the player may step onto in mode 15. They are read from the second
	 * map file only on screen 3.
	 */
	public int[] blockTiles = null;
	/**
	 * Player pose selector, passed to drawPlayer as its sheet argument in walking modes. Left and
	 * right walking alternate it, and drawPlayer resets it after attack frames.
	 */
	public int animState = 0;
	public Image arrowLeftImage = null;
	public Image arrowRightImage = null;
	public int score = 0;
	public int lives = 0;
	public int ammo = 0;
	public Image faceImage = null;
	public Image enemyImage = null;
	/**
	 * Danger level shown as the blue HUD bar, 0 to 90. update rebuilds it every pass from the
	 * entity states.
	 */
	public int alertLevel = 0;
	public int energy2 = 0;
	public int maxEnergy = 0;
	public int upperY = 0;
	public int lowerY = 0;
	/**
	 * Keyframes of the takedown scene: 23 frames of 6 rows of (value, x, y). loadAssassinateData
	 * fills it, and stepScene phase 2 reads it.
	 */
	public int[][][] sceneFrames = null;
	public Image fontImage = null;
	public Image upperHalfImage = null;
	/**
	 * Scrolling backdrop of the takedown scene, loaded by loadBattleImages. A null value is what
	 * lets that method load a fresh set for the next target.
	 */
	public Image background = null;
	public Image arrowImage = null;
	public Image hitImage = null;
	public int targetIndex = 0;
	public Image lowerHalfImage = null;
	/**
	 * Strip of smoke frames 30 px wide, used by drawSmokeAt and by script actor kind 6.
	 */
	public Image smokeImage = null;
	public Image bgImage = null;
	/**
	 * Toggled by the star key. drawHud then adds a minimap of blocked tiles and entity view cones
	 * in the top-right corner.
	 */
	public boolean debugMode = false;
	/**
	 * drawBar places these middle pieces every 59 px between the two end caps.
	 */
	public Image barMiddle = null;
	public Image barEnd = null;
	/**
	 * Sheet of 65 by 60 px cells for sprite A of the takedown scene.
	 */
	public Image charImage = null;
	/**
	 * Icon drawn above entities in states 1 to 6 and for script actor kind 4.
	 */
	public Image alertImage = null;
	/**
	 * Read by keyReleased to choose a pose and by the sound test at the end of each run pass.
	 */
	public int comboCount = 0;
	/**
	 * Counts the closing frames of an item animation. drawPlayer returns to walking after the
	 * fifth.
	 */
	public int hitStreak = 0;
	public int attackRange = 0;
	public int itemCursor = 10;
	public int moveRange = 20;
	/**
	 * 0 is normal play and 1 means an item effect is running. 2 follows effect 4: drawPlayer draws
	 * nothing, checkSight, chooseMove and chooseAction return 0, and mode 7 waits before play
	 * resumes.
	 */
	public int gameState = 0;
	/**
	 * Player facing: 0 up, 1 down, 2 left, 3 right. Entities use a different code in column 13: 1
	 * up, 2 down, 3 right, 4 left.
	 */
	public int facing = 1;
	/**
	 * Owning midlet object. It supplies the offscreen graphics, image loading, sound, screen
	 * changes and the shared counters lives, kills and assassinations.
	 */
	public ninjamidp game;
	/**
	 * Player mode: 4 walking, 5 to 7 item animations, 10 item bar, 11 use bar, 15 the blockTiles
	 * walk on screen 3. render, update and selectTarget skip their work in modes 14 and 16.
	 */
	public int mode = 0;
	/**
	 * Graphics of the game's offscreen image. Everything is drawn through it, and paint copies
	 * game.offscreenImg to the screen.
	 */
	public Graphics graphics;
	/**
	 * For each enemy type (index type - 1), an array of sheets loaded from
	 * /enemy/<n>/enemy_img.dat. Only the types used on the current screen are filled.
	 */
	public Image[][] enemyFrames = null;
	/**
	 * Rows of 16 ints per guard: 0 type, 1 and 2 pixel x and y, 3 health (dead below 1), 4 from
	 * the type table, 5 step, 6 sight in tiles, 7 cone width, 8 damage, 9 to 12 patrol bounds, 13
	 * direction, 14 state, 15 timer.
	 */
	public int[][] entities = null;
	public Image[][] spriteFrames = null;
	/**
	 * Tile lookup for mapLayer2: a cell value v is drawn as drawTile index mapLayer2Tiles[v - 1].
	 * Each layer has such an array, and 0 in a layer means no tile.
	 */
	public int[] mapLayer2Tiles = null;
	/**
	 * Map layers are indexed [row][column] in tiles of 16 px. mapLayer1, mapLayer2 and
	 * collisionMap2 come from the first map file and are drawn before the entities and the player.
	 */
	public int[][] mapLayer1 = null;
	public int[] collisionMap2Tiles = null;
	public int[][] mapLayer2 = null;
	public int[] collisionMapTiles = null;
	/**
	 * Any nonzero cell blocks movement and sight. Breakable doors are value 6 on screen 1 and
	 * value 1 on screens 3 and 5.
	 */
	public int[][] collisionMap2 = null;
	public int[] blockMapTiles = null;
	/**
	 * Rows of [type, column, row]. Type 0 is empty, types 1 to 9 are items drawn on the map, and
	 * 12 or 13 mark a type 2 or 3 item held in the use bar.
	 */
	public int[][] eventPoints = null;
	/**
	 * collisionMap, blockMap and bottomMap come from the second map file and are drawn by
	 * drawForeground. All three are null on screen 5.
	 */
	public int[][] collisionMap = null;
	public int[] bottomMapTiles = null;
	public int[][] blockMap = null;
	/**
	 * Tile index translation read from nDrawPos.dat. drawTile looks up drawPos first, then
	 * tileCodeTable.
	 */
	public int[] drawPos = null;
	public int[][] bottomMap = null;
	public int[] mapLayer1Tiles = null;
	/**
	 * Cell within the player sheet that animState selects. Walking up alternates it between 5 and
	 * 4, walking down between 2 and 1.
	 */
	public int actionIndex = 0;
	public int mapRows = 0;
	public int mapCols = 0;
	/**
	 * Frame sequences. loadImages fills only rows 0, 4 and 5, and row 5 is the attack sequence.
	 */
	public int[][] animFrames = null;
	/**
	 * Second step of tile lookup. drawTile splits each value into a sheet and a column: 0 to 52
	 * fall in sheet 0, 53 to 113 in sheet 1, 114 to 125 in sheet 2 and 126 up in sheet 3.
	 */
	public int[] tileCodeTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 126, 19, 127, 128, 129, 20,
			53, 130, 131, 132, 21, 54, 133, 134, 135, 22, 23, 24, 25, 136, 137, 138, 139, 140, 141, 142, 143, 26, 27,
			28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 144, 145,
			146, 147, 148, 149, 114, 115, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86,
			87, 88, 89, 90, 91, 92, 93, 94, 150, 95, 39, 96, 97, 98, 99, 151, 152, 100, 116, 153, 117, 118, 119, 40, 41,
			42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 154, 155, 156, 157, 101, 102, 103, 104, 105, 106, 107, 108, 109,
			110, 111, 112, 113, 120, 121, 122, 123, 124, 125};
	/**
	 * Four tile sheets. loadImages fills the current screen's sheet (0, 1 or 2) and sheet 3.
	 */
	public Image[] mapCellImages = null;
	/**
	 * Running item effect: 0 none, 4, 5 smoke, 6 fire. While it is nonzero, update freezes the
	 * entities and render calls updateEffects.
	 */
	public int effectType = 0;
	/**
	 * Frame of phase 2 of stepScene, 0 to 22.
	 */
	public int frame = 0;
	/**
	 * Walk cycle 0 to 3 shared by every entity pose. updateSprites advances it once per call while
	 * gameState is 0.
	 */
	public int walkPhase = 0;
	/**
	 * [0] health, [1] its maximum, [9] a copy of lives, 10 to 19 the item bar, 20 to 29 the use
	 * bar, and 30 to 39 the eventPoints row of each use-bar item. 0 marks an empty slot.
	 */
	public int[] inventory = new int[50];
	/**
	 * Player position on the screen in pixels. The player's world position is baseX + offsetX,
	 * baseY + offsetY.
	 */
	public int offsetX = 0;
	public int offsetY = 0;
	/**
	 * Camera scroll in pixels: the world pixel drawn at the screen's top-left corner.
	 */
	public int baseX = 0;
	public int baseY = 0;
	/**
	 * Pixels that the player or the camera moves per walking pass.
	 */
	public int moveStep = 8;
	public int animFrame3 = 0;
	public int waitTicks = 0;
	/**
	 * 0 keeps run looping, 1 ends the app after the loop, and 2 leaves the loop for another
	 * screen.
	 */
	public int exitCode = 0;
	/**
	 * Number of passes since the last key press. run opens the menu after 150.
	 */
	public int idleTimer = 0;
	/**
	 * True while the takedown scene plays. render then calls stepScene instead of drawing the map,
	 * and run skips update.
	 */
	public boolean animating = false;
	/**
	 * Type of the takedown target. loadBattleImages uses it to pick /enemy<n>_a.png.
	 */
	public int enemyIndex = 0;
	public int tick = 0;
	public int scrollY = 0;
	public int speed = 2;
	public int selectedIndex = 0;
	/**
	 * Last key as a bit mask set by keyPressed: 1 up, 0x10 down, 0x100 left, 0x1000 right, 0x10000
	 * fire, and 0x100000 or 0x1000000 for the soft keys. keyReleased clears it, as does code that
	 * consumes one press.
	 */
	public int keyMask = 0;
	/**
	 * Grey level of the wait-screen text. It falls by 5 on each paint.
	 */
	public int alpha = 255;
	public int fadeStep = 0;
	public int fadeCounter = 0;

	/**
	 * Keeps the game object and draws into its offscreen graphics, which are taken once here.
	 */
	public GameCanvas2(ninjamidp g) {
		game = g;
		setFullScreenMode(true);
		graphics = game.offscreenGc;
		setFullScreenMode(true);
	}

	/**
	 * Thread body. It loads the stage, plays the intro if asked, then loops until exitCode is
	 * nonzero. Exceptions in setup or in the loop are swallowed, and an exitCode of 1 afterwards
	 * destroys the app.
	 */
	public void run() {

		try {
			// Playback is stopped before loading. Each play pass can start track 0 again through
			// playSound.
			game.stopPlay();

			// Also forces mode 4, and reads the scene keyframes only on the first call.
			loadAssassinateData();

			if (!paused) {//每次return 回来时 不应该重新loading tiles
				loadImages();
			}
			// Loads map data for type_screen / 2 and refills the inventory. It runs after
			// loadImages, whose stage-specific sheets must match the map.
			resetGame();
			game.key_alive = true;

			// The intro plays only on screen 1 when game.watchIntro is set. Afterwards script 1 is
			// loaded, and because scriptNumber is nonzero the loop plays it line by line before
			// any play step.
			if (game.type_screen == 1 && game.watchIntro) {
				String msg = new String(
						"群雄争霸的战国时代刚刚开始不久，全国各地都笼罩在战乱的阴影中。在最最臭名昭著的川田总武管辖的地区，老百姓更是生活的苦不堪言，最后大家不得不联名请求后山忍之里的忍者能帮助大家除掉这个祸害老百姓的大魔头！于是，我们的主角登场了，他就是忍之里最有潜力的年青忍者，大家叫他：金色闪光");
				game.playScrollText(graphics, game.currentThread, 1, msg);
				scriptNumber = 1;
				dialogText = loadCarton(scriptNumber);
				subStage = 0;
				menuOpen = false;
				game.menu_tab = 0;
			}
		} catch (Exception e) {

		}

		try {
			while (exitCode == 0) {
				// Start of the pass, used for the pacing at the end of the loop.
				long startTime = System.currentTimeMillis();
				System.gc();
				// Shows what the previous pass drew before this pass changes any state.
				refresh();
				if (!menuOpen) {

					// scriptNumber 0 means a play step. Any other value takes the script branch.
					if (scriptNumber == 0) {
						// idleTimer is reset by keyPressed. At least 100 ms per pass means 150
						// idle passes take at least 15 seconds before the menu opens.
						idleTimer++;
						if (idleTimer > 150) {
							idleTimer = 0;
							menuOpen = true;
							game.menu_tab = 0;
						}

						// With the boss dead on screen 5, the message index is 5 / 2 + 5 % 2 - 1 =
						// 2. This runs every pass while bossHealth stays below 1.
						if (game.type_screen == 5 && bossHealth < 1) {
							game.isPausing = false;
							displayMode = 1;
							message = dialogTexts[game.type_screen / 2 + game.type_screen % 2 - 1];
						}
						// Player input is handled only while no message scrolls. A message with n
						// characters takes n - 1 scrolling passes and one closing pass.
						if (displayMode == 0) {
							updatePlayer();
						} else {
							// The message is revealed one character per loop pass. When it ends
							// after a mode-5 boss dialog (displayMode 1), game.screenChanged marks the
							// stage complete.
							if (dialogPos < message.length() - 1) {
								dialogPos++;
							} else {
								dialogPos = 0;
								if (displayMode == 1) {//对话结束后标记任务完成
									game.screenChanged = true;
								}
								displayMode = 0;
							}
						}

						// game.screenChanged can come from the message ending above or from other
						// code of the game object.
						if (game.screenChanged) {
							// On screens other than 5 this leaves the stage. The wait screen is
							// shown, type_screen moves to the next number (1 becomes 2), and break
							// ends the loop with exitCode 2, so the app is not destroyed.
							if (game.type_screen != 5) {
								game.screenChanged = false;
								exitCode = 2;
								game.waitScreen = 1;
								refresh();
								game.type_screen++;
								render();
								game.changeScreen(game.type_screen);
								menuOpen = false;
								break;
							} else {//boss关
								// Index 0 of bossImages is kept and the rest are dropped.
								for (int i = 1; i < bossImages.length; i++) {
									bossImages[i] = null;
								}
								System.gc();
								System.out.println("gamecanvas_boss_appear_neicun_4 = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
								// Entity 0 dead starts ending script 2; otherwise screenChanged is just
								// cleared and play continues.
								if (entities[0][3] < 1) {//node0已死去
									game.screenChanged = false;
									scriptNumber = 2;
									dialogText = loadCarton(scriptNumber);
									subStage = 0;
									menuOpen = false;
									game.menu_tab = 0;
									keyMask = 0;
								} else {
									game.screenChanged = false;
								}
							}
						} else {
							// selectTarget runs only when no screen change is pending. update is
							// skipped while a takedown scene has started, so guards freeze during
							// it.
							selectTarget();
							if (!animating) {
								update();
							}
						}
						// Rendering is skipped while the wait screen shows, so paint keeps showing
						// that screen.
						if (game.waitScreen != 1) {
							render();
						}
					} else {
						// Scripts advance only while game.isPausing is false. Otherwise the thread
						// sleeps 500 ms per pass.
						if (!game.isPausing) {
							// Each pass draws one script line, so a script of n lines takes n
							// passes before its end is handled.
							if (subStage < dialogText.length) {
								String str = dialogText[subStage];
								subStage++;
								renderScript(graphics, str);
							} else {
								// Script 2 ends in the score screen through finished. Script 3
								// deletes the "save" record store and shuts the app down.
								if (scriptNumber == 2) {
									finished = true;
								} else if (scriptNumber == 3) {
									exitCode = 1;
									game.waitScreen = 1;
									refresh();
									ninjamidp.deleteRecordStore("save");
									render();
									game.stopPlay();
									game.destroyApp(true);
									game.notifyDestroyed();
								}
								// After any script, play resumes with no script loaded.
								scriptNumber = 0;
								subStage = 0;
								dialogText = null;
								System.gc();
							}
							// Shows the script frame just drawn before the per-line delay.
							refresh();
							try {
								// scriptDelay, set by /B, is the delay in milliseconds between script
								// lines.
								Thread.sleep(scriptDelay);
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
					// drawMenuScreen gets the pending key. Its result 1 resumes play, 2 leaves for
					// screen 7, and 3 ends the app after the loop.
					int op = game.drawMenuScreen(graphics, keyMask, 3);
					// Clears the key so that one press acts on the menu only once.
					keyMask = 0;
					switch (op) {
					case 1:
						menuOpen = false;
						game.releaseMenuImages();
						break;
					case 2:
						exitCode = 2;
						game.waitScreen = 1;
						refresh();
						render();
						game.changeScreen(7);
						menuOpen = false;
						game.releaseMenuImages();
						break;
					case 3:
						exitCode = 1;
						game.releaseMenuImages();
						break;
					}
				}
				// && binds tighter than ||, so this reads (exitCode == 0 && waitScreen == 0) ||
				// comboCount != 0; a nonzero comboCount selects the track even after exit was
				// requested.
				if (exitCode == 0 && game.waitScreen == 0 || comboCount != 0)
					game.playSound(0, 3);
				// A pass lasts at least 100 ms, as in GameCanvas3.
				long elapsed = System.currentTimeMillis() - startTime;
				// Sleeps for the rest of the 100 ms pass. A pass that took 30 ms sleeps 70 ms.
				if (elapsed < 100) {
					try {
						Thread.sleep(100 - elapsed);
					} catch (Exception h) {
					}
				}
			}
		} catch (Exception exe) {

		}

		// Only exitCode 1 ends the app here. exitCode 2 returns with the game object already
		// switched to another screen.
		if (exitCode == 1) {
			game.stopPlay();
			game.destroyApp(true);
			game.notifyDestroyed();
		}
	}

	/**
	 * Melee hit on the tile in front of the player: standTile[0] is the column and standTile[2]
	 * the row. Every living entity within one tile of it loses 40 health, and a breakable door on
	 * that tile is opened.
	 */
	public void hitMonsterAt(int standTile[]) {

		// The test covers a 3 by 3 block. For tile (10, 5), entities on columns 9 to 11 and rows 4
		// to 6 are hit, so several guards can be hit at once.
		for (int i = 0; i < entities.length; i++) {
			//检查被打击那个格子及其周围是否真的有存活的obj
			if (entities[i][3] > 0
					&& (entities[i][1] / 16 == standTile[0] || entities[i][1] / 16 == standTile[0] - 1 || entities[i][1] / 16 == standTile[0] + 1)
					&& (entities[i][2] / 16 == standTile[2] || entities[i][2] / 16 == standTile[2] - 1 || entities[i][2] / 16 == standTile[2] + 1)) {

				// An entity with 200 health falls on the fifth hit, and the boss with 1000 health
				// on the twenty-fifth.
				entities[i][3] -= 40;
				if (entities[i][3] < 1) {
					game.kills++;
					// A kill clears columns 1 and up but keeps column 0, the type, so the boss
					// check below still sees type 5 and copies the cleared health of 0.
					for (int j = 1; j < entities[i].length; j++)
						entities[i][j] = 0;
				}
				// Keeps bossHealth in step with the boss row. run reads it to end the boss stage.
				if (entities[i][0] == 5)
					bossHealth = entities[i][3];
			}
		}

		// The breakable values here match those loadMapData collects into eventPoints: 6 on screen
		// 1, 1 on screens 3 and 5.
		if ((this.game.type_screen == 1 && collisionMap2[standTile[2]][standTile[0]] == 6)
				|| (this.game.type_screen == 3 && collisionMap2[standTile[2]][standTile[0]] == 1)
				|| (this.game.type_screen == 5 && collisionMap2[standTile[2]][standTile[0]] == 1)) {
			// Mark that tile as destroyed.
			collisionMap2[standTile[2]][standTile[0]] = 0;

			// If that door hides special loot then spawn it for pickup.
			for (int i = 0; i < eventPoints.length; i++) {//如果砸到的是一个有特殊物品的门 则更新可拾取地点格子
				if (eventPoints[i][1] == standTile[0] && eventPoints[i][2] == standTile[2]) {
					// Doors start with type 0. Opening one gives its event point a type from
					// game.randomInt(1, 7), which drawObjects then shows and selectTarget lets the
					// player pick up.
					eventPoints[i][0] = this.game.randomInt(1, 7);
					return;
				}
			}
			// Returns whether or not the opened door had an event point.
			return;
		}
	}

	//拾取站立格子上的物品, 并检查obj是否在其朝向的前方
	public void selectTarget() {
		// No pickups or takedowns while an item effect runs or right after one.
		if (gameState == 1 || gameState == 2) {
			return;
		}
		// Also blocked while a message scrolls, since displayMode is not 0.
		if (comboCount != 0 || displayMode != 0) {
			return;
		}

		// A dead player, with health at inventory[0] below 1, can do neither.
		if (inventory[0] < 1)
			return;

		if (mode == 14 || mode == 16)
			return;

		if (animating)
			return;
		// Standing tile of the player: [0] column, [2] row. Note that locateTile may also open a
		// stage message.
		int standTile[] = locateTile(baseX + offsetX, baseY + offsetY);

		// 找一下当前的游戏角色站立地点检查是否有event物品点
		if (mode != 15) {
			// Mode 15 skips pickups; only the takedown check below runs.
			for (int i = 0; i < eventPoints.length; i++) {
				if (eventPoints[i][1] == standTile[0]
						&& eventPoints[i][2] == standTile[2]
						&& eventPoints[i][0] != 0) {
					// Types 4 and 5 go into the first empty slot of the item bar (10 to 19). If
					// the bar is full the item stays on the map.
					if (eventPoints[i][0] == 4 || eventPoints[i][0] == 5) {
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
						// Types 1, 2, 3 and 6 go into the use bar (20 to 29). The matching slot 30
						// to 39 remembers the eventPoints row so that the item can be put back.
						for (int j = 0; j < 10; j++) {
							if (inventory[20 + j] == 0) {
								inventory[20 + j] = eventPoints[i][0];
								inventory[30 + j] = i;

								// Types 2 and 3 become 12 and 13 instead of 0. drawObjects ignores
								// them and checkSight and chooseAction do not look for them, but
								// the row stays reserved for mode 11 to place the item again.
								if (eventPoints[i][0] == 2
										|| eventPoints[i][0] == 3)
									eventPoints[i][0] += 10;
								else
									eventPoints[i][0] = 0;

								break;
							}
						}
					}
					// Only the first event point on the player's tile is handled each pass.
					break;
				}
			}
		}

		// Takedown check: the player must stand on the tile directly behind a living guard that is
		// patrolling (state 0) or waiting at a point (state 10).
		if (mode != 14 && mode != 16) {
			for (int i = 0; i < entities.length; i++) {//遍历obj
				if (entities[i][3] > 0
						&& (entities[i][14] == 0 || entities[i][14] == 10)) {//存活且状态为0或10
					// Pixel positions become tiles by plain division, without the exact-multiple
					// adjustment used in chooseMove.
					int oX = entities[i][1] / 16;//obj站立格子位置
					int oY = entities[i][2] / 16;//obj站立格子位置
					// Direction codes: 1 up, 2 down, 3 right, 4 left. Behind means the tile
					// opposite the facing. A guard at tile (5, 8) facing up is reached from (5,
					// 9).
					switch (entities[i][13]) {//obj的朝向
					case 1:
						if (standTile[0] == oX && standTile[2] == oY + 1) {//当前角色站在地点是选中obj的正下方
							animating = true;
							targetIndex = i;
						}
						break;
					// Facing down, the guard is reached from the tile above it.
					case 2:
						if (standTile[0] == oX && standTile[2] == oY - 1) {
							animating = true;
							targetIndex = i;
						}
						break;
					// Facing right, the guard is reached from the tile to its left.
					case 3:
						if (standTile[0] == oX - 1 && standTile[2] == oY) {
							animating = true;
							targetIndex = i;
						}
						break;
					// Facing left, the guard is reached from the tile to its right.
					case 4:
						if (standTile[0] == oX + 1 && standTile[2] == oY) {
							animating = true;
							targetIndex = i;
						}
						break;
					default:
						break;
					}
				}
				// This runs for every entity scanned, dead ones included, so types 5 and 1 can
				// never become targetIndex.
				if (entities[i][0] == 5 || entities[i][0] == 1) {//类型5和1不能被选为目标
					animating = false;
				}
				// The first qualifying guard wins. animating stays true until stepScene ends the
				// scene.
				if (animating) {
					// The guard's type chooses the enemy image for the scene.
					enemyIndex = entities[i][0];
					// Frees the level images and loads the scene images before the next render
					// calls stepScene.
					loadBattleImages();
					return;   //发现被攻击的目标立即返回
				}
			}
		}
	}

	//沿角色朝向最多检查6个格子, 把角色移到第一个四层地图都为空的格子上
	public boolean findFreeTile() {
		// Tile under the player's world position. Each pass of the loop below rebuilds it from the
		// current offsets.
		int startX = (offsetX + baseX) / 16;
		int startY = (offsetY + baseY) / 16;
		boolean found = false;

		// Because the start tile is restored at the end of each pass, step n tests the tile n
		// away, from 0 (the current tile) up to 5. Facing down at row 10 of a 12-row map tests
		// rows 10 and 11, then row 11 four more times, since it is clamped.
		for (int n = 0; n < 6; n++) {
			// facing uses the player code: 0 up, 1 down, 2 left, 3 right. Columns and rows are
			// clamped to the map edge.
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

			// collisionMap, blockMap and bottomMap are read without a null check, so this needs
			// the second map file's layers. The # key calls it only on screen 3.
			int tile = collisionMap2[startY][startX];

			//四层地图在该格子上都为空时可走
			if (tile == 0 && collisionMap[startY][startX] == 0 && blockMap[startY][startX] == 0 && bottomMap[startY][startX] == 0) {
				// Puts the player on the centre of the found tile by adjusting the screen offset
				// against the current camera. For tile column 7 with baseX 40, offsetX becomes 7 *
				// 16 + 8 - 40 = 80.
				offsetX = (startX * 16) + 8 - baseX;
				offsetY = (startY * 16) + 8 - baseY;
				found = true;
				break;
			}
			// Restores the start tile so that the next pass measures its distance from the player
			// again.
			startX = (offsetX + baseX) / 16;
			startY = (offsetY + baseY) / 16;
		}
		// false leaves the player where they were, and the # key then stays in mode 15.
		return found;
	}

	//沿角色朝向最多检查6个格子, 把角色移到第一个属于blockTiles的格子上
	public boolean findWalkableTile() {
		// Same search as findFreeTile, but it succeeds on the first tile whose collisionMap value
		// is listed in blockTiles.
		int startX = (offsetX + baseX) / 16;
		int startY = (offsetY + baseY) / 16;
		boolean result = false;
		// At most 6 tiles are tested, the current one first.
		int maxAttempts = 6;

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
			// Only collisionMap is tested, so the tile may still be blocked in other layers.
			int tileValue = this.collisionMap[startY][startX];
			// Linear scan of blockTiles. A match moves the player to the tile centre and ends both
			// loops.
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

			// The position is rebuilt from the offsets, which changed only if a match was found,
			// and by then the loop has ended.
			startX = (this.offsetX + this.baseX) / 16;
			startY = (this.offsetY + this.baseY) / 16;
		}

		return result;
	}

    public String[] menuItems = null;
    public Image backgroundImage = null;
    public Image titleImage = null;
    public int[][][] mapLayers = null;
    public Image hudImage = null;
    public Image dialogImage = null;

    // Advances every living entity's state machine (index 14 = state, 13 = direction, 15 = timer)
    // and spawns the boss once the last stage has been cleared.
    public void update() {
        // Exceptions anywhere in the update are swallowed, leaving the remaining entities for the
        // next pass.
        try {
            // Nothing moves while a dialog or effect is showing, in modes 14 and 16, while
            // game.screenChanged is set, in gameState 1, or once inventory[0] has fallen below 1.
            if (displayMode != 0 || mode == 14 || mode == 16 || effectType != 0 || game.screenChanged || gameState == 1 || inventory[0] < 1) {
                return;
            }
            // Rebuilt from scratch every pass by the rule after the state switch.
            alertLevel = 0;
            for (int i = 0; i < entities.length; i++) {
                // Dead entities skip the state machine but are still scanned for alertLevel below.
                if (entities[i][3] > 0) {
                    // States: 0 patrol, 1 chase, 2 to 5 attack (player above, below, right, left),
                    // 6 search, 7 and 9 head for an event point, 8 return to start, 10 wait at a
                    // point.
                    switch (entities[i][14]) {
                        // Patrol. Guards other than type 3 look out first and then keep walking
                        // this pass even if the look changed their state.
                        case 0: {
                            if (entities[i][0] != 3) {
                                // checkSight returns 0 (nothing), 1 (player seen, chase next pass)
                                // or 7 (a point seen). For 7, checkSight has already written state
                                // 9, and this assignment replaces it with 7, so chooseAction
                                // decides next pass.
                                entities[i][14] = checkSight(i);
                                // Walks one step along column 13 and turns back at the patrol
                                // bounds: up stops at column 12, down at 10, right at 11 and left
                                // at 9.
                                switch (entities[i][13]) {
                                    case 1: {
                                        // Going up from y 100 with step 4 and bound 96, 100 - 4 =
                                        // 96 is not above 96, so the guard turns to face down
                                        // instead of moving.
                                        if (entities[i][2] - entities[i][5] > entities[i][12]) {
                                            entities[i][2] -= entities[i][5];
                                        } else {
                                            entities[i][13] = 2;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (entities[i][2] + entities[i][5] < entities[i][10]) {
                                            entities[i][2] += entities[i][5];
                                        } else {
                                            entities[i][13] = 1;
                                        }
                                        break;
                                    }
                                    case 3: {
                                        if (entities[i][1] + entities[i][5] < entities[i][11]) {
                                            entities[i][1] += entities[i][5];
                                        } else {
                                            entities[i][13] = 4;
                                        }
                                        break;
                                    }
                                    case 4: {
                                        if (entities[i][1] - entities[i][5] > entities[i][9]) {
                                            entities[i][1] -= entities[i][5];
                                        } else {
                                            entities[i][13] = 3;
                                        }
                                        break;
                                    }
                                }
                            } else if (entities[i][1] / 16 == (baseX + offsetX) / 16) {
                                // Type 3 never walks. It attacks only when the player is on its
                                // own tile column or row, 1 to 9 tiles away in the direction it
                                // faces, giving the state codes chooseMove uses for close range.
                                if (entities[i][13] == 1 && entities[i][2] / 16 - (baseY + offsetY) / 16 < 10 && entities[i][2] / 16 - (baseY + offsetY) / 16 > 0) {
                                    entities[i][14] = 2;
                                } else if (entities[i][13] == 2 && (baseY + offsetY) / 16 - entities[i][2] / 16 < 10 && (baseY + offsetY) / 16 - entities[i][2] / 16 > 0) {
                                    entities[i][14] = 3;
                                }
                            } else if (entities[i][2] / 16 == (baseY + offsetY) / 16) {
                                if (entities[i][13] == 3 && (baseX + offsetX) / 16 - entities[i][1] / 16 < 10 && (baseX + offsetX) / 16 - entities[i][1] / 16 > 0) {
                                    entities[i][14] = 4;
                                } else if (entities[i][13] == 4 && entities[i][1] / 16 - (baseX + offsetX) / 16 < 10 && entities[i][1] / 16 - (baseX + offsetX) / 16 > 0) {
                                    entities[i][14] = 5;
                                }
                            }
                            break;
                        }
                        // Chase. chooseMove both sets the direction and returns the next state.
                        case 1: {
                            // Results: 1 keep chasing, 2 to 5 close enough to attack, 6 lost or
                            // blocked, 0 while gameState is 2.
                            entities[i][14] = chooseMove(i);
                            // Only a continuing chase takes a step this pass.
                            if (entities[i][14] == 1) {
                                switch (entities[i][13]) {
                                    case 1: {
                                        entities[i][2] -= entities[i][5];
                                        break;
                                    }
                                    case 2: {
                                        entities[i][2] += entities[i][5];
                                        break;
                                    }
                                    case 3: {
                                        entities[i][1] += entities[i][5];
                                        break;
                                    }
                                    case 4: {
                                        entities[i][1] -= entities[i][5];
                                        break;
                                    }
                                }
                                break;
                            }
                            // A 0 from chooseMove still becomes search, with its timer restarted.
                            if (entities[i][14] == 0) {
                                entities[i][14] = 6;
                                entities[i][15] = 0;
                            }
                            break;
                        }
                        // Return to start: the guard jumps to its start point (columns 9 and 10)
                        // in one pass and takes the patrol direction toward column 11 and 12, as
                        // loadMapData set it. For example, start (100, 50) and end (100, 150) give
                        // 2, down.
                        case 8: {
                            entities[i][1] = entities[i][9];
                            entities[i][2] = entities[i][10];
                            if (entities[i][9] == entities[i][11]) {
                                if (entities[i][10] < entities[i][12]) {
                                    entities[i][13] = 2;
                                } else {
                                    entities[i][13] = 1;
                                }
                            } else if (entities[i][9] < entities[i][11]) {
                                entities[i][13] = 3;
                            } else {
                                entities[i][13] = 4;
                            }
                            entities[i][14] = 0;
                            break;
                        }
                        // Heading for an event point. chooseAction returns 9 to keep walking, 10
                        // when it has arrived, 6 when the point is out of reach or blocked, and 0
                        // when no point fits.
                        case 9: {
                            entities[i][14] = chooseAction(i);
                            // Only 9 steps, one step along the direction chooseAction chose.
                            if (entities[i][14] == 9) {
                                switch (entities[i][13]) {
                                    case 1: {
                                        entities[i][2] -= entities[i][5];
                                        break;
                                    }
                                    case 2: {
                                        entities[i][2] += entities[i][5];
                                        break;
                                    }
                                    case 3: {
                                        entities[i][1] += entities[i][5];
                                        break;
                                    }
                                    case 4: {
                                        entities[i][1] -= entities[i][5];
                                        break;
                                    }
                                }
                                break;
                            }
                            break;
                        }
                        // Attack states. The timer in column 15 is advanced by updateSprites and
                        // wraps at 10, or at 15 for the boss.
                        case 2:
                        case 3:
                        case 4:
                        case 5: {
                            try {
                                // Non-type-3 guards recheck through chooseMove each pass, so they
                                // follow the player or drop back to search.
                                if (entities[i][0] != 3) {
                                    try {
                                        entities[i][14] = chooseMove(i);
                                    } catch (Exception e) {
                                    }
                                } else if (entities[i][1] / 16 == (baseX + offsetX) / 16) {
                                    if (entities[i][13] == 1 && entities[i][2] / 16 - (baseY + offsetY) / 16 < 10 && entities[i][2] / 16 - (baseY + offsetY) / 16 > 0) {
                                        entities[i][14] = 2;
                                    } else if (entities[i][13] == 2 && (baseY + offsetY) / 16 - entities[i][2] / 16 < 10 && (baseY + offsetY) / 16 - entities[i][2] / 16 > 0) {
                                        entities[i][14] = 3;
                                    } else {
                                        entities[i][14] = 0;
                                    }
                                } else if (entities[i][2] / 16 == (baseY + offsetY) / 16) {
                                    if (entities[i][13] == 3 && (baseX + offsetX) / 16 - entities[i][1] / 16 < 10 && (baseX + offsetX) / 16 - entities[i][1] / 16 > 0) {
                                        entities[i][14] = 4;
                                    } else if (entities[i][13] == 4 && entities[i][1] / 16 - (baseX + offsetX) / 16 < 10 && entities[i][1] / 16 - (baseX + offsetX) / 16 > 0) {
                                        entities[i][14] = 5;
                                    } else {
                                        entities[i][14] = 0;
                                    }
                                } else {
                                    entities[i][14] = 0;
                                }
                                // Damage lands once per timer cycle: at timer 10 for the boss, at
                                // 5 for others. The boss's 100 damage empties a full 200 health in
                                // two hits.
                                if (entities[i][0] == 5) {
                                    if (entities[i][15] == 10) {
                                        inventory[0] -= entities[i][8];
                                        break;
                                    }
                                    break;
                                } else {
                                    if (entities[i][15] == 5) {
                                        inventory[0] -= entities[i][8];
                                        break;
                                    }
                                    break;
                                }
                            } catch (Exception e) {
                                break;
                            }
                        }
                        // Search. The guard moves only while the timer is 41 to 45, just after
                        // updateSprites reverses it at 40. At other times it only turns on the
                        // spot.
                        case 6: {
                            // The bounds checks are the same as in patrol, so a search walk also
                            // turns back at the patrol limits.
                            if (entities[i][15] > 40 && entities[i][15] < 46) {
                                switch (entities[i][13]) {
                                    case 1: {
                                        if (entities[i][2] - entities[i][5] > entities[i][12]) {
                                            entities[i][2] -= entities[i][5];
                                        } else {
                                            entities[i][13] = 2;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (entities[i][2] + entities[i][5] < entities[i][10]) {
                                            entities[i][2] += entities[i][5];
                                        } else {
                                            entities[i][13] = 1;
                                        }
                                        break;
                                    }
                                    case 3: {
                                        if (entities[i][1] + entities[i][5] < entities[i][11]) {
                                            entities[i][1] += entities[i][5];
                                        } else {
                                            entities[i][13] = 4;
                                        }
                                        break;
                                    }
                                    case 4: {
                                        if (entities[i][1] - entities[i][5] > entities[i][9]) {
                                            entities[i][1] -= entities[i][5];
                                        } else {
                                            entities[i][13] = 3;
                                        }
                                        break;
                                    }
                                }
                            }
                            // Only a player sighting is acted on here. If checkSight sees a point
                            // it writes state 9 itself and returns 7, and that state 9 stands.
                            if (checkSight(i) == 1) {
                                entities[i][14] = 1;
                                entities[i][15] = 0;
                                break;
                            }
                            break;
                        }
                        // State 7 exists only between a point sighting in patrol and this pass;
                        // chooseAction's result replaces it.
                        case 7: {
                            entities[i][14] = chooseAction(i);
                            break;
                        }
                        // Waits 101 passes at the point, since the timer goes from 0 past 100, and
                        // then searches with the timer restarted.
                        case 10: {
                            entities[i][15]++;
                            if (entities[i][15] > 100) {
                                entities[i][15] = 0;
                                entities[i][14] = 6;
                                break;
                            }
                            break;
                        }
                    }
                }
                // alertLevel is rebuilt every tick. Any entity in states 1-5 forces 90. Otherwise
                // the first state-6 entity found while alertLevel is still 0 sets 90 minus its timer
                // capped at 90, e.g. timer 30 gives 60 and timer 120 gives 0. Entities with [3] <=
                // 0 skip the state machine but still count here.
                if (entities[i][14] >= 1 && entities[i][14] <= 5) {
                    alertLevel = 90;
                }
                if (entities[i][14] == 6 && alertLevel == 0) {
                    alertLevel = 90 - ((entities[i][15] <= 90) ? entities[i][15] : 90);
                }
            }
            // The boss is set up only on screen 5, and only once no entity there has health left.
            if (game.type_screen == 5 && !bossSpawned) {
                bossSpawned = true;
                for (int i = 0; i < entities.length; ++i) {
                    if (entities[i][3] > 0) {
                        bossSpawned = false;
                        break;
                    }
                }
            }
            // Row 0 becoming type 5 stops this block from running again.
            if (entities[0][0] != 5 && bossSpawned) {
                this.render();
                this.refresh();
                System.out
                        .println("gamecanvas_boss_appear_neicun_1 = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
                // Drops the regular enemy sheets before the seven boss sheets are loaded.
                for (int i = 0; i < this.enemyFrames.length; i++) {
                    if (this.enemyFrames[i] != null) {
                        for (int j = 0; j < this.enemyFrames[i].length; j++) {
                            this.enemyFrames[i][j] = null;
                        }
                    }
                }
                System.gc();
                System.out
                        .println("gamecanvas_boss_appear_neicun_2 = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
                // Boss row: type 5 at pixel (200, 136), health 1000, step 4, sight 7 tiles, cone
                // width 1024, damage 100, facing down, patrolling.
                entities[0][0] = 5;
                entities[0][1] = 200;
                entities[0][2] = 136;
                entities[0][3] = 1000;
                entities[0][4] = 1000;
                // Step 4 px per pass. The 7-tile sight means checkSight sees up to 112 px.
                entities[0][5] = 4;
                entities[0][6] = 7;
                // 1024 is a quarter of the 4096 circle that the sight tests use, so the cone spans
                // 512 either side of the facing angle.
                entities[0][7] = 1024;
                entities[0][8] = 100;
                // The bounds 200, 200, 200 and 136 pin the patrol to a short vertical stretch at x
                // 200.
                entities[0][9] = 200;
                entities[0][10] = 200;
                entities[0][11] = 200;
                entities[0][12] = 136;
                entities[0][13] = 2;
                entities[0][14] = 0;
                entities[0][15] = 0;

                for (int i = 0; i < enemyFrames.length; ++i) {
                    if (enemyFrames[i] != null) {
                        for (int j = 0; j < enemyFrames[i].length; ++j) {
                            enemyFrames[i][j] = null;
                        }
                    }
                }
                System.gc();
                System.out
                        .println("gamecanvas_boss_appear_neicun_3 = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
                // Indexes 0 to 6 come from /enemy/boss/0.png to /enemy/boss/6.png. drawEnemy also
                // loads 7.png on its own for sheet 12.
                bossImages = new Image[7];
                for (int j = 0; j < bossImages.length; ++j) {
                    bossImages[j] = game.loadImage("/enemy/boss/" + j + ".png");
                }
                System.gc();
                System.out
                        .println("gamecanvas_boss_appear_neicun_4 = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
            }
        } catch (Exception e) {
        }
    }

    // 判断立足点是否为阻挡点
    public boolean isOnBlockTile(int[] loc, int checkType) {
        // Mode 15 walking: true only when the target tile's collisionMap value is listed in
        // blockTiles.
        boolean onBlock = false;
        // checkType 1 and 2 run the same test, and any other value returns false.
        if (checkType == 1) {
            int moveX = loc[0];
            int moveY = loc[2];
            // A location outside collisionMap is never a walkable block.
            if (moveX < 0 || moveX >= collisionMap[0].length || moveY < 0 || moveY >= collisionMap.length) {
                return false;
            }
            for (int i = 0; i < blockTiles.length; ++i) {
                if (collisionMap[moveY][moveX] == blockTiles[i]) {
                    onBlock = true;
                    break;
                }
            }
        } else if (checkType == 2) {
            int moveX = loc[0];
            int moveY = loc[2];
            if (moveX < 0 || moveX >= collisionMap[0].length || moveY < 0 || moveY >= collisionMap.length) {
                return false;
            }
            for (int i = 0; i < blockTiles.length; ++i) {
                if (collisionMap[moveY][moveX] == blockTiles[i]) {
                    onBlock = true;
                    break;
                }
            }
        }
        return onBlock;
    }

    // 判断目标点是否能移动
    public boolean canMoveTo(int[] loc, int checkType) {
        // true when the tile at loc[0], loc[2] is free in every layer that counts on this screen.
        boolean canMove = true;
        // checkType 1 and 2 run the same tests. Any other checkType skips them all and returns
        // true.
        if (checkType == 1) {
            int moveX = loc[0];
            int moveY = loc[2];
            // Bounds come from collisionMap2, the layer every screen has, so stepping off the map
            // is refused.
            if (moveX < 0 || moveX > collisionMap2[0].length - 1 || moveY < 0 || moveY > collisionMap2.length - 1) {
                return false;
            }
            // mapLayer2 blocks movement only when game.type_screen is 5.
            if (game.type_screen == 5 && mapLayer2[moveY][moveX] != 0) {
                return false;
            }
            // Doors and walls in collisionMap2 block until hitMonsterAt clears them.
            if (collisionMap2[moveY][moveX] != 0) {
                return false;
            }
            // The three foreground layers are null on screen 5, and then only the layers above are
            // tested.
            if (collisionMap != null) {
                if (collisionMap[moveY][moveX] != 0) {
                    return false;
                }
                if (blockMap[moveY][moveX] != 0) {
                    return false;
                }
                if (bottomMap[moveY][moveX] != 0) {
                    return false;
                }
            }
        } else if (checkType == 2) {
            int moveX = loc[0];
            int moveY = loc[2];
            if (moveX < 0 || moveX > collisionMap2[0].length - 1 || moveY < 0 || moveY > collisionMap2.length - 1) {
                return false;
            }
            if (game.type_screen == 5 && mapLayer2[moveY][moveX] != 0) {
                return false;
            }
            if (collisionMap2[moveY][moveX] != 0) {
                return false;
            }
            if (collisionMap != null) {
                if (collisionMap[moveY][moveX] != 0) {
                    return false;
                }
                if (blockMap[moveY][moveX] != 0) {
                    return false;
                }
                if (bottomMap[moveY][moveX] != 0) {
                    return false;
                }
            }
        }
        // Reached only when no test failed.
        return canMove;
    }

    /**
     * Pixel version of canMoveTo, used by the guards. chooseMove and chooseAction probe one step
     * plus 6 px ahead with it.
     */
    public boolean canMoveToPixel(int pX, int pY, int checkType) {
        boolean canMove = true;
        int moveX = 0;
        int moveY = 0;
        if (checkType == 1) {
            // A pixel on an exact multiple of 16 counts to the tile before it: x 32 gives column
            // 1, x 33 gives column 2. Column 0 stays 0.
            moveX = pX / 16;
            if (pX % 16 == 0 && moveX > 0) {
                --moveX;
            }
            moveY = pY / 16;
            if (pY % 16 == 0 && moveY > 0) {
                --moveY;
            }
            // As in canMoveTo, the bounds come from collisionMap2, the layer every level has.
            if (moveX < 0 || moveX >= collisionMap2[0].length || moveY < 0 || moveY >= collisionMap2.length) {
                return false;
            }
            if (game.type_screen == 5 && mapLayer2[moveY][moveX] != 0) {
                return false;
            }
            if (collisionMap2[moveY][moveX] != 0) {
                return false;
            }
            if (collisionMap != null) {
                if (collisionMap[moveY][moveX] != 0) {
                    return false;
                }
                if (blockMap[moveY][moveX] != 0) {
                    return false;
                }
                if (bottomMap[moveY][moveX] != 0) {
                    return false;
                }
            }
        } else if (checkType == 2) {
            moveX = pX / 16;
            if (pX % 16 == 0 && moveX > 0) {
                --moveX;
            }
            moveY = pY / 16;
            if (pY % 16 == 0 && moveY > 0) {
                --moveY;
            }
            if (moveX < 0 || moveX >= collisionMap2[0].length || moveY < 0 || moveY >= collisionMap2.length) {
                return false;
            }
            if (game.type_screen == 5 && mapLayer2[moveY][moveX] != 0) {
                return false;
            }
            if (collisionMap2[moveY][moveX] != 0) {
                return false;
            }
            if (collisionMap != null) {
                if (collisionMap[moveY][moveX] != 0) {
                    return false;
                }
                if (blockMap[moveY][moveX] != 0) {
                    return false;
                }
                if (bottomMap[moveY][moveX] != 0) {
                    return false;
                }
            }
        }
        return canMove;
    }

    // Converts pixel coordinates to a tile location; reaching a trigger tile opens the stage dialog.
    public int[] locateTile(int mX, int mY) {
        // Returned layout: [0] column, [1] sub-position within the column, [2] row, [3] always 2.
        int[] loc = new int[4];
        // The same exact-multiple rule as canMoveToPixel applies to columns only: x 48 gives
        // column 2, but y 48 gives row 3.
        loc[0] = mX / 16;
        // Remainders 0 to 4 and 12 to 15 give sub-position 2, and 5 to 11 give 1. x 56 has
        // remainder 8, so column 3 with sub-position 1.
        if (mX % 16 <= 4) {
            if (mX % 16 == 0 && loc[0] > 0) {
                --loc[0];
            }
            loc[1] = 2;
        } else if (mX % 16 < 12) {
            loc[1] = 1;
        } else {
            loc[1] = 2;
        }
        // Rows use plain division.
        loc[2] = mY / 16;
        loc[3] = 2;
        // The index game.type_screen / 2 + game.type_screen % 2 - 1 is 0 for mode 1 and 1 for mode
        // 3. As (column, row), tile (16, 2) opens the dialog in mode 1 and tile (48, 6) in mode 3.
        if (game.type_screen == 1) {
            if (loc[2] == 2 && loc[0] == 16) {
                displayMode = 1;
                message = dialogTexts[game.type_screen / 2 + game.type_screen % 2 - 1];
            }
        } else if (game.type_screen == 3 && loc[2] == 6 && loc[0] == 48) {
            displayMode = 1;
            message = dialogTexts[game.type_screen / 2 + game.type_screen % 2 - 1];
        }
        return loc;
    }

    public boolean flagged = false;
    public boolean enabled = true;

    // Returns 1 when the entity's view cone reaches the player unblocked. Otherwise the event points are
    // checked; the result is 7 once a matching event point in range is seen unblocked, else 0.
    public int checkSight(int NPCIndex){
        // While gameState is 2, which drawPlayer also treats as not drawn, no guard sees anything.
        if(gameState == 2) return 0;
        int seen = 0;
        int colOffset = 0, rowOffset = 0, rowSteps = 0, colSteps = 0;
        // Sight radius in pixels. A sight of 7 tiles gives 112.
        int detectRange = entities[NPCIndex][6]*16;
        // Squared distances avoid a square root. A player 60 px across and 80 px down is at 10000,
        // within 112 squared (12544).
        if( (entities[NPCIndex][1]-baseX-offsetX)*(entities[NPCIndex][1]-baseX-offsetX)+(entities[NPCIndex][2]-baseY-offsetY)*(entities[NPCIndex][2]-baseY-offsetY) > detectRange*detectRange ){
            seen = 0;
        }else{
            // The first argument is positive when the player is above the guard and the second
            // when the player is to the right. The sector tests below treat 1024 as up, 2048 left,
            // 3072 down and 0 right.
            int playerAngle = AngleMath.angle(entities[NPCIndex][2]-offsetY-baseY,offsetX+baseX-entities[NPCIndex][1]);
        // Any exception in this block leaves seen at whatever it held: 1, or 0 once a blocking tile
        // was found. That covers a tile index outside the map, or a player on the entity's own row
        // in the north or south walk, where rowSteps is 0 and colOffset*i/rowSteps throws at i=0.
        try{
            // Tile coordinates here use plain division, without the exact-multiple rule of
            // chooseMove.
            int startX = entities[NPCIndex][1]/16, startY = entities[NPCIndex][2]/16;
            int endX = (offsetX+baseX)/16, endY = (offsetY+baseY)/16;
            // The player counts as seen unless the walk below finds a blocking tile or the cone
            // test fails.
            seen = 1;
            if(entities[NPCIndex][14] == entities[NPCIndex][14]){
            switch(entities[NPCIndex][13]){
                case 1: //north
                    // Facing up, the player must lie within half the cone width of 1024. A cone of
                    // 1024 accepts 512 to 1536.
                    if(playerAngle>=(1024-(entities[NPCIndex][7]/2)) && playerAngle<=(1024+(entities[NPCIndex][7]/2))){
                        colOffset = 0; colSteps = 0;
                        // directionX only decides whether columns are added or subtracted. A
                        // player in the guard's own pixel column counts as left.
                        int directionX = 0;
                        if( (offsetX+baseX)>entities[NPCIndex][1] ){
                            directionX = 1;
                        }else{
                            directionX = -1;
                        }
                        if(directionX==1){
                            // North walks one tile row per step, from the entity's row up to the
                            // player's, visiting rowSteps+1 cells. If the player's row is below,
                            // rowSteps is negative, the loop runs zero times, and the result
                            // stays 1.
                            rowSteps = startY-endY;
                            colOffset = endX-startX;
                            for(int i = 0; i < rowSteps+1; i++){
                                // The column advances by colOffset*i/rowSteps, with integer
                                // division truncating toward zero. From tile (10,20) to (13,14),
                                // rowSteps is 6 and colOffset is 3, so step 2 visits column 11,
                                // row 18.
                                int curX = startX + colOffset*i/rowSteps, curY = startY - i;
                                // On screen 5 only mapLayer2 blocks sight, and the foreground
                                // layers there are null.
                                if(game.type_screen == 5){
                                if( mapLayer2[curY][curX]!=0 ){
                                    seen = 0;
                                    break;
                                }
                                }else{
                                // On other screens collisionMap2 and any foreground layer that is
                                // loaded block the line.
                                if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                    seen = 0;
                                    break;
                                }
                                }
                            }
                        }else if(directionX==-1){
                            rowSteps = startY-endY;
                            // Leftward mirror of the walk above: colOffset is the positive column
                            // distance and is subtracted.
                            colOffset = startX-endX;
                            for(int i = 0; i < rowSteps+1; i++){
                                int curX = startX - colOffset*i/rowSteps, curY = startY - i;
                                if(game.type_screen == 5){
                                if( mapLayer2[curY][curX]!=0 ){
                                    seen = 0;
                                    break;
                                }
                                }else{
                                if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                    seen = 0;
                                    break;
                                }
                                }
                                
                            }
                        }    
                    }else{
                        seen = 0;
                    }
                break;
                case 2: //south
                    // Facing down, the cone is centred on 3072.
                    if(playerAngle>=(3072-(entities[NPCIndex][7]/2)) && playerAngle<=(3072+(entities[NPCIndex][7]/2))){
                        colOffset = 0; colSteps = 0;
                        int directionX = 0;
                        if( (offsetX+baseX)>entities[NPCIndex][1] ){
                            directionX = 1;
                        }else{
                            directionX = -1;
                        }
                        if(directionX==1){
                            // South walks downward, so rowSteps is the player's row minus the
                            // entity's row.
                            rowSteps = endY-startY;
                            colOffset = endX-startX;

                            for(int i = 0; i < rowSteps+1; i++){
                                int curX = startX + colOffset*i/rowSteps, curY = startY + i;
                                if(game.type_screen == 5){
                                if( mapLayer2[curY][curX]!=0 ){
                                    seen = 0;
                                    break;
                                }
                                }else{
                                if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                    seen = 0;
                                    break;
                                }
                                }
                                
                            }
                        }else if(directionX==-1){
                            rowSteps = endY-startY;
                            colOffset = startX-endX;
                            for(int i = 0; i < rowSteps+1; i++){
                                int curX = startX - colOffset*i/rowSteps, curY = startY + i;
                                if(game.type_screen == 5){
                                if( mapLayer2[curY][curX]!=0 ){
                                    seen = 0;
                                    break;
                                }
                                }else{
                                if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                    seen = 0;
                                    break;
                                }
                                }
                            }
                        }
                    }else{
                        seen = 0;
                    }
                break;
                case 3: //east
                    // Facing right, the cone straddles 0, so the test uses || across the wrap:
                    // with cone 1024 it accepts 3584 to 4095 and 0 to 512.
                    if(playerAngle>=(4096-(entities[NPCIndex][7]/2)) || playerAngle<=(0+(entities[NPCIndex][7]/2))){
                        rowOffset = 0; rowSteps = 0;
                        int directionY = 0;
                        // directionY is 1 when the player is above the guard. A player level with
                        // it counts as below.
                        if( (offsetY+baseY)<entities[NPCIndex][2] ){
                            directionY = 1;
                        }else{
                            directionY = -1;
                        }
                        // Above and to the right: rows are subtracted as the walk moves right.
                        if(directionY==1){
                            rowOffset = startY-endY;
                            colSteps = endX-startX;
                            // colSteps is the column count toward the player, giving colSteps+1
                            // cells. The row offset is interpolated with the same truncating
                            // division.
                            for(int i = 0; i < colSteps+1; i++){
                                int curX = startX + i, curY = startY - rowOffset*i/colSteps;
                                if(game.type_screen == 5){
                                if( mapLayer2[curY][curX]!=0 ){
                                    seen = 0;
                                    break;
                                }
                                }else{
                                if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                    seen = 0;
                                    break;
                                }
                                }
                                
                            }
                        }else if(directionY==-1){
                            // Below and to the right: rows are added as the walk moves right.
                            rowOffset = endY-startY;
                            colSteps = endX-startX;
                            for(int i = 0; i < colSteps+1; i++){
                                int curX = startX + i, curY = startY + rowOffset*i/colSteps;
                                if(game.type_screen == 5){
                                if( mapLayer2[curY][curX]!=0 ){
                                    seen = 0;
                                    break;
                                }
                                }else{
                                if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                    seen = 0;
                                    break;
                                }
                                }
                            }
                        }
                    }else{
                        seen = 0;
                    }
                 break;
                case 4:  //west
                    // Facing left, the cone is centred on 2048.
                    if(playerAngle>=(2048-(entities[NPCIndex][7]/2)) && playerAngle<=(2048+(entities[NPCIndex][7]/2))){
                        rowOffset = 0; rowSteps = 0;
                        int directionY = 0;
                        if( (offsetY+baseY)<entities[NPCIndex][2] ){
                            directionY = 1;
                        }else{
                            directionY = -1;
                        }
                        if(directionY==1){
                            // Above and to the left: the walk moves left and up.
                            rowOffset = startY-endY;
                            colSteps = startX-endX;
                            for(int i = 0; i < colSteps+1; i++){
                                int curX = startX - i, curY = startY - rowOffset*i/colSteps;
                                if(game.type_screen == 5){
                                if( mapLayer2[curY][curX]!=0){
                                    seen = 0;
                                    break;
                                }
                                }else{
                                if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                    seen = 0;
                                    break;
                                }
                                }
                            }
                        }else if(directionY==-1){
                            // Below and to the left: the walk moves left and down.
                            rowOffset = endY-startY;
                            colSteps = startX-endX;
                            for(int i = 0; i < colSteps+1; i++){
                                int curX = startX - i, curY = startY + rowOffset*i/colSteps;
                                if(game.type_screen == 5){
                                if( mapLayer2[curY][curX]!=0 ){
                                    seen = 0;
                                    break;
                                }
                                }else{
                                if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                    seen = 0;
                                    break;
                                }
                                }
                            }
                        }
                    }else{
                        seen = 0;
                    }
                break;
                default:
                break;
            }
            }
            }catch(Exception e){
                
            }
        }
        // Event points are checked only when the player was not seen, so a player sighting always
        // returns 1.
        if(seen == 0){
            // Every point of a matching type sets seen again, to 0 or 7. The first point seen
            // (7) ends the loop, so a later point out of range, outside the cone or hidden cannot
            // turn the result back to 0.
            for(int i = 0; i < eventPoints.length; i++){
                // Type 2 points apply to entities whose column 0 is not 1, and type 3 points only
                // to entities whose column 0 is 1. Points of other types are ignored and leave
                // seen unchanged.
                if( ((eventPoints[i][0]==2)&&(entities[NPCIndex][0]!=1)) || ((eventPoints[i][0]==3)&&(entities[NPCIndex][0]==1)) ){
                //Entity to Square inspection
                if( ((entities[NPCIndex][1]-eventPoints[i][1]*16-8)*(entities[NPCIndex][1]-eventPoints[i][1]*16-8)+(entities[NPCIndex][2]-eventPoints[i][2]*16-8)*(entities[NPCIndex][2]-eventPoints[i][2]*16-8 )) > detectRange*detectRange ){
                    // A point out of range keeps seen at 0 but does not end the search.
                    seen = 0;
                }else{
                    // The angle is taken to the same centre: with tile (3,4) and the entity at
                    // (40,100), the arguments are 100 - 72 = 28 and 56 - 40 = 16.
                    int pointAngle = AngleMath.angle(entities[NPCIndex][2] - eventPoints[i][2]*16-8, eventPoints[i][1]*16+8 - entities[NPCIndex][1]);
                    // Tile of the guard. The point is used by its tile column and row directly.
                    int startX = entities[NPCIndex][1]/16, startY = entities[NPCIndex][2]/16;
                    // As in the player check, an exception in the walk leaves seen as it is: 7,
                    // or 0 once a blocking tile was found. That covers a point on the entity's own
                    // row (north, south) or column (east, west), where the step count is 0.
                    seen = 7;
                    try{
                    if(entities[NPCIndex][14] == entities[NPCIndex][14]){
                    switch(entities[NPCIndex][13]){
                        case 1: //north
                            // The same cone tests as for the player, now with the angle to the
                            // point's tile centre.
                            if(pointAngle>=(1024-(entities[NPCIndex][7]/2)) && pointAngle<=(1024+(entities[NPCIndex][7]/2))){
                                int directionX = 0;
                                // Side is judged against the point's pixel centre, tile * 16 + 8.
                                if( (eventPoints[i][1]*16+8)>entities[NPCIndex][1] ){
                                    directionX = 1;
                                }else{
                                    directionX = -1;
                                }
                                if(directionX==1){
                                    int pointCols, pointRows;
                                    // Here a blocking tile does not stop the loop. The remaining
                                    // cells are still read, and seen only moves from 7 to 0.
                                    pointRows = startY-eventPoints[i][2];
                                    pointCols = eventPoints[i][1]-startX;
                                    for(int step = 0; step < pointRows+1; step++){
                                        // Walk from the guard's tile up to the point's row,
                                        // interpolating the column as in the player check.
                                        int curX = startX + pointCols*step/pointRows, curY = startY - step;
                                        if(game.type_screen == 5){
                                        if( mapLayer2[curY][curX]!=0){
                                            seen = 0;
                                        }
                                        }else{
                                        if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                            seen = 0;
                                        }
                                        }
                                    }
                                }else if(directionX==-1){
                                    int pointCols, pointRows;
                                    pointRows = startY-eventPoints[i][2];
                                    pointCols = startX-eventPoints[i][1];
                                    for(int step = 0; step < pointRows+1; step++){
                                        int curX = startX - pointCols*step/pointRows, curY = startY - step;
                                        if(game.type_screen == 5){
                                        if( mapLayer2[curY][curX]!=0){
                                            seen = 0;
                                        }
                                        }else{
                                        if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                            seen = 0;
                                        }
                                        }
                                    }
                                } 
                            }else{
                                seen = 0;
                            }
                        break;
                        case 2: //south
                            // Facing down, the cone is centred on 3072 as for the player.
                            if(pointAngle>=(3072-(entities[NPCIndex][7]/2)) && pointAngle<=(3072+(entities[NPCIndex][7]/2))){
                                int directionX = 0;
                                if( (eventPoints[i][1]*16+8)>entities[NPCIndex][1] ){
                                    directionX = 1;
                                }else{
                                    directionX = -1;
                                }
                                if(directionX==1){
                                    int pointCols, pointRows;
                                    pointRows = eventPoints[i][2]-startY;
                                    pointCols = eventPoints[i][1]-startX;
                                    for(int step = 0; step <pointRows+1; step++){
                                        int curX = startX + pointCols*step/pointRows, curY = startY + step;
                                        if(game.type_screen == 5){
                                        if( mapLayer2[curY][curX]!=0 ){
                                            seen = 0;
                                        }
                                        }else{
                                        if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                            seen = 0;
                                        }
                                        }
                                    }
                                }else if(directionX==-1){
                                    int pointCols, pointRows;
                                    pointRows = eventPoints[i][2]-startY;
                                    pointCols = startX-eventPoints[i][1];
                                    for(int step = 0; step < pointRows+1; step++){
                                        int curX = startX - pointCols*step/pointRows, curY = startY + step;
                                        if(game.type_screen == 5){
                                        if( mapLayer2[curY][curX]!=0){
                                            seen = 0;
                                        }
                                        }else{
                                        if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                            seen = 0;
                                        }
                                        }
                                    }
                                }   
                            }else{
                                seen = 0;
                            }
                        break;
                        case 3: //east
                            // Facing right, the same wrap around 0 as in the player check.
                            if(pointAngle>=(4096-(entities[NPCIndex][7]/2)) || pointAngle<=(0+(entities[NPCIndex][7]/2))){
                                int directionY = 0;
                                // directionY is 1 when the point's centre is above the guard.
                                if( (eventPoints[i][2]*16+8)<entities[NPCIndex][2] ){
                                    directionY = 1;
                                }else{
                                    directionY = -1;
                                }
                                if(directionY==1){
                                    int pointCols, pointRows;
                                    pointRows = startY-eventPoints[i][2];
                                    pointCols = eventPoints[i][1]-startX;
                                    // East and west step by the column distance pointCols and
                                    // interpolate rows with pointRows, so pointCols+1 cells are
                                    // visited.
                                    for(int step = 0; step < pointCols+1; step++){
                                        int curX = startX + step, curY = startY - pointRows*step/pointCols;
                                        if(game.type_screen == 5){
                                        if( mapLayer2[curY][curX]!=0 ){
                                            seen = 0;
                                        }
                                        }else{
                                        if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                            seen = 0;
                                        }
                                        }
                                    }
                                }else if(directionY==-1){
                                    int pointCols, pointRows;
                                    pointRows = eventPoints[i][2]-startY;
                                    pointCols = eventPoints[i][1]-startX;
                                    for(int step = 0; step < pointCols+1; step++){
                                        int curX = startX + step, curY = startY + pointRows*step/pointCols;
                                        if(game.type_screen == 5){
                                        if( mapLayer2[curY][curX]!=0){
                                            seen = 0;
                                        }
                                        }else{
                                        if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                            seen = 0;
                                        }
                                        }
                                    }
                                } 
                            }else{
                                seen = 0;
                            }
                        break;
                        case 4:  //west
                            // Facing left, centred on 2048.
                            if(pointAngle>=(2048-(entities[NPCIndex][7]/2)) && pointAngle<=(2048+(entities[NPCIndex][7]/2))){
                                int directionY = 0;
                                if( (eventPoints[i][2]*16+8)<entities[NPCIndex][2] ){
                                    directionY = 1;
                                }else{
                                    directionY = -1;
                                }
                               if(directionY==1){
                                int pointCols, pointRows;
                                pointRows = startY-eventPoints[i][2];
                                pointCols = startX-eventPoints[i][1];
                                for(int step = 0; step < pointCols+1; step++){
                                    int curX = startX - step, curY = startY - pointRows*step/pointCols;
                                    if(game.type_screen == 5){
                                    if( mapLayer2[curY][curX]!=0 ){
                                        seen = 0;
                                    }
                                    }else{
                                    if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                        seen = 0;
                                    }
                                    }
                                }
                            }else if(directionY==-1){
                                int pointCols, pointRows;
                                pointRows = eventPoints[i][2]-startY;
                                pointCols = startX-eventPoints[i][1];
                                for(int step = 0; step < pointCols+1; step++){
                                    int curX = startX - step, curY = startY + pointRows*step/pointCols;
                                    if(game.type_screen == 5){
                                    if( mapLayer2[curY][curX]!=0){
                                        seen = 0;
                                    }
                                    }else{
                                    if( collisionMap2[curY][curX]!=0 || (collisionMap!=null && collisionMap[curY][curX]!=0) || (blockMap!=null && blockMap[curY][curX]!=0) || (bottomMap!=null && bottomMap[curY][curX]!=0)  ){
                                        seen = 0;
                                    }
                                    }
                                }
                            } 
                            }else{
                                seen = 0;
                            }
                        break;
                        default:
                        break;
                    }
                    }
                    }catch(Exception e){
                        
                    }
                    
                    // The first point seen sends the entity for it (state 9) and ends the search.
                    if(seen == 7){
                        entities[NPCIndex][14]=9;
                        entities[NPCIndex][15]=0;
                        break;
                    }
                }
                }
            }
            // Result for the in-range case: 1, 7 or 0.
            return seen;
        }
        // Out of range and no point seen returns 0 here.
        return seen;
    }


	/**
	 * Prueft den Weg von Figur n zum Punkt (offsetX + baseX, offsetY + baseY)
	 * und setzt dabei ihre naechste Richtung (entities[n][13]).
	 * @param n Index der Figur in entities
	 * @return Move Flag
	 */
	public int chooseMove(int n) {
		
		// A player that is not drawn cannot be chased.
		if (gameState == 2) return 0;
		
		// Stays 0 only if an exception hits before move is set to 1.
		int move = 0;
		// Reach is one tile more than checkSight's radius ([6] * 16), so a player just seen at the
		// edge is still within reach.
		int reach = (entities[n][6] + 1) * 16;
		// Squared distances avoid a square root. With entities[n][6] = 4, reach is 80, and a target
		// farther than 80 pixels (6400 squared) returns 6.
		if (
			((entities[n][1] - baseX - offsetX) * (entities[n][1] - baseX - offsetX) + 
			(entities[n][2] - baseY - offsetY) * (entities[n][2] - baseY  - offsetY)) > 
			reach * reach
		) {
			// Out of reach: update turns this into the search state.
			return 6;
		} else {
			// Winkel zum Ziel, voller Kreis = 4096
			int angle = AngleMath.angle(entities[n][2]-offsetY-baseY, offsetX+baseX-entities[n][1]);
				
			
			// Any exception in the sector checks, such as a zero rows or cols in a division or a
			// block index outside a map, lands in the empty catch below. move and entities[n][13]
			// then keep whatever was set before it.
			try {
				
				// 1 or -1 after the sector test, choosing which way the line-of-sight walk steps.
				int side = 0;
				
				// in 16er Bloecken
				int entityCol = entities[n][1]/16;
					// Exact multiples of 16 count to the tile before, as in canMoveToPixel. x 32
					// gives column 1.
					if (entities[n][1]% 16 == 0 && entityCol > 0) --entityCol;
				
				int entityRow = entities[n][2]/16;
					if (entities[n][2]% 16 == 0 && entityRow > 0) --entityRow;
			
				
				// The player's tile, with the same rounding.
				int targetCol = (offsetX+baseX)/16;
					if ((offsetX+baseX)% 16 == 0 && targetCol > 0) --targetCol;
				
				int targetRow = (offsetY+baseY)/16;
					if ((offsetY+baseY)% 16 == 0 && targetRow > 0) --targetRow;
				
				// Assumes a clear chase until a probe or the line walk says otherwise.
				move = 1;
					
				// The sectors split the 4096 circle into quarters centred on up (1024), left
				// (2048), down (3072) and right (0). The tests are strict, so an angle of exactly
				// 512, 1536, 2560 or 3584 matches no sector and move stays 1.
				if (angle > 512 && angle < 1536) {
					// Ziel liegt oberhalb
						
						if (baseX + offsetX > entities[n][1] ) {
							// Target up and to the right: step right first if free, else up.
							side = 1; // Ziel rechts von der Figur
							
							// Probes 6 px beyond one step, so a guard at x 100 with step 4 tests x
							// 110, which is tile column 6.
							if (canMoveToPixel(entities[n][1] +  entities[n][5] + 6 , entities[n][2],1))
								entities[n][13] = 3;
							else if (canMoveToPixel(entities[n][1], entities[n][2] - entities[n][5] - 6, 2))
								entities[n][13] = 1;
							else move = 6;
						} else {
							// Target up and to the left, or directly above: step left first if
							// free, else up.
							side = -1; // Ziel links von der Figur
							
							// Mirror of the probe above: x 100 with step 4 tests x 90, column 5.
							if (canMoveToPixel(entities[n][1] - entities[n][5] - 6, entities[n][2],1))
								entities[n][13] = 4;
							else if (canMoveToPixel(entities[n][1], entities[n][2] - entities[n][5] - 6, 2))
								entities[n][13] = 1;
							else move = 6;
						}

						// Sichtlinie in Bloecken von der Figur zum Ziel pruefen
						if (side == 1) {
							// rows is how many tile rows the player is above, cols how many
							// columns to the right.
							int rows = entityRow - targetRow, // Deltas
								cols = targetCol - entityCol;

							// The loop runs rows + 1 times so the target's own block is tested too.
							// With entityRow = 10, targetRow = 7 and cols = 3 it visits (entityCol,
							// 10), (entityCol+1, 9), (entityCol+2, 8) and (entityCol+3, 7). In mode
							// 5 mapLayer2 blocks in place of collisionMap2, as in the other sectors
							// (the other maps are null there).
							for (int t = 0; t < rows+1; ++t) {
								int targetX = entityCol + t * cols / rows; // aktuelles Ziel
								int targetY = entityRow - t; // von P1 aus.

								// Any blocking cell sets 6 and the break below ends the walk. Free
								// cells reach continue.
								if (game.type_screen == 5 ? mapLayer2[targetY][targetX] != 0 : collisionMap2[targetY][targetX] != 0) move = 6;
								else if (collisionMap != null && collisionMap[targetY][targetX] != 0) move = 6;
								else if (blockMap != null && blockMap[targetY][targetX] != 0) move = 6;
								else if (bottomMap != null && bottomMap[targetY][targetX] != 0) move = 6;
								else continue;
								// Reached only after a block was found.
								break;
							}
							
							
						} else if (side == -1) {
							// cols is measured leftward here, and the column is subtracted.
							int rows = entityRow - targetRow, // Deltas
								cols = entityCol - targetCol;
								

							for (int t = 0; t < rows+1; ++t) {
								// Truncating division: with rows 4 and cols 2 the column offsets
								// are 0, 0, 1, 1, 2.
								int targetX = entityCol - t * cols / rows; // aktuelles Ziel
								int targetY = entityRow - t; // von P1 aus.
								

								if (game.type_screen == 5 ? mapLayer2[targetY][targetX] != 0 : collisionMap2[targetY][targetX] != 0) move = 6;
								else if (collisionMap != null && collisionMap[targetY][targetX] != 0) move = 6;
								else if (blockMap != null && blockMap[targetY][targetX] != 0) move = 6;
								else if (bottomMap != null && bottomMap[targetY][targetX] != 0) move = 6;
								else continue;
								break;
							}

						}						
						
				
				} if (angle > 2560 && angle < 3584) {
					// Ziel liegt unterhalb
					
					
					if (baseX + offsetX > entities[n][1] ) {
						// Target down and to the right: step right first, else down.
						side = 1; // Ziel rechts von der Figur
						// The horizontal probe is the same as for a target above; only the
						// fallback changes to down.
						if (canMoveToPixel(entities[n][1] +  entities[n][5] + 6, entities[n][2],1))
								entities[n][13] = 3;
						else if (
								canMoveToPixel(entities[n][1], entities[n][2] + entities[n][5]  + 6, 2)								
								) entities[n][13] = 2;
						else move = 6;
						
					} else {
						side = -1; // Ziel links von der Figur
						
						if (canMoveToPixel(entities[n][1] - entities[n][5] - 6, entities[n][2],1))
								entities[n][13] = 4;
						else if (
								canMoveToPixel(entities[n][1], entities[n][2] + entities[n][5]  + 6, 2))								
						 entities[n][13] = 2;	
						 else move = 6;					
					}

					if (side == 1) {
						// rows counts downward here, since the player is below.
						int rows = targetRow - entityRow, // Deltas
							cols = targetCol - entityCol;
						for (int t = 0; t < rows+1; ++t) {
							// Column advances by cols * t / rows. From tile (4, 2) to (7, 8), t =
							// 2 visits column 5, row 4.
							int targetX = entityCol + t * cols / rows; // aktuelles Ziel
							int targetY = entityRow + t; // von P1 aus.
							// In mode 5 only mapLayer2 counts as an obstacle. Otherwise any non-zero
							// cell in collisionMap2, or in one of the other maps that is not null, blocks
							// the line.
							boolean blocked = game.type_screen == 5 ? mapLayer2[targetY][targetX] != 0
									: collisionMap2[targetY][targetX] != 0
									|| collisionMap != null && collisionMap[targetY][targetX] != 0
									|| blockMap != null && blockMap[targetY][targetX] != 0
									|| bottomMap != null && bottomMap[targetY][targetX] != 0;
							if (blocked) {
								move = 6; break;
							}
						}
					} else if (side == -1) {
						// Down and to the left: columns are subtracted.
						int rows = targetRow - entityRow, // Deltas
							cols = entityCol - targetCol;
						for (int t = 0; t < rows+1; ++t) {
							int targetX = entityCol - t * cols / rows; // aktuelles Ziel
							int targetY = entityRow + t; // von P1 aus.
							boolean blocked = game.type_screen == 5 ? mapLayer2[targetY][targetX] != 0
									: collisionMap2[targetY][targetX] != 0
									|| collisionMap != null && collisionMap[targetY][targetX] != 0
									|| blockMap != null && blockMap[targetY][targetX] != 0
									|| bottomMap != null && bottomMap[targetY][targetX] != 0;
							if (blocked) {
								move = 6; break;
							}
						}

					}										
				} if (angle > 3584 || angle < 512) {
					// Ziel liegt rechts
										
					if (baseY + offsetY < entities[n][2]) {
						// Target to the right and above: step up first if free, else right.
						side = 1; // Ziel oberhalb der Figur
						// The vertical probe goes up 6 px beyond one step.
						if (canMoveToPixel(entities[n][1], entities[n][2] -  entities[n][5] - 6 ,1))
								entities[n][13] = 1;
						else if (
								canMoveToPixel(entities[n][1] + entities[n][5]  + 6, entities[n][2], 2)								
								) entities[n][13] = 3;
						else move = 6;
						
					} else {
						// Target to the right and below, or level: step down first, else right.
						side = -1; // Ziel unterhalb der Figur
						
						// Down probe first, then the right probe.
						if (canMoveToPixel(entities[n][1], entities[n][2] + entities[n][5] + 6, 1))
								entities[n][13] = 2;
						else if (
								canMoveToPixel(entities[n][1] +  entities[n][5] + 6 , entities[n][2], 2))								
						 entities[n][13] = 3;	
						 else move = 6;					
					}

					if (side == 1) {
						int rows = entityRow - targetRow, // Deltas
							cols = targetCol - entityCol;
						// For a target mostly to the side, the loop steps one block column at a
						// time and interpolates the row. A zero cols throws here and ends the checks
						// through the catch.
						for (int t = 0; t < cols+1; ++t) {
							int targetX = entityCol + t; // aktuelles Ziel
							int targetY = entityRow - rows * t / cols; // von P1 aus.
							boolean blocked = game.type_screen == 5 ? mapLayer2[targetY][targetX] != 0
									: collisionMap2[targetY][targetX] != 0
									|| collisionMap != null && collisionMap[targetY][targetX] != 0
									|| blockMap != null && blockMap[targetY][targetX] != 0
									|| bottomMap != null && bottomMap[targetY][targetX] != 0;
							if (blocked) {
								move = 6; break;
							}
						}
					} else if (side == -1) {
						// Below and to the right: rows are added as the walk moves right.
						int rows = targetRow - entityRow, // Deltas
							cols = targetCol - entityCol;
						for (int t = 0; t < cols+1; ++t) {
							int targetX = entityCol + t; // aktuelles Ziel
							// Row offset is rows * t / cols. From (4, 2) to (8, 4), t = 2 visits
							// column 6, row 3.
							int targetY = entityRow + rows * t / cols; // von P1 aus.
							boolean blocked = game.type_screen == 5 ? mapLayer2[targetY][targetX] != 0
									: collisionMap2[targetY][targetX] != 0
									|| collisionMap != null && collisionMap[targetY][targetX] != 0
									|| blockMap != null && blockMap[targetY][targetX] != 0
									|| bottomMap != null && bottomMap[targetY][targetX] != 0;
							if (blocked) {
								move = 6; break;
							}
						}

					}										
				} if (angle > 1536 && angle < 2560) {
					// Ziel liegt links
					
					if (baseY + offsetY < entities[n][2]) {
						// Target to the left and above: step up first, else left.
						side = 1; // Ziel oberhalb der Figur
						// Up probe, with the left probe as the fallback.
						if (canMoveToPixel(entities[n][1], entities[n][2] -  entities[n][5] - 6,1))
								entities[n][13] = 1;
						else if (
								canMoveToPixel(entities[n][1] - entities[n][5]  - 6, entities[n][2], 2)								
								) entities[n][13] = 4;
						else move = 6;
						
					} else {
						// Target to the left and below, or level: step down first, else left.
						side = -1; // Ziel unterhalb der Figur
						if (canMoveToPixel(entities[n][1], entities[n][2] + entities[n][5] + 6, 1))
								entities[n][13] = 2;
						else if (
								canMoveToPixel(entities[n][1] - entities[n][5]  - 6, entities[n][2], 2))								
						 entities[n][13] = 4;	
						 else move = 6;					
					}

					if (side == 1) {
						// Above and to the left: the walk moves left and up.
						int rows = entityRow - targetRow, // Deltas
							cols = entityCol - targetCol;
						for (int t = 0; t < cols+1; ++t) {
							int targetX = entityCol - t; // aktuelles Ziel
							int targetY = entityRow - rows * t / cols; // von P1 aus.
							boolean blocked = game.type_screen == 5 ? mapLayer2[targetY][targetX] != 0
									: collisionMap2[targetY][targetX] != 0
									|| collisionMap != null && collisionMap[targetY][targetX] != 0
									|| blockMap != null && blockMap[targetY][targetX] != 0
									|| bottomMap != null && bottomMap[targetY][targetX] != 0;
							if (blocked) {
								move = 6; break;
							}
						}
					} else if (side == -1) {
						// Below and to the left: the walk moves left and down.
						int rows = targetRow - entityRow, // Deltas
							cols = entityCol - targetCol;
						for (int t = 0; t < cols+1; ++t) {
							int targetX = entityCol - t; // aktuelles Ziel
							int targetY = entityRow + rows * t / cols; // von P1 aus.
							boolean blocked = game.type_screen == 5 ? mapLayer2[targetY][targetX] != 0
									: collisionMap2[targetY][targetX] != 0
									|| collisionMap != null && collisionMap[targetY][targetX] != 0
									|| blockMap != null && blockMap[targetY][targetX] != 0
									|| bottomMap != null && bottomMap[targetY][targetX] != 0;
							if (blocked) {
								move = 6; break;
							}
						}
					}															
				}
				
			}
			catch (Exception e) {
			}

		}

		// Ziel in gleicher Zeile oder Spalte: Richtung setzen oder Nahbereich melden
		if (move == 1) {
			// This is only reached while the way is clear. When the figure shares the target's
			// exact pixel row or column, it overrides the sector direction. Farther than 16
			// pixels, the figure steps towards the target. Closer, the method returns 4 (target
			// right), 5 (left), 3 (below) or 2 (above). Identical positions leave move at 1.
			if (this.baseY+offsetY == entities[n][2]) {
				// With the player at x 120 and the guard at 100, 120 - 16 = 104 is past 100, so
				// the guard keeps walking right. At x 110 it returns 4 and attacks.
				if (offsetX + baseX > entities[n][1] ) {
					// More than one tile away keeps the chase. Within 16 px the guard switches to
					// attacking.
					if (offsetX + baseX - 16 > entities[n][1]) {
						entities[n][13] = 3;
					} else {
						move = 4;
					}
				} else if (offsetX + baseX < entities[n][1] ) {
					// Mirror for a player to the left: x 80 against a guard at 100 walks left, x
					// 90 returns 5.
					if (offsetX + baseX + 16 < entities[n][1]) {
						entities[n][13] = 4;
					} else {
						move = 5;
					}				
				}
			} else if (offsetX + baseX == entities[n][1]) {
				// Same pixel column: more than 16 px below walks down, otherwise returns 3.
				if (this.baseY+offsetY > entities[n][2]) {
					if (this.baseY+offsetY - 16 > entities[n][2]) {
						entities[n][13]=2;
					} else {
						move = 3;
					}
				} else if (this.baseY+offsetY < entities[n][2]) {
					if (this.baseY+offsetY + 16 < entities[n][2]) {
						entities[n][13]=1;
					} else {
						move = 2;
					}			
				}
			}
		}
		

		// The direction in column 13 is left as the last branch above set it.
		return move;
	}


	/**
	 * Chooses the guard's next state toward an event point: 9 keep walking, 10 arrived, 6 out of
	 * reach or blocked, 0 when no point fits or gameState is 2. Each matching point overwrites
	 * action, so the last matching row in eventPoints decides the result.
	 */
	public int chooseAction(int id) {
		// A player not drawn stops point-seeking too, as in checkSight.
		if (gameState == 2) {

			// No action in this state
			return 0;
		}

		// Stays 0 when no event point has a type that suits this guard.
		int action = 0;

		int i = 0; // for loop counter
		int x = 0; // temporary variable
		int y = 0; // temporary variable

		// Same reach as chooseMove, one tile beyond the sight radius.
		int maxSnoopDistance = (entities[id][6] + 1) * 16;

		// Every point of a matching type is examined. There is no early exit, so direction writes
		// made for earlier points can remain.
		for (i = 0; i < eventPoints.length; i++) {

			// Only points that fit this entity's kind
			if (eventPoints[i][0] == 2 && entities[id][0] != 1	|| eventPoints[i][0] == 3 && entities[id][0] == 1)
			{
				// Check the distance
				if(((entities[id][1] - (eventPoints[i][1] * 16) - 8) * (entities[id][1] - (eventPoints[i][1] * 16) - 8)) + 
						((entities[id][2] - (eventPoints[i][2] * 16) - 8) * (entities[id][2] - (eventPoints[i][2] * 16) - 8)) > (maxSnoopDistance * maxSnoopDistance)) {

					// Point is out of reach
					action = 6;
				} else {
					// The angle is taken to a spot 16 px left of and 16 px above the point's
					// centre. For tile (3, 4) and a guard at (40, 100), the arguments are 100 - 72
					// + 16 = 44 and 56 - 16 - 40 = 0.
					int angle = AngleMath.angle(entities[id][2] - ((eventPoints[i][2] * 16) + 8) + 16, ((eventPoints[i][1] * 16) + 8) - 16 - entities[id][1]);

					// Exact multiples of 16 count to the tile before, as in chooseMove.
					int mapX = entities[id][1] / 16;
					if(entities[id][1] % 16 == 0 && mapX > 0) {
						mapX = mapX - 1;
					}
					int mapY = entities[id][2] / 16;
					if(entities[id][2] % 16 == 0 && mapY > 0) {
						mapY = mapY - 1;
					}

					// Head for the point
					action = 9;

					// Always true at this point. The alignment checks below run before the
					// obstacle checks.
					if (action == 9) {
						// Arrival needs an exact pixel match with the point's centre row or
						// column. A guard in the same row within 16 px takes state 10.
						if((eventPoints[i][2] * 16) + 8 == entities[id][2]) {
							// Same row
							if((eventPoints[i][1] * 16) + 8 > entities[id][1]) {
								if((eventPoints[i][1] * 16) + 8 - 16 > entities[id][1]) {
									// To the right
									entities[id][13] = 3;
								} else {
									// Already next to it
									action = 10;
									// The wait in state 10 counts from 0.
									entities[id][15] = 0;
									// The point is used up: no other guard can pick it,
									// drawObjects stops drawing it, and mode 11 can no longer
									// restore it.
									eventPoints[i][0] = 0;
								}
							} else if((eventPoints[i][1] * 16) + 8 < entities[id][1]) {
								if((eventPoints[i][1] * 16) + 8 + 16 < entities[id][1]) {
									// To the left
									entities[id][13] = 4;
								} else {
									// Already next to it
									action = 10;
									entities[id][15] = 0;
									eventPoints[i][0] = 0;
								}
							}
						} else
						if((eventPoints[i][1] * 16) + 8 == entities[id][1]) {
							// Same column
							if((eventPoints[i][2] * 16) + 8 > entities[id][2]) {
								// Same column: more than 16 px above the point keeps walking down,
								// otherwise the guard arrives.
								if((eventPoints[i][2] * 16) + 8 - 16 > entities[id][2]) {
									// To the bottom
									entities[id][13] = 2;
								} else {
									// Already next to it
									action = 10;
									entities[id][15] = 0;
									eventPoints[i][0] = 0;
								}
							} else if((eventPoints[i][2] * 16) + 8 < entities[id][2]) {
								if((eventPoints[i][2] * 16) + 8 + 16 < entities[id][2]) {
									// To the top
									entities[id][13] = 1;
								} else {
									// Already next to it
									action = 10;
									entities[id][15] = 0;
									eventPoints[i][0] = 0;
								}
							}
						}
					}

					// Now to go around obstacles! Any exception in the obstacle checks, such as a
					// zero rows or cols in a division once the entity stands in the point's tile
					// row or column, lands in the empty catch below. action and entities[id][13]
					// then keep whatever was set before it.
					try {
						// Obstacle checks run only while still heading for the point.
						if (action == 9) {

							// Target roughly above
							if(angle > 512 && angle < 1536) {
								// dir stays 0 for a point exactly in the guard's pixel column, and
								// then no line walk happens.
								int dir = 0; // -1 = left, 0 = none, 1 = right

								// Figure out if we should move left or right
								if(eventPoints[i][1] * 16 + 8 > entities[id][1]) {
									// Look towards the right
									dir = 1;

									// Probe right first, then up, as chooseMove does for a player
									// up and to the right.
									if(canMoveToPixel(entities[id][1] + entities[id][5] + 6, entities[id][2], 1))
									{
										// Fine
										entities[id][13] = 3;
									} else
									if(canMoveToPixel(entities[id][1], entities[id][2] - entities[id][5] - 6, 2))
									{
										// Fine
										entities[id][13] = 1;
									} else
									{
										// Bad
										action = 6;
									}
								} else if(eventPoints[i][1] * 16 + 8 < entities[id][1]) {
									// Look towards the left
									dir = -1;

									// Probe left first, then up.
									if(canMoveToPixel(entities[id][1] - entities[id][5] - 6, entities[id][2], 1))
									{
										// Fine
										entities[id][13] = 4;
									} else
									if(canMoveToPixel(entities[id][1], entities[id][2] - entities[id][5] - 6, 2))
									{
										// Fine
										entities[id][13] = 1;
									} else
									{
										// Bad
										action = 6;
									}
								}

								// The sight line steps one row at a time, and the column is found by
								// integer division. With rows = 4 and cols = 2, the offsets are 0, 0,
								// 1, 1, 2, and both ends are included.
								if(dir == 1) {
									// Bottom left to top right
									int rows = mapY - eventPoints[i][2];
									// From the guard's tile to the point's tile, one row per step,
									// both ends included.
									int cols = eventPoints[i][1] - mapX;
									for(int step = 0; step < rows + 1; step++)
									{
										x = mapX + (cols * step / rows);
										y = mapY - step;
										if((game.type_screen == 5 ? mapLayer2[y][x] == 0 : (collisionMap2[y][x] == 0 && (collisionMap == null || collisionMap[y][x] == 0) && (blockMap == null || blockMap[y][x] == 0) && (bottomMap == null || bottomMap[y][x] == 0))))
											continue;
										action = 6;
										break;
									}
								} else

								if(dir == -1) {
									// Bottom right to top left
									int rows = mapY - eventPoints[i][2];
									int cols = mapX - eventPoints[i][1];
									for(int step = 0; step < rows + 1; step++)
									{
										x = mapX - (cols * step / rows);
										y = mapY - step;
										if((game.type_screen == 5 ? mapLayer2[y][x] == 0 : (collisionMap2[y][x] == 0 && (collisionMap == null || collisionMap[y][x] == 0) && (blockMap == null || blockMap[y][x] == 0) && (bottomMap == null || bottomMap[y][x] == 0))))
											continue;
										action = 6;
										break;
									}
								}
							}

							// Target roughly below
							if(angle > 2560 && angle < 3584) {
								// Point below: the same probes, with down as the fallback.
								int dir = 0; // -1 = left, 0 = none, 1 = right

								// Figure out if we should move left or right
								if(eventPoints[i][1] * 16 + 8 > entities[id][1]) {
									// Look towards the right
									dir = 1;

									// Right probe, then the down probe.
									if(canMoveToPixel(entities[id][1] + entities[id][5] + 6, entities[id][2], 1))
									{
										// Fine
										entities[id][13] = 3;
									} else
									if(canMoveToPixel(entities[id][1], entities[id][2] + entities[id][5] + 6, 2))
									{
										// Fine
										entities[id][13] = 2;
									} else
									{
										// Bad
										action = 6;
									}
								} else if(eventPoints[i][1] * 16 + 8 < entities[id][1]) {
									// Look towards the left
									dir = -1;

									if(canMoveToPixel(entities[id][1] - entities[id][5] - 6, entities[id][2], 1))
									{
										// Fine
										entities[id][13] = 4;
									} else
									if(canMoveToPixel(entities[id][1], entities[id][2] + entities[id][5] + 6, 2))
									{
										// Fine
										entities[id][13] = 2;
									} else
									{
										// Bad
										action = 6;
									}
								}

								// One row per step downward, the column interpolated.
								if(dir == 1) {
									// Top left to bottom right
									int rows = eventPoints[i][2] - mapY;
									int cols = eventPoints[i][1] - mapX;
									for(int step = 0; step < rows + 1; step++)
									{
										x = mapX + (cols * step / rows);
										y = mapY + step;
										if((game.type_screen == 5 ? mapLayer2[y][x] == 0 : (collisionMap2[y][x] == 0 && (collisionMap == null || collisionMap[y][x] == 0) && (blockMap == null || blockMap[y][x] == 0) && (bottomMap == null || bottomMap[y][x] == 0))))
											continue;
										action = 6;
										break;
									}
								} else

								if(dir == -1) {
									// Top right to bottom left
									int rows = eventPoints[i][2] - mapY;
									int cols = mapX - eventPoints[i][1];
									for(int step = 0; step < rows + 1; step++)
									{
										x = mapX - (cols * step / rows);
										y = mapY + step;
										if((game.type_screen == 5 ? mapLayer2[y][x] == 0 : (collisionMap2[y][x] == 0 && (collisionMap == null || collisionMap[y][x] == 0) && (blockMap == null || blockMap[y][x] == 0) && (bottomMap == null || bottomMap[y][x] == 0))))
											continue;
										action = 6;
										break;
									}
								}
							}

							// Target roughly to the right
							if(angle > 3584 || angle < 512) {
								// Point to the right: up or down is tried first, with right as the
								// fallback.
								int dir = 0; // -1 = down, 0 = none, 1 = up

								// Figure out if we should move up or down
								if(eventPoints[i][2] * 16 + 8 < entities[id][2]) {
									// Look upwards
									dir = 1;

									// Up probe, then right.
									if(canMoveToPixel(entities[id][1], entities[id][2] - entities[id][5] - 6, 1))
									{
										// Fine
										entities[id][13] = 1;
									} else
									if(canMoveToPixel(entities[id][1] + entities[id][5] + 6, entities[id][2], 2))
									{
										// Fine
										entities[id][13] = 3;
									} else
									{
										// Bad
										action = 6;
									}
								} else if(eventPoints[i][2] * 16 + 8 > entities[id][2]) {
									// Look downwards
									dir = -1;

									if(canMoveToPixel(entities[id][1], entities[id][2] + entities[id][5] + 6, 1))
									{
										// Fine
										entities[id][13] = 2;
									} else
									if(canMoveToPixel(entities[id][1] + entities[id][5] + 6, entities[id][2], 2))
									{
										// Fine
										entities[id][13] = 3;
									} else
									{
										// Bad
										action = 6;
									}
								}

								// One column per step to the right, the row interpolated.
								if(dir == 1) {
									// Bottom left to top right
									int rows = mapY - eventPoints[i][2];
									int cols = eventPoints[i][1] - mapX;
									// A point in the guard's own tile column gives cols 0, and the
									// division throws into the empty catch.
									for(int step = 0; step < cols + 1; step++)
									{
										x = mapX + step;
										y = mapY - (rows * step / cols);
										if((game.type_screen == 5 ? mapLayer2[y][x] == 0 : (collisionMap2[y][x] == 0 && (collisionMap == null || collisionMap[y][x] == 0) && (blockMap == null || blockMap[y][x] == 0) && (bottomMap == null || bottomMap[y][x] == 0))))
											continue;
										action = 6;
										break;
									}
								} else

								if(dir == -1) {
									// Top left to bottom right
									int rows = eventPoints[i][2] - mapY;
									int cols = eventPoints[i][1] - mapX;
									for(int step = 0; step < cols + 1; step++)
									{
										x = mapX + step;
										y = mapY + (rows * step / cols);
										if((game.type_screen == 5 ? mapLayer2[y][x] == 0 : (collisionMap2[y][x] == 0 && (collisionMap == null || collisionMap[y][x] == 0) && (blockMap == null || blockMap[y][x] == 0) && (bottomMap == null || bottomMap[y][x] == 0))))
											continue;
										action = 6;
										break;
									}
								}
							}

							// Target roughly to the left
							if(angle > 1536 && angle < 2560) {
								// Point to the left: up or down first, then left.
								int dir = 0; // -1 = down, 0 = none, 1 = up

								// Figure out if we should move up or down
								if(eventPoints[i][2] * 16 + 8 < entities[id][2]) {
									// Look upwards
									dir = 1;

									if(canMoveToPixel(entities[id][1], entities[id][2] - entities[id][5] - 6, 1))
									{
										// Fine
										entities[id][13] = 1;
									} else
									if(canMoveToPixel(entities[id][1] - entities[id][5] - 6, entities[id][2], 2))
									{
										// Fine
										entities[id][13] = 4;
									} else
									{
										// Bad
										action = 6;
									}
								} else if(eventPoints[i][2] * 16 + 8 > entities[id][2]) {
									// Look downwards
									dir = -1;

									if(canMoveToPixel(entities[id][1], entities[id][2] + entities[id][5] + 6, 1))
									{
										// Fine
										entities[id][13] = 2;
									} else
									if(canMoveToPixel(entities[id][1] - entities[id][5] - 6, entities[id][2], 2))
									{
										// Fine
										entities[id][13] = 4;
									} else
									{
										// Bad
										action = 6;
									}
								}

								// One column per step to the left, the row interpolated.
								if(dir == 1) {
									// Bottom right to top left
									int rows = mapY - eventPoints[i][2];
									int cols = mapX - eventPoints[i][1];
									for(int step = 0; step < cols + 1; step++)
									{
										x = mapX - step;
										y = mapY - (rows * step / cols);
										if((game.type_screen == 5 ? mapLayer2[y][x] == 0 : (collisionMap2[y][x] == 0 && (collisionMap == null || collisionMap[y][x] == 0) && (blockMap == null || blockMap[y][x] == 0) && (bottomMap == null || bottomMap[y][x] == 0))))
											continue;
										action = 6;
										break;
									}
								} else

								if(dir == -1) {
									// Top right to bottom left
									int rows = eventPoints[i][2] - mapY;
									int cols = mapX - eventPoints[i][1];
									for(int step = 0; step < cols + 1; step++)
									{
										x = mapX - step;
										y = mapY + (rows * step / cols);
										if((game.type_screen == 5 ? mapLayer2[y][x] == 0 : (collisionMap2[y][x] == 0 && (collisionMap == null || collisionMap[y][x] == 0) && (blockMap == null || blockMap[y][x] == 0) && (bottomMap == null || bottomMap[y][x] == 0))))
											continue;
										action = 6;
										break;
									}
								}
							}
						}
					}
					catch (Exception e) {
					}
				}
			}
		}

		// Result from the last matching point. 0 if none matched.
		return action;
	}

	public boolean stopped = false;
	public boolean loaded = false;
	public int frameCount = 0;
	public int[] lineOffsets = null;
	public Image imagePlayer = null;
	public int menuIndex = 0;
	public int menuOffset = 0;
	public Image imageBoss = null;
	public Image imageMonster = null;
	public boolean showDialog = false;
	public Image tempImage = null;
	public int effectFrame = 0; // 效果动画帧计数.
	public int effectTimer = 0; // 效果结束后的等待计数.
	public int itemSlot = 10; // 道具栏选择位置(10-19).
	public int useSlot = 20; // 使用栏选择位置(20-29).
	public int attackFrame = 0; // 攻击动画帧位置.
	public int moveTicks = 0; // 移动计数.
	public int frameBase = 0; // 动画帧基准偏移.
	public int colorLevel = 255;

	/**
	 * Applies keyMask to the player once per play pass: pause, revive or game over, walking,
	 * attacking and the item bars, depending on mode.
	 */
	public void updatePlayer() {
		// Input is ignored while a walking-mode effect is playing (gameState 1 or 2), while the exec
		// scene is showing, or while any effect is active. Mode 7 is the exception, because its
		// countdown must still advance.
		if ((gameState != 1 && gameState != 2 || mode != 4) && !animating && (effectType == 0 || mode == 7)) {
			// The pause soft key opens the menu and drops the press.
			if (keyMask == 16777216) { // 暂停.
				menuOpen = true;
				game.nKeyPressed = 0;
				keyMask = 0;
				return;
			}
			// Dead player. Any key revives with full 200 health while game.lives remains;
			// otherwise any key ends the game on screen 7.
			if (inventory[0] < 1) { // 玩家生命值小于1.
				// Only the game's lives count is checked and decremented. inventory[9] is a copy
				// that initInventory made.
				if (game.lives > 0) { // 剩余生命大于0,按键后复活.
					if (keyMask != 0) {
						inventory[0] = 200;
						inventory[1] = 200;
						animState = 6;
						game.lives--;
					}
				} else if (keyMask != 0) { // 游戏结束.
					// Same exit path as in render's failure case: wait screen, image release and
					// screen 7.
					exitCode = 2;
					game.loseState = 1;
					refresh();
					unloadImages();
					game.changeScreen(7);
					menuOpen = false;
				}
				return;
			}
			// Only the walking modes (4, 15), the mode 7 countdown and the two item bars react to
			// keys.
			switch (mode) {
			case 4: // 行走模式.
				// Counts walking passes. An attack more than 4 passes after the previous one
				// restarts its animation.
				moveTicks++;
				// Keys are compared for equality, so a mask with two bits (key 0 gives 17) moves
				// nothing.
				if (keyMask == 1) { // 上.
					facing = 0;
					animState = 0;
					frameBase = 3;
					// The tile checked lies 12 px ahead, one 8 px step plus 4. Vertical moves use
					// checkType 2.
					if (canMoveTo(locateTile(baseX + offsetX, baseY + offsetY - moveStep - 4), 2)) {
						// animFrames[0][3] is 3, so actionIndex alternates 5 and 4 while walking
						// up: 0 gives 5, then 5 gives 4, then 4 gives 5.
						if (actionIndex != frameBase && actionIndex != frameBase + 2) {
							actionIndex = animFrames[0][frameBase] + 2;
						} else {
							actionIndex = animFrames[0][frameBase] + 1;
						}
						// The map scrolls first. The scroll is kept only while it stays in bounds
						// and the player is above screen middle. Otherwise it is undone and the
						// sprite moves instead, stopping at offsetY 26. For example, baseY 0 with
						// offsetY 80 gives baseY -8, which is rejected, so offsetY becomes 72.
						baseY -= moveStep;
						if (baseY >= 0 && offsetY < 88) {
							break;
						}
						baseY += moveStep;
						if (offsetY > 26) {
							offsetY -= moveStep;
						}
					}
					break;
				}
				if (keyMask == 16) { // 下.
					facing = 1;
					animState = 0;
					frameBase = 0;
					// Down probes 12 px below the player.
					if (canMoveTo(locateTile(baseX + offsetX, baseY + offsetY + moveStep + 4), 2)) {
						if (actionIndex != frameBase && actionIndex != frameBase + 2) {
							actionIndex = animFrames[0][frameBase] + 2;
						} else {
							actionIndex = animFrames[0][frameBase] + 1;
						}
						// The camera scrolls while the player is below screen middle and the map's
						// bottom is not reached. With 30 rows the limit is 30 * 16 - 176 = 304.
						baseY += moveStep;
						// Otherwise the scroll is undone and the sprite moves down instead, while
						// offsetY is below 172.
						if (baseY <= mapLayer1.length * 16 - 176 && offsetY > 88) {
							break;
						}
						baseY -= moveStep;
						if (offsetY < 172) {
							offsetY += moveStep;
						}
					}
					break;
				}
				// Left and right keep actionIndex at 0 and animate through animState.
				if (keyMask == 256) { // 左.
					facing = 2;
					frameBase = 6;
					actionIndex = 0;
					// Horizontal moves use checkType 1, with the tile probed 12 px to the left.
					if (canMoveTo(locateTile(baseX + offsetX - moveStep - 4, baseY + offsetY), 1)) {
						// Side walking alternates animState 7 and 8 for left, and 2 and 3 for
						// right.
						if (animState == 7) {
							animState = 8;
						} else {
							animState = 7;
						}
						// Scrolls left while in bounds and the player is left of or at screen
						// middle. Otherwise the scroll is undone and the sprite moves while
						// offsetX is above 15.
						baseX -= moveStep;
						if (baseX >= 0 && offsetX <= 88) {
							break;
						}
						baseX += moveStep;
						if (offsetX > 15) {
							offsetX -= moveStep;
						}
					}
					break;
				}
				// Right mirrors left, alternating animState 2 and 3.
				if (keyMask == 4096) { // 右.
					facing = 3;
					frameBase = 1;
					actionIndex = 0;
					if (canMoveTo(locateTile(baseX + offsetX + moveStep + 4, baseY + offsetY), 1)) {
						if (animState == 2) {
							animState = 3;
						} else {
							animState = 2;
						}
						baseX += moveStep;
						// The right scroll limit comes from row 1's length. With 40 columns it is
						// 40 * 16 - 176 = 464.
						if (baseX <= mapLayer1[1].length * 16 - 176 && offsetX > 88) {
							break;
						}
						baseX -= moveStep;
						if (offsetX < 161) {
							offsetX += moveStep;
						}
					}
					break;
				}
				// Attack. The tile in front, clamped to the map, is passed to hitMonsterAt on
				// every fire pass.
				if (keyMask == 65536) { // 攻击.作用于面前的格子.
					// Standing tile first; the facing cases then move one coordinate by a tile.
					int[] pos = locateTile(baseX + offsetX, baseY + offsetY);
					switch (facing) {
					case 0:
						frameBase = 4;
						// A pause of more than 4 passes since the last move or attack restarts the
						// attack sequence at its first frame.
						if (moveTicks > 4) {
							attackFrame = 0;
							moveTicks = 0;
						} else {
							moveTicks = 0;
						}
						animState = 5;
						// Attack sequence {0, 1, 0, 2, 3} plus frameBase 4 shows cells 4, 5, 4, 6,
						// 7 when facing up.
						actionIndex = animFrames[animState][attackFrame] + frameBase;
						if (attackFrame < animFrames[animState].length - 1) {
							attackFrame++;
						} else {
							attackFrame = 0;
						}
						// The tile above is used only if it exists, so at row 0 the player's own
						// tile is hit.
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
						animState = 5;
						actionIndex = animFrames[animState][attackFrame] + frameBase;
						if (attackFrame < animFrames[animState].length - 1) {
							attackFrame++;
						} else {
							attackFrame = 0;
						}
						// Rows are bounded by mapLayer1.length, columns by the first row's length.
						if (pos[2] + 1 < mapLayer1.length) {
							pos[2]++;
						}
						break;
					case 2:
						actionIndex = 0;
						frameBase = 18;
						if (moveTicks > 4) {
							attackFrame = 0;
							moveTicks = 0;
						} else {
							moveTicks = 0;
						}
						// Left and right attacks animate through animState; up and down attacks
						// animate through actionIndex.
						animState = animFrames[5][attackFrame] + frameBase;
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
						actionIndex = 0;
						frameBase = 11;
						if (moveTicks > 4) {
							attackFrame = 0;
							moveTicks = 0;
						} else {
							moveTicks = 0;
						}
						animState = animFrames[5][attackFrame] + frameBase;
						if (attackFrame < animFrames[5].length - 1) {
							attackFrame++;
						} else {
							attackFrame = 0;
						}
						if (pos[0] + 1 < mapLayer1[0].length) {
							pos[0]++;
						}
						break;
					default:
						break;
					}
					// Always called for a fire press, even when the facing was not 0 to 3.
					hitMonsterAt(pos);
				}
				break;
			// Mode 7 waits once gameState reaches 2, which drawPlayer sets at the end of effect 4.
			case 7: // 效果结束后等待一段时间再回到行走模式.
				// 10 passes of waiting, then walking resumes with every effect flag cleared.
				if (gameState == 2) {
					if (effectTimer < 10) {
						effectTimer++;
						break;
					}
					gameState = 0;
					effectTimer = 0;
					effectType = 0;
					mode = 4;
				}
				break;
			// Item bar: left and right wrap within slots 10 to 19, so left from 10 goes to 19.
			case 10: // 选择道具.
				if (keyMask == 256) {
					if (itemSlot > 10) {
						itemSlot--;
					} else {
						itemSlot = 19;
					}
				} else if (keyMask == 4096) {
					if (itemSlot < 19) {
						itemSlot++;
					} else {
						itemSlot = 10;
					}
				} else if (keyMask == 65536) {
					// Item 4 or 5 starts its effect in mode 7. Any other value, including an empty
					// slot, returns to walking.
					switch (inventory[itemSlot]) {
					case 4:
						mode = 7;
						effectType = 4;
						gameState = 1;
						break;
					case 5:
						mode = 7;
						effectType = 5;
						gameState = 1;
						break;
					default:
						mode = 4;
						effectType = 0;
						gameState = 0;
						break;
					}
					// The slot is cleared even when it held nothing usable.
					inventory[itemSlot] = 0;
				}
				// One step per press, since the mask is cleared after each pass.
				keyMask = 0;
				break;
			// Use bar: slots 20 to 29, wrapping like the item bar.
			case 11: // 选择物品.
				if (keyMask == 256) {
					if (useSlot > 20) {
						useSlot--;
					} else {
						useSlot = 29;
					}
				} else if (keyMask == 4096) {
					if (useSlot < 29) {
						useSlot++;
					} else {
						useSlot = 20;
					}
				} else if (keyMask == 65536) {
					// Uses the selected use-bar item.
					switch (inventory[useSlot]) {
					case 1: // 恢复生命.
						mode = 4;
						// Heals 100, capped at the maximum: 150 of 200 becomes 200, not 250.
						inventory[0] += 100;
						if (inventory[0] > inventory[1]) {
							inventory[0] = inventory[1];
						}
						break;
					case 2: // 将物品放在人物所在位置上方.
						// Slots 30-39 hold the eventPoints index of the item in slots 20-29. The item
						// is placed one tile row above the player.
						eventPoints[inventory[useSlot + 10]][0] = inventory[useSlot];
						eventPoints[inventory[useSlot + 10]][1] = (baseX + offsetX) / 16;
						eventPoints[inventory[useSlot + 10]][2] = (baseY + offsetY) / 16 - 1;
						mode = 4;
						break;
					case 3:
						eventPoints[inventory[useSlot + 10]][0] = inventory[useSlot];
						eventPoints[inventory[useSlot + 10]][1] = (baseX + offsetX) / 16;
						eventPoints[inventory[useSlot + 10]][2] = (baseY + offsetY) / 16 - 1;
						mode = 4;
						break;
					case 6:
						// Mode 6 is not 7, so updatePlayer ignores input until updateEffects clears
						// effectType.
						mode = 6;
						effectType = 6;
						gameState = 1;
						break;
					default:
						mode = 4;
						effectType = 0;
						gameState = 0;
						break;
					}
					inventory[useSlot] = 0;
				}
				keyMask = 0;
				break;
			// Alternate walk on screen 3. Moves need a blockTiles tile, the probe has no 4 px
			// margin, and there is no attack.
			case 15: // 另一种行走模式.
				moveTicks++;
				if (keyMask == 1) {
					facing = 0;
					animState = 0;
					frameBase = 3;
					// Probes exactly one 8 px step ahead.
					if (isOnBlockTile(locateTile(baseX + offsetX, baseY + offsetY - moveStep), 2)) {
						if (actionIndex != frameBase && actionIndex != frameBase + 2) {
							actionIndex = animFrames[0][frameBase] + 2;
						} else {
							actionIndex = animFrames[0][frameBase] + 1;
						}
						baseY -= moveStep;
						if (baseY >= 0 && offsetY < 88) {
							break;
						}
						baseY += moveStep;
						if (offsetY > 26) {
							offsetY -= moveStep;
						}
					}
					break;
				}
				if (keyMask == 16) {
					facing = 1;
					animState = 0;
					frameBase = 0;
					if (isOnBlockTile(locateTile(baseX + offsetX, baseY + offsetY + moveStep), 2)) {
						if (actionIndex != frameBase && actionIndex != frameBase + 2) {
							actionIndex = animFrames[0][frameBase] + 2;
						} else {
							actionIndex = animFrames[0][frameBase] + 1;
						}
						baseY += moveStep;
						if (baseY <= mapLayer1.length * 16 - 176 && offsetY > 88) {
							break;
						}
						baseY -= moveStep;
						if (offsetY < 172) {
							offsetY += moveStep;
						}
					}
					break;
				}
				if (keyMask == 256) {
					facing = 2;
					frameBase = 6;
					if (isOnBlockTile(locateTile(baseX + offsetX - moveStep, baseY + offsetY), 1)) {
						if (animState == 7) {
							animState = 8;
						} else {
							animState = 7;
						}
						actionIndex = 0;
						baseX -= moveStep;
						if (baseX >= 0 && offsetX <= 88) {
							break;
						}
						baseX += moveStep;
						if (offsetX > 15) {
							offsetX -= moveStep;
						}
					}
					break;
				}
				if (keyMask == 4096) {
					facing = 3;
					frameBase = 1;
					if (isOnBlockTile(locateTile(baseX + offsetX + moveStep, baseY + offsetY), 1)) {
						if (animState == 2) {
							animState = 3;
						} else {
							animState = 2;
						}
						actionIndex = 0;
						baseX += moveStep;
						if (baseX <= mapLayer1[1].length * 16 - 176 && offsetX > 88) {
							break;
						}
						baseX -= moveStep;
						if (offsetX < 161) {
							offsetX += moveStep;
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

	/**
	 * Draws one play frame: the score screen once scripts are done, the continue or failure page
	 * when dead, the map and entities normally, or the takedown scene while animating.
	 */
	public void render() {
		// Score screen after script 2. It sleeps 5 seconds, then loads script 3, whose end closes
		// the app.
		if (finished) { // 若全部任务完成.

			// 绘制游戏结束文字.
			game.playScrollText(graphics, game.currentThread, 1,
					("任务成功。暗杀" + game.assassinations)
							+ "人，击杀"
							+ game.kills
							+ "人。"
							+ "总评分数"
							+ (27000 - game.assassinations * 500 - game.kills * 1000)
							+ "任务结束，即将退出应用");
			int gradeX;
			// Score is 27000 - 500 per assassination - 1000 per kill. 3 assassinations and 2 kills
			// give 23500, the top grade.
			if ((27000 - game.assassinations * 500 - game.kills * 1000) >= 23500) { // 最高等级.
				gradeX = 0;
			} else if ((27000 - game.assassinations * 500 - game.kills * 1000) >= 20000) {
				gradeX = 80;
			} else if ((27000 - game.assassinations * 500 - game.kills * 1000) >= 15000) {
				gradeX = 160;
			} else { // 最低等级
				gradeX = 240;
			}
			// 绘制评价文字图片.
			graphics.setClip(40, 100, 80, 80);
			// The grade image is a strip of 80 px cells shown through an 80 by 80 clip at (40,
			// 100). gradeX 160 shows the third cell.
			graphics.drawImage(game.loadImage("/pingjia.png"), 40 - gradeX, 100,
					Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, 176, 208);

			// Shows the score before the 5 second pause.
			refresh();
			try {
				Thread.sleep(5000L);
			} catch (Exception localException3) {
			}
			finished = false;
			// The loop's script branch takes over from the next pass.
			scriptNumber = 3;
			dialogText = loadCarton(scriptNumber);
			subStage = 0;
			menuOpen = false;
			game.nKeyPressed = 0;
			keyMask = 0;
			return;
		}
		// Dead player: the HUD is drawn over the last frame, then the continue page or the failure
		// page.
		if (inventory[0] < 1) { // 玩家生命值小于1.
			drawHud();
			// The continue page stays until updatePlayer revives on a key press.
			if (game.lives > 0) { // 剩余生命大于0.
				game.drawContinueScreen(graphics, 0);
			} else { // 游戏结束.
				game.drawFailurePage(graphics, 0);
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
				menuOpen = false;
			}
			return;
		}
		// Called on every living frame.
		game.releaseContinueImages();

		// Nothing is drawn in modes 14 and 16.
		if (mode != 14 && mode != 16) {
			if (!animating) {
				// 背景图绘制.
				drawBackground(baseX, baseY);

				// 前景绘制.
				drawForeground(baseX, baseY);

				// 绘制地图上的道具.
				drawObjects();

				// Draws the entities and also advances their animation timers. Attack damage and
				// search turns in update depend on those timers, so they advance only on rendered
				// passes.
				updateSprites();
				// 绘制人物.
				drawScene();

				// Effects are drawn over the entities and under the HUD.
				if (effectType != 0) {
					updateEffects();
				}

				// 绘制状态栏.
				drawHud();
			} else {
				stepScene();
			}
		}
	}

	/**
	 * Draws every event point of type 1 to 9 at its tile corner, tile * 16 minus the camera.
	 */
	public void drawObjects() {
		for (int i = 0; i < eventPoints.length; i++) {
			// Only types 1-9 are drawn, from game.itemImgs at index type - 1. Type 0 means an empty
			// entry.
			if (eventPoints[i][0] != 0 && eventPoints[i][0] < 10) {
				// 绘制每个未拾取道具.
				graphics.drawImage(game.itemImgs[eventPoints[i][0] - 1],
						eventPoints[i][1] * 16 - baseX, eventPoints[i][2] * 16
								- baseY, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	/**
	 * Draws the running item effect and applies its damage on its last frame.
	 */
	public void updateEffects() {
		switch (effectType) {
		// Smoke draws nine puffs per living entity in an X pattern: the centre plus diagonals 16
		// and 32 px out.
		case 5: // 烟雾.
			for (int i = 0; i < entities.length; i++) {
				if (entities[i][3] > 0) { // 活动状态敌人.
					drawSmokeAt(entities[i][1] - 32, entities[i][2] - 32);
					drawSmokeAt(entities[i][1] - 32, entities[i][2] + 32);
					drawSmokeAt(entities[i][1] - 16, entities[i][2] - 16);
					drawSmokeAt(entities[i][1] - 16, entities[i][2] + 16);
					drawSmokeAt(entities[i][1], entities[i][2]);
					drawSmokeAt(entities[i][1] + 16, entities[i][2] + 16);
					drawSmokeAt(entities[i][1] + 16, entities[i][2] - 16);
					drawSmokeAt(entities[i][1] + 32, entities[i][2] + 32);
					drawSmokeAt(entities[i][1] + 32, entities[i][2] - 32);
				}
			}

			// Four frames are drawn (effectFrame 0 to 3). The fifth call deals the damage and ends
			// the effect.
			effectFrame++;
			if (effectFrame > 3) {
				for (int i = 0; i < entities.length; i++) {
					// 若当前敌人活动状态且在屏幕内.
					if (entities[i][3] > 0 && entities[i][1] > baseX
							&& entities[i][1] < baseX + 176
							&& entities[i][2] > baseY
							&& entities[i][2] < baseY + 208) {
						// 400 per smoke: a 1000 health boss falls on the third, and any entity
						// with 400 or less on the first.
						entities[i][3] -= 400;
						// 将该敌人从enemies中清除
						if (entities[i][3] < 1) {
							game.kills++;
							for (int j = 1; j < entities[i].length; j++) {
								entities[i][j] = 0;
							}
						}
						if (entities[i][0] == 5) { // 是boss.
							bossHealth = entities[i][3];
						}
					}
				}
				effectFrame = 0; // 重新开始.
				effectType = 0; // 效果类型归零
				gameState = 0;
			}
			break;
		// Fire is drawn for effectFrame 0 to 5. The sixth call deals damage along the facing line.
		case 6: // 火焰.
			drawFire(effectFrame);

			effectFrame++;
			if (effectFrame > 5) {
				// Damage is judged by tiles from the player's standing tile.
				int[] pos = locateTile(baseX + offsetX, baseY + offsetY); // 当前位置.
				// Reaches tiles 1 to 9 away, since both ends of the range are excluded.
				int fireRange = 10; // 火焰效果的范围.
				for (int i = 0; i < entities.length; i++) { // 每个怪物.
					if (entities[i][3] > 0) { // 活动状态敌人.
						switch (facing) { // 方向.
						case 0:
							// Facing up: entities in the player's tile column, 1 to 9 rows above.
							if (entities[i][2] / 16 < pos[2]
									&& entities[i][2] / 16 > pos[2] - fireRange
									&& entities[i][1] / 16 == pos[0]) {
								entities[i][3] -= 200;

								// 将该敌人从enemies中清除.
								if (entities[i][3] < 1) {
									game.kills++;
									for (int j = 1; j < entities[i].length; j++) {
										entities[i][j] = 0;
									}
								}
								if (entities[i][0] == 5) { // 是boss.
									bossHealth = entities[i][3];
								}
							}
							break;
						case 1:
							if (entities[i][2] / 16 > pos[2]
									&& entities[i][2] / 16 < pos[2] + fireRange
									&& entities[i][1] / 16 == pos[0]) {
								entities[i][3] -= 200;

								// 将该敌人从enemies中清除
								if (entities[i][3] < 1) {
									game.kills++;
									for (int j = 1; j < entities[i].length; j++) {
										entities[i][j] = 0;
									}
								}
								if (entities[i][0] == 5) { // 是boss.
									bossHealth = entities[i][3];
								}
							}
							break;
						case 2:
							// Facing left: entities in the player's tile row, 1 to 9 columns to
							// the left.
							if (entities[i][2] / 16 == pos[2]
									&& entities[i][1] / 16 > pos[0] - fireRange
									&& entities[i][1] / 16 < pos[0]) {
								entities[i][3] -= 200;

								// 将该敌人从enemies中清除
								if (entities[i][3] < 1) {
									game.kills++;
									for (int j = 1; j < entities[i].length; j++) {
										entities[i][j] = 0;
									}
								}
								if (entities[i][0] == 5) { // 是boss.
									bossHealth = entities[i][3];
								}
							}
							break;
						case 3:
							// Facing right: entities in the player's row, 1 to 9 columns to the
							// right.
							if (entities[i][2] / 16 == pos[2]
									&& entities[i][1] / 16 > pos[0]
									&& entities[i][1] / 16 < pos[0] + fireRange) {
								entities[i][3] -= 200;

								// 将该敌人从enemies中清除
								if (entities[i][3] < 1) {
									game.kills++;
									for (int j = 1; j < entities[i].length; j++) {
										entities[i][j] = 0;
									}
								}
								if (entities[i][0] == 5) {
									bossHealth = entities[i][3];
								}
							}
							break;
						default:
							break;
						}
					}
				}
				effectFrame = 0;
				effectType = 0; // 效果类型归零.
				gameState = 0;
			}
			break;
		default:
			break;
		}
	}

	// 按方向绘制第i帧的火焰.
	public void drawFire(int i) {
		// Offsets per facing, scaled by the frame number below.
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
		// Frames alternate between game.itemImgs[5] and [6] by parity. Each frame moves 32 pixels
		// farther along the facing direction, so frame 5 is drawn 160 pixels out.
		graphics.drawImage(game.itemImgs[6 + i % 2 - 1], offsetX + x * i - 8,
				offsetY + y * i - 8 - 15, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Draws one smoke cell with its centre-bottom near world point (x, y). The cell is 30 by 80,
	 * placed 15 px left and 76 px above the point.
	 */
	public void drawSmokeAt(int x, int y) {
		// World to screen conversion.
		int screenX = x - baseX;
		// Top of the 80 px cell. The clip is narrowed near the right and bottom screen edges: at
		// left 160 it is 16 px wide.
		int top = y - baseY - 76;
		int left = screenX - 15;

		// 裁剪出有效绘制区域
		graphics.setClip(left, top, 30 < 176 - left ? 30 : 176 - left,
				80 < 208 - top ? 80 : 208 - top);
		// The strip is shifted by 30 per frame. For example, effectFrame 2 shifts it 60, showing the
		// third frame.
		graphics.drawImage(smokeImage, left - 30 * (effectFrame % 6), top,
				Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 176, 208);
	}



		/**
		 * Horizontal scroll of the scene backdrop, 0 to 176 in 16 px steps. lowerX is the lower
		 * half image's x in phase 4.
		 */
		public int sceneScrollX = 0, lowerX = 0;
		/**
		 * Height of the visible band in phase 1. It grows 4 px per pass until it reaches
		 * backgroundHeight.
		 */
		public int revealHeight = 0;
	public int[][] dataTable = null;

	public Image extraImage = null;
	public Image frameImage = null;
	public Image charFaceImage = null;
	/**
	 * Scene sprite strips: per01Image holds two frames 23 px tall, per02Image three frames 35 px
	 * tall.
	 */
	public Image per01Image = null;
	public Image per02Image = null;

	/**
	 * Draws the bottom panel (face, alert bar, health bar, item bars or the scrolling message),
	 * then the debug minimap and the boss bar when they apply.
	 */
	public void drawHud() {
		int w = 176;
		int h = 32;
		// The panel fills the bottom 32 px of the 176 by 208 screen.
		int y = 208 - h;
		int x = 0;
		drawFrame(x, y, w, h);
		// The face image is loaded lazily: a call that finds it null loads it and draws it from
		// the next call on.
		if (faceImage != null) {
			graphics.drawImage(faceImage, 0, 178, Graphics.TOP | Graphics.LEFT);
		} else {
			faceImage = game.loadImage("/ui/ui_face.png");
		}

		// blinking frame around the face while the timer runs
		if (alertLevel > 0 && blink) {
			graphics.setColor(255, 0, 0);
			graphics.drawRect(1, 179, 26, 26);
			// The alert bar appears only while alertLevel is positive and only on blink frames.
			drawBar(30, 196, 66, 8);
			// Example: alertLevel 45 gives a 30 px fill.
			int i = alertLevel * 60 / 90;
			graphics.setColor(0, 0, 255);
			graphics.fillRect(33, 199, i, 2);
		}
		// Toggled on every call, so the flashing follows the HUD draw rate.
		blink = !blink;

		// The normal panel; otherwise the scrolling message takes its place.
		if (displayMode == 0) {
			// Health bar 86 px wide with an 80 px fill area.
			drawBar(30, 180, 86, 8);
			// inventory[1] must not be zero. Example: inventory[0] = 50 and inventory[1] = 100 give
			// a 40 px fill of the 80 px bar.
			int i = inventory[0] * 80 / inventory[1];
			graphics.setColor(255, 0, 0);
			graphics.fillRect(33, 183, i, 2);
			// The selection frame marks the item bar in mode 10 and the use bar in mode 11.
			if (mode == 10) {
				graphics.drawImage(frameImage, 118, 180, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(arrowLeftImage, 113, 189, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(arrowRightImage, 143, 189, Graphics.TOP | Graphics.LEFT);
			}
			// Use-bar frame, 26 px to the right of the item-bar frame.
			if (mode == 11) {
				graphics.drawImage(frameImage, 144, 180, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(arrowLeftImage, 139, 189, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(arrowRightImage, 169, 189, Graphics.TOP | Graphics.LEFT);
			}
			if (inventory[itemSlot] != 0) {
				// A slot value of 0 means empty; value n draws game.itemImgs[n - 1].
				graphics.drawImage(game.itemImgs[inventory[itemSlot] - 1], 123, 184, Graphics.TOP | Graphics.LEFT);
			}
			if (inventory[useSlot] != 0) {
				graphics.drawImage(game.itemImgs[inventory[useSlot] - 1], 148, 184, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			// scrolling message line
			graphics.setColor(0, 0, 0);
			// The message is clipped to the panel right of the face.
			graphics.setClip(28, 180, 146, 28);
			// Each scroll step moves the text 18 px left, e.g. dialogPos 2 starts it at x =
			// -8.
			graphics.drawString(message, 28 - dialogPos * 18, 181, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, 176, 208);
			// Slows the scroll: each message step costs 200 ms on top of the loop's pacing.
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}

		// Minimap of 3 px cells, 14 tiles across, with the player's tile fixed at (143, 29), which
		// is 122 + 7 * 3 and 8 + 7 * 3.
		if (debugMode) {
			graphics.setClip(122, 8, 42, 42);
			graphics.setColor(28, 6, 6);
			graphics.fillRect(122, 8, 42, 42);
			// tile position of the player: [0] column, [2] row
			int[] pos = locateTile(baseX + offsetX, baseY + offsetY);
			// The window covers the player's tile and up to 7 tiles on each side, clamped to the
			// map.
			int endCol = min(pos[0] + 7, collisionMap2[0].length);
			int endRow = min(pos[2] + 7, collisionMap2.length);
			int startCol = 0;
			int startRow = 0;
			int padCol = 0;
			int padRow = 0;
			// Near the left edge the window starts at column 0 and is shifted right by padCol. At
			// column 3, padCol is 4, so column 0 is drawn at x 134.
			if (pos[0] - 7 > 0) {
				startCol = pos[0] - 7;
			} else {
				padCol = 7 - pos[0];
			}
			if (pos[2] - 7 > 0) {
				startRow = pos[2] - 7;
			} else {
				padRow = 7 - pos[2];
			}

			// view cones of active entities
			graphics.setColor(255, 0, 0);
			int startAngle = 0;
			int arcAngle = 0;
			// A cone for every living entity, regardless of state.
			for (int n = 0; n < entities.length; n++) {
				if (entities[n][3] > 0) {
					// fillArc takes degrees counter-clockwise from 3 o'clock, so facing up (1)
					// spans 45 to 135 and facing right (3) spans 315 to 405.
					switch (entities[n][13]) {
						case 1:
							startAngle = 45;
							arcAngle = 90;
							break;
						case 2:
							startAngle = 225;
							arcAngle = 90;
							break;
						case 3:
							startAngle = 315;
							arcAngle = 90;
							break;
						case 4:
							startAngle = 135;
							arcAngle = 90;
							break;
						default:
							break;
					}
					// Circle of radius sight * 3 around the entity's minimap cell. An entity 2
					// tiles right with sight 4 gets x 143 + 6 - 12 = 137 and diameter 24.
					graphics.fillArc(143 - (pos[0] - entities[n][1] / 16) * 3 - entities[n][6] * 3,
							29 - (pos[2] - entities[n][2] / 16) * 3 - entities[n][6] * 3,
							entities[n][6] * 2 * 3, entities[n][6] * 2 * 3, startAngle, arcAngle);
				}
			}

			// Blocked tiles in any loaded layer are drawn in blue.
			for (int col = startCol; col < endCol; col++) {
				for (int row = startRow; row < endRow; row++) {
					// collisionMap2 must be set; the other layers are checked for null and may be
					// absent.
					if (collisionMap2[row][col] != 0 || collisionMap != null && collisionMap[row][col] != 0
							|| blockMap != null && blockMap[row][col] != 0
							|| bottomMap != null && bottomMap[row][col] != 0) {
						graphics.setColor(0, 11, 150);
						graphics.fillRect(122 + (col - startCol + padCol) * 3, 8 + (row - startRow + padRow) * 3, 3, 3);
					}
					graphics.setColor(0, 255, 0);
					// The player marker is redrawn for every cell.
					graphics.fillRect(143, 29, 3, 3);
				}
			}
			graphics.setClip(0, 0, 176, 208);
		}

		// The boss bar appears whenever row 0 holds the boss.
		if(entities[0][0] == 5) {
			drawBar(20, 20, 136, 8);
			// Scales 1000 health to 130 px: 500 gives 65.
			int i = entities[0][3] * 130 / 1000;
			graphics.setColor(255, 0, 0);
			graphics.fillRect(20 + 3, 20 + 3, i, 2);
		}
	}
	/**
	 * Panel with a 2 px dark border around a light fill.
	 */
	public void drawFrame(int x, int y, int w, int h) {
		graphics.setColor(69, 25, 99);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(225, 209, 175);
		graphics.fillRect(x + 2 , y+ 2 , w - 4 , h - 4 );
	}
	/**
	 * Bar from two end caps and middle pieces. The middle pieces are stepped every 59 px from x +
	 * 5, plus one placed to end 5 px before the right end.
	 */
	public void drawBar(int x, int y, int w, int h)
	{
		graphics.drawImage(barEnd, x + w - 10, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(barEnd, x, y, Graphics.TOP | Graphics.LEFT);
		// Middle pieces that fit before the last one. w 86 gives 76 / 59 = 1 piece at x + 5 plus
		// the last at x + 22; w 136 gives 2 pieces plus the last at x + 72.
		int end = (w - 10) / 59;
		for (int i = 0; i < end; i++) {
			graphics.drawImage(barMiddle, x + 5 + i * 59, y, Graphics.TOP | Graphics.LEFT);
		}
		// The last piece ends at x + w - 5, overlapping the others where they meet.
		graphics.drawImage(barMiddle, x + w - 5 - 59, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Sprite A of the scene: frame values start at 1, and the cell is 65 by 60 px from a strip of
	 * 4.
	 */
	public void drawSpriteA(int frame, int x, int y) {
		// Makes the frame value 0-based.
		frame--;
		// Drawn only when the top-left corner lies strictly inside the screen.
		if (x > 0 && x < 176 && y > 0 && y < 208) {
			int maxW = 65;
			int maxH = 60;
			int clipW = maxW < 176 - x ? maxW : 176 - x;
			int clipH = maxH < 208 - y ? maxH : 208 - y;
			graphics.setClip(x, y, clipW, clipH);
			// Frame 5 wraps to cell 0, since the strip holds four cells.
			graphics.drawImage(charImage, x - 65 * (frame % 4), y, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, 176, 208);
		}
	}
	/**
	 * Draws the whole face image. The frame argument is not used.
	 */
	public void drawSpriteD(int frame, int x, int y) {
		graphics.drawImage(charFaceImage, x, y, Graphics.TOP | Graphics.LEFT);
	}
	/**
	 * Sprite B: two cells 58 by 23 px stacked vertically. Nothing is drawn while per01Image is
	 * null.
	 */
	public void drawSpriteB(int frame, int x, int y) {
		frame--;
		if (x > 0 && x < 176 && y > 0 && y < 208) {
			int maxW = 58;
			int maxH = 23;
			int clipW = maxW < 176 - x ? maxW : 176 - x;
			int clipH = maxH < 208 - y ? maxH : 208 - y;
			graphics.setClip(x, y, clipW,clipH);
			if (per01Image != null) {
				// Frame 2 shifts the image 23 px up to show the second cell.
				graphics.drawImage(per01Image, x, y - 23 * (frame % 2), Graphics.TOP | Graphics.LEFT);
			}
			graphics.setClip( 0 , 0 , 176 , 208 );
		}
	}
	/**
	 * Sprite C: three cells 36 by 35 px stacked vertically.
	 */
	public void drawSpriteC(int frame, int x, int y) {
		frame--;
		if (x > 0 && x < 176 && y > 0 && y < 208) {
			int maxW = 36;
			int maxH = 35;
			int clipW = maxW < 176 - x ? maxW : 176 - x;
			int clipH = maxH < 208 - y ? maxH : 208 - y;
			graphics.setClip(x, y, clipW, clipH);
			if (per02Image != null) {
				// Frame 3 shifts the image 70 px up to show the third cell.
				graphics.drawImage(per02Image, x, y - 35 * (frame % 3), Graphics.TOP | Graphics.LEFT);
			}
			graphics.setClip(0, 0, 176, 208);
		}
	}
	public void drawSpriteE(int frame, int x, int y) {
		frame--;
		if (x > 0 && x < 176 && y > 0 && y < 208) {
			int maxW = 63;
			int maxH = 63;
			int clipW = maxW < 176 - x ? maxW : 176 - x;
			int clipH = maxH < 208 - y ? maxH : 208 - y;
			graphics.setClip(x, y, clipW, clipH);
			graphics.setClip( 0 , 0 , 176 , 208 );
		}
	}
	/**
	 * Height of the scene backdrop, read when loadBattleImages loads it.
	 */
	public int backgroundHeight = 0;

	/**
	 * Plays one pass of the takedown scene. render calls it while animating, and each call draws
	 * one step of the current phase.
	 */
	public void stepScene()
	{
		// Stops playback once per scene.
		if (running) {
			game.stopPlay();
			running = false;
		}
		switch (phase) {
			// Phase 0: one black frame, then phase 1.
			case 0:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 176, 208);
				try {
					Thread.sleep(50);
					phase = 1;
				} catch (Exception e) {
				}
				break;
			// Phase 1: the backdrop appears through a band centred vertically, 4 px taller each
			// pass.
			case 1:
				// The band is centred: height 40 starts at y 84.
				graphics.setClip(0, (208 - revealHeight) / 2, 176, revealHeight);
				// Two copies side by side, 176 px apart, so the scroll wraps without a gap.
				graphics.drawImage(background, sceneScrollX - 176, (208 - backgroundHeight) / 2, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(background, sceneScrollX, (208 - backgroundHeight) / 2, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, 176, 208);
				// Scrolls 16 px per pass and wraps after 176.
				if (sceneScrollX < 176) {
					sceneScrollX += 16;
				} else {
					sceneScrollX = 0;
				}

				// With an 80 px backdrop the band grows from 0 to 80 over 20 passes, and the 21st
				// pass moves on.
				if (revealHeight >= backgroundHeight) {
					phase = 2;
				} else {
					revealHeight += 4;
				}
				break;
			// Phase 2: 23 keyframes from sceneFrames over the scrolling backdrop, with a line that
			// flashes at frames 19 to 21.
			case 2:
				graphics.drawImage(background, sceneScrollX - 176, (208 - backgroundHeight) / 2, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(background, sceneScrollX, (208 - backgroundHeight) / 2, Graphics.TOP | Graphics.LEFT);
				// Frames 19 to 21 widen and brighten the horizontal line at y 94.
				if (frame == 19) {
					graphics.setColor(0, 232, 248);
					graphics.drawLine( 0 , 94 , 68 * 2 , 94 );
				} else if (frame == 20) {
					graphics.setColor(0, 232, 248);
					graphics.drawLine( 0 , 94 , 68 * 2 , 94 );
					graphics.setColor(72, 120, 240);
					graphics.drawLine( 0 , 93 , 68 * 2 , 93 );
					graphics.setColor(72, 120, 240);
					graphics.drawLine( 0 , 95 , 68 * 2 , 95 );
				} else if (frame == 21) {
					graphics.setColor(255, 255, 255);
					graphics.drawLine( 0 , 93 , 68 * 2 , 93 );
					graphics.drawLine( 0 , 94 , 68 * 2 , 94 );
					graphics.drawLine( 0 , 95 , 68 * 2 , 95 );
				}

				// The target's portrait at a fixed spot.
				graphics.drawImage(enemyImage, 121, 72, Graphics.TOP | Graphics.LEFT);
				// sceneFrames needs at least 23 frames, each with rows 0 and 2 to 5 of at least 3
				// values.
				if (sceneFrames[frame][0][0] != 0) {
					drawSpriteA(sceneFrames[frame][0][0], sceneFrames[frame][0][1], sceneFrames[frame][0][2]);
				}

				if (sceneFrames[frame][2][0] != 0) {
					drawSpriteD(sceneFrames[frame][2][0], sceneFrames[frame][2][1], sceneFrames[frame][2][2]);
				}

				if (sceneFrames[frame][3][0] != 0) {
					drawSpriteB(sceneFrames[frame][3][0], sceneFrames[frame][3][1], sceneFrames[frame][3][2]);
				}

				if (sceneFrames[frame][4][0] != 0) {
					drawSpriteC(sceneFrames[frame][4][0], sceneFrames[frame][4][1], sceneFrames[frame][4][2]);
				}

				if (sceneFrames[frame][5][0] != 0) {
					drawSpriteE(sceneFrames[frame][5][0], sceneFrames[frame][5][1], sceneFrames[frame][5][2]);
				}

				// The scroll continues during the keyframes.
				if (sceneScrollX < 176) {
					sceneScrollX += 16;
				} else {
					sceneScrollX = 0;
				}

				// After frame 22 the scene moves to the white flash, and frame returns to 0 for
				// the next scene.
				if (frame < 22) {
					++frame;
				} else {
					frame = 0;
					phase = 3;
				}

				try {
					Thread.sleep(25);
				} catch (Exception e) {
				}
				break;
			// Phase 3: one white frame, then the halves are placed for phase 4.
			case 3:
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, 176, 208);

				try {
					Thread.sleep(50);
					// All four coordinates start at 48.
					upperX = 48;
					upperY = 48;
					lowerX = 48;
					lowerY = 48;
					phase = 4;
				} catch (Exception e) {
				}
				break;
			// Phase 4: the two halves of the split image slide apart diagonally, 16 px per pass.
			case 4:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 176, 208);
				// Each half loads lazily if releaseImages cleared it.
				if (upperHalfImage != null) {
					graphics.drawImage(upperHalfImage, upperX, upperY, Graphics.TOP | Graphics.LEFT);
				} else {
					upperHalfImage = game.loadImage("/mie_up.png");
				}

				if (lowerHalfImage != null) {
					graphics.drawImage(lowerHalfImage, lowerX, lowerY, Graphics.TOP | Graphics.LEFT);
				} else {
					lowerHalfImage = game.loadImage("/mie_down.png");
				}

				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}

				// From 48 the halves move at 48, 32 and 16, and the pass that draws them at 0 ends
				// the scene: four draws in all.
				if (upperX > 0) {
					upperX -= 16;
					upperY += 16;
					lowerX += 16;
					lowerY -= 16;
				} else {
					// The scene counts one assassination, not a kill.
					++game.assassinations;
					animating = false;
					// Scene images are dropped and the level images reloaded, since
					// loadBattleImages unloaded them.
					releaseImages();
					loadImages();
					// Health 0 makes the target dead for every check that tests column 3.
					entities[targetIndex][3] = 0;

					// Unlike a kill in hitMonsterAt, the whole row is cleared, type in column 0
					// included.
					for (int i = 0; i < entities[targetIndex].length; ++i) {
						entities[targetIndex][i] = 0;
					}

					phase = 0;

					// Re-arming from sound makes the next scene stop music only when sound
					// is on.
					running = game.sound;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Smaller of two ints.
	 */
	public int min(int a, int b) {
		if (a < b) {
			return a;
		} else {
			return b;
		}
	}

    /**
     * Counts drawBackground calls.
     */
    public int drawCount = 0; // 绘制计数

    /**
     * For every living entity, picks a sheet and cell from its state and timer and draws it with
     * drawEnemy. It also advances the attack and search timers and does the search turns.
     */
    public void updateSprites() {
        // animFrame becomes drawEnemy's sheet argument and direction its cell argument.
        int animFrame = 0, direction = 0;

        // 动画帧循环
        if (gameState == 0) {
            // Walk phase advances only in normal play, so poses freeze during effects.
            if (walkPhase == 0)
                walkPhase = 1;
            else if (walkPhase == 1)
                walkPhase = 2;
            else if (walkPhase == 2)
                walkPhase = 3;
            else if (walkPhase == 3)
                walkPhase = 0;
        }

        // 逐个处理并绘制角色
        for (int i = 0; i < entities.length; i++) {
            // Dead entities are neither drawn nor timed.
            if (entities[i][3] <= 0) {
                continue;
            }

            // 处理各种状态
            if (entities[i][14] == 0 || entities[i][14] == 1 || entities[i][14] == 9 || entities[i][14] == 10) {
                // Patrol, chase, point walking and waiting use the walk poses.
                if (entities[i][14] == 10) {
                    // walkPhase is a field, so this also sets the pose of entities drawn after
                    // this one in the same pass.
                    walkPhase = 1;
                }

                // 处理不同方向
                if (entities[i][13] == 1) {
                    // Facing up: cells 3 + walkPhase, mapped so that phases 0 to 3 give 3, 4, 3,
                    // 5.
                    animFrame = 0;
                    direction = 3 + walkPhase;
                    if (direction == 5)
                        direction = 3;
                    else if (direction == 6)
                        direction = 5;
                    // Type 3 has fixed poses and does not animate.
                    if (entities[i][0] == 3) {
                        animFrame = 0;
                        direction = 1;
                    }
                } else if (entities[i][13] == 2) {
                    // Facing down: phases 0 to 3 give cells 0, 1, 0, 2 on sheet 0.
                    animFrame = 0;
                    direction = 0 + walkPhase;
                    if (direction == 2)
                        direction = 0;
                    else if (direction == 3)
                        direction = 2;
                    if (entities[i][0] == 3) {
                        animFrame = 0;
                        direction = 0;
                    }
                } else if (entities[i][13] == 3) {
                    // Facing right: phases 0 to 3 give sheets 1, 2, 1, 3 with cell 0.
                    animFrame = 1 + walkPhase;
                    if (animFrame == 3)
                        animFrame = 1;
                    else if (animFrame == 4)
                        animFrame = 3;
                    direction = 0;
                    if (entities[i][0] == 3) {
                        animFrame = 1;
                        direction = 0;
                    }
                } else if (entities[i][13] == 4) {
                    // Facing left: sheets 4, 5, 4, 6, which drawEnemy draws as mirrored copies of
                    // sheets 1 to 3.
                    animFrame = 4 + walkPhase;
                    if (animFrame == 6)
                        animFrame = 4;
                    else if (animFrame == 7)
                        animFrame = 6;
                    direction = 0;
                    if (entities[i][0] == 3) {
                        animFrame = 4;
                        direction = 0;
                    }
                }
            } else if (entities[i][14] == 2) {
                // Attack upward. The boss has three poses of 5 passes each, timer 0 to 14, then
                // the timer returns to 0.
                if (entities[i][0] == 5) {
                    // update deals the boss's damage when this timer stands at 10.
                    if (entities[i][15] < 5) {
                        animFrame = 0;
                        direction = 7;
                        entities[i][15]++;
                    } else if (entities[i][15] < 10) {
                        animFrame = 7;
                        direction = 1;
                        entities[i][15]++;
                    } else if (entities[i][15] < 15) {
                        animFrame = 0;
                        direction = 4;
                        entities[i][15]++;
                    } else {
                        entities[i][15] = 0;
                    }
                } else {
                    // Other guards have two poses, timer 0 to 9, and update deals their damage at
                    // timer 5.
                    if (entities[i][15] < 5) {
                        animFrame = 7;
                        direction = 1;
                        entities[i][15]++;
                        if (entities[i][0] == 3) {
                            animFrame = 7;
                            direction = 1;
                        }
                    } else if (entities[i][15] < 10) {
                        animFrame = 0;
                        direction = 4;
                        entities[i][15]++;
                        if (entities[i][0] == 3) {
                            animFrame = 0;
                            direction = 1;
                        }
                    } else {
                        entities[i][15] = 0;
                    }
                }
            } else if (entities[i][14] == 3) {
                // Attack downward, with the same timing as above.
                if (entities[i][0] == 5) {
                    if (entities[i][15] < 5) {
                        animFrame = 0;
                        direction = 6;
                        entities[i][15]++;
                    } else if (entities[i][15] < 10) {
                        animFrame = 7;
                        direction = 0;
                        entities[i][15]++;
                    } else if (entities[i][15] < 15) {
                        animFrame = 0;
                        direction = 1;
                        entities[i][15]++;
                    } else {
                        entities[i][15] = 0;
                    }
                } else {
                    if (entities[i][15] < 5) {
                        animFrame = 7;
                        direction = 0;
                        entities[i][15]++;
                        if (entities[i][0] == 3) {
                            animFrame = 7;
                            direction = 0;
                        }
                    } else if (entities[i][15] < 10) {
                        animFrame = 0;
                        direction = 1;
                        entities[i][15]++;
                        if (entities[i][0] == 3) {
                            animFrame = 0;
                            direction = 0;
                        }
                    } else {
                        entities[i][15] = 0;
                    }
                }
            } else if (entities[i][14] == 4) {
                // Attack to the right, with the same timing.
                if (entities[i][0] == 5) {
                    if (entities[i][15] < 5) {
                        animFrame = 10;
                        direction = 0;
                        entities[i][15]++;
                    } else if (entities[i][15] < 10) {
                        animFrame = 8;
                        direction = 0;
                        entities[i][15]++;
                    } else if (entities[i][15] < 15) {
                        animFrame = 1;
                        direction = 0;
                        entities[i][15]++;
                    } else {
                        entities[i][15] = 0;
                    }
                } else {
                    if (entities[i][15] < 5) {
                        animFrame = 8;
                        direction = 0;
                        entities[i][15]++;
                        if (entities[i][0] == 3) {
                            animFrame = 8;
                            direction = 0;
                        }
                    } else if (entities[i][15] < 10) {
                        animFrame = 1;
                        direction = 0;
                        entities[i][15]++;
                        if (entities[i][0] == 3) {
                            animFrame = 1;
                            direction = 0;
                        }
                    } else {
                        entities[i][15] = 0;
                    }
                }
            } else if (entities[i][14] == 5) {
                // Attack to the left, with the same timing.
                if (entities[i][0] == 5) {
                    if (entities[i][15] < 5) {
                        animFrame = 11;
                        direction = 0;
                        entities[i][15]++;
                    } else if (entities[i][15] < 10) {
                        animFrame = 9;
                        direction = 0;
                        entities[i][15]++;
                    } else if (entities[i][15] < 15) {
                        animFrame = 5;
                        direction = 0;
                        entities[i][15]++;
                    } else {
                        entities[i][15] = 0;
                    }
                } else {
                    if (entities[i][15] < 5) {
                        animFrame = 9;
                        direction = 0;
                        entities[i][15]++;
                        if (entities[i][0] == 3) {
                            animFrame = 9;
                            direction = 0;
                        }
                    } else if (entities[i][15] < 10) {
                        animFrame = 5;
                        direction = 0;
                        entities[i][15]++;
                        if (entities[i][0] == 3) {
                            animFrame = 5;
                            direction = 0;
                        }
                    } else {
                        entities[i][15] = 0;
                    }
                }
            } else if (entities[i][14] == 6) {
                // Search turns by timer. update moves the guard only at timer 41 to 45.
                switch (entities[i][15]) {
                    // At timer 0, 10, 20 and 30 the guard turns to the next code.
                    case 0:
                    case 10:
                    case 20:
                    case 30:
                        // Cycles 1 to 2 to 3 to 4 and back to 1 (4 + 1 = 5, and 5 % 4 = 1), since
                        // 0 is mapped to 4.
                        entities[i][13] = (entities[i][13] + 1) % 4;
                        if (entities[i][13] == 0) {
                            entities[i][13] = 4;
                        }
                        break;
                    // At 40 it reverses, so the walk at 41 to 45 goes back the way it faced.
                    case 40:
                        if (entities[i][13] == 1) {
                            entities[i][13] = 2;
                        } else if (entities[i][13] == 2) {
                            entities[i][13] = 1;
                        } else if (entities[i][13] == 3) {
                            entities[i][13] = 4;
                        } else if (entities[i][13] == 4) {
                            entities[i][13] = 3;
                        }
                        break;
                    case 46:
                    case 56:
                    case 66:
                    case 76:
                        entities[i][13] = (entities[i][13] + 1) % 4;
                        if (entities[i][13] == 0) {
                            entities[i][13] = 4;
                        }
                        break;
                    // At 90 the search ends in state 8. The timer is set to -1 so that the
                    // increment below leaves 0.
                    case 90:
                        // The increment follows right after, so the timer is 0 when update sees
                        // state 8.
                        entities[i][15] = -1;
                        entities[i][14] = 8;
                        break;
                    default:
                        break;
                }
                // Every pass of state 6 counts one, so the search lasts 90 rendered passes.
                entities[i][15]++;

                // Search poses use the walk cycle, with no type 3 override.
                if (entities[i][13] == 1) {
                    animFrame = 0;
                    direction = 3 + walkPhase;
                    if (direction == 5)
                        direction = 3;
                    else if (direction == 6)
                        direction = 5;
                } else if (entities[i][13] == 2) {
                    animFrame = 0;
                    direction = 0 + walkPhase;
                    if (direction == 2)
                        direction = 0;
                    else if (direction == 3)
                        direction = 2;
                } else if (entities[i][13] == 3) {
                    animFrame = 1 + walkPhase;
                    if (animFrame == 3)
                        animFrame = 1;
                    else if (animFrame == 4)
                        animFrame = 3;
                    direction = 0;
                } else if (entities[i][13] == 4) {
                    animFrame = 4 + walkPhase;
                    if (animFrame == 6)
                        animFrame = 4;
                    else if (animFrame == 7)
                        animFrame = 6;
                    direction = 0;
                }
            } else if (entities[i][14] == 7 || entities[i][14] == 8) {
            }

            // 绘制角色
            drawEnemy(graphics, direction, entities[i][1], entities[i][2], animFrame, entities[i][0], baseX, baseY);

            // 显示预警
            try {
                // The alert shows only for states 1..6. It is placed 34 pixels above the entity in
                // screen coordinates, with its top-left corner at that point. The screen x must lie strictly between 10 and 160, and the y must be
                // positive.
                if (entities[i][14] > 0 && entities[i][14] < 7) {
                    // Screen position, to be tested against the screen before drawing.
                    int alertOffsetX = entities[i][1] - baseX;
                    int alertOffsetY = entities[i][2] - 34 - baseY;
                    if (alertOffsetX > 10 && alertOffsetX < 160) {
                        if (alertOffsetY > 0 && alertImage != null) {
                            graphics.drawImage(alertImage, entities[i][1] - baseX, entities[i][2] - 34 - baseY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            } catch (Exception e) {
            }

            // 特效
            if (entities[i][14] == 6 && entities[i][15] > 91 && entities[i][15] < 96) {
                graphics.setClip(entities[i][1] - 15 - baseX, entities[i][2] - 30 - baseY, 30, 30);
                graphics.setClip(0, 0, 176, 208);
            }
        }
    }

    // 绘制背景（前三个地图层），row 为行索引，col 为列索引
    public void drawBackground(int offsetX, int offsetY) {
        // Draws the tiles of the first three layers seen from camera pixel (offsetX, offsetY). The
        // parameters hide the fields of the same name.
        drawCount++;

        // First visible tile column and row.
        int startX = offsetX / 16;
        int startY = offsetY / 16;
        // Sub-tile scroll. Camera x 40 gives column 2 and remainder 8, so column 2 is drawn at x
        // -8.
        int offsetXRemainder = offsetX % 16;
        int offsetYRemainder = offsetY % 16;

        // endRow bounds the rows and endCol the columns: up to 12 rows and 11 columns of 16
        // pixels, clamped to the map size.
        int endRow = min(startY + 12, mapLayer1.length);
        int endCol = min(startX + 11, mapLayer1[0].length);

        // 未对齐图块时补画右侧一列和底部一行
        if (offsetXRemainder != 0 || offsetYRemainder != 0) {
            // When not tile-aligned, an extra column (startX + 11) and row (startY + 12) are
            // drawn, clamped to the map, to fill the partly visible edge.
            int edgeCol = min(startX + 12, mapLayer1[0].length);
            // edgeRow is one past the extra row, since the loops below use edgeRow - 1.
            int edgeRow = min(startY + 13, mapLayer1.length);

            for (int row = startY; row < edgeRow; row++) {
                // Only the extra column is drawn in this loop, for every visible row.
                int col = edgeCol - 1;

                // Values start at 1: value v draws tile index mapLayer1Tiles[v - 1].
                if (mapLayer1[row][col] != 0) {
                    drawTile(graphics,
                        mapLayer1Tiles[mapLayer1[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }

                if (mapLayer2[row][col] != 0) {
                    drawTile(graphics,
                        mapLayer2Tiles[mapLayer2[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }

                if (collisionMap2[row][col] != 0) {
                    drawTile(graphics,
                        collisionMap2Tiles[collisionMap2[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }
            }
            for (int col = startX; col < edgeCol; col++) {
                // Then the extra row, for every column up to the extra one.
                int row = edgeRow - 1;

                if (mapLayer1[row][col] != 0) {
                    drawTile(graphics,
                        mapLayer1Tiles[mapLayer1[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }

                if (mapLayer2[row][col] != 0) {
                    drawTile(graphics,
                        mapLayer2Tiles[mapLayer2[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }

                if (collisionMap2[row][col] != 0) {
                    drawTile(graphics,
                        collisionMap2Tiles[collisionMap2[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }
            }
        }

        // 画第一图层
        for (int row = startY; row < endRow; row++) {
            // Main pass: layer 1 first, then mapLayer2 and collisionMap2 over it.
            for (int col = startX; col < endCol; col++) {
                if (mapLayer1[row][col] != 0) {
                    drawTile(graphics,
                        mapLayer1Tiles[mapLayer1[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }
            }
        }

        // 画第二图层
        for (int row = startY; row < endRow; row++) {
            for (int col = startX; col < endCol; col++) {
                if (mapLayer2[row][col] != 0) {
                    drawTile(graphics,
                        mapLayer2Tiles[mapLayer2[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }
            }
        }

        // 画第三图层
        for (int row = startY; row < endRow; row++) {
            for (int col = startX; col < endCol; col++) {
                if (collisionMap2[row][col] != 0) {
                    drawTile(graphics,
                        collisionMap2Tiles[collisionMap2[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }
            }
        }
    }

    // 绘制前景（后三个地图层），任一层未加载时不绘制
    public void drawForeground(int offsetX, int offsetY) {
        // All three foreground layers must be loaded. On screen 5 they are null, and nothing is
        // drawn.
        if (collisionMap == null)
            return;
        if (blockMap == null)
            return;
        if (bottomMap == null)
            return;

        // The same window and edge handling as drawBackground.
        int startX = offsetX / 16;
        int startY = offsetY / 16;
        int offsetXRemainder = offsetX % 16;
        int offsetYRemainder = offsetY % 16;

        int endRow = min(startY + 12, mapLayer1.length);
        int endCol = min(startX + 11, mapLayer1[0].length);

        // 未对齐图块时补画右侧一列和底部一行
        if (offsetXRemainder != 0 || offsetYRemainder != 0) {
            // The extra column and row when the view is not tile-aligned.
            int edgeCol = min(startX + 12, mapLayer1[0].length);
            int edgeRow = min(startY + 13, mapLayer1.length);

            for (int row = startY; row < edgeRow; row++) {
                int col = edgeCol - 1;

                if (collisionMap[row][col] != 0) {
                    drawTile(graphics,
                        collisionMapTiles[collisionMap[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }

                if (blockMap[row][col] != 0) {
                    drawTile(graphics,
                        blockMapTiles[blockMap[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }

                if (bottomMap[row][col] != 0) {
                    drawTile(graphics,
                        bottomMapTiles[bottomMap[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }
            }

            for (int col = startX; col < edgeCol; col++) {
                int row = edgeRow - 1;

                if (collisionMap[row][col] != 0) {
                    drawTile(graphics,
                        collisionMapTiles[collisionMap[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }

                if (blockMap[row][col] != 0) {
                    drawTile(graphics,
                        blockMapTiles[blockMap[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }

                if (bottomMap[row][col] != 0) {
                    drawTile(graphics,
                        bottomMapTiles[bottomMap[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }
            }
        }

        // 画第四图层
        for (int row = startY; row < endRow; row++) {
            for (int col = startX; col < endCol; col++) {
                if (collisionMap[row][col] != 0) {
                    drawTile(graphics,
                        collisionMapTiles[collisionMap[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }
            }
        }

        // 画第五图层
        for (int row = startY; row < endRow; row++) {
            for (int col = startX; col < endCol; col++) {
                if (blockMap[row][col] != 0) {
                    drawTile(graphics,
                        blockMapTiles[blockMap[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }
            }
        }

        // 画第六图层
        for (int row = startY; row < endRow; row++) {
            for (int col = startX; col < endCol; col++) {
                if (bottomMap[row][col] != 0) {
                    drawTile(graphics,
                        bottomMapTiles[bottomMap[row][col] - 1],
                        (col - startX) * 16 - offsetXRemainder,
                        (row - startY) * 16 - offsetYRemainder);
                }
            }
        }
    }

    /**
     * Player sheets. drawPlayer indexes them by its sheet argument, mirrored for some values.
     */
    public Image[] charFrames;              // 角色图像 (/char_img.dat)

    // ========== 动画帧索引常量 ==========
    public static final int ANIM_FRAME1 = 2;
    /**
     * Start values of the animFrame ranges in drawScene.
     */
    public static final int ANIM_FRAME2 = 7;
    public static final int ANIM_FRAME3 = 13;
    public static final int ANIM_FRAME4 = 18;

    /**
     * 绘制场景主方法
     */
    public void drawScene() {
        // Picks the player frame by mode. Walking and the item bars follow animState and
        // actionIndex, and item modes 5 to 7 follow facing.
        switch (mode) {
            case 4:
            case 10:
            case 11:
            case 15:
                // 根据动画状态绘制
                switch (animState) {
                    // Standing or walking up and down: drawn with actionIndex as the cell. Values
                    // above 5 are not drawn.
                    case 0:
                        // animState 0 passes sheet 0, a 30 by 32 cell strip.
                        if (actionIndex == 0) {
                            drawPlayer(graphics, actionIndex, offsetX,
                                    offsetY, animState);
                        } else if (actionIndex == 1 || actionIndex == 2) {
                            drawPlayer(graphics, actionIndex, offsetX,
                                    offsetY, animState);
                        } else if (actionIndex == 3) {
                            drawPlayer(graphics, actionIndex, offsetX,
                                    offsetY, animState);
                        } else if (actionIndex == 4 || actionIndex == 5) {
                            drawPlayer(graphics, actionIndex, offsetX,
                                    offsetY, animState);
                        }
                        break;

                    // Sheets 1 to 3 drawn directly. animFrame then steps through the range chosen
                    // by animDir.
                    case 1:
                    case 2:
                    case 3:
                        drawPlayer(graphics, actionIndex, offsetX, offsetY,
                                animState);
                        // 设置动画方向
                        if (animState == 1) {
                            animDir = 0;
                        } else {
                            animDir = 1;
                        }

                        // 重置动画帧
                        if (animFrame > 12) {
                            // From animState 1 animFrame cycles 2 to 6. From 2 or 3 it runs 7 to
                            // 12 and then repeats 10 to 12.
                            if (animDir == 0) {
                                animFrame = ANIM_FRAME1;
                            } else {
                                animFrame = ANIM_FRAME2;
                            }
                        }

                        // 推进动画帧
                        if (animDir == 0) {
                            if (animFrame < 6) {
                                animFrame++;
                            } else {
                                animFrame = ANIM_FRAME1;
                            }
                        } else if (animDir == 1) {
                            if (animFrame < 12 && animFrame > 6) {
                                animFrame++;
                            } else {
                                animFrame = 10;
                            }
                        }
                        break;

                    // Sheets 6 to 8 are drawn mirrored by drawPlayer, from charFrames 1 to 3.
                    case 6:
                    case 7:
                    case 8:
                        drawPlayer(graphics, actionIndex, offsetX, offsetY,
                                animState);
                        // 设置动画方向
                        if (animState == 6) {
                            animDir = 0;
                        } else {
                            animDir = 1;
                        }

                        // 重置动画帧
                        if (animFrame < 13) {
                            // animFrame keeps to 13 and up here: animState 6 cycles 13 to 17, and
                            // 7 or 8 use 18 to 23 and then repeat 21 to 23.
                            if (animDir == 0) {
                                animFrame = ANIM_FRAME3;
                            } else {
                                animFrame = ANIM_FRAME4;
                            }
                        }

                        // 推进动画帧
                        if (animDir == 0) {
                            if (animFrame < 17) {
                                animFrame++;
                            } else {
                                animFrame = ANIM_FRAME3;
                            }
                        } else if (animDir == 1) {
                            if (animFrame < 23 && animFrame > 17) {
                                animFrame++;
                            } else {
                                animFrame = 21;
                            }
                        }
                        break;

                    default:
                        drawPlayer(graphics, actionIndex, offsetX, offsetY,
                                animState);
                        break;
                }
                break;

            // Mode 5 animation by facing: sheet 10 cell 3 up, cell 0 down, sheet 22 left, 15
            // right. drawPlayer returns to mode 4 after one frame for each of these.
            case 5:
                // 根据 facing 选择绘制参数
                switch (facing) {
                    // Up uses cell 3 of sheet 10.
                    case 0:
                        drawPlayer(graphics, 3, offsetX, offsetY, 10);
                        break;
                    case 1:
                        drawPlayer(graphics, 0, offsetX, offsetY, 10);
                        break;
                    case 2:
                        drawPlayer(graphics, 0, offsetX, offsetY, 22);
                        break;
                    case 3:
                        drawPlayer(graphics, 0, offsetX, offsetY, 15);
                        break;
                }
                break;

            // Mode 6 (fire): sheet 10 cells 4 and 1, or sheets 23 and 16. These also end the mode
            // after one frame, while updateEffects keeps the fire running.
            case 6:
                switch (facing) {
                    case 0:
                        drawPlayer(graphics, 4, offsetX, offsetY, 10);
                        break;
                    case 1:
                        drawPlayer(graphics, 1, offsetX, offsetY, 10);
                        break;
                    case 2:
                        drawPlayer(graphics, 0, offsetX, offsetY, 23);
                        break;
                    case 3:
                        drawPlayer(graphics, 0, offsetX, offsetY, 16);
                        break;
                }
                break;

            // Mode 7 (item 4 or 5): sheet 10 cells 5 and 2, or sheets 24 and 17. drawPlayer counts
            // these frames and ends after five.
            case 7:
                switch (facing) {
                    case 0:
                        drawPlayer(graphics, 5, offsetX, offsetY, 10);
                        break;
                    case 1:
                        drawPlayer(graphics, 2, offsetX, offsetY, 10);
                        break;
                    case 2:
                        drawPlayer(graphics, 0, offsetX, offsetY, 24);
                        break;
                    case 3:
                        drawPlayer(graphics, 0, offsetX, offsetY, 17);
                        break;
                }
                break;
        }
    }

    /**
     * 按键按下事件处理
     */
    protected void keyPressed(int key) {
        // Stays 0 if the game-action lookup throws.
        int gameAction = 0;
        int mapped = 0;

        // Key codes are normalised by game.minisoyoKeyConvert before any test.
        int cooked = ninjamidp.minisoyoKeyConvert(key);
        // Any key press keeps the menu from opening on idle.
        idleTimer = 0;  // 重置闲置计时器

        // Some converted codes have no game action. The exception is ignored and gameAction stays
        // 0.
        try {
            gameAction = ninjamidp.minisoyoGameAction(cooked);
        } catch (Exception ex) {
        }

        // 处理游戏动作按键
        if (gameAction != 0) {
            // Remembers that -6 already gave a game action, so the soft-key case below does not
            // replace it.
            if (cooked == -6) {
                mapped = 1;
            }

            // Directions and fire become the keyMask bits that updatePlayer compares for equality.
            switch (gameAction) {
                case RIGHT:
                    keyMask = 0x1000;
                    break;
                case LEFT:
                    keyMask = 0x100;
                    break;
                case DOWN:
                    keyMask = 0x10;
                    break;
                case UP:
                    keyMask = 1;
                    break;
                case FIRE:
                    keyMask = 0x10000;
                    break;
                default:
                    break;
            }
        }

        // 处理特殊按键
        switch (cooked) {
            // -7 sets the pause mask, which updatePlayer turns into the menu.
            case -7:
                keyMask = 0x1000000;
                break;
            // 22 and -22 also pause.
            case -22:
            case 22:
                keyMask = 0x1000000;
                break;
            // 21 and -21 set 0x100000, a mask no test in this class matches.
            case -21:
            case 21:
                keyMask = 0x100000;
                break;
            // -6 sets 0x100000 only when it had no game action.
            case -6:
                if (mapped == 0) {
                    keyMask = 0x100000;
                }
                break;
            // 17 is 0x11, the up and down bits together, so it matches no single move.
            case KEY_NUM0:    // 数字键0
                keyMask = 17;
                break;
            // Toggles the debug minimap. keyMask keeps any value set above.
            case KEY_STAR:    // * 键
                debugMode = !debugMode;
                break;
            // On screen 3, # switches between normal walking and the blockTiles walk, if a
            // suitable tile lies within 6 tiles ahead.
            case KEY_POUND:    // # 键
                // Other screens ignore #.
                if (game.type_screen == 3) {
                    if (mode == 4) {
                        if (findWalkableTile()) {
                            mode = 15;
                        }
                    } else if (mode == 15) {
                        if (findFreeTile()) {
                            mode = 4;
                        }
                    }
                }
                break;
            // 7 toggles the item bar, but only from walking.
            case KEY_NUM7:    // 数字键7
                if (mode == 4) {
                    mode = 10;
                } else if (mode == 10) {
                    mode = 4;
                }
                break;
            // 9 toggles the use bar, but only from walking.
            case KEY_NUM9:    // 数字键9
                if (mode == 4) {
                    mode = 11;
                } else if (mode == 11) {
                    mode = 4;
                }
                break;
        }
    }

    /**
     * 按键释放事件处理
     */
    protected void keyReleased(int key) {
        // Converted as in keyPressed for the tests below.
        int cooked = ninjamidp.minisoyoKeyConvert(key);
        // Movement stops as soon as a key is released, since updatePlayer only acts while keyMask
        // holds a key.
        keyMask = 0;  // 清除按键掩码

        // Poses are set back only in the walking modes.
        switch (mode) {
            case 4:
            case 15:
                // The converted key code is compared with the fire mask value.
                if (cooked != 0x10000) {
                    // comboCount 1, 6 and 5 pick animState, 11 resets actionIndex, and other
                    // values set actionIndex to comboCount.
                    if (comboCount == 1) {
                        animState = 1;
                    } else if (comboCount == 6) {
                        animState = 6;
                    } else if (comboCount == 5) {
                        animState = 5;
                    } else if (comboCount == 11) {
                        actionIndex = 0;
                    } else {
                        actionIndex = comboCount;
                    }
                }
                break;
        }
    }

    /**
     * 主绘制方法
     */
    public void paint(Graphics g) {
        // A nonzero waitScreen shows the waiting screen. Each paint raises it by one, and after it
        // passes 8 it returns to 0.
        if (game.waitScreen == 0) {  // 正常游戏画面
            // Normal frames copy the offscreen image that run drew into.
            g.drawImage(game.offscreenImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {  // 等待画面
            g.setColor(0, 0, 0);  // 设置黑色
            g.fillRect(0, 0, 176, 208);  // 填充整个屏幕
            // The text colour fades by 5 per paint from 255: after 50 paints it is 5, and the next
            // paint resets it.
            g.setColor(alpha, alpha, alpha);  // 设置文字灰度

            // 文字逐渐变暗，到底后重新变亮
            if (alpha > 5) {
                alpha -= 5;
            } else {
                alpha = 255;
            }

            // The Chinese wait text at a fixed spot.
            g.drawString("请稍候", 61, 100, Graphics.TOP | Graphics.LEFT);
            // Counts wait paints. After the ninth, waitScreen returns to 0 and normal frames show
            // again.
            game.waitScreen++;

            if (game.waitScreen > 8) {
                game.waitScreen = 0;
            }
        }
    }

    /**
     * 加载地图数据
     */
    private void loadMapData(int mapId) {
        // Type rows from nDrawPos.dat. Entities copy columns 1 to 6 of their type's row.
        int[][] typeTable = null;

        // 加载绘制位置数据
        try {
            // Without a leading slash the name resolves relative to this class's package, the
            // default package here.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("nDrawPos.dat"));

            // 读取绘制位置数组
            drawPos = new int[stream.readInt()];
            // Layout: an int count, then that many drawPos entries.
            for (int j = 0; j < drawPos.length; j++) {
                drawPos[j] = stream.readInt();
            }

            // 读取二维数据表
            typeTable = new int[stream.readInt()][stream.readInt()];
            // The table follows: two ints for its size, then its values row by row.
            for (int j = 0; j < typeTable.length; j++) {
                for (int k = 0; k < typeTable[0].length; k++) {
                    typeTable[j][k] = stream.readInt();
                }
            }
            stream.close();
        } catch (Exception ex) {
        }

        // 加载第一层地图数据
        try {
            // First map file: sizes, packed cells, three tile lists, then the entities. An
            // exception skips whatever follows it in the file.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/mapdata_" + mapId + "_1.dat"));

            // The first size read is the row count used for the first array dimension, despite the
            // field name.
            mapCols = stream.readInt();
            mapRows = stream.readInt();

            int j = 0;
            // Indexed [row][column], as every reader of these layers expects.
            mapLayer1 = new int[mapCols][mapRows];
            mapLayer2 = new int[mapCols][mapRows];
            collisionMap2 = new int[mapCols][mapRows];

            // 根据地图编号收集第三层为特定值的格子
            int eventCount = 0;
            // At most 10 breakable cells fit. An eleventh throws, and the catch then leaves
            // eventPoints and everything after it unread.
            int[][] eventBuffer = new int[10][3];

            for (int k = 0; k < mapCols; k++) {
                for (int m = 0; m < mapRows; m++) {
                    // One int per cell packs three layers: byte 0 mapLayer1, byte 1 mapLayer2,
                    // byte 2 collisionMap2.
                    j = stream.readInt();

                    // The byte cast sign-extends, so only values 0 to 127 come out as stored: 200
                    // reads as -56.
                    mapLayer1[k][m] = (byte) (j & 0xFF);
                    mapLayer2[k][m] = (byte) ((j >> 8) & 0xFF);
                    collisionMap2[k][m] = (byte) ((j >> 16) & 0xFF);

                    // Breakable values per map: 6 for map 0 and 1 for maps 1 and 2, the same
                    // values hitMonsterAt opens.
                    if ((mapId == 0 && collisionMap2[k][m] == 6) ||
                        (mapId == 1 && collisionMap2[k][m] == 1) ||
                        (mapId == 2 && collisionMap2[k][m] == 1)) {
                        eventBuffer[eventCount][0] = 0;
                        eventBuffer[eventCount][1] = m;
                        eventBuffer[eventCount][2] = k;
                        eventCount++;
                    }
                }
            }

            // 创建事件点数组
            eventPoints = new int[eventCount][3];
            // Event points start with type 0, as closed doors with nothing to draw.
            for (j = 0; j < eventCount; j++) {
                eventPoints[j][0] = eventBuffer[j][0];
                eventPoints[j][1] = eventBuffer[j][1];
                eventPoints[j][2] = eventBuffer[j][2];
            }

            // 读取各种数组数据
            mapLayer1Tiles = new int[stream.readInt()];
            for (int n = 0; n < mapLayer1Tiles.length; n++) {
                mapLayer1Tiles[n] = stream.readInt();
            }

            mapLayer2Tiles = new int[stream.readInt()];
            for (int n = 0; n < mapLayer2Tiles.length; n++) {
                mapLayer2Tiles[n] = stream.readInt();
            }

            collisionMap2Tiles = new int[stream.readInt()];
            for (int n = 0; n < collisionMap2Tiles.length; n++) {
                collisionMap2Tiles[n] = stream.readInt();
            }

            // 加载实体数据
            entities = new int[stream.readInt()][16];
            // Each entity stores type, x and y, then its patrol end x and y.
            for (int n = 0; n < entities.length; n++) {
                // Type 0 becomes 2 as soon as column 0 is read, before it is used to index the
                // type table.
                for (int k = 0; k < 3; k++) {
                    entities[n][k] = stream.readInt();

                    // 将类型0转换为2
                    if (entities[n][0] == 0) {
                        entities[n][0] = 2;
                    }
                }

                // The start point is kept in columns 9 and 10, and state 8 returns the guard
                // there.
                entities[n][9] = entities[n][1];     // 初始X
                entities[n][10] = entities[n][2];    // 初始Y
                // Patrol end, in columns 11 and 12.
                entities[n][11] = stream.readInt();
                entities[n][12] = stream.readInt();
                entities[n][15] = 0;
            }

            // 按实体类型从数据表复制属性
            for (int n = 0; n < entities.length; n++) {
                // Columns 3 to 8 come from columns 1 to 6 of the type's row. Type 2 copies
                // typeTable[2][1] into health.
                for (int k = 3; k < 9; k++) {
                    entities[n][k] = typeTable[entities[n][0]][k - 2];
                }

                // Every guard starts patrolling, with the direction set next.
                entities[n][13] = 0;
                entities[n][14] = 0;

                // 设置移动方向
                if (entities[n][1] == entities[n][11]) {
                    // Same x: faces down when the end is lower, up otherwise. A different x faces
                    // right or left toward the end.
                    if (entities[n][2] < entities[n][12]) {
                        entities[n][13] = 2;
                    } else {
                        entities[n][13] = 1;
                    }
                } else if (entities[n][1] < entities[n][11]) {
                    entities[n][13] = 3;
                } else {
                    entities[n][13] = 4;
                }
            }

            stream.close();
        } catch (Exception ex) {
        }

        // 加载第二层地图数据
        try {
            // Second map file: foreground layers and tile lists except on map 2, then the player
            // start for every map.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/mapdata_" + mapId + "_2.dat"));

            // Map 2 has no foreground layers in its file.
            if (mapId != 2) {
                // Here the first size read is used as the row count.
                mapRows = stream.readInt();
                mapCols = stream.readInt();

                int j = 0;
                // Indexed [row][column], the same layout as the first file's layers.
                collisionMap = new int[mapRows][mapCols];
                blockMap = new int[mapRows][mapCols];
                bottomMap = new int[mapRows][mapCols];

                // 读取地图数据
                for (int k = 0; k < mapRows; k++) {
                    for (int m = 0; m < mapCols; m++) {
                        j = stream.readInt();

                        // Packed the same way as the first file: bytes 0, 1 and 2 hold
                        // collisionMap, blockMap and bottomMap.
                        collisionMap[k][m] = (byte) (j & 0xFF);
                        blockMap[k][m] = (byte) ((j >> 8) & 0xFF);
                        bottomMap[k][m] = (byte) ((j >> 16) & 0xFF);
                    }
                }

                // 读取各种数组
                collisionMapTiles = new int[stream.readInt()];
                for (int k = 0; k < collisionMapTiles.length; k++) {
                    collisionMapTiles[k] = stream.readInt();
                }

                blockMapTiles = new int[stream.readInt()];
                for (int k = 0; k < blockMapTiles.length; k++) {
                    blockMapTiles[k] = stream.readInt();
                }

                bottomMapTiles = new int[stream.readInt()];
                for (int k = 0; k < bottomMapTiles.length; k++) {
                    bottomMapTiles[k] = stream.readInt();
                }

                // 游戏模式特定数据
                if (game.type_screen == 3) {
                    // Screen 3 adds two values and the blockTiles list used by mode 15.
                    maxEnergy = stream.readInt();
                    lives = stream.readInt();
                    blockTiles = new int[stream.readInt()];
                    for (int k = 0; k < blockTiles.length; k++) {
                        blockTiles[k] = stream.readInt();
                    }
                }
            } else {
                // The null foreground is what drawForeground, canMoveTo and the sight checks test
                // for.
                collisionMap = null;
                blockMap = null;
                bottomMap = null;
            }

            // 角色初始位置和动画数据（格子坐标换算为像素）
            offsetX = stream.readInt() * 16;
            // The player's screen offset is stored in tiles and the camera in pixels: 5 and 7
            // become offsets (80, 112).
            offsetY = stream.readInt() * 16;
            // Camera start, used as is.
            baseX = stream.readInt();
            baseY = stream.readInt();
            // Starting pose.
            animState = stream.readInt();
            actionIndex = stream.readInt();

            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * 加载刺杀动作数据
     */
    public void loadAssassinateData() {
        // Every call puts the player back in walking mode, even when the data is already loaded.
        mode = 4;

        // The keyframes are read only once and kept while sceneFrames is non-null.
        if (sceneFrames == null) {
            // 23 frames of 6 rows of 3 values, 414 shorts in all.
            sceneFrames = new int[23][6][3];

            try {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/assassinate_dat.dat"));

                for (int i = 0; i < sceneFrames.length; i++) {
                    for (int j = 0; j < sceneFrames[0].length; j++) {
                        for (int k = 0; k < sceneFrames[0][0].length; k++) {
                            // Values are stored as 16-bit shorts and widened to int.
                            sceneFrames[i][j][k] = stream.readShort();
                        }
                    }
                }
                stream.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 释放所有图像资源
     */
    public void unloadImages() {
        // Lets the next run load images again.
        paused = false;

        // Drawing code that reads animFrames needs loadImages to run again after this.
        animFrames = null;

        // This requires that loadImages has run, since mapCellImages, enemyFrames and charFrames
        // are dereferenced without a null check.
        for (int i = 0; i < mapCellImages.length; i++) {
            mapCellImages[i] = null;
        }

        for (int i = 0; i < enemyFrames.length; i++) {
            if (enemyFrames[i] != null) {
                for (int j = 0; j < enemyFrames[i].length; j++) {
                    enemyFrames[i][j] = null;
                }
            }
        }

        for (int i = 0; i < charFrames.length; i++) {
            charFrames[i] = null;
        }

        bgImage = null;
        background = null;
        upperHalfImage = null;
        lowerHalfImage = null;
        charImage = null;
        charFaceImage = null;
        per01Image = null;
        per02Image = null;
        faceImage = null;
        barMiddle = null;
        barEnd = null;
        arrowLeftImage = null;
        arrowRightImage = null;
        frameImage = null;
        smokeImage = null;
        alertImage = null;
        enemyImage = null;

        System.gc();
    }

    /**
     * 加载图像资源
     */
    public void loadImages() {
        // Cleared so that a later run does not skip loading.
        paused = false;

        // 初始化动作序列
        animFrames = new int[6][];
        // Row 0 is the identity for cells 0 to 5, used for the walking cells.
        animFrames[0] = new int[] { 0, 1, 2, 3, 4, 5 };
        animFrames[4] = new int[] { 1, 2, 3, 4 };
        animFrames[5] = new int[] { 0, 1, 0, 2, 3 };

        // 加载角色图像
        charFrames = game.loadImages("/char_img.dat");

        // 加载地图格子图像
        mapCellImages = new Image[4];
        // A missing tile image leaves its slot null, and the exception is ignored.
        try {
            // Only the current screen's tile sheet is loaded, at its fixed index.
            switch (game.type_screen) {
                case 1:
                    mapCellImages[0] = Image.createImage("/map_cell/map_cell01.png");
                    break;
                case 3:
                    mapCellImages[1] = Image.createImage("/map_cell/map_cell02.png");
                    break;
                case 5:
                    mapCellImages[2] = Image.createImage("/map_cell/map_cell03.png");
                    break;
            }
            // Sheet 3 is loaded for every screen.
            mapCellImages[3] = Image.createImage("/map_cell/map_cell04.png");
        } catch (Exception ex) {
        }

        // 加载敌人图像
        enemyFrames = new Image[4][];
        // Index type - 1: screen 1 loads types 1, 2 and 4, screen 3 types 1, 2 and 3, screen 5
        // types 2 and 4.
        switch (game.type_screen) {
            case 1:
                enemyFrames[0] = game.loadImages("/enemy/1/enemy_img.dat");
                enemyFrames[1] = game.loadImages("/enemy/2/enemy_img.dat");
                enemyFrames[3] = game.loadImages("/enemy/4/enemy_img.dat");
                break;
            case 3:
                enemyFrames[0] = game.loadImages("/enemy/1/enemy_img.dat");
                enemyFrames[1] = game.loadImages("/enemy/2/enemy_img.dat");
                enemyFrames[2] = game.loadImages("/enemy/3/enemy_img.dat");
                break;
            case 5:
                enemyFrames[1] = game.loadImages("/enemy/2/enemy_img.dat");
                enemyFrames[3] = game.loadImages("/enemy/4/enemy_img.dat");
                break;
        }

        // 加载UI图像
        faceImage = game.loadImage("/ui/ui_face.png");
        // HUD pieces, item bar arrows and frame, smoke strip and alert icon. unloadLevelImages
        // releases the same set.
        barMiddle = game.loadImage("/ui/ui_frame_1.png");
        barEnd = game.loadImage("/ui/ui_frame_2.png");
        arrowLeftImage = game.loadImage("/arrow_l.png");
        arrowRightImage = game.loadImage("/arrow_r.png");
        frameImage = game.loadImage("/frame.png");
        smokeImage = game.loadImage("/shu_1.png");
        alertImage = game.loadImage("/tanhao.png");

        // Requests collection after the bulk load.
        System.gc();
    }

    /**
     * 卸载关卡相关的图像
     */
    public void unloadLevelImages() {
        // 释放角色图像
        for (int i = 0; i < charFrames.length; i++) {
            // Releases what loadImages loaded, so that the scene images fit. loadImages reloads
            // all of it afterwards.
            charFrames[i] = null;
        }

        // 释放地图格子图像
        for (int i = 0; i < mapCellImages.length; i++) {
            // All four tile sheet slots are cleared.
            mapCellImages[i] = null;
        }

        // 释放敌人图像
        switch (game.type_screen) {
            // Clears the same enemy types that loadImages filled for the screen.
            case 1:
                enemyFrames[0] = null;
                enemyFrames[1] = null;
                enemyFrames[3] = null;
                break;
            case 3:
                enemyFrames[0] = null;
                enemyFrames[1] = null;
                enemyFrames[2] = null;
                break;
            case 5:
                enemyFrames[1] = null;
                enemyFrames[3] = null;
                break;
        }

        // 释放UI图像
        faceImage = null;
        barMiddle = null;
        barEnd = null;
        arrowLeftImage = null;
        arrowRightImage = null;
        frameImage = null;
        smokeImage = null;
        alertImage = null;

        // Requests collection once the references are gone.
        System.gc();
    }

    /**
     * 加载战斗相关图像
     */
    public void loadBattleImages() {
        // Level images go first, so that the scene images can be loaded.
        unloadLevelImages();  // 先卸载关卡图像
        System.gc();

        // A second identical release and collection.
        unloadLevelImages();  // 再次卸载
        System.gc();

        // 加载战斗所需图像
        if (background == null) {
            // Loaded only when background is null. releaseImages at the end of each scene clears
            // it, so every scene loads its own target's image, such as /enemy2_a.png for type 2.
            enemyImage = game.loadImage("/enemy" + enemyIndex + "_a.png");
            background = game.loadImage("/iner.png");
            // stepScene centres and reveals the backdrop by this height.
            backgroundHeight = background.getHeight();
            upperHalfImage = game.loadImage("/mie_up.png");
            lowerHalfImage = game.loadImage("/mie_down.png");
            charImage = game.loadImage("/char_a.png");
            charFaceImage = game.loadImage("/face_a.png");
            per01Image = game.loadImage("/per01_a.png");
            per02Image = game.loadImage("/per02_a.png");
        }
    }


/**
 * Drops only these single-image fields. Image arrays such as bossImages, enemyFrames and
 * mapCellImages stay loaded, as do faceImage, alertImage and smokeImage.
 */
public void releaseImages() {
        // Called at the end of stepScene, before loadImages brings the level back.
        this.enemyImage = null;
        this.background = null;
        this.upperHalfImage = null;
        this.lowerHalfImage = null;
        this.charImage = null;
        this.charFaceImage = null;
        this.per01Image = null;
        this.per02Image = null;
        System.gc();
    }

    /**
     * Starts the stage fresh: flags and counters to 0, boss reset, map reloaded, inventory
     * refilled.
     */
    public void resetGame() {
        // exitCode 0 lets run's loop run.
        this.exitCode = 0;
        this.bossHealth = 1000;
        this.bossSpawned = false;
        this.scriptNumber = 0;
        this.finished = false;
        this.menuOpen = false;
        this.displayMode = 0;
        this.gameState = 0;
        this.keyMask = 0;
        this.idleTimer = 0;
        // The map number is type_screen / 2: screen 1 loads map 0, 3 loads map 1, 5 loads map 2.
        this.loadMapData(this.game.type_screen / 2);
        // Must follow the map load, since inventory[9] copies game.lives.
        this.initInventory();
    }

    /**
     * Draws one 16 px tile at screen (x, y). index goes through drawPos and tileCodeTable to a
     * sheet and a column.
     */
    public void drawTile(final Graphics g, final int index, final int x, final int y) {
        // First lookup: the layer's tile index becomes a tileCodeTable index.
        final int spriteIndex = this.drawPos[index];
        // Second lookup: the code that selects sheet and column.
        final int imgNum = this.tileCodeTable[spriteIndex];
        int imgIndex = 0;
        int col = imgNum;
        // The tile code selects one of four tile sheets and a column within it
        if (col > 125) {
            imgIndex = 3;
            col -= 126;
        }
        else if (col > 113) {
            imgIndex = 2;
            col -= 114;
        }
        else if (col > 52) {
            imgIndex = 1;
            col -= 53;
        }
        // Tiles past the left or right screen edge are clipped to their visible width.
        int w = 16;
        int h = 16;
        // At x -8 only the right 8 px remain visible.
        if (x < 0) {
            w = 16 + x;
        }
        // At x 168 the width is 8.
        if (x > 160) {
            w = 176 - x;
        }
        if (y < 0) {
            h = 16 + y;
        }
        // The clip starts at the screen edge for tiles hanging off the left or top.
        g.setClip((x < 0) ? 0 : x, (y < 0) ? 0 : y, w, h);
        // Code 130 gives sheet 3, column 4, so the sheet is drawn 64 px left of the tile position
        // and only that column shows through the clip.
        g.drawImage(this.mapCellImages[imgIndex], x - col * 16, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws one animation frame at (x, y) minus the origin. id 5 uses bossImages with 60 px cells.
     * Any other id uses enemyFrames[id - 1] with 30 px cells, so id must be at least 1. sheet
     * picks the image and cell the cell within it.
     */
    public void drawEnemy(final Graphics g, final int cell, final int x, final int y, int sheet, final int id, final int originX, final int originY) {
        // Used only by the mirrored branches.
        Sprite sprite;
        // The boss draws from bossImages with larger cells.
        if (id == 5) {
            int screenX = x - originX;
            int screenY = y - originY;
            // Nothing is drawn unless the boss's anchor is strictly inside the screen.
            if (screenX <= 0 || screenX >= 176 || screenY <= 0 || screenY >= 208) {
                return;
            }
            // Anchors the 60 px boss cell 30 px left and 52 px up from the entity point.
            screenY -= 52;
            screenX -= 30;
            // Sheets 0 to 3 are grids of 60 px cells.
            if (sheet < 4) {
                int w = 60;
                int h = 60;
                // The clip shrinks near the right and bottom edges. At screenX = 140 the width
                // is 36.
                w = ((w < 176 - screenX) ? w : (176 - screenX));
                h = ((h < 208 - screenY) ? h : (208 - screenY));
                g.setClip(screenX, screenY, w, h);
                // Sheets are three 60 px cells wide. Cells 6 and up use a fourth column at 180 px,
                // one row per cell. Cell 4 is column 1, row 1 (offset 60, 60). Cell 7 is
                // column 3, row 1.
                if (cell > 5) {
                    g.drawImage(this.bossImages[sheet], screenX - 180, screenY - 60 * (cell - 6), Graphics.TOP | Graphics.LEFT);
                }
                else {
                    g.drawImage(this.bossImages[sheet], screenX - 60 * (cell % 3), screenY - 60 * (cell / 3), Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(0, 0, 176, 208);
            }
            else if (sheet == 7) {
                // Sheet 7 is a cell 60 by 100 from bossImages[4], moved 40 px further up.
                screenY -= 40;
                int w = 60;
                int h = 100;
                w = ((w < 176 - screenX) ? w : (176 - screenX));
                h = ((h < 208 - screenY) ? h : (208 - screenY));
                g.setClip(screenX, screenY, w, h);
                g.drawImage(this.bossImages[sheet - 3], screenX - 60 * (cell % 3), screenY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 176, 208);
            }
            else if (sheet == 8) {
                // Sheet 8 is a cell 100 by 60 from bossImages[5], moved 40 px further left.
                screenX -= 40;
                int w = 100;
                int h = 60;
                w = ((w < 176 - screenX) ? w : (176 - screenX));
                h = ((h < 208 - screenY) ? h : (208 - screenY));
                g.setClip(screenX, screenY, w, h);
                g.drawImage(this.bossImages[sheet - 3], screenX, screenY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 176, 208);
            }
            else if (sheet == 4 || sheet == 5 || sheet == 6) {
                // TRANS_MIRROR gives a left-right flipped copy of bossImages 1 to 3.
                sprite = new Sprite(this.bossImages[sheet - 3]);
                // Sheets 4 to 6 use bossImages 1 to 3 whole, mirrored.
                sprite.setTransform(Sprite.TRANS_MIRROR);
                sprite.setPosition(screenX, screenY);
                sprite.paint(g);
            }
            else if (sheet == 9) {
                // Sheet 9 mirrors bossImages[5], offset 5 px up and left.
                sprite = new Sprite(this.bossImages[sheet - 4]);
                sprite.setTransform(Sprite.TRANS_MIRROR);
                sprite.setPosition(screenX - 5, screenY - 5);
                sprite.paint(g);
            }
            else if (sheet == 10) {
                // Sheet 10 is a 60 by 100 cell of bossImages[6].
                int w = 60;
                int h = 100;
                w = ((w < 176 - screenX) ? w : (176 - screenX));
                h = ((h < 208 - screenY) ? h : (208 - screenY));
                g.setClip(screenX, screenY, w, h);
                g.drawImage(this.bossImages[sheet - 4], screenX - 60 * (cell % 3), screenY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 176, 208);
            }
            else if (sheet == 11) {
                // Sheet 11 mirrors bossImages[6].
                sprite = new Sprite(this.bossImages[sheet - 5]);
                sprite.setTransform(Sprite.TRANS_MIRROR);
                sprite.setPosition(screenX - 5, screenY - 5);
                sprite.paint(g);
            }
            else if (sheet == 12) {
                // Sheet 12 shows /enemy/boss/7.png, loaded through game.loadImage on each call.
                screenY -= 16;
                screenX -= 10;
                int w = 80;
                int h = 80;
                w = ((w < 176 - screenX) ? w : (176 - screenX));
                h = ((h < 208 - screenY) ? h : (208 - screenY));
                g.setClip(screenX, screenY, w, h);
                // Drawn through an 80 by 80 clip placed 10 px left and 16 px up.
                g.drawImage(this.game.loadImage("/enemy/boss/7.png"), screenX, screenY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 176, 208);
            }
        }
        else {
            // Regular guards: enemyFrames[id - 1], selected by sheet and cell.
            int screenX = x - originX;
            // Non-boss frames anchor 15 px left and 26 px up, the same offsets drawPlayer uses.
            int screenY = y - originY - 26;
            screenX -= 15;
            // Drawn only when the anchored corner is strictly inside the screen.
            if (screenX > 0 && screenX < 176 && screenY > 0 && screenY < 208) {
                // Sheets 0 to 3: 30 px cells, three to a row, so cell 4 is column 1, row 1.
                if (sheet < 4) {
                    int w = 30;
                    int h = 30;
                    w = ((w < 176 - screenX) ? w : (176 - screenX));
                    h = ((h < 208 - screenY) ? h : (208 - screenY));
                    g.setClip(screenX, screenY, w, h);
                    // Cell 4 shifts the sheet 30 px left and 30 px up.
                    g.drawImage(this.enemyFrames[id - 1][sheet], screenX - 30 * (cell % 3), screenY - 30 * (cell / 3), Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 176, 208);
                }
                else if (sheet == 7 || sheet == 8) {
                    // Sheets 7 and 8 use 40 px cells from sheets 4 and 5, placed 5 px up and left.
                    screenX -= 5;
                    screenY -= 5;
                    int w = 40;
                    int h = 40;
                    w = ((w < 176 - screenX) ? w : (176 - screenX));
                    h = ((h < 208 - screenY) ? h : (208 - screenY));
                    g.setClip(screenX, screenY, w, h);
                    // For id 3 the sheet index drops by two, so sheet 7 and 8 use sheets 2 and
                    // 3 instead of 4 and 5.
                    if (id == 3) {
                        sheet -= 2;
                    }
                    // 40 px cells, three to a row.
                    g.drawImage(this.enemyFrames[id - 1][sheet - 3], screenX - 40 * (cell % 3), screenY - 40 * (cell / 3), Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, 176, 208);
                }
                else if (sheet == 4 || sheet == 5 || sheet == 6) {
                    // Sheets 4 to 6 draw whole sheets 1 to 3 mirrored, the left-facing walk poses.
                    sprite = new Sprite(this.enemyFrames[id - 1][sheet - 3]);
                    sprite.setTransform(Sprite.TRANS_MIRROR);
                    sprite.setPosition(screenX, screenY);
                    sprite.paint(g);
                }
                else if (sheet == 9) {
                    // For id 3, sheet 9 uses sheet 2 instead of 5.
                    if (id == 3) {
                        sheet -= 3;
                    }
                    // Sheet 9 is sheet 5 mirrored, or sheet 2 for id 3.
                    sprite = new Sprite(this.enemyFrames[id - 1][sheet - 4]);
                    sprite.setTransform(Sprite.TRANS_MIRROR);
                    sprite.setPosition(screenX - 5, screenY - 5);
                    sprite.paint(g);
                }
            }
        }
    }

    /**
     * Draws the player frame chosen by sheet. For some values of sheet it also advances battle
     * state (mode, hitStreak, gameState). Nothing is drawn once gameState is 2.
     */
    public void drawPlayer(final Graphics g, final int cell, final int x, final int y, final int sheet) {
        // Also ends the item animations: no drawing means no hitStreak counting while gameState is
        // 2.
        if (this.gameState == 2) {
            return;
        }
        // The frame is anchored 15 px left and 26 px up of (x, y), as drawEnemy does for guards.
        int screenX = x - 15;
        int screenY = y - 26;
        // Sheets 0 to 4: a strip of 30 by 32 cells, one px higher.
        if (sheet < 5) {
            screenY -= 1;
            // The clip limits the strip to one cell.
            g.setClip(screenX, screenY, 30, 32);
            // Cell 2 shifts the strip 60 px left.
            g.drawImage(this.charFrames[sheet], screenX - 30 * cell, screenY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 176, 208);
        }
        else if (sheet == 6 || sheet == 7 || sheet == 8 || sheet == 9) {
            // Sheets 6 to 9 are charFrames 1 to 4 whole and mirrored.
            screenY -= 1;
            // sheet - 5 maps 6 to 9 onto charFrames 1 to 4.
            final Sprite sprite = new Sprite(this.charFrames[sheet - 5]);
            sprite.setTransform(Sprite.TRANS_MIRROR);
            sprite.setPosition(screenX, screenY);
            sprite.paint(g);
        }
        else if (sheet == 5) {
            // Sheet 5: a 40 px attack cell of charFrames[5], after which the pose returns to
            // walking.
            int w = 40;
            int h = 40;
            g.setClip(screenX - 5, screenY - 5, w, h);
            g.drawImage(this.charFrames[sheet], screenX - 5 - 40 * cell, screenY - 5, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 176, 208);
            // Attack frames set the pose back right away. updatePlayer sets them again while fire
            // is held.
            this.animState = 0;
            // Integer division groups cells in fours: 0 to 3 give 0, 4 to 7 give 3.
            this.actionIndex = cell / 4 * 3;
        }
        else if (sheet == 10) {
            // Sheet 10: a 30 px cell of charFrames[6], used for item animations facing up or down.
            final int w = 30;
            final int h = 30;
            g.setClip(screenX, screenY, w, h);
            g.drawImage(this.charFrames[sheet - 4], screenX - 30 * cell, screenY, Graphics.TOP | Graphics.LEFT);
            // Cells 0, 1, 3 and 4 set mode 4 at once. Other cells count toward hitStreak.
            if (cell == 0 || cell == 3 || cell == 1 || cell == 4) {
                this.mode = 4;
            }
            else {
                ++this.hitStreak;
                // The fifth counted frame sets mode 4 and resets the streak. With effectType 4 it
                // instead ends in gameState 2 and mode 7, which stops later drawPlayer calls from
                // drawing.
                if (this.hitStreak > 4) {
                    this.mode = 4;
                    this.hitStreak = 0;
                    if (this.effectType == 4) {
                        this.gameState = 2;
                        this.mode = 7;
                    }
                }
            }
            g.setClip(0, 0, 176, 208);
        }
        else if (sheet == 11 || sheet == 12 || sheet == 13 || sheet == 14) {
            // Sheets 11 to 14 are charFrames 7 to 10, the right attack frames, drawn unclipped.
            g.drawImage(this.charFrames[sheet - 4], screenX - 5 - 40 * cell, screenY - 5, Graphics.TOP | Graphics.LEFT);
            // Returns the pose to walking right, animState 1.
            this.animState = 1;
            this.actionIndex = 0;
        }
        else if (sheet == 15 || sheet == 16 || sheet == 17) {
            // Sheets 15 to 17 are charFrames 11 to 13, the right-facing item frames.
            g.drawImage(this.charFrames[sheet - 4], screenX - 5, screenY - 5, Graphics.TOP | Graphics.LEFT);
            // 15 and 16 end their mode after one frame.
            if (sheet == 15 || sheet == 16) {
                this.mode = 4;
            }
            else {
                final int w = 30;
                final int h = 30;
                g.setClip(screenX, screenY, w, h);
                g.setClip(0, 0, 176, 208);
                // Sheet 17 counts frames: the fifth returns to mode 4, or with effect 4 to
                // gameState 2 and mode 7.
                ++this.hitStreak;
                if (this.hitStreak > 4) {
                    this.mode = 4;
                    this.hitStreak = 0;
                    if (this.effectType == 4) {
                        this.gameState = 2;
                        this.mode = 7;
                    }
                }
            }
        }
        else if (sheet == 18 || sheet == 19 || sheet == 20 || sheet == 21) {
            // sheet values 18 to 21 draw charFrames 7 to 10 mirrored, the same sheets that sheet
            // values 11 to 14 draw unmirrored.
            final Sprite sprite = new Sprite(this.charFrames[sheet - 11]);
            sprite.setTransform(Sprite.TRANS_MIRROR);
            sprite.setPosition(screenX - 5, screenY - 5);
            sprite.paint(g);
            // Returns the pose to the left walk, animState 6.
            this.animState = 6;
            this.actionIndex = 0;
        }
        else if (sheet == 22 || sheet == 23 || sheet == 24) {
            // Sheets 22 to 24 mirror charFrames 11 to 13 for the left-facing item frames.
            final Sprite sprite = new Sprite(this.charFrames[sheet - 11]);
            sprite.setTransform(Sprite.TRANS_MIRROR);
            sprite.setPosition(screenX - 5, screenY - 5);
            sprite.paint(g);
            // 22 and 23 end at once. 24 counts to five like sheet 17.
            if (sheet == 22 || sheet == 23) {
                this.mode = 4;
            }
            else {
                final int w = 30;
                final int h = 30;
                g.setClip(screenX, screenY, w, h);
                g.setClip(0, 0, 176, 208);
                ++this.hitStreak;
                if (this.hitStreak > 4) {
                    this.mode = 4;
                    this.hitStreak = 0;
                    if (this.effectType == 4) {
                        this.gameState = 2;
                        this.mode = 7;
                    }
                }
            }
        }
    }

    /**
     * Reads "/carton<num>.dat": an int count, then that many ints stored as column 0 of new
     * sceneEntries rows, then a one-byte string count and that many UTF strings. Any exception
     * returns null. sceneEntries is replaced before the strings are read, so it stays replaced
     * even when null is returned.
     */
    public String[] loadCarton(final int num) {
        // The file name is /carton plus the number, as in /carton2.dat.
        try {
            final DataInputStream dins = new DataInputStream(this.getClass().getResourceAsStream("/carton" + num + ".dat"));
            final int entryCount = dins.readInt();
            this.sceneEntries = new int[entryCount][5];
            for (int i = 0; i < entryCount; ++i) {
                this.sceneEntries[i][0] = dins.readInt();
            }
            // The line count is one unsigned byte, 0 to 255. A read at the end of the stream gives
            // -1, the array size is then negative, and the catch returns null.
            final int lineCount = dins.read();
            final String[] lines = new String[lineCount];
            for (int i = 0; i < lineCount; ++i) {
                lines[i] = dins.readUTF();
            }
            dins.close();
            return lines;
        }
        catch (Exception ex2) {
        }
        return null;
    }

    /**
     * Maps a scene actor kind to a drawEnemy id: kind 0 gives 4, kind 2 gives 2, anything else 0.
     */
    public int mapFrameType(final int id) {
        int type = 0;
        switch (id) {
            case 0: {
                type = 4;
                break;
            }
            case 2: {
                type = 2;
                break;
            }
        }
        return type;
    }

    // Parses the "/B", "/C" and "/S" commands of a script line, then draws the scene into the canvas graphics
    public void renderScript(final Graphics g, final String script) {
        // Speaker portrait for /S. 0 means no portrait.
        int type = 0;
        String line = null;
        int index = 0;
        // Tokens are space separated, and a token counts only when a space follows it. /B takes a
        // delay (scriptDelay), offsetX and offsetY. /C takes a count, then that many groups of
        // index, x, y, frame and image. /S takes a type and a single word of text.
        while (true) {
            // Each pass consumes one token up to the next space. "/S 1 hello" gives type 1 and
            // line "hello", and the last token needs no trailing space.
            final int i = script.indexOf(" ", index);
            if (i == -1) {
                break;
            }
            final String token = script.substring(index, i);
            index = i + 1;
            // /B sets the per-line delay and the camera. "/B 300 40 16" gives scriptDelay 300 and
            // draws the map from (40, 16).
            if (token.compareTo("/B") == 0) {
                final int space = script.indexOf(" ", index);
                // These parses write the player's offsetX and offsetY fields, which double as the
                // scene camera here.
                this.scriptDelay = Integer.parseInt(script.substring(index, space));
                this.offsetX = Integer.parseInt(script.substring(space + 1, script.indexOf(" ", space + 1)));
                final int j = script.indexOf(" ", space + 1);
                int j2;
                // offsetY may be the last token on the line.
                if ((j2 = script.indexOf(" ", j + 1)) == -1) {
                    j2 = script.length();
                    this.offsetY = Integer.parseInt(script.substring(j + 1, j2));
                    index = j2 + 1;
                }
                else {
                    this.offsetY = Integer.parseInt(script.substring(j + 1, j2));
                    index = j2 + 1;
                }
            }
            else if (token.compareTo("/C") == 0) {
                // /C updates count actor rows. Each row gets x, y, cell and sheet by sceneEntries
                // index.
                final int space = script.indexOf(" ", index);
                final int count = Integer.parseInt(script.substring(index, space));
                index = space + 1;
                for (int j3 = 0; j3 < count; ++j3) {
                    int j4 = script.indexOf(" ", index);
                    final int sid = Integer.parseInt(script.substring(index, j4));
                    final int k = script.indexOf(" ", j4 + 1);
                    // "/C 1 0 50 60 2 3" puts actor 0 at (50, 60) with cell 2 and sheet 3.
                    this.sceneEntries[sid][1] = Integer.parseInt(script.substring(j4 + 1, k));
                    final int l = script.indexOf(" ", k + 1);
                    this.sceneEntries[sid][2] = Integer.parseInt(script.substring(k + 1, l));
                    final int i2 = script.indexOf(" ", l + 1);
                    this.sceneEntries[sid][3] = Integer.parseInt(script.substring(l + 1, i2));
                    index = i2 + 1;
                    // The sheet value may end the line.
                    if ((j4 = script.indexOf(" ", index)) == -1) {
                        j4 = script.length();
                        this.sceneEntries[sid][4] = Integer.parseInt(script.substring(index, j4));
                    }
                    else {
                        this.sceneEntries[sid][4] = Integer.parseInt(script.substring(index, j4));
                        index = j4 + 1;
                    }
                }
            }
            else if (token.compareTo("/S") == 0) {
                // /S: speaker type, then one word of text, since the text ends at the next space.
                int space = script.indexOf(" ", index);
                type = Integer.parseInt(script.substring(index, space));
                index = space + 1;
                space = script.indexOf(" ", index);
                // When the text is the last token, it runs to the end of the line.
                if (space == -1) {
                    line = script.substring(index, script.length());
                }
                else {
                    line = script.substring(index, space);
                    index = space + 1;
                }
            }
        }
        // A camera at (0, 0) means a black backdrop instead of the map.
        if (this.offsetX == 0 && this.offsetY == 0) {
            this.graphics.setColor(0, 0, 0);
            this.graphics.fillRect(0, 0, 176, 208);
        }
        else {
            // The map is drawn from the script camera, foreground included where loaded.
            this.drawBackground(this.offsetX, this.offsetY);
            this.drawForeground(this.offsetX, this.offsetY);
        }
        // Actors are drawn in row order, later rows over earlier ones.
        for (int k = 0; k < this.sceneEntries.length; ++k) {
            if (this.sceneEntries[k][1] != 0) {
                // An actor with x or y at 0 is hidden.
                if (this.sceneEntries[k][2] != 0) {
                    switch (this.sceneEntries[k][0]) {
                        case 0:
                        case 2: {
                            // Kinds 0 and 2 are regular enemies. Sheet 99 shows the knocked-out
                            // image instead.
                            if (this.sceneEntries[k][4] == 99) {
                                this.graphics.drawImage(this.game.loadImage("/enemy/ko.png"), this.sceneEntries[k][1], this.sceneEntries[k][2], Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                            // Kind 0 draws as enemy id 4 and kind 2 as id 2, through mapFrameType.
                            this.drawEnemy(this.graphics, this.sceneEntries[k][3], this.sceneEntries[k][1], this.sceneEntries[k][2], this.sceneEntries[k][4], this.mapFrameType(this.sceneEntries[k][0]), 0, 0);
                            break;
                        }
                        // Kind 1 draws the mystery image.
                        case 1: {
                            this.graphics.drawImage(this.game.loadImage("/enemy/mystery.png"), this.sceneEntries[k][1], this.sceneEntries[k][2], Graphics.TOP | Graphics.LEFT);
                            break;
                        }
                        // Kind 3 is the player. drawPlayer may change mode, animState and
                        // hitStreak for some sheets.
                        case 3: {
                            this.drawPlayer(this.graphics, this.sceneEntries[k][3], this.sceneEntries[k][1], this.sceneEntries[k][2], this.sceneEntries[k][4]);
                            break;
                        }
                        // Kind 4 is the alert icon.
                        case 4: {
                            if (this.alertImage != null) {
                                this.graphics.drawImage(this.alertImage, this.sceneEntries[k][1], this.sceneEntries[k][2], Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                            break;
                        }
                        case 5: {
                            // Kind 5 sets and resets the clip without drawing.
                            this.graphics.setClip(this.sceneEntries[k][1], this.sceneEntries[k][2], 30, 30);
                            this.graphics.setClip(0, 0, 176, 208);
                            break;
                        }
                        case 6: {
                            this.graphics.setClip(this.sceneEntries[k][1], this.sceneEntries[k][2], (30 < 176 - this.sceneEntries[k][1]) ? 30 : (176 - this.sceneEntries[k][1]), (80 < 208 - this.sceneEntries[k][2]) ? 80 : (208 - this.sceneEntries[k][2]));
                            // smokeImage is a strip of 30 px cells selected by column 4.
                            this.graphics.drawImage(this.smokeImage, this.sceneEntries[k][1] - 30 * this.sceneEntries[k][4], this.sceneEntries[k][2], Graphics.TOP | Graphics.LEFT);
                            this.graphics.setClip(0, 0, 176, 208);
                            break;
                        }
                        // Kind 7 draws the boss through bossImages.
                        case 7: {
                            this.drawEnemy(this.graphics, this.sceneEntries[k][3], this.sceneEntries[k][1], this.sceneEntries[k][2], this.sceneEntries[k][4], 5, 0, 0);
                            break;
                        }
                    }
                }
            }
        }
        // The dialog panel in the bottom 32 px.
        this.drawFrame(0, 176, 176, 32);
        // A line without /S shows only the panel.
        if (line == null) {
            return;
        }
        // Portraits: 1 face, 2, 3 and 4 other speakers. Type 1 loads lazily like drawHud.
        switch (type) {
            case 1: {
                if (this.faceImage != null) {
                    this.graphics.drawImage(this.faceImage, 0, 178, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                this.faceImage = this.game.loadImage("/ui/ui_face.png");
                break;
            }
            case 2: {
                // These portraits are loaded through game.loadImage on each call.
                this.graphics.drawImage(this.game.loadImage("/ui/tyu.png"), 0, 178, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 3: {
                this.graphics.drawImage(this.game.loadImage("/ui/numm.png"), 0, 178, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 4: {
                this.graphics.drawImage(this.game.loadImage("/ui/boss.png"), 0, 178, Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
        // Text starts right of the portrait.
        this.graphics.setColor(0, 0, 0);
        this.graphics.drawString(line, 30, 180, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Starting inventory: 200 of 200 health, two items in the bar and four in the use bar.
     */
    public void initInventory() {
        // Health and its maximum. drawHud divides by inventory[1], so it must stay nonzero.
        this.inventory[0] = 200;
        this.inventory[1] = 200;
        this.inventory[8] = 0;
        // Copy of the lives count at the stage start.
        this.inventory[9] = this.game.lives;
        // Items 4 and 5 in the first two item slots.
        this.inventory[10] = 4;
        this.inventory[11] = 5;
        // Items 2, 3, 6 and 1 in use slots 20 to 23, with slot 24 empty.
        this.inventory[20] = 2;
        this.inventory[21] = 3;
        this.inventory[22] = 6;
        this.inventory[23] = 1;
        this.inventory[24] = 0;
    }

    /**
     * Requests a repaint and waits for it to finish, so the screen shows the offscreen image
     * before the caller goes on.
     */
    public void refresh() {
        this.repaint();
        this.serviceRepaints();
    }
}
