#!/usr/bin/env python3
"""Writes the sprite packs of GloftWZMR: /1 (sprites) and /2 (fonts).

Pack: big-endian short count, then per entry an int length and the bytes.
Sprite entry (little-endian, read by AnimationPlayer): int length + PNG, short modules
(byte type, short x, y, w, h), short frames (short count, per module short module, x, y),
short animations (short count, per frame short frame, short duration in ms).
Usage: make_sprites.py <resources dir>
"""
import struct, sys, zlib, os
from packs import pack

SPRITES = 64          # sprites in pack /1 before sprite 64, the book's panel
FRAMES = 64           # frames per sprite, all one blank module
ANIMS = 64            # animations per sprite
ANIM_FRAMES = 4       # frames per animation
DURATION = 100        # ms per animation frame
SIZE = 32             # sprite frame width and height
GLYPH_W, GLYPH_H = 6, 12

GREY = b'\x40\x40\x40'
# map tile colours (make_level.py): two greens (land, frames FRAMES, FRAMES + 1), olive (land to buy,
# FRAMES + 3) and dark (off the land, FRAMES + 4)
TILES = (b'\x30\x80\x30', b'\x40\x98\x40', b'\x70\x68\x30', b'\x18\x30\x18')

def png(w, h, colours=(GREY,)):
    """A blank w x h PNG per colour, side by side (dark grey by default)."""
    raw = b''.join(b'\0' + b''.join(c * w for c in colours) for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w * len(colours), h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def sprite(w, h, frames, anims, marker=False, marker_module=2, tiles=0, on_map=()):
    """Module 0 grey, 1 and 2 green, w x h, and module 5 the grey top half of module 0; frames
    0..frames-1 draw module 0 at (0, 0), the two frames after them (the map's tiles) modules 1 and 2,
    the next one (a row of the shop list, taller than the 55 pixels its buy part starts at) module 0
    four times across, three times down, the two after it modules 3 and 4; anims = list of
    [(frame, ms)]. The frames on_map draw a placed object of tiles x tiles tiles (its kind table's
    width and height): a box of module 5s over those tiles, where a tap on it lands
    (GameObject.containsPoint): from the left corner of the object's first tile, at its position
    (GameState.toScreen), 32 * tiles pixels right and 8 * tiles up and down. With marker, module
    marker_module is a marker (type 5) that frame 0 also places at (16, 0), or, on the map, where
    a 32 x 32 picture at it is in the box's middle."""
    image = png(w, h, (GREY,) + TILES)
    out = struct.pack('<i', len(image)) + image
    out += struct.pack('<h', 6) + b''.join(struct.pack('<bhhhh', 5 if marker and i == marker_module else 0, i * w, 0, w, h) for i in range(5))
    out += struct.pack('<bhhhh', 0, 0, 0, 32, 16)
    def body(i):
        if i not in on_map:
            return [(0, 0, 0)] + ([(marker_module, 16, 0)] if marker and i == 0 else [])
        return ([(5, 32 * x, 16 * y - 8 * tiles) for x in range(tiles) for y in range(tiles)]
                + ([(marker_module, 16 * tiles - 16, -16)] if marker and i == 0 else []))
    out += struct.pack('<h', frames + 5) + b''.join(struct.pack('<h', len(body(i))) + b''.join(struct.pack('<hhh', *m) for m in body(i))
                                                   for i in range(frames))
    out += b''.join(struct.pack('<hhhh', 1, m, 0, 0) for m in (1, 2))
    out += struct.pack('<h', 12) + b''.join(struct.pack('<hhh', 0, x * w, y * h) for y in range(3) for x in range(4))
    out += b''.join(struct.pack('<hhhh', 1, m, 0, 0) for m in (3, 4))
    out += struct.pack('<h', len(anims))
    for anim in anims:
        out += struct.pack('<h', len(anim)) + b''.join(struct.pack('<hh', f, d) for f, d in anim)
    return out

# the animals' pictures (sprite 43), one colour each, so that the mini-games' animals tell apart, and
# the cards (sprite 17: 0 the back, light grey, then the faces, which the pictures cover)
COLOURS = (b'\xa0\xa0\xa0', b'\xe0\x30\x30', b'\x30\xc0\x30', b'\xe0\xe0\x30', b'\xd0\x40\xd0', b'\x40\xd0\xd0',
           b'\xf0\x90\x20', b'\xf0\xf0\xf0', b'\x80\x40\xc0', b'\x90\x60\x30', b'\xf0\xa0\xc0')

def coloured(w, h, frames, anims):
    """Frame i draws module i % 11, a square of the colour COLOURS[i % 11]: frame 77 + i, the
    mini-game's target (GameLogic.setCurrentTarget), shows as frame i."""
    image = png(w, h, COLOURS)
    out = struct.pack('<i', len(image)) + image
    out += struct.pack('<h', len(COLOURS)) + b''.join(struct.pack('<bhhhh', 0, i * w, 0, w, h) for i in range(len(COLOURS)))
    out += struct.pack('<h', frames) + b''.join(struct.pack('<hhhh', 1, i % len(COLOURS), 0, 0) for i in range(frames))
    out += struct.pack('<h', len(anims))
    for anim in anims:
        out += struct.pack('<h', len(anim)) + b''.join(struct.pack('<hh', f, d) for f, d in anim)
    return out

def chest(anims):
    """The mini-game's chest (sprite 14, GameObject kind 103): a grey box over the 44 x 50 pixels
    where a tap on it lands (GameObject.isChestTapped), 22 either side of its position, from 47 above
    it to 2 below. Frame 0, the closed chest, is the whole box; frame 1, the open one, leaves out
    the part of it where the animal it shows comes up (a picture of sprite 43 drawn 12 above its
    position and cut there, GameObject.drawChest). Animations 0 and 1 show the closed chest, 2
    (opening, then open) and 4 (closing) the open one."""
    image = png(44, 50)
    out = struct.pack('<i', len(image)) + image
    modules = ((0, 0, 44, 50), (0, 0, 44, 35), (0, 0, 22, 12), (0, 0, 44, 3))
    out += struct.pack('<h', len(modules)) + b''.join(struct.pack('<bhhhh', 0, *m) for m in modules)
    frames = ([(0, -22, -47)], [(1, -22, -47), (2, -22, -12), (3, -22, 0)])
    out += struct.pack('<h', len(frames)) + b''.join(struct.pack('<h', len(f)) + b''.join(struct.pack('<hhh', *m) for m in f)
                                                     for f in frames)
    out += struct.pack('<h', len(anims))
    for anim in anims:
        out += struct.pack('<h', len(anim)) + b''.join(struct.pack('<hh', f, d) for f, d in anim)
    return out

def font_sprite():
    """Characters 32..126 drawn in white DejaVu Sans Mono, one 6x12 module and frame each."""
    import subprocess, tempfile
    out = tempfile.mktemp(suffix='.png')
    cmd = ['/usr/bin/convert', '-size', '%dx%d' % (96 * GLYPH_W, GLYPH_H), 'xc:none', '-font', 'DejaVu-Sans-Mono',
           '-pointsize', '10', '-fill', 'white']
    for i in range(95):
        ch = chr(32 + i)
        cmd += ['-draw', "text %d,9 '%s'" % (i * GLYPH_W, '\\' + ch if ch in "'\\" else ch)]
    subprocess.run(cmd + ['-define', 'png:exclude-chunks=date,time', 'PNG32:' + out], check=True)
    image = open(out, 'rb').read()
    os.remove(out)
    data = struct.pack('<i', len(image)) + image
    data += struct.pack('<h', 96) + b''.join(struct.pack('<bhhhh', 0, i * GLYPH_W, 0, GLYPH_W, GLYPH_H) for i in range(96))
    data += struct.pack('<h', 96) + b''.join(struct.pack('<hhhh', 1, i, 0, 0) for i in range(96))
    return data + struct.pack('<h', 0)

def main(res):
    anims = [[((a + i) % FRAMES, DURATION) for i in range(ANIM_FRAMES)] for a in range(ANIMS)]
    sprites = [sprite(SIZE, SIZE, FRAMES, anims)] * SPRITES
    # sprite 36, the animals' body (GameObject.refreshSlots): frame 0's marker places the animal's
    # picture, a part of sprite 43
    sprites[36] = sprite(SIZE, SIZE, FRAMES, anims, marker=True, tiles=2, on_map=range(FRAMES))
    # the other placed objects' frames on the map (GameObject): trees 31 by their growth, buildings
    # 32 + attackTable [1] frame 1, paths 39 frame 15, the ripe trees' overlay 41 frames 0, 1 and
    # 2 + 2 distanceTable [4], decorations 42 frame 1 + 2 costTable [1]; the frames the shop and the
    # collections show of them (MapController.getCellIcon: 41 3 + 2n, 42 2n, 32 to 34 the shop
    # entry's) stay 32 x 32
    for i, tiles, on_map in ((31, 1, range(FRAMES)), (32, 2, (1,)), (33, 2, (1,)), (34, 2, (1,)), (39, 1, (15,)),
                             (41, 1, [f for f in range(FRAMES) if f < 3 or f % 2 == 0]), (42, 1, range(1, FRAMES, 2))):
        sprites[i] = sprite(SIZE, SIZE, FRAMES, anims, tiles=tiles, on_map=on_map)
    sprites[14] = chest([[(0 if a < 2 else 1, DURATION)] * ANIM_FRAMES for a in range(5)])
    sprites[43] = coloured(SIZE, SIZE, 96, anims)
    sprites[17] = coloured(SIZE, SIZE, FRAMES, anims)
    # sprite 30, the entrance (GameObject kind 42): frame 0's marker of module 1 is where visitors come in
    sprites[30] = sprite(SIZE, SIZE, FRAMES, anims, marker=True, marker_module=1)
    # sprite 64, the panel behind a collection in the book (layer 29, cell 0, frames 19 and 20): its
    # width spaces the collections along the book (GameFrame.layoutCollectionGrid)
    sprites.append(coloured(416, 192, FRAMES, anims))
    pack(os.path.join(res, '1'), sprites)
    # Fonts: frame c - 32 draws character c (32..127), frame 0 (the space) below 32.
    font = font_sprite()
    charmap = b''.join(struct.pack('<h', max(0, c - 32)) for c in range(128))
    pack(os.path.join(res, '2'), [font, font, charmap])

if __name__ == '__main__':
    main(sys.argv[1])
