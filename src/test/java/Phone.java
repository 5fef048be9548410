/*
 * Harness the test classes share. start launches AppMain in the headless emulator with the given
 * descriptor, then keeps the GameCanvas instance and its app in static fields that the other
 * helpers read, so it must run first. Keys reach the game through press, which calls the canvas's
 * key handlers directly. Fields are read and written by reflection on the canvas's private
 * members, and waitFor polls a Condition until it holds or twenty seconds pass.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.fail;

/** Test helper: starts the suite in MicroEmulator headless as the host does and drives its GameCanvas */
class Phone
{
    static final String JAD = "src/main/jad/SuperPacman.jad";

    static GameCanvas canvas;
    static AppMain app;

    static void start(String jad) throws Exception
    {
        // The loop below polls every 20 ms because the static instance and its app field may not
        // be set yet when main returns.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "AppMain", "--propertiesjad", jad});
        while (GameCanvas.instance == null || GameCanvas.instance.app == null)
        {
            Thread.sleep(20);
        }
        canvas = GameCanvas.instance;
        app = canvas.app;
        // A non-null languageLayout is taken as the language menu being ready, so the first key
        // cannot arrive before it.
        waitFor("the language menu", () -> get("languageLayout") != null);
    }

    /** From the language menu: picks the language, answers the sound question, skips the splash */
    static void toMainMenu(int language, boolean sound) throws Exception
    {
        // Each DOWN moves the language highlight one place from index 0, so language is the index
        // to pick.
        for (int i = 0; i < language; i++)
        {
            press(code(Canvas.DOWN));
        }
        press(code(Canvas.FIRE));
        waitFor("the sound question", () -> state() == 16);
        // Key -6 answers the sound question yes and -7 answers it no.
        press(sound ? -6 : -7);
        // The splash is skipped only once state 4 shows currentFrame[3] at 2, so the -6 press is
        // not lost.
        waitFor("the splash", () -> state() == 4 && ints("currentFrame")[3] == 2);
        press(-6);
        waitFor("the main menu", () -> state() == 10);
    }

    /** From the main menu: starts a game and waits until the round is under way */
    static void startGame() throws Exception
    {
        press(code(Canvas.FIRE));
        waitFor("the round", () -> state() == 14 && ints("currentFrame")[3] == 1);
    }

    static void waitPlaying() throws Exception
    {
        // gameState 2 follows the intro (0) and ready (1) values that PlayTest steps through.
        waitFor("play", () -> state() == 14 && integer("gameState") == 2);
    }

    static int code(int gameAction)
    {
        // Maps a MIDP game action such as UP or FIRE to the emulated device's key code for it.
        return canvas.getKeyCode(gameAction);
    }

    /** Presses and releases a key through the canvas, two frames each */
    static void press(int keyCode) throws Exception
    {
        // The 200 ms pauses let the game loop see the key held before the release, and see the
        // release before the next press.
        canvas.keyPressed(keyCode);
        Thread.sleep(200);
        canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** The phone's screen as the host shows it */
    static java.awt.image.BufferedImage screen()
    {
        Object image = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // The cast holds only for the J2SE device, whose display image wraps an AWT BufferedImage.
        return (java.awt.image.BufferedImage)((org.microemu.device.j2se.J2SEMutableImage)image).getImage();
    }

    /** The player's cell, x and y */
    static int[] playerCell() throws Exception
    {
        int[] player = ints("playerState");
        // Each coordinate is shifted right 12 bits and divided by 18. An x of 29 << 12 gives 29 /
        // 18 = cell 1, as PlayTest expects at the wall.
        return new int[] {(player[1] >> 12) / 18, (player[2] >> 12) / 18};
    }

    static int state() throws Exception
    {
        int[] frame = ints("currentFrame");
        // Returns -1 while there is no frame yet, so a waitFor on any state keeps polling instead
        // of failing.
        return (frame == null) ? -1 : frame[0];
    }

    /**
     * Its method may throw, so conditions can read fields by reflection inside a lambda.
     */
    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception
    {
        // The condition is checked before the deadline, so one that already holds returns at once.
        // fail throws, which ends the loop with the current state in the message.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(20);
        }
    }

    static Object get(String name) throws Exception
    {
        // getDeclaredField finds only fields declared on the canvas's own runtime class, and
        // setAccessible opens private ones.
        return field(canvas.getClass(), name).get(canvas);
    }

    static Object get(Object target, String name) throws Exception
    {
        return field(target.getClass(), name).get(target);
    }

    static int integer(String name) throws Exception
    {
        // Field.get boxes an int field as an Integer, which is unwrapped here.
        return ((Integer)get(name)).intValue();
    }

    static int[] ints(String name) throws Exception
    {
        return (int[])get(name);
    }

    static void set(String name, Object value) throws Exception
    {
        field(canvas.getClass(), name).set(canvas, value);
    }

    /** Calls one of the canvas's own methods that take ints */
    static int call(String name, int... args) throws Exception
    {
        // Only methods declared in GameCanvas itself are searched, matched by name and argument
        // count, and the first match is invoked. Each int is boxed so invoke can unwrap it for an
        // int parameter. A void or non-Integer result comes back as 0.
        for (Method method : GameCanvas.class.getDeclaredMethods())
        {
            if (method.getName().equals(name) && method.getParameterCount() == args.length)
            {
                method.setAccessible(true);
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++)
                {
                    values[i] = args[i];
                }
                Object result = method.invoke(canvas, values);
                return (result instanceof Integer) ? ((Integer)result).intValue() : 0;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
