import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts ninjamidp in MicroEmulator, headless, in the test's JVM (each test class has a JVM of
 * its own), and plays it through the display's key events.
 */
public abstract class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    protected static ninjamidp game;
    protected static DisplayAccess display;
    protected static NoUiDisplayComponent component;
    private static final Object LOCK = new Object();
    private static int toPress, toRelease, pressed;
    private static volatile int paints;
    /** Called inside every paint too, after the harness's own keys: test code between frames. */
    protected static final List<DisplayRepaintListener> frameListeners = new CopyOnWriteArrayList<DisplayRepaintListener>();

    /** Starts the MIDlet as the host does: its constructor, then startApp. */
    protected static ninjamidp start() {
        System.setProperty("java.awt.headless", "true");
        component = new NoUiDisplayComponent();
        // Runs inside each paint, while the game thread waits in serviceRepaints: every screen
        // paints at the start or the end of a frame, so a key pressed here (straight into the
        // canvas, not through the host's event queue) is seen by exactly the next update, and one
        // released here has been seen by the update before it.
        component.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                synchronized (LOCK) {
                    if (toRelease != 0) {
                        key(toRelease, false);
                        toRelease = 0;
                        pressed = 0;
                    } else if (toPress != 0) {
                        key(toPress, true);
                        pressed = toPress;
                        toPress = 0;
                    }
                    paints++;
                }
                for (DisplayRepaintListener l : frameListeners) {
                    l.repaintInvoked(image);
                }
            }
        });
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        params.add("--appclassloader");
        params.add("system");
        params.add("ninjamidp");
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        game = (ninjamidp) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletContext(game).getMIDletAccess().getDisplayAccess();
        return game;
    }

    /** The showing canvas's own key handler, called on the host's event thread. */
    private static void key(int code, boolean down) {
        Displayable showing = current();
        if (showing instanceof GameCanvas) {
            if (down) {
                ((GameCanvas) showing).keyPressed(code);
            } else {
                ((GameCanvas) showing).keyReleased(code);
            }
        } else if (showing instanceof GameCanvas2) {
            if (down) {
                ((GameCanvas2) showing).keyPressed(code);
            } else {
                ((GameCanvas2) showing).keyReleased(code);
            }
        } else if (showing instanceof GameCanvas3) {
            if (down) {
                ((GameCanvas3) showing).keyPressed(code);
            } else {
                ((GameCanvas3) showing).keyReleased(code);
            }
        } else if (down) {
            display.keyPressed(code);
        } else {
            display.keyReleased(code);
        }
    }

    /** Starts the MIDlet and skips the splash logos with a key, up to the title menu. */
    protected static ninjamidp startAtTitle() {
        start();
        waitFor("the title menu", new Check() {
            public boolean ok() {
                return current() == game.gmcanvas && game.gmcanvas.imagesLoaded;
            }
        });
        sleep(400);
        return game;
    }

    protected static Displayable current() {
        return display.getCurrent();
    }

    /** Holds the key through exactly one frame of the showing screen. */
    protected static void tap(int code) {
        press(code, 0);
    }

    /** Holds the key for at least 450 ms: a few frames of every screen's loop. */
    protected static void press(int code) {
        press(code, 450);
    }

    /** Holds the key from one paint to the first paint after holdMillis: at least one frame. */
    protected static void press(final int code, int holdMillis) {
        synchronized (LOCK) {
            toPress = code;
        }
        waitFor("a frame to press key " + code, new Check() {
            public boolean ok() {
                return pressed == code;
            }
        });
        sleep(holdMillis);
        synchronized (LOCK) {
            toRelease = code;
        }
        long end = System.currentTimeMillis() + 3000;
        while (pressed != 0 && System.currentTimeMillis() < end) {
            sleep(20);
        }
        synchronized (LOCK) {
            // The key may have ended the screen's painting (an exit, a hand-over): release it now.
            if (pressed != 0) {
                toRelease = 0;
                pressed = 0;
                key(code, false);
            }
        }
    }

    /** Waits until the showing screen has painted n more frames. */
    protected static void frames(int n) {
        final int end = paints + n;
        waitFor(n + " frames", new Check() {
            public boolean ok() {
                return paints >= end;
            }
        });
    }

    /** The last frame shown, 176x220. */
    protected static BufferedImage frame() {
        return (BufferedImage) ((J2SEMutableImage) component.getDisplayImage()).getImage();
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected interface Check {
        boolean ok();
    }

    protected static void waitFor(String what, Check check) {
        waitFor(what, 15000, check);
    }

    protected static void waitFor(String what, long timeoutMillis, Check check) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    protected static boolean midletEnded() {
        MIDletContext context = MIDletBridge.getMIDletContext(game);
        return context == null;
    }
}
