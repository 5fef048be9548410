#!/usr/bin/env python3
"""Writes the game's data file D, its placeholder PNGs and silent sounds into src/main/resources.

The maze is read from maze.txt beside this script; everything else is in the tables below.
The format of D is the one ../../shared/DATA.md describes (and GameCanvas reads): big-endian,
positions in double resolution (2 units = 1 pixel). Run: python3 data/make_data.py
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")

# ---- images: id -> (name, width px, height px, colour) ----------------------------------------------
IMAGES = {
    1: ("arrow", 10, 5, 0xFFFFFF), 2: ("sndon", 10, 10, 0x00FF00),
    3: ("splash1", 60, 40, 0xFF4040), 4: ("splash2", 60, 40, 0x40FF40), 5: ("splash3", 60, 40, 0x4040FF),
    6: ("namco", 32, 8, 0xFF8000),
    13: ("door", 42, 9, 0xFF80C0), 14: ("font", 50, 60, 0xFFFFC0),
    31: ("star", 7, 7, 0xFFFF00), 32: ("key", 7, 7, 0xC0C0FF),
    33: ("monAka", 26, 32, 0xFF0000), 34: ("monDai", 26, 32, 0xFFA040), 35: ("monEye", 48, 8, 0xE0E0FF),
    36: ("monMizu", 26, 32, 0x00FFFF), 37: ("monMomo", 26, 32, 0xFFB0FF), 38: ("monBlue", 44, 11, 0x2020FF),
    39: ("pacD", 121, 11, 0xC0C000), 40: ("pacN", 132, 11, 0xFFFF40), 41: ("pacS0", 204, 17, 0xFFE000),
    42: ("pacS1", 204, 17, 0xFFFFFF), 43: ("pacY", 7, 7, 0xFFFF80), 44: ("powerEsa", 9, 9, 0xFFC080),
    45: ("superEsa", 27, 9, 0x80FF80), 46: ("title", 100, 30, 0xFFD700), 47: ("score", 16, 42, 0x00FFC0),
    48: ("monD", 44, 22, 0xC00000), 49: ("monD2", 44, 22, 0x4040C0),
}
FRUIT_COLOURS = [0xFF2020, 0xFF6060, 0xFFA000, 0xFFFF00, 0xA0FF00, 0x00C000, 0x00FFA0, 0x00A0A0,
                 0x0080FF, 0x8080FF, 0xA000FF, 0xFF00FF, 0xFF0080, 0x804000, 0xC0C0C0, 0x808080]
for k in range(16):
    IMAGES[15 + k] = ("fruits%02d" % k, 7, 7, FRUIT_COLOURS[k])
# maze backgrounds: (floor colour, wall colour); 12 is the whole maze flashing when a stage is cleared
BACKGROUNDS = {7: (0x000000, 0x2121DE), 8: (0x000000, 0xDE2121), 9: (0x000000, 0x21DE21),
               10: (0x000000, 0xDE21DE), 11: (0x000000, 0x21DEDE), 12: (0x000000, 0xFFFFFF)}

# ---- sprite frames: image, sx, sy, w, h (double resolution); column c is at sx + c*w ----------------
GHOST_IMAGES = [33, 36, 37, 34]
FRAMES = {0: (15, 0, 0, 14, 14)}
for k in range(16):
    FRAMES[1 + k] = (15 + k, 0, 0, 14, 14)          # foods
FRAMES.update({
    17: (31, 0, 0, 14, 14), 18: (32, 0, 0, 14, 14),  # star, key
    19: (44, 0, 0, 18, 18), 20: (45, 0, 0, 18, 18),  # power pellet, super pellet (3 columns)
    21: (40, 0, 0, 22, 22), 22: (43, 0, 0, 14, 14),  # player (12 columns), life icon
    23: (41, 0, 0, 34, 34), 24: (42, 0, 0, 34, 34),  # super player, flashing (12 columns)
    26: (39, 0, 0, 22, 22),                          # player dying (11 columns)
    39: (38, 0, 0, 22, 22), 40: (35, 0, 0, 12, 16),  # frightened (4 columns), eyes (8 columns)
    41: (48, 0, 0, 44, 44), 42: (49, 0, 0, 44, 44),  # cutscene: big ghost, big frightened ghost
    45: (46, 0, 0, 200, 60), 107: (6, 0, 0, 64, 16),  # main menu title, logo
})
for g in range(4):
    FRAMES[27 + 3 * g] = (GHOST_IMAGES[g], 0, 0, 22, 22)     # body, 2 columns
    FRAMES[28 + 3 * g] = (GHOST_IMAGES[g], 0, 22, 16, 26)    # squashed, moving vertically
    FRAMES[29 + 3 * g] = (GHOST_IMAGES[g], 0, 48, 26, 16)    # squashed, moving horizontally
for k in range(12):
    FRAMES[108 + k] = (14, 0, k * 10, 10, 10)                # font rows
for k in range(6):
    FRAMES[120 + k] = (13, k * 14, 0, 14, 4)                 # doors across a top edge
    FRAMES[126 + k] = (13, k * 4, 4, 4, 14)                  # doors across a left edge
    FRAMES[132 + k] = (47, 0, k * 14, 32, 14)                # score popups
FRAME_ROWS = 138

# ---- load scripts: row -> image ids (slot in the comment) --------------------------------------------
STAGE_ROWS = 5  # rows 5..9, one for each maze background
LOAD = {
    0: [2, 14, 47],                                   # slot 0, kept: sound icon, font, popups
    1: [3, 4, 5, 6],                                  # slot 1: splash
    2: [46, 6],                                       # slot 1: main menu
    3: [48, 49],                                      # slot 3: cutscenes
    4: [33, 34, 35, 36, 37, 38, 39, 40, 41, 42],      # slot 2: player and ghosts
    16: [12, 13, 31, 32, 43, 44, 45],                 # slot 4: every stage
}
for k in range(5):
    LOAD[STAGE_ROWS + k] = [7 + k] + list(range(15, 31))  # slot 3: background and all foods

# ---- stages: 16 rows of 14 shorts --------------------------------------------------------------------
BONUS_STAGES = (2, 6, 10, 14)
CUTSCENES = {1: 1, 4: 2, 8: 1, 12: 2}
STAGES = []
for s in range(16):
    STAGES.append([
        STAGE_ROWS + s % 5,        # [0] load-script row
        0,
        7 + s % 5,                 # [2] maze background
        0,
        0,                         # [4] keyDoorTable row
        s,                         # [5] food kind
        s % 3,                     # [6] door style
        1 if s in BONUS_STAGES else 0,
        CUTSCENES.get(s, 0),       # [8] cutscene after this stage
        20, 8,                     # [9], [10] ghosts speed up at these counts of food and pellets left
        0 if s < 4 else 1,         # [11] releaseTable row
        12288 + 256 * min(s, 8),   # [12] player speed
        11264 + 256 * min(s, 8),   # [13] ghost speed
    ])


def step(wait, mask, scatter):
    return wait | mask << 8 | scatter << 12


TILES = [
    [step(10, 1, 1), step(30, 2, 1), step(30, 4, 1), step(30, 8, 1), step(60, 15, 0), step(100, 15, 1),
     step(40, 15, 0), 0],
    [step(5, 3, 1), step(15, 12, 1), step(60, 15, 0), step(120, 15, 1), step(30, 15, 0), 0],
]

# ---- maze: maze.txt is the 26 x 26 picture of mapCells ----------------------------------------------
WALLS = {" ": 0, "+": 0, "-": 1, "|": 1, "v": 4}
# keys (lower case in the maze, id = order here) and the doors (upper case, id = order) each opens
KEYS = "abcde"
DOORS = "ABCDEFGHIJ"
KEY_DOORS = {"a": "AC", "b": "BD", "c": "EF", "d": "GH", "e": "IJ"}
GATE = (6, 3)  # door 0: the picture of the ghost house gate


def read_maze():
    lines = [l.rstrip("\n").ljust(26) for l in open(os.path.join(HERE, "maze.txt"))][:26]
    cells, foods, keys, doors, pellets = [], [], {}, {}, []
    for r, line in enumerate(lines):
        for c, ch in enumerate(line):
            x, y = c // 2, r // 2
            if r % 2 == 1 and c % 2 == 1:            # a cell
                cells.append(9 if ch == "~" else 0)
                if ch == "o":
                    foods.append((x, y))
                elif ch in KEYS:
                    keys[ch] = (x, y)
                elif ch in "PS":
                    pellets.append((x, y, 1 if ch == "S" else 0))
            elif ch in DOORS:                        # a door on a top edge (even row) or a left edge
                doors[ch] = (x, y, 0 if r % 2 == 0 else 1)
                cells.append(0)
            else:
                cells.append(WALLS.get(ch, 0))
    return cells, foods, keys, doors, pellets


# ---- writing ------------------------------------------------------------------------------------------
def int_array(values, size):
    # shorts are written as 16 bits, so the flags in bit 15 of the cell tables come out as GameCanvas reads them
    if size == 2:
        return struct.pack(">i", len(values)) + b"".join(struct.pack(">H", v & 0xFFFF) for v in values)
    return struct.pack(">i", len(values)) + b"".join(struct.pack({4: ">i", 1: ">b"}[size], v) for v in values)


def array_2d(rows, size):
    return struct.pack(">i", len(rows)) + b"".join(int_array(r, size) for r in rows)


def make_d():
    cells, foods, keys, doors, pellets = read_maze()
    door_ids = {d: i + 1 for i, d in enumerate(DOORS)}
    path = [0, 0, 0]
    for k in KEYS:
        ids = [door_ids[d] for d in KEY_DOORS[k]]
        path += [d if d <= 9 else d + 1 for d in ids] + [0] * (3 - len(ids))
    door_cells = [GATE[0] | GATE[1] << 8]
    for d in DOORS:
        x, y, v = doors[d]
        door_cells.append(x | y << 8 | v << 15)
    objects = b"".join([
        array_2d([[1 << 24 | i for i in LOAD.get(r, [])] for r in range(17)], 4),
        array_2d([], 4),
        array_2d([list(FRAMES.get(f, FRAMES[0])) for f in range(FRAME_ROWS)], 2),
        array_2d(STAGES, 2),
        int_array(cells, 1),
        array_2d([path], 1),
        int_array([0] + [keys[k][0] | keys[k][1] << 8 for k in KEYS], 2),
        int_array(door_cells, 2),
        int_array([0] + [x | y << 8 for x, y in foods], 2),
        int_array([0] + [x | y << 8 | s << 15 for x, y, s in pellets], 2),
        array_2d(TILES, 2),
    ])
    header_size = 16 + 4 + 2 * 8 + 4 + 50 * 8
    header = struct.pack(">iiii", 1, 0, 0, 2)
    header += struct.pack(">i", 2) + struct.pack(">ii", 0, 0) + struct.pack(">ii", header_size, len(objects))
    header += struct.pack(">i", 50) + b"".join(struct.pack(">ii", 0, 0) for _ in range(50))
    assert len(header) == header_size
    with open(os.path.join(OUT, "D"), "wb") as f:
        f.write(header + objects)
    return cells


def png(path, width, height, pixel):
    raw = b"".join(b"\0" + b"".join(struct.pack(">I", pixel(x, y)) for x in range(width)) for y in range(height))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def background(cells, floor, wall):
    """The maze as plain lines: a wall of cell (x, y) is drawn 1 pixel inside its 9 x 9 box"""
    lines = set()
    for y in range(13):
        for x in range(1, 13):
            top, left = cells[(2 * y) * 26 + 2 * x + 1], cells[(2 * y + 1) * 26 + 2 * x]
            px, py = (x - 1) * 9 + 1, y * 9 + 1
            if top:
                lines.update((px + i, py) for i in range(10))
            if left:
                lines.update((px, py + i) for i in range(10))
    return lambda x, y: (wall if (x, y) in lines else floor) << 8 | 0xFF


def midi(ticks):
    """A silent standard MIDI file, ticks long at 96 ticks a quarter note and 120 bpm (5.2 ms a tick)"""
    delta = bytes([0x80 | ticks >> 7, ticks & 0x7F]) if ticks >= 128 else bytes([ticks])
    track = b"\x00\xb0\x07\x00" + delta + b"\xb0\x07\x00" + b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">ihhh", 6, 0, 1, 96) + b"MTrk" + struct.pack(">i", len(track)) + track


# sound lengths in ticks: jingles about 2 s, effects a fraction of a second, loops half a second
SOUND_TICKS = [240, 240, 240, 240, 240, 20, 10, 20, 40, 40, 240, 120, 20, 60, 40, 120, 96, 96, 96, 96]


def main():
    cells = make_d()
    for i, (name, w, h, colour) in IMAGES.items():
        png(os.path.join(OUT, name + ".png"), w, h, lambda x, y, c=colour: c << 8 | 0xFF)
    for i, (floor, wall) in BACKGROUNDS.items():
        png(os.path.join(OUT, "bg%d.png" % (i - 7)), 101, 110, background(cells, floor, wall))
    for i, ticks in enumerate(SOUND_TICKS):
        with open(os.path.join(OUT, "s%d.ott" % i), "wb") as f:
            f.write(midi(ticks))


if __name__ == "__main__":
    main()
