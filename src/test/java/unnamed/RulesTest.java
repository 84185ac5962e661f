/*
 * Tests the game's rules through the shared phone harness: key mapping, hit-box overlap, data file
 * parsing, attack damage, guarding, enemy movement, skill costs, prop pickups, enemy shots, the
 * stage script and bonus charges. Most tests start from toPlay(), then reach private fields and
 * methods by name through get, set and call, advance frames with step and press keys with key.
 * Each attack test first calls target so that only one enemy can react and the script stays
 * paused.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class RulesTest extends PhoneTest {
    /**
     * Calls the private static GameCanvas.collides through reflection, so the receiver is null and
     * both box indices are narrowed to byte to match its signature. Any exception the method
     * throws comes back wrapped in InvocationTargetException.
     */
    static boolean collides(Sprite sprite, int box, Updatable other, int otherBox) throws Exception {
        Method method = GameCanvas.class.getDeclaredMethod("collides", Sprite.class, byte.class, Updatable.class, byte.class);
        method.setAccessible(true);
        return (Boolean) method.invoke(null, sprite, (byte) box, other, (byte) otherBox);
    }

    /** The first enemy out, the other one held still out of the way, and the stage script held. */
    Enemy target(GameCanvas game) throws Exception {
        // Needs at least two enemies in the list, or elementAt throws.
        Enemy other = (Enemy) enemies(game).elementAt(1);
        other.setMode(7);
        other.setTileX(game.player.getTileX() + 12);
        set(game, "triggerX", 99);
        return (Enemy) enemies(game).elementAt(0);
    }

    @Test
    public void keyCodesMapToActions() {
        // Each pair is a key code and the action bit it must map to. A negative code and a digit
        // can share one bit, as -5 and '5' both give 262144, and an unmapped key such as 'a' gives
        // 0.
        int[][] keys = { { -7, 4096 }, { -6, 2048 }, { -5, 262144 }, { '5', 262144 }, { -4, 8 }, { '6', 8 }, { -3, 4 },
                { '4', 4 }, { -2, 2 }, { '8', 2 }, { -1, 1 }, { '2', 1 }, { '#', 1024 }, { '*', 512 }, { '0', 16 },
                { '1', 32 }, { '3', 64 }, { '7', 128 }, { '9', 256 }, { 'a', 0 } };
        for (int[] key : keys) {
            assertEquals(key[1], BaseScene.keyToAction(key[0]));
        }
    }

    @Test
    public void hitBoxesOverlapAndMirrorAboutTheSpritesX() throws Exception {
        GameCanvas game = toPlay();
        Player player = game.player;
        Enemy enemy = target(game);
        player.setAnimation(2);
        player.setFrame(1); // a punch frame: box 1 reaches right
        player.setPosition(100, 200);
        player.setShape(0);
        enemy.setAnimation(2);
        enemy.setFrame(1); // an attack frame: box 1 reaches left
        enemy.setShape(0);
        enemy.setPosition(125, 200);
        // At x 100 against 125, the player's forward box 1 overlaps the enemy's box 0. Shape 2
        // mirrors the player, so the same box no longer reaches the enemy until it moves left to x
        // 80.
        assertTrue(collides(player, 1, enemy, 0));
        player.setShape(2);
        assertFalse(collides(player, 1, enemy, 0));
        enemy.setPosition(80, 200);
        assertTrue(collides(player, 1, enemy, 0));
        // The roles swap here: the enemy's box 1 only reaches the player once the enemy is also
        // given shape 2, and a 100-pixel vertical gap separates them again.
        assertFalse(collides(player, 0, enemy, 1));
        enemy.setShape(2);
        assertTrue(collides(player, 0, enemy, 1));
        enemy.setPosition(80, 300);
        assertFalse(collides(player, 0, enemy, 1));
    }

    @Test
    public void dataReadersSplitOnCommasAndSemicolonsAndDropTrailingText() {
        // The ";" entry shows that readLines returns a semicolon as a token of its own, while "-3"
        // stays a string.
        assertArrayEquals(new String[] { "first", "12", "-3", "a", ";", "b" }, GameCanvas.readLines("/tokens.txt"));
        assertArrayEquals(new int[] { 5, -2 }, GameCanvas.readIntArray("/numbers.txt"));
        try {
            GameCanvas.readIntArray("/tokens.txt");
            fail();
        } catch (NumberFormatException e) {
            // "a" is no number
        }
    }

    @Test
    public void attacksDealTheirMultiplierOnlyWithEnoughBoxesWithinThreeHalfRows() throws Exception {
        GameCanvas game = toPlay();
        Player player = game.player;
        Enemy enemy = target(game);
        player.setPosition(100, 200);
        player.setShape(0);
        enemy.setPosition(125, 200);
        // player state, its sequence and frame, row gap, damage, enemy state after
        int[][] attacks = { { 2, 2, 1, 0, 7, 3 }, { 9, 9, 1, 0, 0, 0 },
                { 10, 10, 1, 0, 7, 3 }, { 11, 11, 1, 0, 28, 13 }, { 18, 10, 1, 0, 14, 13 }, { 19, 11, 1, 0, 21, 13 },
                { 20, 10, 1, 0, 10, 13 }, { 28, 18, 1, 0, 14, 3 }, { 29, 19, 1, 0, 21, 13 },
                { 20, 2, 1, 0, 0, 0 }, { 29, 18, 1, 0, 0, 0 }, { 2, 2, 0, 0, 0, 0 }, { 2, 2, 1, 3, 0, 0 }, { 2, 2, 1, -2, 7, 3 } };
        for (int[] attack : attacks) {
            player.state = (byte) attack[0];
            player.setAnimation(attack[1]);
            player.setFrame(attack[2]);
            enemy.setTileY(player.getTileY() + attack[3]);
            // Health and state are reset on every row, so each row's expected values stand on
            // their own.
            enemy.setHealth(100);
            enemy.setState((byte) 0);
            call(game, "checkAttack", enemy);
            assertEquals(100 - attack[4], enemy.getHealth());
            assertEquals(attack[5], enemy.getState());
        }
    }

    @Test
    public void aChargingGuardingEnemyTakesNoDamage() throws Exception {
        GameCanvas game = toPlay();
        Player player = game.player;
        Enemy enemy = target(game);
        player.state = 2;
        player.setAnimation(2);
        player.setFrame(1);
        player.setPosition(100, 200);
        enemy.setPosition(125, 200);
        enemy.setTileY(player.getTileY());
        enemy.setAggression(1);
        enemy.setChanceRange(1); // guards on every roll
        enemy.setHealth(100);
        // With aggression 1, a guard on every roll and state 22, the blow is absorbed and the
        // enemy turns to state 34. Dropping either condition lets the usual 7 damage through,
        // first to 93 and then to 86.
        enemy.setState((byte) 22);
        call(game, "checkAttack", enemy);
        assertEquals(100, enemy.getHealth());
        assertEquals(34, enemy.getState());
        enemy.setState((byte) 0); // guarding, but not charging
        call(game, "checkAttack", enemy);
        assertEquals(93, enemy.getHealth());
        enemy.setAggression(0); // charging, but no guard
        enemy.setState((byte) 22);
        call(game, "checkAttack", enemy);
        assertEquals(86, enemy.getHealth());
    }

    @Test
    public void aOneBoxEnemyInAction29NearTheViewsTopStepsDownNotSideways() throws Exception {
        GameCanvas game = toPlay();
        Enemy enemy = target(game);
        for (int[] column : ((TileMap) get(game, "map")).layers[2]) {
            // Clearing layer 2 leaves no tile to block the move, so the only thing being tested is
            // the direction chosen.
            Arrays.fill(column, 0); // open ground everywhere
        }
        int x = ((int[]) get(game, "camera"))[0];
        enemy.setTileX(x);
        enemy.setTileY(16);
        enemy.setState((byte) 0);
        enemy.setState((byte) 29); // keeps the standing frame's one box
        step(1);
        assertEquals(x, enemy.getTileX());
        // One frame moves the enemy two rows down, from 16 to 18, with its column unchanged.
        assertEquals(18, enemy.getTileY());
    }

    @Test
    public void skillsNeedMoreManaThanTheirThresholdAndSpendTheirCost() throws Exception {
        GameCanvas game = toPlay();
        Player player = game.player;
        // key, mana threshold, player state, cost
        int[][] skills = { { '3', 99, 25, 94 }, { '7', 24, 26, 24 }, { '9', 49, 27, 44 }, { '*', 21, 28, 20 }, { '#', 31, 29, 30 } };
        for (int[] skill : skills) {
            player.setState((byte) 0);
            player.energy = skill[1];
            key(skill[0]);
            assertEquals(0, player.getState());
            assertEquals(skill[1], player.getMana());
            player.energy = skill[1] + 1;
            key(skill[0]);
            assertEquals(skill[2], player.getState());
            assertEquals(skill[1] + 1 - skill[3], player.getMana());
        }
    }

    @Test
    public void propPickupHealsAndRestoresMana() throws Exception {
        GameCanvas game = toPlay();
        Player player = game.player;
        target(game).setMode(7);
        player.setHealth(50);
        player.energy = 10;
        // The prop is placed on the player's own tile, so it is picked up on the next frame.
        call(game, "addProp", 0, 30, 20, player.getTileX(), player.getTileY());
        Prop prop = (Prop) ((Vector) get(game, "props")).lastElement();
        step(1);
        assertFalse(prop.active);
        // Health rises from 50 to 80.
        assertEquals(80, player.getHealth());
        // Mana is only required to reach at least 30, starting from 10.
        assertTrue(player.getMana() >= 30);
        step(1);
        // The prop is deactivated on the first frame and only taken out of the list on the frame
        // after.
        assertFalse(((Vector) get(game, "props")).contains(prop));
    }

    @Test
    public void anEnemyShotFliesAtThePlayerAndHurtsOnContact() throws Exception {
        GameCanvas game = toPlay();
        Player player = game.player;
        Enemy enemy = target(game);
        enemy.setMode(7);
        Projectile shot = enemy.getProjectile();
        shot.moveTo(player.getTileX() + 2, player.getTileY());
        shot.setFlipped(true); // flies right, away from the player, until off screen
        shot.setActive(true);
        // The loop stops as soon as the shot goes inactive, so the position check sees where it
        // left the play area.
        for (int i = 0; i < 30 && shot.active; ++i) {
            step(1);
        }
        assertFalse(shot.active);
        assertTrue(shot.getTileX() > player.getTileX() + 8);
        assertEquals(100, player.getHealth());

        shot.moveTo(player.getTileX() + 3, player.getTileY());
        shot.setFlipped(false);
        shot.setActive(true);
        // Fired toward the player from three tiles away, the shot must land within ten frames. It
        // sets player state 3 and costs 7 health.
        for (int i = 0; i < 10 && shot.active; ++i) {
            step(1);
        }
        assertEquals(3, player.getState());
        assertEquals(93, player.getHealth());
    }

    @Test
    public void scriptBatchWaitsForTheTriggerAndTheActiveEnemies() throws Exception {
        GameCanvas game = toPlay();
        Object next = get(game, "scriptPos");
        // Enemies are still alive, so five frames do not advance the script.
        step(5);
        assertEquals(next, get(game, "scriptPos"));
        enemies(game).removeAllElements();
        set(game, "triggerX", 12);
        // With no enemies but the camera short of triggerX 12, the script still waits.
        step(2);
        assertEquals(next, get(game, "scriptPos"));
        ((int[]) get(game, "camera"))[0] = 12;
        step(1);
        // Once the camera reaches 12, the next batch runs and adds two props and two enemies.
        assertTrue((Integer) get(game, "scriptPos") > (Integer) next);
        assertEquals(2, ((Vector) get(game, "props")).size());
        assertEquals(2, enemies(game).size());
    }

    @Test
    public void aBonusChargeReleasesAWaitingEnemy() throws Exception {
        GameCanvas game = toPlay();
        enemies(game).removeAllElements();
        // A single enemy is spawned by hand, and scriptPos is moved to the script's last index so
        // no scripted batch interferes.
        call(game, "spawnEnemy", 0, 0, 20, 7, 14, 24, 14, 24, 35, 0, 0);
        set(game, "enemyStart", 0);
        set(game, "scriptPos", ((int[]) get(game, "script")).length - 1); // nothing left to run
        step(3);
        Enemy enemy = (Enemy) enemies(game).elementAt(0);
        // After three frames the enemy sits in phase 7, counted once in rangeCount.
        assertEquals(7, enemy.getPhase());
        assertEquals(1, get(game, "rangeCount"));
        set(game, "bonusCharges", 1);
        step(1);
        // One frame spends the charge and clears rangeCount. The enemy is then given up to ten
        // frames to return to phase 0.
        assertEquals(0, get(game, "bonusCharges"));
        assertEquals(0, get(game, "rangeCount"));
        for (int i = 0; i < 10 && enemy.getPhase() != 0; ++i) {
            step(1);
        }
        assertEquals(0, enemy.getPhase());
    }
}
