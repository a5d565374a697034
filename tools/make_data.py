#!/usr/bin/env python3
"""Writes the placeholder data files into src/main/resources (run from the repo root).

A pack ("/1" ... "/11", "/EN") is one part: s16 block count T, s16 part count 1, s16 first block 0,
then T+1 u32 offsets from the file start, then the blocks. A block is empty (0 bytes, read as
byte[0]) or a flag byte 00 followed by its raw payload. Numbers are little-endian.
"""
import math, os, struct, zlib

OUT = 'src/main/resources'
SHIFT = 8    # Config.fixedShift: one unit = 256, a full turn = 256 angle steps
BITS = 12    # Config.stringBlockBits: string id = block << BITS | index

def le(fmt, *v):
    return struct.pack('<' + fmt, *v)

def pack(blocks):
    body = [b'\0' + b if b else b'' for b in blocks]
    offs = [10 + 4 * len(body)]
    for b in body:
        offs.append(offs[-1] + len(b))
    return le('3h%dI' % len(offs), len(body), 1, 0, *offs) + b''.join(body)

def value(kind, vals):
    """Serialized short[] (kind 1) or int[] (kind 2) of s16 elements, as Game.parseObject reads."""
    n = len(vals)
    head = bytes([0x18 | kind]) + le('H', n) if n > 255 else bytes([0x10 | kind, n])
    return head + le('%dh' % n, *vals)

def strings(slot, texts):
    """String block: u8 slot, s32 count, count s32 end offsets, UTF-8 bytes."""
    data, ends = [t.encode('utf-8') for t in texts], []
    for d in data:
        ends.append((ends[-1] if ends else 0) + len(d))
    return bytes([slot]) + le('i%di' % len(ends), len(ends), *ends) + b''.join(data)

def record(*vals):
    """Unit record of /5 and /6: u8 count, then count s16 values."""
    return bytes([len(vals)]) + le('%dh' % len(vals), *vals)

def png(w, h, rgba):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>2I5B', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

# 3x5 glyphs, one octal digit per row (4 = left pixel); lower case uses the upper-case glyph.
GLYPHS = dict(zip(
    ' 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:;!?-+=\'"/()%_#*<>[]&',
    ('00000 75557 26227 71747 71317 55711 74717 74757 71122 75757 75717 25755 65656 34443 65556 74647'
     ' 74644 34553 55755 72227 11152 55655 44447 57755 65555 25552 65644 25563 65655 34216 72222 55557'
     ' 55552 55775 55255 55222 71247 00002 00024 02020 02024 22202 61202 00700 02720 07070 22000 55000'
     ' 11244 12221 42224 51245 00007 57575 52500 12421 42124 32223 62226 25253').split()))

def sheet(pals, modules, frames, anims):
    """TileMap block (formats/TileMap.md). modules: (w, h, colour index or bytes of indices);
    frames: (left, top, w, h, parts [(module, x, y, flags)], anchors [(type, x, y)]);
    anims: lists of steps (frame, ms, dx, dy, flags)."""
    out = bytes([len(pals), len(pals[0])]) + b''.join(le('%dI' % len(p), *p) for p in pals)
    out += le('H', len(modules))
    for w, h, px in modules:
        out += le('2HB', w, h, 0 if isinstance(px, int) else 1) + (bytes([px]) if isinstance(px, int) else px)
    out += le('H', len(frames))
    for left, top, w, h, parts, anchors in frames:
        out += le('2h2HB', left, top, w, h, len(parts)) + b''.join(le('H2hB', *p) for p in parts)
        out += bytes([len(anchors)]) + b''.join(le('B2h', *a) for a in anchors)
    out += le('H', len(anims))
    for steps in anims:
        out += le('H', len(steps)) + b''.join(le('2H2hB', *st) for st in steps)
    return out

def font(scale):
    """Frames 0..94 = chars 32..126 (the /2 map); ink = colour 1, one palette per text colour."""
    mods, index = [], {}
    for ch, rows in GLYPHS.items():
        bits = [int(r, 8) >> (2 - x) & 1 for r in rows for _ in range(scale) for x in range(3) for _ in range(scale)]
        index[ch] = len(mods)
        mods.append((3 * scale, 5 * scale, bytes(bits)))
    frames = []
    for c in range(32, 127):
        ch = chr(c).upper() if chr(c).upper() in GLYPHS else '?'
        parts = [] if ch == ' ' else [(index[ch], 0, scale, 0)]
        frames.append((0, 0, 4 * scale, 7 * scale, parts, []))
    inks = [0xFFFFFFFF, 0xFFFFE060, 0xFF90C8FF, 0xFF909090, 0xFFFFA040, 0xFFFFFFC0, 0xFF80FF80, 0xFFFF8080]
    return sheet([[0, ink] for ink in inks], mods, frames, [[(0, 100, 0, 0, 0)]])

def tileset(i):
    """Tiles 40 x 40: frame 0 back wall, 1 floor, 2 edge; two palettes (the second darker)."""
    cols = [0xFF203048 + 0x080808 * (i % 4), 0xFF506038, 0xFF707070]
    pals = [[0] + cols, [0] + [c & 0xFF7F7F7F for c in cols]]
    return sheet(pals, [(40, 40, k + 1) for k in range(3)],
                 [(0, 0, 40, 40, [(k, 0, 0, 0)], []) for k in range(3)], [[(0, 100, 0, 0, 0)]])

def layers(stage):
    """/8 blocks base, base+1, base+2 of one layer pair (back wall, then floor): cols, rows /
    tile values / flags (empty block = all 0)."""
    cols, rows = 40 + 10 * stage, 12
    back = bytes([1] * (cols * rows))
    front = bytes([0] * (cols * (rows - 4)) + [3] * cols + [2] * (cols * 3))
    return [le('2H', cols, rows), back, b''], [le('2H', cols, rows), front, b'']

def wav(seconds):
    n = int(8000 * seconds)
    return (b'RIFF' + le('I', 36 + n) + b'WAVEfmt ' + le('IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + le('I', n) + b'\x80' * n)

def midi(seconds):
    """A silent standard MIDI file: one track, tempo 120 (192 ticks a second), its end at seconds."""
    ticks = seconds * 192
    vlq = bytes([ticks & 127])
    ticks >>= 7
    while ticks:
        vlq = bytes([ticks & 127 | 128]) + vlq
        ticks >>= 7
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + vlq + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track

FULL = {3, 9, 22, 60}                        # full-screen pictures (backdrop, splash, zoom)
UI = {6, 7, 24, 37, 40, 55, 56, 62, 63}      # panels, HUD, menus, bars, icons
# Sheets whose modules Game.loadSprite builds by number (buildModuleImages, buildModuleImage): module count needed.
MODULES = {4: 136, 5: 366, 6: 13, 7: 130, 13: 13, 18: 156, 20: 123, 22: 10, 25: 382, 32: 366, 55: 63, 58: 66}
PLAYER, FIGHTER, BOSS = 16, 39, 52           # unit sheets named by the /6 records
# Player animations that strike (PlayerCharacter's per-state table: attack and skill states).
HITS = {25, 26, 27, 28, 29, 30, 31, 32, 33, 35, 37, 115, 132, 263, 266, 393, 414}
WALKS = {7, 15}

def boxes(nf, na, w, h, argb, feet=False, modules=1):
    """nf frames that all show one w x h box of colour argb (above the ground point when feet),
    na animations: animation a shows frame min(a, nf - 1) for 100 ms."""
    left, top = (-w // 2, -h) if feet else (0, 0)
    frame = (left, top, w, h, [(0, left, top, 0)], [])
    return sheet([[0, argb]] * 5, [(w, h, 1)] * modules, [frame] * nf,
                 [[(min(a, nf - 1), 100, 0, 0, 0)] for a in range(na)])

def fighter(argb, player):
    """Frames: 0 stand, 1 step, 2 wind-up, 3 strike (arm out, anchor type 2 = hit frame), 4 hurt,
    5 down. A fighter's animations 0..4 are idle, walk, attack, hurt, death (unit-records.md);
    the player's are idle but for HITS (attack) and WALKS."""
    body, arm = (0, -24, -80, 0), (1, 24, -60, 0)
    frames = [(-24, -80, 48, 80, p, a) for p, a in (([body], []), ([(0, -24, -84, 0)], []), ([body, (1, -40, -60, 0)], []),
              ([body, arm], [(2, 52, -54)]), ([(2, -24, -80, 0)], []))] + [(-40, -24, 80, 24, [(3, -40, -24, 0)], [])]
    stand, walk, attack = [(0, 200, 0, 0, 0)], [(1, 150, 0, 0, 0), (0, 150, 0, 0, 0)], [(2, 120, 0, 0, 0), (3, 160, 0, 0, 0), (2, 120, 0, 0, 0)]
    if player:
        anims = [attack if a in HITS else walk if a in WALKS else stand for a in range(423)]
    else:
        anims = [stand, walk, attack, [(4, 300, 0, 0, 0)], [(5, 800, 0, 0, 0)]]
    pal = [0, argb, 0xFFE0E0E0, 0xFFFFFFFF]
    return sheet([pal] * 5, [(48, 80, 1), (28, 12, 2), (48, 80, 3), (80, 24, 1)], frames, anims)

# Menu screens. The entries of each menu script (/5 block) at the touch areas Game tests for
# them: x, y, w, h, entry id (as Game keeps it in menuEntries).
ENTRIES = {
    1: [(31, 143, 249, 51, 267), (32, 343, 166, 51, 62), (219, 280, 165, 51, 268), (417, 25, 345, 51, 69),
        (596, 382, 169, 51, 75)],                                              # main menu (5)
    2: [(37, 180, 341, 51, 105), (37, 334, 205, 51, 100), (419, 120, 341, 51, 269), (419, 28, 205, 51, 101),
        (419, 238, 244, 48, 70), (419, 305, 244, 50, 60), (591, 376, 168, 51, 333)],   # pause (7)
    3: [(230, 188 + 95 * i, 111, 51, e) for i, e in enumerate((30, 291, 91))] + [(417, 30, 346, 51, 46),
        (417, 125, 346, 51, 90), (603, 224, 162, 51, 73), (558, 329, 206, 51, 71)],    # options (6)
    6: [(36, 166 + 70 * i, 192, 48, 238 + i) if i < 4 else (421, 36 + 70 * (i - 4), 192, 48, 238 + i)
        for i in range(10)],                                                   # stage select (19)
    7: [(33, 192, 351, 109, 229), (427, 33, 330, 50, 101), (427, 243, 330, 50, 60)],   # mission failed (15)
}
# The upgrade shop (20, block 8) keeps no entry list: per row its icon box, then tiers 0, 1, 2.
SHOP = [b for r in range(3) for b in ((460, 16 + 140 * r, 80, 80), (531, 16 + 140 * r, 83, 89),
                                       (614, 59 + 140 * r, 63, 86), (679, 20 + 140 * r, 80, 80))]
# Pictures (x, y, w, h, colour): the backdrop of the menus and the stage loader, the title's and
# the help page.
PICTURES = {'backdrop': (0, 0, 800, 480, 0xFF141C28), 'title': (0, 0, 800, 480, 0xFF2C4470),
            'help': (20, 16, 760, 400, 0xFF2A4C3A)}
# An entry as drawn, under the cursor (its animation + 1) and disabled (+ 2); the first and the
# last inside a dark edge (EDGE), so that boxes side by side stay apart.
INKS = (0xFF34567E, 0xC0F0C040, 0xFF44444C)
EDGE = 0xFF0C1018
# Frame 44, which Game.drawMenu draws at (400, 240) on the options opened from pause (five
# entries): the backdrop over the two boxes of the options script that list lacks (73 and 71).
PATCH = (156, -18, 210, 160, PICTURES['backdrop'][4])

def menu_sheet():
    """Sheet 55: the 80 frames and 64 animations (64 x 32 boxes, but PATCH) the code draws by
    number, then an animation per picture and, per size of a menu box, three (INKS). Returns the
    sheet and the animation of each picture name and the first of each box size (w, h)."""
    sizes = sorted({(w, h) for es in ENTRIES.values() for _, _, w, h, _ in es} | {(w, h) for _, _, w, h in SHOP})
    looks = [[(0, 0, w, h, c)] for _, _, w, h, c in PICTURES.values()]
    looks += [[(0, 0, w, h, c)] if c == INKS[1] else [(0, 0, w, h, EDGE), (2, 2, w - 4, h - 4, c)]
              for w, h in sizes for c in INKS]
    used = sorted({part[2:] for look in looks + [[PATCH]] for part in look})
    cols = [0, 0x60A0A0C0] + sorted({c for _, _, c in used})
    mods = [(64, 32, 1)] * MODULES[55] + [(w, h, cols.index(c)) for w, h, c in used]
    def frame(look):    # bounds of its first part, which holds the others
        return look[0][:4] + ([(MODULES[55] + used.index(part[2:]), part[0], part[1], 0) for part in look], [])
    frames = [(0, 0, 64, 32, [(0, 0, 0, 0)], [])] * 80
    frames[44] = frame([PATCH])
    frames += [frame(look) for look in looks]
    anims = [[(min(a, 79), 100, 0, 0, 0)] for a in range(64)] + [[(80 + k, 100, 0, 0, 0)] for k in range(len(looks))]
    first = dict(zip(PICTURES, range(64, 64 + len(PICTURES))))
    first.update((s, 64 + len(PICTURES) + 3 * k) for k, s in enumerate(sizes))
    return sheet([cols] * 5, mods, frames, anims), first

def menu_scripts():
    """/5 blocks {block: script}: each menu's backdrop (kind 0, layer 1), then a kind 1 unit per
    ENTRIES row ([6] the first animation of its size, [11] its entry id), for the shop a kind 0
    box per SHOP area; the title (block 0) shows its picture, the help (block 5) its page, and the
    stage loader's scripts (9..33) the backdrop it repaints once the stage is loaded."""
    anims = menu_sheet()[1]
    def picture(name, layer):
        return record(0, 0, PICTURES[name][0], PICTURES[name][1], 55, 0, anims[name], 0, 0, layer, -1, 100)
    out = {0: picture('title', 1), 5: picture('backdrop', 1) + picture('help', 2)}
    for block, entries in ENTRIES.items():
        out[block] = picture('backdrop', 1) + b''.join(record(1, e, x, y, 55, 0, anims[(w, h)], 0, 0, 100, -1, e)
                                                        for x, y, w, h, e in entries)
    out[8] = picture('backdrop', 1) + b''.join(record(0, k + 1, x, y, 55, 0, anims[(w, h)], 0, 0, 100, -1, 100)
                                                for k, (x, y, w, h) in enumerate(SHOP))
    out.update((i, picture('backdrop', 1)) for i in range(9, 34))
    return out

def sprites(i):
    if i < 3:
        return font(3 if i == 0 else 2)
    if i == 55:
        return menu_sheet()[0]
    if i in FULL:
        return boxes(16, 16, 800, 480, 0xFF101828, modules=MODULES.get(i, 1))
    if i in UI:
        return boxes(372 if i == 7 else 80, 137 if i == 7 else 64, 64, 32, 0x60A0A0C0, modules=MODULES.get(i, 1))
    if i in (PLAYER, FIGHTER, BOSS):
        return fighter({PLAYER: 0xFF3070D0, FIGHTER: 0xFFC04030, BOSS: 0xFF9030A0}[i], i == PLAYER)
    # sheet 14 also holds the player's marker (kind 21): the timed choice's prompts 108..117
    return boxes(64, 118 if i == 14 else 64, 24, 24, 0xA0E0C040, feet=True, modules=MODULES.get(i, 1))

def stage(s):
    """/6 block of stage s (formats/unit-records.md): a wall zone (94) over the back wall, the
    player (6), fighters (10) and on the last stage a boss (20), on the floor band y 400..440 of the
    layers (stages 2 and 7 have none: 800 px). Stage 0 also has a trigger zone for cinematic 1."""
    w = 800 if s in (2, 7) else (40 + 10 * s) * 40
    recs = [record(94, 90, 0, 0, -1, 0, -1, w, 380, 100, -1, 100),
            record(6, 1, 150, 420, PLAYER, 0, 0, 0, 300, 100, -1, 100, 0, 0, 0, 40, 0, 4, 0)]
    for k in range(min(2 + s // 2, (w - 500) // 100)):
        recs.append(record(10, 100 + k, 500 + k * (w - 600) // (2 + s // 2), 400 + 15 * (k % 3), FIGHTER,
                           0, 0, 0, 120 + 10 * s, 100, -1, 100, 0, 0, 0, 20 + 2 * s, 50, 2, 24 - s))
    if s == 0:
        recs.append(record(94, 91, 300, 380, -1, 0, -1, 60, 100, 100, 1, 100))
    if s == 9:
        recs.append(record(20, 200, w - 300, 420, BOSS, 0, 0, 0, 500, 100, -1, 100, 0, 0, 0, 40, 60, 2, 16))
    return b''.join(recs)

def cinematic():
    """Stage 0: one cinematic (id 1) with a track of type 0. Its frame at step 0 opens a dialog box
    (op 100: unit 0 = none, first and last line ids in /EN block 1, delay 0); once it is read, a
    quick-time step: op 101 at step 8 shows the prompt of key 5 (bitMasks[5], fire) over the
    player, and op 102 at step 40 closes the window (labels 0: no cinematic follows)."""
    frames = [le('hB', 0, 1) + bytes([100]) + le('4h', 0, 1 << BITS, (1 << BITS) + 2, 0),
              le('hB', 8, 1) + bytes([101]) + le('2h', 5, 0),
              le('hB', 40, 1) + bytes([102]) + le('2h', 0, 0)]
    track = bytes([0, 0]) + le('h', len(frames)) + b''.join(frames)
    return bytes([1]) + le('h', 1) + bytes([1, 0, 0]) + track

def make():
    files = {}
    one = 1 << SHIFT
    # /0: flat table read by Game.loadStringTable: u8 count, then u8 length + bytes per string.
    files['0'] = b'\0'
    # /1: block 0 the square roots (entry i = 16*sqrt(i)), block 1 the first quarter of the cosine
    # table (quarterTurn + 1 entries of amplitude 1 << SHIFT): Game.cosFixed mirrors it as an even
    # function, negating the second and third quarters, which is the cosine's symmetry.
    sqrt = [math.isqrt(256 * i) for i in range(256)]
    sine = [round(one * math.cos(i * 2 * math.pi / one)) for i in range(one // 4 + 1)]
    files['1'] = pack([value(2, sqrt), value(2, sine)])
    # /2: the font character map, short[256]: map[c] = glyph frame of char c (-1 = none).
    files['2'] = pack([value(1, [c - 32 if 32 <= c < 127 else -1 for c in range(256)])])
    # /3: 48 sounds, silent: 0..18 music as two-minute MIDI files, 19..47 effects as short WAV files.
    files['3'] = pack([midi(120)] * 19 + [wav(0.1)] * 29)
    # /4: 64 sprite sheets; /9: 11 tile sets; /8: 3 blocks per layer at the frameTable bases.
    files['4'] = pack([sprites(i) for i in range(64)])
    files['9'] = pack([tileset(i) for i in range(11)])
    l8 = [b''] * 48
    for s, (b1, b2) in zip((0, 1, 3, 4, 5, 6, 8, 9), ((3, 0), (9, 6), (15, 12), (21, 18), (27, 24), (33, 30), (39, 36), (45, 42))):
        (l8[b1:b1 + 3], l8[b2:b2 + 3]) = layers(s)
    files['8'] = pack(l8)
    # /5: 57 unit scripts: the menu screens', the help page and the stage loader's (menu_scripts);
    # the blocks no code loads are empty.
    scripts = menu_scripts()
    files['5'] = pack([scripts.get(i, b'') for i in range(57)])
    # /6: the unit records of each stage.
    files['6'] = pack([stage(s) for s in range(10)])
    # /7: cinematics per stage: u8 count, entries (see cinematic()).
    files['7'] = pack([cinematic() if s == 0 else b'\0' for s in range(10)])
    # /10: module data for the moduleDataBlocks rows, 21 empty blocks.
    files['10'] = pack([b''] * 21)
    # /11: the menu icon, a PNG.
    files['11'] = pack([png(48, 48, (96, 96, 96, 255))])
    # /EN: block 0 the menu texts, block s + 1 the dialog lines of stage s.
    menu = ['Text %d' % i for i in range(400)]
    menu[34], menu[35], menu[147] = 'On', 'Off', 'Version %s0'
    stages = [strings(s + 1, ['#10Guide:Placeholder line %d.' % i for i in range(1, 6)]) for s in range(10)]
    files['EN'] = pack([strings(0, menu)] + stages)
    return files

def unpack(data):
    """Blocks of a one-part pack as Game.seekToBlock returns them (flag byte dropped)."""
    t, parts, first = struct.unpack_from('<3h', data)
    assert parts == 1 and first == 0
    offs = struct.unpack_from('<%dI' % (t + 1), data, 6)
    assert offs[0] == 10 + 4 * t and offs[-1] == len(data)
    return [data[a + 1:b] if b > a else b'' for a, b in zip(offs, offs[1:])]

def read_value(b):
    """Game.parseObject for the 1-D kinds used here: returns (kind, values, bytes used)."""
    h, long_len = b[0], b[0] & 8
    n, pos = (struct.unpack_from('<H', b, 1)[0], 3) if long_len else (b[1], 2)
    fmt = 'b' if h & 7 == 0 or h >> 4 == 0 else 'h' if h & 7 == 1 or h >> 4 == 1 else 'i'
    return h & 7, list(struct.unpack_from('<%d%s' % (n, fmt), b, pos)), pos + n * struct.calcsize(fmt)

def read_strings(b):
    slot, n = struct.unpack_from('<Bi', b)
    ends = (0,) + struct.unpack_from('<%di' % n, b, 5)
    text = b[5 + 4 * n:]
    assert len(text) == ends[-1]
    return slot, [text[a:e].decode('utf-8') for a, e in zip(ends, ends[1:])]

def read_records(b):
    """Game.loadScript: u8 n, n s16; returns the value lists."""
    out, k = [], 0
    while k < len(b):
        n = b[k]
        assert n > 0
        out.append(struct.unpack_from('<%dh' % n, b, k + 1))
        k += 1 + 2 * n
    assert k == len(b)
    return out

def read_cinematics(b):
    """Game step 7 (Game.3): returns {id: [[(step, [(op, operand bytes)])] per track]}."""
    sizes = {11: 4, 12: 4, 21: 4, 31: 4, 41: 4, 22: 3, 42: 3, 23: 4, 24: 4, 43: 4, 44: 4, 32: 2,
             34: 4, 35: 6, 36: 8, 37: 2, 38: 4, 39: 6}
    table = [8, 4, 4, 4, 4, 4, 2, 3, 4, 8, 4, 4, 10, 4, 10, 1]
    out, i = {}, 1
    for _ in range(b[0]):
        cid, tracks = struct.unpack_from('<hb', b, i)
        i += 5
        out[cid] = []
        for _ in range(tracks):
            kind = b[i]
            i += 4 if kind in (2, 3) else 2
            frames = []
            count, = struct.unpack_from('<h', b, i)
            i += 2
            for _ in range(count):
                step, nops = struct.unpack_from('<hb', b, i)
                i += 3
                ops = []
                for _ in range(nops):
                    op = b[i]
                    n = table[op - 100] if op >= 100 else sizes.get(op, 0)
                    ops.append((op, b[i + 1:i + 1 + n]))
                    i += 1 + n
                frames.append((step, ops))
            out[cid].append(frames)
    assert i == len(b)
    return out

def read_sheet(b):
    """TileMap.load: returns (palettes, modules, frames, animations) counts; checks every index."""
    npal, ncol = b[0], b[1]
    i = 2 + 4 * npal * ncol
    nmod, = struct.unpack_from('<H', b, i)
    i += 2
    for _ in range(nmod):
        w, h, kind = struct.unpack_from('<2HB', b, i)
        i += 5 + (w * h if kind else 1)
        assert kind in (0, 1) and max(b[i - (w * h if kind else 1):i] or b'\0') < ncol
    nfr, = struct.unpack_from('<H', b, i)
    i += 2
    hits = []
    for _ in range(nfr):
        n = b[i + 8]
        assert all(struct.unpack_from('<H', b, i + 9 + 7 * k)[0] < nmod for k in range(n))
        i += 9 + 7 * n
        hits.append(2 in b[i + 1:i + 1 + 5 * b[i]:5])
        i += 1 + 5 * b[i]
    nan, = struct.unpack_from('<H', b, i)
    i += 2
    anims = []
    for _ in range(nan):
        n, = struct.unpack_from('<H', b, i)
        steps = [struct.unpack_from('<2H', b, i + 2 + 9 * k) for k in range(n)]
        assert all(f < nfr and ms > 0 for f, ms in steps)
        anims.append(any(hits[f] for f, _ in steps))
        i += 2 + 9 * n
    assert i == len(b)
    return npal, nmod, nfr, anims       # anims: True where the animation has a hit frame

def check(files):
    p = {k: unpack(v) for k, v in files.items() if k != '0'}
    sizes = {'1': 2, '2': 1, '3': 48, '4': 64, '5': 57, '6': 10, '7': 10, '8': 48, '9': 11, '10': 21,
             '11': 1, 'EN': 11}
    for k, v in sizes.items():
        assert len(p.get(k, [b''] * v)) == v, k
    kind, sqrt, used = read_value(p['1'][0])
    assert kind == 2 and used == len(p['1'][0]) and [sqrt[i] >> 4 for i in (0, 1, 100, 255)] == [0, 1, 10, 15]
    kind, sine, used = read_value(p['1'][1])
    assert kind == 2 and used == len(p['1'][1]) and len(sine) == (1 << SHIFT) // 4 + 1
    assert read_value(p['2'][0])[0] == 1
    assert p['11'][0][:8] == b'\x89PNG\r\n\x1a\n'
    texts = {}
    for blk, data in enumerate(p['EN']):
        slot, t = read_strings(data)
        assert slot == blk and all(t) and not (blk == 0 and (len(t) < 334 or any(x[0] == '#' for x in t)))
        texts.update(((slot << BITS) + i, x) for i, x in enumerate(t))
    for s, data in enumerate(p['7']):
        for cid, tracks in read_cinematics(data).items():
            assert cid > 0
            for op, arg in (o for tr in tracks for _, ops in tr for o in ops if o[0] == 100):
                first, last = struct.unpack_from('<2xhh', arg)
                assert all(i in texts for i in range(first, last + 1))
    sheets = [read_sheet(b) for b in p['4'] + p['9']]
    assert all(sheets[i][0] >= 6 and sheets[i][2] >= 95 for i in range(3)) and all(t[0] >= 2 for t in sheets[64:])
    for base in range(0, 48, 3):
        cols, rows = struct.unpack('<2H', p['8'][base])
        assert cols * 40 >= 800 and rows * 40 >= 480 and len(p['8'][base + 1]) == cols * rows
        assert len(p['8'][base + 2]) in (0, cols * rows) and max(p['8'][base + 1]) <= 3
    assert all(b[:4] in (b'RIFF', b'MThd') for b in p['3'])
    for i, data in enumerate(p['5']):       # menu units: an animation per look, [11] the entry ids
        recs = read_records(data)
        assert bool(recs) == (i in ENTRIES or i in (0, 5, 8) or 9 <= i <= 33)
        assert [r[11] for r in recs if r[0] == 1] == [e[4] for e in ENTRIES.get(i, [])]
        assert all(r[4] == 55 and r[6] + (3 if r[0] == 1 else 1) <= len(sheets[55][3]) for r in recs)
    for s, data in enumerate(p['6']):
        recs = read_records(data)
        w = 800 if s in (2, 7) else 40 * struct.unpack('<H', p['8'][(3, 9, 0, 15, 21, 27, 33, 0, 39, 45)[s]][:2])[0]
        assert [r[0] for r in recs].count(6) == 1
        for r in recs:      # loadStageFlags reads [4] of every kind not listed; units stand in the world
            assert r[0] in (1, 2, 7, 8, 11, 93, 94, 95, 96) or len(r) >= 5 and r[4] < 64
            assert 0 <= r[2] < w and 0 <= r[3] < 480
            assert r[0] != 94 or r[10] <= 0 or r[10] in read_cinematics(p['7'][s])
            if r[0] in (6, 10, 20):
                anims = sheets[r[4]][3]
                assert len(anims) >= (423 if r[0] == 6 else r[6] + 5) and (r[0] == 6 or anims[r[6] + 2])

if __name__ == '__main__':
    files = make()
    check(files)
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
