package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

import main.MainMidlet;

/**
 * Starts main.MainMidlet in MicroEmulator's headless mode, presses its keys through the display
 * and, once the game context's own loop is stopped, turns that loop by hand.
 */
public abstract class PhoneTest {
    /**
     * Key codes as the phone hands them on: arrows, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** URLs the game asked the phone to open, and how often it asked to be closed. */
    static final List<String> requests = new ArrayList<String>();
    static int exits;

    MainMidlet midlet;
    GameContext context;
    DisplayAccess display;
    Graphics screen;

    @Before
    public void startPhone() throws Exception {
        // A MIDlet from an earlier test may still be running; hiding its context keeps its loop
        // from driving scenes while the new one starts.
        final Object last = MIDletBridge.getCurrentMIDlet();
        if (last != null) {
            ((MainMidlet) last).context.hidden = true;
        }
        // With the system class loader, the test and the MIDlet share classes, so the casts and
        // reflection below work.
        Headless.main(new String[] { "--appclassloader", "system", "main.MainMidlet" });
        // Waits for a new MIDlet, not the one from before.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != last);
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        // Wraps the emulator so that platformRequest and notifyDestroyed are recorded instead of
        // acted on; every other call passes through.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        // add always returns true, so the request answers false: the app need not
                        // exit first.
                        return !requests.add((String) args[0]);
                    }
                    if (method.getName().equals("notifyDestroyed")) {
                        ++exits;
                        return null;
                    }
                    return method.invoke(phone, args);
                }));
        requests.clear();
        exits = 0;
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        context = midlet.context;
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // An offscreen 240 by 320 image to take the paints that step makes.
        screen = Image.createImage(240, 320).getGraphics();
        waitFor(() -> display.getCurrent() instanceof StartScreen);
    }

    /** Presses and releases a key, and waits until the phone has handed both on. */
    void key(int code) throws InterruptedException {
        display.keyPressed(code);
        release(code);
    }

    /** Holds a key down for some turns of the loop. */
    void hold(int code, int turns) throws InterruptedException {
        display.keyPressed(code);
        // Makes sure the press has been handed on before the turns run.
        handled();
        step(turns);
        release(code);
    }

    void release(int code) throws InterruptedException {
        display.keyReleased(code);
        handled();
    }

    /**
     * An empty task on the event thread; once it has run, the key events queued before it are
     * done.
     */
    void handled() throws InterruptedException {
        onPhone(() -> {
        });
    }

    /**
     * Runs on the phone's event thread after what it already has queued, as its keys and paints
     * do, so that nothing of the game runs twice at once.
     */
    void onPhone(final Runnable work) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        midlet.display.callSerially(() -> {
            try {
                work.run();
            } catch (Throwable e) {
                failure[0] = e;
            }
            done.countDown();
        });
        // Fails if the event thread has not run the task within five seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Answers the start screen, then stops the loop so that step turns it. */
    void toMenu(int answer) throws Exception {
        key(answer);
        stopLoop();
        step(10);
    }

    /**
     * Waits until the context is current and running, lets queued keys finish, then sets hidden so
     * its thread idles. The 200 ms sleep outlasts the loop's 80 ms pause and any turn still under
     * way.
     */
    void stopLoop() throws Exception {
        waitFor(() -> display.getCurrent() == context && !context.hidden);
        handled();
        context.hidden = true;
        Thread.sleep(200);
    }

    /** Turns of the game context's loop: update, tick, paint. */
    void step(int turns) throws InterruptedException {
        for (int i = 0; i < turns; ++i) {
            onPhone(() -> {
                context.scene.update();
                context.scene.tick();
                // The same order as GameContext.run, but on the event thread.
                context.paint(screen);
            });
        }
    }

    /** Moves the main menu cursor down to an item and confirms it. */
    void choose(int item) throws InterruptedException {
        for (int i = 0; i < item; ++i) {
            key(DOWN);
            // Eight turns for each cursor move.
            step(8);
        }
        key(FIRE);
        step(8);
    }

    /** A new game from the main menu, loaded and past its loading bar. */
    GameCanvas newGame() throws Exception {
        toMenu(SOFT_RIGHT);
        choose(0);
        GameCanvas game = (GameCanvas) context.scene;
        step(70);
        return game;
    }

    /** Continues from the main menu at a stage, loaded and past its loading bar. */
    GameCanvas continueAt(int stage) throws Exception {
        context.stage = stage;
        toMenu(SOFT_RIGHT);
        choose(1);
        step(70);
        return (GameCanvas) context.scene;
    }

    /** Stage 1 in play: its opening dialog paged, the NPC gone and the first two enemies out. */
    GameCanvas toPlay() throws Exception {
        GameCanvas game = newGame();
        // A fixed seed makes the game's random choices repeat from run to run.
        game.random = new Random(7);
        // Three presses page through the opening dialog.
        key(FIRE);
        key(FIRE);
        key(FIRE);
        // Up to 100 turns until two enemies are out.
        for (int i = 0; i < 100 && enemies(game).size() < 2; ++i) {
            step(1);
        }
        assertEquals(2, get(game, "state"));
        return game;
    }

    static Vector enemies(GameCanvas game) {
        return (Vector) get(game, "enemies");
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 tries of 20 ms, about ten seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(20);
        }
        // Tested again so that a timeout fails the test.
        assertTrue(condition.getAsBoolean());
    }

    static Object get(Object owner, String name) {
        try {
            // Finds only fields declared on the owner's own class, not inherited ones.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Method method : owner.getClass().getDeclaredMethods()) {
            // Takes the first declared method with a matching name and argument count; overloads
            // with the same count are not told apart.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
