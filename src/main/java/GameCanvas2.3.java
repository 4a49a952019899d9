import javax.microedition.lcdui.Canvas;

public class GameCanvas2 extends Canvas implements Runnable {

	public boolean paused = false;
	public boolean running = true;

	public int gameState;

	public ninjamidp g;
	public int[][] entities = null;
	public int[][] map2 = null;
	public int [][] cmap2 = null;
	public int [][] cmap = null;
	public int [][] blockmap = null;
	public int [][] deathmap = null;

	public int baseXMap2 = 0;
	public int baseYMap2 = 0;

	public int baseX = 0;
	public int baseY = 0;

	/**
	 * Prueft den Weg von Figur n zum Punkt (baseXMap2 + baseX, baseYMap2 + baseY)
	 * und setzt dabei ihre naechste Richtung (entities[n][13]).
	 * @param n Index der Figur in entities
	 * @return Move Flag
	 */
	public int chooseMove(int n) {
		
		// Return values are 0 in game state 2, 6 when out of range or blocked, 1 when clear, and 2
		// to 5 when the target is within 16 pixels on the same line.
		if (gameState == 2) return 0;
		
		int m1 = 0;
		// Gibt es einen Pfad zur nächsten Position?
		boolean found = false;
		int sr = (entities[n][6] + 1) * 16;
		// Squared distances avoid a square root. With entities[n][6] = 4, sr is 80, and a target
		// farther than 80 pixels (6400 squared) returns 6.
		if (
			((entities[n][1] - baseX - baseXMap2) * (entities[n][1] - baseX - baseXMap2) + 
			(entities[n][2] - baseY - baseYMap2) * (entities[n][2] - baseY  - baseYMap2)) > 
			sr * sr
		) {
			return 6;
		} else {
			// Winkel zum Ziel, voller Kreis = 4096
			int mAngle = MathUtil.angle(entities[n][2]-baseYMap2-baseY, baseXMap2+baseX-entities[n][1]);
				
			
			// Any exception in the sector checks, such as a zero hb or wb in a division or a block
			// index outside a map, lands in the empty catch below. m1 and entities[n][13] then
			// keep whatever was set before it.
			try {
				
				int m1xB = 0, m1yB = 0 ;
				
				int resKP1 = 0, resK = 0; 
				
				// in 16er Bloecken
				int bP1X = entities[n][1]/16;
					// A coordinate exactly on a block edge counts to the block left of or above
					// it, so x = 32 gives block 1, not 2, while 0 stays at block 0.
					if (entities[n][1]% 16 == 0 && bP1X > 0) --bP1X;
				
				int bP1Y = entities[n][2]/16;
					if (entities[n][2]% 16 == 0 && bP1Y > 0) --bP1Y;
			
				
				int bO1X = (baseXMap2+baseX)/16;
					if ((baseXMap2+baseX)% 16 == 0 && bO1X > 0) --bO1X;
				
				int bO1Y = (baseYMap2+baseY)/16;
					if ((baseYMap2+baseY)% 16 == 0 && bO1Y > 0) --bO1Y;
				
				// 1 means the way looks clear. Any blocked probe or blocked line-of-sight cell
				// turns it into 6.
				m1 = 1;
					
				// The sectors split the 4096 circle into quarters centred on up (1024), left
				// (2048), down (3072) and right (0). The tests are strict, so an angle of exactly
				// 512, 1536, 2560 or 3584 matches no sector and m1 stays 1.
				if (mAngle > 512 && mAngle < 1536) {
					// Ziel liegt oberhalb

					resKP1 = 0;
						
						if (baseX + baseXMap2 > entities[n][1] ) {
							resK = 1; // Ziel rechts von der Figur
							
							// The probe lies entities[n][5] + 6 pixels ahead of the figure. In the
							// up and down sectors the sideways step is tried first and the
							// vertical one is the fallback. Direction codes are 1 up, 2 down, 3
							// right and 4 left.
							if (canMoveToPixel(entities[n][1] +  entities[n][5] + 6 , entities[n][2],1))
								entities[n][13] = 3;
							else if (canMoveToPixel(entities[n][1], entities[n][2] - entities[n][5] - 6, 2))
								entities[n][13] = 1;
							else m1 = 6;
						} else {
							resK = -1; // Ziel links von der Figur
							
							if (canMoveToPixel(entities[n][1] - entities[n][5] - 6, entities[n][2],1))
								entities[n][13] = 4;
							else if (canMoveToPixel(entities[n][1], entities[n][2] - entities[n][5] - 6, 2))
								entities[n][13] = 1;
							else m1 = 6;
						}

						// Sichtlinie in Bloecken von der Figur zum Ziel pruefen
						if (resK == 1) {
							int hb = bP1Y - bO1Y, // Deltas
								wb = bO1X - bP1X;

							// The loop runs hb + 1 times so the target's own block is tested too.
							// With bP1Y = 10, bO1Y = 7 and wb = 3 it visits (bP1X, 10), (bP1X+1,
							// 9), (bP1X+2, 8) and (bP1X+3, 7).
							for (int t = 0; t < hb+1; ++t) {
								int targetX = bP1X + t * wb / hb; // aktuelles Ziel
								int targetY = bP1Y - t; // von P1 aus.

								if (cmap2[targetY][targetX] != 0) m1 = 6;
								else if (cmap != null && cmap[targetY][targetX] != 0) m1 = 6;
								else if (blockmap != null && blockmap[targetY][targetX] != 0) m1 = 6;
								else if (deathmap != null && deathmap[targetY][targetX] != 0) m1 = 6;
								else continue;
								break;
							}
							
							
						} else if (resK == -1) {
							int hb = bP1Y - bO1Y, // Deltas
								wb = bP1X - bO1X;
								

							for (int t = 0; t < hb+1; ++t) {
								int targetX = bP1X - t * wb / hb; // aktuelles Ziel
								int targetY = bP1Y - t; // von P1 aus.
								

								if (cmap2[targetY][targetX] != 0) m1 = 6;
								else if (cmap != null && cmap[targetY][targetX] != 0) m1 = 6;
								else if (blockmap != null && blockmap[targetY][targetX] != 0) m1 = 6;
								else if (deathmap != null && deathmap[targetY][targetX] != 0) m1 = 6;
								else continue;
								break;
							}

						}						
						
				
				} if (mAngle > 2560 && mAngle < 3584) {
					// Ziel liegt unterhalb
					
					resKP1 = 0;
					
					
					if (baseX + baseXMap2 > entities[n][1] ) {
						resK = 1; // Ziel rechts von der Figur
						if (canMoveToPixel(entities[n][1] +  entities[n][5] + 6, entities[n][2],1))
								entities[n][13] = 3;
						else if (
								canMoveToPixel(entities[n][1], entities[n][2] + entities[n][5]  + 6, 2)								
								) entities[n][13] = 2;
						else m1 = 6;
						
					} else {
						resK = -1; // Ziel links von der Figur
						
						if (canMoveToPixel(entities[n][1] - entities[n][5] - 6, entities[n][2],1))
								entities[n][13] = 4;
						else if (
								canMoveToPixel(entities[n][1], entities[n][2] + entities[n][5]  + 6, 2))								
						 entities[n][13] = 2;	
						 else m1 = 6;					
					}

					if (resK == 1) {
						int hb = bO1Y - bP1Y, // Deltas
							wb = bO1X - bP1X;
						for (int t = 0; t < hb+1; ++t) {
							int targetX = bP1X + t * wb / hb; // aktuelles Ziel
							int targetY = bP1Y + t; // von P1 aus.
							// In mode 5 only map2 counts as an obstacle. Otherwise any non-zero
							// cell in cmap2, or in one of the other maps that is not null, blocks
							// the line.
							boolean os = g.mode == 5 ? map2[targetY][targetX] != 0
									: cmap2[targetY][targetX] != 0
									|| cmap != null && cmap[targetY][targetX] != 0
									|| blockmap != null && blockmap[targetY][targetX] != 0
									|| deathmap != null && deathmap[targetY][targetX] != 0;
							if (os) {
								m1 = 6; break;
							}
						}
					} else if (resK == -1) {
						int hb = bO1Y - bP1Y, // Deltas
							wb = bP1X - bO1X;
						for (int t = 0; t < hb+1; ++t) {
							int targetX = bP1X - t * wb / hb; // aktuelles Ziel
							int targetY = bP1Y + t; // von P1 aus.
							boolean os = g.mode == 5 ? map2[targetY][targetX] != 0
									: cmap2[targetY][targetX] != 0
									|| cmap != null && cmap[targetY][targetX] != 0
									|| blockmap != null && blockmap[targetY][targetX] != 0
									|| deathmap != null && deathmap[targetY][targetX] != 0;
							if (os) {
								m1 = 6; break;
							}
						}

					}										
				} if (mAngle > 3584 || mAngle < 512) {
					// Ziel liegt rechts
					
					resKP1 = 0;
										
					// Here the vertical step is preferred and the horizontal one is the fallback.
					if (baseY + baseYMap2 < entities[n][2]) {
						resK = 1; // Ziel oberhalb der Figur
						if (canMoveToPixel(entities[n][1], entities[n][2] -  entities[n][5] - 6 ,1))
								entities[n][13] = 1;
						else if (
								canMoveToPixel(entities[n][1] + entities[n][5]  + 6, entities[n][2], 2)								
								) entities[n][13] = 3;
						else m1 = 6;
						
					} else {
						resK = -1; // Ziel unterhalb der Figur
						
						if (canMoveToPixel(entities[n][1], entities[n][2] + entities[n][5] + 6, 1))
								entities[n][13] = 2;
						else if (
								canMoveToPixel(entities[n][1] +  entities[n][5] + 6 , entities[n][2], 2))								
						 entities[n][13] = 3;	
						 else m1 = 6;					
					}

					if (resK == 1) {
						int hb = bP1Y - bO1Y, // Deltas
							wb = bO1X - bP1X;
						// For a target mostly to the side, the loop steps one block column at a
						// time and interpolates the row. A zero wb throws here and ends the checks
						// through the catch.
						for (int t = 0; t < wb+1; ++t) {
							int targetX = bP1X + t; // aktuelles Ziel
							int targetY = bP1Y - hb * t / wb; // von P1 aus.
							boolean os = g.mode == 5 ? map2[targetY][targetX] != 0
									: cmap2[targetY][targetX] != 0
									|| cmap != null && cmap[targetY][targetX] != 0
									|| blockmap != null && blockmap[targetY][targetX] != 0
									|| deathmap != null && deathmap[targetY][targetX] != 0;
							if (os) {
								m1 = 6; break;
							}
						}
					} else if (resK == -1) {
						int hb = bO1Y - bP1Y, // Deltas
							wb = bO1X - bP1X;
						for (int t = 0; t < wb+1; ++t) {
							int targetX = bP1X + t; // aktuelles Ziel
							int targetY = bP1Y + hb * t / wb; // von P1 aus.
							boolean os = g.mode == 5 ? map2[targetY][targetX] != 0
									: cmap2[targetY][targetX] != 0
									|| cmap != null && cmap[targetY][targetX] != 0
									|| blockmap != null && blockmap[targetY][targetX] != 0
									|| deathmap != null && deathmap[targetY][targetX] != 0;
							if (os) {
								m1 = 6; break;
							}
						}

					}										
				} if (mAngle > 1536 && mAngle < 2560) {
					// Ziel liegt links
					resKP1 = 0;	
					
					if (baseY + baseYMap2 < entities[n][2]) {
						resK = 1; // Ziel oberhalb der Figur
						if (canMoveToPixel(entities[n][1], entities[n][2] -  entities[n][5] - 6,1))
								entities[n][13] = 1;
						else if (
								canMoveToPixel(entities[n][1] - entities[n][5]  - 6, entities[n][2], 2)								
								) entities[n][13] = 4;
						else m1 = 6;
						
					} else {
						resK = -1; // Ziel unterhalb der Figur
						if (canMoveToPixel(entities[n][1], entities[n][2] + entities[n][5] + 6, 1))
								entities[n][13] = 2;
						else if (
								canMoveToPixel(entities[n][1] - entities[n][5]  - 6, entities[n][2], 2))								
						 entities[n][13] = 4;	
						 else m1 = 6;					
					}

					if (resK == 1) {
						int hb = bP1Y - bO1Y, // Deltas
							wb = bP1X - bO1X;
						for (int t = 0; t < wb+1; ++t) {
							int targetX = bP1X - t; // aktuelles Ziel
							int targetY = bP1Y - hb * t / wb; // von P1 aus.
							boolean os = g.mode == 5 ? map2[targetY][targetX] != 0
									: cmap2[targetY][targetX] != 0
									|| cmap != null && cmap[targetY][targetX] != 0
									|| blockmap != null && blockmap[targetY][targetX] != 0
									|| deathmap != null && deathmap[targetY][targetX] != 0;
							if (os) {
								m1 = 6; break;
							}
						}
					} else if (resK == -1) {
						int hb = bO1Y - bP1Y, // Deltas
							wb = bP1X - bO1X;
						for (int t = 0; t < wb+1; ++t) {
							int targetX = bP1X - t; // aktuelles Ziel
							int targetY = bP1Y + hb * t / wb; // von P1 aus.
							boolean os = g.mode == 5 ? map2[targetY][targetX] != 0
									: cmap2[targetY][targetX] != 0
									|| cmap != null && cmap[targetY][targetX] != 0
									|| blockmap != null && blockmap[targetY][targetX] != 0
									|| deathmap != null && deathmap[targetY][targetX] != 0;
							if (os) {
								m1 = 6; break;
							}
						}
					}															
				}
				
			}
			catch (Exception e) {
			}

		}

		// Ziel in gleicher Zeile oder Spalte: Richtung setzen oder Nahbereich melden
		if (m1 == 1) {
			// This is only reached while the way is clear. When the figure shares the target's
			// exact pixel row or column, it overrides the sector direction. Farther than 16
			// pixels, the figure steps towards the target. Closer, the method returns 4 (target
			// right), 5 (left), 3 (below) or 2 (above). Identical positions leave m1 at 1.
			if (this.baseY+baseYMap2 == entities[n][2]) {
				if (baseXMap2 + baseX > entities[n][1] ) {
					if (baseXMap2 + baseX - 16 > entities[n][1]) {
						entities[n][13] = 3;
					} else {
						m1 = 4;
					}
				} else if (baseXMap2 + baseX < entities[n][1] ) {
					if (baseXMap2 + baseX + 16 < entities[n][1]) {
						entities[n][13] = 4;
					} else {
						m1 = 5;
					}				
				}
			} else if (baseXMap2 + baseX == entities[n][1]) {
				if (this.baseY+baseYMap2 > entities[n][2]) {
					if (this.baseY+baseYMap2 - 16 > entities[n][2]) {
						entities[n][13]=2;
					} else {
						m1 = 3;
					}
				} else if (this.baseY+baseYMap2 < entities[n][2]) {
					if (this.baseY+baseYMap2 + 16 < entities[n][2]) {
						entities[n][13]=1;
					} else {
						m1 = 2;
					}			
				}
			}
		}
		

		return m1;
	}	
}
