#!/usr/bin/env python3
"""Writes the game's packs into src/main/resources/<pack>/<entry> from the plain tables below.

Run from the project root: python3 src/data/make_packs.py
Layouts (little-endian): an Animation entry is u16 frame count, per frame s16 x, y, w, h,
anchor x, anchor y, then u16 animation count, per animation u16 step count, per step u16 frame,
s16 dx, s16 dy. An image entry is a SpriteSheet of type 0x20: u8 header (0x20 | palette count),
u8 colour count, palettes of s32 ARGB, u16 width, u16 height, then 4-bit pixels, two a byte.
All art is a blank placeholder.
"""
import os, struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "main", "resources")


def put(pack, entry, data):
    os.makedirs(os.path.join(ROOT, pack), exist_ok=True)
    with open(os.path.join(ROOT, pack, str(entry)), "wb") as f:
        f.write(data)


def frames(rects, anims):
    out = struct.pack("<H", len(rects))
    for r in rects:
        out += struct.pack("<6h", *r)
    out += struct.pack("<H", len(anims))
    for steps in anims:
        out += struct.pack("<H", len(steps))
        for s in steps:
            out += struct.pack("<Hhh", *s)
    return out


def image(w, h, pixels=None, palette=None, variants=1):
    """pixels: rows of palette indices (0 = transparent); None = blank."""
    palette = palette or [0] * 16
    out = struct.pack("<BB", 0x20 | variants, 16)
    for _ in range(variants):
        out += b"".join(struct.pack("<i", c) for c in palette)
    out += struct.pack("<HH", w, h)
    for y in range(h):
        row = [pixels[y][x] if pixels else 0 for x in range(w)] + [0]
        for x in range(0, w, 2):
            out += bytes([(row[x] << 4) | row[x + 1]])
    return out


def blank_panel(pack, entry, size=16, count=64, anims=8):
    put(pack, entry, frames([(0, 0, size, size, 0, 0)] * count, [[(0, 0, 0)] * 4] * anims))
    put(pack, entry + 1, image(size, size))


# "c": UI panels and sprites, 14 pairs
for e in range(0, 28, 2):
    blank_panel("c", e)


def save_record(members, gold=500, stage=0, pos=(10, 10, 2), flags=()):
    """A save record as GameState.saveSaveData writes it (big-endian)."""
    out = b""
    for name, cls, level, hp, stats, charges, spells, equip in members:
        out += struct.pack(">ihBBihh", -1, cls, 0, level, 0, hp, hp)
        raw = name.encode("utf-8")
        out += bytes([len(raw)]) + raw
        for k in range(8):
            known = (spells[k] + [0, 0, 0])[:3] if k < len(spells) else [0, 0, 0]
            c = charges[k] if k < len(charges) else 0
            out += bytes([c, c] + known)
        out += bytes(stats) + struct.pack(">hhh", stats[0], stats[1], 0) + bytes(equip)
    items = [(1, 5), (2, 2)] + [(0, 0)] * 62
    out += b"".join(bytes(i) for i in items) + bytes(20)
    out += struct.pack(">biiib", 0, gold, 0, 0, stage)
    out += bytes([pos[0], pos[1], pos[2], pos[0], pos[1], 0, 0, 0, pos[0], pos[1], 0, 0])
    out += bytes(1 if i in flags else 0 for i in range(256)) + bytes(256)
    out += bytes([0, 0]) + struct.pack(">36h", *([0] * 36)) + struct.pack(">b", -1)
    return out


# "ss": entry 0 is the new game's party: name, class, level, HP, five stats, charges, spells, equipment
put("ss", 0, save_record([
    ("Ash", 0, 1, 35, [20, 5, 10, 1, 5], [], [], [1, 0, 0, 0, 0]),
    ("Bex", 1, 1, 30, [5, 10, 15, 5, 15], [], [], [2, 0, 0, 0, 0]),
    ("Cai", 3, 1, 28, [5, 5, 10, 20, 5], [2], [[1]], [0, 0, 0, 0, 0]),
    ("Dee", 4, 1, 25, [1, 10, 10, 20, 5], [2], [[2]], [0, 0, 0, 0, 0]),
]))


def table(rows):
    """s16 rows, s16 columns, then the values as s16."""
    cols = max((len(r) for r in rows), default=0)
    out = struct.pack("<hh", len(rows), cols)
    for r in rows:
        out += struct.pack("<%dh" % cols, *(list(r) + [0] * (cols - len(r))))
    return out


# "cp" 0-15: the game tables (MainCanvas.loadTables)
WEAPONS = [[0, 0, -1, 0, 0]] + [[0, 0, -1, 5 + 3 * i, 5 + i, 0] for i in range(40)]  # 0 unarmed; [2] class mask, [3] attack, [4] accuracy; row = item - 7
ARMOUR = [[-1, 0, 0, 0, 0]] + [[-1, 2 + i, 1, 0, 0] for i in range(40)]  # [0] class mask, [1] defence, [2] evasion penalty, [4] flags; row = item - 48
ITEMS = [[0, 0, 255]] * 106  # [0] price, [2] icon frame (255 none), row = item id
for i, price in [(1, 50), (2, 200), (3, 80), (4, 75), (5, 250), (6, 800)]:
    ITEMS[i] = [price, 0, 255]
ACTIONS = [[0] * 11 for _ in range(94)]  # [0] use type, [1] target, [2] amount, [4] effect, [5] "mg" panel, [9] class mask, [10] price
ACTIONS[1] = [0, 16, 30, 0, 7, 0, 0, 0, 0, -1, 100]  # a heal spell
ACTIONS[2] = [2, 0, 25, 0, 1, 0, 0, 0, 0, -1, 100]  # a damage spell, battle only
ACTIONS[91] = [0, 16, 30, 0, 7, 0, 0, 0, 0, 0, 0]  # item 1: restore 30 HP
ACTIONS[92] = [0, 16, 0, 0, 15, 0, 0, 0, 0, 0, 0]  # item 2: full HP
ACTIONS[93] = [0, 16, 4, 0, 8, 0, 0, 0, 0, 0, 0]  # item 3: clears poison
INN = [[30, 100]] * 7  # [j][0] rest, [j][i] revive
EXP = [4 * (i + 1) * (i + 1) for i in range(50)]  # exp / 10 for the next level
ZONES = [[0, 0, 255, 255]]  # map-0 zone rectangles -> location text 1263 + zone
PAGES = [[0, 0]] + [[1, 0], [2, -1]] + [[0, 0]] * 66  # per map: area text, floor
UNITS = [[35, 20, 5, 10, 1, 5, 20, 5, 0, 0]]  # HP, 5 stats, 3 signed bytes, level-1 charges
ENCOUNTERS = [1] * 8 * 70  # 8 bytes per group: u8 fight group
SHOPS = [[[1, 2, 3, 4]], [[8, 9, 10]], [[49, 65, 74]], [[1, 2]], [[89, 90]], [[1, 2, 3]]]
for e, t in enumerate([WEAPONS, ARMOUR, ITEMS, ACTIONS, INN, [EXP], ZONES, PAGES, UNITS, [ENCOUNTERS]] + SHOPS):
    put("cp", e, table(t))
