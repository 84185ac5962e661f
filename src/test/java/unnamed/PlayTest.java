/*
 * Plays stages on the headless phone through PhoneTest: walking and scrolling, beating an enemy,
 * the FIRE combo and kick, a mana skill, paging dialog, a scripted NPC walk, stage end and load,
 * pause, the in-game menu, losing, and clearing the last stage. Most tests start from toPlay,
 * which seeds the game's Random with 7 so its draws repeat from run to run.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class PlayTest extends PhoneTest {
    /**
     * GameCanvas's private state; the tests show 2 in play, 3 in dialog, 4 in the game menu, 5
     * paused, 6 lost and 9 at a stage's end.
     */
    int state(GameCanvas game) {
        return (Integer) get(game, "state");
    }

    @Test
    public void playerWalksScrollsAndBeatsAnEnemyThatThenLeaves() throws Exception {
        GameCanvas game = toPlay();
        ((Enemy) enemies(game).elementAt(1)).setMode(7);
        hold(UP, 10);
        assertEquals(21, game.player.getTileY()); // the row above is blocked on the walk layer
        hold(RIGHT, 12);
        // Twelve turns to the right move the camera's first value past 9, so the view has
        // scrolled.
        assertTrue(((int[]) get(game, "camera"))[0] > 9);

        Enemy enemy = (Enemy) enemies(game).elementAt(0);
        for (int i = 0; i < 30 && enemy.isAlive(); ++i) {
            // Each try puts the enemy in the tile just right of the player on the same row, then
            // gives the attack four turns; the test expects 30 tries to bring its health to 0 or
            // below.
            enemy.setTileX(game.player.getTileX() + 1);
            enemy.setTileY(game.player.getTileY());
            key(FIRE);
            step(4);
        }
        assertTrue(enemy.getHealth() <= 0);
        assertFalse(enemy.isAlive());
        step(2);
        // Two turns after it stops being alive, the level has dropped it from its enemy list.
        assertFalse(enemies(game).contains(enemy));
    }

    @Test
    public void repeatedFireChainsTheComboAndOneKicks() throws Exception {
        GameCanvas game = toPlay();
        key(FIRE);
        // The key handler sets the state at once, before any turn: 2 for the first press, 7 for
        // the second.
        assertEquals(2, game.player.getState());
        key(FIRE);
        assertEquals(7, game.player.getState());
        for (int i = 0; i < 10 && game.player.getAnimation() != 7; ++i) {
            step(1);
        }
        key(FIRE);
        assertEquals(8, game.player.getState());
        for (int i = 0; i < 10 && game.player.getAnimation() != 8; ++i) {
            step(1);
        }
        key(FIRE);
        assertEquals(18, game.player.getState());
        for (int i = 0; i < 20 && game.player.getState() != 0; ++i) {
            step(1);
        }
        // Once the player is back at state 0, the character '1' (code 49) starts the kick: state
        // 20 with animation 10.
        key('1');
        assertEquals(20, game.player.getState());
        assertEquals(10, game.player.getAnimation());
    }

    @Test
    public void skillSpendsManaHitsEveryEnemyAndItsEffectPlaysOnce() throws Exception {
        GameCanvas game = toPlay();
        Enemy enemy = (Enemy) enemies(game).elementAt(0);
        Enemy other = (Enemy) enemies(game).elementAt(1);
        enemy.setHealth(100);
        other.setHealth(100);
        // Full energy lets key 3 start the skill, state 25, leaving getMana at 6.
        game.player.energy = 100;
        key('3');
        assertEquals(25, game.player.getState());
        assertEquals(6, game.player.getMana());
        Sprite ice = (Sprite) get(game, "iceSprite");
        boolean shown = false;
        for (int i = 0; i < 60 && game.player.getState() == 25; ++i) {
            step(1);
            shown |= ice.active;
        }
        assertTrue(shown);
        assertFalse(ice.active);
        // Both enemies start at 100 and end at 30, so the skill dealt each 70 and left both in
        // state 21.
        assertEquals(30, enemy.getHealth());
        assertEquals(21, enemy.getState());
        assertEquals(30, other.getHealth());
        assertEquals(21, other.getState());
        step(1);
        // The frozen state keeps an ice effect on screen: one turn later the first effect still
        // has paints left.
        assertFalse(((AttackEffect) ((Vector) get(game, "effects")).elementAt(0)).isReady()); // frozen shows ice
    }

    @Test
    public void dialogPagesOnFireThenTheScriptGoesOn() throws Exception {
        GameCanvas game = newGame();
        assertEquals(3, state(game));
        Object box = get(game, "dialogBox");
        String[] lines = (String[]) get(game, "dialogLines");
        // Each FIRE pages the box to the next of dialogLines; after the last page the NPC appears.
        assertEquals(lines[0], get(box, "text"));
        key(FIRE);
        assertEquals(lines[1], get(box, "text"));
        key(FIRE);
        assertEquals(lines[2], get(box, "text"));
        assertFalse(((Mover) get(game, "npc")).isShown());
        key(FIRE);
        assertTrue(((Mover) get(game, "npc")).isShown());
    }

    @Test
    public void scriptWaitsForTheNpcToWalkThenHidesIt() throws Exception {
        GameCanvas game = newGame();
        key(FIRE);
        key(FIRE);
        key(FIRE);
        Mover npc = (Mover) get(game, "npc");
        Object next = get(game, "scriptPos");
        step(3);
        assertEquals(1, state(game));
        assertFalse(npc.isDone());
        assertEquals(2, npc.getShape()); // walking left
        // While the NPC walks, state is 1 and scriptPos holds, so the script waits.
        assertEquals(next, get(game, "scriptPos"));
        for (int i = 0; i < 20 && npc.getX() != 12; ++i) {
            step(1);
        }
        step(3);
        assertFalse(npc.isShown());
        // Three turns after the NPC reaches x 12 it is hidden and the state moves to 8.
        assertEquals(8, state(game));
    }

    @Test
    public void stageEndLoadsTheNextStage() throws Exception {
        GameCanvas game = toPlay();
        enemies(game).removeAllElements();
        set(game, "scriptPos", ((int[]) get(game, "script")).length - 2); // the closing batch
        step(1);
        // With no enemies left and scriptPos at the closing batch, one turn reaches state 9; 80
        // more load stage 1 from /script1.txt.
        assertEquals(9, state(game));
        step(80);
        assertEquals(1, context.stage);
        assertArrayEquals(GameCanvas.readIntArray("/script1.txt"), (int[]) get(game, "script"));
        assertEquals(10, game.player.getTileX()); // its opening scripted walk
    }

    @Test
    public void rightSoftKeyPausesAndResumes() throws Exception {
        GameCanvas game = toPlay();
        key(SOFT_RIGHT);
        assertEquals(5, state(game));
        Enemy enemy = (Enemy) enemies(game).elementAt(0);
        int frame = enemy.getFrame();
        step(10);
        assertEquals(frame, enemy.getFrame());
        key(SOFT_RIGHT);
        assertEquals(2, state(game));
    }

    @Test
    public void gameMenuResumesSetsMusicShowsHelpAndGoesToTheMainMenu() throws Exception {
        GameCanvas game = toPlay();
        key(SOFT_LEFT);
        assertEquals(4, state(game));
        key(FIRE);
        step(6);
        assertEquals(2, state(game));

        key(SOFT_LEFT);
        key(DOWN);
        assertEquals(2, get(game, "menuIndex")); // music off
        key(RIGHT);
        assertTrue(context.musicOn);
        key(DOWN);
        key(FIRE);
        step(6);
        assertEquals(12, state(game));
        key(SOFT_RIGHT);
        key(DOWN);
        key(FIRE);
        step(6);
        assertEquals(13, state(game));
        key(SOFT_RIGHT);
        // The right soft key leaves state 13 for the game menu, state 4.
        assertEquals(4, state(game));
        key(FIRE);
        step(6);
        key(SOFT_LEFT);
        assertTrue(context.scene instanceof MenuScreen);
    }

    @Test
    public void losingShowsTheLostScreenWhereContinueRestartsTheStageAndBackLeaves() throws Exception {
        GameCanvas game = toPlay();
        game.player.setHealth(0);
        game.player.setState((byte) 3);
        // Zero health with state 3 set by hand leads, within 20 turns, to the lost screen, state
        // 6.
        for (int i = 0; i < 20 && state(game) != 6; ++i) {
            step(1);
        }
        assertEquals(6, state(game));
        key(FIRE);
        step(70);
        // FIRE on the lost screen reloads stage 0: full health, not finished, no enemies and its
        // opening dialog.
        assertEquals(100, game.player.getHealth());
        assertFalse(game.player.isFinished());
        assertEquals(0, context.stage);
        assertEquals(3, state(game)); // the stage's opening dialog again
        assertEquals(0, enemies(game).size());

        set(game, "state", 6);
        // State 6 was set directly just above, so this right soft key is read by the lost screen
        // and leaves for the main menu.
        key(SOFT_RIGHT);
        assertTrue(context.scene instanceof MenuScreen);
    }

    @Test
    public void clearingTheLastStageReturnsToTheMainMenu() throws Exception {
        GameCanvas game = continueAt(5);
        // Killing every enemy of the last stage lets its script reach the closing dialog, state 3;
        // three pages give state 11, then one turn and FIRE return to the main menu.
        for (Object enemy : enemies(game)) {
            ((Enemy) enemy).setHealth(0);
            ((Enemy) enemy).setState((byte) 3);
        }
        for (int i = 0; i < 60 && state(game) != 3; ++i) {
            step(1);
        }
        key(FIRE);
        key(FIRE);
        key(FIRE);
        assertEquals(11, state(game));
        step(1);
        key(FIRE);
        assertTrue(context.scene instanceof MenuScreen);
    }
}
