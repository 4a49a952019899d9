import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a six-layer tile map in two passes (layers 1-3, then 4-6) and an entity list. All drawing
 * goes through the shared graphics field.
 */
public class GameCanvas2 extends Canvas implements Runnable {

    // 状态相关
    public boolean paused = false;
    public boolean running = true;
    public Image alertImage = null; // 预警图标
    public String message = null;
    public int drawCount = 0; // 绘制计数

    // 图像资源
    public Image background = null;
    public int gameState = 0;

    // 渲染相关
    public Graphics graphics; // 图形上下文

    // 角色数据
    public int[][] entities = null;

    // 地图层及其图块表
    public int[][] mapLayer1 = null;
    /**
     * Each layer is indexed [row][col]. Cell 0 is empty; a nonzero id n draws entry n-1 of the
     * table declared after that layer, so each table needs at least as many entries as its largest
     * id. Row and column limits come from mapLayer1 alone, so every layer must be at least that
     * size.
     */
    public int[] blockIds = null;
    public int[][] mapLayer2 = null;
    public int[] dataB = null;
    public int[][] collisionMap2 = null;
    public int[] dataC = null;
    public int[][] collisionMap = null;
    public int[] dataD = null;
    public int[][] blockMap = null;
    public int[] dataE = null;
    public int[][] bottomMap = null;
    public int[] dataF = null;

    // 动画和位置相关
    public int baseX = 0; // 视口X偏移
    public int baseY = 0; // 视口Y偏移
    /**
     * Shared walk phase for every entity. It cycles 0..3 in updateSprites.
     */
    public int animFrame2 = 0; // 动画帧索引

    /**
     * Per entity, [0] is the type, [1]/[2] the world position, [13] the facing 1..4, [14] the
     * state and [15] a per-state counter. From these it picks animFrame and direction, then draws
     * at the position minus baseX/baseY.
     */
    public void updateSprites() {
        // Declared outside the loop. A branch that sets neither (states 7 and 8, or a counter
        // reset) draws with the previous entity's values, or 0 for the first entity.
        int animFrame = 0, direction = 0;

        // 动画帧循环
        if (gameState == 0) {
            // The phase only advances while gameState is 0; otherwise every walking entity holds
            // its pose.
            if (animFrame2 == 0)
                animFrame2 = 1;
            else if (animFrame2 == 1)
                animFrame2 = 2;
            else if (animFrame2 == 2)
                animFrame2 = 3;
            else if (animFrame2 == 3)
                animFrame2 = 0;
        }

        // 逐个处理并绘制角色
        for (int i = 0; i < entities.length; i++) {
            // A value of 0 or less in [3] skips the entity entirely: no update, no draw, no alert.
            if (entities[i][3] <= 0) {
                continue;
            }

            // 处理各种状态
            if (entities[i][14] == 0 || entities[i][14] == 1 || entities[i][14] == 9 || entities[i][14] == 10) {
                if (entities[i][14] == 10) {
                    // This writes the shared phase. Later entities in this call, and the next
                    // call's cycle, continue from 1.
                    animFrame2 = 1;
                }

                // 处理不同方向
                if (entities[i][13] == 1) {
                    animFrame = 0;
                    // Phases 0,1,2,3 give 3,4,3,5: a middle pose between two steps.
                    direction = 3 + animFrame2;
                    if (direction == 5)
                        direction = 3;
                    else if (direction == 6)
                        direction = 5;
                    // Type 3 holds one fixed pose instead of cycling.
                    if (entities[i][0] == 3) {
                        animFrame = 0;
                        direction = 1;
                    }
                } else if (entities[i][13] == 2) {
                    animFrame = 0;
                    // Phases 0,1,2,3 give 0,1,0,2.
                    direction = 0 + animFrame2;
                    if (direction == 2)
                        direction = 0;
                    else if (direction == 3)
                        direction = 2;
                    if (entities[i][0] == 3) {
                        animFrame = 0;
                        direction = 0;
                    }
                } else if (entities[i][13] == 3) {
                    // Phases 0,1,2,3 give 1,2,1,3.
                    animFrame = 1 + animFrame2;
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
                    // Phases 0,1,2,3 give 4,5,4,6.
                    animFrame = 4 + animFrame2;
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
                if (entities[i][0] == 5) {
                    // Type 5 runs three poses of five calls each on [15]. On the call where the
                    // counter reaches 15 it resets to 0 and sets no pose.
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
                    // Other types run two poses of five calls each, then reset at 10.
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
                        // Unlike other types, type 3 uses direction 1 here, not 4.
                        if (entities[i][0] == 3) {
                            animFrame = 0;
                            direction = 1;
                        }
                    } else {
                        entities[i][15] = 0;
                    }
                }
            } else if (entities[i][14] == 3) {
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
                // Scripted turn. Facing steps 1→2→3→4→1 at counts 0, 10, 20, 30, flips to its pair
                // (1↔2, 3↔4) at 40, then steps again at 46, 56, 66 and 76. Starting at 1 this
                // gives 2,3,4,1, then 2, then 3,4,1,2, ending on 2.
                switch (entities[i][15]) {
                    case 0:
                    case 10:
                    case 20:
                    case 30:
                        // (4+1)%4 is 1, and the 0 check maps 3+1 back to 4, so facing stays within
                        // 1..4.
                        entities[i][13] = (entities[i][13] + 1) % 4;
                        if (entities[i][13] == 0) {
                            entities[i][13] = 4;
                        }
                        break;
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
                    case 90:
                        // Set to -1 so the increment below leaves state 8 starting with a count of
                        // 0.
                        entities[i][15] = -1;
                        entities[i][14] = 8;
                        break;
                    default:
                        break;
                }
                // Runs on every call of this state, including the one that switched to state 8.
                entities[i][15]++;

                // Same facing-to-pose mapping as state 0 but without the type 3 override. It also
                // draws on the call that switched to state 8.
                if (entities[i][13] == 1) {
                    animFrame = 0;
                    direction = 3 + animFrame2;
                    if (direction == 5)
                        direction = 3;
                    else if (direction == 6)
                        direction = 5;
                } else if (entities[i][13] == 2) {
                    animFrame = 0;
                    direction = 0 + animFrame2;
                    if (direction == 2)
                        direction = 0;
                    else if (direction == 3)
                        direction = 2;
                } else if (entities[i][13] == 3) {
                    animFrame = 1 + animFrame2;
                    if (animFrame == 3)
                        animFrame = 1;
                    else if (animFrame == 4)
                        animFrame = 3;
                    direction = 0;
                } else if (entities[i][13] == 4) {
                    animFrame = 4 + animFrame2;
                    if (animFrame == 6)
                        animFrame = 4;
                    else if (animFrame == 7)
                        animFrame = 6;
                    direction = 0;
                }
            } else if (entities[i][14] == 7 || entities[i][14] == 8) {
            }

            // 绘制角色
            drawEffect(graphics, direction, entities[i][1], entities[i][2], animFrame, entities[i][0], baseX, baseY);

            // 显示预警
            try {
                // The alert shows only for states 1..6. It is placed 34 pixels above the entity in
                // screen coordinates, and 0x14 is TOP|LEFT, so its top-left corner sits at that
                // point. The screen x must lie strictly between 10 and 160, and the y must be
                // positive.
                if (entities[i][14] > 0 && entities[i][14] < 7) {
                    int alertOffsetX = entities[i][1] - baseX;
                    int alertOffsetY = entities[i][2] - 34 - baseY;
                    if (alertOffsetX > 10 && alertOffsetX < 160) {
                        if (alertOffsetY > 0 && alertImage != null) {
                            graphics.drawImage(alertImage, entities[i][1] - baseX, entities[i][2] - 34 - baseY, 0x14);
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

    // 绘制背景（前三个地图层），x 为行索引，y 为列索引
    public void drawBackground(int offsetX, int offsetY) {
        // Counts background passes only; the foreground pass does not touch it.
        drawCount++;

        // Offsets are expected to be non-negative. Java division and remainder truncate toward
        // zero, so -8 gives start 0 and remainder -8, which shifts tiles right instead of
        // selecting an earlier column.
        int startX = offsetX / 16;
        int startY = offsetY / 16;
        int offsetXRemainder = offsetX % 16;
        int offsetYRemainder = offsetY % 16;

        // endX bounds rows (the x loop variable) and endY bounds columns (y): up to 12 rows and 11
        // columns of 16 pixels, clamped to the map size.
        int endX = min(startY + 12, mapLayer1.length);
        int endY = min(startX + 11, mapLayer1[0].length);

        // 未对齐图块时补画右侧一列和底部一行
        if (offsetXRemainder != 0 || offsetYRemainder != 0) {
            // A partially scrolled view needs one more column, startX+11, and one more row,
            // startY+12, both clamped to the map edge. Example: offsetX 40 gives startX 2 and
            // remainder 8, so columns 2..12 cover -8..168 and column 13 fills 168..184.
            int outRadius = min(startX + 12, mapLayer1[0].length);
            int outDeep = min(startY + 13, mapLayer1.length);

            // Within each edge tile the layers go 1, 2, 3, matching the stacking order of the
            // full-layer loops below.
            for (int x = startY; x < outDeep; x++) {
                int y = outRadius - 1;

                if (mapLayer1[x][y] != 0) {
                    drawSprite(graphics,
                        blockIds[mapLayer1[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }

                if (mapLayer2[x][y] != 0) {
                    drawSprite(graphics,
                        dataB[mapLayer2[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }

                if (collisionMap2[x][y] != 0) {
                    drawSprite(graphics,
                        dataC[collisionMap2[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }
            }
            for (int y = startX; y < outRadius; y++) {
                int x = outDeep - 1;

                if (mapLayer1[x][y] != 0) {
                    drawSprite(graphics,
                        blockIds[mapLayer1[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }

                if (mapLayer2[x][y] != 0) {
                    drawSprite(graphics,
                        dataB[mapLayer2[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }

                if (collisionMap2[x][y] != 0) {
                    drawSprite(graphics,
                        dataC[collisionMap2[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }
            }
        }

        // 画第一图层
        for (int x = startY; x < endX; x++) {
            for (int y = startX; y < endY; y++) {
                if (mapLayer1[x][y] != 0) {
                    drawSprite(graphics,
                        blockIds[mapLayer1[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }
            }
        }

        // 画第二图层
        for (int x = startY; x < endX; x++) {
            for (int y = startX; y < endY; y++) {
                if (mapLayer2[x][y] != 0) {
                    drawSprite(graphics,
                        dataB[mapLayer2[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }
            }
        }

        // 画第三图层
        for (int x = startY; x < endX; x++) {
            for (int y = startX; y < endY; y++) {
                if (collisionMap2[x][y] != 0) {
                    drawSprite(graphics,
                        dataC[collisionMap2[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }
            }
        }
    }

    // 绘制前景（后三个地图层），任一层未加载时不绘制
    public void drawForeground(int offsetX, int offsetY) {
        // Skips the whole pass if any foreground layer is missing. Bounds still come from
        // mapLayer1, so loaded layers must match its size.
        if (collisionMap == null)
            return;
        if (blockMap == null)
            return;
        if (bottomMap == null)
            return;

        int startX = offsetX / 16;
        int startY = offsetY / 16;
        int offsetXRemainder = offsetX % 16;
        int offsetYRemainder = offsetY % 16;

        int endX = min(startY + 12, mapLayer1.length);
        int endY = min(startX + 11, mapLayer1[0].length);

        // 未对齐图块时补画右侧一列和底部一行
        if (offsetXRemainder != 0 || offsetYRemainder != 0) {
            int outRadius = min(startX + 12, mapLayer1[0].length);
            int outDeep = min(startY + 13, mapLayer1.length);

            for (int x = startY; x < outDeep; x++) {
                int y = outRadius - 1;

                if (collisionMap[x][y] != 0) {
                    drawSprite(graphics,
                        dataD[collisionMap[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }

                if (blockMap[x][y] != 0) {
                    drawSprite(graphics,
                        dataE[blockMap[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }

                if (bottomMap[x][y] != 0) {
                    drawSprite(graphics,
                        dataF[bottomMap[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }
            }

            for (int y = startX; y < outRadius; y++) {
                int x = outDeep - 1;

                if (collisionMap[x][y] != 0) {
                    drawSprite(graphics,
                        dataD[collisionMap[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }

                if (blockMap[x][y] != 0) {
                    drawSprite(graphics,
                        dataE[blockMap[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }

                if (bottomMap[x][y] != 0) {
                    drawSprite(graphics,
                        dataF[bottomMap[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }
            }
        }

        // 画第四图层
        for (int x = startY; x < endX; x++) {
            for (int y = startX; y < endY; y++) {
                if (collisionMap[x][y] != 0) {
                    drawSprite(graphics,
                        dataD[collisionMap[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }
            }
        }

        // 画第五图层
        for (int x = startY; x < endX; x++) {
            for (int y = startX; y < endY; y++) {
                if (blockMap[x][y] != 0) {
                    drawSprite(graphics,
                        dataE[blockMap[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }
            }
        }

        // 画第六图层
        for (int x = startY; x < endX; x++) {
            for (int y = startX; y < endY; y++) {
                if (bottomMap[x][y] != 0) {
                    drawSprite(graphics,
                        dataF[bottomMap[x][y] - 1],
                        (y - startX) * 16 - offsetXRemainder,
                        (x - startY) * 16 - offsetYRemainder);
                }
            }
        }
    }

}
