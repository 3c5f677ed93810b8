#!/usr/bin/env python3
"""Writes the quest and tutorial script pack /10 of GloftWZMR.

Pack: big-endian short count, then per entry an int length and the bytes (GameState.openPack).
Entry 0, the script stream decoded by ScriptRunner.compileScripts: records of one length byte L,
then L little-endian 16-bit words; word 0 the opcode, word 1 unused (0).
  150 script: 2 id, 3 title text, 4 kind (0 quest, 1 tutorial: blocks the HUD's panels),
      5 and 6 the sprite and frame of its icon in the quest list, 7, 8 unused.
  151 objective (at most 3 a script): 2 text, 3 count to reach (0 none), 4 and 5 the sprite and
      frame of its icon, 6 index of its price in entry 1 (0 no skip).
  Start conditions: 236 [level + 1] reached, 235 [id] script finished, 240 [its own id] a tap on
      a visitor showing it (a quest with only this condition waits for a visitor, GameObject kind 102).
  Rewards on completion: 246 [type, amount], type 0 coins, 1 diamonds, 2 food, 3 XP;
      245 [animal, decoration, building, tree, path, land] unlocks that shop entry (its variant in
      the word of its kind, -1 in the others).
  Commands (run at once): 160 [screen kind, text, 1 = with its button] message box (kind 1: layer 7),
      168 [layer, cell, -1, 0] only that button takes input, 175 [text, side] the tutorial hand
      (layer 63), 176 hides it, 172 [bits, 1 set / 0 clear] GameState.tickFlags (2: visitors come in).
  Waits: 203 [0] until no message is open; 202 [0, layer, cell] that button pressed;
      200 [0, animal, decoration, building, tree, path] an object of that kind bought and placed
      (its variant, -2 any, in the word of its kind, -1 in the others; "show me" opens the shop
      on it, so a variant in the shop, make_objects.py).
Entry 1, read by GameState.loadZoo into scriptValues: one row of ints (little-endian short count,
then the ints), the diamond prices the objectives' word 6 index.
Entry 2, read by GameState.loadZoo into fundTimeline (ScriptRunner.advanceTimeline): the fund's goals,
rows of ints {coins to give after the previous goal, type (0 shop entry, 1 resource), a, b}; here
the goals give XP (resource 3), the second the decoration priced in diamonds (shop entry 38/1).
The texts are in /4 (make_data.py, 1130-1139, 1350-1351).
Usage: make_scripts.py <resources dir>
"""
import os, struct, sys
from packs import pack, table

PRICES = [0, 5]
FUND = [[100, 1, 3, 50], [200, 0, 38, 1], [500, 1, 3, 200]]


def record(*words):
    return bytes([len(words)]) + struct.pack('<%dh' % len(words), *words)


def script(ident, title, kind, conditions, rewards, objectives):
    out = record(150, 0, ident, title, kind, 0, 0, 0, 0)
    for c in conditions:
        out += record(*c)
    for r in rewards:
        out += record(*r)
    for (text, count, price), commands in objectives:
        out += record(151, 0, text, count, 0, 0, price)
        for c in commands:
            out += record(*c)
    return out


def scripts():
    # The tutorial pays 100 coins and unlocks the first animal and the first tree of the shop
    # (make_objects.py).
    tutorial = script(1, 1130, 1, [(236, 0, 1)], [(246, 0, 0, 100), (245, 0, 0, -1, -1, -1, -1, -1),
                                                  (245, 0, -1, -1, -1, 0, -1, -1)], [
        ((1133, 0, 0), [(160, 0, 1, 1131, 1), (203, 0, 0), (175, 0, 1132, 0), (168, 0, 2, 4, -1, 0),
                        (202, 0, 0, 2, 4), (176, 0), (172, 0, 2, 1)])])
    # The first animal's quest unlocks the games house (building 5).
    first_animal = script(2, 1134, 0, [(235, 0, 1)], [(246, 0, 1, 5), (246, 0, 3, 20), (245, 0, -1, -1, 5, -1, -1, -1)], [
        ((1135, 0, 1), [(200, 0, 0, 0, -1, -1, -1, -1)])])
    # A visitor's quest: a tap on the visitor showing it starts it; 50 coins and 10 XP. It asks for a
    # tree (the tutorial unlocks it), as the first animal, a pair at most, is owned by then.
    visitor = script(3, 1350, 0, [(240, 0, 3)], [(246, 0, 0, 50), (246, 0, 3, 10)],
                     [((1351, 0, 1), [(200, 0, 0, -1, -1, -1, 0, -1)])])
    return tutorial + first_animal + visitor


def main(res):
    prices = table([PRICES])
    pack(os.path.join(res, '10'), [scripts(), prices, table(FUND)])


if __name__ == '__main__':
    main(sys.argv[1])
