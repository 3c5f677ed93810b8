#!/usr/bin/env python3
"""Writes the zoo level tables /5 of GloftWZMR.

Pack: big-endian short count, then per entry an int length and the bytes (GameState.openPack).
Pack /5, read by GameState.loadZoo:
  entries 0-3 are rows of ints (GameState.loadObjectArray: per row a little-endian short count and
  that many little-endian ints): 0 mapData (per map: [0] level, [1] side in tiles, [2], [3] left
  corner x and top y, [4]..[13] derived by GameLoader.setCurrentMap), 1 mapWidths (per map, per level:
  the usable side), 2 levelData (per level: [0] level, [1] side), 3 levelInfo (per level: [0] entry
  id, [1] width in tiles);
  entry 4, rows of ints: levelOffsets (per level), tileCounts (per level), levelSizes (XP of each
  player level), statValues (11: [0], [1] the entrance's coins, [9], [10] the diamond prices of the
  nursery's second and third slot),
  packSizes (the diamonds and the coins of a pack bought through the billing, GameState.update);
  entries 5-10 are little-endian shorts (GameState.loadResource): the level-up rewards firstRewardKind,
  -Value, -Amount, secondRewardKind, -Value, -Amount, one value per player level (kind -1 = none, 0 shop entry, 1 resource
  type and amount); passing a level gives 100 coins times the level, and a second reward unlocks a
  shop entry (UNLOCKS);
  entries 11-13 (3 per level) the level's map picture, a tile layer (Camera.drawTile) of frames
  of the level's map sprite (32 x 32): 11 bytes columns, rows; 12 the frame of each tile, row by
  row; 13 the draw flags of each tile.
  entry 20, rows of ints: the zoo's objects, a level record each (GameState.loadObjects, through
  GameObject.createFromShorts): [0] kind, [1] 0, [2] x, [3] y (world pixels), [4] variant, [5] flags;
  here the entrance (kind 42), whose sprite (30) marks at (16, 0) the tile visitors come in at;
  entry 21, rows of ints: the zoo's paths, {x, y} a tile, that visitors (kind 102) walk.
One map (the player's zoo): a 24 x 24 diamond of 32 x 16 tiles with its left corner at x 32 and its
top at y 90, of which the last LAND[level] columns and first LAND[level] rows are usable
(GameLoader.isInsideMap), on a 26 x 30 picture per land level.
Pack /10 (the scripts) is written by make_scripts.py.
Pack /8, the mini-games (GameState.loadMiniGame), three table entries a game, 0-2 the right animal
(state 5), 3-5 the pairs (state 6): its tuning GameState.spawnRates ([0] its time, [1] a time bonus,
[2] the points of a bonus, [3] [4] the time between two chests and its spread, [5]..[8] how long a
chest waits closed and stays open, with their spreads, [9] [10] the chances (%) of a points and a
time bonus, [11] of the target among the animals, [13]..[15] the scores of ranks 1 to 3, [16]..[19]
the coins of ranks 1 to 4; times in ms); the animals it shows, GameState.spawnChoices (frames of
sprite 43); its board, rows laid out as level records: [0] kind (103 a hole, 104 a card), [2] x,
[3] y, and a card's face [4] (0 an animal, 1 a bonus) and [5] (the animal).
Usage: make_level.py <resources dir>
"""
import os, struct, sys
from packs import pack, table as rows

SIDE = 24                     # the whole land, in tiles
LAND = [16, 20, 24]           # per land level (J21, bought in the shop's row 4): the usable side
X0, Y0 = 32, 90               # the land's left corner x and top y: the camera bounds start at 0, 0
LEVELS = 52                   # player levels: XP of each in levelSizes; the last two are never reached
# second rewards (secondRewardKind to -Amount), by the level reached: the shop entry (kind, variant) it unlocks
UNLOCKS = {2: (200, 0), 4: (200, 1), 5: (40, 1), 6: (40, 3), 7: (38, 0), 8: (40, 2), 9: (39, 1),
           10: (40, 0), 11: (101, 0), 12: (41, 1), 13: (38, 2), 14: (41, 2), 15: (41, 3),
           16: (41, 4)}
COLS, ROWS = 26, 30           # the picture covers the camera bounds (GameLoader.updateCameraBounds)
# statValues: [0] the time (ms) between two collections of the entrance's coins and [1] their amount
# (GameState.entranceWaitTime, entranceCoins), [9], [10] the diamonds of the nursery's second and third slot
STATS = [60000, 30] + [0] * 7 + [5, 10]
PACKS = [10, 1000]              # packSizes: the diamonds and the coins of a bought pack


# The mini-games (pack /8): the right animal's 10 holes in two rows, the pairs' 12 cards (4 animal
# pairs, 2 bonus pairs) in three.
ANIMALS = list(range(1, 11))
HOLES = [[103, 0, 80 + 80 * (i % 5), 160 + 96 * (i // 5), 0, 0] for i in range(10)]
FACES = [(0, 1), (0, 2), (0, 3), (0, 4), (1, 0), (1, 0)]
CARDS = [[104, 0, 96 + 96 * (i % 4), 88 + 76 * (i // 4), FACES[i // 2][0], FACES[i // 2][1]] for i in range(12)]
MINI_GAMES = [[[30000, 5000, 10, 500, 200, 300, 100, 1500, 300, 10, 10, 40, 0, 40, 20, 10, 100, 50, 20, 5]], [ANIMALS], HOLES,
              [[60000, 0, 10] + [0] * 10 + [20, 10, 1, 100, 50, 20, 5]], [ANIMALS], CARDS]
# The entrance on the land's top-left edge (row 0, which no expansion moves), at the corner of tile
# (16, 0); a path from its tile to the land's middle.
ENTRANCE = [42, 0, X0 + 16 * 16, Y0 + SIDE // 2 * 16 - 16 * 8, 0, 0]
PATHS = [[16, j] for j in range(8)]


def shorts(values):
    return struct.pack('<%dh' % len(values), *values)


def picture(usable):
    """A land level's picture: each 32 x 32 tile by the land tile under its centre (GameState.
    pixelToTile), frames 64 and 65 (green chequer) on the usable land, 67 on land still to buy,
    68 off the land (the colours of make_sprites.py)."""
    out = []
    for r in range(ROWS):
        for c in range(COLS):
            a, b = (c * 32 + 16 - X0) * 16, (r * 32 + 16 - Y0 - SIDE // 2 * 16) * 32
            i, j = (a - b) // 512, (a + b) // 512
            if SIDE - usable <= i < SIDE and 0 <= j < usable:
                out.append(64 + (r + c) % 2)
            else:
                out.append(67 if 0 <= i < SIDE and 0 <= j < SIDE else 68)
    return bytes(out)


def main(res):
    none = [-1] * LEVELS
    zero = [0] * LEVELS
    pack(os.path.join(res, '5'), [
        rows([[0, SIDE, X0, Y0] + [0] * 10]),
        rows([LAND]),
        rows([[0, SIDE]]),
        rows([[0, SIDE]]),
        rows([[0] * len(LAND), [0] * len(LAND), [100, 250, 500, 1000] + [2000] * (LEVELS - 4), STATS, PACKS]),
        shorts([1] * LEVELS), shorts(zero), shorts([100 * (i + 1) for i in range(LEVELS)]),
        shorts([0 if i + 2 in UNLOCKS else -1 for i in range(LEVELS)]),
        shorts([UNLOCKS.get(i + 2, (0, 0))[0] for i in range(LEVELS)]),
        shorts([UNLOCKS.get(i + 2, (0, 0))[1] for i in range(LEVELS)]),
        ] + [e for usable in LAND for e in (bytes([COLS, ROWS]), picture(usable), bytes(COLS * ROWS))]
        + [rows([ENTRANCE]), rows(PATHS)])
    pack(os.path.join(res, '8'), [rows(t) for t in MINI_GAMES])


if __name__ == '__main__':
    main(sys.argv[1])
