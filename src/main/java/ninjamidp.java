/*
 * Drives a 176x208 MIDlet game by holding the state its three canvases share and by switching
 * between them. changeScreen stops the music, starts the chosen canvas on a new thread and makes
 * it current, and for screen types 2 to 5 it saves progress to a record store that getSave reads
 * back. Three MIDI tracks held in memory loop through playSound, which starts a track only while
 * the active canvas's sound flag is set; pauseApp clears those flags and startApp restores them.
 * The drawing code paints scroll-shaped panels, a pause menu with help and item pages, a continue
 * screen and vertically typed text. It relies on ui_imgs and itemImgs, which loadImages rebuilds
 * as PNG data from packed resources using the CRC table the constructor builds first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ninjamidp extends MIDlet {
    /**
     * Fields get their defaults first, and then the order of steps matters. makeCrcTable fills the
     * static table that loadImages reaches through crc32, so it must come before loadImg.
     * type_screen is set to 1 here, but startApp's first call moves the game to screen 7.
     */
    public ninjamidp() {
        this.offscreenImg = null;
        this.firstTime = false;
        this.itemImgs = null;
        this.itemTab = 0;
        this.helpMsg = null;
        this.waitScreen = 0;
        this.screenChanged = false;
        this.isPausing = false;
        this.trackStopped = true;
        this.sound = false;
        // 99 means no track has played yet. stopPlay clamps any value above 2 to 2 before using it
        // as an index.
        this.now_playing = 99;
        this.current_intent = 99;
        // There are three tracks, indexed 0 to 2 in both midis and players. play stores each new
        // Player in players so that stopPlay can close it.
        this.midis = new byte[3][];
        this.players = new Player[3];
        this.watchIntro = true;
        this.assassinations = 0;
        this.kills = 0;
        this.newGameImage = null;
        this.imgs_go_on = null;
        this.imgs_option_off = null;
        this.imgs_option_on = null;
        this.imgs_help = null;
        this.aboutImage = null;
        this.imgs_return_game = null;
        this.imgs_exit_game = null;
        this.imgs_menu_pen = null;
        this.menu_status = 0;
        this.menu_tab = 0;
        this.help_step = 0;
        this.nKeyPressed = 0;
        this.storyLines = null;
        this.continueImage = null;
        this.timesImage = null;
        this.lifeImage = null;
        this.digitsImage = null;
        this.writingText = true;
        this.gmcanvas3 = null;
        this.gmcanvas2 = null;
        this.gmcanvas = null;
        this.glass_run = null;
        this.type_screen = 0;
        this.key_alive = false;
        // Starting life count. drawContinueScreen shows it as a digit, and saver writes it as the
        // fourth number.
        this.lives = 4;
        this.ui_imgs = new Image[6];
        this.activeScreen = 0;
        this.random = new Random();
        this.makeCrcTable();
        // The 176x208 size matches the full-screen fills and clip resets used by the drawing
        // methods below.
        this.offscreenImg = Image.createImage(176, 208);
        this.offscreenGc = this.offscreenImg.getGraphics();
        this.type_screen = 1;
        this.loadMidis();
        this.gmcanvas = new GameCanvas(this);
        this.gmcanvas2 = new GameCanvas2(this);
        this.gmcanvas3 = new GameCanvas3(this);
        this.glass_run = new GEvenSel();
        this.loadImg();
    }

    public void loadMidis() {
        try {
            // Each array is sized to its resource length, and readFully fills it exactly or throws
            // if the resource is shorter. The catch keeps whatever was loaded before the failure.
            // Because the check looks only at midis[0], a second call reloads nothing once the
            // first array exists.
            if (this.midis[0] == null) {
                this.midis[0] = new byte[2946];
                DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("0" + ".mid"));
                dis.readFully(this.midis[0]);
                dis.close();
                dis = null;
                this.midis[1] = new byte[3115];
                dis = new DataInputStream(this.getClass().getResourceAsStream("1" + ".mid"));
                dis.readFully(this.midis[1]);
                dis.close();
                dis = null;
                this.midis[2] = new byte[5910];
                dis = new DataInputStream(this.getClass().getResourceAsStream("2" + ".mid"));
                dis.readFully(this.midis[2]);
                dis.close();
                dis = null;
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    public void play(int track, String contentType) {
        this.trackStopped = false;
        try {
            // A fresh Player is built from the cached bytes on every call and stored in
            // players[track], replacing the earlier reference. stopPlay is the only shown code
            // that stops and closes one. setLoopCount(255) repeats the track that many times.
            ByteArrayInputStream bais = new ByteArrayInputStream(this.midis[track]);
            this.players[track] = Manager.createPlayer(bais, contentType);
            this.players[track].realize();
            this.players[track].setLoopCount(255);
            this.players[track].start();
            bais.close();
            bais = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    public void stopPlay() {
        try {
            // While now_playing is still 99, it is clamped and stored as 2 so the index stays in
            // range. In that first case the slot is still null, so nothing is stopped.
            if (this.now_playing > 2) {
                this.now_playing = 2;
            }
            if (this.players[this.now_playing] != null) {
                this.trackStopped = true;
                this.players[this.now_playing].stop();
                this.players[this.now_playing].close();
                this.players[this.now_playing] = null;
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    /**
     * gate selects which canvas flag gates playback: 1 is gmcanvas.optionOn, 2 is
     * gmcanvas3.running and 3 is gmcanvas2.running. A track restarts only when it differs from the current
     * one or the last one was stopped.
     */
    public void playSound(int music, int gate) {
        // Example: with gate 3, gmcanvas2.running true, now_playing 1 and trackStopped false,
        // playSound(1, 3) changes nothing. playSound(2, 3) stops track 1 and starts track 2.
        if ((gate == 1 && this.gmcanvas.optionOn
                || gate == 2 && this.gmcanvas3.running
                || gate == 3 && this.gmcanvas2.running)
                && (music != this.now_playing || this.trackStopped)) {
            this.stopPlay();
            try {
                Thread.sleep(250L);
            } catch (Exception e) {
            }
            switch (music) {
            case 0: {
                this.play(0, "audio/midi");
                break;
            }
            case 1: {
                this.play(1, "audio/midi");
                break;
            }
            case 2: {
                this.play(2, "audio/midi");
                break;
            }
            }
            // now_playing takes music even when music is outside 0 to 2 and no track was started.
            // stopPlay later clamps such a value to 2.
            this.now_playing = music;
        }
        // current_intent is recorded whether or not the gate allowed playback. The menu's sound
        // toggle uses it to restart the track the screen last asked for.
        this.current_intent = music;
    }

    public void makeCrcTable() {
        // CRC-32 lookup table used to checksum the rebuilt PNG chunks
        try {
            // Reflected CRC-32 with polynomial 0xedb88320: each byte value is shifted eight times,
            // and the polynomial is xored in whenever the low bit is set. The table entry is
            // written on every pass, and the value from the eighth pass is the one that stays.
            for (int i = 0; i < 256; ++i) {
                int c = i;
                for (int j = 0; j < 8; ++j) {
                    if ((c & 1) == 1) {
                        c = 0xedb88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                    ninjamidp.crcTable[i] = c;
                }
            }
        } catch (Exception e) {
        }
    }

    public void startApp() {
        // A start with no pause before it turns sound on and opens screen 7, which shows gmcanvas
        // as activeScreen 1. On resume, the active canvas gets back the sound flag that pauseApp
        // cleared, and it is made current again.
        if (!this.isPausing) {
            this.firstTime = true;
            this.sound = true;
            this.changeScreen(7);
        } else {
            switch (this.activeScreen) {
            case 1: {
                this.gmcanvas.optionOn = this.sound;
                Display.getDisplay(this).setCurrent(this.gmcanvas);
                break;
            }
            case 2: {
                this.gmcanvas3.running = this.sound;
                this.menu_tab = 0;
                Display.getDisplay(this).setCurrent(this.gmcanvas3);
                break;
            }
            case 3: {
                this.gmcanvas2.running = this.sound;
                Display.getDisplay(this).setCurrent(this.gmcanvas2);
                break;
            }
            }
            this.isPausing = false;
        }
    }

    /**
     * Stops music and clears each canvas's sound flag so nothing restarts during the pause.
     * isPausing also holds playScrollText in place.
     */
    public void pauseApp() {
        this.stopPlay();
        // For activeScreen 2, gmcanvas3.paused is set; for 3, gmcanvas2's menu is opened. In both
        // cases menu_tab goes back to the first entry and the canvas is made current again.
        switch (this.activeScreen) {
        case 1: {
            this.gmcanvas.optionOn = false;
            break;
        }
        case 2: {
            this.gmcanvas3.paused = true;
            this.gmcanvas3.running = false;
            this.menu_tab = 0;
            Display.getDisplay(this).setCurrent(this.gmcanvas3);
            break;
        }
        case 3: {
            this.gmcanvas2.menuOpen = true;
            this.menu_tab = 0;
            this.gmcanvas2.running = false;
            Display.getDisplay(this).setCurrent(this.gmcanvas2);
            break;
        }
        }
        this.isPausing = true;
    }

    public void destroyApp(final boolean unconditional) {
    }

    public void loadImg() {
        // drawPanelLong and drawPanelShort index ui_imgs up to 5, and the item help pages index
        // itemImgs up to 5. Either array becomes null if its packed file fails to load.
        this.ui_imgs = this.loadImages("/ui/ui_img.dat");
        this.itemImgs = this.loadImages("/item/item_img.dat");
    }

    public void drawFailurePage(final Graphics g, final int x) {
        // Fills the whole screen black and draws a fixed string in dark red at (58, 98).
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(155, 0, 0);
        g.drawString("\u6e38\u620f\u7ed3\u675f", 58, 98, Graphics.TOP | Graphics.LEFT);
    }

    public void drawContinueScreen(final Graphics graphics, final int x) {
        // x shifts the whole screen sideways. The short panel's right edge sits at 161 + x, and it
        // opens 156 pixels wide.
        this.drawPanelShort(graphics, 161 + x, 38, 156);
        // These images are loaded on first use and released by releaseContinueImages.
        if (this.continueImage == null) {
            this.continueImage = this.loadImage("/continue.png");
            this.timesImage = this.loadImage("/cheng.png");
            this.lifeImage = this.loadImage("/life_buou.png");
            this.digitsImage = this.loadImage("/number.png");
        }
        graphics.drawImage(this.continueImage, x + 42, 74, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + 95, 107, 14, 17);
        // number.png is a strip of 14-pixel digits shown through a 14x17 clip. Shifting it left by
        // 14 * (lives - 1) shows the matching digit, e.g. lives 4 shifts by 42.
        graphics.drawImage(this.digitsImage, x + 95 - 14 * (this.lives - 1), 107, Graphics.TOP | Graphics.LEFT);
        // The clip goes back to the full screen so that the images that follow are not cut to the
        // 14x17 digit window.
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(this.lifeImage, x + 56, 107, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(this.timesImage, x + 77, 109, Graphics.TOP | Graphics.LEFT);
    }

    public void releaseContinueImages() {
        // Dropping the references makes the next drawContinueScreen call reload all four images,
        // because it checks only continueImage.
        if (this.continueImage != null) {
            this.continueImage = null;
            this.timesImage = null;
            this.lifeImage = null;
            this.digitsImage = null;
        }
    }

    /**
     * Only drops the references. drawMenuScreen reloads them on its next call because it checks
     * imgs_go_on.
     */
    public void releaseMenuImages() {
        if (this.imgs_go_on != null) {
            this.imgs_go_on = null;
            this.imgs_option_on = null;
            this.imgs_option_off = null;
            this.imgs_help = null;
            this.imgs_return_game = null;
            this.imgs_exit_game = null;
            this.imgs_menu_pen = null;
        }
    }

    /**
     * key is an input code, and 0 means draw only. Returns 0 to stay in the menu, 1
     * for tab 0 or code 1048576, and 2 or 3 for tabs 3 and 4. Drawing happens only when 0 is
     * returned.
     */
    public int drawMenuScreen(final Graphics graphics, final int key, final int caller) {
        // The seven images load on the first call after construction or after releaseMenuImages.
        // An image whose load fails stays null.
        if (this.imgs_go_on == null) {
            this.imgs_go_on = this.loadImage("/ui/go_on.png");
            this.imgs_option_on = this.loadImage("/ui/option_on.png");
            this.imgs_option_off = this.loadImage("/ui/option_off.png");
            this.imgs_help = this.loadImage("/ui/help.png");
            this.imgs_return_game = this.loadImage("/ui/resume.png");
            this.imgs_exit_game = this.loadImage("/ui/exit.png");
            this.imgs_menu_pen = this.loadImage("/ui/pen.png");
        }
        int result = 0;
        if (key != 0) {
            // menu_status selects the page: 0 is the five-entry main menu, 1 the scrolling help
            // text and 2 the item help. Keys are compared as exact values, so a code holding
            // several bits at once matches no branch.
            switch (this.menu_status) {
            case 0: {
                // 256 moves to the next entry, stopping at tab 4, and 4096 moves back, stopping at
                // tab 0. The entries are drawn right to left, so tab 0 is the rightmost image.
                if (key == 256) {
                    if (this.menu_tab < 4) {
                        ++this.menu_tab;
                        break;
                    }
                    break;
                } else if (key == 4096) {
                    if (this.menu_tab > 0) {
                        --this.menu_tab;
                        break;
                    }
                    break;
                } else if (key == 17) {
                    this.menu_status = 2;
                    this.helpMsg = new String[] { "\u5728\u5730\u9762\u884c\u8d70\u7684\u72b6\u6001\u4e0b", "\u6309 7\u952e\u8fdb\u5165\u5377\u8f74\u9053\u5177", "\u754c\u9762\uff0c\u6309 9\u952e\u8fdb\u5165\u4e00", "\u822c\u9053\u5177\u754c\u9762", "",
                            "\u4e0b\u9762\u4ecb\u7ecd\u5404\u79cd\u9053\u5177\u3002" };
                    this.itemTab = 0;
                    break;
                } else if (key == 65536 || key == 16777216) {
                    switch (this.menu_tab) {
                    case 0: {
                        result = 1;
                        break;
                    }
                    case 1: {
                        // Toggling sound also sets the calling canvas's gate flag, so playSound,
                        // which receives caller as its gate, sees the new value. For caller 1 no
                        // flag is set here, so gate 1 depends on gmcanvas.optionOn as it already
                        // was.
                        this.sound = !this.sound;
                        if (caller == 2) {
                            this.gmcanvas3.running = this.sound;
                        } else if (caller == 3) {
                            this.gmcanvas2.running = this.sound;
                        }
                        if (this.sound) {
                            this.playSound(this.current_intent, caller);
                            break;
                        }
                        this.stopPlay();
                        break;
                    }
                    case 2: {
                        // Opening help resets help_step to 0 and loads the same first page that
                        // the help_step == 0 branch below sets.
                        this.menu_status = 1;
                        this.help_step = 0;
                        this.storyLines = new String[] { "        \u3010\u6e38\u620f\u4ecb\u7ecd\u3011", "\u5728\u7eb7\u4e71\u7684\u6218\u56fd\u65f6\u4ee3\uff0c", "\u4f60\u4f5c\u4e3a\u4e00\u540d\u5fcd\u8005\uff0c", "\u7528\u4f60\u90a3\u719f\u7ec3\u7684\u8eab\u624b",
                                "\u548c\u5f3a\u529b\u7684\u5fcd\u672f\uff0c", "\u4e3a\u767e\u59d3\u94f2\u9664\u6076\u8d3c\uff0c", "\u4f60\u7684\u5fcd\u672f\u5929\u4e0b\u7b2c\u4e00\uff0c" };
                        break;
                    }
                    case 3: {
                        result = 2;
                        break;
                    }
                    case 4: {
                        result = 3;
                        break;
                    }
                    }
                    break;
                } else if (key == 1048576) {
                    result = 1;
                    break;
                }
                break;
            }
            case 1: {
                // 16 moves forward and 1 moves back through help_step 0 to 8. 1048576 returns to
                // the main menu, but the page text is still rebuilt for the current step.
                if (key == 16) {
                    if (this.help_step < 8) {
                        ++this.help_step;
                    }
                } else if (key == 1) {
                    if (this.help_step > 0) {
                        --this.help_step;
                    }
                } else if (key == 1048576) {
                    this.menu_status = 0;
                }
                if (this.help_step == 0) {
                    this.storyLines = new String[] { "        \u3010\u6e38\u620f\u4ecb\u7ecd\u3011", "\u5728\u7eb7\u4e71\u7684\u6218\u56fd\u65f6\u4ee3\uff0c", "\u4f60\u4f5c\u4e3a\u4e00\u540d\u5fcd\u8005\uff0c", "\u7528\u4f60\u90a3\u719f\u7ec3\u7684\u8eab\u624b", "\u548c\u5f3a\u529b\u7684\u5fcd\u672f\uff0c",
                            "\u4e3a\u767e\u59d3\u94f2\u9664\u6076\u8d3c\uff0c", "\u4f60\u7684\u5fcd\u672f\u5929\u4e0b\u7b2c\u4e00\uff0c" };
                    break;
                } else if (this.help_step == 1) {
                    this.storyLines = new String[] { "\u6240\u5411\u62ab\u9761\u3002", "", "        \u3010\u64cd\u4f5c\u8bf4\u660e\u3011", "\u65b9\u5411\u952e\u62162,4,6,8\u952e\uff1a", "\u63a7\u5236\u65b9\u5411\uff0c\u9009\u62e9\u9009\u9879\uff1b",
                            " 5\u952e\u6216\u786e\u5b9a\u952e\uff1a\u786e\u8ba4", "\u9009\u9879\uff1b\u53f3\u8f6f\u952e\uff1a\u547c\u51fa" };
                    break;
                } else if (this.help_step == 2) {
                    this.storyLines = new String[] { "\u7cfb\u7edf\u83dc\u5355\u3002\u5de6\u8f6f\u952e\uff1a", "\u53d6\u6d88\u3002\u5728\u7cfb\u7edf\u83dc\u5355\u51fa", "\u73b0\u7684\u65f6\u5019\u6309 0\u952e\u8fdb\u5165", "\u9053\u5177\u8bf4\u660e\uff1b\u6e38\u620f\u4e2d\u65b9",
                            "\u5411\u952e\u63a7\u5236\u4eba\u7269\u79fb\u52a8\uff1b", " *\u952e\u6253\u5f00\u548c\u5173\u95ed\u5c0f\u5730", "\u56fe\uff1b #\u952e\u53ef\u4ee5\u8df3\u5230\u4eba" };
                    break;
                } else if (this.help_step == 3) {
                    this.storyLines = new String[] { "\u7269\u524d\u65b9\u4e00\u5b9a\u8303\u56f4\u91cc\u5899", "\u4e0a\u6216\u8005\u540c\u6837\u4ece\u5899\u4e0a\u9762", "\u8df3\u4e0b\u6765\u3002\u4eba\u7269\u5904\u4e8e\u884c", "\u8d70\u72b6\u6001\u7684\u65f6\u5019\u6309 7\u6216",
                            "\u8005 9\u952e\u53ef\u4ee5\u8fdb\u5165\u6216\u8005", "\u9000\u51fa\u9053\u5177\u4f7f\u7528\u72b6\u6001\uff0c", "\u8fd9\u4e2a\u65f6\u5019\u6309\u5de6\u53f3\u952e\u9009" };
                    break;
                } else if (this.help_step == 4) {
                    this.storyLines = new String[] { "\u62e9\u9053\u5177\u6309\u786e\u5b9a\u952e\u4f7f\u7528", "\u9053\u5177\u3002\u5728\u98de\u6a90\u8d70\u58c1\u5173", "\u5361\u4e2d\uff0c\u6309\u5de6\u53f3\u952e\u9009\u62e9", "\u94a9\u722a\u629b\u51fa\u65b9\u5411\uff0c\u786e\u5b9a",
                            "\u952e\u629b\u51fa\u94a9\u722a\uff0c\u94a9\u722a\u94a9", "\u4f4f\u623f\u6a90\u4eba\u7269\u5c31\u81ea\u52a8\u6cbf", "\u94a9\u722a\u65b9\u5411\u98de\u8eab\u4e0a\u53bb\u3002" };
                    break;
                } else if (this.help_step == 5) {
                    this.storyLines = new String[] { "        \u3010\u5173\u4e8e\u53d1\u884c\u3011", "\u793a\u4f8b\u516c\u53f8\u4ee3\u7406\u53d1\u884c", "\u53d1\u884c\u5546\u7f51\u7ad9:http://", "publisher.example",
                            "\u5ba2\u670d\u7535\u8bdd:", "000-00000000", "\u5ba2\u670dEmail:" };
                    break;
                } else if (this.help_step == 6) {
                    this.storyLines = new String[] { "support@publisher.example" };
                    break;
                } else if (this.help_step == 7) {
                    this.storyLines = new String[] { "        \u3010\u5185\u5bb9\u63d0\u4f9b\u3011", "\u793a\u4f8b\u5de5\u4f5c\u5ba4\uff1a", "\u81f4\u529b\u4e8e\u5168\u65b9\u4f4d\u591a\u5e73", "\u53f0\u65e0\u7ebf\u589e\u503c\u670d\u52a1\u7684\u5185",
                            "\u5bb9\u63d0\u4f9b\u5546\u3002", "URL:http://", "www.studio.example/" };
                    break;
                } else if (this.help_step == 8) {
                    this.storyLines = new String[] { "        \u3010\u5236\u4f5c\u56e2\u961f\u3011", "\u76d1\u5236\uff1a\u5f20\u4e09", "\u7b56\u5212\uff1a\u674e\u56db", "\u7a0b\u5e8f\uff1a\u738b\u4e94", "\u7f8e\u672f\uff1a\u94b1\u516d",
                            "\u6d4b\u8bd5\uff1a\u5468\u4e03,\u5434\u516b", "\u90d1\u4e5d\uff0c\u9648\u4e00\uff0c\u5218\u4e8c" };
                    break;
                }
                break;
            }
            case 2: {
                // Item pages work the same way, with itemTab running from 0 to 6. Page 0 is the
                // overview text; pages 1 to 6 also show itemImgs[itemTab - 1].
                if (key == 16) {
                    if (this.itemTab < 6) {
                        ++this.itemTab;
                    }
                } else if (key == 1) {
                    if (this.itemTab > 0) {
                        --this.itemTab;
                    }
                } else if (key == 1048576) {
                    this.menu_status = 0;
                }
                if (this.itemTab == 0) {
                    this.helpMsg = new String[] { "\u5728\u5730\u9762\u884c\u8d70\u7684\u72b6\u6001\u4e0b", "\u6309 7\u952e\u8fdb\u5165\u5377\u8f74\u9053\u5177", "\u754c\u9762\uff0c\u6309 9\u952e\u8fdb\u5165\u4e00", "\u822c\u9053\u5177\u754c\u9762",
                            "", "\u4e0b\u9762\u4ecb\u7ecd\u5404\u79cd\u9053\u5177\u3002" };
                    break;
                } else if (this.itemTab == 1) {
                    this.helpMsg = new String[] { "\u540d\u79f0\uff1a\u5175\u7cae\u4e38", "\u4f5c\u7528\uff1a\u56de\u590d\u90e8\u5206\u4f53\u529b", "\u77ac\u95f4\u53d1\u6325\u6548\u679c" };
                    break;
                } else if (this.itemTab == 2) {
                    this.helpMsg = new String[] { "\u540d\u79f0\uff1a\u4e00\u5806\u91d1\u5e01", "\u4f5c\u7528\uff1a\u7528\u6765\u5438\u5f15\u4eba\u5f62", "\u654c\u4eba\u7684\u6ce8\u610f\u529b\uff0c\u4f7f\u5176", "\u5bb9\u6613\u88ab\u6697\u6740\u548c\u65b9\u4fbf\u4f60",
                            "\u6f5c\u5165\u3002" };
                    break;
                } else if (this.itemTab == 3) {
                    this.helpMsg = new String[] { "\u540d\u79f0\uff1a\u8089\u9aa8\u5934", "\u4f5c\u7528\uff1a\u5730\u7403\u4eba\u90fd\u77e5\u9053", "\u4ec0\u4e48\uff1f\u4f60\u662f\u706b\u661f\u4eba\uff1f", "......",
                            "\u6ce8\u610f\u542c\u597d\u4e86\uff0c\u9aa8\u5934\u662f", "\u5438\u5f15\u72d7\u7684\u6ce8\u610f\u529b\u7684" };
                    break;
                } else if (this.itemTab == 4) {
                    this.helpMsg = new String[] { "\u540d\u79f0\uff1a\u9690\u8eab\u5377\u8f74", "\u4f5c\u7528\uff1a\u53d1\u52a8\u9690\u8eab\u672f\uff0c", "\u4f7f\u654c\u4eba\u5728\u4e00\u5b9a\u65f6\u95f4\u5185",
                            "\u65e0\u6cd5\u53d1\u73b0\u4f60\uff0c\u4f46\u662f\u4f60", "\u672c\u8eab\u4e5f\u65e0\u6cd5\u79fb\u52a8" };
                    break;
                } else if (this.itemTab == 5) {
                    this.helpMsg = new String[] { "\u540d\u79f0\uff1a\u96f7\u51fb\u5377\u8f74", "\u4f5c\u7528\uff1a\u53d1\u52a8\u96f7\u7535\u653b\u51fb", "\u5a01\u529b\u5de8\u5927\uff0c\u5c0f\u5fc3\u4f7f\u7528" };
                    break;
                } else if (this.itemTab == 6) {
                    this.helpMsg = new String[] { "\u540d\u79f0\uff1a\u624b\u91cc\u5251", "\u4f5c\u7528\uff1a\u8fd8\u9700\u8981\u8bf4\u660e\u5417", "\u81ea\u7136\u662f\u7167\u7740\u654c\u4eba\u7684\u8111", "\u888b\u4e22\u8fc7\u53bb\uff0c\u53ea\u8981\u4e0d\u7838",
                            "\u5230\u82b1\u82b1\u8349\u8349\u5c31\u53ef\u4ee5\uff0c", "\u8981\u6ce8\u610f\u73af\u4fdd" };
                    break;
                }
                break;
            }
            }
        }
        if (result == 0) {
            switch (this.menu_status) {
            case 0: {
                // Main menu entries sit 22 pixels apart and are right-anchored at x 142, 120, 98,
                // 76 and 54. The sound entry sits 3 pixels higher, at y 77, and picks its image
                // from sound.
                this.drawPanelLong(graphics, 186, 0, 196);
                // The selected entry is drawn 3 pixels higher.
                graphics.drawImage(this.imgs_go_on, 142, 80 - ((this.menu_tab == 0) ? 3 : 0), Graphics.TOP | Graphics.RIGHT);
                if (this.sound) {
                    graphics.drawImage(this.imgs_option_on, 120, 77 - ((this.menu_tab == 1) ? 3 : 0), Graphics.TOP | Graphics.RIGHT);
                } else {
                    graphics.drawImage(this.imgs_option_off, 120, 77 - ((this.menu_tab == 1) ? 3 : 0), Graphics.TOP | Graphics.RIGHT);
                }
                graphics.drawImage(this.imgs_help, 98, 80 - ((this.menu_tab == 2) ? 3 : 0), Graphics.TOP | Graphics.RIGHT);
                graphics.drawImage(this.imgs_return_game, 76, 80 - ((this.menu_tab == 3) ? 3 : 0), Graphics.TOP | Graphics.RIGHT);
                graphics.drawImage(this.imgs_exit_game, 54, 80 - ((this.menu_tab == 4) ? 3 : 0), Graphics.TOP | Graphics.RIGHT);
                break;
            }
            case 1: {
                this.drawPanelLong(graphics, 186, 0, 196);
                graphics.setColor(0, 0, 0);
                // Each line is drawn 20 pixels below the previous one, starting at y 40, so a
                // seven-line page ends at y 160.
                for (int i = 0; i < this.storyLines.length; ++i) {
                    graphics.drawString(this.storyLines[i], 20, 40 + i * 20, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 2: {
                this.drawPanelLong(graphics, 186, 0, 196);
                // Page 0 draws a heading string instead of an item image, and its text starts one
                // line lower, at y 60.
                if (this.itemTab != 0) {
                    graphics.drawImage(this.itemImgs[this.itemTab - 1], 20, 40, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString("        \u3010\u9053\u5177\u7cfb\u7edf\u3011", 20, 40, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(0, 0, 0);
                for (int i = 0; i < this.helpMsg.length; ++i) {
                    graphics.drawString(this.helpMsg[i], 20, 60 + i * 20, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            }
        }
        return result;
    }

    /**
     * Runs on the caller's thread and returns only after the whole text is shown or writingText is
     * cleared. It takes about 120 ms per opening step and 250 ms per character.
     */
    public void playScrollText(final Graphics g, final Thread thread, int caller, final String text) {
        // Unroll the panel first
        int width = 0;
        while (true) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            this.drawPanelLong(g, 185, 0, width);
            // width runs 0, 12, and so on up to 180, giving 16 frames. The break comes after frame
            // 180 is drawn, so each refresh below shows the frame drawn just before width grew.
            // Frame 180 reaches the screen with the first character's refresh.
            if (width >= 179) {
                break;
            }
            width += 12;
            try {
                Thread.sleep(120L);
            } catch (Exception ex) {
            }
            // caller picks which canvas shows the off-screen frame: 0 is gmcanvas3, 1 is gmcanvas2
            // and 2 is gmcanvas.
            switch (caller) {
            case 0: {
                this.gmcanvas3.refresh();
                break;
            }
            case 1: {
                this.gmcanvas2.refresh();
                break;
            }
            case 2: {
                this.gmcanvas.flush();
                break;
            }
            }
        }
        // Then write the text one character at a time, seven per column, six columns per page
        int page = 0;
        int index = 0;
        // Runs until the last character of text is drawn or writingText is cleared elsewhere. text
        // must not be empty, since the first substring call needs at least one character.
        while (this.writingText) {
            // While paused, the writer idles in 500 ms steps without advancing index.
            if (this.isPausing) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
                continue;
            }
            // Every 42 characters the text area is repainted with the parchment colour and the
            // page counter advances.
            if (index % 42 == 0) {
                // The cleared area, x 36 to 164 and y 31 to 184, lies inside the panel's inner
                // fill when the panel is open at width 180.
                g.setColor(225, 209, 175);
                g.fillRect(36, 31, 129, 154);
                ++page;
            }
            g.setColor(0, 0, 0);
            // Text runs in vertical columns from right to left: seven characters per column and
            // six columns, so 42 per page. For example, index = 8 is column 1, row 1, giving x =
            // 131 and y = 58.
            this.drawGlyph(g, text.substring(index, index + 1), 113 - 18 * (index % 42 / 7) + 36, 7 + 20 * (index % 7) + 31, page);
            switch (caller) {
            case 0: {
                this.gmcanvas3.refresh();
                break;
            }
            case 1: {
                this.gmcanvas2.refresh();
                break;
            }
            case 2: {
                this.gmcanvas.flush();
                break;
            }
            }
            // The last character clears writingText instead of advancing, so index stays at or
            // below text.length() - 1.
            if (index < text.length() - 1) {
                ++index;
            } else {
                this.writingText = false;
            }
            try {
                Thread.sleep(250L);
            } catch (Exception ex) {
            }
        }
    }

    public void drawGlyph(final Graphics graphics, final String glyph, final int x, final int y, final int page) {
        // The character's top-right corner is anchored at (x, y), which is why playScrollText
        // passes the right edge of each column as x.
        graphics.drawString(glyph, x, y, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * right is the right edge, top the top and width the opened width. The left roller sits
     * width - 36 pixels left of its closed spot. The parchment body is only drawn once width
     * exceeds 36.
     */
    public void drawPanelLong(final Graphics graphics, final int right, final int top, final int width) {
        // ui_imgs[3] is drawn at both ends, 18 pixels inside the moving left edge, and ui_imgs[2]
        // and ui_imgs[4] are stacked 10 pixels inside it. At width 36 these pieces sit at right -
        // 18 and right - 10.
        graphics.drawImage(this.ui_imgs[3], right - 18 - (width - 36), top, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(this.ui_imgs[2], right - 10 - (width - 36), top + 5, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(this.ui_imgs[2], right - 10 - (width - 36), top + 5 + 46 * 2, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(this.ui_imgs[4], right - 10 - (width - 36), top + 5, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(this.ui_imgs[4], right - 10 - (width - 36), top + 5 + 43 * 2 + 46 * 2, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(this.ui_imgs[3], right - 18 - (width - 36), top + 5 + 46 * 2 + 6 + 46 * 2, Graphics.TOP | Graphics.RIGHT);
        if (width > 36) {
            graphics.setColor(160, 150, 109);
            // The two vertical lines at right - 9 and right - 10 run from top + 15 to top + 200.
            // The two red lines meet at right - 1, top + 108, and ui_imgs[5] is drawn 2 pixels
            // above that point.
            graphics.drawLine(right - 9, top + 15, right - 9, top + 108 + 46 * 2);
            graphics.setColor(247, 232, 169);
            graphics.drawLine(right - 10, top + 15, right - 10, top + 108 + 46 * 2);
            graphics.setColor(255, 0, 0);
            graphics.drawLine(right - 9, top + 15, right - 1, top + 62 + 23 * 2);
            graphics.drawLine(right - 9, top + 15 + 47 * 2 + 46 * 2, right - 1, top + 62 + 23 * 2);
            graphics.drawImage(this.ui_imgs[5], right - 1, top + 60 + 23 * 2, Graphics.TOP | Graphics.LEFT);
            // Number of 26-pixel tile columns needed to cover the opened width. For example,
            // width = 196 gives 160 / 26 + 1 = 7.
            final int columns = (width - 36) / 26 + 1;
            // The clip limits the tiles to the opened body, which is width - 36 wide and 182 high
            // from top + 17, so the leftmost column can be cut off.
            graphics.setClip(right - 10 - (width - 36), top + 17, width - 36, 182);
            graphics.setColor(174, 155, 115);
            graphics.fillRect(right - 10 - (width - 36), top + 17, width - 36, 182);
            // Columns go leftward from right - 10 in 26-pixel steps; the leftmost column uses
            // ui_imgs[1] and the others use ui_imgs[0]. The seventh row is raised 12 pixels,
            // landing at top + 167 instead of top + 179.
            for (int i = 0; i < columns; ++i) {
                if (i == columns - 1) {
                    for (int j = 0; j < 7; ++j) {
                        if (j == 6) {
                            graphics.drawImage(this.ui_imgs[1], right - 10 - i * 26, top + 23 + j * 26 - 12, Graphics.TOP | Graphics.RIGHT);
                        } else {
                            graphics.drawImage(this.ui_imgs[1], right - 10 - i * 26, top + 23 + j * 26, Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                } else {
                    for (int k = 0; k < 7; ++k) {
                        if (k == 6) {
                            graphics.drawImage(this.ui_imgs[0], right - 10 - i * 26, top + 23 + k * 26 - 12, Graphics.TOP | Graphics.RIGHT);
                        } else {
                            graphics.drawImage(this.ui_imgs[0], right - 10 - i * 26, top + 23 + k * 26, Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                }
            }
            // The inner fill starts 26 pixels right of the panel's left edge. At right 186 and
            // width 196 it starts at x 16 and is 151 pixels wide.
            if (width > 45) {
                graphics.setColor(225, 209, 175);
                graphics.fillRect(right - 15 - (width - 41), top + 31, width - 45, 154);
            }
            graphics.setClip(0, 0, 176, 208);
        }
    }

    /**
     * Same pattern as drawPanelLong at a shorter height: three tile rows, a 90-pixel body, a
     * 62-pixel inner fill, and red lines meeting at top + 62.
     */
    public void drawPanelShort(final Graphics graphics, final int right, final int top, final int width) {
        graphics.drawImage(this.ui_imgs[3], right - 18 - (width - 36), top, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(this.ui_imgs[2], right - 10 - (width - 36), top + 5, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(this.ui_imgs[4], right - 10 - (width - 36), top + 5, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(this.ui_imgs[4], right - 10 - (width - 36), top + 5 + 43 * 2, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(this.ui_imgs[3], right - 18 - (width - 36), top + 5 + 46 * 2 + 6, Graphics.TOP | Graphics.RIGHT);
        if (width > 36) {
            graphics.setColor(160, 150, 109);
            graphics.drawLine(right - 9, top + 15, right - 9, top + 108);
            graphics.setColor(247, 232, 169);
            graphics.drawLine(right - 10, top + 15, right - 10, top + 108);
            graphics.setColor(255, 0, 0);
            graphics.drawLine(right - 9, top + 15, right - 1, top + 62);
            graphics.drawLine(right - 9, top + 15 + 47 * 2, right - 1, top + 62);
            graphics.drawImage(this.ui_imgs[5], right - 1, top + 60, Graphics.TOP | Graphics.LEFT);
            final int columns = (width - 36) / 26 + 1;
            graphics.setClip(right - 10 - (width - 36), top + 17, width - 36, 90);
            graphics.setColor(174, 155, 115);
            graphics.fillRect(right - 10 - (width - 36), top + 17, width - 36, 90);
            for (int i = 0; i < columns; ++i) {
                if (i == columns - 1) {
                    for (int j = 0; j < 3; ++j) {
                        graphics.drawImage(this.ui_imgs[1], right - 10 - i * 26, top + 23 + j * 26, Graphics.TOP | Graphics.RIGHT);
                    }
                } else {
                    for (int k = 0; k < 3; ++k) {
                        graphics.drawImage(this.ui_imgs[0], right - 10 - i * 26, top + 23 + k * 26, Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
            // Here the fill width is width - 42 rather than width - 45. At right 161 and width 156
            // it starts at x 31 and is 114 pixels wide.
            if (width > 42) {
                graphics.setColor(225, 209, 175);
                graphics.fillRect(right - 15 - (width - 41), top + 31, width - 42, 62);
            }
            graphics.setClip(0, 0, 176, 208);
        }
    }

    public int randomInt(final int min, final int max) {
        // The unsigned shift clears the sign bit, so the remainder is never negative and the
        // result lies in min to max - 1. Example: min 3, max 7 and a shifted value of 10 give 10 %
        // 4 + 3 = 5. max must exceed min, because equal values divide by zero.
        return (this.random.nextInt() >>> 1) % (max - min) + min;
    }

    public void changeScreen(final int type_screen) {
        // Every switch stops the current music first and clears screenChanged and key_alive. Types
        // 2 and 4 reset gmcanvas3's game; 1, 3 and 5 show gmcanvas2 with waitScreen set to 1; 7
        // resets gmcanvas. Any other value starts no canvas.
        System.gc();
        this.screenChanged = false;
        this.stopPlay();
        this.type_screen = type_screen;
        // Resetting writingText lets a following playScrollText run its text loop again.
        this.writingText = true;
        this.key_alive = false;
        if (type_screen == 2 || type_screen == 4) {
            this.gmcanvas3.resetGame();
            this.gmcanvas3.running = this.sound;
            this.menu_tab = 0;
            // Each switch starts a new thread on the canvas, and currentThread is pointed at it,
            // replacing the previous reference.
            this.currentThread = new Thread(this.gmcanvas3);
            this.currentThread.start();
            Display.getDisplay(this).setCurrent(this.gmcanvas3);
            this.activeScreen = 2;
            // saver runs after type_screen has been assigned, so the stored record names the
            // screen just entered.
            this.saver();
        } else if (type_screen == 1 || type_screen == 3 || type_screen == 5) {
            this.waitScreen = 1;
            this.gmcanvas2.running = this.sound;
            this.currentThread = new Thread(this.gmcanvas2);
            this.currentThread.start();
            Display.getDisplay(this).setCurrent(this.gmcanvas2);
            this.activeScreen = 3;
            // Type 1 is the only gmcanvas2 screen that does not save.
            if (type_screen == 3 || type_screen == 5) {
                this.saver();
            }
        } else if (type_screen == 7) {
            this.gmcanvas.optionOn = this.sound;
            this.gmcanvas.resetState();
            this.currentThread = new Thread(this.gmcanvas);
            this.currentThread.start();
            Display.getDisplay(this).setCurrent(this.gmcanvas);
            this.activeScreen = 1;
        }
        System.gc();
    }

    public void saver() {
        // Example: type_screen 3, assassinations 2, kills 5 and lives 4 are stored as the bytes of
        // "3 2 5 4".
        final StringBuffer sb = new StringBuffer();
        sb.append(this.type_screen);
        sb.append(" ");
        sb.append(this.assassinations);
        sb.append(" ");
        sb.append(this.kills);
        sb.append(" ");
        sb.append(this.lives);
        // Layout is "type_screen assassinations kills lives", separated by single spaces.
        saveString("save", sb.toString());
    }

    public void getSave() {
        if (!hasRecord("save")) {
            return;
        }
        final String s = new String(readRecord("save"));
        // saver's four numbers, separated by single spaces, each as wide as it is. With no saved
        // record, the current fields are kept.
        final int a = s.indexOf(' ');
        final int b = s.indexOf(' ', a + 1);
        final int c = s.indexOf(' ', b + 1);
        // For "3 2 5 4", a, b and c are 1, 3 and 5, so the four substrings are "3", "2", "5" and
        // "4".
        this.type_screen = Integer.parseInt(s.substring(0, a));
        this.assassinations = Integer.parseInt(s.substring(a + 1, b));
        this.kills = Integer.parseInt(s.substring(b + 1, c));
        this.lives = Integer.parseInt(s.substring(c + 1));
    }

    public static void saveString(final String name, final String text) {
        try {
            // The text goes into record 1 of the store, and any exception is swallowed.
            writeRecord(name, 1, text.getBytes());
        } catch (Exception ex) {
            return;
        }
    }

    public static void writeRecord(final String name, final int recordId, final byte[] data) {
        RecordStore store = null;
        try {
            // The store is always named "save", whatever name is passed. The first write adds
            // record 1, and later writes replace record recordId.
            store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() < 1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(recordId, data, 0, data.length);
            }
        } catch (Exception ex) {
        }
        try {
            // Closing is attempted even after a failed open. In that case store is null, and the
            // resulting exception is swallowed.
            store.closeRecordStore();
            store = null;
        } catch (Exception ex2) {
        }
        System.gc();
    }

    public static byte[] readRecord(final String name) {
        boolean opened = true;
        RecordStore store = null;
        byte[] record = null;
        try {
            // Opening with create set to true means that reading a missing store creates an empty
            // one and returns null. Only record 1 is read, which is where writeRecord puts its
            // data.
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception ex) {
            opened = false;
        }
        if (opened) {
            try {
                if (store.getNumRecords() > 0) {
                    record = store.getRecord(1);
                } else {
                    record = null;
                }
            } catch (Exception ex2) {
            }
            try {
                store.closeRecordStore();
                store = null;
            } catch (Exception ex3) {
            }
        } else {
            record = null;
        }
        System.gc();
        return record;
    }

    public static void deleteRecordStore(final String name) {
        try {
            // A missing store makes deleteRecordStore throw a RecordStoreException, which is
            // ignored.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException ex) {
        }
    }

    public static boolean hasRecord(final String name) {
        try {
            // Opening without create means that a missing store throws, giving false, instead of
            // being created.
            final RecordStore store = RecordStore.openRecordStore(name, false);
            final int numRecords = store.getNumRecords();
            store.closeRecordStore();
            return numRecords > 0;
        } catch (Exception ex) {
            return false;
        }
    }

    protected Image loadImage(final String name) {
        Image image = null;
        try {
            // Returns null when the resource cannot be read or decoded.
            image = Image.createImage(name);
        } catch (Exception ex) {
        }
        return image;
    }

    public static int crc32(final byte[] data, final int offset, final int length) {
        // The CRC starts at all ones and the result is complemented, the CRC-32 form that PNG
        // chunks use. loadImages passes whole chunk arrays with offset 0.
        int crc = -1;
        for (int i = 0; i < length; ++i) {
            // The table index is masked to 0..255 because data bytes are signed.
            crc = (crc >>> 8 ^ ninjamidp.crcTable[(crc ^ data[offset + i]) & 0xFF]);
        }
        return ~crc;
    }

    // Rebuilds paletted PNG images from the packed resource format
    public Image[] loadImages(final String path) {
        // The packed file starts with a 16-bit image count. Each entry then holds a skipped 16-bit
        // value, a 16-bit width and height, a bit-depth byte, and a 16-bit palette size followed
        // by that many 16-bit colours. Named chunks follow up to "IEND".
        final byte[] signature = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13 };
        final byte[] iendChunk = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
        final String ihdr = "IHDR";
        final byte[] ihdrTail = { 3, 0, 0, 0 };
        final String plte = "PLTE";
        final String trns = "tRNS";
        try {
            final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
            // Any read or decode failure returns null for the whole array, not just for one image.
            final Image[] images = new Image[in.readShort()];
            int i = 0;
            while (i < images.length) {
                in.readShort();
                final ByteArrayOutputStream png = new ByteArrayOutputStream();
                final DataOutputStream pngOut = new DataOutputStream(png);
                pngOut.write(signature, 0, signature.length);
                final short width = in.readShort();
                final short height = in.readShort();
                final byte bitDepth = in.readByte();
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                DataOutputStream ihdrOut = new DataOutputStream(chunk);
                ihdrOut.write(ihdr.getBytes(), 0, 4);
                // IHDR data is the two sizes as 4-byte ints, the bit depth and the four ihdrTail
                // bytes, 13 bytes after the name.
                ihdrOut.writeInt(width);
                ihdrOut.writeInt(height);
                ihdrOut.writeByte(bitDepth);
                ihdrOut.write(ihdrTail, 0, 4);
                byte[] ihdrBytes = chunk.toByteArray();
                ihdrOut.close();
                ihdrOut = null;
                chunk.close();
                chunk = null;
                pngOut.write(ihdrBytes, 0, ihdrBytes.length);
                // The checksum covers the chunk name and data but not the length, which is why the
                // name is written into ihdrBytes rather than straight into pngOut.
                pngOut.writeInt(crc32(ihdrBytes, 0, ihdrBytes.length));
                ihdrBytes = null;
                System.gc();
                final short paletteSize = in.readShort();
                // The PLTE length is three bytes per entry; for example, 16 colours give 48.
                pngOut.writeInt(paletteSize * 3);
                chunk = new ByteArrayOutputStream();
                DataOutputStream chunkOut = new DataOutputStream(chunk);
                chunkOut.write(plte.getBytes(), 0, 4);
                for (int j = 0; j < paletteSize; ++j) {
                    // RGB565 palette entry expanded to RGB888
                    final short color = in.readShort();
                    // Example: 0x07E0 gives red 0, green 252 and blue 0. Each channel's bits move
                    // to the top of its byte, so the low bits stay 0.
                    final byte red = (byte) (color >>> 11 << 3);
                    final byte green = (byte) (color << 5 >>> 10 << 2);
                    final byte blue = (byte) (color << 11 >>> 11 << 3);
                    chunkOut.writeByte(red);
                    chunkOut.writeByte(green);
                    chunkOut.writeByte(blue);
                }
                byte[] plteBytes = chunk.toByteArray();
                chunkOut.close();
                chunkOut = null;
                chunk.close();
                chunk = null;
                pngOut.write(plteBytes, 0, plteBytes.length);
                pngOut.writeInt(crc32(plteBytes, 0, plteBytes.length));
                plteBytes = null;
                System.gc();
                while (true) {
                    final char[] chunkName = new char[4];
                    chunkName[0] = (char) in.readByte();
                    chunkName[1] = (char) in.readByte();
                    chunkName[2] = (char) in.readByte();
                    chunkName[3] = (char) in.readByte();
                    final String chunkType = new String(chunkName);
                    // A tRNS entry carries one palette index. Every palette entry gets alpha 255
                    // except that index, which gets 0; for example, paletteSize 4 and index 2 give
                    // 255, 255, 0, 255.
                    if (chunkType.equals(trns)) {
                        pngOut.writeInt(paletteSize);
                        final byte transparent = in.readByte();
                        chunk = new ByteArrayOutputStream();
                        chunkOut = new DataOutputStream(chunk);
                        chunkOut.write(trns.getBytes(), 0, 4);
                        for (byte b = 0; b < paletteSize; ++b) {
                            if (b == transparent) {
                                chunkOut.writeByte(0);
                            } else {
                                chunkOut.writeByte(255);
                            }
                        }
                        byte[] trnsBytes = chunk.toByteArray();
                        chunkOut.close();
                        chunkOut = null;
                        chunk.close();
                        chunk = null;
                        pngOut.write(trnsBytes, 0, trnsBytes.length);
                        pngOut.writeInt(crc32(trnsBytes, 0, trnsBytes.length));
                        trnsBytes = null;
                        System.gc();
                        // continue goes back to read the next chunk name without writing anything
                        // more.
                        continue;
                    }
                    // IEND closes the entry: the bytes gathered so far become the image, and the
                    // outer loop moves on to the next entry.
                    if (chunkType.equals("IEND")) {
                        final byte[] pngBytes = png.toByteArray();
                        images[i] = Image.createImage(pngBytes, 0, pngBytes.length);
                        ++i;
                        break;
                    }
                    // Other chunks carry a 16-bit length, widened here to 4 bytes. The data and 4
                    // more bytes are copied unchanged, so those bytes fill the CRC position
                    // instead of a recomputed checksum.
                    final short chunkLength = in.readShort();
                    pngOut.writeInt(chunkLength);
                    pngOut.write(chunkType.getBytes(), 0, 4);
                    byte[] chunkData = new byte[chunkLength + 4];
                    in.readFully(chunkData);
                    pngOut.write(chunkData, 0, chunkLength + 4);
                    chunkData = null;
                    // iendChunk is appended after every passed-through chunk. That makes the image
                    // stream end correctly even though the packed entry has no trailer of its own.
                    pngOut.write(iendChunk, 0, iendChunk.length);
                }
            }
            in.close();
            System.gc();
            return images;
        } catch (Exception ex) {
            return null;
        }
    }

    public static int minisoyoKeyConvert(final int keyCode) {
        // Translates device codes into the codes minisoyoGameAction expects: -6, -7 and -5 become
        // -21, -22 and -20, and -2, -3 and -4 become -6, -2 and -5. -1 and all other codes pass
        // through unchanged.
        if (keyCode == -6) {
            return -21;
        }
        if (keyCode == -7) {
            return -22;
        }
        if (keyCode == -5) {
            return -20;
        }
        if (keyCode == -1) {
            return -1;
        }
        if (keyCode == -2) {
            return -6;
        }
        if (keyCode == -3) {
            return -2;
        }
        if (keyCode == -4) {
            return -5;
        }
        return keyCode;
    }

    /**
     * -21 and -22 map to 0, the same as unknown keys.
     */
    public static int minisoyoGameAction(final int keyCode) {
        if (keyCode == -21) {
            return 0;
        }
        if (keyCode == -22) {
            return 0;
        }
        // The input is expected to be a converted code. For example, raw -3 becomes -2 and then
        // LEFT, and raw -5 becomes -20 and then FIRE. Number keys 2, 4, 5, 6 and 8 give the same
        // actions as the converted codes.
        if (keyCode == -20 || keyCode == Canvas.KEY_NUM5) {
            return Canvas.FIRE;
        }
        if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
            return Canvas.UP;
        }
        if (keyCode == -6 || keyCode == Canvas.KEY_NUM8) {
            return Canvas.DOWN;
        }
        if (keyCode == -2 || keyCode == Canvas.KEY_NUM4) {
            return Canvas.LEFT;
        }
        if (keyCode == -5 || keyCode == Canvas.KEY_NUM6) {
            return Canvas.RIGHT;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return Canvas.GAME_D;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return Canvas.GAME_C;
        }
        if (keyCode == Canvas.KEY_NUM9) {
            return Canvas.GAME_B;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            return Canvas.GAME_A;
        }
        return 0;
    }

    /**
     * Inverse of minisoyoGameAction for UP, LEFT, RIGHT, DOWN, FIRE and GAME_A to GAME_D. For
     * example, FIRE gives -20, which maps back to FIRE. Any other action gives 0.
     */
    public static int minisoyoKeyCode(final int action) {
        if (action == Canvas.UP) {
            return -1;
        }
        if (action == Canvas.DOWN) {
            return -6;
        }
        if (action == Canvas.LEFT) {
            return -2;
        }
        if (action == Canvas.RIGHT) {
            return -5;
        }
        if (action == Canvas.FIRE) {
            return -20;
        }
        if (action == Canvas.GAME_A) {
            return Canvas.KEY_NUM7;
        }
        if (action == Canvas.GAME_B) {
            return Canvas.KEY_NUM9;
        }
        if (action == Canvas.GAME_C) {
            return Canvas.KEY_STAR;
        }
        if (action != Canvas.GAME_D) {
            return 0;
        }
        return Canvas.KEY_POUND;
    }

    public Random random;
    public Image offscreenImg;
    public Graphics offscreenGc;
    public boolean firstTime;
    public Image[] itemImgs;
    /**
     * Item help page, from 0 to 6.
     */
    public int itemTab;
    public String[] helpMsg;
    /**
     * Set to 1 whenever changeScreen opens a gmcanvas2 screen.
     */
    public int waitScreen;
    /**
     * Screen type last passed to changeScreen. 2 and 4 use gmcanvas3, 1, 3 and 5 use gmcanvas2,
     * and 7 uses gmcanvas. saver stores it and getSave restores it.
     */
    public int type_screen;
    public boolean screenChanged;
    public boolean key_alive;
    /**
     * True between pauseApp and the next startApp; playScrollText idles while it is set.
     */
    public boolean isPausing;
    public int loseState;
    /**
     * Set by stopPlay when it closes a player and cleared by play. playSound restarts the same
     * track only while it is set.
     */
    public boolean trackStopped;
    /**
     * The sound setting. It is copied into the active canvas's gate flag on start, resume and
     * screen change, and the menu flips it.
     */
    public boolean sound;
    public int now_playing;
    /**
     * Track most recently requested from playSound, whether or not it played.
     */
    public int current_intent;
    public byte[][] midis;
    public Player[] players;
    public boolean watchIntro;
    public int assassinations;
    public int kills;
    public Image newGameImage;
    public Image imgs_go_on;
    public Image imgs_option_off;
    public Image imgs_option_on;
    public Image imgs_help;
    public Image aboutImage;
    public Image imgs_return_game;
    public Image imgs_exit_game;
    public Image imgs_menu_pen;
    /**
     * Menu page: 0 main menu, 1 help text, 2 item help.
     */
    public int menu_status;
    /**
     * Selected main menu entry, from 0 to 4. changeScreen and pause or resume of gmcanvas3 reset
     * it to 0.
     */
    public int menu_tab;
    /**
     * Help text page, from 0 to 8.
     */
    public int help_step;
    public String[] storyLines;
    public int nKeyPressed;
    public Image continueImage;
    public Image timesImage;
    public Image lifeImage;
    public Image digitsImage;
    /**
     * While true, playScrollText keeps typing. It clears this itself after the last character, and
     * changeScreen sets it again.
     */
    public boolean writingText;
    public GameCanvas3 gmcanvas3;
    public GameCanvas2 gmcanvas2;
    public GameCanvas gmcanvas;
    public GEvenSel glass_run;
    /**
     * Thread running the current canvas; changeScreen replaces it on each switch.
     */
    public Thread currentThread;
    public int lives;
    public Image[] ui_imgs;
    /**
     * Shared by all instances. crc32 depends on makeCrcTable having filled it, which the
     * constructor does.
     */
    public static int[] crcTable;
    /**
     * 1, 2 or 3 for gmcanvas, gmcanvas3 or gmcanvas2, set by changeScreen and read by startApp and
     * pauseApp. It is 0 before any screen is shown.
     */
    public int activeScreen;

    static {
        // Only allocates the table; its entries stay zero until makeCrcTable runs.
        ninjamidp.crcTable = new int[256];
    }
}
