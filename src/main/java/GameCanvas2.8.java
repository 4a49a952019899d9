import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameCanvas2.java - 游戏画布二
 * 处理场景绘制、按键和图像与地图数据的加载
 */
public class GameCanvas2 extends Canvas implements Runnable {

    // ========== 游戏主引用 ==========
    public ninjamidp game;                  // 主游戏类引用
    public boolean running = true;
    public boolean paused = false;
    public int mode;                        // 当前模式

    // ========== 图像资源 ==========
    public Image frameImage;                // 边框图像 (/frame.png)
    public Image innerImage;                // /iner.png
    public int innerImageHeight;            // innerImage 的高度
    public Image arrowLeftImage;            // 左箭头图像
    public Image arrowRightImage;           // 右箭头图像
    public Image keyImage;                  // /shu_1.png
    public Image alertImage;                // 叹号图像 (/tanhao.png)
    public Image bgImage;
    public Image mieUpImage;                // /mie_up.png
    public Image mieDownImage;              // /mie_down.png
    public Image charImage;                 // /char_a.png
    public Image charFaceImage;             // /face_a.png
    public Image per01Image;                // /per01_a.png
    public Image per02Image;                // /per02_a.png
    public Image[] charFrames;              // 角色图像 (/char_img.dat)
    public Image enemyImage;                // 敌人图像
    public Image faceImage;                 // 界面头像图像
    public Image barMiddle;                 // 界面框图像1
    public Image barEnd;                    // 界面框图像2
    public Image[] effectImages;            // 地图格子图像
    public Image[][] enemyFrames;           // 敌人图像组
    public int[][] animFrames;              // 动作序列

    // ========== 图形上下文 ==========
    public Graphics graphics;               // 图形上下文

    // ========== 动画状态 ==========
    public int animState;                   // 动画状态
    public int actionIndex;                 // 动作索引
    public int keyMask;                     // 按键掩码
    public int comboCount;
    public int idleTimer;                   // 闲置计时器
    public int[][][] animFrames2;           // 刺杀动作数据
    public int[] drawPos;                   // 绘制位置数组

    // ========== 角色位置 ==========
    public int offsetX2;                    // 角色X坐标（像素）
    public int offsetY;                     // 角色Y坐标（像素）
    public int baseX;
    public int baseY;

    // ========== 地图数据 ==========
    public int mapRows;                     // 地图行数
    public int mapCols;                     // 地图列数
    public int[][] mapLayer1;               // 第一层地图数据
    public int[][] mapLayer2;               // 第二层地图数据
    public int[][] collisionMap2;           // 第三层地图数据
    public int[][] eventPoints;             // 事件触发点数组

    public int[] blockIds;
    public int[] dataB;                     // 数据B数组
    public int[] dataC;                     // 数据C数组
    public int[][] entities;                // 实体数据

    public int[][] collisionMap;
    public int[][] blockMap;
    public int[][] bottomMap;
    public int[] dataD;                     // 数据D数组
    public int[] dataE;                     // 数据E数组
    public int[] dataF;                     // 数据F数组

    // ========== 游戏模式相关 ==========
    public int maxEnergy;
    public int lives;
    public int[] blockTiles;

    // ========== 其他状态 ==========
    public int hitFlash;
    public int frame;
    public int alpha = 255;                 // 提示文字的灰度值
    public int facing = 1;
    public int backgroundId;
    public int enemyIndex;                  // 敌人图像编号

    // ========== 动画控制 ==========
    public int animFrame = 2;               // 动画帧索引
    public int animDir;                     // 动画方向

    // ========== 调试和设置 ==========
    public boolean debugMode;               // * 键切换的标志

    // ========== 动画帧索引常量 ==========
    public static final int ANIM_FRAME1 = 2;
    public static final int ANIM_FRAME2 = 7;
    public static final int ANIM_FRAME3 = 13;
    public static final int ANIM_FRAME4 = 18;

    /**
     * 绘制场景主方法
     */
    public void drawScene() {
        int i = mode;

        switch (i) {
            case 4:
            case 10:
            case 11:
            case 15:
                // 根据动画状态绘制
                switch (animState) {
                    // In state 0, an actionIndex outside 0..5 draws nothing.
                    case 0:
                        if (actionIndex == 0) {
                            drawEnemy(graphics, actionIndex, offsetX2,
                                    offsetY, animState);
                        } else if (actionIndex == 1 || actionIndex == 2) {
                            drawEnemy(graphics, actionIndex, offsetX2,
                                    offsetY, animState);
                        } else if (actionIndex == 3) {
                            drawEnemy(graphics, actionIndex, offsetX2,
                                    offsetY, animState);
                        } else if (actionIndex == 4 || actionIndex == 5) {
                            drawEnemy(graphics, actionIndex, offsetX2,
                                    offsetY, animState);
                        }
                        break;

                    case 1:
                    case 2:
                    case 3:
                        drawEnemy(graphics, actionIndex, offsetX2, offsetY,
                                animState);
                        // 设置动画方向
                        if (animState == 1) {
                            animDir = 0;
                        } else {
                            animDir = 1;
                        }

                        // 重置动画帧
                        if (animFrame > 12) {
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

                    case 6:
                    case 7:
                    case 8:
                        drawEnemy(graphics, actionIndex, offsetX2, offsetY,
                                animState);
                        // 设置动画方向
                        if (animState == 6) {
                            animDir = 0;
                        } else {
                            animDir = 1;
                        }

                        // 重置动画帧
                        if (animFrame < 13) {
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
                        drawEnemy(graphics, actionIndex, offsetX2, offsetY,
                                animState);
                        break;
                }
                break;

            case 5:
                // 根据 facing 选择绘制参数
                switch (facing) {
                    case 0:
                        drawEnemy(graphics, 3, offsetX2, offsetY, 10);
                        break;
                    case 1:
                        drawEnemy(graphics, 0, offsetX2, offsetY, 10);
                        break;
                    case 2:
                        drawEnemy(graphics, 0, offsetX2, offsetY, 22);
                        break;
                    case 3:
                        drawEnemy(graphics, 0, offsetX2, offsetY, 15);
                        break;
                }
                break;

            case 6:
                switch (facing) {
                    case 0:
                        drawEnemy(graphics, 4, offsetX2, offsetY, 10);
                        break;
                    case 1:
                        drawEnemy(graphics, 1, offsetX2, offsetY, 10);
                        break;
                    case 2:
                        drawEnemy(graphics, 0, offsetX2, offsetY, 23);
                        break;
                    case 3:
                        drawEnemy(graphics, 0, offsetX2, offsetY, 16);
                        break;
                }
                break;

            case 7:
                switch (facing) {
                    case 0:
                        drawEnemy(graphics, 5, offsetX2, offsetY, 10);
                        break;
                    case 1:
                        drawEnemy(graphics, 2, offsetX2, offsetY, 10);
                        break;
                    case 2:
                        drawEnemy(graphics, 0, offsetX2, offsetY, 24);
                        break;
                    case 3:
                        drawEnemy(graphics, 0, offsetX2, offsetY, 17);
                        break;
                }
                break;
        }
    }

    /**
     * 按键按下事件处理
     */
    protected void keyPressed(int key) {
        int gameAction = 0;
        int i = 0;

        int key1 = ninjamidp.minisoyoKeyConvert(key);
        idleTimer = 0;  // 重置闲置计时器

        try {
            // If the action lookup throws, gameAction stays 0 and only the special keys below take
            // effect.
            gameAction = ninjamidp.minisoyoGameAction(key1);
        } catch (Exception ex) {
        }

        // 处理游戏动作按键
        if (gameAction != 0) {
            // When -6 is already mapped to a game action, this keeps the special-key case below
            // from overwriting that mask.
            if (key1 == -6) {
                i = 1;
            }

            // keyMask holds one value per press, not an OR of held keys. The special keys below
            // run afterward and replace it.
            switch (gameAction) {
                case 5:
                    keyMask = 0x1000;
                    break;
                case 2:
                    keyMask = 0x100;
                    break;
                case 6:
                    keyMask = 0x10;
                    break;
                case 1:
                    keyMask = 1;
                    break;
                case 8:
                    keyMask = 0x10000;
                    break;
                default:
                    break;
            }
        }

        // 处理特殊按键
        switch (key1) {
            case -7:
                keyMask = 0x1000000;
                break;
            case -22:
            case 22:
                keyMask = 0x1000000;
                break;
            case -21:
            case 21:
                keyMask = 0x100000;
                break;
            case -6:
                if (i == 0) {
                    keyMask = 0x100000;
                }
                break;
            case 48:    // 数字键0
                // 17 is 0x11, the masks for actions 6 and 1 together.
                keyMask = 17;
                break;
            case 42:    // * 键
                debugMode = !debugMode;
                break;
            case 35:    // # 键
                // The # key switches between 4 and 15 only in game mode 3, and only when the tile
                // search succeeds.
                if (game.mode == 3) {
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
            // Keys 7 and 9 toggle only against mode 4. Pressing 9 in mode 10, or 7 in mode 11,
            // does nothing.
            case 55:    // 数字键7
                if (mode == 4) {
                    mode = 10;
                } else if (mode == 10) {
                    mode = 4;
                }
                break;
            case 57:    // 数字键9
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
        int key1 = ninjamidp.minisoyoKeyConvert(key);
        // Releasing any key clears the mask, even with another key still held.
        keyMask = 0;  // 清除按键掩码

        switch (mode) {
            case 4:
            case 15:
                if (key1 != 0x10000) {
                    // Count 1, 6 or 5 sets animState. Count 11 resets actionIndex to 0, and any
                    // other count becomes actionIndex.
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
        // A nonzero screenType shows the waiting screen. Each paint raises it by one, and after it
        // passes 8 it returns to 0.
        if (game.screenType == 0) {  // 正常游戏画面
            // Anchor 20 is TOP | LEFT.
            g.drawImage(game.offscreenImage, 0, 0, 20);
        } else {  // 等待画面
            g.setColor(0, 0, 0);  // 设置黑色
            // The screen size 176 x 208 is fixed here.
            g.fillRect(0, 0, 176, 208);  // 填充整个屏幕
            g.setColor(alpha, alpha, alpha);  // 设置文字灰度

            // 文字逐渐变暗，到底后重新变亮
            if (alpha > 5) {
                alpha -= 5;
            } else {
                alpha = 255;
            }

            g.drawString("请稍候", 61, 100, 20);
            game.screenType++;

            if (game.screenType > 8) {
                game.screenType = 0;
            }
        }
    }

    /**
     * 加载地图数据
     */
    private void loadMapData(int mapId) {
        int[][] typeTable = null;

        // 加载绘制位置数据
        try {
            // This path has no leading slash, so it resolves relative to this class's package. The
            // map files use absolute paths.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("nDrawPos.dat"));

            // 读取绘制位置数组
            drawPos = new int[stream.readInt()];
            for (int j = 0; j < drawPos.length; j++) {
                drawPos[j] = stream.readInt();
            }

            // 读取二维数据表
            typeTable = new int[stream.readInt()][stream.readInt()];
            for (int j = 0; j < typeTable.length; j++) {
                for (int k = 0; k < typeTable[0].length; k++) {
                    typeTable[j][k] = stream.readInt();
                }
            }
        } catch (Exception ex) {
        }

        // 加载第一层地图数据
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/mapdata_" + mapId + "_1.dat"));

            mapCols = stream.readInt();
            mapRows = stream.readInt();

            int j = 0;
            // This file's grids are indexed [column][row], while the second file's grids are
            // [row][column].
            mapLayer1 = new int[mapCols][mapRows];
            mapLayer2 = new int[mapCols][mapRows];
            collisionMap2 = new int[mapCols][mapRows];

            // 根据地图编号收集第三层为特定值的格子
            int eventCount = 0;
            // The buffer holds at most 10 event cells. An eleventh match throws, and the catch
            // below takes it, so the rest of this file stays unread.
            int[][] eventBuffer = new int[10][3];

            for (int k = 0; k < mapCols; k++) {
                for (int m = 0; m < mapRows; m++) {
                    j = stream.readInt();

                    // Each cell is one packed int: bits 0-7 go to layer 1, bits 8-15 to layer 2
                    // and bits 16-23 to the third layer. For example, 0x00060302 gives 2, 3 and 6.
                    // The byte cast sign-extends, so a byte of 0x80-0xFF is stored as -128..-1,
                    // and 0xFF becomes -1.
                    mapLayer1[k][m] = (byte) (j & 0xFF);
                    mapLayer2[k][m] = (byte) ((j >> 8) & 0xFF);
                    collisionMap2[k][m] = (byte) ((j >> 16) & 0xFF);

                    if ((mapId == 0 && collisionMap2[k][m] == 6) ||
                        (mapId == 1 && collisionMap2[k][m] == 1) ||
                        (mapId == 2 && collisionMap2[k][m] == 1)) {
                        eventBuffer[eventCount][0] = 0;
                        // Each event point stores the row in [1] and the column in [2], with [0]
                        // always 0.
                        eventBuffer[eventCount][1] = m;
                        eventBuffer[eventCount][2] = k;
                        eventCount++;
                    }
                }
            }

            // 创建事件点数组
            eventPoints = new int[eventCount][3];
            for (j = 0; j < eventCount; j++) {
                eventPoints[j][0] = eventBuffer[j][0];
                eventPoints[j][1] = eventBuffer[j][1];
                eventPoints[j][2] = eventBuffer[j][2];
            }

            // 读取各种数组数据
            blockIds = new int[stream.readInt()];
            for (int n = 0; n < blockIds.length; n++) {
                blockIds[n] = stream.readInt();
            }

            dataB = new int[stream.readInt()];
            for (int n = 0; n < dataB.length; n++) {
                dataB[n] = stream.readInt();
            }

            dataC = new int[stream.readInt()];
            for (int n = 0; n < dataC.length; n++) {
                dataC[n] = stream.readInt();
            }

            // 加载实体数据
            entities = new int[stream.readInt()][16];
            for (int n = 0; n < entities.length; n++) {
                for (int k = 0; k < 3; k++) {
                    entities[n][k] = stream.readInt();

                    // 将类型0转换为2
                    if (entities[n][0] == 0) {
                        entities[n][0] = 2;
                    }
                }

                entities[n][9] = entities[n][1];     // 初始X
                entities[n][10] = entities[n][2];    // 初始Y
                entities[n][11] = stream.readInt();
                entities[n][12] = stream.readInt();
                entities[n][15] = 0;
            }

            // 按实体类型从数据表复制属性
            for (int n = 0; n < entities.length; n++) {
                for (int k = 3; k < 9; k++) {
                    // The column is shifted by two, so entity[3] gets typeTable[type][1] and table
                    // column 0 is never copied.
                    entities[n][k] = typeTable[entities[n][0]][k - 2];
                }

                entities[n][13] = 0;
                entities[n][14] = 0;

                // 设置移动方向
                if (entities[n][1] == entities[n][11]) {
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
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/mapdata_" + mapId + "_2.dat"));

            // Map 2 has no second grid or arrays, and its file begins directly with the start
            // position read below.
            if (mapId != 2) {
                // This reads rows before columns, the reverse of the first file, and overwrites
                // the mapRows and mapCols set there.
                mapRows = stream.readInt();
                mapCols = stream.readInt();

                int j = 0;
                collisionMap = new int[mapRows][mapCols];
                blockMap = new int[mapRows][mapCols];
                bottomMap = new int[mapRows][mapCols];

                // 读取地图数据
                for (int k = 0; k < mapRows; k++) {
                    for (int m = 0; m < mapCols; m++) {
                        j = stream.readInt();

                        collisionMap[k][m] = (byte) (j & 0xFF);
                        blockMap[k][m] = (byte) ((j >> 8) & 0xFF);
                        bottomMap[k][m] = (byte) ((j >> 16) & 0xFF);
                    }
                }

                // 读取各种数组
                dataD = new int[stream.readInt()];
                for (int k = 0; k < dataD.length; k++) {
                    dataD[k] = stream.readInt();
                }

                dataE = new int[stream.readInt()];
                for (int k = 0; k < dataE.length; k++) {
                    dataE[k] = stream.readInt();
                }

                dataF = new int[stream.readInt()];
                for (int k = 0; k < dataF.length; k++) {
                    dataF[k] = stream.readInt();
                }

                // 游戏模式特定数据
                if (game.mode == 3) {
                    maxEnergy = stream.readInt();
                    lives = stream.readInt();
                    blockTiles = new int[stream.readInt()];
                    for (int k = 0; k < blockTiles.length; k++) {
                        blockTiles[k] = stream.readInt();
                    }
                }
            } else {
                collisionMap = null;
                blockMap = null;
                bottomMap = null;
            }

            // 角色初始位置和动画数据（格子坐标换算为像素）
            offsetX2 = stream.readInt() * 16;
            offsetY = stream.readInt() * 16;
            baseX = stream.readInt();
            baseY = stream.readInt();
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
        // Mode returns to 4 on every call, even when the data is already loaded.
        mode = 4;

        if (animFrames2 == null) {
            animFrames2 = new int[23][6][3];

            try {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/assassinate_dat.dat"));

                for (int i = 0; i < animFrames2.length; i++) {
                    for (int j = 0; j < animFrames2[0].length; j++) {
                        for (int k = 0; k < animFrames2[0][0].length; k++) {
                            // This needs 23 x 6 x 3 = 414 shorts. If a read fails, the array stays
                            // partly filled, and because it is no longer null it is never
                            // reloaded.
                            animFrames2[i][j][k] = stream.readShort();
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 释放所有图像资源
     */
    public void unloadImages() {
        paused = false;

        animFrames = null;

        // This requires that loadImages has run, since effectImages, enemyFrames and charFrames
        // are dereferenced without a null check.
        for (int i = 0; i < effectImages.length; i++) {
            effectImages[i] = null;
        }

        for (int i = 0; i < enemyFrames.length; i++) {
            // Enemy slots that were not loaded for the current game mode are null.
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
        innerImage = null;
        mieUpImage = null;
        mieDownImage = null;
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
        keyImage = null;
        alertImage = null;
        enemyImage = null;

        System.gc();
    }

    /**
     * 加载图像资源
     */
    public void loadImages() {
        paused = false;

        // 初始化动作序列
        animFrames = new int[6][];
        // Rows 1 to 3 are left null.
        animFrames[0] = new int[] { 0, 1, 2, 3, 4, 5 };
        animFrames[4] = new int[] { 1, 2, 3, 4 };
        animFrames[5] = new int[] { 0, 1, 0, 2, 3 };

        // 加载角色图像
        charFrames = game.loadPngImages("/char_img.dat");

        // 加载地图格子图像
        effectImages = new Image[4];
        try {
            // Only the current mode's tile slot and slot 3 are filled. If the mode-specific image
            // fails to load, slot 3 is skipped as well, because both are in the same try.
            switch (game.mode) {
                case 1:
                    effectImages[0] = Image.createImage("/map_cell/map_cell01.png");
                    break;
                case 3:
                    effectImages[1] = Image.createImage("/map_cell/map_cell02.png");
                    break;
                case 5:
                    effectImages[2] = Image.createImage("/map_cell/map_cell03.png");
                    break;
            }
            effectImages[3] = Image.createImage("/map_cell/map_cell04.png");
        } catch (Exception ex) {
        }

        // 加载敌人图像
        enemyFrames = new Image[4][];
        // The slots loaded per mode must match the ones cleared in unloadLevelImages.
        switch (game.mode) {
            case 1:
                enemyFrames[0] = game.loadPngImages("/enemy/1/enemy_img.dat");
                enemyFrames[1] = game.loadPngImages("/enemy/2/enemy_img.dat");
                enemyFrames[3] = game.loadPngImages("/enemy/4/enemy_img.dat");
                break;
            case 3:
                enemyFrames[0] = game.loadPngImages("/enemy/1/enemy_img.dat");
                enemyFrames[1] = game.loadPngImages("/enemy/2/enemy_img.dat");
                enemyFrames[2] = game.loadPngImages("/enemy/3/enemy_img.dat");
                break;
            case 5:
                enemyFrames[1] = game.loadPngImages("/enemy/2/enemy_img.dat");
                enemyFrames[3] = game.loadPngImages("/enemy/4/enemy_img.dat");
                break;
        }

        // 加载UI图像
        faceImage = game.loadImage("/ui/ui_face.png");
        barMiddle = game.loadImage("/ui/ui_frame_1.png");
        barEnd = game.loadImage("/ui/ui_frame_2.png");
        arrowLeftImage = game.loadImage("/arrow_l.png");
        arrowRightImage = game.loadImage("/arrow_r.png");
        frameImage = game.loadImage("/frame.png");
        keyImage = game.loadImage("/shu_1.png");
        alertImage = game.loadImage("/tanhao.png");

        System.gc();
    }

    /**
     * 卸载关卡相关的图像
     */
    public void unloadLevelImages() {
        // 释放角色图像
        for (int i = 0; i < charFrames.length; i++) {
            charFrames[i] = null;
        }

        // 释放地图格子图像
        for (int i = 0; i < effectImages.length; i++) {
            effectImages[i] = null;
        }

        // 释放敌人图像
        switch (game.mode) {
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
        keyImage = null;
        alertImage = null;

        System.gc();
    }

    /**
     * 加载战斗相关图像
     */
    public void loadBattleImages() {
        unloadLevelImages();  // 先卸载关卡图像
        System.gc();

        unloadLevelImages();  // 再次卸载
        System.gc();

        // 加载战斗所需图像
        if (innerImage == null) {
            enemyImage = game.loadImage("/enemy" + enemyIndex + "_a.png");
            innerImage = game.loadImage("/iner.png");
            // The height is cached for later use.
            innerImageHeight = innerImage.getHeight();
            mieUpImage = game.loadImage("/mie_up.png");
            mieDownImage = game.loadImage("/mie_down.png");
            charImage = game.loadImage("/char_a.png");
            charFaceImage = game.loadImage("/face_a.png");
            per01Image = game.loadImage("/per01_a.png");
            per02Image = game.loadImage("/per02_a.png");
        }
    }

}
