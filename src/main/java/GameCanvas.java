/*
 * Runs the game's title menu as a frame loop. The loop first shows splash logos, then calls
 * update, render and flush about five times a second. update reads the last key code that
 * keyPressed stored in keyAction and moves a small state machine. render draws the current screen
 * into the game's offscreen Graphics, and paint copies that buffer to the display. keyPressed and
 * keyReleased share only keyAction with the loop, so a held key acts on every frame until it is
 * released. Leaving the menu sets stopped to end the loop; starting or continuing a game also
 * shows a wait screen and drops the menu images.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public ninjamidp game;
    public Graphics g;
    // Menu key code: 1 up, 16 down, 256 left, 4096 right, 65536 fire, 1048576 back, 16777216 confirm soft key
    public int keyAction = 0;
    public boolean imagesLoaded = false;
    // 1 first frame, 2 main menu, 3 intro prompt, 4 help, 5 about
    public int state = 1;
    /**
     * Index of the menu item under the pen, 0 to 5: new game, continue, sound, help, about, exit.
     * Item 1 is skipped when no "save" record exists. The pen x is 131 - selection * 18 - 3, so
     * selection 2 puts it at 92.
     */
    public int selection = 0;
    public Image titleChar = null;
    public Image titleImage = null;
    public int scrollOffset = 0;
    public int reserved = 0;
    /**
     * How far the pen has pressed down, 0 to 50 in steps of 10. It moves the pen image down and
     * sets the clip height that reveals penEffect.
     */
    public int pressHeight = 0;
    public Image penEffect = null;
    public Image background = null;
    public int slideX = 0;
    public Image rope = null;
    public boolean optionOn = true;
    /**
     * Last argument to drawPanelShort while the menu panel unrolls. It grows by 12 per frame while
     * below 156, so 26 becomes 38, 50 and so on and stops at 158. Menu items appear as it passes
     * 62, 80, 98, 116, 134 and 152.
     */
    public int revealCount = 26;
    /**
     * Set by fire or the confirm soft key on the main menu. While it is set, navigation keys are
     * ignored and the pen press animates; it is cleared after the chosen action runs.
     */
    public boolean confirmPending = false;
    /**
     * Help page index, 0 to 4.
     */
    public int helpPage = 0;
    /**
     * About page index, 0 to 3.
     */
    public int aboutPage = 0;
    /**
     * Current text page for the help and about screens. render draws one line every 20 px from y
     * 40, so a seven-line page ends at y 160.
     */
    public String[] textLines = null;
    /**
     * Selects the logo that paint shows: phase 1 shows logo0.png, up to logo2.png. It is 0 once
     * the splash is over, so keyPressed ends the splash only while a logo is up.
     */
    public int splashPhase = 0;
    /**
     * Nonzero ends the loop in run and suppresses render and flush for the frame that set it.
     */
    public int stopped = 0;

    /**
     * Gray level for drawLoading. It falls by 5 per call from 255 and jumps back to 255 once it is
     * 5 or below.
     */
    public int fadeLevel = 255;

    public GameCanvas(ninjamidp gameApp) {
        game = gameApp;
        setFullScreenMode(true);
        // Drawing goes to the game's offscreen image; paint copies it to the screen when
        // waitScreen is 0.
        g = game.offscreenGc;
        setFullScreenMode(true);
    }

    /**
     * Order: splash logos, then image loading, then the menu loop until stopped is set.
     */
    public void run() {
        // Each phase shows logo<phase - 1>.png for one second; a key press clears firstTime, so
        // the later phases are skipped.
        if (game.firstTime) {
            optionOn = game.sound;
            splashPhase = 1;
            // flush waits for paint, so each logo is on screen before the one-second sleep starts.
            flush();
            try { Thread.sleep(1000L); } catch (Exception e) {}
        }
        if (game.firstTime) {
            splashPhase = 2;
            flush();
            try { Thread.sleep(1000L); } catch (Exception e) {}
        }
        if (game.firstTime) {
            splashPhase = 3;
            flush();
            try { Thread.sleep(1000L); } catch (Exception e) {}
            // Clearing firstTime after the last logo switches paint to the offscreen buffer for
            // every later frame.
            game.firstTime = false;
            splashPhase = 0;
        }
        // imagesLoaded is false after unloadImages or after loadImages threw partway, so a later
        // run reloads the images.
        if (!imagesLoaded) {
            try {
                loadImages();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Every run restarts at state 1 with the pen on continue when a save exists, otherwise
            // on new game.
            resetState();
            while (stopped == 0) {
                long startTime = System.currentTimeMillis();
                update();
                // update may have set stopped and dropped the images, so drawing is skipped for
                // that frame.
                if (stopped == 0) {
                    render();
                }
                if (stopped == 0) {
                    flush();
                }
                // waitScreen 0 means this canvas shows the offscreen buffer; the track is
                // requested again every frame.
                if (stopped == 0 && game.waitScreen == 0) {
                    game.playSound(2, 1);
                }
                long elapsed = System.currentTimeMillis();
                // Frame time is capped at 200 ms
                if (elapsed - startTime < 200L) {
                    try {
                        // For example, a 50 ms frame sleeps 150 ms, so every frame takes at least
                        // 200 ms. A frame slower than 200 ms does not sleep at all.
                        Thread.sleep(200L - (elapsed - startTime));
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}
    }

    public void resetState() {
        stopped = 0;
        state = 1;
        keyAction = 0;
        confirmPending = false;
        pressHeight = 0;
        if (ninjamidp.hasRecord("save")) {
            selection = 1;
        } else {
            selection = 0;
        }
    }

    /**
     * Advances one frame from keyAction. Because keyAction is cleared only on release, a held key
     * moves the selection or the page once per frame.
     */
    public void update() {
        switch (state) {
            case 2:
                // Steps 0, -213, -426, then wraps back to 0.
                if (scrollOffset > -426) {
                    scrollOffset -= 213;
                } else {
                    scrollOffset = 0;
                }
                if (revealCount < 156) {
                    revealCount += 12;
                }
                if (!confirmPending) {
                    // Left raises the index because items are laid out right to left, each 18 px
                    // left of the previous one. Without a save, moving from 0 lands on 2.
                    if (keyAction == 256) {
                        if (selection < 5) selection++;
                        if (selection == 1 && !ninjamidp.hasRecord("save")) selection++;
                    } else if (keyAction == 4096) {
                        // Mirror of the left case: without a save, moving from 2 lands on 0.
                        if (selection > 0) selection--;
                        if (selection == 1 && !ninjamidp.hasRecord("save")) selection--;
                    } else if (keyAction == 65536 || keyAction == 16777216) {
                        confirmPending = true;
                    }
                    // A press only arms the choice; the action runs on later frames after the pen
                    // animation.
                    break;
                }
                // Let the pen press animation finish before acting on the choice
                if (pressHeight < 50) {
                    // From 0 this takes five frames to reach 50, and the sixth frame performs the
                    // choice.
                    pressHeight += 10;
                    break;
                }
                switch (selection) {
                    case 0:
                        // Asks whether to watch the intro before starting a new game.
                        state = 3;
                        flush();
                        break;
                    case 1:
                        game.getSave();
                        // stopped is set before the images are dropped so the loop in run skips
                        // render and flush without them; waitScreen 1 makes the flush show the
                        // wait text instead of the offscreen buffer.
                        stopped = 1;
                        game.waitScreen = 1;
                        game.watchIntro = false;
                        flush();
                        unloadImages();
                        game.changeScreen(game.type_screen);
                        break;
                    case 2:
                        // optionOn mirrors the flag so render picks the on or off image. Music
                        // restarts or stops at once.
                        game.sound = !game.sound;
                        optionOn = game.sound;
                        if (optionOn) {
                            game.playSound(2, 1);
                        } else {
                            game.stopPlay();
                        }
                        break;
                    case 3:
                        // The first help page is set here so the render in this same frame already
                        // has text.
                        state = 4;
                        helpPage = 0;
                        textLines = new String[] {
                            "        【游戏介绍】",
                            "在纷乱的战国时代，",
                            "你作为一名忍者，",
                            "用你那熟练的身手",
                            "和强力的忍术，",
                            "为百姓铲除恶贼，",
                            "你的忍术天下第一，"
                        };
                        break;
                    case 4:
                        state = 5;
                        aboutPage = 0;
                        textLines = new String[] {
                            "        【关于发行】",
                            "蓝海无线代理发行",
                            "发行商网站:http://",
                            "mbox.publisher.example",
                            "客服电话:",
                            "010-00000000",
                            "客服Email:"
                        };
                        break;
                    case 5:
                        // stopped ends the loop before the app is destroyed.
                        stopped = 1;
                        game.stopPlay();
                        game.destroyApp(true);
                        game.notifyDestroyed();
                        break;
                }
                // Reset after every choice, so after a sound toggle the menu waits for a fresh
                // confirm.
                confirmPending = false;
                pressHeight = 0;
                break;
            case 3:
                // Left or right toggles the answer; the pen sits on the first option when
                // watchIntro is true. A held key toggles once per frame.
                if (keyAction == 256 || keyAction == 4096) {
                    game.watchIntro = !game.watchIntro;
                } else if (keyAction == 65536 || keyAction == 16777216) {
                    // Confirm starts a new game with lives set to 4 and switches to screen 1.
                    stopped = 1;
                    game.waitScreen = 1;
                    game.lives = 4;
                    // With waitScreen at 1, this flush paints the wait text before the images are
                    // dropped.
                    flush();
                    unloadImages();
                    game.changeScreen(1);
                }
                break;
            case 4:
                // Down and up move through the pages. Fire, back or confirm return to state 2,
                // where revealCount is still at its final value, so the full menu shows at once.
                if (keyAction == 16) {
                    if (helpPage < 4) helpPage++;
                } else if (keyAction == 1) {
                    if (helpPage > 0) helpPage--;
                } else if (keyAction == 65536 || keyAction == 1048576 || keyAction == 16777216) {
                    state = 2;
                }
                // The page text is rebuilt every frame from helpPage, so changing the index is
                // enough to switch pages.
                if (helpPage == 0) {
                    textLines = new String[] {
                        "        【游戏介绍】",
                        "在纷乱的战国时代，",
                        "你作为一名忍者，",
                        "用你那熟练的身手",
                        "和强力的忍术，",
                        "为百姓铲除恶贼，",
                        "你的忍术天下第一，"
                    };
                } else if (helpPage == 1) {
                    textLines = new String[] {
                        "所向披靡。",
                        "",
                        "        【操作说明】",
                        "方向键或2,4,6,8键：",
                        "控制方向，选择选项；",
                        " 5键或确定键：确认",
                        "选项；右软键：呼出"
                    };
                } else if (helpPage == 2) {
                    textLines = new String[] {
                        "系统菜单。左软键：",
                        "取消。在系统菜单出",
                        "现的时候按 0键进入",
                        "道具说明；游戏中方",
                        "向键控制人物移动；",
                        " *键打开和关闭小地",
                        "图； #键可以跳到人"
                    };
                } else if (helpPage == 3) {
                    textLines = new String[] {
                        "物前方一定范围里墙",
                        "上或者同样从墙上面",
                        "跳下来。人物处于行",
                        "走状态的时候按 7或",
                        "者 9键可以进入或者",
                        "退出道具使用状态，",
                        "这个时候按左右键选"
                    };
                } else if (helpPage == 4) {
                    textLines = new String[] {
                        "择道具按确定键使用",
                        "道具。在飞檐走壁关",
                        "卡中，按左右键选择",
                        "钩爪抛出方向，确定",
                        "键抛出钩爪，钩爪钩",
                        "住房檐人物就自动沿",
                        "钩爪方向飞身上去。"
                    };
                }
                break;
            case 5:
                if (keyAction == 16) {
                    // Same paging as help, limited to four pages.
                    if (aboutPage < 3) aboutPage++;
                } else if (keyAction == 1) {
                    if (aboutPage > 0) aboutPage--;
                } else if (keyAction == 65536 || keyAction == 1048576 || keyAction == 16777216) {
                    state = 2;
                }
                if (aboutPage == 0) {
                    textLines = new String[] {
                        "        【关于发行】",
                        "蓝海无线代理发行",
                        "发行商网站:http://",
                        "mbox.publisher.example",
                        "客服电话:",
                        "010-00000000",
                        "客服Email:"
                    };
                } else if (aboutPage == 1) {
                    textLines = new String[] {
                        "support@publisher.example"
                    };
                } else if (aboutPage == 2) {
                    textLines = new String[] {
                        "        【内容提供】",
                        "星游（StarPlay）：",
                        "致力于全方位多平",
                        "台无线增值服务的内",
                        "容提供商。",
                        "URL:http://",
                        "www.studio.example/"
                    };
                } else if (aboutPage == 3) {
                    textLines = new String[] {
                        "        【制作团队】   ",
                        "监制：张明",
                        "策划：李华",
                        "程序：王强",
                        "美术：刘洋",
                        "测试：陈晨,陈静",
                        "周杰，吴迪，郑敏"
                    };
                }
                break;
        }
    }

    /**
     * Draws the wait text on a black 176x208 screen in a gray that fades from white and then
     * restarts.
     */
    public void drawLoading() {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(fadeLevel, fadeLevel, fadeLevel);
        if (fadeLevel > 5) {
            fadeLevel -= 5;
        } else {
            fadeLevel = 255;
        }
        g.drawString("请稍候", 61, 100, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws into the offscreen Graphics only; nothing reaches the display until flush.
     */
    public void render() {
        switch (state) {
            case 1:
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleChar, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, 172, 1, Graphics.TOP | Graphics.RIGHT);
                game.drawPanelShort(g, 166, 90, 34);
                g.drawImage(rope, 160, 141, Graphics.TOP | Graphics.RIGHT);
                // State 1 lasts a single frame, which draws the panel at its starting width of 34,
                // then hands over to the menu.
                state = 2;
                break;
            case 2:
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleChar, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, 172, 1, Graphics.TOP | Graphics.RIGHT);
                game.drawPanelShort(g, 166, 90, revealCount);
                // The clip limits penEffect to a 15 px wide strip under the pen that grows
                // downward with pressHeight. For selection 0 the strip starts at x 128 and is 0 to
                // 50 px tall.
                g.setClip(131 - selection * 18 - 3, 124, 15, pressHeight);
                g.drawImage(penEffect, 131 - selection * 18 - 3, 124, Graphics.TOP | Graphics.LEFT);
                // The clip is restored to the full screen so later images are not cut off.
                g.setClip(0, 0, 176, 208);
                // Menu items appear one by one as the panel unrolls
                if (revealCount > 62) {
                    // The selected item is drawn 3 px higher.
                    g.drawImage(game.newGameImage, 144, 124 - (selection == 0 ? 3 : 0), Graphics.TOP | Graphics.RIGHT);
                    if (revealCount > 80) {
                        if (ninjamidp.hasRecord("save")) {
                            g.drawImage(game.imgs_go_on, 126, 124 - (selection == 1 ? 3 : 0), Graphics.TOP | Graphics.RIGHT);
                        }
                        if (revealCount > 98) {
                            if (optionOn) {
                                g.drawImage(game.imgs_option_on, 108, 121 - (selection == 2 ? 3 : 0), Graphics.TOP | Graphics.RIGHT);
                            } else {
                                g.drawImage(game.imgs_option_off, 108, 121 - (selection == 2 ? 3 : 0), Graphics.TOP | Graphics.RIGHT);
                            }
                            if (revealCount > 116) {
                                g.drawImage(game.imgs_help, 90, 124 - (selection == 3 ? 3 : 0), Graphics.TOP | Graphics.RIGHT);
                                if (revealCount > 134) {
                                    g.drawImage(game.aboutImage, 72, 124 - (selection == 4 ? 3 : 0), Graphics.TOP | Graphics.RIGHT);
                                    if (revealCount > 152) {
                                        g.drawImage(game.imgs_exit_game, 54, 124 - (selection == 5 ? 3 : 0), Graphics.TOP | Graphics.RIGHT);
                                    }
                                }
                            }
                        }
                    }
                }
                // The pen drops from y 87 to y 137 as pressHeight goes from 0 to 50.
                g.drawImage(game.imgs_menu_pen, 131 - selection * 18 - 3, 87 + pressHeight, Graphics.TOP | Graphics.LEFT);
                // Cycles from 0 to 176 in steps of 4, then wraps to 0.
                if (slideX < 176) {
                    slideX += 4;
                } else {
                    slideX = 0;
                }
                break;
            case 3:
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleChar, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, 172, 1, Graphics.TOP | Graphics.RIGHT);
                game.drawPanelShort(g, 166, 90, 158);
                g.setColor(0, 0, 0);
                g.drawString("是否欣赏片头", 44, 128, Graphics.TOP | Graphics.LEFT);
                g.drawString("是", 68, 158, Graphics.TOP | Graphics.LEFT);
                g.drawString("否", 108, 158, Graphics.TOP | Graphics.LEFT);
                // The pen sits at x 68 over the first answer when watchIntro is true, otherwise at
                // x 104 near the second.
                g.drawImage(game.imgs_menu_pen, game.watchIntro ? 68 : 104, 126, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
            case 5:
                // Help and about share one layout; only textLines differs.
                game.drawPanelLong(g, 186, 0, 196);
                g.setColor(0, 0, 0);
                for (int i = 0; i < textLines.length; i++) {
                    g.drawString(textLines[i], 20, 40 + i * 20, Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
    }

    /**
     * Some images are stored on the game object, where render reads them. imagesLoaded becomes
     * true only after the last load, so a thrown exception leaves it false.
     */
    public void loadImages() {
        imagesLoaded = false;
        titleChar = game.loadImage("/ui/title_char.png");
        game.newGameImage = game.loadImage("/ui/new_game.png");
        game.imgs_go_on = game.loadImage("/ui/go_on.png");
        game.imgs_option_on = game.loadImage("/ui/option_on.png");
        game.imgs_option_off = game.loadImage("/ui/option_off.png");
        game.imgs_help = game.loadImage("/ui/help.png");
        game.imgs_exit_game = game.loadImage("/ui/exit.png");
        game.imgs_menu_pen = game.loadImage("/ui/pen.png");
        game.aboutImage = game.loadImage("/ui/about.png");
        penEffect = game.loadImage("/ui/pen_eff.png");
        background = game.loadImage("/back_img/bg0.png");
        rope = game.loadImage("/ui/rope_2.png");
        titleImage = game.loadImage("/title.png");
        imagesLoaded = true;
    }

    /**
     * Draws one of three things: the splash logo while firstTime is set, the offscreen buffer when
     * waitScreen is 0, or the wait text otherwise.
     */
    protected void paint(Graphics gfx) {
        if (game.firstTime) {
            gfx.setColor(255, 255, 255);
            gfx.fillRect(0, 0, 176, 208);
            // The logo is loaded on every paint; splashPhase 2 shows logo1.png.
            gfx.drawImage(game.loadImage(new StringBuffer().append("/logo/logo").append(splashPhase - 1).append(".png").toString()), 13, 34, Graphics.TOP | Graphics.LEFT);
        } else if (game.waitScreen == 0) {
            gfx.drawImage(game.offscreenImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, 0, 176, 208);
            gfx.setColor(255, 255, 255);
            gfx.drawString("请稍候", 61, 100, Graphics.TOP | Graphics.LEFT);
            // waitScreen counts painted wait frames. Starting at 1, eight paints show the wait
            // text, then it resets to 0 and the next paint copies the offscreen buffer.
            game.waitScreen++;
            if (game.waitScreen > 8) game.waitScreen = 0;
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so callers know the frame is on screen before
     * they sleep or unload images.
     */
    public void flush() {
        repaint();
        serviceRepaints();
    }

    /**
     * Drops the menu images, including the ones stored on the game object. Clearing imagesLoaded
     * makes the next run reload them, and System.gc asks the VM to reclaim the memory.
     */
    public void unloadImages() {
        imagesLoaded = false;
        titleChar = null;
        game.newGameImage = null;
        game.imgs_go_on = null;
        game.imgs_option_on = null;
        game.imgs_option_off = null;
        game.imgs_help = null;
        game.imgs_exit_game = null;
        game.imgs_menu_pen = null;
        game.aboutImage = null;
        penEffect = null;
        background = null;
        rope = null;
        titleImage = null;
        System.gc();
    }

    /**
     * Maps a raw key to keyAction in two passes: first by game action, then by raw soft-key codes,
     * which override the first pass.
     */
    protected void keyPressed(int keyCode) {
        int cooked = ninjamidp.minisoyoKeyConvert(keyCode);
        // Any key skips the splash logos
        if (game.firstTime && splashPhase != 0) {
            game.firstTime = false;
        }
        int action = 0;
        try {
            // If the conversion throws, action stays 0 and only the raw-code switch below can set
            // keyAction.
            action = ninjamidp.minisoyoGameAction(cooked);
        } catch (Exception e) {}
        if (action != 0) {
            switch (action) {
                case UP:
                    keyAction = 1;
                    break;
                case LEFT:
                    keyAction = 256;
                    break;
                case RIGHT:
                    keyAction = 4096;
                    break;
                case DOWN:
                    keyAction = 16;
                    break;
                case FIRE:
                    keyAction = 65536;
                    break;
            }
        }
        // Matches the converted code, so soft keys work even when they have no game action.
        switch (cooked) {
            case -22:
            case -7:
            case 22:
                keyAction = 16777216;
                break;
            case -21:
            case 21:
                keyAction = 1048576;
                break;
            case -6:
                // Left soft key acts as back only when it has no game action
                if (action == 0) keyAction = 1048576;
                break;
            default:
                break;
        }
    }

    /**
     * Any release clears keyAction, even while another key is still held; the converted code is
     * not used.
     */
    protected void keyReleased(int keyCode) {
        ninjamidp.minisoyoKeyConvert(keyCode);
        keyAction = 0;
    }
}
