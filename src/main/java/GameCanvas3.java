/*
 * Runs one climbing stage on a fixed 176x208 full-screen canvas. The player aims with left and
 * right and fires an arrow; if it latches onto a scrolling wall row, updatePhysics pulls the
 * player toward it against gravity until the climbed distance passes the stage target. run() is
 * the game thread: each pass of about 100 ms first shows the previous frame through refresh(),
 * then redraws into the app's offscreen Graphics and runs updatePhysics, updateAim (which steps
 * the arrow through checkCollision and draws the rope) and, on screen type 4, updateEnemies.
 * keyPressed and keyReleased only set keyAction, which the loop reads and sometimes clears. Player
 * velocities are fixed point with SHIFT fractional bits; positions are whole pixels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas3 extends Canvas implements Runnable
{
    /**
     * run() calls loadImages only while this is false, and releaseImages clears it, so the next
     * run reloads every image.
     */
    public boolean imagesLoaded = false;
    public boolean running = true;
    /**
     * Each entry is {column, row} in 16-pixel cells. Row 14 marks a hit: drawCharacter then skips
     * the player, and the next updateEnemies call respawns the entry at row 0.
     */
    public int[][] enemies = new int[2][2];
    public boolean paused = false;
    public ninjamidp app;
    public int animToggle = 0;
    /**
     * 0 is active play, 1 is the stage-cleared screen, 2 is the fallen screen; run() switches on
     * it.
     */
    public int state = 0;
    /**
     * Aim index, changed by 80 per frame. Starting from 1024, the bounds in updateAim hold it
     * between 64 (1024 - 12*80) and 1984 (1024 + 12*80), which are the two extreme cases
     * drawTrajectory tests for.
     */
    public int angle = 1024;
    /**
     * Top-left of the 14x14 arrow sprite; checkCollision works on the centre at +7 on each axis.
     */
    public int arrowX = 0;
    public int arrowY = 0;
    /**
     * Arrow velocity, in whole pixels. The larger magnitude of the two is the number of one-pixel
     * steps checkCollision takes per frame.
     */
    public int velX = 0;
    public int velY = 0;
    public boolean flying = false;
    /**
     * 0 means no hold, 1 means the arrow stopped at a screen edge (rope drawn, no pull), 2 means
     * it latched on a wall tile, so updatePhysics pulls along the aim.
     */
    public int shotState = 0;
    public int colorPhase = 1;
    /**
     * 0 asks generateWalls to place every row, 1 asks it to shift rows down by one and make a new
     * top row, 2 means nothing is pending.
     */
    public int wallState = 0;
    /**
     * Tiles per wall row, each 20 px wide; it also bounds a row's start column to randomInt(0, 9 -
     * wallTiles).
     */
    public int wallTiles = 5;
    /**
     * Start tile column of each wall row; row 0 is drawn lowest, at y = 128 + scrollY, and each
     * higher row is 80 px above it.
     */
    public int[] wallX = new int[3];
    public int reserved1 = 0;
    public int reserved2 = 0;
    /**
     * Top-left of the player's 28x54 sprite cell.
     */
    public int playerX = 0;
    public int playerY = 0;
    public int spriteFrame = 0;
    /**
     * Player velocity with SHIFT fractional bits; positive Y means upward. For example, 2048 >> 8
     * moves the player 8 px per frame.
     */
    public int playerVelX = 0;
    public int playerVelY = 0;
    /**
     * Grows only when the player would rise past the top edge, so the walls move down instead.
     * Passing 80 makes updatePhysics shift the rows.
     */
    public int scrollY = 0;
    public int reserved3 = 0;
    public Graphics graphics;
    public Image charImage = null;
    public Image arrowImage = null;
    public Image wallImage = null;
    public Image wallLeftImage = null;
    public Image wallRightImage = null;
    public Image backImage = null;
    public int bgOffset = 0;
    public Image successImage = null;
    public Image randomImage = null;
    /**
     * Added to the player's velocity every frame while latched, split by the aim's sine and
     * cosine.
     */
    public static int launchPower = 430;
    public static int SHIFT = 8;
    /**
     * Subtracted from playerVelY each frame the player is not being pulled; 168 >> 8 is about 0.66
     * px per frame each frame.
     */
    public static int GRAVITY = 168;
    public static int velocityScale = 32;
    public static int baseSpeed = 8 << GameCanvas3.SHIFT;
    public int screenHeight = 0;
    public int screenWidth = 0;
    /**
     * Input code set by keyPressed: 1 up, 16 down, 256 left, 4096 right, 65536 fire, 16777216
     * pause, 1048576 and 17 for other keys; keyReleased resets it to 0.
     */
    public int keyAction = 0;
    public int stage = 0;
    /**
     * Climb needed to clear the stage, compared against distance, which adds up the player's
     * upward pixel moves.
     */
    public int targetDistance = 0;
    public int distance = 0;
    public int fadeColor = 255;

    public GameCanvas3(ninjamidp app)
    {
        this.app = app;
        super.setFullScreenMode(true);
        // The size is fixed rather than read from the device, and the drawing code uses the same
        // 176 and 208 literals.
        this.screenHeight = 208;
        this.screenWidth = 176;
        // All drawing goes into the app's offscreen Graphics. paint() only copies the offscreen
        // image while waitScreen is 0.
        this.graphics = this.app.offscreenGc;
        super.setFullScreenMode(true);
    }

    /**
     * Drops every image reference and asks for collection, so memory can be reclaimed before
     * another screen loads its own images.
     */
    public void releaseImages()
    {
        this.imagesLoaded = false;
        this.charImage = null;
        this.arrowImage = null;
        this.wallImage = null;
        this.wallLeftImage = null;
        this.wallRightImage = null;
        this.backImage = null;
        this.successImage = null;
        this.randomImage = null;
        System.gc();
    }

    /**
     * imagesLoaded becomes true only after all eight loads return, so a load that throws leaves it
     * false.
     */
    public void loadImages()
    {
        this.imagesLoaded = false;
        this.charImage = this.app.loadImage("/char.png");
        this.arrowImage = this.app.loadImage("/arrow.png");
        this.wallImage = this.app.loadImage("/wall.png");
        this.wallLeftImage = this.app.loadImage("/wall_l.png");
        this.wallRightImage = this.app.loadImage("/wall_r.png");
        this.backImage = this.app.loadImage("/back_img/bg3.png");
        this.successImage = this.app.loadImage("/word/success.png");
        this.randomImage = this.app.loadImage("/word/random.png");
        this.imagesLoaded = true;
    }

    /**
     * Puts the player back at the start of the current stage, with a zero climb and fresh enemies.
     */
    public void resetGame()
    {
        this.keyAction = 0;
        this.playerVelX = 0;
        // Starts with an upward speed of 2048, which is 8 px per frame, so the player begins with
        // a jump.
        this.playerVelY = 8 << GameCanvas3.SHIFT;
        // 208 - 34 puts the player's top at y = 174.
        this.playerY = this.screenHeight - 34;
        this.playerX = 100;
        this.stage = this.app.type_screen;
        // The target grows with the square of the stage: stage 2 gives 2 * 2 * 260 = 1040.
        this.targetDistance = this.stage * this.stage * 260;
        this.distance = 0;
        this.state = 0;
        this.paused = false;
        this.app.menu_tab = 0;
        this.enemies = new int[][] {{0, 0}, {0, 0}};
    }

    /**
     * Moves each enemy down one cell per frame and draws it; if its cell centre lands inside the
     * player's box, the player stops.
     */
    public void updateEnemies()
    {
        for (int idx = 0; idx < this.enemies.length; ++idx)
        {
            // A row above 12, including the hit marker 14, sends the enemy back to row 0 in a new
            // random column.
            if (this.enemies[idx][1] > 12)
            {
                this.enemies[idx][0] = this.app.randomInt(0, 11);
                this.enemies[idx][1] = 0;
            }
            else
            {
                ++this.enemies[idx][1];
            }

            // Tests the cell centre (column*16 + 8, row*16 + 8) against the player's 28x54 box,
            // with strict bounds on each side.
            if (this.enemies[idx][0] * 16 + 8 > this.playerX && this.enemies[idx][0] * 16 + 8 < this.playerX + 28 && this.enemies[idx][1] * 16 + 8 > this.playerY && this.enemies[idx][1] * 16 + 8 < this.playerY + 54)
            {
                this.enemies[idx][1] = 14;
                this.playerVelX = 0;
                this.playerVelY = 0;
                this.flying = false;
                this.shotState = 0;
            }
            else
            {
                // The sprite alternates between item images 5 and 6 on even and odd rows.
                this.graphics.drawImage(this.app.itemImgs[this.enemies[idx][1] % 2 + 5], this.enemies[idx][0] * 16, this.enemies[idx][1] * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Loads images if needed and resets the stage. It then loops until exitCode is non-zero: 1
     * shuts the application down, and 2 hands control to another screen.
     */
    public void run()
    {
        try
        {
            if (!this.imagesLoaded)
            {
                this.loadImages();
            }

            this.resetGame();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        this.app.key_alive = true;
        int exitCode = 0;

        try
        {
            while (exitCode == 0)
            {
                long currentTimeMillis = System.currentTimeMillis();
                // Repaints first, so the frame shown is the one drawn on the previous pass.
                this.refresh();

                if (!this.app.screenChanged)
                {
                    if (!this.paused)
                    {
                        this.graphics.setColor(0, 0, 0);
                        this.graphics.fillRect(0, 0, 176, 208);
                        // The background bottom sits at y = 150 + bgOffset and moves down as the
                        // climb goes on.
                        this.graphics.drawImage(this.backImage, 0, 150 + this.bgOffset, Graphics.BOTTOM | Graphics.LEFT);

                        // Maps the climb onto about one screen height of background. For stage 2,
                        // 5 * 1040 / 1040 = 5, so at the target, 1040 / 5 = 208 px.
                        if (this.distance >= 0)
                        {
                            this.bgOffset = this.distance / (5 * this.targetDistance / 1040);
                        }
                        else
                        {
                            this.bgOffset = 0;
                        }

                        switch (this.state)
                        {
                            case 0:
                                // The pause key opens the menu; keyAction is cleared so the menu
                                // does not also receive that press.
                                if (this.keyAction == 16777216)
                                {
                                    this.paused = true;
                                    this.app.menu_tab = 0;
                                    this.keyAction = 0;
                                }
                                else
                                {
                                    // The order sets what is drawn on top: walls and player, then
                                    // the aim gauge, arrow and rope, then enemies.
                                    this.updatePhysics();
                                    this.updateAim();
                                    this.tick();

                                    if (this.app.type_screen == 4)
                                    {
                                        this.updateEnemies();
                                    }

                                    // The check for clearing the stage comes before the fall
                                    // check, so if both hold on one frame, the fall state wins.
                                    if (this.targetDistance < this.distance)
                                    {
                                        this.state = 1;
                                    }

                                    // The player's top is below the screen bottom (y > 230 against
                                    // a height of 208).
                                    if (this.playerY > 230)
                                    {
                                        this.state = 2;
                                    }
                                }
                                break;

                            case 1:
                                this.graphics.drawImage(this.successImage, 12, 54, Graphics.TOP | Graphics.LEFT);
                                this.graphics.drawImage(this.randomImage, 35, 130, Graphics.TOP | Graphics.LEFT);

                                if (this.keyAction == 65536)
                                {
                                    // screenChanged makes the next loop pass take the stage-advance branch.
                                    this.app.screenChanged = true;
                                }
                                break;

                            case 2:
                                if (this.app.lives > 0)
                                {
                                    this.app.drawContinueScreen(this.graphics, 0);
                                }
                                else
                                {
                                    this.app.drawFailurePage(this.graphics, 0);
                                }

                                if (this.keyAction == 65536)
                                {
                                    if (this.app.lives > 0)
                                    {
                                        // Spends one life and respawns at the stage start.
                                        // targetDistance is kept, since the stage is the same.
                                        --this.app.lives;
                                        this.state = 0;
                                        this.playerVelX = 0;
                                        this.playerVelY = 8 << GameCanvas3.SHIFT;
                                        this.playerY = this.screenHeight - 34;
                                        this.playerX = 100;
                                        this.stage = this.app.type_screen;
                                        this.distance = 0;
                                        this.keyAction = 0;
                                    }
                                    else
                                    {
                                        // With no lives left, shows the wait screen, frees the
                                        // images and switches to screen 7; exitCode 2 ends this
                                        // loop.
                                        exitCode = 2;
                                        this.app.waitScreen = 1;
                                        this.refresh();
                                        this.releaseImages();
                                        this.app.changeScreen(7);
                                        this.paused = false;
                                    }

                                    this.app.releaseContinueImages();
                                }
                                break;
                        }
                    }
                    else
                    {
                        // The menu gets the current key once, since keyAction is cleared right
                        // after. A result of 1 resumes, 2 leaves to screen 7, 3 quits the
                        // application.
                        int result = this.app.drawMenuScreen(this.graphics, this.keyAction, 2);
                        this.keyAction = 0;
                        switch (result)
                        {
                            case 1:
                                this.paused = false;
                                this.app.releaseMenuImages();
                                break;
                            case 2:
                                exitCode = 2;
                                this.app.waitScreen = 1;
                                this.refresh();
                                this.releaseImages();
                                this.app.changeScreen(7);
                                this.paused = false;
                                this.app.releaseMenuImages();
                                break;
                            case 3:
                                exitCode = 1;
                                this.app.releaseMenuImages();
                        }

                        this.refresh();
                    }
                }
                else
                {
                    // Stage-advance path: shows the wait screen, moves type_screen to the next
                    // stage, frees this canvas's images and switches screens. exitCode 2 stops
                    // this thread.
                    this.app.screenChanged = false;
                    this.app.waitScreen = 1;
                    this.refresh();
                    ++this.app.type_screen;
                    this.releaseImages();
                    this.app.changeScreen(this.app.type_screen);
                    this.targetDistance = this.stage * this.stage * 260;
                    this.distance = 0;
                    exitCode = 2;
                }

                // The sound call is made on every pass that keeps running and is not showing the
                // wait screen.
                if (exitCode == 0 && this.app.waitScreen == 0)
                {
                    this.app.playSound(1, 2);
                }

                long currentTimeMillis1 = System.currentTimeMillis();

                // Sleeps for what is left of 100 ms, which caps the loop at about 10 frames per
                // second; slower passes do not sleep.
                if (currentTimeMillis1 - currentTimeMillis < 100L)
                {
                    try
                    {
                        Thread.sleep(100L - (currentTimeMillis1 - currentTimeMillis));
                    }
                    catch (Exception ex)
                    {
                        ;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception in the loop ends it; the shutdown below then runs only if exitCode had
            // already become 1.
            ;
        }

        if (exitCode == 1)
        {
            this.app.stopPlay();
            this.app.destroyApp(true);
            this.app.notifyDestroyed();
        }
    }

    /**
     * serviceRepaints waits until the pending paint has run, so the offscreen image is copied
     * before the loop draws over it.
     */
    public void refresh()
    {
        super.repaint();
        super.serviceRepaints();
    }

    protected void tick()
    {
    }

    protected void updateAim()
    {
        // Up and down skip aim handling, but the gauge is still drawn. Left and right keep
        // keyAction set, so holding them turns the aim by 80 on every frame until release.
        if (this.keyAction != 1 && this.keyAction != 16)
        {
            if (this.keyAction == 256)
            {
                if (this.angle < 1968)
                {
                    this.angle += 80;
                }
            }
            else if (this.keyAction == 4096)
            {
                if (this.angle > 80)
                {
                    this.angle -= 80;
                }
            }
            else if (this.keyAction == 65536)
            {
                // Fire is cleared at once, so one press launches one arrow. The player's velocity
                // is zeroed and the arrow's per-frame steps come from the aim.
                this.keyAction = 0;
                this.playerVelX = 0;
                this.playerVelY = 0;
                this.flying = true;
                this.shotState = 0;
                this.velX = GameCanvas3.velocityScale * this.sinOf(this.angle) / 4096;
                this.velY = GameCanvas3.velocityScale * this.cosOf(this.angle) / 4096;

                int offsetX;

                // Spawns the arrow left of the player when moving left and right of it otherwise,
                // 7 px above the player's top.
                if (this.velX < 0)
                {
                    offsetX = -7;
                }
                else
                {
                    offsetX = 17;
                }

                this.arrowX = this.playerX + offsetX;
                this.arrowY = this.playerY - 7;
            }
        }

        // End of a 26 px needle from the gauge centre (88, 186); screen y grows downward, so the
        // cosine term is subtracted.
        int tipX = 88 + 26 * this.sinOf(this.angle) / 4096;
        int tipY = 186 - 26 * this.cosOf(this.angle) / 4096;
        this.graphics.setColor(255, 255, 0);
        this.graphics.drawLine(64, 186, 70, 186);
        this.graphics.drawLine(66, 177, 69, 178);
        this.graphics.drawLine(72, 170, 76, 174);
        this.graphics.drawLine(79, 164, 80, 167);
        this.graphics.drawLine(97, 164, 96, 167);
        this.graphics.drawLine(104, 170, 100, 174);
        this.graphics.drawLine(107, 178, 110, 177);
        this.graphics.drawLine(106, 186, 112, 186);
        this.graphics.drawLine(88, 161, 88, 167);
        this.graphics.setColor(0, 255, 255);
        this.graphics.drawLine(88, 186, tipX, tipY);

        // The arrow is stepped and drawn while it flies and also while it holds, at an edge or on
        // a wall.
        if (this.flying || this.shotState != 0)
        {
            this.checkCollision();
            this.drawTrajectory(tipX, tipY);
        }
    }

    /**
     * Picks one of five arrow frames from the aim and draws the rope from the arrow's centre to
     * the player.
     */
    protected void drawTrajectory(int tipX, int tipY)
    {
        int arrowFrame = 0;

        // Frame 2 is the starting aim 1024, frames 4 and 0 are the two limits 64 and 1984, and
        // frames 3 and 1 cover the values between.
        if (this.angle == 1024)
        {
            arrowFrame = 2;
        }
        else if (this.angle == 64)
        {
            arrowFrame = 4;
        }
        else if (this.angle == 1984)
        {
            arrowFrame = 0;
        }
        else if (this.angle > 1024)
        {
            arrowFrame = 1;
        }
        else if (this.angle < 1024)
        {
            arrowFrame = 3;
        }

        // Alternating the rope colour every frame makes it flicker between white and blue.
        if (this.colorPhase == 1)
        {
            this.graphics.setColor(255, 255, 255);
            this.colorPhase = 2;
        }
        else
        {
            this.graphics.setColor(0, 0, 255);
            this.colorPhase = 1;
        }

        int spriteOffset = 0;

        // For frame 8 the rope meets the player 24 px right of the sprite's left edge; every other
        // frame uses the left edge.
        if (this.spriteFrame == 6)
        {
            spriteOffset = 0;
        }
        else if (this.spriteFrame == 8)
        {
            spriteOffset = 24;
        }

        this.graphics.drawLine(this.arrowX + 7, this.arrowY + 7, this.playerX + spriteOffset, this.playerY);
        this.drawArrow(this.graphics, arrowFrame, this.arrowX, this.arrowY);
    }

    /**
     * Fades the wait text from white toward black by 5 per call, then jumps back to 255 once it
     * reaches 5 or less.
     */
    public void drawLoadingScreen()
    {
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(0, 0, 176, 208);
        this.graphics.setColor(this.fadeColor, this.fadeColor, this.fadeColor);
        if (this.fadeColor > 5)
        {
            this.fadeColor -= 5;
        }
        else
        {
            this.fadeColor = 255;
        }
        this.graphics.drawString("请稍候", 61, 100, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Advances the player one frame, scrolls and draws the walls, then picks and draws the
     * player's sprite frame.
     */
    protected void updatePhysics()
    {
        // While latched, the pull is added on top of the current velocity, so speed grows each
        // frame along the aim. Otherwise gravity slows the rise.
        if (this.shotState == 2)
        {
            this.playerVelX += GameCanvas3.launchPower * this.sinOf(this.angle) / 4096;
            this.playerVelY += GameCanvas3.launchPower * this.cosOf(this.angle) / 4096;
        }
        else
        {
            this.playerVelY -= GameCanvas3.GRAVITY;
        }

        // For example, 1880 >> 8 adds 7 px of climb. A falling player has negative velocity, so
        // distance can go down.
        this.distance += this.playerVelY >> GameCanvas3.SHIFT;

        // A move that would cross the top edge leaves playerY fixed and scrolls the walls down by
        // the same amount, and it releases any hold.
        if (this.playerY - (this.playerVelY >> GameCanvas3.SHIFT) < 0)
        {
            this.shotState = 0;
            this.scrollY += this.playerVelY >> GameCanvas3.SHIFT;
        }
        else
        {
            this.playerY -= this.playerVelY >> GameCanvas3.SHIFT;

            // Once the player has risen above the arrow, the hold is released and gravity takes
            // over.
            if (this.playerY < this.arrowY)
            {
                this.shotState = 0;
            }
        }

        // A move past x = 0 or x = 152 clamps the player to that edge and reverses playerVelX.
        if (this.playerX + (this.playerVelX >> GameCanvas3.SHIFT) < 0)
        {
            this.playerX = 0;
            this.playerVelX = 0 - this.playerVelX;
        }
        else if (this.playerX + (this.playerVelX >> GameCanvas3.SHIFT) > 152)
        {
            this.playerX = 152;
            this.playerVelX = 0 - this.playerVelX;
        }
        else
        {
            this.playerX += this.playerVelX >> GameCanvas3.SHIFT;
        }

        // After 80 px of scroll, one row spacing, the rows are shifted. Row 1, drawn at 48 + 80 =
        // 128, becomes row 0 at 128 + 0, so the picture does not jump.
        if (this.scrollY > 80)
        {
            this.scrollY -= 80;
            this.wallState = 1;
        }

        if (this.wallState != 2)
        {
            this.generateWalls();
        }

        // Each row draws a left cap, middle tiles and a right cap at 20 px per tile.
        for (int row = 0; row < this.wallX.length; ++row)
        {
            for (int tile = 0; tile < this.wallTiles; ++tile)
            {
                if (tile == 0)
                {
                    this.graphics.drawImage(this.wallLeftImage, (this.wallX[row] + tile) * 20, this.screenHeight - 80 - row * 80 + this.scrollY, Graphics.TOP | Graphics.LEFT);
                }
                else if (tile == this.wallTiles - 1)
                {
                    this.graphics.drawImage(this.wallRightImage, (this.wallX[row] + tile) * 20, this.screenHeight - 80 - row * 80 + this.scrollY, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    this.graphics.drawImage(this.wallImage, (this.wallX[row] + tile) * 20, this.screenHeight - 80 - row * 80 + this.scrollY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Toggles every frame, so rising sprites alternate between two frames.
        if (this.animToggle == 0)
        {
            this.animToggle = 1;
        }
        else
        {
            this.animToggle = 0;
        }

        // Frames 0-1 rise to the left and 2-3 rise to the right, 4 and 10 fall, and 6 and 8 are
        // hold poses.
        if (this.playerVelX < 0)
        {
            if (this.shotState != 0)
            {
                this.spriteFrame = 6;
            }
            else if (this.playerVelY > 0)
            {
                this.spriteFrame = 0 + this.animToggle;
            }
            else
            {
                this.spriteFrame = 4;
            }
        }
        else if (this.shotState != 0)
        {
            this.spriteFrame = 8;
        }
        else if (this.playerVelY > 0)
        {
            this.spriteFrame = 2 + this.animToggle;
        }
        else
        {
            this.spriteFrame = 10;
        }

        this.drawCharacter(this.graphics, this.spriteFrame, this.playerX, this.playerY);
    }

    /**
     * Copies the offscreen frame, or draws the wait screen while waitScreen counts up.
     */
    protected void paint(Graphics graphics)
    {
        if (this.app.waitScreen == 0)
        {
            graphics.drawImage(this.app.offscreenImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(255, 255, 255);
            graphics.drawString("请稍候", 61, 100, Graphics.TOP | Graphics.LEFT);
            // After waitScreen is set to 1, the wait screen shows for 8 paints, until it passes 8
            // and wraps to 0.
            ++this.app.waitScreen;
            if (this.app.waitScreen > 8)
            {
                this.app.waitScreen = 0;
            }
        }
    }

    /**
     * Converts the raw key code, maps it to a game action, then lets a few special codes overwrite
     * keyAction.
     */
    protected void keyPressed(int keyCode)
    {
        int cooked = ninjamidp.minisoyoKeyConvert(keyCode);
        // Keys 1 and 3 move the player 10 px directly, outside the physics.
        if (cooked == KEY_NUM1)
        {
            this.playerX -= 10;
        }
        else if (cooked == KEY_NUM3)
        {
            this.playerX += 10;
        }
        boolean softKey = false;
        int gameAction = 0;

        try
        {
            gameAction = ninjamidp.minisoyoGameAction(cooked);
        }
        catch (Exception ex)
        {
            ;
        }

        if (gameAction != 0)
        {
            // Remembers that -6 also matched a game action, so the action code is kept instead of
            // being replaced below.
            if (cooked == -6)
            {
                softKey = true;
            }

            switch (gameAction)
            {
                case UP:
                    this.keyAction = 1;
                    break;
                case LEFT:
                    this.keyAction = 256;
                    break;
                case RIGHT:
                    this.keyAction = 4096;
                    break;
                case DOWN:
                    this.keyAction = 16;
                    break;
                case FIRE:
                    this.keyAction = 65536;
            }
        }

        // The pause codes and the 1048576 codes return at once, overriding any game action set
        // above.
        switch (cooked)
        {
            case -22:
            case -7:
            case 22:
                this.keyAction = 16777216;
                return;
            case -21:
            case 21:
                this.keyAction = 1048576;
                return;
            case -6:
                if (!softKey)
                {
                    this.keyAction = 1048576;
                }
                break;
            // Key 0 sets 17, which matches no case in updateAim.
            case KEY_NUM0:
                this.keyAction = 17;
        }
    }

    /**
     * Any release clears keyAction, so held-key effects stop whichever key is let go.
     */
    protected void keyReleased(int keyCode)
    {
        ninjamidp.minisoyoKeyConvert(keyCode);
        this.keyAction = 0;
    }

    /**
     * Clips to a 14x14 box and offsets a horizontal strip so that only frame (frame mod 5) shows,
     * then restores the full-screen clip.
     */
    protected void drawArrow(Graphics graphics, int frame, int baseX, int baseY)
    {
        graphics.setClip(baseX, baseY, 14, 14);
        int drawX = baseX - 14 * (frame % 5);
        graphics.drawImage(this.arrowImage, drawX, baseY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Skips drawing while any enemy holds the hit marker 14. Otherwise it clips to 28x54 and
     * shifts a sheet of six columns; frame 10, for example, is row 1, column 4.
     */
    protected void drawCharacter(Graphics graphics, int frame, int baseX, int baseY)
    {
        for (int row = 0; row < this.enemies.length; ++row)
        {
            if (this.enemies[row][1] == 14)
            {
                return;
            }
        }

        graphics.setClip(baseX, baseY, 28, 54);
        int drawX = baseX - 28 * (frame % 6);
        int drawY = baseY - 54 * (frame / 6);
        graphics.drawImage(this.charImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Only states 0 and 1 do work, and both end in state 2, so each request runs once.
     */
    protected void generateWalls()
    {
        if (this.wallState == 0)
        {
            for (int i = 0; i < this.wallX.length; ++i)
            {
                // A start column from randomInt(0, 9 - wallTiles) keeps the row's tiles within the
                // range generateWalls allows.
                this.wallX[i] = this.app.randomInt(0, 9 - this.wallTiles);
            }

            this.wallState = 2;
        }
        else if (this.wallState == 1)
        {
            // Drops the bottom row, moves the others down one slot and makes a new random top row.
            this.wallX[0] = this.wallX[1];
            this.wallX[1] = this.wallX[2];
            this.wallX[2] = this.app.randomInt(0, 9 - this.wallTiles);
            this.wallState = 2;
        }
    }

    /**
     * The result is divided by 4096 wherever it is used in this class.
     */
    protected int sinOf(int angleIndex)
    {
        return AngleMath.sin(angleIndex);
    }

    protected int cosOf(int angleIndex)
    {
        return AngleMath.cos(angleIndex);
    }

    // Steps the flying arrow in 8-bit fixed point; it stops at the screen edges or latches onto a wall tile.
    protected void checkCollision()
    {
        if (this.flying && this.shotState == 0)
        {
            // When the vertical speed dominates, the arrow moves up 1 px per step, |velY| steps a
            // frame, and x advances in fixed point by velX/|velY| per step. Each step tests every
            // wall tile at the arrow's new position.
            if (Math.abs(this.velX) <= Math.abs(this.velY))
            {
                // Horizontal position of the arrow's centre with 8 fractional bits, so fractional
                // x steps add up.
                int posFixed = this.arrowX + 7 << 8;
                // For example, velX 10 and velY 30 give 2560 / 30 = 85 per step; over 30 steps x
                // moves 2550 / 256, about 10 px, while y rises 30 px.
                int stepFixed = (this.velX << 8) / Math.abs(this.velY);

                // A stop or a latch zeroes velY, which ends the steps.
                for (int stepIdx = 0; stepIdx < Math.abs(this.velY); ++stepIdx)
                {
                    posFixed += stepFixed;
                    --this.arrowY;
                    this.arrowX = (posFixed >> 8) - 7;

                    // 45056 is 176 << 8, the right screen edge in fixed point. The arrow stops
                    // there with a hold but no pull.
                    if (posFixed > 45056)
                    {
                        posFixed = 45056;
                        this.arrowX = (posFixed >> 8) - 7;
                        this.velX = 0;
                        this.velY = 0;
                        this.flying = false;
                        this.shotState = 1;
                        break;
                    }

                    if (posFixed < 0)
                    {
                        posFixed = 0;
                        this.arrowX = (posFixed >> 8) - 7;
                        this.velX = 0;
                        this.velY = 0;
                        this.flying = false;
                        this.shotState = 1;
                        break;
                    }

                    for (int wallIdx = this.wallX.length - 1; wallIdx > -1; --wallIdx)
                    {
                        int tileIdx = 0;
                        while (tileIdx < this.wallTiles)
                        {
                            // A tile is hit when the centre x lies within the tile span widened by
                            // 3 px on each side and arrowY lies between 3 px above the row top and
                            // 21 px below it.
                            if (posFixed <= (this.wallX[wallIdx] + tileIdx) * 20 - 3 << 8 || posFixed >= (this.wallX[wallIdx] + tileIdx + 1) * 20 + 3 << 8 || this.arrowY <= this.screenHeight - 80 - wallIdx * 80 + this.scrollY - 3 || this.arrowY >= this.screenHeight - 80 - wallIdx * 80 + this.scrollY + 18 + 3)
                            {
                                ++tileIdx;
                            }
                            else
                            {
                                this.shotState = 2;
                                this.arrowX = (posFixed >> 8) - 7;
                                this.flying = false;
                                this.velX = 0;
                                this.velY = 0;
                                break;
                            }
                        }
                    }
                }
            }
            else if (this.velX > 0)
            {
                // When the horizontal speed dominates, the arrow moves 1 px per step, |velX| steps
                // a frame, and y moves in fixed point by velY/|velX| per step, which is subtracted
                // because screen y grows downward.
                int posFixed = this.arrowY + 7 << 8;
                // Here posFixed is the arrow's centre y in fixed point; positive velY means up, so
                // each step subtracts.
                int stepFixed = (this.velY << 8) / Math.abs(this.velX);

                for (int stepIdx = 0; stepIdx < Math.abs(this.velX); ++stepIdx)
                {
                    posFixed -= stepFixed;
                    ++this.arrowX;
                    this.arrowY = (posFixed >> 8) - 7;

                    // Crossing either side stops the arrow with shotState 1, like the vertical
                    // case.
                    if (this.arrowX > 176)
                    {
                        this.arrowX = 176;
                        this.velX = 0;
                        this.velY = 0;
                        this.flying = false;
                        this.shotState = 1;
                        break;
                    }

                    if (this.arrowX < 0)
                    {
                        this.arrowX = 0;
                        this.velX = 0;
                        this.velY = 0;
                        this.flying = false;
                        this.shotState = 1;
                        break;
                    }

                    // Leaving the top edge ends the shot with no hold, so no rope is drawn.
                    if (posFixed < 0)
                    {
                        this.flying = false;
                        this.shotState = 0;
                        break;
                    }

                    for (int wallIdx = this.wallX.length - 1; wallIdx > -1; --wallIdx)
                    {
                        int tileIdx = 0;
                        while (tileIdx < this.wallTiles)
                        {
                            // The same widened-tile test, with x in whole pixels and the row
                            // bounds shifted into fixed point to match posFixed.
                            if (this.arrowX <= (this.wallX[wallIdx] + tileIdx) * 20 - 3 || this.arrowX >= (this.wallX[wallIdx] + tileIdx + 1) * 20 + 3 || posFixed <= this.screenHeight - 80 - wallIdx * 80 + this.scrollY - 3 << 8 || posFixed >= this.screenHeight - 80 - wallIdx * 80 + this.scrollY + 18 + 3 << 8)
                            {
                                ++tileIdx;
                            }
                            else
                            {
                                this.shotState = 2;
                                this.arrowY = (posFixed >> 8) - 7;
                                this.flying = false;
                                this.velX = 0;
                                this.velY = 0;
                                break;
                            }
                        }
                    }
                }
            }
            else if (this.velX < 0)
            {
                // The leftward branch mirrors the rightward one, taking one pixel left per step.
                int posFixed = this.arrowY + 7 << 8;
                int stepFixed = (this.velY << 8) / Math.abs(this.velX);

                for (int stepIdx = 0; stepIdx < Math.abs(this.velX); ++stepIdx)
                {
                    posFixed -= stepFixed;
                    --this.arrowX;
                    this.arrowY = (posFixed >> 8) - 7;

                    if (this.arrowX > 176)
                    {
                        this.arrowX = 176;
                        this.velX = 0;
                        this.velY = 0;
                        this.flying = false;
                        this.shotState = 1;
                        break;
                    }

                    if (this.arrowX < 0)
                    {
                        this.arrowX = 0;
                        this.velX = 0;
                        this.velY = 0;
                        this.flying = false;
                        this.shotState = 1;
                        break;
                    }

                    for (int wallIdx = this.wallX.length - 1; wallIdx > -1; --wallIdx)
                    {
                        int tileIdx = 0;
                        while (tileIdx < this.wallTiles)
                        {
                            // Zeroing velX after a hit ends the outer step loop, since it re-reads
                            // Math.abs(velX).
                            if (this.arrowX <= (this.wallX[wallIdx] + tileIdx) * 20 - 3 || this.arrowX >= (this.wallX[wallIdx] + tileIdx + 1) * 20 + 3 || posFixed <= this.screenHeight - 80 - wallIdx * 80 + this.scrollY - 3 << 8 || posFixed >= this.screenHeight - 80 - wallIdx * 80 + this.scrollY + 18 + 3 << 8)
                            {
                                ++tileIdx;
                            }
                            else
                            {
                                this.shotState = 2;
                                this.arrowY = (posFixed >> 8) - 7;
                                this.flying = false;
                                this.velX = 0;
                                this.velY = 0;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
