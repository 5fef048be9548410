/**
 * The cutscenes between stages. commandTable[n - 1] is cutscene n: steps "time, actor, act, args..." run when
 * time * 100 ms have passed, ending with "time, -1, 6". Acts: 0 show (frame, anim), 1 animation (anim),
 * 2 place (x, y), 3 move to (x, y, frames), 4 move by (dx, dy, frames), 5 hide, 7 eyes column (-1 none),
 * 8 frame and animation (frame, anim), 9 show attached (frame, anim, actor, dx, dy). Positions are double
 * resolution in the 224 x 240 view. animationTable rows are animations: pairs "column, frames", "-2, k" jumps
 * to pair k, "-1, 0" stops. Frames used: 21 player, 23 big player, 27 ghost, 39 frightened ghost,
 * 40 eyes, 41 big ghost, 42 big frightened ghost (images of load-script rows 3 and 4).
 */
class SequenceTable
{
    /**
     * Steps are packed with no separators, so each act's argument count decides where the next
     * step starts: act 3 takes 3 arguments, making a 6-short step. A wrong count shifts every
     * later step. Time 40 is 4 s in, and the end step at 80 closes the cutscene at 8 s.
     */
    static final short[][] commandTable =
    {
        // 1: a ghost chases the player across the view to the left, then the big player chases it back
        {
            0, 0, 0, 21, 0,
            0, 0, 2, 250, 130,
            0, 0, 3, -30, 130, 40,
            0, 1, 0, 27, 2,
            0, 1, 7, 3,
            0, 1, 2, 300, 130,
            0, 1, 3, -30, 130, 45,
            40, 0, 0, 23, 1,
            40, 0, 2, -60, 130,
            40, 0, 3, 280, 130, 40,
            40, 1, 0, 39, 2,
            40, 1, 2, -20, 130,
            40, 1, 3, 260, 130, 35,
            80, -1, 6
        },
        // 2: a big ghost chases the player to the left, then the big player chases it back, frightened
        {
            0, 0, 0, 21, 0,
            0, 0, 2, 250, 140,
            0, 0, 3, -30, 140, 40,
            0, 1, 0, 41, 2,
            0, 1, 7, 3,
            0, 1, 2, 320, 140,
            0, 1, 3, -50, 140, 45,
            40, 1, 7, -1,
            40, 0, 0, 23, 1,
            40, 0, 2, -60, 140,
            40, 0, 3, 280, 140, 40,
            40, 1, 0, 42, 2,
            40, 1, 2, -10, 140,
            40, 1, 3, 280, 140, 35,
            80, -1, 6
        },
    };

    /**
     * "-2, 0" jumps back to the first pair, so all three animations loop until an act replaces
     * them.
     */
    static final int[][] animationTable =
    {
        { 9, 2, 10, 2, 11, 2, 10, 2, -2, 0 },    // 0: player walking left
        { 3, 2, 4, 2, 5, 2, 4, 2, -2, 0 },       // 1: player walking right
        { 0, 2, 1, 2, -2, 0 },                   // 2: ghost
    };
}
