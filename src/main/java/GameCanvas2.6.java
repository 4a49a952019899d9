import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 游戏界面2
*/
public class GameCanvas2 extends Canvas implements Runnable
{
	public boolean paused = false;
	public Graphics graphics;
	public ninjamidp game;
	public boolean running = true;
	public boolean blink = false;
	public boolean showMap = false;


	public int mode = 0, attackTimer = 0, hitFlash = 0, counter = 0, upY = 0, downX = 0, downY = 0, currentSlot = 0;
	public int phase = 0, frame = 0, revealHeight = 0, messageScroll = 0, selectedSlot = 0;
	// indices into stats of the two equipped item slots
	public int itemSlotA = 10;
	public int itemSlotB = 20;
	public int[] stats = new int[50];

	public int[][] entities = null;
	public String message = null;
	public int[][] mapLayer1 = null;
	public int[][] mapLayer2 = null;
	public int[][] mapLayer3 = null;
	public int[][] mapLayer4 = null;
	public int[][] mapData = null;
	public int[][] dataTable = null;
	public int[][][] animFrames2 = null;

	public int offsetX = 0, offsetY = 0 , baseX = 0 , baseY = 0 ;
	public boolean animating = false;

	public Image extraImage = null;
	public Image faceImage = null;
	public Image barMiddle = null;
	public Image barEnd = null;
	public Image cursorImage = null;
	public Image cursorLeftImage = null;
	public Image cursorRightImage = null;
	public Image enemyImage = null;
	public Image tileImage = null;
	public Image doorImage = null;
	public Image charImage = null;
	public Image stillImage = null;
	public Image twoFrameImage = null;
	public Image threeFrameImage = null;

	public void drawHud() {
		int w = 176;
		int h = 32;
		int y = 208 - h;
		int x = 0;
		drawFrame(x, y, w, h);
		if (faceImage != null) {
			graphics.drawImage(faceImage, 0, 178, 20);
		} else {
			// The face first appears on the frame after it is loaded.
			faceImage = game.loadImage("/ui/ui_face.png");
		}

		// blinking frame around the face while the timer runs
		if (attackTimer > 0 && blink) {
			graphics.setColor(255, 0, 0);
			graphics.drawRect(1, 179, 26, 26);
			drawBar(30, 196, 66, 8);
			// Example: attackTimer 45 gives a 30 px fill.
			int i = attackTimer * 60 / 90;
			graphics.setColor(0, 0, 255);
			graphics.fillRect(33, 199, i, 2);
		}
		blink = !blink;

		if (mode == 0) {
			drawBar(30, 180, 86, 8);
			// stats[1] must not be zero. Example: stats[0] = 50 and stats[1] = 100 give a 40 px
			// fill of the 80 px bar.
			int i = stats[0] * 80 / stats[1];
			graphics.setColor(255, 0, 0);
			graphics.fillRect(33, 183, i, 2);
			if (selectedSlot == 10) {
				graphics.drawImage(cursorImage, 118, 180, 20);
				graphics.drawImage(cursorLeftImage, 113, 189, 20);
				graphics.drawImage(cursorRightImage, 143, 189, 20);
			}
			if (selectedSlot == 11) {
				graphics.drawImage(cursorImage, 144, 180, 20);
				graphics.drawImage(cursorLeftImage, 139, 189, 20);
				graphics.drawImage(cursorRightImage, 169, 189, 20);
			}
			if (stats[itemSlotA] != 0) {
				// A slot value of 0 means empty; value n draws itemImages[n - 1].
				graphics.drawImage(game.itemImages[stats[itemSlotA] - 1], 123, 184, 20);
			}
			if (stats[itemSlotB] != 0) {
				graphics.drawImage(game.itemImages[stats[itemSlotB] - 1], 148, 184, 20);
			}
		} else {
			// scrolling message line
			graphics.setColor(0, 0, 0);
			graphics.setClip(28, 180, 146, 28);
			// Each scroll step moves the text 18 px left, e.g. messageScroll 2 starts it at x =
			// -8.
			graphics.drawString(message, 28 - messageScroll * 18, 181, 20);
			graphics.setClip(0, 0, 176, 208);
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}

		if (showMap) {
			graphics.setClip(122, 8, 42, 42);
			graphics.setColor(28, 6, 6);
			graphics.fillRect(122, 8, 42, 42);
			// tile position of the player: [0] column, [2] row
			int[] pos = worldToTile(baseX + offsetX, baseY + offsetY);
			// The mini-map is 42 px square with 3 px cells, so it shows 14 tiles, 7 on each side
			// of the player; the player cell sits at 122 + 7 * 3 = 143, 8 + 7 * 3 = 29.
			int endCol = min(pos[0] + 7, mapData[0].length);
			int endRow = min(pos[2] + 7, mapData.length);
			int startCol = 0;
			int startRow = 0;
			int padCol = 0;
			int padRow = 0;
			if (pos[0] - 7 > 0) {
				startCol = pos[0] - 7;
			} else {
				// Near the left or top map edge the first tile is shifted right or down by the
				// missing count, e.g. column 3 gives padCol 4, so the player stays at the centre
				// cell.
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
			for (int n = 0; n < entities.length; n++) {
				if (entities[n][3] > 0) {
					// Only directions 1 to 4 set a 90 degree cone; any other value keeps the
					// angles of the previous active entity, or an empty arc if none came before.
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
					// entities[n][1] and [2] are pixel positions divided by 16 into tiles;
					// entities[n][6] is a radius in tiles, scaled by the 3 px cell size.
					graphics.fillArc(143 - (pos[0] - entities[n][1] / 16) * 3 - entities[n][6] * 3,
							29 - (pos[2] - entities[n][2] / 16) * 3 - entities[n][6] * 3,
							entities[n][6] * 2 * 3, entities[n][6] * 2 * 3, startAngle, arcAngle);
				}
			}

			for (int col = startCol; col < endCol; col++) {
				for (int row = startRow; row < endRow; row++) {
					// mapLayer1 must be set; the other layers are checked for null and may be
					// absent.
					if (mapLayer1[row][col] != 0 || mapLayer2 != null && mapLayer2[row][col] != 0
							|| mapLayer3 != null && mapLayer3[row][col] != 0
							|| mapLayer4 != null && mapLayer4[row][col] != 0) {
						graphics.setColor(0, 11, 150);
						graphics.fillRect(122 + (col - startCol + padCol) * 3, 8 + (row - startRow + padRow) * 3, 3, 3);
					}
					graphics.setColor(0, 255, 0);
					graphics.fillRect(143, 29, 3, 3);
				}
			}
			graphics.setClip(0, 0, 176, 208);
		}

		if(entities[0][0] == 5) {
			drawBar(20, 20, 136, 8);
			// entities[0][3] is scaled against 1000, e.g. 500 gives 65 px of the 130 px bar.
			int i = entities[0][3] * 130 / 1000;
			graphics.setColor(255, 0, 0);
			graphics.fillRect(20 + 3, 20 + 3, i, 2);
		}
	}
	public void drawFrame(int i, int i2, int i3, int i4) {
		graphics.setColor(69, 25, 99);
		graphics.fillRect(i, i2, i3, i4);
		graphics.setColor(225, 209, 175);
		graphics.fillRect(i + 2 , i2+ 2 , i3 - 4 , i4 - 4 );
	}
	public void drawBar(int x, int y, int w, int h)
	{
		graphics.drawImage(barEnd, x + w - 10, y, 20);
		graphics.drawImage(barEnd, x, y, 20);
		// Middle pieces are laid every 59 px, and one more is aligned to the right end so no gap
		// remains. Example: w = 86 gives one piece at x + 5 and one at x + 22.
		int end = (w - 10) / 59;
		for (int i = 0; i < end; i++) {
			graphics.drawImage(barMiddle, x + 5 + i * 59, y, 20);
		}
		graphics.drawImage(barMiddle, x + w - 5 - 59, y, 20);
	}

	public void drawSpriteA(int frame, int x, int y) {
		// Frames are 1-based because callers use 0 for "no sprite". Here 4 cells 65 px wide are
		// taken in turn from a horizontal strip, e.g. frame 6 shifts the image by 65 px.
		frame--;
		// The sprite is drawn only when its anchor is strictly inside the 176 x 208 screen.
		if (x > 0 && x < 176 && y > 0 && y < 208) {
			int maxW = 65;
			int maxH = 60;
			int clipW = maxW < 176 - x ? maxW : 176 - x;
			int clipH = maxH < 208 - y ? maxH : 208 - y;
			graphics.setClip(x, y, clipW, clipH);
			graphics.drawImage(charImage, x - 65 * (frame % 4), y, 20);
			graphics.setClip(0, 0, 176, 208);
		}
	}
	public void drawSpriteD(int frame, int x, int y) {
		graphics.drawImage(stillImage, x, y, 20);
	}
	public void drawSpriteB(int frame, int x, int y) {
		frame--;
		if (x > 0 && x < 176 && y > 0 && y < 208) {
			int maxW = 58;
			int maxH = 23;
			int clipW = maxW < 176 - x ? maxW : 176 - x;
			int clipH = maxH < 208 - y ? maxH : 208 - y;
			graphics.setClip(x, y, clipW,clipH);
			if (twoFrameImage != null) {
				// Two 23 px cells are taken in turn from a vertical strip.
				graphics.drawImage(twoFrameImage, x, y - 23 * (frame % 2), 20);
			}
			graphics.setClip( 0 , 0 , 176 , 208 );
		}
	}
	public void drawSpriteC(int frame, int x, int y) {
		frame--;
		if (x > 0 && x < 176 && y > 0 && y < 208) {
			int maxW = 36;
			int maxH = 35;
			int clipW = maxW < 176 - x ? maxW : 176 - x;
			int clipH = maxH < 208 - y ? maxH : 208 - y;
			graphics.setClip(x, y, clipW, clipH);
			if (threeFrameImage != null) {
				// Three 35 px cells are taken in turn from a vertical strip.
				graphics.drawImage(threeFrameImage, x, y - 35 * (frame % 3), 20);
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


	public Image background = null;
	public int backgroundHeight = 0;

	/**
	 * Advances the kill scene by one step per call: black screen, centred reveal, 23 animation
	 * frames, white flash, then the split image closing in.
	 */
	public void stepScene()
	{
		if (running) {
			game.stopMusic();
			running = false;
		}
		switch (phase) {
			case 0:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 176, 208);
				try {
					Thread.sleep(50);
					// The phase advances only after an uninterrupted sleep, so an interrupted
					// sleep repeats this step.
					phase = 1;
				} catch (Exception e) {
				}
				break;
			case 1:
				graphics.setClip(0, (208 - revealHeight) / 2, 176, revealHeight);
				// Two copies, 176 px apart, scroll 16 px per step and wrap once the offset reaches
				// 176.
				graphics.drawImage(background, hitFlash - 176, (208 - backgroundHeight) / 2, 20);
				graphics.drawImage(background, hitFlash, (208 - backgroundHeight) / 2, 20);
				graphics.setClip(0, 0, 176, 208);
				if (hitFlash < 176) {
					hitFlash += 16;
				} else {
					hitFlash = 0;
				}

				if (revealHeight >= backgroundHeight) {
					phase = 2;
				} else {
					revealHeight += 4;
				}
				break;
			case 2:
				graphics.drawImage(background, hitFlash - 176, (208 - backgroundHeight) / 2, 20);
				graphics.drawImage(background, hitFlash, (208 - backgroundHeight) / 2, 20);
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

				graphics.drawImage(enemyImage, 121, 72, 20);
				// animFrames2 needs at least 23 frames, each with rows 0 and 2 to 5 of at least 3
				// values.
				if (animFrames2[frame][0][0] != 0) {
					drawSpriteA(animFrames2[frame][0][0], animFrames2[frame][0][1], animFrames2[frame][0][2]);
				}

				if (animFrames2[frame][2][0] != 0) {
					drawSpriteD(animFrames2[frame][2][0], animFrames2[frame][2][1], animFrames2[frame][2][2]);
				}

				if (animFrames2[frame][3][0] != 0) {
					drawSpriteB(animFrames2[frame][3][0], animFrames2[frame][3][1], animFrames2[frame][3][2]);
				}

				if (animFrames2[frame][4][0] != 0) {
					drawSpriteC(animFrames2[frame][4][0], animFrames2[frame][4][1], animFrames2[frame][4][2]);
				}

				if (animFrames2[frame][5][0] != 0) {
					drawSpriteE(animFrames2[frame][5][0], animFrames2[frame][5][1], animFrames2[frame][5][2]);
				}

				if (hitFlash < 176) {
					hitFlash += 16;
				} else {
					hitFlash = 0;
				}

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
			case 3:
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, 176, 208);

				try {
					Thread.sleep(50);
					counter = 48;
					upY = 48;
					downX = 48;
					downY = 48;
					phase = 4;
				} catch (Exception e) {
				}
				break;
			case 4:
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 176, 208);
				if (tileImage != null) {
					// 48 reaches 0 in three steps of 16, moving the two halves diagonally.
					graphics.drawImage(tileImage, counter, upY, 20);
				} else {
					tileImage = game.loadImage("/mie_up.png");
				}

				if (doorImage != null) {
					graphics.drawImage(doorImage, downX, downY, 20);
				} else {
					doorImage = game.loadImage("/mie_down.png");
				}

				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}

				if (counter > 0) {
					counter -= 16;
					upY += 16;
					downX += 16;
					downY -= 16;
				} else {
					++game.coins;
					animating = false;
					releaseImages();
					loadImages();
					entities[currentSlot][3] = 0;

					for (int i = 0; i < entities[currentSlot].length; ++i) {
						entities[currentSlot][i] = 0;
					}

					phase = 0;

					// Re-arming from soundEnabled makes the next scene stop music only when sound
					// is on.
					running = game.soundEnabled;
				}
				break;
			default:
				break;
		}
	}

	public int min(int a, int b) {
		if (a < b) {
			return a;
		} else {
			return b;
		}
	}

}
