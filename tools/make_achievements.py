#!/usr/bin/env python3
"""Writes pack /7 of GloftWZMR: the achievement and collection tables.

Pack: big-endian short count, then per entry an int length and the bytes (GameState.openPack).
A table entry is read by GameState.loadObjectArray: rows of a little-endian short count, then
that many little-endian ints.
Entries: 0-19 empty; 20 the achievements (GameFrame.loadAchievementData), one row per achievement 0..8:
{diamonds, coins, food} given when it is earned (GameFrame.unlockAchievement; rows whose [0] is
-1 are dropped); 21-23 the collection sets 0 (animals), 1 (trees), 2 (items): per collection
{id, diamonds, coins, XP, food} given when it is complete (GameFrame.grantCollectionReward); 24-26 their
{collection, object variant} pairs, grouped per collection by GameFrame.initTables (collection c
holds variants 3c to 3c + 2: the first trees' and items' ones are in the shop, make_objects.py,
so those collections are completed by buying them); 27 levelCounts
(GameFrame.evaluateCondition reads [0][0]).
Usage: make_achievements.py <resources dir>
"""
import os, struct, sys
from packs import pack, table

ACHIEVEMENTS = [[1, 500, 50]] * 9
COLLECTIONS = 4        # collections per set
PER_COLLECTION = 3     # objects per collection (GameFrame.drawCell shows 3)


def main(res):
    sets = [[[c, 1, 500, 50, 50] for c in range(COLLECTIONS)] for _ in range(3)]
    pairs = [[[c, c * PER_COLLECTION + k] for c in range(COLLECTIONS) for k in range(PER_COLLECTION)]
             for _ in range(3)]
    entries = [b''] * 20 + [table(ACHIEVEMENTS)] + [table(t) for t in sets + pairs] + [table([[0]])]
    pack(os.path.join(res, '7'), entries)


if __name__ == '__main__':
    main(sys.argv[1])
