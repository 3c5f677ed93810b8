#!/usr/bin/env python3
"""Writes pack /6 of GloftWZMR: the objects' kind tables and the shop.

Pack: big-endian short count, then per entry an int length and the bytes (GameState.openPack).
Every entry is read by GameState.loadObjectArray (in GameState.loadZoo): rows of a little-endian
short count, then that many little-endian ints. One row per variant (object id) or per shop entry.
  0 GameObject.costTable, kind 38 (decorations): [1] frame pair, [3] price, [4] cost type
    (0 coins, else diamonds), [7] [8] width and height in tiles, [9] child value on placing,
    [10] bonus to its neighbours.
  1 GameObject.unitTable, kind 39 (animals): [1] [2] frame choice, [3] price, [4] cost type,
    [7] cap, [9] first countdown, [10] nursery price, [12]..[19] food a feed takes by count, [20] time,
    [21] [22] width and height in tiles, [23] child value on placing, [26] coins per animal, [29]..[31]
    bonuses, [34] second countdown, [35] partner price (diamonds), [36]..[38] start stats,
    [39] sound choice, [41] finish-now price (diamonds).
  2 GameObject.attackTable, kind 40 (enclosures, buildings): [1] frame set, [2] [3] width and
    height, [4] price, [5] cost type, [7] a service building's action list (GameObject.toggleBuildingPopup:
    0 nursery, 1 collections book, 2 item 25, 3 fund), [8] time (ms; 0 for a service building,
    GameObject.setupBuilding and openPopup), [9] [11], [10] child value, [12] value.
  3 GameObject.distanceTable, kind 41 (trees): [1] [2] width and height, [4] frame, [5] price,
    [6] cost type, [9] growth limit, [10] growth steps (its last, 2, ripe), [11] time, [13] child value, [15], [16] food.
  4 GameObject.soundTable, kind 101 (paths): [0] [1], [2] price, [3] cost type.
  5-9 GameState.cellEntries, the five shop tabs (animals, trees, buildings, decorations, other):
    per entry {type (object kind, 200 land, 201 bonus), id (variant), icon subtype, frame}.
  10 GameState.levelPrices, 11 GameState.bonusPrices: per id {id, price, cost type}.
Usage: make_objects.py <resources dir>
"""
import os, struct, sys
from packs import pack, table


def row(width, **cols):
    """A row of width ints, 0 but for keyword c<N>=v."""
    out = [0] * width
    for k, v in cols.items():
        out[int(k[1:])] = v
    return out


# variant 1 is priced in diamonds (cost type 1)
DECORATIONS = [row(11, c3=50, c7=1, c8=1), row(11, c3=3, c4=1, c7=1, c8=1), row(11, c3=80, c7=1, c8=1)]
# times in ms (GameState.frameDelta); [12]..[15] the food a feed takes, [26] the coins, per animal
ANIMALS = [row(42, c1=1, c2=1, c3=100, c7=2, c9=60000, c10=5, c12=10, c13=10, c14=10, c15=10, c20=60000, c21=2,
               c22=2, c23=10, c26=20, c34=60000, c35=5, c41=5),
           row(42, c1=1, c2=1, c3=300, c7=2, c9=60000, c10=5, c12=10, c13=10, c14=10, c15=10, c20=60000, c21=2,
               c22=2, c23=10, c26=20, c34=60000, c35=5, c41=5)]
# service buildings: variant 1 the nursery (GameObject.isNurseryVariant), 2 the collections book's, 3 the fund's,
# 5 the games house (item 25, the mini-games); 4 is not sold, as its name (MenuController.translateCode)
# would be the book house's
BUILDINGS = [row(13, c2=2, c3=2, c4=200, c8=60000, c9=1, c11=1, c12=1),
             row(13, c2=2, c3=2, c4=200), row(13, c1=1, c2=2, c3=2, c4=300, c7=1), row(13, c1=2, c2=2, c3=2, c4=400, c7=3),
             row(13), row(13, c2=2, c3=2, c4=200, c7=2)]
# five trees, as achievement 0 asks for five kinds harvested (GameFrame.recordProgress)
TREES = [row(17, c1=1, c2=1, c5=30, c9=3, c10=2, c11=60000, c16=5), row(17, c1=1, c2=1, c5=60, c9=3, c10=2, c11=60000, c16=8),
         row(17, c1=1, c2=1, c5=90, c9=3, c10=2, c11=60000, c16=10), row(17, c1=1, c2=1, c5=120, c9=3, c10=2, c11=60000, c16=12),
         row(17, c1=1, c2=1, c5=150, c9=3, c10=2, c11=60000, c16=15)]
PATHS = [row(4, c2=5)]
# row 3 ends with the games house: row 2's fifth name would be its third's (MapController.getCellLabel)
# row 4: the two land expansions (texts 373, 374) before the path (text 377, MapController.getCellLabel)
# row 2: the buildings' frame 0, as frame 1 is the building on the map (make_sprites.py)
SHOP = [[[39, 0, 0, 0], [39, 1, 1, 0]], [[41, 0, 0, 0], [41, 1, 0, 1], [41, 2, 0, 2], [41, 3, 0, 3], [41, 4, 0, 4]],
        [[40, 0, 0, 0], [40, 1, 1, 0], [40, 2, 1, 0], [40, 3, 2, 0]], [[38, 0, 0, 0], [38, 1, 0, 1], [38, 2, 0, 2], [40, 5, 0, 3]],
        [[200, 0, 0, 0], [200, 1, 0, 0], [101, 0, 0, 0]]]
LEVEL_PRICES = [[0, 1000, 0], [1, 3000, 0]]
BONUS_PRICES = [[0, 10, 1]]


def main(res):
    entries = [table(t) for t in [DECORATIONS, ANIMALS, BUILDINGS, TREES, PATHS] + SHOP + [LEVEL_PRICES, BONUS_PRICES]]
    pack(os.path.join(res, '6'), entries)


if __name__ == '__main__':
    main(sys.argv[1])
