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

SPRITES = 64          # sprites in pack /1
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

def sprite(w, h, frames, anims, marker=False, marker_module=2):
    """Module 0 grey, 1 and 2 green, w x h; frames 0..frames-1 draw module 0 at (0, 0), the two
    frames after them (the map's tiles) modules 1 and 2, the next one (a row of the shop list, taller
    than the 55 pixels its buy part starts at) module 0 four times across, three times down, the
    two after it modules 3 and 4; anims = list of [(frame, ms)]. With marker, module marker_module
    is a marker (type 5) that frame 0 also places at (16, 0)."""
    image = png(w, h, (GREY,) + TILES)
    out = struct.pack('<i', len(image)) + image
    out += struct.pack('<h', 5) + b''.join(struct.pack('<bhhhh', 5 if marker and i == marker_module else 0, i * w, 0, w, h) for i in range(5))
    out += struct.pack('<h', frames + 5) + b''.join(struct.pack('<hhhh', 1, max(0, i - frames + 1), 0, 0) if i or not marker
                                                   else struct.pack('<7h', 2, 0, 0, 0, marker_module, 16, 0) for i in range(frames + 2))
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
    sprites[36] = sprite(SIZE, SIZE, FRAMES, anims, marker=True)
    sprites[43] = coloured(SIZE, SIZE, 96, anims)
    sprites[17] = coloured(SIZE, SIZE, FRAMES, anims)
    # sprite 30, the entrance (GameObject kind 42): frame 0's marker of module 1 is where visitors come in
    sprites[30] = sprite(SIZE, SIZE, FRAMES, anims, marker=True, marker_module=1)
    pack(os.path.join(res, '1'), sprites)
    # Fonts: frame c - 32 draws character c (32..127), frame 0 (the space) below 32.
    font = font_sprite()
    charmap = b''.join(struct.pack('<h', max(0, c - 32)) for c in range(128))
    pack(os.path.join(res, '2'), [font, font, charmap])

if __name__ == '__main__':
    main(sys.argv[1])
