#!/usr/bin/env python3
"""Entities and triggers of the four levels, and the entity sprite sets.

tools/mklevels.py appends entity_bytes(level) then trigger_bytes(level) to each level<N>.bin after its own
sections; GameEngine.readEntities / readTriggers read them.  `python3 tools/level_objects.py` writes the sprite
sets /objects and /creatures (.uspac + .png) into src/main/resources with tools/mksprite.py.

Units: a tile is 40960 world units = 24 px.  Entity x, y = top-left of its box.  All numbers big-endian except
the trigger words.

Entity section:
  byte S; S x UTF sprite set name (loaded as NAME.uspac + NAME.png)
  byte R; R x byte: sprite set of role r (getSpriteSet()[r]; 0 objects, 1 creatures)
  short rooms; short total entities (actors and spawn slots of every room)
  per room: byte actors, byte spawn slots, then actors x
      byte kind, byte flags, byte state, int x, int y, short owner (-1), byte patrol range (tiles either side)
  (spawn slots follow the room's actors: roomSlotStart = roomEntityStart + actors; they start empty)
Entity flags: 1 faces left, 2 present, 4 activated, 8 solid, 0x10 can be hit, 0x40 hurt by explosions.

Trigger section:
  short count; count x 17-byte records:
      +0 type, +1 tile x, +2 tile y (the tile of the player's centre), +3 room, +4 0,
      +5 word id (findTriggerIndex), +7 word enabled (1/0; its low byte is readTriggerByte(off, 7)),
      +9 +11 +13 +15 signed words (gaps.md 4.6); words little-endian.
"""
import os
import struct
import sys

TILE = 40960
HERE = os.path.dirname(os.path.abspath(__file__))

# kind -> (width px, height px, flags, start state, creature group or None)
KINDS = {
    3: (4, 4, 0x02, 4, None),          # lift platform on its rope (triggers 13/15/18)
    118: (4, 4, 0x02, 0, None),        # cage lift, needs switching on (state 10)
    120: (4, 4, 0x02, 0, None),        # cart, rides sideways, needs switching on
    18: (20, 12, 0x52, 0, 1),          # rat: patrols, bites
    19: (16, 16, 0x52, 0, 2),          # crawler: patrols, bites
    20: (24, 20, 0x5A, 0, 3),          # armoured beetle (type 28): solid, no kicks
    60: (15, 26, 0x52, 0, 4),          # guard: chases, strikes
    61: (18, 26, 0x5A, 0, 5),          # shield guard (type 29): solid, no kicks
    90: (20, 20, 0x5A, 0, 6),          # turret (type 9): solid, shoots
    91: (15, 26, 0x52, 0, 7),          # gunner (type 9): walks and shoots; kicks glance off
    33: (12, 12, 0x12, 0, None),       # target switch: a hit turns it on
    35: (16, 20, 0x5A, 0, None),       # barrel: explodes
    116: (16, 24, 0x5A, 0, None),      # crystal: breaks in an explosion or under a shot
    52: (15, 26, 0x12, 0, None),       # prisoner: freed by a switch, walks off (mover)
    56: (24, 26, 0x02, 0, None),       # door the spawner opens
}


def units(px):
    return px * TILE // 24


class Level:
    """Entities per room and triggers of a level, placed by room-local cell (col, row) of tools/mklevels.py's
    maps: the cell a thing stands in (its feet are on the top of the cell below), as the maps' 'S' and 'E'."""

    def __init__(self, level, slots=None):
        import mklevels
        self.origins = [mklevels.room_origin(level, r) for r in range(len(mklevels.LEVELS[level]['rooms']))]
        self.rooms = [[] for _ in self.origins]
        self.slots = slots or [0] * len(self.origins)
        self.triggers = []

    def col(self, room, col):
        return self.origins[room][0] + col

    def entity(self, name, room, kind, col, row, left=False, rng=0, state=None, dx=0):
        w, h, flags, start, _ = KINDS[kind]
        ox, oy = self.origins[room]
        x = (ox + col) * TILE + (TILE - units(w)) // 2 + units(dx)
        feet = (oy + row + 1) * TILE
        y = feet if kind in (3, 118, 120) else feet - units(h)
        self.rooms[room].append([name, kind, flags | (1 if left else 0), start if state is None else state,
                                 x, y, None, rng])

    def trigger(self, name, room, type_, col, row, w9=0, w11=0, w13=0, w15=0, enabled=1):
        ox, oy = self.origins[room]
        self.triggers.append([name, type_, ox + col, oy + row, room, enabled, w9, w11, w13, w15])

    def index(self, name):
        """Entity index in the level (rooms in order, each room's actors then its spawn slots)."""
        i = 0
        for r, ents in enumerate(self.rooms):
            for e in ents:
                if e[0] == name:
                    return i
                i += 1
            i += self.slots[r]
        raise KeyError(name)

    def ref(self, v):
        if isinstance(v, str):
            for t, trig in enumerate(self.triggers):
                if trig[0] == v:
                    return t
            return self.index(v)
        return v

    def entity_bytes(self):
        out = bytearray()
        out += bytes([2]) + struct.pack('>H', 8) + b'/objects' + struct.pack('>H', 10) + b'/creatures'
        out += bytes([2, 0, 1])
        total = sum(len(r) for r in self.rooms) + sum(self.slots)
        out += struct.pack('>HH', len(self.rooms), total)
        for r, ents in enumerate(self.rooms):
            out += bytes([len(ents), self.slots[r]])
            for name, kind, flags, state, x, y, owner, rng in ents:
                o = -1 if owner is None else self.index(owner)
                out += struct.pack('>BBBiihB', kind, flags, state, x, y, o, rng)
        return bytes(out)

    def trigger_bytes(self):
        out = bytearray(struct.pack('>H', len(self.triggers)))
        for t, (name, type_, col, row, room, enabled, *words) in enumerate(self.triggers):
            out += struct.pack('<BBBBBhh', type_, col, row, room, 0, t, enabled)
            out += struct.pack('<hhhh', *[self.ref(w) for w in words])
        return bytes(out)


def build(level):
    return LEVELS[level]()


def entity_bytes(level):
    return build(level).entity_bytes()


def trigger_bytes(level):
    return build(level).trigger_bytes()


# ---------------------------------------------------------------- the levels (rooms and tiles: tools/mklevels.py)
# Hint keys: 2 up, 4 left, 5 fire, 6 right, 8 down.  Hint text (88's +13): gameText id 150.

def level0():
    """Tutorial. Room 0: the walk-on scene (88), a timed hint (11) and one held on its tile before the pit,
    a rat (18), the lift (3) up to the exit and back (13); room 1: a crawler (19), the ladder hint, the end (87)."""
    L = Level(0)
    L.trigger('scene', 0, 88, 4, 9, 0, 5, 150)
    L.trigger('hintRun', 0, 11, 8, 9, 6, 3)
    L.trigger('hintJump', 0, 11, 13, 9, 2, -1)
    L.entity('rat', 0, 18, 19, 9, rng=1)
    L.entity('lift', 0, 3, 22, 9)
    L.trigger('liftUp', 0, 13, 22, 9, 'lift', 5)
    L.trigger('liftDown', 0, 13, 22, 4, 'lift', -5)
    L.trigger('exit', 0, 77, 27, 4, 0)
    L.entity('crawler', 1, 19, 20, 6, rng=3)
    L.trigger('hintLadder', 1, 11, 25, 6, 8, 3)
    L.trigger('end', 1, 87, 27, 12)
    return L


def level1():
    """Room 0: a guard (60), the detonator (14) that sets off the barrel (35) and breaks the crystal (116)
    blocking the way, the exit; room 1: a shield guard (61) and a gunner (91), the switch (21) that opens
    the end (87, off until then)."""
    L = Level(1)
    L.entity('guard', 0, 60, 7, 9, rng=3)
    L.trigger('detonator', 0, 14, 9, 9, 'barrel')
    L.entity('barrel', 0, 35, 16, 9, dx=8)
    L.entity('crystal', 0, 116, 17, 9)
    L.trigger('exit', 0, 77, 27, 2, 0)
    L.entity('shield', 1, 61, 13, 14, rng=3)
    L.trigger('open', 1, 21, 17, 14, 'end')
    L.entity('gunner', 1, 91, 23, 14, left=True, rng=1)
    L.trigger('end', 1, 87, 25, 14, enabled=0)
    return L


def level2():
    """Room 0: the turret scene (90), the door (56) the spawner (25) sends three guards through (two at a time),
    the turret (90); room 1: the wait (17) until the armoured beetle (20) wakes, the slow-time music on and off
    (86); room 2: the lever (12) that frees the prisoner (52) and switches the cart
    (120) on, the prisoner running off (24), the cart ride over the pit (15), the level's end (77)."""
    L = Level(2, slots=[2, 0, 0])
    L.trigger('scene', 0, 90, 15, 6, 'turret', 0, 5)
    L.entity('door', 0, 56, 6, 6)
    L.trigger('spawner', 0, 25, 10, 6, 'door', 60, 3, 3)
    L.entity('turret', 0, 90, 2, 6)
    L.trigger('exit0', 0, 77, 1, 6, 0)
    L.trigger('wait', 1, 17, 3, 7, 'beetle')
    L.entity('beetle', 1, 20, 10, 7, rng=1)
    L.trigger('musicOn', 1, 86, 12, 6, 1)
    L.trigger('musicOff', 1, 86, 22, 4, 0)
    L.trigger('exit1', 1, 77, 24, 4, 0)
    L.entity('prisoner', 2, 52, 9, 2)
    L.entity('cart', 2, 120, 15, 2)
    L.trigger('lever', 2, 12, 10, 2, 'prisoner', 'cart')
    L.trigger('run', 2, 24, 12, 2, 'prisoner', L.col(2, 14), 2)
    L.trigger('ride', 2, 15, 15, 2, 'cart', 4)
    L.trigger('end', 2, 77, 23, 2, 0)
    return L


def level3():
    """Room 0: slow-time music (86), reversed controls on and off (23), the lever (12) lighting two targets (33),
    a hazard (77 with -1), rat, guard and gunner, the exit that opens only when the rat and the guard are dead
    and both targets lit (91); room 1: a crawler, the switch (14) for the cage (118), its fast ride up (18),
    the end (87)."""
    L = Level(3)
    L.trigger('musicOn', 0, 86, 3, 5, 1)
    L.trigger('reverse', 0, 23, 8, 5)
    L.trigger('unreverse', 0, 23, 11, 5)
    L.trigger('lever', 0, 12, 9, 5, 'targetA', 'targetB')
    L.entity('targetA', 0, 33, 10, 5)
    L.entity('targetB', 0, 33, 12, 5)
    L.entity('rat', 0, 18, 20, 5, rng=2)
    L.trigger('hazard', 0, 77, 22, 5, -1)
    L.entity('guard', 0, 60, 29, 5, left=True, rng=2)
    L.entity('gunner', 0, 91, 33, 5, left=True, rng=1)
    L.trigger('musicOff', 0, 86, 27, 5, 0)
    L.trigger('exit', 0, 91, 34, 5, 'rat', 'guard', 'targetA', 'targetB')
    L.entity('cage', 1, 118, 17, 8)
    L.trigger('cageOn', 1, 14, 13, 8, 'cage')
    L.trigger('cageUp', 1, 18, 17, 8, 'cage', 7)
    L.entity('crawler', 1, 19, 6, 8, rng=2)
    L.trigger('end', 1, 87, 18, 1)
    return L


LEVELS = {0: level0, 1: level1, 2: level2, 3: level3}


# ---------------------------------------------------------------- sprite sets
OBJECTS = """# Objects (sprite set role 0): animation = GameEngine.stateAnim; drawn at the bottom middle of the box,
# except the shot (16), drawn centred on its point.
origin feet
color 909090
anim 1 40 4 500   0 lift
color C0C0C0
anim 2 40 4 150   1 lift riding
color 704020
anim 1 40 4 500   2 cage, off
color FFD000
anim 2 40 4 150   3 cage, on
color 604030
anim 1 40 4 500   4 cart, off
color FFA000
anim 2 40 4 150   5 cart, on
color E02020
anim 1 12 12 500  6 target switch, off
color 20E020
anim 1 12 12 500  7 target switch, on
color 8B4513
anim 1 16 20 500  8 barrel
color FF8000
anim 5 40 40 100  9 explosion
color 60E0FF
anim 1 16 24 500  10 crystal
color C0F0FF
style hlines
anim 3 16 24 100  11 crystal breaking
style solid
color E0C090
anim 1 15 26 500  12 prisoner
color F0E0B0
anim 2 15 26 150  13 prisoner freed
color 8080A0
anim 1 24 26 500  14 door
style box
anim 2 24 26 200  15 door open
style solid
origin center
color FFFF40
anim 1 4 4 100    16 shot
"""

GROUPS = [  # creature groups: colour, width, height (group 0: the spawned creature, sized like a guard)
    ('FF8040', 15, 26), ('806040', 20, 12), ('A040C0', 16, 16), ('206020', 24, 20),
    ('D02020', 15, 26), ('801010', 18, 26), ('707070', 20, 20), ('2040D0', 15, 26)]


def creatures_spec():
    lines = ['# Creatures (sprite set role 1): 6 animations a group: idle, walk, attack, hurt, die, shoot;',
             '# group 0 spawned, 1 rat 18, 2 crawler 19, 3 beetle 20, 4 guard 60, 5 shield guard 61, 6 turret 90,',
             '# 7 gunner 91. Drawn at the bottom middle of the box.', 'origin feet']
    for c, w, h in GROUPS:
        lines += ['style solid', 'color ' + c, 'anim 1 %d %d 500' % (w, h), 'anim 2 %d %d 150' % (w, h),
                  'color FFFFFF', 'anim 3 %d %d 200' % (w, h), 'style box', 'anim 1 %d %d 300' % (w, h),
                  'color 404040', 'style hlines', 'anim 3 %d %d 233' % (w, h), 'style solid', 'color FFFF80',
                  'anim 2 %d %d 200' % (w, h)]
    return '\n'.join(lines) + '\n'


if __name__ == '__main__':
    sys.path.insert(0, HERE)
    import mksprite
    mksprite.make('objects', OBJECTS)
    mksprite.make('creatures', creatures_spec())
