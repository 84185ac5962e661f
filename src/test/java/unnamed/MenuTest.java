/*
 * Drives the main menu on the headless phone. Each test answers the start screen, stops the
 * context's loop and turns it by hand, then checks the menu's private cursor and state fields,
 * which stage loads, and the channel and exit prompts. Cursor values step by 4 per item, starting
 * at 2 for the first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest extends PhoneTest {
    /**
     * Address the channel prompt must pass to platformRequest; a stored suffix is appended to it.
     */
    static final String CHANNEL = "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";

    /**
     * The scene's private state: the tests show 0 for the item list, 1 for help, 2 for the music
     * setting and 3 for contact info.
     */
    Object menuState() {
        return get(context.scene, "state");
    }

    @Test
    public void startScreenAnswerTurnsMusicOnAndShowsTheRunningMenu() throws Exception {
        assertFalse(context.musicOn);
        key(SOFT_LEFT);
        waitFor(() -> display.getCurrent() == context);
        assertTrue(context.musicOn);
        assertTrue(context.scene instanceof MenuScreen);
        // the context's own loop paints the cursor to rest on the first item
        waitFor(() -> (Byte) get(context.scene, "selection") == 2);
    }

    @Test
    public void menuCursorMovesWrapsAndConfirms() throws Exception {
        toMenu(SOFT_RIGHT);
        assertFalse(context.musicOn);
        key(DOWN);
        step(8);
        assertEquals((byte) 6, get(context.scene, "selection"));
        key(UP);
        step(8);
        assertEquals((byte) 2, get(context.scene, "selection"));
        key(LEFT);
        step(8);
        // Left from the first item wraps to the seventh: 2 + 6 × 4 = 26, the exit item.
        assertEquals((byte) 26, get(context.scene, "selection"));
        key(FIRE);
        step(8);
        waitFor(() -> display.getCurrent() instanceof ExitScreen);
    }

    @Test
    public void newGameStartsAtTheFirstStage() throws Exception {
        // A non-zero stage set beforehand must be reset to 0 by a new game.
        context.stage = 3;
        toMenu(SOFT_RIGHT);
        choose(0);
        assertTrue(context.scene instanceof GameCanvas);
        assertEquals(0, context.stage);
        GameCanvas game = (GameCanvas) context.scene;
        step(70);
        // Seventy turns pass the loading bar; stage 0 reads /script.txt and puts the player at
        // tile (4, 24).
        assertArrayEquals(GameCanvas.readIntArray("/script.txt"), (int[]) get(game, "script"));
        assertEquals(4, game.player.getTileX());
        assertEquals(24, game.player.getTileY());
    }

    @Test
    public void continueKeepsTheStage() throws Exception {
        GameCanvas game = continueAt(2);
        assertEquals(2, context.stage);
        assertArrayEquals(GameCanvas.readIntArray("/script2.txt"), (int[]) get(game, "script"));
    }

    @Test
    public void helpPanelOpensAndGoesBack() throws Exception {
        toMenu(SOFT_RIGHT);
        choose(2);
        assertEquals(1, menuState());
        Image panel = Image.createImage(240, 320);
        // Painted on the phone thread so it cannot overlap a key handler; the 200 × 100 block read
        // next starts at (20, 30), where drawPanel places the help text.
        onPhone(() -> context.paint(panel.getGraphics()));
        int[] pixels = new int[200 * 100];
        panel.getRGB(pixels, 0, 200, 20, 30, 200, 100);
        int white = 0;
        for (int pixel : pixels) {
            white += (pixel & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        assertTrue(white > 50); // the help text
        key(SOFT_RIGHT);
        step(2);
        assertEquals(0, menuState());
        // Back returns to the list with the help item still under the cursor: 2 + 2 × 4 = 10.
        assertEquals((byte) 10, get(context.scene, "selection"));
    }

    @Test
    public void channelPromptGoesBackOrOpensTheChannel() throws Exception {
        toMenu(SOFT_RIGHT);
        choose(3);
        waitFor(() -> display.getCurrent() instanceof ChannelPrompt);
        assertTrue(context.hidden);
        key(SOFT_RIGHT);
        waitFor(() -> display.getCurrent() == context && !context.hidden);
        // With the loop stopped, FIRE reopens the prompt from the item still selected, and the
        // left soft key then opens the channel and closes the midlet once.
        stopLoop();
        key(FIRE);
        step(8);
        key(SOFT_LEFT);
        assertEquals(CHANNEL, requests.get(0));
        assertEquals(1, exits);

        // A file named u beside the scripts holds a UTF string that the prompt adds to the
        // address; it is deleted afterwards so later tests get the bare address.
        File suffix = new File(new File(getClass().getResource("/script.txt").toURI()).getParentFile(), "u");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(suffix));
        out.writeUTF("&from=42");
        out.close();
        try {
            display.setCurrent(new ChannelPrompt(midlet));
            waitFor(() -> display.getCurrent() != context);
            key(SOFT_LEFT);
            assertEquals(CHANNEL + "&from=42", requests.get(1));
        } finally {
            suffix.delete();
        }
    }

    @Test
    public void musicSettingToggles() throws Exception {
        toMenu(SOFT_RIGHT);
        choose(4);
        assertEquals(2, menuState());
        key(FIRE);
        assertTrue(context.musicOn);
        key(RIGHT);
        // FIRE turns music on at once, but RIGHT takes effect only after a turn of the loop.
        step(1);
        assertFalse(context.musicOn);
        key(SOFT_RIGHT);
        assertEquals(0, menuState());
    }

    @Test
    public void contactInfoShowsAndGoesBack() throws Exception {
        toMenu(SOFT_RIGHT);
        choose(5);
        assertEquals(3, menuState());
        key(SOFT_RIGHT);
        assertEquals(0, menuState());
    }

    @Test
    public void exitScreenGoesBackOrExits() throws Exception {
        toMenu(SOFT_RIGHT);
        choose(6);
        waitFor(() -> display.getCurrent() instanceof ExitScreen);
        key(SOFT_RIGHT);
        waitFor(() -> display.getCurrent() == context && !context.hidden);
        stopLoop();
        key(FIRE);
        step(8);
        waitFor(() -> display.getCurrent() instanceof ExitScreen);
        // On this second showing the left soft key does not exit, the right one exits once, and no
        // address is requested.
        key(SOFT_LEFT);
        assertEquals(0, exits);
        key(SOFT_RIGHT);
        assertEquals(1, exits);
        assertTrue(requests.isEmpty());
    }
}
