/*
 * Checks the shipped maze through GameCanvas's own probeMove, advancePosition, runEvent and
 * moveGhost, with the game loop held after one start so the tests read and change its state
 * without it moving. probeMove answers 0 for a free step, -1 for a wall and a door's number for a
 * shut door. Keys are opened through runEvent, and a flood fill checks that every food, key and
 * pellet cell can be reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The maze's rules on the shipped data, through GameCanvas's own methods, with the game loop held */
public class MazeRulesTest
{
    static final int PLAYER = 0, GHOST = 1, EYES = 2;
    /**
     * This order matches the x offsets {0, 1, 0, -1} and y offsets {1, 0, -1, 0} used in the flood
     * fill.
     */
    static final int DOWN = 0, RIGHT = 1, UP = 2, LEFT = 3;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start(Phone.JAD);
        Phone.toMainMenu(0, true);
        Phone.startGame();
        Phone.waitPlaying();
        Phone.set("running", false);
        Thread.sleep(200);
    }

    /** A cell's centre in 20.12 maze units */
    static int centre(int cell)
    {
        // Cells are 18 units wide with their centre 11 units in; shifting by 12 makes fixed point,
        // so cell 0 gives 11 << 12 = 45056.
        return (18 * cell + 11) << 12;
    }

    static int probe(int x, int y, int direction, int entity) throws Exception
    {
        return Phone.call("probeMove", centre(x), centre(y), direction, entity);
    }

    @Test
    public void wallsBlockByTheirType() throws Exception
    {
        assertEquals(-1, probe(1, 5, LEFT, PLAYER));
        assertEquals(0, probe(4, 5, LEFT, PLAYER));
        // the house gate over (6, 3) is of type 4: ghosts may leave upwards but not come back down
        assertEquals(-1, probe(6, 2, DOWN, GHOST));
        assertEquals(0, probe(6, 3, UP, GHOST));
        assertEquals(0, probe(6, 2, DOWN, EYES));
        assertEquals(0, probe(6, 2, DOWN, PLAYER));
        // the house's other walls are of type 1 and stop everyone
        assertEquals(-1, probe(5, 3, UP, EYES));
        assertEquals(-1, probe(6, 4, DOWN, GHOST));
        assertEquals(-1, probe(6, 5, UP, PLAYER));
    }

    @Test
    public void doorsBlockUntilTheirKeyOpensThem() throws Exception
    {
        assertEquals(1, probe(1, 0, DOWN, PLAYER));
        assertEquals(1, probe(1, 0, DOWN, GHOST));
        assertEquals(0, probe(1, 0, DOWN, EYES));
        assertEquals(3, probe(1, 3, RIGHT, PLAYER));
        int score = Phone.integer("score");

        // Key 1 opens door 1 for players and ghosts alike and adds 50 points.
        Phone.call("runEvent", 5, 0, 1);
        assertEquals(0, probe(1, 0, DOWN, PLAYER));
        assertEquals(0, probe(1, 3, RIGHT, GHOST));
        assertEquals(score + 50, Phone.integer("score"));

        // key 5 opens doors 9 and 10 (stored as 11)
        assertEquals(10, probe(8, 8, UP, PLAYER));
        Phone.call("runEvent", 5, 0, 5);
        // A door state of 0 is open, and probeMove then lets the player through.
        assertEquals(0, ((int[][])Phone.get("doorStates"))[9][0]);
        assertEquals(0, probe(8, 8, UP, PLAYER));
    }

    @Test
    public void theTunnelWrapsAroundAndSlowsGhosts() throws Exception
    {
        assertEquals(0, probe(0, 8, LEFT, PLAYER));
        assertEquals(0, probe(12, 8, RIGHT, GHOST));
        int[] entity = {0, centre(0), centre(8)};
        Phone.canvas.advancePosition(entity, LEFT, 12 << 12);
        // Moving 12 left from 11 gives -1, which wraps by the maze width 13 * 18 = 234 to 233.
        assertEquals((11 - 12 + 13 * 18) << 12, entity[1]);
        Phone.canvas.advancePosition(entity, RIGHT, 12 << 12);
        assertEquals(centre(0), entity[1]);
        int[][] grid = (int[][])Phone.get("mazeGrid");
        // Tunnel cells on row 8 carry bit 0x80, which the middle cell lacks.
        assertTrue((grid[8][0] & 0x80) != 0);
        assertEquals(0, grid[8][5] & 0x80);
    }

    @Test
    public void frightenedGhostsAreEatenFor200To1600AndOthersCatchThePlayer() throws Exception
    {
        int[][] ghosts = (int[][])Phone.get("ghostStates");
        int[] player = Phone.ints("playerState");
        // Resetting the count makes the four ghosts in turn give 200, 400, 800 and 1600, that is
        // 200 << g.
        Phone.set("ghostEatCount", 0);
        for (int g = 0; g < 4; g++)
        {
            int score = Phone.integer("score");
            ghosts[g][20] = 4;
            ghosts[g][21] = 0;
            ghosts[g][1] = player[1];
            ghosts[g][2] = player[2];
            Phone.set("eatingFlag", 0);
            Phone.call("moveGhost", g);
            assertEquals(200 << g, Phone.integer("score") - score);
            assertEquals(g, Phone.integer("popupIndex"));
            assertEquals(1, ghosts[g][20] & 1);
        }
        // The flag bit that an ordinary ghost sets by catching stays clear after all four ghosts
        // are eaten.
        assertEquals(0, Phone.integer("flags") & 0x10000000);

        // A ghost in state 8 does not catch the player either, while state 0 below does.
        ghosts[0][20] = 8;
        ghosts[0][1] = player[1];
        ghosts[0][2] = player[2];
        Phone.set("eatingFlag", 0);
        Phone.call("moveGhost", 0);
        assertEquals(0, Phone.integer("flags") & 0x10000000);

        ghosts[0][20] = 0;
        ghosts[0][1] = player[1];
        ghosts[0][2] = player[2];
        Phone.call("moveGhost", 0);
        assertTrue((Phone.integer("flags") & 0x10000000) != 0);
    }

    @Test
    public void everyFoodKeyAndPelletCanBeReachedOpeningTheDoorsOfTheKeysOnTheWay() throws Exception
    {
        int[][] doors = (int[][])Phone.get("doorStates");
        for (int[] door : doors)
        {
            // Every door starts shut so that only keys reached on foot can open any.
            door[0] = 1;
        }
        int[] keys = Phone.ints("keyCells");
        boolean[] opened = new boolean[keys.length];
        boolean[][] reached = null;
        // Each pass floods from cell (6, 5); keys reached for the first time are opened and the
        // fill is run again, until a pass opens none.
        for (boolean more = true; more; )
        {
            reached = new boolean[13][13];
            java.util.ArrayDeque<int[]> queue = new java.util.ArrayDeque<int[]>();
            queue.add(new int[] {6, 5});
            reached[5][6] = true;
            while (!queue.isEmpty())
            {
                int[] cell = queue.poll();
                for (int direction = 0; direction < 4; direction++)
                {
                    // Adding 13 keeps the column non-negative, so a step left from column 0 goes
                    // through the tunnel to column 12; rows do not wrap.
                    int x = (cell[0] + new int[] {0, 1, 0, -1}[direction] + 13) % 13;
                    int y = cell[1] + new int[] {1, 0, -1, 0}[direction];
                    if (probe(cell[0], cell[1], direction, PLAYER) == 0 && !reached[y][x])
                    {
                        reached[y][x] = true;
                        queue.add(new int[] {x, y});
                    }
                }
            }
            more = false;
            // Key cells pack the row above the column as row << 8 | column; index 0 is skipped.
            for (int k = 1; k < keys.length; k++)
            {
                if (reached[keys[k] >> 8][keys[k] & 0xFF] && !opened[k])
                {
                    Phone.call("runEvent", 5, 0, k);
                    opened[k] = more = true;
                }
            }
        }
        for (int[] door : doors)
        {
            // Doors are shut again so the other tests see them closed; reached keeps the last
            // fill.
            door[0] = 1;
        }
        for (String table : new String[] {"foodCells", "keyCells", "pelletCells"})
        {
            int[] cells = Phone.ints(table);
            for (int i = 1; i < cells.length; i++)
            {
                // Only the low six bits of the high byte give the row.
                assertTrue(table + " " + i, reached[cells[i] >> 8 & 0x3F][cells[i] & 0xFF]);
            }
        }
    }
}
