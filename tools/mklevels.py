#!/usr/bin/env python3
"""Writes src/main/resources/level0.bin .. level3.bin, read by GameEngine.loadLevel(level, stage).

Run: python3 tools/mklevels.py   (after changing a map here or E's tools/level_objects.py)

A level is one tile grid (at most 127 x 127 tiles; a tile = 24 px = 40960 world units); its rooms are
rectangles of that grid laid side by side, left to right, each closed by walls.  The camera stays inside
the current room; the player changes room through an exit (E's trigger 77 at the room's 'E' cell, whose
word +9 >= 0) and finishes the level at the last room's 'E' (trigger 77 in the last room, or trigger 87).
Tile coordinates in this file and in the triggers/entities are level coordinates: level column =
room_origin(level, room)[0] + column in the room's map below.

File layout (DataInputStream, big-endian):
  byte W, byte H                      level size in tiles
  int  sky                            RGB behind all layers
  byte T; T x (short flags, int rgb, byte shape)      tile types; flags: 1 solid, 2 slope marker '\\',
                                      4 slope marker '/', 0x10 / 0x20 camera zones 2 / 1, 64 / 128 hang markers
                                      (ledge at the lower left / lower right), 1024 ladder, 2048 exit;
                                      shape 0 invisible, 1 block, 2 slope '\\', 3 slope '/', 4 ladder, 5 door
  byte[W*H] tile type of each cell, row by row
  byte R; per room: byte x, y, w, h, startCol, startRow (level cells; start = the cell of the player's feet),
                    byte L, byte fixedLayer; L x layer:
                    short speedX, speedY (4096 = moves with the camera, 0 = with the world),
                    byte modeX, modeY (0 parallax, 1 drifts by speed every tick), short baseX, baseY (px),
                    and unless it is the fixed (play) layer: byte w, byte h, byte[w*h] tile types (drawn only)
  then E's sections: level_objects.entity_bytes(level), level_objects.trigger_bytes(level)
  (while tools/level_objects.py is missing: E's layout with no sprite sets, no entities and no triggers).

Map legend: '.' empty, '#' wall, '=' platform (solid), 'H' ladder (its top cell, under a non-ladder cell, is a
floor from above), '\\' slope going down to the right, '/' slope going down to the left (drawn; the player slides
down them; the slide marker goes in the cell above automatically), '>' hang marker 128 (empty cell above a block
whose LEFT face the player hangs on, from the cell to the left), '<' hang marker 64 (block's RIGHT face),
'S' player start (feet cell, floor below), 'E' exit door (non-solid), '^' camera zone 1, 'v' camera zone 2.
The player is 0.6 x 1.1 tiles (crouched 0.55): standing needs two free cells above the floor; a standing jump
rises 0.9 tile and goes ~3.5 tiles forward; up at a wall of 1 or 2 tiles grabs its top and pulls up; a fall of
more than 8 tiles kills; falling out of the bottom of a room fails the level.

Level layouts (the maps in LEVELS below; column/row numbers are room-local, row 0 at the top; rooms of a level
lie side by side: level column = local column + the widths of the rooms before, see room_origin):

Level 0 (tutorial), room 0 (30 x 12, origin 0): start (2, 9); a one-tile step at 7, steps of one and two tiles at
  10-12, a 2-wide pit at 14-15 (falls out of the room), ladder 24 (rows 5-9) up to the platform of row 5 (its left
  edge (17, 5) can be hung from), exit door (27, 4).  Room 1 (30 x 14, origin 30): start (2, 2); a slope slides
  from (6, 3) down to (9, 6) onto the floor of row 7; a 2-wide pit at 15-16 (hang marker at (14, 6)); ladder 25
  (rows 7-12) down to the lower floor; exit (27, 12).
Level 1, room 0 (30 x 12, origin 0): start (2, 9); a block over row 9 at 11-16 to crawl under (crouch); a 2-wide
  pit at 19-20 with hang markers on both edges; ladder 26 (rows 3-9) up to the platform of row 3; exit (27, 2).
  Room 1 (28 x 16, origin 30): start (2, 2) on a ledge at row 3 with a ladder top at 7 (rows 3-14); right of it a
  shaft of 12 tiles (walking off kills; the ledge (13-16, 8) can be caught, marker (13, 7)); a wall of two tiles
  at 20 (rows 13-14); exit (25, 14).
Level 2, room 0 (26 x 8, origin 0): start (22, 2); a slope down to the left from (21, 3) to (19, 5); exit (1, 6).
  Room 1 (26 x 9, origin 26): start (2, 7); a staircase of one-tile steps (12-21) up to row 3; exit (24, 4).
  Room 2 (26 x 10, origin 52): start (2, 2); platforms of row 3 with 2-wide pits at 6-7 and 16-17; exit (23, 2).
Level 3, room 0 (36 x 10, origin 0): start (2, 5); platforms of row 6 with 2-wide pits at 6-7, 16-17 and 24-25
  (hang markers on the far edges); camera zone 1 over row 3; exit (33, 5).  Room 1 (20 x 10, origin 36): start
  (2, 8); ladder 8 (rows 5-8) up to the platform of row 5 (hang marker over its right end); a wall of three tiles
  at 12; ladder 16 (rows 2-8) up to the top floor; exit (18, 1).
Each room's exit is where E puts trigger 77 (next room) or, in the last room, 87 (level finished; a 77 there
finishes the level too).
"""
import os
import struct
import sys

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

SOLID, SLOPE_R, SLOPE_L, ZONE2, ZONE1, HANG_L, HANG_R, LADDER, EXIT = 1, 2, 4, 0x10, 0x20, 64, 128, 1024, 2048

# tile types: (flags, rgb, shape); index = type number written in the grid
TYPES = [
    (0, 0, 0),                        # 0 empty
    (SOLID, 0x8a6a4a, 1),             # 1 wall '#'
    (SOLID, 0x5a7a9a, 1),             # 2 platform '='
    (LADDER, 0xc8a040, 4),            # 3 ladder 'H'
    (0, 0x8a6a4a, 2),                 # 4 slope '\' (drawn; not solid)
    (0, 0x8a6a4a, 3),                 # 5 slope '/'
    (SLOPE_R, 0, 0),                  # 6 slide marker '\'
    (SLOPE_L, 0, 0),                  # 7 slide marker '/'
    (HANG_L, 0, 0),                   # 8 hang marker '<'
    (HANG_R, 0, 0),                   # 9 hang marker '>'
    (EXIT, 0x40c040, 5),              # 10 exit 'E'
    (ZONE1, 0, 0),                    # 11 camera zone 1 '^'
    (ZONE2, 0, 0),                    # 12 camera zone 2 'v'
    (0, 0x202848, 1),                 # 13 far background
    (0, 0x303860, 1),                 # 14 middle background
    (0, 0x485078, 1),                 # 15 cloud / light background
]
CHARS = {'.': 0, 'S': 0, '#': 1, '=': 2, 'H': 3, '\\': 4, '/': 5, '<': 8, '>': 9, 'E': 10, '^': 11, 'v': 12}

LEVELS = [
    {'sky': 0x101830, 'rooms': [
        [
            "##############################",
            "#............................#",
            "#............................#",
            "#............................#",
            "#................>.........E.#",
            "#................=======H====#",
            "#.......................H....#",
            "#.......................H....#",
            "#..........##...........H....#",
            "#.S....#..###...........H....#",
            "##############..##############",
            "##############..##############",
        ],
        [
            "##############################",
            "#............................#",
            "#.S..........................#",
            "######\\......................#",
            "#######\\.....................#",
            "########\\....................#",
            "#########\\....<..............#",
            "##########=====..========H===#",
            "###############..#####...H...#",
            "###############..#####...H...#",
            "###############..#####...H...#",
            "###############..#####...H...#",
            "###############..#####...H.E.#",
            "###############..#############",
        ],
    ]},
    {'sky': 0x182010, 'rooms': [
        [
            "##############################",
            "#............................#",
            "#..........................E.#",
            "#....................=====H==#",
            "#.........................H..#",
            "#.........................H..#",
            "#..........######.........H..#",
            "#..........######.........H..#",
            "#..........######.........H..#",
            "#.S...............<..>....H..#",
            "###################..#########",
            "###################..#########",
        ],
        [
            "############################",
            "#..........................#",
            "#.S........................#",
            "#======H...................#",
            "#......H...................#",
            "#......H...................#",
            "#......H...................#",
            "#......H.....>.............#",
            "#......H.....====..........#",
            "#......H...................#",
            "#......H...................#",
            "#......H...................#",
            "#......H...................#",
            "#......H............#......#",
            "#......H............#....E.#",
            "############################",
        ],
    ]},
    {'sky': 0x201018, 'rooms': [
        [
            "##########################",
            "#........................#",
            "#.....................S..#",
            "#..................../####",
            "#.................../#####",
            "#................../######",
            "#E................########",
            "##########################",
        ],
        [
            "##########################",
            "#........................#",
            "#........................#",
            "#...................##...#",
            "#.................####..E#",
            "#...............######====",
            "#.............########...#",
            "#.S.........##########...#",
            "##########################",
        ],
        [
            "##########################",
            "#........................#",
            "#.S....................E.#",
            "#=====..========..========",
            "#....#..#......#..#......#",
            "#....#..#......#..#......#",
            "#....#..#......#..#......#",
            "#....#..#......#..#......#",
            "#....#..#......#..#......#",
            "######..########..########",
        ],
    ]},
    {'sky': 0x000010, 'rooms': [
        [
            "####################################",
            "#..................................#",
            "#..................................#",
            "#^^^^^^^^..........................#",
            "#..................................#",
            "#.S.....>.........>.......>......E.#",
            "#=====..========..======..==========",
            "#....#..#......#..#....#..#........#",
            "#vvvv#..#vvvvvv#..#vvvv#..#vvvvvvvv#",
            "######..########..######..##########",
        ],
        [
            "####################",
            "#.................E#",
            "#...............H===",
            "#...............H..#",
            "#...........<...H..#",
            "#...====H====...H..#",
            "#.......H...#...H..#",
            "#.......H...#...H..#",
            "#.S.....H...#...H..#",
            "####################",
        ],
    ]},
]


def room_origin(level, room):
    """Level cell (column, row) of the room's top-left cell."""
    return sum(len(r[0]) for r in LEVELS[level]['rooms'][:room]), 0


def find(level, room, char):
    """Level cells (column, row) of every `char` in the room's map."""
    ox, oy = room_origin(level, room)
    return [(ox + x, oy + y) for y, row in enumerate(LEVELS[level]['rooms'][room])
            for x, c in enumerate(row) if c == char]


def background(w, h, kind, seed):
    """A decorative layer: 'far' skyline blocks, 'mid' pillars or 'clouds'."""
    cells = [0] * (w * h)
    for x in range(w):
        if kind == 'far':
            top = h - 2 - (x * 7 + seed) % 4 if (x // 3 + seed) % 2 else h - 1
            for y in range(top, h):
                cells[y * w + x] = 13
        elif kind == 'mid':
            if (x + seed) % 6 in (0, 1):
                for y in range(h // 2, h):
                    cells[y * w + x] = 14
        elif (x + seed) % 9 < 3:
            cells[(x % 2 + 1) * w + x] = 15
    return cells


def level_bytes(n):
    level = LEVELS[n]
    rooms = level['rooms']
    width = sum(len(r[0]) for r in rooms)
    height = max(len(r) for r in rooms)
    assert width < 128 and height < 128
    grid = [0] * (width * height)
    out = [struct.pack('>BBi', width, height, level['sky']), struct.pack('>B', len(TYPES))]
    out += [struct.pack('>hiB', f, c, s) for f, c, s in TYPES]
    room_bytes = []
    for r, rows in enumerate(rooms):
        ox, oy = room_origin(n, r)
        w, h = len(rows[0]), len(rows)
        start = None
        for y, row in enumerate(rows):
            assert len(row) == w, (n, r, y)
            for x, c in enumerate(row):
                grid[(oy + y) * width + ox + x] = CHARS[c]
                if c == 'S':
                    start = (ox + x, oy + y)
        for y, row in enumerate(rows):             # slide markers above the slopes
            for x, c in enumerate(row):
                if c in '\\/' and y > 0 and rows[y - 1][x] == '.':
                    grid[(oy + y - 1) * width + ox + x] = 6 if c == '\\' else 7
        assert start and rows[start[1] - oy + 1][start[0] - ox] in '#=', (n, r)
        layers = [(3584, 3584, 0, 0, 0, 0, 'far'), (2048, 2048, 0, 0, 0, 24, 'mid'), None]
        if n == 3:
            layers.insert(0, (2048, 4096, 1, 0, 0, 0, 'clouds'))
        room_bytes.append(struct.pack('>BBBBBBBB', ox, oy, w, h, start[0], start[1], len(layers), len(layers) - 1))
        for i, layer in enumerate(layers):
            if layer is None:
                room_bytes.append(struct.pack('>hhBBhh', 0, 0, 0, 0, 0, 0))
                continue
            sx, sy, mx, my, bx, by, kind = layer
            by -= (oy * 24 + h * 12) * sy // 4096      # lined up with the room when the camera is at its middle
            lw, lh = w + 6, h
            room_bytes.append(struct.pack('>hhBBhhBB', sx, sy, mx, my, bx, by, lw, lh))
            room_bytes.append(bytes(background(lw, lh, kind, n + r + i)))
    out.append(bytes(grid))
    out.append(struct.pack('>B', len(rooms)))
    out += room_bytes
    try:
        sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
        import level_objects
    except ImportError:
        level_objects = None
    if level_objects is None:       # E's layout with no entities and no triggers
        out.append(struct.pack('>BBHH', 0, 0, len(rooms), 0) + b'\0\0' * len(rooms) + struct.pack('>H', 0))
    else:
        out.append(level_objects.entity_bytes(n))
        out.append(level_objects.trigger_bytes(n))
    return b''.join(out)


if __name__ == '__main__':
    for n in range(len(LEVELS)):
        with open(os.path.join(OUT, 'level%d.bin' % n), 'wb') as f:
            f.write(level_bytes(n))
