import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that holds the level's tile layers, entities and event points, and picks entity actions
 * in chooseAction.
 */
public class GameCanvas2 extends Canvas implements Runnable {
	public boolean paused = false;
	public boolean running = true;
	public Image backBuffer = null;
	public int gameState = 0;

	public ninjamidp game;
	/**
	 * Per entity: [0] kind, [1] and [2] pixel x and y, [6] reach in tiles, [13] move direction (1
	 * up, 2 down, 3 right, 4 left), [15] cleared when a point is reached.
	 */
	public int[][] entities = null;
	/**
	 * Map layers are indexed [tile y][tile x]. Only collisionMap, blockMap and bottomMap are
	 * checked for null before use.
	 */
	public int[][] mapLayer2 = null;
	public int[][] collisionMap2 = null;
	public int[][] eventPoints = null;
	public int[][] collisionMap = null;
	public int[][] blockMap = null;
	public int[][] bottomMap = null;

	/**
	 * Returns 0 when no point fits the entity's kind, 6 when a point is out of reach or blocked, 9
	 * when heading for one and 10 when next to one. The loop never breaks, so the last fitting
	 * point decides the result, while earlier ones may already have written [13], [15] and their
	 * own kind.
	 */
	public int chooseAction(int id) {
		// Returns before any array is read, so the arrays may still be null in this state.
		if (gameState == 2) {

			// No action in this state
			return 0;
		}

		int action = 0;

		int i = 0; // for loop counter
		int x = 0; // temporary variable
		int y = 0; // temporary variable

		// Reach is one tile more than [6], in pixels: [6] = 2 gives 48 px. The check below
		// compares squared distances to each tile centre (tile * 16 + 8), so no square root is
		// needed.
		int maxSnoopDistance = (entities[id][6] + 1) * 16;

		// Kind 2 points serve every entity kind except 1, and kind 3 points serve only kind 1.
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
					// The y difference is entity minus target, so a target above gives a positive
					// first argument. Both axes are shifted by one tile.
					int angle = Utils.atan2(entities[id][2] - ((eventPoints[i][2] * 16) + 8) + 16, ((eventPoints[i][1] * 16) + 8) - 16 - entities[id][1]);
					int lineX = 0; // To help check the line
					int lineY = 0; // To help check the line

					// A pixel on an exact tile edge counts toward the tile left or above, except
					// at tile 0: x = 32 gives tile 1, not 2.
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

					if (action == 9) {
						// The straight-line cases run first; if one sets action 10, the obstacle
						// checks below are skipped.
						if((eventPoints[i][2] * 16) + 8 == entities[id][2]) {
							// Same row
							if((eventPoints[i][1] * 16) + 8 > entities[id][1]) {
								// The entity keeps moving only while the target centre is more
								// than one tile (16 px) away.
								if((eventPoints[i][1] * 16) + 8 - 16 > entities[id][1]) {
									// To the right
									entities[id][13] = 3;
								} else {
									// Already next to it
									action = 10;
									// Setting the point's kind to 0 means it matches neither 2 nor
									// 3 and is never chosen again.
									entities[id][15] = 0;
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

					// Now to go around obstacles!
					if (action == 9) {

						// Target roughly above
						if(angle > 512 && angle < 1536) {
							int dir = 0; // -1 = left, 0 = none, 1 = right

							// Figure out if we should move left or right
							if(eventPoints[i][1] * 16 + 8 > entities[id][1]) {
								// Look towards the right
								dir = 1;

								// Try stepping sideways toward the target first, probing [5] + 6
								// px ahead, and fall back to the vertical step.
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
							// integer division. With left = 4 and width = 2, the offsets are 0, 0,
							// 1, 1, 2, and both ends are included.
							if(dir == 1) {
								// Bottom left to top right
								int left = mapY - eventPoints[i][2];
								int width = eventPoints[i][1] - mapX;
								for(int i1 = 0; i1 < left + 1; i1++)
								{
									x = mapX + (width * i1 / left);
									y = mapY - i1;
									// On level type 5 only mapLayer2 blocks. Otherwise, any
									// nonzero cell on collisionMap2 or any non-null layer blocks.
									// Blocking sets action 6 but leaves [13] as chosen above.
									if((game.levelType == 5 ? mapLayer2[y][x] == 0 : (collisionMap2[y][x] == 0 && (collisionMap == null || collisionMap[y][x] == 0) && (blockMap == null || blockMap[y][x] == 0) && (bottomMap == null || bottomMap[y][x] == 0))))
										continue;
									action = 6;
									break;
								}
							} else

							if(dir == -1) {
								// Bottom right to top left
								int left = mapY - eventPoints[i][2];
								int width = mapX - eventPoints[i][1];
								for(int i1 = 0; i1 < left + 1; i1++)
								{
									x = mapX - (width * i1 / left);
									y = mapY - i1;
									if((game.levelType == 5 ? mapLayer2[y][x] == 0 : (collisionMap2[y][x] == 0 && (collisionMap == null || collisionMap[y][x] == 0) && (blockMap == null || blockMap[y][x] == 0) && (bottomMap == null || bottomMap[y][x] == 0))))
										continue;
									action = 6;
									break;
								}
							}
						}

						// Target roughly below
						if(angle > 2560 && angle < 3584) {
							int dir = 0; // -1 = left, 0 = none, 1 = right

							// Figure out if we should move left or right
							if(eventPoints[i][1] * 16 + 8 > entities[id][1]) {
								// Look towards the right
								dir = 1;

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

							if(dir == 1) {
								// Top left to bottom right
								int left = eventPoints[i][2] - mapY;
								int width = eventPoints[i][1] - mapX;
								for(int i1 = 0; i1 < left + 1; i1++)
								{
									x = mapX + (width * i1 / left);
									y = mapY + i1;
									if((game.levelType == 5 ? mapLayer2[y][x] == 0 : (collisionMap2[y][x] == 0 && (collisionMap == null || collisionMap[y][x] == 0) && (blockMap == null || blockMap[y][x] == 0) && (bottomMap == null || bottomMap[y][x] == 0))))
										continue;
									action = 6;
									break;
								}
							} else

							if(dir == -1) {
								// Top right to bottom left
								int left = eventPoints[i][2] - mapY;
								int width = mapX - eventPoints[i][1];
								for(int i1 = 0; i1 < left + 1; i1++)
								{
									x = mapX - (width * i1 / left);
									y = mapY + i1;
									if((game.levelType == 5 ? mapLayer2[y][x] == 0 : (collisionMap2[y][x] == 0 && (collisionMap == null || collisionMap[y][x] == 0) && (blockMap == null || blockMap[y][x] == 0) && (bottomMap == null || bottomMap[y][x] == 0))))
										continue;
									action = 6;
									break;
								}
							}
						}

						// Target roughly to the right
						if(angle > 3584 || angle < 512) {
							int dir = 0; // -1 = down, 0 = none, 1 = up

							// Figure out if we should move up or down
							if(eventPoints[i][2] * 16 + 8 < entities[id][2]) {
								// Look upwards
								dir = 1;

								// For targets left or right, the vertical step is tried first and
								// the sideways step is the fallback.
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

							if(dir == 1) {
								// Bottom left to top right
								int left = mapY - eventPoints[i][2];
								int width = eventPoints[i][1] - mapX;
								// Here the line steps one column at a time and the row is found by
								// integer division.
								for(int i1 = 0; i1 < width + 1; i1++)
								{
									x = mapX + i1;
									y = mapY - (left * i1 / width);
									if((game.levelType == 5 ? mapLayer2[y][x] == 0 : (collisionMap2[y][x] == 0 && (collisionMap == null || collisionMap[y][x] == 0) && (blockMap == null || blockMap[y][x] == 0) && (bottomMap == null || bottomMap[y][x] == 0))))
										continue;
									action = 6;
									break;
								}
							} else

							if(dir == -1) {
								// Top left to bottom right
								int left = eventPoints[i][2] - mapY;
								int width = eventPoints[i][1] - mapX;
								for(int i1 = 0; i1 < width + 1; i1++)
								{
									x = mapX + i1;
									y = mapY + (left * i1 / width);
									if((game.levelType == 5 ? mapLayer2[y][x] == 0 : (collisionMap2[y][x] == 0 && (collisionMap == null || collisionMap[y][x] == 0) && (blockMap == null || blockMap[y][x] == 0) && (bottomMap == null || bottomMap[y][x] == 0))))
										continue;
									action = 6;
									break;
								}
							}
						}

						// Target roughly to the left
						if(angle > 1536 && angle < 2560) {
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

							if(dir == 1) {
								// Bottom right to top left
								int left = mapY - eventPoints[i][2];
								int width = mapX - eventPoints[i][1];
								for(int i1 = 0; i1 < width + 1; i1++)
								{
									x = mapX - i1;
									y = mapY - (left * i1 / width);
									if((game.levelType == 5 ? mapLayer2[y][x] == 0 : (collisionMap2[y][x] == 0 && (collisionMap == null || collisionMap[y][x] == 0) && (blockMap == null || blockMap[y][x] == 0) && (bottomMap == null || bottomMap[y][x] == 0))))
										continue;
									action = 6;
									break;
								}
							} else

							if(dir == -1) {
								// Top right to bottom left
								int left = eventPoints[i][2] - mapY;
								int width = mapX - eventPoints[i][1];
								for(int i1 = 0; i1 < width + 1; i1++)
								{
									x = mapX - i1;
									y = mapY + (left * i1 / width);
									if((game.levelType == 5 ? mapLayer2[y][x] == 0 : (collisionMap2[y][x] == 0 && (collisionMap == null || collisionMap[y][x] == 0) && (blockMap == null || blockMap[y][x] == 0) && (bottomMap == null || bottomMap[y][x] == 0))))
										continue;
									action = 6;
									break;
								}
							}
						}
					}
				}
			}
		}

		// This is the outcome for the last fitting point in eventPoints.
		return action;
	}


}
