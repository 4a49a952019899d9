import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public boolean paused = false;
    public boolean running = true;
    /**
     * Recomputed on every update() from the entity states.
     */
    public int energy = 0;
    public boolean bossSpawned = false;
    public Image[] bossImages = null;
    public String[] menuItems = null;
    public int displayMode = 0;
    public String message = null;
    public int[] blockTiles = null;
    public Image backgroundImage = null;
    public Image titleImage = null;
    public int[][][] mapLayers = null;
    public Image hudImage = null;
    public Image dialogImage = null;
    public int effectType = 0;
    public int gameState = 0;
    public ninjamidp game;
    public int mode = 0;
    public int[][] entities = null;
    public Image[][] tileImages = null;
    public int[][] mapLayer2 = null;
    public int[][] collisionMap2 = null;
    public int[][] collisionMap = null;
    public int[][] blockMap = null;
    public int[][] bottomMap = null;
    /**
     * inventory[0] gates update() and is reduced when entities in states 2-5 land a hit.
     */
    public int[] inventory = new int[50];
    public int offsetX2 = 0;
    public int offsetY = 0;
    public int baseX = 0;
    public int baseY = 0;

    // Advances every living entity's state machine (index 14 = state, 13 = direction, 15 = timer)
    // and spawns the boss once the last stage has been cleared.
    public void update() {
        // Any exception ends the tick silently; changes already made to entities are kept.
        try {
            // Nothing moves while a dialog or effect is showing, in modes 14 and 16, while
            // game.busy is set, in gameState 1, or once inventory[0] has fallen below 1.
            if (displayMode != 0 || mode == 14 || mode == 16 || effectType != 0 || game.busy || gameState == 1 || inventory[0] < 1) {
                return;
            }
            energy = 0;
            for (int i = 0; i < entities.length; i++) {
                if (entities[i][3] > 0) {
                    switch (entities[i][14]) {
                        case 0: {
                            if (entities[i][0] != 3) {
                                entities[i][14] = checkTarget(i);
                                switch (entities[i][13]) {
                                    case 1: {
                                        // Patrol stops one step short of the bound: with y 100,
                                        // step 4 and bound 96, 100 - 4 = 96 is not greater than
                                        // 96, so the entity turns to direction 2 instead of
                                        // moving. Direction 1 decreases y toward [12], 2 increases
                                        // it toward [10], 3 increases x toward [11], 4 decreases
                                        // it toward [9].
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
                            } else if (entities[i][1] / 16 == (baseX + offsetX2) / 16) {
                                if (entities[i][13] == 1 && entities[i][2] / 16 - (baseY + offsetY) / 16 < 10 && entities[i][2] / 16 - (baseY + offsetY) / 16 > 0) {
                                    entities[i][14] = 2;
                                } else if (entities[i][13] == 2 && (baseY + offsetY) / 16 - entities[i][2] / 16 < 10 && (baseY + offsetY) / 16 - entities[i][2] / 16 > 0) {
                                    entities[i][14] = 3;
                                }
                            } else if (entities[i][2] / 16 == (baseY + offsetY) / 16) {
                                if (entities[i][13] == 3 && (baseX + offsetX2) / 16 - entities[i][1] / 16 < 10 && (baseX + offsetX2) / 16 - entities[i][1] / 16 > 0) {
                                    entities[i][14] = 4;
                                } else if (entities[i][13] == 4 && entities[i][1] / 16 - (baseX + offsetX2) / 16 < 10 && entities[i][1] / 16 - (baseX + offsetX2) / 16 > 0) {
                                    entities[i][14] = 5;
                                }
                            }
                            break;
                        }
                        case 1: {
                            // The chase step ignores the patrol bounds; a result of 0 drops the
                            // entity to state 6 with its timer cleared.
                            entities[i][14] = chooseMove(i);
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
                            if (entities[i][14] == 0) {
                                entities[i][14] = 6;
                                entities[i][15] = 0;
                            }
                            break;
                        }
                        // State 8 puts the entity back at ([9], [10]) and faces it toward ([11],
                        // [12]): vertically when the x values match, else direction 3 when [9] <
                        // [11] and 4 otherwise. It then resumes patrolling.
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
                        case 9: {
                            entities[i][14] = chooseAction(i);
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
                        case 2:
                        case 3:
                        case 4:
                        case 5: {
                            try {
                                if (entities[i][0] != 3) {
                                    try {
                                        // If chooseMove throws, the state is left unchanged for
                                        // this tick.
                                        entities[i][14] = chooseMove(i);
                                    } catch (Exception e) {
                                    }
                                } else if (entities[i][1] / 16 == (baseX + offsetX2) / 16) {
                                    if (entities[i][13] == 1 && entities[i][2] / 16 - (baseY + offsetY) / 16 < 10 && entities[i][2] / 16 - (baseY + offsetY) / 16 > 0) {
                                        entities[i][14] = 2;
                                    } else if (entities[i][13] == 2 && (baseY + offsetY) / 16 - entities[i][2] / 16 < 10 && (baseY + offsetY) / 16 - entities[i][2] / 16 > 0) {
                                        entities[i][14] = 3;
                                    } else {
                                        entities[i][14] = 0;
                                    }
                                } else if (entities[i][2] / 16 == (baseY + offsetY) / 16) {
                                    if (entities[i][13] == 3 && (baseX + offsetX2) / 16 - entities[i][1] / 16 < 10 && (baseX + offsetX2) / 16 - entities[i][1] / 16 > 0) {
                                        entities[i][14] = 4;
                                    } else if (entities[i][13] == 4 && entities[i][1] / 16 - (baseX + offsetX2) / 16 < 10 && entities[i][1] / 16 - (baseX + offsetX2) / 16 > 0) {
                                        entities[i][14] = 5;
                                    } else {
                                        entities[i][14] = 0;
                                    }
                                } else {
                                    // A type 3 entity that has lost its line of sight returns to
                                    // patrol.
                                    entities[i][14] = 0;
                                }
                                // Damage lands only on the tick the timer equals 10 for type 5, or
                                // 5 for other types. This state does not advance the timer itself.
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
                        case 6: {
                            // The timer is not advanced here, so the entity moves only on ticks
                            // where the timer holds 41 to 45.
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
                            if (checkTarget(i) == 1) {
                                entities[i][14] = 1;
                                entities[i][15] = 0;
                                break;
                            }
                            break;
                        }
                        case 7: {
                            entities[i][14] = chooseAction(i);
                            break;
                        }
                        case 10: {
                            // Starting from 0, the entity waits 101 ticks before the timer resets
                            // and it returns to state 6.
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
                // energy is rebuilt every tick. Any entity in states 1-5 forces 90. Otherwise the
                // first state-6 entity found while energy is still 0 sets 90 minus its timer
                // capped at 90, e.g. timer 30 gives 60 and timer 120 gives 0. Entities with [3] <=
                // 0 skip the state machine but still count here.
                if (entities[i][14] >= 1 && entities[i][14] <= 5) {
                    energy = 90;
                }
                if (entities[i][14] == 6 && energy == 0) {
                    energy = 90 - ((entities[i][15] <= 90) ? entities[i][15] : 90);
                }
            }
            // bossSpawned becomes true only in mode 5 when no entity has [3] > 0; once true it is
            // never reset here.
            if (game.mode == 5 && !bossSpawned) {
                bossSpawned = true;
                for (int i = 0; i < entities.length; ++i) {
                    if (entities[i][3] > 0) {
                        bossSpawned = false;
                        break;
                    }
                }
            }
            // Runs once per boss: writing 5 into entities[0][0] below makes this false on later
            // ticks. The frame is drawn and flushed before the tile images are dropped, so that
            // frame still shows its tiles.
            if (entities[0][0] != 5 && bossSpawned) {
                this.render();
                this.refresh();
                System.out
                        .println("gamecanvas_boss_appear_neicun_1 = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
                // Every tile image is released and the heap collected before the seven boss images
                // load, so the two sets never have to fit in memory together.
                for (int i = 0; i < this.tileImages.length; i++) {
                    if (this.tileImages[i] != null) {
                        for (int j = 0; j < this.tileImages[i].length; j++) {
                            this.tileImages[i][j] = null;
                        }
                    }
                }
                System.gc();
                System.out
                        .println("gamecanvas_boss_appear_neicun_2 = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
                // Slot 0 is reused for the boss; the other rows stay as they are, all with [3] <=
                // 0. Its bounds pin x at 200 and let y patrol between 136 and 200, starting in
                // direction 2 (increasing y). Each hit takes 100 from inventory[0].
                entities[0][0] = 5;
                entities[0][1] = 200;
                entities[0][2] = 136;
                entities[0][3] = 1000;
                entities[0][4] = 1000;
                entities[0][5] = 4;
                entities[0][6] = 7;
                entities[0][7] = 1024;
                entities[0][8] = 100;
                entities[0][9] = 200;
                entities[0][10] = 200;
                entities[0][11] = 200;
                entities[0][12] = 136;
                entities[0][13] = 2;
                entities[0][14] = 0;
                entities[0][15] = 0;

                for (int i = 0; i < tileImages.length; ++i) {
                    if (tileImages[i] != null) {
                        for (int j = 0; j < tileImages[i].length; ++j) {
                            tileImages[i][j] = null;
                        }
                    }
                }
                System.gc();
                System.out
                        .println("gamecanvas_boss_appear_neicun_3 = " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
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
        boolean onBlock = false;
        if (checkType == 1) {
            int moveX = loc[0];
            int moveY = loc[2];
            // Bounds come from collisionMap, which must be non-empty and rectangular.
            if (moveX < 0 || moveX >= collisionMap[0].length || moveY < 0 || moveY >= collisionMap.length) {
                return false;
            }
            // Check types 1 and 2 behave the same; any other checkType returns false. loc[0] is
            // the column and loc[2] the row, as returned by locateTile.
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
        // An unrecognised checkType skips every check and returns true.
        boolean canMove = true;
        if (checkType == 1) {
            int moveX = loc[0];
            int moveY = loc[2];
            // Bounds come from collisionMap2. mapLayer2, collisionMap, blockMap and bottomMap are
            // indexed with the same cell, so they must be at least as large. A non-zero cell in
            // any checked layer blocks.
            if (moveX < 0 || moveX > collisionMap2[0].length - 1 || moveY < 0 || moveY > collisionMap2.length - 1) {
                return false;
            }
            // mapLayer2 blocks movement only in game.mode 5.
            if (game.mode == 5 && mapLayer2[moveY][moveX] != 0) {
                return false;
            }
            if (collisionMap2[moveY][moveX] != 0) {
                return false;
            }
            // With collisionMap null, blockMap and bottomMap are not read either.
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
            if (game.mode == 5 && mapLayer2[moveY][moveX] != 0) {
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

    public boolean canMoveToPixel(int pX, int pY, int checkType) {
        boolean canMove = true;
        int moveX = 0;
        int moveY = 0;
        if (checkType == 1) {
            // A pixel exactly on a tile edge belongs to the tile left of or above it: pX 32 gives
            // tile 1, pX 33 gives tile 2, and pX 0 stays 0.
            moveX = pX / 16;
            if (pX % 16 == 0 && moveX > 0) {
                --moveX;
            }
            moveY = pY / 16;
            if (pY % 16 == 0 && moveY > 0) {
                --moveY;
            }
            // Unlike canMoveTo, the bounds here come from collisionMap.
            if (moveX < 0 || moveX >= collisionMap[0].length || moveY < 0 || moveY >= collisionMap.length) {
                return false;
            }
            if (game.mode == 5 && mapLayer2[moveY][moveX] != 0) {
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
            if (moveX < 0 || moveX >= collisionMap[0].length || moveY < 0 || moveY >= collisionMap.length) {
                return false;
            }
            if (game.mode == 5 && mapLayer2[moveY][moveX] != 0) {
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
        int[] loc = new int[4];
        loc[0] = mX / 16;
        // loc[1] marks where mX lies inside its tile: remainders 5 to 11 give 1, the outer bands
        // give 2. mX 32 gives column 1 with loc[1] 2; mX 37 gives column 2 with loc[1] 1. loc[3]
        // is always 2.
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
        loc[2] = mY / 16;
        loc[3] = 2;
        // The index game.mode / 2 + game.mode % 2 - 1 is 0 for mode 1 and 1 for mode 3. As
        // (column, row), tile (16, 2) opens the dialog in mode 1 and tile (48, 6) in mode 3.
        if (game.mode == 1) {
            if (loc[2] == 2 && loc[0] == 16) {
                displayMode = 1;
                message = dialogTexts[game.mode / 2 + game.mode % 2 - 1];
            }
        } else if (game.mode == 3 && loc[2] == 6 && loc[0] == 48) {
            displayMode = 1;
            message = dialogTexts[game.mode / 2 + game.mode % 2 - 1];
        }
        return loc;
    }
}
