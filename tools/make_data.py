#!/usr/bin/env python3
"""Writes the UI layer pack /9 and the string table /4 of GloftWZMR.

Pack /9 (read by GameState.openPack / loadBytes, decoded by MapLayerUtils.loadLayer):
big-endian short count (72), then per layer an int length and the bytes. A layer is a run of
cells; a cell is little-endian shorts, word 4 = the count of words after word 4. Every cell here
has 22 words (0..21), the highest word the code writes (GameObject.setSlotText). An empty layer has no cells.
Words: 0 type (1 animation, 2 text, 5 marker, 6 button, 8 list template), 1 id, 2 x, 3 y, 4 = 17;
type 1: 5 sprite, 6 frame, 7 animation, 10 shown, 12 time; type 6: 5 sprite, 6 frame, 7 -1,
8 pressed frame, 10 active, 11 label text id (-1 none), 12 disabled frame, 13 hidden frame;
type 2: 5 width, 6 height, 12 = 2 centred in that box, 17 text id (-1 none), 18 shown;
type 8 (list view): 2 x, 3 y, 5 and 6 offsets, 7 width, 8 height, 9 row gap, 10/11 lock x/y;
menu header (type 5, row 5 of layer 22): 2 x, 3 y, 5 width, 6 height, 7 = 1 along y, 8 step,
9 and 10 the ids of the prev and next arrows.
String table /4 (read by GameState.loadTexts): UTF-8 lines "id=text".
Usage: make_data.py <resources dir>
"""
import os, struct, sys
from packs import pack

WORDS = 22
DEFAULTS = {1: {7: 0, 10: 1}, 2: {5: 160, 6: 16, 17: -1, 18: 1}, 5: {},
            6: {7: -1, 8: 1, 10: 1, 11: -1, 12: -1, 13: -1}, 8: {}}


def cell(kind, ident, x, y, **words):
    """One cell of WORDS words; keyword w<N>=v sets word N."""
    out = [0] * WORDS
    out[0:5] = [kind, ident, x, y, WORDS - 5]
    for n, v in DEFAULTS[kind].items():
        out[n] = v
    for k, v in words.items():
        out[int(k[1:])] = v
    return out


def grid(types):
    """Cells typed by the string types (one digit per cell), laid out on a grid of the screen."""
    return [cell(int(t), i, 8 + i % 8 * 58, 8 + i // 8 * 44) for i, t in enumerate(types)]


# Cells the code indexes by number, typed by their use: 6 buttons (pressed params), 2 labels,
# 1 animations and icons, 5 positions and unused slots. Layers not listed are empty.
TYPES = {2: '5555666615555155266555552222', 3: '55666', 4: '5566666',
         5: '55555555266666555555555156555556666555522226', 6: '66', 7: '5226', 9: '5551112112222',
         11: '565555551522225252', 13: '5266', 14: '5566552', 15: '5555552522',
         16: '5552555252', 17: '5555552', 18: '52', 19: '11125655556655556655556', 20: '51266',
         24: '5555555555551', 26: '555528', 27: '52222', 29: '1555555251122',
         34: '5522', 40: '5555551', 46: '55555255555555555555556', 48: '5566666666',
         49: '1551111155555222', 54: '5555552', 59: '555552225552', 60: '555556666652', 61: '55552',
         62: '6', 63: '1122', 64: '525126', 65: '55515526222', 66: '5512556522', 67: '55226555512',
         68: '522666'}


def menu():
    """Layer 22, the list menu of MenuController: row 3 the prompt, row 5 the header, rows 6 and 7
    the arrows (header words 9 and 10 their ids), rows 8-10 the three item slots, row 13
    the save-slot cursor, rows 14-16 the slot labels. The header box is x 160, y 64, 128 x 192;
    word 7 = 1 lays the slots out along y, 48 apart (with x in word 2 and y in word 3, as the
    drawing code reads them)."""
    rows = [cell(5, i, 0, 0) for i in range(17)]
    rows[3] = cell(2, 3, 0, 24, w5=480, w12=2)
    rows[5] = cell(5, 5, 160, 64, w5=128, w6=192, w7=1, w8=48, w9=6, w10=7)
    rows[6] = cell(6, 6, 224, 64, w6=0, w8=1)
    rows[7] = cell(6, 7, 224, 256, w6=2, w8=3)
    for i in range(3):
        rows[8 + i] = cell(6, 8 + i, 224, 112 + 48 * i, w6=12, w8=13)
        rows[14 + i] = cell(2, 14 + i, 264, 112 + 48 * i, w18=0)
    rows[13] = cell(1, 13, 184, 112, w10=0)
    return rows


def shop_template():
    """Layer 10, the shop list template (TalentTreeUtil.layoutShopList): row 0 the list view
    (x 0, y 64, 480 x 192, 8 between rows, x locked), then three columns 160 apart of nine cells:
    the entry's button (frame 66 of the sprites, 128 x 96: a tap below its 55th pixel buys), the
    icon, two labels, the price frame, a spare cell, the currency frame (frames set by the code:
    word 7 -1), the price, the count."""
    out = [cell(8, 0, 0, 64, w7=480, w8=192, w9=8, w10=1)]
    for x in (8, 168, 328):
        n = len(out)
        out += [cell(6, n, x, 64, w6=66, w8=66), cell(1, n + 1, x + 4, 68, w7=-1), cell(2, n + 2, x + 40, 68, w5=84),
                cell(2, n + 3, x + 40, 84, w5=84), cell(1, n + 4, x + 4, 124, w7=-1), cell(5, n + 5, 0, 0),
                cell(1, n + 6, x + 4, 124, w7=-1), cell(2, n + 7, x + 40, 128, w5=84), cell(2, n + 8, x + 96, 140, w5=28)]
    return out


def achievements():
    """Layer 30, the achievements screen (GameFrame.updateAchievementPanel, drawAchievements): row 0 the title,
    row 3 the close button ("Back"), rows 4-12 the nine achievements in a row (their frame, word 6,
    is set by the code). Layer 32, the hint of a tapped achievement, is drawn at its centre: rows
    0-2 (icon, name, how to earn it) open to the right, rows 3-5 to the left."""
    l30 = [cell(5, i, 0, 0) for i in range(13)]
    l30[0] = cell(2, 0, 0, 24, w5=480, w12=2, w17=151)
    l30[3] = cell(6, 3, 440, 280, w11=32)
    for i in range(9):
        l30[4 + i] = cell(6, 4 + i, 24 + 48 * i, 120)
    l32 = [cell(1, 0, -16, 24), cell(2, 1, 24, 28, w18=0), cell(2, 2, 24, 44, w18=0),
           cell(1, 3, -16, 24), cell(2, 4, -216, 28, w18=0), cell(2, 5, -216, 44, w18=0)]
    return l30, l32


def box(ident, x, y, w, h, colour):
    """A type 4 box (GameState.drawBoxCell): x, y, width w5, height w6, colour w7 (high), w8 (low)."""
    out = cell(5, ident, x, y, w5=w, w6=h, w7=colour >> 16, w8=colour & 0xFFFF)
    out[0] = 4
    return out


def quests(out):
    """The quest screens. Layer 4, the quest list (item 36, slid up by its height, 8 + 30 a quest,
    from y 158, so that its last row ends above the HUD's quest button): rows 2-6 the buttons of
    the active quests (hidden until MenuRenderer.showQuestList shows them, their icon
    set from the script), 7-11 their "new" marks. Layer 19, the quest details (item 28): 0 the
    background, 3 the title, then per objective i (cells 5 + 6i on): skip for diamonds (its label
    the price), icon, done mark, text, progress, "show me"; 23-25 separators. Layer 46, the
    quest-complete screen (item 30): 0 the background, 1 its title, 5 the blinking "tap to
    continue", 22 the menu button. Layer 7 the message box (1 text, 2 "tap to continue", 3 OK),
    layer 13 the yes/no box (1 text, 2 yes, 3 no), layer 63 the tutorial hand (0 and 1 the hand on
    either side, 2 and 3 its text)."""
    out[4] = [cell(5, 0, 0, 0), cell(5, 1, 0, 0)]
    out[4] += [cell(6, 2 + i, 56, 120 + 30 * i, w10=0, w11=1136) for i in range(5)]
    out[4] += [cell(1, 7 + i, 92, 120 + 30 * i, w10=0) for i in range(5)]
    l19 = [box(0, 0, 0, 480, 320, 0x202040), cell(5, 1, 0, 0), cell(5, 2, 0, 0),
           cell(2, 3, 0, 16, w5=480, w12=2), cell(5, 4, 0, 0)]
    for i in range(3):
        y = 64 + 72 * i
        l19 += [cell(6, 5 + 6 * i, 360, y, w10=0), cell(1, 6 + 6 * i, 16, y, w10=0),
                cell(1, 7 + 6 * i, 320, y, w10=0), cell(2, 8 + 6 * i, 64, y + 2, w17=-1),
                cell(2, 9 + 6 * i, 64, y + 18, w17=-1), cell(6, 10 + 6 * i, 420, y, w10=0, w11=1137)]
    out[19] = l19 + [cell(5, 23 + i, 0, 0) for i in range(3)]
    l46 = [cell(5, i, 0, 0) for i in range(23)]
    l46[0] = box(0, 0, 0, 480, 320, 0x204020)
    l46[1] = cell(2, 1, 0, 120, w5=480, w12=2, w17=1138)
    l46[5] = cell(2, 5, 0, 240, w5=480, w12=2, w18=0)
    l46[22] = cell(6, 22, 440, 8, w11=1175)
    out[46] = l46
    out[7] = [box(0, 80, 96, 320, 128, 0x404080), cell(2, 1, 80, 104, w5=320, w12=2),
              cell(2, 2, 80, 200, w5=320, w12=2, w18=0), cell(6, 3, 224, 144, w11=1139)]
    out[13] = [box(0, 80, 96, 320, 128, 0x404080), cell(2, 1, 80, 104, w5=320, w12=2),
               cell(6, 2, 160, 160, w11=1), cell(6, 3, 288, 160, w11=2)]
    out[63] = [cell(1, 0, 8, 240), cell(1, 1, 40, 240), cell(2, 2, 0, 216, w5=480, w12=2),
               cell(2, 3, 0, 216, w5=480, w12=2)]


def rewards_and_fund(out):
    """Layer 9, the level-up rewards (item 14, MenuRenderer.showRewards): 0 the background, 3 its
    picture, 4-6 and 7-9 the two rewards (frame, icon, amount), 10 the blinking "tap to continue",
    11 the title, 12 the level. Layer 60, the fund (item 33): 5 close, 6 menu, 7 +10, 8 give,
    9 -10, 11 the amount (its width, 100, is read as the limit). Layer 61, the fund goal reached
    (item 6, timed): 1 its text, 4 "tap to continue". Layer 68, not enough coins or diamonds
    (item 12): 1 the offer, 2 what is missing, 3 yes, 5 no."""
    l9 = [box(0, 80, 48, 320, 224, 0x406020), cell(5, 1, 0, 0), cell(5, 2, 0, 0), cell(1, 3, 224, 96)]
    for x in (176, 272):
        l9 += [cell(1, len(l9), x, 144), cell(1, len(l9) + 1, x, 144),
               cell(2, len(l9) + 2, x, 180, w5=32, w12=2)]
    out[9] = l9 + [cell(2, 10, 80, 240, w5=320, w12=2, w17=36, w18=0),
                   cell(2, 11, 80, 56, w5=320, w12=2), cell(2, 12, 80, 76, w5=320, w12=2)]
    l60 = [box(0, 80, 64, 320, 192, 0x404080), cell(2, 1, 80, 72, w5=320, w12=2, w17=1150)]
    l60 += [cell(5, i, 0, 0) for i in range(2, 5)]
    l60 += [cell(6, 5, 352, 72, w11=32), cell(6, 6, 96, 72, w11=1151), cell(6, 7, 296, 136, w11=1153),
            cell(6, 8, 224, 200, w11=1152), cell(6, 9, 152, 136, w11=1154), cell(5, 10, 0, 0),
            cell(2, 11, 190, 144, w5=100, w12=2)]
    out[60] = l60
    out[61] = [box(0, 80, 96, 320, 128, 0x404080), cell(2, 1, 80, 120, w5=320, w12=2, w17=1155),
               cell(5, 2, 0, 0), cell(5, 3, 0, 0), cell(2, 4, 80, 200, w5=320, w12=2, w17=36, w18=0)]
    out[68] = [box(0, 80, 96, 320, 128, 0x404080), cell(2, 1, 80, 128, w5=320, w12=2),
               cell(2, 2, 80, 104, w5=320, w12=2), cell(6, 3, 160, 176, w11=1), cell(5, 4, 0, 0),
               cell(6, 5, 288, 176, w11=2)]
    # Layer 20, the yes/no of an object's entry (item 27): 1 its icon, 2 the question, 3 yes, 4 no.
    out[20] = [box(0, 80, 96, 320, 128, 0x404080), cell(1, 1, 224, 128), cell(2, 2, 80, 104, w5=320, w12=2),
               cell(6, 3, 160, 176, w11=1), cell(6, 4, 288, 176, w11=2)]


def hud(out):
    """Layer 2, the HUD (item 34, GameFlow.dispatchEvent case 2): 0 a bar along the top; 24, 25, 16
    and 26 the coins, diamonds, food and level, under their captions 19-22; 13 the XP bar; 18 and 17
    buy coins and diamonds; at the bottom 4 the build panel, 7 the quests (27 their count, 8 the new
    quest mark), 6 the cheats (shown with hasBonus), 5 the menu; 9, 11, 14 where the coin, diamond and
    food effects play."""
    l2 = out[2]
    l2[0] = box(0, 0, 0, 480, 40, 0x203040)
    for i, x, text, value in ((19, 8, 1170, 24), (20, 112, 1171, 25), (21, 216, 1172, 16), (22, 296, 1173, 26)):
        l2[i] = cell(2, i, x, 4, w17=text)
        l2[value] = cell(2, value, x, 20)
    l2[13] = cell(1, 13, 344, 4, w10=0)  # hidden: event 4 draws the XP bar clipped to the XP
    l2[18] = cell(6, 18, 64, 4, w11=1178)
    l2[17] = cell(6, 17, 168, 4, w11=1178)
    for i, x, text in ((4, 8, 1174), (7, 56, 1176), (6, 392, 1177), (5, 440, 1175)):
        l2[i] = cell(6, i, x, 280, w11=text)
    l2[27] = cell(2, 27, 92, 280)
    l2[8] = cell(1, 8, 56, 244)
    for i, x in ((9, 8), (11, 112), (14, 216)):
        l2[i] = cell(5, i, x, 20)


def shop(out):
    """Layer 5, the shop (item 26, GameFlow.dispatchEvent case 5; its list is drawn from layer 10):
    9-13 the five tabs along the top, 8 the title, 39-42 the coins, diamonds, level and food, 23 the
    XP bar; at the bottom 32 and 33 the previous and next pages, 25 and 43 buy diamonds and coins
    (hidden unless paid), 31 the menu, 34 close. Layer 3, the build panel (item 35): 2 buy, 3 the
    stored objects, 4 the other toggle."""
    l5 = out[5]
    for i in range(5):
        l5[9 + i] = cell(6, 9 + i, 8 + 64 * i, 8, w11=1200 + i)
    l5[8] = cell(2, 8, 328, 8, w5=144, w12=2)
    for i in range(4):
        l5[39 + i] = cell(2, 39 + i, 328 + 40 * i, 32)
    l5[23] = cell(1, 23, 200, 280, w10=0)  # hidden: event 4 draws the XP bar clipped to the XP
    for i, x, text in ((32, 8, 1205), (33, 48, 1206), (25, 300, 1178), (43, 340, 1178), (31, 392, 1175), (34, 440, 1207)):
        l5[i] = cell(6, i, x, 280, w11=text)
    for i, x, text in ((2, 8, 1208), (3, 56, 1209), (4, 104, -1)):
        out[3][i] = cell(6, i, x, 240, w11=text)
    # layer 6 (item 47), under an object held for placement: 0 place it, 1 cancel
    out[6][0] = cell(6, 0, 8, 8, w11=1139)
    out[6][1] = cell(6, 1, 48, 8, w11=1210)


def nursery(out):
    """Layer 12, the nursery (item 31, GameFlow.dispatchEvent case 12, MenuRenderer.drawSlots): 0 the
    background, 5 the title, 6 close, 7 menu; per slot i the cells from 8 + 4i: its button (locked,
    empty or taken), the baby's name, its time left, its picture (frame set by the code). Layers 25
    and 31, the collection-complete and achievement-earned popups (items 4 and 5): 1 the text, 2 OK."""
    l12 = [box(0, 0, 0, 480, 320, 0x403020)] + [cell(5, i, 0, 0) for i in range(1, 5)]
    l12 += [cell(2, 5, 0, 16, w5=480, w12=2), cell(6, 6, 440, 8, w11=32), cell(6, 7, 8, 8, w11=1151)]
    for i in range(3):
        x = 32 + 144 * i
        l12 += [cell(6, 8 + 4 * i, x + 48, 96), cell(2, 9 + 4 * i, x, 144, w5=128, w12=2, w18=0),
                cell(2, 10 + 4 * i, x, 160, w5=128, w12=2, w18=0), cell(1, 11 + 4 * i, x + 48, 192, w7=-1)]
    out[12] = l12
    for n, text in ((25, 1190), (31, 1191)):
        out[n] = [box(0, 80, 96, 320, 128, 0x404080), cell(2, 1, 80, 120, w5=320, w12=2, w17=text),
                  cell(6, 2, 224, 176, w11=1139)]


def collections(out):
    """The collections book (GameFrame.drawCollectionBook, drawCell): layer 26, 0 its background, 4 the title,
    5 the list view; layer 29, one collection at its own place (type 1 cells show frame word 6, set
    by the code, with no animation): 0 its frame, a panel (sprite 64) as wide as the collection, 1-3 the marks and 4-6 the icons of its three
    items, 7 its name, 9 and 10 the icons of 11 and 12, its reward and requirement."""
    out[26][0] = box(0, 0, 0, 480, 320, 0x304030)
    out[26][4] = cell(2, 4, 0, 24, w5=480, w12=2, w17=1179)
    l29 = [cell(1, 0, 32, 72, w5=64, w7=-1)]
    l29 += [cell(1, 1 + i, 112 + 96 * i, 160, w7=-1) for i in range(3)]
    l29 += [cell(1, 4 + i, 112 + 96 * i, 112, w7=-1) for i in range(3)]
    l29 += [cell(2, 7, 80, 80, w5=320, w12=2), cell(5, 8, 0, 0), cell(1, 9, 112, 200, w7=-1),
            cell(1, 10, 112, 232, w7=-1), cell(2, 11, 152, 208), cell(2, 12, 152, 240)]
    out[29] = l29


def popups(out):
    """The popups of a tapped object (GameObject.openPopup, refreshDisplay, updateSlots), a panel
    along the bottom. Layer 11, an animal (item 48): 0 the background, 12 its name, 13 its coins
    (under caption 14), 17 its food (caption 16), 15 its time (caption 9), 10 its bonus, 11 its
    count, 8 its rank (frame set by the code); buttons 1 (breed, buy a partner, hurry or release:
    the code sets it), 2 move, 3 store, 4 info. Layers 15 (enclosure), 16 (tree), 14 (service
    building), 17 (decoration), 54 (path): 0 the background, a label the code fills (15: 6, 8, 9;
    16: 3, 7, 9; 14, 17, 54: 1 and 6), buttons move and store (14: move and open) from cell 1
    (15, 16) or 2."""
    l11 = out[11]
    l11[0] = box(0, 40, 200, 400, 112, 0x404080)
    l11[12] = cell(2, 12, 40, 204, w5=400, w12=2)
    for caption, value, x, text in ((14, 13, 56, 1170), (16, 17, 168, 1172), (9, 15, 272, 1220)):
        l11[caption] = cell(2, caption, x, 224, w17=text)
        l11[value] = cell(2, value, x + 48, 224)
    l11[10] = cell(2, 10, 56, 244)
    l11[11] = cell(2, 11, 208, 244)
    l11[8] = cell(1, 8, 360, 240, w7=-1)
    l11[1] = cell(6, 1, 56, 272)
    for i, text in ((2, 1221), (3, 1222), (4, 1223)):
        l11[i] = cell(6, i, 56 + 80 * (i - 1), 272, w11=text)
    for n, first, labels, texts in ((15, 1, (6, 8, 9), (1221, 1222)), (16, 1, (3, 7, 9), (1221, 1222)),
                                    (14, 2, (1, 6), (1221, 1224)), (17, 2, (1, 6), (1221, 1222)),
                                    (54, 2, (1, 6), (1221, 1222))):
        out[n][0] = box(0, 40, 200, 400, 112, 0x404080)
        for j, i in enumerate(labels):
            out[n][i] = cell(2, i, 56 + 120 * j, 216)
        for j, text in enumerate(texts):
            out[n][first + j] = cell(6, first + j, 56 + 80 * j, 272, w11=text)
    # Layer 49, the entrance's: 1 the panel, 0 a mark above it (drawn before it), 3-7 the marks of
    # the collections (frames the code sets), 15 how many are complete, 13 its coins and the time to
    # them, 14 a hint
    l49 = out[49]
    l49[0] = cell(1, 0, 392, 148, w7=-1)
    l49[1] = box(1, 40, 184, 400, 128, 0x404080)
    for i in range(3, 8):
        l49[i] = cell(1, i, 56 + 48 * (i - 3), 196, w7=-1)
    for i, y in ((15, 240), (13, 260), (14, 280)):
        l49[i] = cell(2, i, 56, y)


def infos(out):
    """The shop entry's info popups (items 8-11, GameFlow.dispatchEvent cases 64-67), a box in the
    middle: its picture (frame set by the code), its name and values, the buy button, which the
    code copies down to the cell after it, moved to x 240 (TalentTreeUtil.copyCell), and a
    close button (any other button closes it). Layer 64 (items): 3 picture, 1 name, 4 text, buy 5
    to 6, close 2. Layer 65 (animals): 3 picture, 6 name, 10 coins, 8 food, 9 time (captions 1, 2,
    4), buy 7 to 11, close 5. Layer 66 (houses): 2 picture, 3 name, 9 value, 8 time, buy 6 to 7,
    close 4. Layer 67 (trees): 9 picture, 2 name, 3 food, 10 time, buy 4 to 5, close 7."""
    for n, count, picture, name, values, buy, shown, close in ((64, 7, 3, 1, ((4, -1),), 5, 6, 2),
                                                       (65, 12, 3, 6, ((10, 1170), (8, 1172), (9, 1220)), 7, 11, 5),
                                                       (66, 10, 2, 3, ((9, -1), (8, 1220)), 6, 7, 4),
                                                       (67, 11, 9, 2, ((3, 1172), (10, 1220)), 4, 5, 7)):
        cells = [cell(5, i, 0, 0) for i in range(count)]
        cells[0] = box(0, 80, 64, 320, 192, 0x404080)
        cells[picture] = cell(1, picture, 96, 112, w7=-1)
        cells[name] = cell(2, name, 80, 72, w5=320, w12=2)
        captions = [i for i in range(1, count) if i not in (picture, name, buy, shown, close) and i not in dict(values)]
        for j, (value, caption) in enumerate(values):
            cells[value] = cell(2, value, 224, 112 + 24 * j)
            if caption != -1:
                c = captions.pop(0)
                cells[c] = cell(2, c, 152, 112 + 24 * j, w17=caption)
        cells[buy] = cell(6, buy, 240, 208, w11=1208)
        cells[shown] = cell(5, shown, 240, 208)
        cells[close] = cell(6, close, 320, 208, w11=1207)
        out[n] = cells


def minigames(out):
    """The mini-games (GameState.loadMiniGame, paintGameplay). Layer 24, the right animal's screen:
    0 the background, 12 the animal to tap (frame set by GameLogic.setCurrentTarget, hidden until
    then). Layer 27, its score and time (GameLogic.updateScoreDisplay): 1 and 4 the captions, 2 the
    score, 3 the time. Layer 34, the pairs' screen with its score and time (updateTimeDisplay), the
    same cells and 0 the background. Layer 40, the result (modal kind 5, ScreenRouter.runMiniGameResult):
    0 the box, 1 its title, 2 the score, 3 the rank, 4 the reward, 5 OK, 6 hidden (action 24 shows it)."""
    out[24][0] = box(0, 0, 0, 480, 320, 0x305030)
    out[24][12] = cell(1, 12, 224, 56, w5=43, w7=-1, w10=0)
    for n in (27, 34):
        out[n][1:5] = [cell(2, 1, 8, 8, w17=1405), cell(2, 2, 72, 8), cell(2, 3, 440, 8), cell(2, 4, 392, 8, w17=1220)]
    out[34][0] = box(0, 0, 0, 480, 320, 0x303050)
    out[40][0:7] = [box(0, 80, 64, 320, 192, 0x404080), cell(2, 1, 80, 72, w5=320, w12=2, w17=1406),
                    cell(2, 2, 80, 112, w5=320, w12=2), cell(2, 3, 80, 136, w5=320, w12=2),
                    cell(2, 4, 80, 160, w5=320, w12=2), cell(6, 5, 224, 208, w11=1139), cell(1, 6, 356, 8, w10=0)]


def layers():
    out = [[] for _ in range(72)]
    for n, types in TYPES.items():
        out[n] = grid(types)
    out[10] = shop_template()
    out[22] = menu()
    out[26][5] = cell(8, 5, 0, 64, w7=480, w8=192, w9=8, w10=0, w11=1)
    out[30], out[32] = achievements()
    out[62][0] = cell(6, 0, 440, 280, w11=32)  # back button
    # item 15 (GameObject.setCurrent): 0 its OK (GameFlow.dispatchInput), 1 the box above it, 2 the
    # animal's name, 4, 6, 8 its coins, food and time (GameObject.showInfo) under captions 3, 5, 7
    out[23] = [cell(6, 0, 224, 240, w11=1139), box(1, 80, 64, 320, 168, 0x404080), cell(2, 2, 80, 72, w5=320, w12=2)]
    for i, text in ((3, 1170), (5, 1172), (7, 1220)):
        out[23] += [cell(2, i, 152, 112 + 12 * (i - 3), w17=text), cell(2, i + 1, 224, 112 + 12 * (i - 3))]
    # help pages (GameState.updateHelp): 5 the page count, 6 the title, 7 the tip, 11 the text,
    # 9 and 10 the previous and next buttons
    out[59][5] = cell(2, 5, 0, 272, w5=480, w12=2)
    out[59][6] = cell(2, 6, 0, 40, w5=480, w12=2)
    out[59][7] = cell(2, 7, 0, 240, w5=480, w12=2)
    out[59][11] = cell(2, 11, 0, 120, w5=480, w12=2)
    out[59][9] = cell(6, 9, 40, 260)
    out[59][10] = cell(6, 10, 408, 260)
    quests(out)
    rewards_and_fund(out)
    hud(out)
    collections(out)
    nursery(out)
    shop(out)
    popups(out)
    infos(out)
    minigames(out)
    return out


STRINGS = {
    1: 'Yes', 2: 'No', 10: 'Options', 13: 'Language', 14: 'Help', 15: 'Exit', 16: 'More games',
    17: 'Play', 20: 'Saved games', 21: 'Load game', 23: 'Load slot #?', 25: 'Load slot #?',
    26: 'Level ', 27: 'Start a new game in slot #?', 28: 'Start a new game in slot #?',
    29: 'Exit the game?', 30: 'Exit the game?', 32: 'Back', 39: 'Start a new game?',
    40: 'New game', 42: 'The saved game will be deleted.', 49: 'Empty', 52: 'Loading...',
    54: 'More games', 55: 'Sound: on', 56: 'Sound: off', 57: 'Music: on', 58: 'Music: off',
    169: 'Tree lover', 181: 'Harvest 5 kinds of trees.', 171: 'Catcher', 183: 'Catch 150 right animals.',
    172: 'Champion', 184: 'Find 250 pairs.', 175: 'Level 15', 187: 'Reach level 15.',
    176: 'Level 30', 188: 'Reach level 30.', 177: 'Level 50', 189: 'Reach level 50.',
    178: 'Rich', 190: 'Have 500,000 at once.', 179: 'Quest master', 191: 'Finish every quest.',
    180: 'Learner', 192: 'Finish the tutorial.',
    193: 'Animals 1', 195: 'Animals 2', 196: 'Animals 3', 197: 'Animals 4', 198: 'Trees 1', 199: 'Trees 2',
    200: 'Trees 3', 201: 'Trees 4', 202: 'Items 1', 203: 'Items 2', 204: 'Items 3', 205: 'Items 4',
    997: 'Collections',
    64: 'Slot 1', 65: 'Slot 2', 66: 'Slot 3', 67: 'Website', 151: 'Achievements', 1128: 'English',
    115: 'coin', 116: 'coins', 117: 'diamond', 118: 'diamonds', 276: 'Not enough %.',
    # level up, fund, not enough (rewards_and_fund)
    160: 'New item', 166: 'The fund is complete.', 998: 'Get more %?', 1150: 'Zoo fund', 1151: 'Menu',
    1152: 'Give', 1153: '+', 1154: '-', 1155: 'Fund goal reached!',
    # quests and the tutorial (make_scripts.py)
    36: 'Tap to continue', 1100: 'Complete it now for #?', 1130: 'Welcome',
    1131: 'Welcome to your zoo!', 1132: 'Tap here to build.', 1133: 'Open the build panel',
    1134: 'First animal', 1135: 'Buy an animal', 1136: 'Quest', 1137: 'Go', 1138: 'Quest complete!',
    1139: 'OK',
    # the HUD (hud)
    1170: 'Coins', 1171: 'Diamonds', 1172: 'Food', 1173: 'Level', 1174: 'Build', 1175: 'Menu',
    1176: 'Quests', 1177: 'Cheats', 1178: '+',
    # the shop (layer 5): tabs, buttons, the title of its storage mode, its entries' names
    # (MapController.getCellLabel) and descriptions (getCellText), their lock and price notes
    1200: 'Animals', 1201: 'Trees', 1202: 'Houses', 1203: 'Items', 1204: 'Other', 1205: '<', 1206: '>',
    1207: 'Close', 1208: 'Buy', 1209: 'Stored', 1210: 'Cancel', 77: 'Stored', 96: 'Owned', 259: 'You have it already.',
    278: 'Animal 1', 359: 'Tree 1', 319: 'House 1', 333: 'Item 1', 336: 'Item 2', 377: 'Path',
    391: 'A house.', 405: 'An item.', 408: 'An item.', 389: 'Locked', 383: 'Quest %',
    384: 'Later level', 385: 'Stored', 114: 'Store @?', 273: 'It is in the nursery.',
    # the nursery, breeding and the popups of items 4 and 5 (nursery)
    82: 'Breed', 83: 'Buy', 84: 'Hurry', 264: 'Nursery', 110: 'Unlock this slot for #?',
    99: 'Finish now for #?', 128: 'Keep @ for #?', 248: 'It needs a pair.', 250: 'It is full.',
    251: 'It is busy.', 258: 'The nursery is full.', 261: 'Build a nursery first.',
    1190: 'Collection complete!', 1191: 'Achievement earned!',
    # land expansions (shop row 4)
    373: 'More land', 374: 'Even more land', 1179: '%/% complete',
    # the popups of a tapped object (popups)
    1001: 'Bonus #%', 91: 'Release', 92: 'Fund', 97: 'Release one?', 109: 'Buy a partner for @?',
    254: 'Not enough food.', 257: 'Not enough food.', 1220: 'Time', 1221: 'Move', 1222: 'Store',
    1223: 'Info', 1224: 'Open', 320: 'Nursery', 392: 'A nursery.', 433: 'A path.',
    # the entrance (layer 49, kind 42): its coins, the collections, the hints of GameFrame.evaluateCondition
    228: 'Collecting', 991: 'Collections %/%', 996: '% coins in %', 212: 'Build two nurseries.',
    215: 'Keep every animal fed.', 218: 'Place more items.', 223: 'Plant more trees.',
    # the shop's entries by row and column (shop rows: 0 animals, 1 trees, 3 items)
    279: 'Animal 2', 363: 'Tree 2', 364: 'Tree 3', 369: 'Tree 4', 370: 'Tree 5', 343: 'Item 3', 415: 'An item.',
    # the service buildings of the collections book and the fund (shop row 2), the book's title
    322: 'Book house', 329: 'Fund house', 394: 'Collections book.', 401: 'The zoo fund.',
    # the games house (shop row 3; its own name by its variant, 5)
    349: 'Games house', 323: 'Games house', 421: 'Two mini-games.'}
# the mini-games (minigames): the intros, the result's lines and title, the score's caption, the floating
# texts of a bonus (points, seconds) and of a right animal or a pair found
STRINGS.update({1400: 'Tap the animal shown at the top.', 1401: 'Find the pairs.', 1402: 'Score #',
                1403: 'Rank #', 1404: 'Reward: # coins', 1405: 'Score', 1406: 'Well played!',
                1407: '+#', 1408: '+# s', 135: 'Well done!'})
# a visitor's quest (make_scripts.py)
STRINGS.update({1350: 'A visitor', 1351: 'Plant a tree'})
# Help pages (GameLogic.showHelpPage): title 1032 + i, text 1002 + i; 1062 and 1063 are the
# other titles of pages 7 and 8.
for i in range(30):
    STRINGS[1032 + i] = 'Help topic %d' % (i + 1)
    STRINGS[1002 + i] = 'About help topic %d.' % (i + 1)
STRINGS[1062], STRINGS[1063] = 'Help topic 8', 'Help topic 9'
# Loading tips (GameLogic.showLoadingTip): 1067 + i; the first shows hintFormat for its '#'.
for i in range(30):
    STRINGS[1067 + i] = 'Tip %d' % (i + 1) if i else 'Tip #'
# buying coins and diamonds (GameState.update): the billing's refusal
STRINGS[1450] = 'The purchase was not made.'


def main(res):
    pack(os.path.join(res, '9'), [b''.join(struct.pack('<%dh' % WORDS, *c) for c in cells) for cells in layers()])
    with open(os.path.join(res, '4'), 'w', encoding='utf-8', newline='\n') as f:
        f.write(''.join('%d=%s\n' % kv for kv in sorted(STRINGS.items())))


if __name__ == '__main__':
    main(sys.argv[1])
