#!/usr/bin/env python3
"""Writes the game's packs into src/main/resources/<pack>/<entry> from the plain tables below.

Run from the project root: python3 src/data/make_packs.py
Every folder it writes (c, ch, cp, m, mg, np, ss, ts) is emptied first, so an entry that is not
made here is absent.

Layouts (all little-endian, as Resources reads them):
* Animation entry (the frame tables): u16 frame count, per frame s16 x, y, w, h, anchor x, anchor y,
  then u16 animation count, per animation u16 step count, per step u16 frame, s16 dx, s16 dy.
* Image entry: a SpriteSheet of type 0x20: u8 header (0x20 | palette count), u8 colour count,
  palettes of u32 ARGB, u16 width, u16 height, then 4-bit pixels, two a byte (first pixel in the
  high nibble), each row rounded up to an even width.
* "cp" 0-15: s16 rows, s16 columns, then the values as s16 (MainCanvas.loadTables).
  "cp" 26-29 (BattleMenu.initialize): s16 count, then per row 2 u8 (26: overview marker x, y),
  4 u8 (27: rectangle minX, minY, maxX, maxY), 7 bytes (28: chest s8 map, s8 x, s8 y, s16 item,
  s16 amount) or 1 u8 (29: default tile of each map id).
* "m" map entry: u8 tileset, u8 palette, u8 second palette, u8 fight terrain, s8 encounter group
  (-1 none; the world map's five bytes are read and ignored), s16 columns, per column s16 rows and
  the tiles (b < 128 one tile, b >= 128 tile b & 127 then a u8 run length), s16 trigger count,
  per trigger u8 x, u8 y, u8 script (script index = value + 1), s16 NPC count, per NPC u8 x, u8 y,
  u8 event (script index = event + highest trigger script + 1), u8 facing (0 down, 1 left, 2 up,
  3 right), s8 type ("np" sprite, -1 none), u8 palette, u8 move mode (0 stands), u8 upper layer,
  then the script block: s16 count, per script s16 length and the bytes. Script 0 runs on entry.
  "m" 68 is a script block only (the global scripts).
* Script bytes: [op, operands...]; s16/u16 operands inside scripts are BIG-endian.
* "ss" 0: the new game's party, a save record as GameState.saveSaveData writes it (big-endian).
The art is placeholder: flat coloured tiles and boxes.
"""
import os, shutil, struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "main", "resources")
PACKS = ("c", "ch", "cp", "e", "m", "mg", "np", "ss", "ts")

for p in PACKS:
    shutil.rmtree(os.path.join(ROOT, p), ignore_errors=True)


def put(pack, entry, data):
    os.makedirs(os.path.join(ROOT, pack), exist_ok=True)
    with open(os.path.join(ROOT, pack, str(entry)), "wb") as f:
        f.write(bytes(data))


def frames(rects, anims):
    """rects: (x, y, w, h, anchor x, anchor y); anims: lists of (frame, dx, dy) steps."""
    out = struct.pack("<H", len(rects))
    for r in rects:
        out += struct.pack("<6h", *r)
    out += struct.pack("<H", len(anims))
    for steps in anims:
        out += struct.pack("<H", len(steps))
        for s in steps:
            out += struct.pack("<Hhh", *s)
    return out


def image(w, h, pixels=None, palette=None):
    """pixels: rows of palette indices; None = blank. palette: up to 16 ARGB colours."""
    palette = (list(palette or []) + [0] * 16)[:16]
    out = struct.pack("<BB", 0x21, 16)
    out += b"".join(struct.pack("<I", c) for c in palette)
    out += struct.pack("<HH", w, h)
    for y in range(h):
        row = [pixels[y][x] if pixels else 0 for x in range(w)] + [0]
        for x in range(0, w, 2):
            out += bytes([(row[x] << 4) | row[x + 1]])
    return out


def blank_panel(pack, entry, size=16, count=64, anims=8, steps=4):
    put(pack, entry, frames([(0, 0, size, size, 0, 0)] * count, [[(0, 0, 0)] * steps] * anims))
    put(pack, entry + 1, image(size, size))


class Canvas:
    """A grid of palette indices (0 = transparent in sprites)."""

    def __init__(self, w, h, fill=0):
        self.w, self.h = w, h
        self.px = [[fill] * w for _ in range(h)]

    def rect(self, x, y, w, h, c):
        for j in range(max(0, y), min(self.h, y + h)):
            for i in range(max(0, x), min(self.w, x + w)):
                self.px[j][i] = c

    def dot(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = c

    def shape(self, x, y, rows, colours):
        """rows of characters; a character in colours is painted, others are skipped."""
        for j, row in enumerate(rows):
            for i, ch in enumerate(row):
                if ch in colours:
                    self.dot(x + i, y + j, colours[ch])

    def outline(self, x, y, w, h, c):
        """Paints c on every transparent cell of the box next to a painted one."""
        old = [r[:] for r in self.px]
        for j in range(y, y + h):
            for i in range(x, x + w):
                if old[j][i]:
                    continue
                for dx, dy in ((1, 0), (-1, 0), (0, 1), (0, -1)):
                    a, b = i + dx, j + dy
                    if x <= a < x + w and y <= b < y + h and old[b][a] not in (0, c):
                        self.px[j][i] = c
                        break


def argb(rgb):
    return 0xFF000000 | rgb


# ---------------------------------------------------------------------------------------------
# Sprites: a person is a 16x16 box figure; facing 0 down, 1 left, 2 up, 3 right; step 0/1.
# Sprite palette: 0 clear, 1 outline, 2 body, 3 body dark, 4 skin, 5 eyes, 6 grey, 7 grey dark.

def person(c, ox, oy, facing, step, body=2, dark=3, skin=4):
    c.rect(ox + 5, oy + 1, 6, 6, skin)                      # head
    c.rect(ox + 5, oy + 1, 6, 2, dark)                      # hair
    if facing == 2:
        c.rect(ox + 5, oy + 1, 6, 5, dark)
    elif facing == 1:
        c.rect(ox + 10, oy + 1, 1, 5, dark)
        c.dot(ox + 6, oy + 4, 5)
    elif facing == 3:
        c.rect(ox + 5, oy + 1, 1, 5, dark)
        c.dot(ox + 9, oy + 4, 5)
    else:
        c.dot(ox + 6, oy + 4, 5)
        c.dot(ox + 9, oy + 4, 5)
    c.rect(ox + 4, oy + 7, 8, 5, body)                      # body
    c.rect(ox + 4, oy + 10, 8, 1, dark)                     # belt
    c.rect(ox + 3, oy + 7, 1, 4 - step, dark)               # arms
    c.rect(ox + 12, oy + 7, 1, 3 + step, dark)
    c.rect(ox + 5, oy + 12, 2, 3 - step, dark)              # legs
    c.rect(ox + 9, oy + 12, 2, 2 + step, dark)
    c.outline(ox, oy, 16, 16, 1)


def person_palette(body):
    r, g, b = body >> 16 & 255, body >> 8 & 255, body & 255
    dark = (r * 3 // 5) << 16 | (g * 3 // 5) << 8 | (b * 3 // 5)
    return [0, argb(0x101010), argb(body), argb(dark), argb(0xF2C79A), argb(0x000000),
            argb(0xA0A0A0), argb(0x606060)]


def walker(body):
    """Field sprite: frame 2f + s = facing f, step s; animation f = facing f (steps 0, 1)."""
    c = Canvas(128, 16)
    for f in range(4):
        for s in range(2):
            person(c, (2 * f + s) * 16, 0, f, s)
    rects = [(16 * i, 0, 16, 16, 0, 0) for i in range(8)]
    anims = [[(2 * f, 0, 0), (2 * f + 1, 0, 0)] for f in range(4)] + [[(0, 0, 0), (1, 0, 0)]]
    return frames(rects, anims), image(128, 16, c.px, person_palette(body))


# Class colours (12 classes; 6-11 are the raised classes of 0-5).
CLASS_COLOURS = [0xC03030, 0x3060C0, 0xE0A020, 0xF0F0F0, 0x303030, 0xA040C0,
                 0xFF5050, 0x5090FF, 0xFFD040, 0xFFFFFF, 0x606060, 0xD070FF]


def member(body):
    """Menu and fight sprite: frames 0 stand, 1 step, 2 down (lying), 3 stone (grey).
    48 animations; the shop and inn draw 30 (normal), 32 (status 1), 41 (class allowed),
    42 (status 2)."""
    c = Canvas(64, 16)
    person(c, 0, 0, 0, 0)
    person(c, 16, 0, 0, 1)
    c.rect(34, 9, 12, 5, 2)                                 # lying body
    c.rect(44, 8, 4, 6, 4)
    c.rect(34, 11, 12, 1, 3)
    c.outline(32, 0, 16, 16, 1)
    person(c, 48, 0, 0, 0, body=6, dark=7, skin=6)
    rects = [(16 * i, 0, 16, 16, 0, 0) for i in range(4)]
    anims = [[(0, 0, 0), (1, 0, 0)] for _ in range(48)]
    anims[32] = [(2, 0, 0)]
    anims[41] = [(1, 0, -2), (0, 0, 0)]
    anims[42] = [(3, 0, 0)]
    return frames(rects, anims), image(64, 16, c.px, person_palette(body))


# "ch": 4 entries per class c: 4c/4c+1 menu and fight sprite, 4c+2/4c+3 field sprite.
for cls, colour in enumerate(CLASS_COLOURS):
    f, i = member(colour)
    put("ch", 4 * cls, f)
    put("ch", 4 * cls + 1, i)
    f, i = walker(colour)
    put("ch", 4 * cls + 2, f)
    put("ch", 4 * cls + 3, i)

# "np": NPC type t (0-28) in entries 2t/2t+1; animation = facing (row 4 for type 14).
NPC_COLOURS = [0x8B5A2B, 0x2E8B57, 0xE8E8E8, 0xB22222, 0x4682B4, 0x2F2F4F, 0xDAA520, 0xFFFFE0,
               0xFF8C00, 0x708090, 0x9ACD32, 0x20B2AA, 0x8A2BE2, 0x556B2F, 0xCD5C5C, 0x9370DB,
               0x800000, 0x00CED1, 0xF08080, 0x696969, 0x3CB371, 0xBDB76B, 0xFF69B4, 0x1E90FF,
               0xD2691E, 0x808000, 0x483D8B, 0x8B0000, 0x00FA9A]
for t, colour in enumerate(NPC_COLOURS):
    f, i = walker(colour)
    put("np", 2 * t, f)
    put("np", 2 * t + 1, i)


# ---------------------------------------------------------------------------------------------
# "c": UI panels and sprites, 14 pairs. Blank unless drawn below.
for e in range(0, 28, 2):
    blank_panel("c", e)

# c 4/5: the icon panel (iconPanel): 0-4 equipment icons (weapon, shield, helm, armour, gloves),
# 15/16 down/up arrows, 22/23 left/right arrows; the other frames are blank.
EQUIP_ICONS = [
    ["......xx", ".....xyx", "....xyx.", "x..xyx..", ".xxyx...", "..xx....", ".x.x....", "x......."],
    [".xxxxxx.", "xyyyyyyx", "xyyzzyyx", "xyzzzzyx", "xyyzzyyx", ".xyyyyx.", "..xyyx..", "...xx..."],
    ["..xxxx..", ".xyyyyx.", "xyyyyyyx", "xyyyyyyx", "xzzzzzzx", "xy....yx", "xy....yx", "........"],
    [".xx..xx.", "xyyxxyyx", "xyyyyyyx", ".xyyyyx.", ".xyyyyx.", ".xyyyyx.", ".xyyyyx.", ".xxxxxx."],
    ["........", ".x.x.x..", ".xyxyx..", ".xyyyx.x", ".xyyyxyx", ".xyyyyx.", "..xyyx..", "..xxxx.."],
]
icons = Canvas(56, 8)
for k, rows in enumerate(EQUIP_ICONS):
    icons.shape(8 * k, 0, rows, {"x": 1, "y": 2, "z": 3})
icons.shape(40, 0, ["xxxxxxx", ".xyyyx.", "..xyx..", "...x..."], {"x": 1, "y": 2})  # down
icons.shape(40, 4, ["...x...", "..xyx..", ".xyyyx.", "xxxxxxx"], {"x": 1, "y": 2})  # up
icons.shape(48, 0, ["...x", "..xx", ".xyx", "xyyx", ".xyx", "..xx", "...x"], {"x": 1, "y": 2})  # left
icons.shape(52, 0, ["x...", "xx..", "xyx.", "xyyx", "xyx.", "xx..", "x..."], {"x": 1, "y": 2})  # right
icon_rects = [(47, 7, 1, 1, 0, 0)] * 64  # blank: one clear pixel
for k in range(5):
    icon_rects[k] = (8 * k, 0, 8, 8, 0, 0)
icon_rects[15], icon_rects[16] = (40, 0, 7, 4, 0, 0), (40, 4, 7, 4, 0, 0)
icon_rects[22], icon_rects[23] = (48, 0, 4, 7, 0, 0), (52, 0, 4, 7, 0, 0)
put("c", 4, frames(icon_rects, [[(0, 0, 0)]] * 8))
put("c", 5, image(56, 8, icons.px, [0, argb(0x202020), argb(0xE0E0E0), argb(0xD04040)]))

# c 6/7: the menu cursor (cursorPanel, frame 0), an arrow pointing right.
ARROW = ["x.......", "xx......", "xyx.....", "xyyx....", "xyyyx...", "xyyyyx..",
         "xyyyx...", "xyyx....", "xyx.....", "xx......", "x......."]
cur = Canvas(8, 11)
cur.shape(0, 0, ARROW, {"x": 1, "y": 2})
put("c", 6, frames([(0, 0, 8, 11, 0, 0)], [[(0, 0, 0)]]))
put("c", 7, image(8, 11, cur.px, [0, argb(0x000000), argb(0xFFE040)]))

# c 8/9: the end picture (panel 26), "THE END" in a frame; frame 0 is anchored at its centre, as
# the closing sequence draws it at (120,160) and fades it in and out by tinting.
END_FONT = {
    "T": ["xxxxx", "..x..", "..x..", "..x..", "..x..", "..x..", "..x.."],
    "H": ["x...x", "x...x", "x...x", "xxxxx", "x...x", "x...x", "x...x"],
    "E": ["xxxxx", "x....", "x....", "xxxx.", "x....", "x....", "xxxxx"],
    "N": ["x...x", "xx..x", "x.x.x", "x..xx", "x...x", "x...x", "x...x"],
    "D": ["xxxx.", "x...x", "x...x", "x...x", "x...x", "x...x", "xxxx."],
}
end = Canvas(160, 60, 2)
end.rect(0, 0, 160, 3, 1), end.rect(0, 57, 160, 3, 1), end.rect(0, 0, 3, 60, 1), end.rect(157, 0, 3, 60, 1)
for k, ch in enumerate("THE END"):
    for j, row in enumerate(END_FONT.get(ch, [])):
        for i, c in enumerate(row):
            if c == "x":
                end.rect(17 + 18 * k + 3 * i, 19 + 3 * j, 3, 3, 3)
put("c", 8, frames([(0, 0, 160, 60, 80, 30)], [[(0, 0, 0)]]))
put("c", 9, image(160, 60, end.px, [0, argb(0xC0A040), argb(0x101848), argb(0xF0F0F0)]))

# c 10/11: the crawl picture (panel 68), a night sky over hills under the moon. The crawl text
# scrolls over it, wrapped at its width, so it spans the screen's 240 px.
pic = Canvas(240, 200, 2)
for x, y in ((20, 30), (61, 12), (95, 48), (140, 22), (203, 60), (31, 90), (120, 84), (226, 110), (75, 130)):
    pic.dot(x, y, 5)
for x in range(240):
    top = 150 + abs(x % 120 - 60) // 3
    pic.rect(x, top, 1, 200 - top, 3)
    pic.rect(x, top + 25, 1, 200 - top - 25, 4)
pic.rect(180, 24, 18, 18, 5)
pic.rect(0, 0, 240, 2, 1), pic.rect(0, 198, 240, 2, 1), pic.rect(0, 0, 2, 200, 1), pic.rect(238, 0, 2, 200, 1)
put("c", 10, frames([(0, 0, 240, 200, 0, 0)], [[(0, 0, 0)]]))
put("c", 11, image(240, 200, pic.px, [0, argb(0x302010), argb(0x101840), argb(0x203020),
                                      argb(0x102010), argb(0xF0E8B0)]))

# c 14/15: shop and inn icons (panel 70): frame = shop kind 0-5, 6 + op-9 first byte (6 inn, 7 revive).
ICONS = [
    ["......x.", ".....xyx", "....xyx.", "...xyx..", "x.xyx...", ".xzx....", ".zxx....", "z..x...."],  # sword
    [".xxxxxx.", "xyyyyyyx", "xyyzzyyx", "xyzzzzyx", "xyyzzyyx", ".xyyyyx.", "..xyyx..", "...xx..."],  # shield
    ["...xx...", "...yy...", "..xzzx..", ".xzzzzx.", ".xzzzzx.", ".xzzzzx.", "..xxxx..", "........"],  # potion
    ["..xxxx..", ".xyyyyx.", "xyyyyyyx", "xyyyyyyx", "xyyyyyyx", "xyyyyyyx", ".xyyyyx.", "..xxxx.."],  # white orb
    ["..xxxx..", ".xxxxxx.", "xxxxxxxx", "xxxyxxxx", "xxxxxxxx", "xxxxxxxx", ".xxxxxx.", "..xxxx.."],  # black orb
    ["..xxx...", ".x...x..", ".x...x..", "..xxx...", "...x....", "...xx...", "...x....", "...xx..."],  # key
    ["........", "x.......", "xyy.....", "xzzzzzzx", "xzzzzzzx", "x......x", "x......x", "........"],  # bed
    ["...xx...", "...xx...", "xxxxxxxx", "xxxxxxxx", "...xx...", "...xx...", "...xx...", "...xx..."],  # cross
]
ic = Canvas(16 * 12, 16)
for k in range(12):  # each 8x8 icon drawn at twice its size
    rows = ICONS[k] if k < 6 else ICONS[6 + (k - 6) % 2]
    for j, row in enumerate(rows):
        for i, ch in enumerate(row):
            if ch in "xyz":
                ic.rect(16 * k + 2 * i, 2 * j, 2, 2, "xyz".index(ch) + 1)
put("c", 14, frames([(16 * k, 0, 16, 16, 0, 0) for k in range(12)], [[(0, 0, 0)]]))
put("c", 15, image(16 * 12, 16, ic.px, [0, argb(0x202020), argb(0xE0E0E0), argb(0xD04040)]))


def vehicle(draw, pal, anims):
    c = Canvas(64, 16)
    for f in range(4):
        draw(c, 16 * f, f)
        c.outline(16 * f, 0, 16, 16, 1)
    return frames([(16 * f, 0, 16, 16, 0, 0) for f in range(4)], anims), image(64, 16, c.px, pal)


def canoe(c, ox, f):
    if f in (0, 2):
        c.rect(ox + 5, 2, 6, 12, 2), c.rect(ox + 7, 4, 2, 8, 3)
    else:
        c.rect(ox + 2, 5, 12, 6, 2), c.rect(ox + 4, 7, 8, 2, 3)


def ship(c, ox, f):
    canoe(c, ox, f)
    c.rect(ox + 7, 0, 2, 9, 3)
    c.rect(ox + 4, 1, 8, 5, 4)


def airship(c, ox, f):
    c.rect(ox + 2, 1, 12, 7, 4)
    c.rect(ox + 5, 9, 6, 4, 2)
    c.rect(ox + (1 if f == 3 else 13 if f == 1 else 7), 10, 2, 2, 3)


BOAT_PAL = [0, argb(0x101010), argb(0x8B5A2B), argb(0x5A3A1A), argb(0xF8F8F0)]
FACING_MOVING = [[(f % 4, 0, 0), (f % 4, 0, 1)] for f in range(8)]
# c 22/23 travel mode 1 (canoe) and c 24/25 travel mode 2 (ship): animation = facing, +4 moving.
for e, draw in ((22, canoe), (24, ship)):
    f, i = vehicle(draw, BOAT_PAL, FACING_MOVING)
    put("c", e, f)
    put("c", e + 1, i)
# c 26/27 travel mode 3: 0-3 facing, 4 parked, 5 take-off, 6 landing, 7 refused (5-7 end).
f, i = vehicle(airship, BOAT_PAL[:4] + [argb(0xC0C0D0)],
               [[(k, 0, 0), (k, 0, -1)] for k in range(4)] + [[(0, 0, 0)]] +
               [[(0, 0, -6 * s) for s in range(10)]] + [[(0, 0, -6 * (9 - s)) for s in range(10)]] +
               [[(0, d, 0) for d in (2, -2, 2, -2, 0)]])
put("c", 26, f)
put("c", 27, i)

# "mg": 40 effect and picture panels (effects by the field and the menu, enemy pictures by the
# battle), blank: 64 frames, 8 animations of 4 steps.
for e in range(0, 80, 2):
    blank_panel("mg", e)

# "e": fight data (GameMap). Entry 0: per group id 0..127, u8 enemy count + that many u8 kinds.
# Entries 1..25: one kind each, 7 x s16: name text, HP, attack, defence, gold, exp, "mg" picture.
KINDS = {
    1: (1311, 8, 4, 1, 6, 6, 36),
    2: (1312, 14, 7, 2, 12, 10, 37),
    3: (1313, 45, 14, 5, 60, 40, 38),
    4: (1314, 1500, 60, 30, 0, 0, 39),  # the last boss (group 123)
}
GROUPS = {0: [1, 1], 1: [2, 1, 2], 123: [4]}  # any other group id is group 0
put("e", 0, b"".join(bytes([len(g)] + g) for g in (GROUPS.get(i, GROUPS[0]) for i in range(128))))
for k in range(1, 26):
    put("e", k, struct.pack("<7h", *KINDS.get(k, KINDS[1])))


# ---------------------------------------------------------------------------------------------
# "ts": tilesets, 256x112 images of 16x16 tiles (tile t at (t % 16 * 16, t / 16 * 16)); frame 0 is
# the whole sheet. Tiles a tileset does not draw are black, so a wrong tile id shows as black.

def tileset(tid, palette, painters):
    c = Canvas(256, 112)
    for t in range(112):
        ox, oy = t % 16 * 16, t // 16 * 16
        c.rect(ox, oy, 16, 16, 0)
    for t, paint in painters.items():
        ox, oy = t % 16 * 16, t // 16 * 16
        c.rect(ox, oy, 16, 16, 0)
        paint(c, ox, oy)
    put("ts", 2 * tid, frames([(0, 0, 256, 112, 0, 0)], [[(0, 0, 0)]]))
    put("ts", 2 * tid + 1, image(256, 112, c.px, palette))


def flat(colour, dots=None, pattern=()):
    """A tile of one colour, with an optional second colour at the listed (x, y) cells."""
    def paint(c, ox, oy):
        c.rect(ox, oy, 16, 16, colour)
        for x, y in pattern:
            c.rect(ox + x, oy + y, 2, 2, dots)
    return paint


def art(colour, back, rows, other=0):
    """rows: "#" in colour, "o" in other, the rest in back."""
    def paint(c, ox, oy):
        c.rect(ox, oy, 16, 16, back)
        c.shape(ox, oy, rows, {"#": colour, "o": other})
    return paint


TREE = ["                ", "       ##       ", "      ####      ", "     ######     ",
        "    ########    ", "     ######     ", "    ########    ", "   ##########   ",
        "  ############  ", "    ########    ", "   ##########   ", "       oo       ",
        "       oo       ", "                ", "                ", "                "]
PEAK = ["                ", "       oo       ", "      o##o      ", "     o####o     ",
        "    o######o    ", "    ########    ", "   ##########   ", "  ############  ",
        "  ############  ", " ############## ", " ############## ", "################",
        "################", "################", "################", "################"]
HOUSE = ["                ", "       ##       ", "     ######     ", "   ##########   ",
         " ############## ", "  oooooooooooo  ", "  oooooooooooo  ", "  oooooooooooo  ",
         "  ooooo  ooooo  ", "  ooooo  ooooo  ", "  ooooo  ooooo  ", "  oooo    oooo  ",
         "  oooo    oooo  ", "  oooo    oooo  ", "                ", "                "]
HOLE = ["                ", "                ", "     oooooo     ", "    oooooooo    ",
        "   oooooooooo   ", "   oooooooooo   ", "   oooooooooo   ", "   oooooooooo   ",
        "   oooooooooo   ", "   oooooooooo   ", "   oooooooooo   ", "   oooooooooo   ",
        "                ", "                ", "                ", "                "]
WAVES = [(2, 3), (10, 7), (4, 11), (12, 13)]
SPECKS = [(3, 3), (11, 5), (6, 10), (13, 12)]

# Tileset 0, the world map. Walkable: tiles below 55 (61 with flag 43), 103 always; 61-65 by ship.
W_PAL = [argb(0x000000), argb(0x58B048), argb(0x80D070), argb(0x1E6B2A), argb(0x2E8B3A),
         argb(0x8FA88A), argb(0xE8C872), argb(0xB8903A), argb(0x8B5A2B), argb(0x6FC8F0),
         argb(0x1F5FB0), argb(0x9FD0FF), argb(0x8D8D8D), argb(0xE0E0E0), argb(0xC03030),
         argb(0x303030)]
G, GL, FD, FM, MARSH, SAND, SANDD, WOOD, RIVER, SEA, FOAM, ROCK, WHITE, RED = range(1, 15)
WT = {"~": 61, ".": 10, "f": 15, "m": 24, "d": 29, "^": 66, "r": 55, "=": 38, "D": 5, "T": 40,
      "C": 41, "*": 66, "P": 10, "B": 61}
tileset(0, W_PAL, {
    5: lambda c, x, y: (c.rect(x, y, 16, 16, SEA), c.rect(x + 2, y, 12, 16, WOOD),
                        [c.rect(x + 2, y + k, 12, 1, 0) for k in (3, 7, 11, 15)]),
    10: flat(G, GL, SPECKS),
    15: art(FD, G, TREE),
    24: flat(MARSH, FM, SPECKS),
    29: flat(SAND, SANDD, SPECKS),
    38: lambda c, x, y: (c.rect(x, y, 16, 16, RIVER), c.rect(x, y + 2, 16, 12, WOOD),
                         [c.rect(x + k, y + 2, 1, 12, 0) for k in (3, 7, 11, 15)]),
    40: art(RED, G, HOUSE, WHITE),
    41: lambda c, x, y: (art(ROCK, G, PEAK)(c, x, y), c.shape(x, y, HOLE, {"o": 0})),
    55: flat(RIVER, FOAM, WAVES),
    61: flat(SEA, FOAM, WAVES),
    66: art(ROCK, G, PEAK),
    103: lambda c, x, y: (c.rect(x, y, 16, 16, G), c.rect(x + 3, y + 2, 10, 13, WHITE),
                          c.rect(x + 6, y + 8, 4, 7, 0), c.rect(x + 3, y + 2, 10, 2, RED)),
})

# Tileset 1, towns. Walkable: tiles below 32; 13 door (opens to 14 while stood on); 45 chest,
# 46 opened chest; 80 sign (examined: global script 9).
T_PAL = [argb(0x000000), argb(0x58B048), argb(0x80D070), argb(0xE0C890), argb(0xB8A070),
         argb(0x9A9A9A), argb(0x5A5A5A), argb(0xC03030), argb(0x801818), argb(0xA0703A),
         argb(0x604018), argb(0x3070D0), argb(0x90C0FF), argb(0x1E6B2A), argb(0xF0F0F0),
         argb(0xF0D020)]
TG, TGL, PATH, PATHD, WALL, WALLD, ROOF, ROOFD, WOOD1, WOOD2, WATER, WATERL, TREE1, TWHITE, GOLD = range(1, 16)
CHEST = ["                ", "                ", "  ############  ", " #oooooooooooo# ",
         " #oooooooooooo# ", " ############## ", " #oooooo##oooo# ", " #oooooo##oooo# ",
         " #oooooooooooo# ", " #oooooooooooo# ", " ############## ", "                ",
         "                ", "                ", "                ", "                "]


def chest_tile(back, edge, wood, open_):
    def paint(c, x, y):
        c.rect(x, y, 16, 16, back)
        c.shape(x, y, CHEST, {"#": edge, "o": wood})
        if open_:
            c.rect(x + 2, y + 3, 12, 3, 0)
    return paint


TOWN_TILES = {
    1: flat(TG, TGL, SPECKS),
    2: flat(PATH, PATHD, SPECKS),
    13: lambda c, x, y: (c.rect(x, y, 16, 16, WALL), c.rect(x + 3, y + 2, 10, 14, WOOD2),
                         c.rect(x + 10, y + 9, 2, 2, GOLD)),
    14: lambda c, x, y: (c.rect(x, y, 16, 16, WALL), c.rect(x + 3, y + 2, 10, 14, 0)),
    20: lambda c, x, y: (c.rect(x, y, 16, 16, WOOD1), [c.rect(x, y + k, 16, 1, WOOD2) for k in (3, 7, 11, 15)]),
    32: lambda c, x, y: (c.rect(x, y, 16, 16, WALL), [c.rect(x, y + k, 16, 1, WALLD) for k in (7, 15)],
                         c.rect(x + 7, y, 1, 7, WALLD), c.rect(x + 15, y + 8, 1, 7, WALLD)),
    33: lambda c, x, y: (c.rect(x, y, 16, 16, ROOF), [c.rect(x, y + k, 16, 1, ROOFD) for k in (3, 7, 11, 15)]),
    34: art(TREE1, TG, TREE),
    35: flat(WATER, WATERL, WAVES),
    45: chest_tile(TG, WOOD2, GOLD, False),
    46: chest_tile(TG, WOOD2, GOLD, True),
    80: lambda c, x, y: (c.rect(x, y, 16, 16, TG), c.rect(x + 2, y + 2, 12, 8, WOOD1),
                         c.rect(x + 7, y + 10, 2, 6, WOOD2), c.rect(x + 4, y + 5, 8, 1, WOOD2)),
}
tileset(1, T_PAL, TOWN_TILES)

# Tileset 2, dungeons. Walkable: tiles below 32 (all walkable ones here are below 14, so the floor
# layer stays 0); 4 damage floor (on maps 28-33 and 39-43); 8 stairs up, 9 stairs down.
D_PAL = [argb(0x000000), argb(0x6A5A48), argb(0x544636), argb(0x7A7A80), argb(0x4A4A50),
         argb(0xD03010), argb(0xFF9020), argb(0xD8D0C0), argb(0x908878), argb(0xA0703A),
         argb(0x604018), argb(0xF0D020), argb(0xF0F0F0)]
DF, DFD, DW, DWD, LAVA, LAVAL, ST1, ST2, DWOOD1, DWOOD2, D_GOLD = range(1, 12)


def stairs(up):
    def paint(c, x, y):
        c.rect(x, y, 16, 16, DFD)
        for k in range(4):
            w = 14 - 3 * k if up else 5 + 3 * k
            c.rect(x + 1, y + 1 + 4 * k, w, 3, ST1)
            c.rect(x + 1, y + 3 + 4 * k, w, 1, ST2)
    return paint


tileset(2, D_PAL, {
    1: flat(DF, DFD, SPECKS),
    4: flat(LAVA, LAVAL, WAVES),
    8: stairs(True),
    9: stairs(False),
    32: lambda c, x, y: (c.rect(x, y, 16, 16, DW), [c.rect(x, y + k, 16, 1, DWD) for k in (7, 15)],
                         c.rect(x + 5, y, 1, 7, DWD), c.rect(x + 12, y + 8, 1, 7, DWD)),
    45: chest_tile(DF, DWOOD2, D_GOLD, False),
    46: chest_tile(DF, DWOOD2, D_GOLD, True),
})


# ---------------------------------------------------------------------------------------------
# Scripts. A script is a list of parts: byte lists, ("label", name), ("jnz", name) (pop; jump when
# not 0) and ("jmp", name). Jump targets are byte offsets in the script, big-endian.

def assemble(parts):
    out, labels, fixups = [], {}, []
    for p in parts:
        if isinstance(p, tuple) and p[0] == "label":
            labels[p[1]] = len(out)
        elif isinstance(p, tuple):
            out += [14 if p[0] == "jnz" else 15, 0, 0]
            fixups.append((len(out) - 2, p[1]))
        else:
            out += list(p)
    for at, name in fixups:
        out[at], out[at + 1] = labels[name] >> 8, labels[name] & 255
    return bytes(out)


def msg(text_id):        return [10, text_id >> 8, text_id & 255]                 # message box
def warp(m, x, y, d):    return [6, m & 255, x, y, d]                              # op 6
def shop(kind, lst):     return [8, kind, lst]
def inn(i, j):           return [9, i, j]                                          # i 0 rest, else revive
def push(v):             return [11, 1, v >> 8 & 255, v & 255]                     # literal
def push_var(sel, *ix):  return [11, 0, sel] + list(ix)                            # selector 1-16
def store(sel, *ix):     return [12, sel] + list(ix)
def set_flag(n, v=1):    return push(v) + store(14, n)                             # unlocked[n]
def set_switch(n, v=1):  return push(v) + store(15, n)                             # cleared[n]
def music(n):            return [23, n]
def fight(terrain, group): return [7, terrain, group]
def show(npc):           return [18, npc]
def hide(npc):           return [19, npc]
def npc_step(npc, d):    return [22, npc, d]
def flash(r, g, b):      return [29, r, g, b]
END = [16]


def script_block(scripts):
    out = struct.pack("<h", len(scripts))
    for s in scripts:
        s = bytes(s) if all(isinstance(b, int) for b in s) else assemble(s)
        out += struct.pack("<h", len(s)) + s
    return out


def rle_columns(grid, legend):
    """grid: rows of characters; written column by column with runs."""
    h, w = len(grid), len(grid[0])
    out = struct.pack("<h", w)
    for x in range(w):
        col = [legend[grid[y][x]] for y in range(h)]
        out += struct.pack("<h", h)
        y = 0
        while y < h:
            n = 1
            while y + n < h and col[y + n] == col[y] and n < 255:
                n += 1
            out += bytes([0x80 | col[y], n]) if n > 1 else bytes([col[y]])
            y += n
    return out


def find(grid, ch):
    return [(x, y) for y, row in enumerate(grid) for x, c in enumerate(row) if c == ch]


def reachable(grid, start, walkable):
    seen, todo = {start}, [start]
    while todo:
        x, y = todo.pop()
        for a, b in ((x + 1, y), (x - 1, y), (x, y + 1), (x, y - 1)):
            if 0 <= b < len(grid) and 0 <= a < len(grid[0]) and (a, b) not in seen and grid[b][a] in walkable:
                seen.add((a, b))
                todo.append((a, b))
    return seen


def local_map(header, grid, legend, triggers, npcs, scripts):
    """triggers: (x, y, script value); npcs: (x, y, event, facing, type, palette, move, layer)."""
    for row in grid:
        assert len(row) == len(grid[0]), row
    out = bytes([header[0], header[1], header[2], header[3], header[4] & 255])
    out += rle_columns(grid, legend)
    out += struct.pack("<h", len(triggers)) + b"".join(bytes(t) for t in triggers)
    out += struct.pack("<h", len(npcs))
    for n in npcs:
        out += bytes([n[0], n[1], n[2], n[3], n[4] & 255, n[5], n[6], n[7]])
    return out + script_block(scripts)


# Message text ids used by the scripts (text.txt).
T_TALK, T_OLD1, T_OLD2, T_BOAT, T_SAGE, T_GUARD, T_WARDEN1, T_WARDEN2, T_ELDER, T_LAST, \
    T_AIRSHIP, T_RAISED, T_CHARM, T_EMPTY, T_SIGN = range(400, 415)

# Music ids set by the entry scripts (op 23): world 3, town 4, dungeon 5.

# ---------------------------------------------------------------------------------------------
# "m" 0: the world map, 256x256 of sea with a main island and a desert islet.
# Legend: ~ sea 61, . grass 10, f forest 15, m marsh 24, d desert 29, ^ mountain 66, r river 55,
# = bridge 38 (no encounters), D dock 5 (the ship docks here), T town 40, C cave 41,
# * the shrine cell (153,147): a mountain that becomes tile 103 with flag 34,
# P the new game's start (grass), B the ship's start (sea).
ISLAND_AT = (128, 128)
ISLAND = [
    "",
    "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~rr",
    "~~~~~~~~~....ff~~~~~~~~~~~~~~~.rr.",
    "~~~~~~~......fff.....~~~~~~~~~.rr..^^^",
    "~~~~~~......ffffff.......~~~~~.rr..^^^^^",
    "~~~~~......fffffff.............rr.^^^^^^^",
    "~~~~~.......ffff...............rr.^^^^^^^^",
    "~~~~.........ff................rr..^^^^^^^",
    "~~~~...........................rr...^^^^^^^",
    "~~~~.....mmm...................rr....^^C^^^",
    "~~~~....mmmmm..................rr.......^^^",
    "~~~~....mmmm...................rr........^^",
    "~~~~.............T.............rr.........^",
    "~~~~.............P.............rr..........",
    "~~BD...........................rr.........",
    "~~~~...........................rr.........",
    "~~~~..............^^^^^^^^^....rr........",
    "~~~~.............^^^^^^^^^^^...rr........",
    "~~~~............^^^^^^^^^^^^^..==.......",
    "~~~~~...........^^^^^^^^^*^^^..rr.......",
    "~~~~~.......fff...........fff..rr......",
    "~~~~~......fffff.........ffff..rr.....",
    "~~~~~~.....fffff..........ff...rr....",
    "~~~~~~......fff...mmm..........rr...",
    "~~~~~~~..........mmmmm.........rr..",
    "~~~~~~~~.........mmmm..........rr.",
    "~~~~~~~~~" + "." * 22 + "rr",
    "~" * 10 + "." * 21 + "rr",
    "~" * 12 + "." * 19 + "rr",
    "~" * 14 + "." * 17 + "rr",
    "~" * 17 + "." * 14 + "rr",
    "~" * 20 + "." * 11 + "rr",
    "~" * 24 + "." * 7 + "rr",
    "~" * 28 + "." * 3 + "rr",
    "~" * 31 + "rr",
    "",
]
ISLET_AT = (210, 224)  # key item 100 works inside x 214-224, y 228-235
ISLET = [
    "",
    "~~~~~dddddd",
    "~~~ddddddddddd",
    "~~dddddddddddd",
    "~Dddd..dddddd",
    "~Dddd..ddddddd",
    "~~dddddddddddd",
    "~~ddddddddddd",
    "~~~dddddddd",
    "~~~~dddddd",
]
WORLD = [["~"] * 256 for _ in range(256)]
for (ox, oy), part in ((ISLAND_AT, ISLAND), (ISLET_AT, ISLET)):
    for j, row in enumerate(part):
        for i, ch in enumerate(row):
            WORLD[oy + j][ox + i] = ch
WORLD = ["".join(r) for r in WORLD]
(TOWN_XY,), (CAVE_XY,), (SHRINE_XY,), (START_XY,), (SHIP_XY,) = (find(WORLD, k) for k in "TC*PB")
assert SHRINE_XY == (153, 147), SHRINE_XY
W_WALK = set(".fmd=DTCP")
land = reachable(WORLD, START_XY, W_WALK)
assert TOWN_XY in land and CAVE_XY in land and (SHRINE_XY[0], SHRINE_XY[1] + 1) in land
CAVE_EXIT = (CAVE_XY[0], CAVE_XY[1] + 1)
assert WORLD[CAVE_EXIT[1]][CAVE_EXIT[0]] == "."

WORLD_SCRIPTS = [[] for _ in range(35)]
WORLD_SCRIPTS[0] = music(3)                                                   # entry
WORLD_SCRIPTS[1] = warp(1, 14, 15, 2)                                         # trigger 0: the town
WORLD_SCRIPTS[2] = warp(2, 2, 2, 0)                                           # trigger 1: the cave
# Script 34 runs while flag 44 is set and flag 26 clear (key item 100 used on the islet): the
# flying vehicle appears where the party stands, and flag 26 ends the event.
WORLD_SCRIPTS[34] = (push_var(7, 0) + store(12, 0) + push_var(7, 1) + store(12, 1) + push(0) +
                     store(12, 2) + set_flag(26) + msg(T_AIRSHIP))
put("m", 0, local_map((0, 0, 0, 0, 0), WORLD, WT,
                      [(TOWN_XY[0], TOWN_XY[1], 0), (CAVE_XY[0], CAVE_XY[1], 1)], [], WORLD_SCRIPTS))

# "m" 1: the town (tileset 1; the padding outside the map is trees, cp 29).
# Legend: t tree 34, . grass 1, : path 2, # wall 32, r roof 33, f floor 20, D door 13, w water 35,
# S sign 80, c chest 45 (chest 0).
TOWN = [
    "tttttttttttttttttttttttttttt",
    "t..........................t",
    "t.rrrrrrr..rrrrrrr..rrrrrr.t",
    "t.#fffff#..#fffff#..#ffff#.t",
    "t.#fffff#..#fffff#..#ffff#.t",
    "t.###D###..###D###..##D###.t",
    "t....:........:.......:....t",
    "t....::::::::::::::::::....t",
    "t.............:............t",
    "t..c..........:........S...t",
    "t.........www.:.www........t",
    "t.........www.:.www........t",
    "t.............:............t",
    "t.............:............t",
    "t.............:............t",
    "t............::............t",
    "ttttttttttttt::ttttttttttttt",
]
TL = {"t": 34, ".": 1, ":": 2, "#": 32, "r": 33, "f": 20, "D": 13, "w": 35, "S": 80, "c": 45}
TOWN_EXIT = warp(0, START_XY[0], START_XY[1], 0)
# NPCs: (x, y, event, facing, type, palette, move mode, upper layer) and their scripts.
TOWN_NPCS = [
    ((5, 3, 0, 0, 0, 0, 0, 0), inn(0, 0)),                       # 0 inn keeper
    ((14, 3, 1, 0, 1, 0, 0, 0), shop(2, 0)),                     # 1 items
    ((22, 3, 2, 0, 2, 0, 0, 0), shop(3, 0)),                     # 2 white magic
    ((6, 12, 3, 0, 3, 0, 0, 0), shop(0, 0)),                     # 3 weapons
    ((8, 12, 4, 0, 4, 0, 0, 0), shop(1, 0)),                     # 4 armour
    ((19, 12, 5, 0, 5, 0, 0, 0), shop(4, 0)),                    # 5 black magic
    ((21, 12, 6, 0, 6, 0, 0, 0), shop(5, 0)),                    # 6 key-item seller
    ((25, 12, 7, 0, 7, 0, 0, 0), inn(1, 0)),                     # 7 priest: revive
    ((17, 14, 8, 0, 8, 0, 1, 0), msg(T_TALK)),                   # 8 talker, wanders
    ((4, 14, 9, 0, 10, 0, 0, 0),                                 # 9 old man: a switch and a jump
     [push_var(15, 200), ("jnz", "again"), msg(T_OLD1), set_switch(200), END,
      ("label", "again"), msg(T_OLD2)]),
    ((2, 10, 10, 0, 11, 0, 0, 0), set_flag(16) + set_flag(43) + msg(T_BOAT)),   # 10 ship and canoe
    ((24, 14, 11, 0, 12, 0, 0, 0), set_flag(34) + msg(T_SAGE)),  # 11 the shrine rises (crawl tile)
    ((14, 13, 12, 0, 13, 0, 0, 0), msg(T_GUARD) + flash(255, 255, 255) + npc_step(12, 3)),  # 12 guard
]
town_walk = reachable(TOWN, (14, 15), set(".:fD"))
assert {(5, 4), (14, 4), (22, 4), (3, 10), (23, 10), (13, 15)} <= town_walk
for (x, y, *_), _s in TOWN_NPCS:
    assert TOWN[y][x] in ".:f", (x, y)
put("m", 1, local_map((1, 0, 0, 0, -1), TOWN, TL, [(13, 16, 0), (14, 16, 0)],
                      [n for n, _ in TOWN_NPCS],
                      [music(4), TOWN_EXIT] + [s for _, s in TOWN_NPCS]))

# "m" 2 and 28: the cave (tileset 2; padding is rock). 28 is the lower floor: damage floors only
# hurt on maps 28-33 and 39-43. Legend: # rock 32, . floor 1, < stairs up 8, > stairs down 9,
# ! damage floor 4, c chest 45.
DL = {"#": 32, ".": 1, "<": 8, ">": 9, "!": 4, "c": 45, "E": 1, "G": 1, "F": 1}
CAVE1 = [
    "####################",
    "#.<......c#........#",
    "#.........#.######.#",
    "#####.#####.#....#.#",
    "#c....#.....#.>..#.#",
    "#.....#.....#....#.#",
    "###.###.###.####...#",
    "#..................#",
    "####################",
]
CAVE2 = [
    "####################",
    "#.<.....!!!!!......#",
    "#.......#####.....##",
    "###############.####",
    "###############G####",
    "###############.####",
    "#..................#",
    "#.c..E.#####..F....#",
    "#..c...#####.......#",
    "####################",
]
assert find(CAVE1, ">")[0] == (14, 4) and find(CAVE2, "<")[0] == (2, 1)
assert (14, 5) in reachable(CAVE1, (2, 2), set(".<>"))
assert (5, 6) in reachable(CAVE2, (2, 2), set(".<!G"))
put("m", 2, local_map((2, 0, 0, 0, 0), CAVE1, DL, [(2, 1, 0), (14, 4, 1)], [],
                      [music(5), warp(0, CAVE_EXIT[0], CAVE_EXIT[1], 0), warp(28, 2, 2, 0)]))
# NPC 0 the warden (type 27: pre-fight effect for groups 119-122), 1 the elder (appears once the
# warden is beaten, switch 201; sets flag 27, the class raise), 2 the last warden (group 123: the
# closing crawl after the win).
CAVE2_NPCS = [
    ((15, 4, 0, 2, 27, 0, 0, 0),
     msg(T_WARDEN1) + fight(0, 119) + set_switch(201) + hide(0) + show(1) + msg(T_WARDEN2)),
    ((5, 7, 1, 0, 15, 0, 0, 0), msg(T_ELDER) + set_flag(27)),
    ((14, 7, 2, 1, 16, 0, 0, 0), msg(T_LAST) + fight(0, 123)),
]
put("m", 28, local_map((2, 0, 0, 0, 1), CAVE2, DL, [(2, 1, 0)], [n for n, _ in CAVE2_NPCS],
                       [[music(5), push_var(15, 201), ("jnz", "won"), hide(1), END,
                         ("label", "won"), hide(0)],
                        warp(2, 14, 5, 0)] + [s for _, s in CAVE2_NPCS]))

# "m" 68: the global scripts. 0-3 the walk steps (up, down, right, left; op 1 direction 0 y+1,
# 1 x-1, 2 y-1, 3 x+1); 4 the history-pop warp (bytes 2-4 are overwritten with map, x, y); 5 the
# exit warp (map 0 at 0,0 keeps the saved world position); 6 after the class raise; 7 the flag-41
# event; 8 a chest already opened; 9 tile 80 examined.
put("m", 68, script_block([
    [1, 2], [1, 0], [1, 3], [1, 1],
    [27] + warp(0, 0, 0, 0),
    [26] + warp(0, 0, 0, 0),
    msg(T_RAISED), msg(T_CHARM), msg(T_EMPTY), msg(T_SIGN),
]))


# ---------------------------------------------------------------------------------------------
# "cp": the game tables.

def table(rows):
    """s16 rows, s16 columns, then the values as s16."""
    cols = max((len(r) for r in rows), default=0)
    out = struct.pack("<hh", len(rows), cols)
    for r in rows:
        out += struct.pack("<%dh" % cols, *(list(r) + [0] * (cols - len(r))))
    return out


# cp 0-15 (MainCanvas.loadTables)
WEAPONS = [[0, 0, -1, 0, 0]] + [[0, 0, -1, 5 + 3 * i, 5 + i, 0] for i in range(40)]  # 0 unarmed; [2] class mask, [3] attack, [4] accuracy; row = item - 7
ARMOUR = [[-1, 0, 0, 0, 0]] + [[-1, 2 + i, 1, 0, 0] for i in range(40)]  # [0] class mask, [1] defence, [2] evasion penalty, [4] flags; row = item - 48
ITEMS = [[0, 0, 255]] * 106  # [0] price, [2] icon frame (255 none), row = item id
for i in range(8, 89):  # equipment shows an icon (iconPanel, "c" 4/5): 0 weapon, 1 shield, 2 helm, 3 armour, 4 gloves
    ITEMS[i] = [0, 0, 0 if i < 48 else 3 if i < 65 else 1 if i < 74 else 2 if i < 81 else 4]
ITEMS[48] = [0, 0, 255]
for i, price in [(1, 50), (2, 200), (3, 80), (4, 75), (5, 250), (6, 800), (8, 60), (9, 120),
                 (10, 200), (11, 300), (12, 450), (49, 50), (50, 150), (65, 40), (66, 110),
                 (74, 30), (104, 500)]:
    ITEMS[i] = [price] + ITEMS[i][1:]
ACTIONS = [[0] * 11 for _ in range(94)]  # [0] use type, [1] target, [2] amount, [4] effect, [5] "mg" panel, [9] class mask, [10] price
ACTIONS[1] = [0, 16, 30, 0, 7, 0, 0, 0, 0, -1, 100]  # a heal spell
ACTIONS[2] = [2, 0, 25, 0, 1, 0, 0, 0, 0, 0x1E1E, 100]  # a damage spell, battle only; classes 1-4 (7-10)
ACTIONS[3] = [0, 16, 20, 0, 7, 0, 0, 0, 0, -1, 150]  # a small heal spell
ACTIONS[4] = [0, 16, 4, 0, 8, 0, 0, 0, 0, -1, 150]  # clears poison
ACTIONS[22] = [0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 300]  # the exit spell (global script 5)
ACTIONS[51] = [0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 300]  # the warp-back spell (global script 4)
ACTIONS[91] = [0, 16, 30, 0, 7, 0, 0, 0, 0, 0, 0]  # item 1: restore 30 HP
ACTIONS[92] = [0, 16, 0, 0, 15, 0, 0, 0, 0, 0, 0]  # item 2: full HP
ACTIONS[93] = [0, 16, 4, 0, 8, 0, 0, 0, 0, 0, 0]  # item 3: clears poison
INN = [[30, 100]] * 7  # [j][0] rest, [j][i] revive
EXP = [4 * (i + 1) * (i + 1) for i in range(50)]  # exp / 10 for the next level
# map-0 zones -> location text 1263 + zone; the last zone is the sea (tiles 61-65)
ZONES = [[0, 0, 255, 255], [205, 220, 230, 240], [0, 0, 0, 0]]
PAGES = [[0, 0]] * 69  # per map: [0] area text 1263 + n, [1] floor (< 0 text 1293, > 0 text 1294)
PAGES[1], PAGES[2], PAGES[28] = [3, 0], [4, -1], [4, -2]
UNITS = [[35, 20, 5, 10, 1, 5, 20, 5, 0, 0]]  # HP, 5 stats, 3 signed bytes, level-1 charges
ENCOUNTERS = [1] * 8 * 70  # 8 bytes per group: u8 fight group
# Shop stock per kind (0 weapons, 1 armour, 2 items, 3/4 spells, 5 special), one row per list:
# five ids, then the count of ids in the row (index 5). Kind 5 opens on list 1 once flag 10 is set
# (buying an id of 89 and up sets it).
SHOPS = [
    [[8, 9, 10, 11, 12, 5]],
    [[49, 50, 65, 66, 74, 5]],
    [[1, 2, 3, 4, 5, 5]],
    [[1, 3, 4, 0, 0, 3]],  # spells 1-4 are spell level 0, which holds three: one is refused
    [[2, 22, 51, 0, 0, 3]],
    [[104, 0, 0, 0, 0, 1], [1, 2, 3, 0, 0, 3]],
]
for e, t in enumerate([WEAPONS, ARMOUR, ITEMS, ACTIONS, INN, [EXP], ZONES, PAGES, UNITS, [ENCOUNTERS]] + SHOPS):
    put("cp", e, table(t))

# cp 26: overview markers (x, y); the first 9 are drawn in one colour, the rest in another.
MARKERS = [TOWN_XY, CAVE_XY, SHRINE_XY]
put("cp", 26, struct.pack("<h", len(MARKERS)) + b"".join(bytes(m) for m in MARKERS))
# cp 27: rectangles (minX, minY, maxX, maxY) where river tiles give fight terrain 3 instead of 2.
RIVER_RECTS = [(159, 128, 160, 140)]
put("cp", 27, struct.pack("<h", len(RIVER_RECTS)) + b"".join(bytes(r) for r in RIVER_RECTS))
# cp 28: chests (map, x, y, item, amount); the row is the chest's cleared[] flag. Items 89-105 are
# key items (message 1246 + id - 89; 100 also sets flag 8); ids 106 and up are gold (amount -1 =
# 45000, -2 = 65000). Coordinates are signed bytes, so below 128.
CHESTS = [
    (1, 3, 9, 1, 3),
    (2, 9, 1, 106, 150),
    (28, 3, 8, 100, 1),
    (28, 2, 7, 5, 1),
    (2, 1, 4, 106, -1),
]
for m, x, y, *_ in CHESTS:
    grid = {1: TOWN, 2: CAVE1, 28: CAVE2}[m]
    assert grid[y][x] == "c", (m, x, y)
put("cp", 28, struct.pack("<h", len(CHESTS)) +
    b"".join(struct.pack("<bbbhh", *c) for c in CHESTS))
# cp 29: default tile per map id (the padding and every 0 tile of a local map).
DEFAULT_TILES = [0] * 69
DEFAULT_TILES[1], DEFAULT_TILES[2], DEFAULT_TILES[28] = 34, 32, 32
put("cp", 29, struct.pack("<h", len(DEFAULT_TILES)) + bytes(DEFAULT_TILES))


# ---------------------------------------------------------------------------------------------
# "ss" 0: the new game's party.

def save_record(members, gold, stage, pos, ship, air, tile, flags=()):
    """A save record as GameState.saveSaveData writes it (big-endian). A member is (name, class,
    level, HP, five stats, {spell level: (charges, [known spells])}, five equipment values,
    accuracy %, evasion %)."""
    out = b""
    for name, cls, level, hp, stats, spells, equip, accuracy, evasion in members:
        out += struct.pack(">ihBBihh", -1, cls, 0, level, 0, hp, hp)
        raw = name.encode("utf-8")
        out += bytes([len(raw)]) + raw
        for k in range(8):
            charges, known = spells.get(k, (0, []))
            out += bytes([charges, charges] + (known + [0, 0, 0])[:3])
        out += bytes(stats) + struct.pack(">hhh", accuracy, evasion, 0) + bytes(equip)
    items = [(1, 5), (2, 2)] + [(0, 0)] * 62
    out += b"".join(bytes(i) for i in items) + bytes(20)
    out += struct.pack(">biiib", tile, gold, 0, 0, stage)
    out += bytes([pos[0], pos[1], pos[2], ship[0], ship[1], 0, 0, 0, air[0], air[1], 0, 0])
    out += bytes(1 if i in flags else 0 for i in range(256)) + bytes(256)
    out += bytes([0, 0]) + struct.pack(">36h", *([0] * 36)) + struct.pack(">b", -1)
    return out


# On the world map beside the town, facing it; the ship waits at the west dock.
put("ss", 0, save_record([
    ("Ash", 0, 1, 35, [20, 5, 10, 1, 5], {}, [1, 0, 0, 0, 0], 90, 10),
    ("Bex", 1, 1, 30, [5, 10, 15, 5, 15], {}, [2, 0, 0, 0, 0], 85, 15),
    ("Cai", 3, 1, 28, [5, 5, 10, 20, 5], {0: (2, [1])}, [0, 0, 0, 0, 0], 75, 10),
    ("Dee", 4, 1, 25, [1, 10, 10, 20, 5], {0: (2, [2]), 4: (1, [51]), 5: (1, [22])}, [0, 0, 0, 0, 0], 70, 10),
], gold=500, stage=0, pos=(START_XY[0], START_XY[1], 2), ship=SHIP_XY, air=(0, 0), tile=WT["P"]))
