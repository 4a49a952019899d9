import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas for a 176x208 screen. Every clipped draw here restores the full-screen clip (0, 0, 176,
 * 208), so later draws in the same paint are not cut off by a leftover clip.
 */
public class GameCanvas2 extends Canvas implements Runnable {
    public int[] inventory = new int[50];
    public int gameState = 0;
    public boolean paused = false;
    public boolean running = true;
    public boolean blink = false;
    public int energy = 0;
    public boolean finished = false;
    public int bossHealth = 1000;
    public boolean bossSpawned = false;
    public Image[] bossImages = null;
    public int backgroundId = 0;
    public boolean inBattle = false;
    public int mode2 = 0;
    public int[][] mapData = null;
    public Image alertImage = null;
    public int displayMode = 0;
    public Image background = null;
    public Image tileImage = null;
    public Image doorImage = null;
    public int counter = 0;
    public int[][][] animFrames2 = null;
    public Image charImage = null;
    public Image cachedImage = null;
    public Image spareImage = null;
    public Image extraImage = null;
    public Image enemyImage = null;
    public int effectType = 0;
    public Image faceImage = null;
    public Image keyImage = null;
    public ninjamidp game;
    public int mode = 0;
    public Graphics graphics;
    public Image[] effectImages = null;
    public Image[][] tileImages = null;
    public int[] drawPos = null;
    public int hitStreak = 0;
    public Image[] bossFrames = null;
    public int animState = 0;
    public int actionIndex = 0;
    public int exitCode = 0;
    public int idleTimer = 0;
    public int keyMask = 0;
    public int offsetX = 0;
    public int offsetY = 0;

/**
 * Drops only these single-image fields. Image arrays such as bossImages, tileImages and
 * effectImages stay loaded, as do faceImage, alertImage and keyImage.
 */
public void releaseImages() {
        this.enemyImage = null;
        this.background = null;
        this.tileImage = null;
        this.doorImage = null;
        this.charImage = null;
        this.cachedImage = null;
        this.spareImage = null;
        this.extraImage = null;
        // System.gc is only a request to the VM to collect now.
        System.gc();
    }

    /**
     * Clears battle and boss state before loading map data. offsetX and offsetY keep their values.
     */
    public void resetGame() {
        this.exitCode = 0;
        this.bossHealth = 1000;
        this.bossSpawned = false;
        this.mode2 = 0;
        this.finished = false;
        this.inBattle = false;
        this.displayMode = 0;
        this.gameState = 0;
        this.keyMask = 0;
        this.idleTimer = 0;
        this.loadMapData(this.game.mode / 2);
        // Runs after loadMapData and refills the fixed inventory slots. Slot 9 copies game.lives
        // as it is at this moment.
        this.initKeyMap();
    }

    public void drawSprite(final Graphics g, final int index, final int x, final int y) {
        final int spriteIndex = this.drawPos[index];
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
        int w = 16;
        int h = 16;
        // A tile partly off the left edge keeps only its visible width. At x = -6 the clip starts
        // at 0 and is 10 px wide.
        if (x < 0) {
            w = 16 + x;
        }
        // Past x = 160 the width is cut so the clip ends at 176. The bottom edge is not trimmed
        // here.
        if (x > 160) {
            w = 176 - x;
        }
        if (y < 0) {
            h = 16 + y;
        }
        g.setClip((x < 0) ? 0 : x, (y < 0) ? 0 : y, w, h);
        // Anchor 20 is Graphics.TOP | LEFT, the anchor used for every drawImage in this class.
        g.drawImage(this.effectImages[imgIndex], x - col * 16, y, 20);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws one animation frame at (x, y) minus the origin. id 5 uses bossImages with 60 px cells.
     * Any other id uses tileImages[id - 1] with 30 px cells, so id must be at least 1. imageLen
     * picks the sheet and command picks the cell.
     */
    public void drawEffect(final Graphics g, final int command, final int x, final int y, int imageLen, final int id, final int originX, final int originY) {
        Sprite speff_3;
        if (id == 5) {
            int _x = x - originX;
            int _y = y - originY;
            // Skips the frame when the anchor lies on or beyond any screen edge. The test is
            // strict, so an x or y of exactly 0 is skipped too.
            if (_x <= 0 || _x >= 176 || _y <= 0 || _y >= 208) {
                return;
            }
            // Moves the anchor to the frame's top-left corner.
            _y -= 52;
            _x -= 30;
            if (imageLen < 4) {
                int w = 60;
                int h = 60;
                // The clip shrinks near the right and bottom edges. At _x = 140 the width is 36.
                w = ((w < 176 - _x) ? w : (176 - _x));
                h = ((h < 208 - _y) ? h : (208 - _y));
                g.setClip(_x, _y, w, h);
                // Sheets are three 60 px cells wide. Commands 6 and up use a fourth column at 180
                // px, one row per command. Command 4 is column 1, row 1 (offset 60, 60). Command 7
                // is column 3, row 1.
                if (command > 5) {
                    g.drawImage(this.bossImages[imageLen], _x - 180, _y - 60 * (command - 6), 20);
                }
                else {
                    g.drawImage(this.bossImages[imageLen], _x - 60 * (command % 3), _y - 60 * (command / 3), 20);
                }
                g.setClip(0, 0, 176, 208);
            }
            else if (imageLen == 7) {
                _y -= 40;
                int w = 60;
                int h = 100;
                w = ((w < 176 - _x) ? w : (176 - _x));
                h = ((h < 208 - _y) ? h : (208 - _y));
                g.setClip(_x, _y, w, h);
                g.drawImage(this.bossImages[imageLen - 3], _x - 60 * (command % 3), _y, 20);
                g.setClip(0, 0, 176, 208);
            }
            else if (imageLen == 8) {
                _x -= 40;
                int w = 100;
                int h = 60;
                w = ((w < 176 - _x) ? w : (176 - _x));
                h = ((h < 208 - _y) ? h : (208 - _y));
                g.setClip(_x, _y, w, h);
                g.drawImage(this.bossImages[imageLen - 3], _x, _y, 20);
                g.setClip(0, 0, 176, 208);
            }
            else if (imageLen == 4 || imageLen == 5 || imageLen == 6) {
                // Transform 2 is Sprite.TRANS_MIRROR, a left-right flipped copy of bossImages 1 to
                // 3.
                final Sprite speff_2 = new Sprite(this.bossImages[imageLen - 3]);
                speff_2.setTransform(2);
                speff_2.setPosition(_x, _y);
                speff_2.paint(g);
            }
            else if (imageLen == 9) {
                speff_3 = new Sprite(this.bossImages[imageLen - 4]);
                speff_3.setTransform(2);
                speff_3.setPosition(_x - 5, _y - 5);
                speff_3.paint(g);
            }
            else if (imageLen == 10) {
                int w = 60;
                int h = 100;
                w = ((w < 176 - _x) ? w : (176 - _x));
                h = ((h < 208 - _y) ? h : (208 - _y));
                g.setClip(_x, _y, w, h);
                g.drawImage(this.bossImages[imageLen - 4], _x - 60 * (command % 3), _y, 20);
                g.setClip(0, 0, 176, 208);
            }
            else if (imageLen == 11) {
                speff_3 = new Sprite(this.bossImages[imageLen - 5]);
                speff_3.setTransform(2);
                speff_3.setPosition(_x - 5, _y - 5);
                speff_3.paint(g);
            }
            else if (imageLen == 12) {
                _y -= 16;
                _x -= 10;
                int w = 80;
                int h = 80;
                w = ((w < 176 - _x) ? w : (176 - _x));
                h = ((h < 208 - _y) ? h : (208 - _y));
                g.setClip(_x, _y, w, h);
                // This image is fetched by path on every call, not kept in bossImages.
                g.drawImage(this.game.loadImage("/enemy/boss/7.png"), _x, _y, 20);
                g.setClip(0, 0, 176, 208);
            }
        }
        else {
            int _x = x - originX;
            // Non-boss frames anchor 15 px left and 26 px up, the same offsets drawEnemy uses.
            int _y = y - originY - 26;
            _x -= 15;
            if (_x > 0 && _x < 176 && _y > 0 && _y < 208) {
                if (imageLen < 4) {
                    int w = 30;
                    int h = 30;
                    w = ((w < 176 - _x) ? w : (176 - _x));
                    h = ((h < 208 - _y) ? h : (208 - _y));
                    g.setClip(_x, _y, w, h);
                    g.drawImage(this.tileImages[id - 1][imageLen], _x - 30 * (command % 3), _y - 30 * (command / 3), 20);
                    g.setClip(0, 0, 176, 208);
                }
                else if (imageLen == 7 || imageLen == 8) {
                    _x -= 5;
                    _y -= 5;
                    int w = 40;
                    int h = 40;
                    w = ((w < 176 - _x) ? w : (176 - _x));
                    h = ((h < 208 - _y) ? h : (208 - _y));
                    g.setClip(_x, _y, w, h);
                    // For id 3 the sheet index drops by two, so imageLen 7 and 8 use sheets 2 and
                    // 3 instead of 4 and 5.
                    if (id == 3) {
                        imageLen -= 2;
                    }
                    g.drawImage(this.tileImages[id - 1][imageLen - 3], _x - 40 * (command % 3), _y - 40 * (command / 3), 20);
                    g.setClip(0, 0, 176, 208);
                }
                else if (imageLen == 4 || imageLen == 5 || imageLen == 6) {
                    speff_3 = new Sprite(this.tileImages[id - 1][imageLen - 3]);
                    speff_3.setTransform(2);
                    speff_3.setPosition(_x, _y);
                    speff_3.paint(g);
                }
                else if (imageLen == 9) {
                    // For id 3, imageLen 9 uses sheet 2 instead of 5.
                    if (id == 3) {
                        imageLen -= 3;
                    }
                    final Sprite speff_4 = new Sprite(this.tileImages[id - 1][imageLen - 4]);
                    speff_4.setTransform(2);
                    speff_4.setPosition(_x - 5, _y - 5);
                    speff_4.paint(g);
                }
            }
        }
    }

    /**
     * Draws the enemy frame chosen by i. For some values of i it also advances battle state (mode,
     * hitStreak, gameState). Nothing is drawn once gameState is 2.
     */
    public void drawEnemy(final Graphics g, final int command, final int x, final int y, final int i) {
        if (this.gameState == 2) {
            return;
        }
        int _x = x - 15;
        int _y = y - 26;
        if (i < 5) {
            _y -= 1;
            g.setClip(_x, _y, 30, 32);
            g.drawImage(this.bossFrames[i], _x - 30 * command, _y, 20);
            g.setClip(0, 0, 176, 208);
        }
        else if (i == 6 || i == 7 || i == 8 || i == 9) {
            _y -= 1;
            final Sprite speff = new Sprite(this.bossFrames[i - 5]);
            speff.setTransform(2);
            speff.setPosition(_x, _y);
            speff.paint(g);
        }
        else if (i == 5) {
            int w = 40;
            int h = 40;
            g.setClip(_x - 5, _y - 5, w, h);
            g.drawImage(this.bossFrames[i], _x - 5 - 40 * command, _y - 5, 20);
            g.setClip(0, 0, 176, 208);
            this.animState = 0;
            // Integer division groups commands in fours: 0 to 3 give 0, 4 to 7 give 3.
            this.actionIndex = command / 4 * 3;
        }
        else if (i == 10) {
            final int w = 30;
            final int h = 30;
            g.setClip(_x, _y, w, h);
            g.drawImage(this.bossFrames[i - 4], _x - 30 * command, _y, 20);
            // Commands 0, 1, 3 and 4 set mode 4 at once. Other commands count toward hitStreak.
            if (command == 0 || command == 3 || command == 1 || command == 4) {
                this.mode = 4;
            }
            else {
                ++this.hitStreak;
                // The fifth counted frame sets mode 4 and resets the streak. With effectType 4 it
                // instead ends in gameState 2 and mode 7, which stops later drawEnemy calls from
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
        else if (i == 11 || i == 12 || i == 13 || i == 14) {
            g.drawImage(this.bossFrames[i - 4], _x - 5 - 40 * command, _y - 5, 20);
            this.animState = 1;
            this.actionIndex = 0;
        }
        else if (i == 15 || i == 16 || i == 17) {
            g.drawImage(this.bossFrames[i - 4], _x - 5, _y - 5, 20);
            if (i == 15 || i == 16) {
                this.mode = 4;
            }
            else {
                final int w = 30;
                final int h = 30;
                g.setClip(_x, _y, w, h);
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
        else if (i == 18 || i == 19 || i == 20 || i == 21) {
            // i values 18 to 21 draw bossFrames 7 to 10 mirrored, the same sheets that i values 11
            // to 14 draw unmirrored.
            final Sprite speff = new Sprite(this.bossFrames[i - 11]);
            speff.setTransform(2);
            speff.setPosition(_x - 5, _y - 5);
            speff.paint(g);
            this.animState = 6;
            this.actionIndex = 0;
        }
        else if (i == 22 || i == 23 || i == 24) {
            final Sprite speff = new Sprite(this.bossFrames[i - 11]);
            speff.setTransform(2);
            speff.setPosition(_x - 5, _y - 5);
            speff.paint(g);
            if (i == 22 || i == 23) {
                this.mode = 4;
            }
            else {
                final int w = 30;
                final int h = 30;
                g.setClip(_x, _y, w, h);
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
     * mapData rows, then a one-byte string count and that many UTF strings. Any exception returns
     * null. mapData is replaced before the strings are read, so it stays replaced even when null
     * is returned.
     */
    public String[] loadCarton(final int num) {
        try {
            final InputStream ins = this.getClass().getResourceAsStream("/carton" + num + ".dat");
            final DataInputStream dins = new DataInputStream(ins);
            final int fnum = dins.readInt();
            this.mapData = new int[fnum][5];
            for (int i = 0; i < fnum; ++i) {
                this.mapData[i][0] = dins.readInt();
            }
            // read() yields 0 to 255, or -1 at end of stream. A -1 makes the array allocation
            // throw, and the method returns null.
            final int num2 = dins.read();
            final String[] sa = new String[num2];
            for (int i = 0; i < num2; ++i) {
                sa[i] = dins.readUTF();
            }
            return sa;
        }
        catch (Exception ex2) {
        }
        return null;
    }

    /**
     * Entity type 0 maps to effect id 4 and type 2 to id 2. Any other type gives 0.
     */
    public int mapFrameType(final int id) {
        int command = 0;
        switch (id) {
            case 0: {
                command = 4;
                break;
            }
            case 2: {
                command = 2;
                break;
            }
        }
        return command;
    }

    // Parses the "/B", "/C" and "/S" commands of a script line, then draws the scene into the canvas graphics
    public void renderScript(final Graphics g, final String script) {
        int type = 0;
        String line = null;
        int index = 0;
        // Tokens are space separated, and a token counts only when a space follows it. /B takes a
        // background id, offsetX and offsetY. /C takes a count, then that many groups of index, x,
        // y, frame and image. /S takes a type and a single word of text.
        while (true) {
            final int i = script.indexOf(" ", index);
            if (i == -1) {
                break;
            }
            final String token = script.substring(index, i);
            index = i + 1;
            if (token.compareTo("/B") == 0) {
                final int _i = script.indexOf(" ", index);
                this.backgroundId = Integer.parseInt(script.substring(index, _i));
                this.offsetX = Integer.parseInt(script.substring(_i + 1, script.indexOf(" ", _i + 1)));
                final int j = script.indexOf(" ", _i + 1);
                int j2;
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
                final int _i = script.indexOf(" ", index);
                final int _type = Integer.parseInt(script.substring(index, _i));
                index = _i + 1;
                for (int j3 = 0; j3 < _type; ++j3) {
                    int j4 = script.indexOf(" ", index);
                    final int sid = Integer.parseInt(script.substring(index, j4));
                    final int k = script.indexOf(" ", j4 + 1);
                    // sid indexes rows created by loadCarton. Column 0 keeps the type read from
                    // the file.
                    this.mapData[sid][1] = Integer.parseInt(script.substring(j4 + 1, k));
                    final int l = script.indexOf(" ", k + 1);
                    this.mapData[sid][2] = Integer.parseInt(script.substring(k + 1, l));
                    final int i2 = script.indexOf(" ", l + 1);
                    this.mapData[sid][3] = Integer.parseInt(script.substring(l + 1, i2));
                    index = i2 + 1;
                    if ((j4 = script.indexOf(" ", index)) == -1) {
                        j4 = script.length();
                        this.mapData[sid][4] = Integer.parseInt(script.substring(index, j4));
                    }
                    else {
                        this.mapData[sid][4] = Integer.parseInt(script.substring(index, j4));
                        index = j4 + 1;
                    }
                }
            }
            else if (token.compareTo("/S") == 0) {
                int _i = script.indexOf(" ", index);
                type = Integer.parseInt(script.substring(index, _i));
                index = _i + 1;
                _i = script.indexOf(" ", index);
                if (_i == -1) {
                    line = script.substring(index, script.length());
                }
                else {
                    line = script.substring(index, _i);
                    index = _i + 1;
                }
            }
        }
        // Zero offsets on both axes give a black screen instead of a background. The offsets
        // persist from earlier calls when a script has no /B.
        if (this.offsetX == 0 && this.offsetY == 0) {
            this.graphics.setColor(0, 0, 0);
            this.graphics.fillRect(0, 0, 176, 208);
        }
        else {
            this.drawBackground(this.offsetX, this.offsetY);
            this.drawForeground(this.offsetX, this.offsetY);
        }
        for (int k = 0; k < this.mapData.length; ++k) {
            // Entries with an x or y of 0 count as empty and are not drawn.
            if (this.mapData[k][1] != 0) {
                if (this.mapData[k][2] != 0) {
                    switch (this.mapData[k][0]) {
                        case 0:
                        case 2: {
                            // An image value of 99 shows the knockout picture instead of an
                            // animation frame.
                            if (this.mapData[k][4] == 99) {
                                this.graphics.drawImage(this.game.loadImage("/enemy/ko.png"), this.mapData[k][1], this.mapData[k][2], 20);
                                break;
                            }
                            this.drawEffect(this.graphics, this.mapData[k][3], this.mapData[k][1], this.mapData[k][2], this.mapData[k][4], this.mapFrameType(this.mapData[k][0]), 0, 0);
                            break;
                        }
                        case 1: {
                            this.graphics.drawImage(this.game.loadImage("/enemy/mystery.png"), this.mapData[k][1], this.mapData[k][2], 20);
                            break;
                        }
                        case 3: {
                            this.drawEnemy(this.graphics, this.mapData[k][3], this.mapData[k][1], this.mapData[k][2], this.mapData[k][4]);
                            break;
                        }
                        case 4: {
                            if (this.alertImage != null) {
                                this.graphics.drawImage(this.alertImage, this.mapData[k][1], this.mapData[k][2], 20);
                                break;
                            }
                            break;
                        }
                        case 5: {
                            this.graphics.setClip(this.mapData[k][1], this.mapData[k][2], 30, 30);
                            this.graphics.setClip(0, 0, 176, 208);
                            break;
                        }
                        case 6: {
                            this.graphics.setClip(this.mapData[k][1], this.mapData[k][2], (30 < 176 - this.mapData[k][1]) ? 30 : (176 - this.mapData[k][1]), (80 < 208 - this.mapData[k][2]) ? 80 : (208 - this.mapData[k][2]));
                            // keyImage is a strip of 30 px cells selected by column 4.
                            this.graphics.drawImage(this.keyImage, this.mapData[k][1] - 30 * this.mapData[k][4], this.mapData[k][2], 20);
                            this.graphics.setClip(0, 0, 176, 208);
                            break;
                        }
                        case 7: {
                            this.drawEffect(this.graphics, this.mapData[k][3], this.mapData[k][1], this.mapData[k][2], this.mapData[k][4], 5, 0, 0);
                            break;
                        }
                    }
                }
            }
        }
        // The dialogue frame fills the bottom 32 px, from y 176 to 208.
        this.drawFrame(0, 176, 176, 32);
        if (line == null) {
            return;
        }
        switch (type) {
            case 1: {
                // The face is loaded on the first type 1 line and drawn only from the next call
                // on.
                if (this.faceImage != null) {
                    this.graphics.drawImage(this.faceImage, 0, 178, 20);
                    break;
                }
                this.faceImage = this.game.loadImage("/ui/ui_face.png");
                break;
            }
            case 2: {
                this.graphics.drawImage(this.game.loadImage("/ui/tyu.png"), 0, 178, 20);
                break;
            }
            case 3: {
                this.graphics.drawImage(this.game.loadImage("/ui/numm.png"), 0, 178, 20);
                break;
            }
            case 4: {
                this.graphics.drawImage(this.game.loadImage("/ui/boss.png"), 0, 178, 20);
                break;
            }
        }
        this.graphics.setColor(0, 0, 0);
        this.graphics.drawString(line, 30, 180, 20);
    }

    /**
     * Sets only the listed inventory slots. All other slots keep their values.
     */
    public void initKeyMap() {
        this.inventory[0] = 200;
        this.inventory[1] = 200;
        this.inventory[8] = 0;
        this.inventory[9] = this.game.lives;
        this.inventory[10] = 4;
        this.inventory[11] = 5;
        this.inventory[20] = 2;
        this.inventory[21] = 3;
        this.inventory[22] = 6;
        this.inventory[23] = 1;
        this.inventory[24] = 0;
    }

    public void refresh() {
        this.repaint();
        // serviceRepaints blocks until the pending paint has run, so the frame is drawn when this
        // returns.
        this.serviceRepaints();
    }
}
