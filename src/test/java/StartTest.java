/*
 * Starts the game from scratch and polls the canvas every 5 ms, up to 3000 times, until it reaches
 * PLAY, recording each game state the first time it appears. The order of those first sightings
 * shows that level one goes from its intro through the next-level state and the new state before
 * play begins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsLevelOneThroughItsIntroToPlayWithThePickupsCounted() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.start();
        Vector states = new Vector();

        for (int i = 0; i < 3000 && canvas.gameState != PuzzleCanvas.PLAY; i++)
        {
            // gameState is a byte, so it is boxed for the Vector, and contains and indexOf then
            // compare by value.
            Byte state = new Byte(canvas.gameState);

            if (!states.contains(state))
            {
                states.addElement(state);
            }

            Thread.sleep(5);
        }

        assertEquals(PuzzleCanvas.PLAY, canvas.gameState);
        // banner and fall, the pause after landing, then "ready"
        assertTrue(states.toString(), states.indexOf(new Byte(PuzzleCanvas.INTRO))
            < states.indexOf(new Byte(PuzzleCanvas.GO_TO_NEXT_LEVEL)));
        assertTrue(states.toString(), states.indexOf(new Byte(PuzzleCanvas.GO_TO_NEXT_LEVEL))
            < states.indexOf(new Byte(PuzzleCanvas.NEW)));
        assertEquals(0, GameDriver.field("levelIndex"));
        assertEquals(0, GameDriver.field("collectedCount"));
        // Level one holds four pickups, the same count the level-one play test collects.
        assertEquals(4, GameDriver.field("totalPieces"));
    }
}
