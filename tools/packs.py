"""The container the game reads its packs from, shared by the make_*.py scripts.

A pack (GameState.openPack) is a big-endian short count, then per entry an int length and the bytes.
A table entry (GameState.loadObjectArray) is rows of a little-endian short count, then that many
little-endian ints.
"""
import struct


def pack(path, entries):
    with open(path, 'wb') as f:
        f.write(struct.pack('>h', len(entries)))
        for e in entries:
            f.write(struct.pack('>i', len(e)) + e)


def table(rows):
    return b''.join(struct.pack('<h%di' % len(r), len(r), *r) for r in rows)
