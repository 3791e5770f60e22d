/*
 * Checks how crates move on small text scenes from GameDriver, with the game clock stopped so that
 * only the test's ticks advance play. The map codes checked are 0 and 5 for crates, 6 for
 * background and 7 for a cell a pushed crate leaves to its pusher.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CrateTest
{
    @Test
    public void aPushMovesTheCrateOneCellAndThePlayerFollows() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        GameDriver.scene(new String[] {"######", "#Po..#", "######"});
        // The player at column 1 pushes the crate at column 2 one cell to the right.
        GameDriver.steps(GameDriver.RIGHT, 1);
        GameDriver.settle();
        // 24 pixels is column 2 at 12 pixels a tile, the crate's old cell.
        assertEquals(24, canvas.playerPos[0]);
        // Crate marks a pushed crate's start cell 7, for the player who follows it.
        assertEquals(7, GameDriver.cell(2, 1));
        assertEquals(0, GameDriver.cell(3, 1));
    }

    @Test
    public void aCrateAgainstAWallOrASecondCrateStays() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        // First a wall behind the crate, then a second crate behind it.
        String[][] scenes = {{"######", "#Po#.#", "######"}, {"######", "#Poo.#", "######"}};

        for (int i = 0; i < scenes.length; i++)
        {
            GameDriver.scene(scenes[i]);
            GameDriver.steps(GameDriver.RIGHT, 1);
            // The player stays at column 1, and no Crate object is made.
            assertEquals(12, canvas.playerPos[0]);
            assertEquals(0, GameDriver.cell(2, 1));
            assertEquals(0, canvas.crates.size());
        }
    }

    @Test
    public void leavingTheCellUnderAStackDropsItTogether() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        // An 'o' crate sits on an 'O' crate, which sits on the player, with an empty cell below
        // him.
        GameDriver.scene(new String[] {"#####", "#.o.#", "#.O.#", "#.P.#", "#...#", "#####"});
        GameDriver.steps(GameDriver.LEFT, 1);
        GameDriver.settle();
        assertEquals(0, canvas.playerState);
        // Both crates fall two rows: 'O' lands on the wall at row 4 and 'o' lands on it at row 3.
        assertEquals(6, GameDriver.cell(2, 1));
        assertEquals(6, GameDriver.cell(2, 2));
        assertEquals(0, GameDriver.cell(2, 3));
        assertEquals(5, GameDriver.cell(2, 4));
    }

    @Test
    public void aCrateOnACrateSlidesIntoTheCellLeftAndFallsOn() throws Exception
    {
        GameDriver.play(0);
        // A crate sits on a crate at column 1, with the player beside the top one.
        GameDriver.scene(new String[] {"######", "#oP..#", "#o...#", "######"});
        GameDriver.steps(GameDriver.RIGHT, 1);
        GameDriver.settle();
        assertEquals(6, GameDriver.cell(1, 1));
        assertEquals(6, GameDriver.cell(2, 1));
        // The top crate ends at (2,2). Crate.arrive keeps it falling while the cell below is 6 or
        // 7.
        assertEquals(0, GameDriver.cell(2, 2));
    }

    @Test
    public void aCrateFallingOntoThePlayerKillsHim() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        GameDriver.scene(new String[] {"#####", "#.o.#", "#.P.#", "#...#", "#####"});
        GameDriver.steps(GameDriver.DOWN, 1);
        // No settle here; the ticks let the crate fall into the player, which hitsPlayer detects.
        GameDriver.tick(10);
        // 1 is the dead player's state.
        assertEquals(1, canvas.playerState);
    }
}
