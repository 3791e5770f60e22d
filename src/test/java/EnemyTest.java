/*
 * Covers an enemy's walk, its contact with the player, and a crate crushing it. The tests set
 * moveDelay to 0 so that every tick is a step, or very large so that the enemy stands still.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class EnemyTest
{
    @Test
    public void anEnemyWalksItsRowAndTurnsAtAWall() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        // The wall row keeps the player away from the enemy.
        GameDriver.scene(new String[] {"######", "#M...#", "######", "#P...#", "######"});
        canvas.moveDelay = 0;
        Enemy enemy = (Enemy) canvas.enemies.elementAt(0);
        // Facing left first, the enemy turns at the wall without moving, walks to 4, turns there,
        // and steps back to 3.
        int[] columns = {1, 2, 3, 4, 4, 3};

        for (int i = 0; i < columns.length; i++)
        {
            GameDriver.tick(1);
            assertEquals(columns[i] * 12, enemy.position[0]);
        }
    }

    @Test
    public void anEnemyReachingThePlayerKillsHim() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        // The enemy walks left two cells onto the player.
        GameDriver.scene(new String[] {"#####", "#P.M#", "#####"});
        canvas.moveDelay = 0;
        GameDriver.tick(3);
        assertEquals(1, canvas.playerState);
    }

    @Test
    public void aCrateLandingOnAnEnemyScoresTenOnceAndEndsIt() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        GameDriver.scene(new String[] {"#####", "#.o.#", "#.P.#", "#.M.#", "#####"});
        canvas.moveDelay = 100000; // it stands still under the crate
        GameDriver.steps(GameDriver.LEFT, 1);
        GameDriver.settle();
        GameDriver.tick(5);

        assertEquals(0, canvas.playerState);
        assertEquals(0, GameDriver.cell(2, 3));
        assertEquals(10, GameDriver.field("score"));
        // Column 2, row 3 at 12 pixels a tile, where the crate landed.
        assertFalse(canvas.isEnemyAt(24, 36));
    }
}
