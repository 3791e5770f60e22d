/*
 * Drives a PuzzleCanvas through GameDriver: each test opens a level, sends key presses or ticks,
 * then reads the canvas's public fields, or its private ones by name, to check loading, movement,
 * pickups, the camera, pausing, the map overview and the end of the game. Positions are in pixels
 * at 12 a cell, so the start cell (1,1) reads as 12,12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class PlayTest
{
    @Test
    public void everyLevelLoadsWithAStartAnExitAndItsPickups() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        Field exit = PuzzleCanvas.class.getDeclaredField("exitPosition");
        exit.setAccessible(true);

        for (short level = 0; level < 15; level++)
        {
            // Start and exit are reset before each load so that a level which sets neither fails
            // instead of passing on the last level's values.
            canvas.setPlayerPos(-1, -1);
            exit.set(canvas, new short[2]);
            canvas.loadMap(level);
            int pickups = 0;

            for (int x = 0; x < canvas.mapCols; x++)
            {
                for (int y = 0; y < canvas.mapRows; y++)
                {
                    // Cell value 4 is a pickup, and the count found here must equal the
                    // totalPieces the canvas works out while loading.
                    pickups += (canvas.map[x][y] == 4) ? 1 : 0;
                }
            }

            assertTrue("start of level " + level, canvas.playerPos[0] > 0 && canvas.playerPos[1] > 0);
            // Only the exit's x is checked, as a level with no exit leaves the zeroed array in
            // place.
            assertTrue("exit of level " + level, ((short[]) exit.get(canvas))[0] > 0);
            assertTrue("pickups of level " + level, pickups > 0);
            assertEquals(pickups, GameDriver.field("totalPieces"));
        }
    }

    @Test
    public void levelOneIsPlayedToItsExitAndLevelTwoBegins() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);

        // Moves right through the raw number key rather than a GameDriver direction.
        for (int i = 0; i < 7; i++)
        {
            GameDriver.step(Canvas.KEY_NUM6);
        }

        GameDriver.steps(GameDriver.DOWN, 2);
        GameDriver.steps(GameDriver.LEFT, 6);
        // The four pickups counted for level one in the first test are now all collected.
        assertEquals(4, GameDriver.field("collectedCount"));
        assertEquals(3, GameDriver.cell(1, 3)); // the exit opened
        GameDriver.steps(GameDriver.LEFT, 1);

        // Stepping onto the opened exit ends the level and shows the intro for the next one.
        assertEquals(PuzzleCanvas.INTRO, canvas.gameState);
        // 20 a pickup, as a single pickup scores, plus 50 for reaching the exit: 4 * 20 + 50 =
        // 130.
        assertEquals(4 * 20 + 50, GameDriver.field("score"));
        GameDriver.toPlay();
        assertEquals(1, GameDriver.field("levelIndex"));
        assertEquals(3, GameDriver.field("totalPieces"));
    }

    @Test
    public void wallsStopThePlayerAndSoftFloorIsClearedOnceCrossed() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        // Up and down each hit a wall, so the player stays on the start cell.
        GameDriver.steps(GameDriver.UP, 1);
        GameDriver.steps(GameDriver.DOWN, 1);
        assertEquals(12, canvas.playerPos[0]);
        assertEquals(12, canvas.playerPos[1]);

        // Cell (2,1) is soft floor (1); two steps right cross it to x = 3 * 12 = 36, and it
        // becomes background (6).
        assertEquals(1, GameDriver.cell(2, 1));
        GameDriver.step(Canvas.KEY_NUM6);
        GameDriver.step(Canvas.KEY_NUM6);
        assertEquals(36, canvas.playerPos[0]);
        assertEquals(6, GameDriver.cell(2, 1));
    }

    @Test
    public void sidewaysAndVerticalPassagesAdmitOnlyTheirOwnDirection() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        GameDriver.scene(new String[] {"#####", "#P|.#", "#-..#", "#####"});
        GameDriver.steps(GameDriver.RIGHT, 1);
        GameDriver.steps(GameDriver.DOWN, 1);
        // With the cells as drawn, neither move leaves the start cell.
        assertEquals(12, canvas.playerPos[0]);
        assertEquals(12, canvas.playerPos[1]);

        // Values 15 and 16 replace the two passages; right now reaches x 24, and after going back
        // left, down reaches y 24.
        canvas.map[2][1] = 15;
        canvas.map[1][2] = 16;
        GameDriver.steps(GameDriver.RIGHT, 1);
        assertEquals(24, canvas.playerPos[0]);
        GameDriver.steps(GameDriver.LEFT, 1);
        GameDriver.steps(GameDriver.DOWN, 1);
        assertEquals(24, canvas.playerPos[1]);
        assertEquals(6, GameDriver.cell(2, 1)); // a crossed passage is background
    }

    @Test
    public void theCameraFollowsThePlayerOnAMapLargerThanTheView() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(13);
        assertEquals(0, canvas.cameraX);
        GameDriver.steps(GameDriver.RIGHT, 5);
        // Five steps right from x 12 give 12 + 5 * 12 = 72, far enough for the view to scroll,
        // which makes cameraX negative.
        assertEquals(72, canvas.playerPos[0]);
        assertTrue(canvas.cameraX < 0);
    }

    @Test
    public void aPickupCountsScoresAndSendsUpABalloonThatGoes() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        GameDriver.steps(GameDriver.RIGHT, 2);
        assertEquals(1, GameDriver.field("collectedCount"));
        assertEquals(20, GameDriver.field("score"));
        assertEquals(1, canvas.balloons.size());

        Balloon balloon = (Balloon) canvas.balloons.elementAt(0);
        int rise = balloon.rise;
        GameDriver.tick(1);
        assertTrue(balloon.rise > rise);
        // Thirty more ticks are enough for the balloon to finish and be removed.
        GameDriver.tick(30);
        assertEquals(0, canvas.balloons.size());
    }

    @Test
    public void starPausesAndResumes() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        canvas.keyPressed(Canvas.KEY_STAR);
        assertEquals(PuzzleCanvas.PAUSED, canvas.gameState);
        // A direction pressed while paused does not move the player.
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        GameDriver.tick(3);
        assertEquals(12, canvas.playerPos[0]);

        canvas.keyPressed(Canvas.KEY_STAR);
        GameDriver.tick(3);
        assertEquals(PuzzleCanvas.PLAY, canvas.gameState);
        // No key is pressed after resuming, so this move comes from the right press made while
        // paused.
        assertTrue(canvas.playerPos[0] > 12);
    }

    @Test
    public void fiveShowsTheMapOverviewWhichScrollsAndFireLeaves() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(13);
        canvas.keyPressed(Canvas.KEY_NUM5);
        GameDriver.tick(1);
        assertEquals(PuzzleCanvas.MAP_OVERVIEW, canvas.gameState);

        int mapX = GameDriver.field("mapDrawX");
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        GameDriver.tick(1);
        // Pressing right scrolls the overview, so mapDrawX falls.
        assertTrue(GameDriver.field("mapDrawX") < mapX);

        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        GameDriver.tick(1);
        assertEquals(PuzzleCanvas.PLAY, canvas.gameState);
    }

    @Test
    public void finishingTheLastLevelShowsTheEndAndAKeySubmitsTheScore() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(14);
        Field exit = PuzzleCanvas.class.getDeclaredField("exitPosition");
        exit.setAccessible(true);
        short[] exitPosition = (short[]) exit.get(canvas);
        // Every pickup is marked collected so that the player, placed straight on the exit,
        // finishes the last level.
        GameDriver.setField("collectedCount", GameDriver.field("totalPieces"));
        canvas.setPlayerPos(exitPosition[0], exitPosition[1]);
        GameDriver.tick(1);
        assertEquals(PuzzleCanvas.GAME_WON, canvas.gameState);

        // Zeroing the state's start time makes the won state look long past, so the next tick
        // loads the end image.
        canvas.stateStartTime = 0;
        GameDriver.tick(1);
        assertNotNull(canvas.endImage);
        GameDriver.tick(1);
        // The name entry is not shown until a key is pressed.
        assertFalse(GameDriver.display().getCurrent() instanceof TextBox);

        canvas.keyPressed(Canvas.KEY_NUM1);
        GameDriver.tick(1);
        assertTrue(GameDriver.shown(TextBox.class) instanceof TextBox); // the name for the table
    }

    @Test
    public void aLevelThatFailsToLoadShowsAnError() throws Exception
    {
        PuzzleCanvas canvas = GameDriver.play(0);
        // Index 15 is one past the fifteen levels the first test loads, so loading fails.
        canvas.beginLevel(15);
        assertTrue(GameDriver.shown(Alert.class) instanceof Alert);
    }
}
