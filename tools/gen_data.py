#!/usr/bin/env python3
"""Writes the game's data files under src/main/resources (run from anywhere: python3 tools/gen_data.py).

Every number is big-endian, as java.io.DataInputStream reads it. Layouts, with their readers:

/res/cfg  (GameMain.init)
  s8 sheetCount, s8 imageCount, s8 imageStride (scenes + 1)
  ceil(imageCount*imageStride/32) x s32: bit slot*imageStride+scene = load /res/i<slot>.png for scene
  u8 typeCount, typeCount x (u8 sheet, u8 default action, u8 priority 0-9, u8 unused)   (Sprite.loadSpriteData)
  u8 bits, u8 amplitudeShift, u8 angleShift, (2^bits+1) x (s16 sine, s16 atan)          (MathUtil.loadTables)
  u8 fontCount, per font: u16 L, L x u16 = sheet, N, N sorted chars, N frames          (BitmapFont.load)
/res/t    (GameMain.loadTexts): u16 count, per text: u16 len, len x u16 UTF-16 chars
/res/a    (SpriteSheet.load, one record per sheet, no header):
  u8 imageId, u16 F, F x 10 s16 (srcX, srcY, w, h, ox, oy, boxL, boxT, boxR, boxB),
  u16 A, A x (u16 S, S x (u16 frame, u8 ticks))
/res/snd  (GameMain.loadSounds): u16 count, s32 unused, then blobs of the fixed lengths of GameMain.soundLengths
/res/l<n> (TileMap.loadMap): s8 layerCount, per layer: s8 imageId, s16 w, s16 h, u8 tiles[w*h],
  s32 attrCount, attrCount x s32 (2 flip bits a cell); then (Sprite.loadNodes) s16 nodeCount,
  per node 8 x s16: flags (low byte type, 0x100 flipped, 0x400 spawn at load, 0x800 looping),
  action/subType, x, y, spawn rect L, T, R, B (pixels).
  Layer 0 is the collision layer (never drawn); a scene with a battle map has exactly 3 layers.
/res/l22 is the battle overlay, read by TileMap.loadOverlay as a one-layer map.
"""
import math
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(path, data):
    path = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def be(fmt, *values):
    return struct.pack('>' + fmt, *values)


# ---------------------------------------------------------------- PNG images (RGBA)

class Canvas:
    def __init__(self, w, h, rgba=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = bytearray(bytes(rgba) * (w * h))

    def png(self):
        raw = b''.join(b'\0' + bytes(self.px[j * self.w * 4:(j + 1) * self.w * 4]) for j in range(self.h))

        def chunk(kind, body):
            return be('I', len(body)) + kind + body + be('I', zlib.crc32(kind + body) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def plain(w, h, rgba):
    return Canvas(w, h, rgba).png()


# ---------------------------------------------------------------- images and sheets

IMG_FONT, IMG_UI, IMG_ACTORS, IMG_TILES = 1, 2, 3, 4
IMAGE_COUNT = 5                      # /res/i1.png .. /res/i4.png; id 0 is never loaded
STRIDE = 81                          # 80 scenes + 1
SCENES = (0, 16)

# Font: frame 0 stands for any character the font lacks (all Chinese), then these characters.
FONT_CHARS = sorted(' %*+-/:0123456789')
FONT_H = 14
ACTOR_COUNT = 6                      # 16x24 figures: hero, person, shopkeeper, exit, enemy, story foe
T_GRASS, T_PATH, T_WALL, T_WATER, T_WOOD, T_EXIT, T_OUT = 0, 1, 2, 3, 4, 5, 10
EMPTY = 255

# The art is missing: every image is a blank placeholder of the size its frames need.
def font_image():
    return plain(8 * (len(FONT_CHARS) + 2), FONT_H, (0, 0, 0, 0))


def ui_image():                      # 112 cells of 16x16, 16 a row
    return plain(256, 112, (0, 0, 0, 0))


def actors_image():
    return plain(16 * ACTOR_COUNT, 24, (0, 0, 0, 0))


def tiles_image():                   # 16 tiles a row, 16x16 each; tile 10 is drawn outside a layer
    return plain(256, 256, (0, 0, 0, 255))


def frame(x, y, w, h, ox, oy, box=(0, 0, 0, 0)):
    return (x, y, w, h, ox, oy) + tuple(box)


def sheet(image, frames, actions):
    out = be('BH', image, len(frames))
    for f in frames:
        out += be('10h', *f)
    out += be('H', len(actions))
    for steps in actions:
        out += be('H', len(steps)) + b''.join(be('HB', f, 1) for f in steps)
    return out


SH_FONT, SH_UI, SH_ICONS, SH_ACTORS, SH_HERO = range(5)
FIGURE_BOX = (-6, -8, 6, 0)


def sheets():
    font = [frame(0, 0, 12, FONT_H, 0, 0)] + [frame(16 + 8 * k, 0, 4 if ch == ' ' else 8, FONT_H, 0, 0)
                                              for k, ch in enumerate(FONT_CHARS)]
    cells = range(112)
    ui = [frame(n % 16 * 16, n // 16 * 16, 16, 16, 0, -16) for n in cells]      # drawn from the bottom edge
    icons = [frame(n % 16 * 16, n // 16 * 16, 16, 16, 0, 0) for n in cells]    # drawn from the top-left
    actors = [frame(16 * n, 0, 16, 24, -8, -24, FIGURE_BOX) for n in range(ACTOR_COUNT)]
    actors[3] = frame(48, 0, 16, 16, -8, -16, (-16, -16, 16, 0))                # exit: empty picture, 32x16 box
    return [sheet(IMG_FONT, font, [[0]]),
            sheet(IMG_UI, ui, [[n] * 24 if 95 <= n <= 105 else [n] for n in cells]),   # 95-105: dialog emotes, 24 frames
            sheet(IMG_UI, icons, [[n] for n in cells]),
            sheet(IMG_ACTORS, actors, [[n] for n in range(len(actors))]),
            sheet(IMG_ACTORS, [actors[0]], [[0]] * 8)]


# ---------------------------------------------------------------- /res/cfg

def sprite_types():
    out = []
    for t in range(208):
        if t < 4:
            row = (SH_HERO, 0, 5)
        elif 34 <= t < 114:
            row = (SH_ACTORS, 4, 5)          # battle units: the enemy figure
        elif t < 165 or t in (175, 176):
            row = (SH_ACTORS, 1, 5)          # map people and event actors; nodes choose the action
        elif t in (174, 177) or 183 <= t <= 190:
            row = (SH_ICONS, 0, 8)           # party cards, item icons, dialog portraits
        else:
            row = (SH_UI, 0, 8)              # bars, cursors, labels, badges
        out.append(row + (0,))
    return out


def cfg():
    flags = [0] * ((IMAGE_COUNT * STRIDE + 31) // 32)
    for scene in SCENES:                     # the actors' image is loaded with each scene
        bit = IMG_ACTORS * STRIDE + scene
        flags[bit >> 5] |= 1 << (bit & 31)
    out = be('bbb', len(sheets()), IMAGE_COUNT, STRIDE) + b''.join(be('I', w) for w in flags)
    types = sprite_types()
    out += be('B', len(types)) + b''.join(be('4B', *row) for row in types)
    bits, amp, ang = 8, 12, 8
    out += be('BBB', bits, amp, ang)
    for i in range((1 << bits) + 1):
        a = i * math.pi / 2 / (1 << bits)
        out += be('hh', round(math.sin(a) * (1 << amp)), min(32767, round(math.tan(a) * (1 << ang))) if i < 1 << bits else 32767)
    glyphs = [SH_FONT, len(FONT_CHARS)] + [ord(ch) for ch in FONT_CHARS] + [k + 1 for k in range(len(FONT_CHARS))]
    out += be('B', 6) + (be('H', len(glyphs)) + b''.join(be('H', v) for v in glyphs)) * 6
    return out


# ---------------------------------------------------------------- /res/t  (no lower-case r or g: colour codes)

TEXTS = {
    0: '少侠', 1: '侠女', 2: '山贼', 3: '野狼', 4: '剑客', 5: '医仙',  # names of enemies and persons
    10: '金疮药', 11: '恢复血气与真气各五成', 12: '铁剑', 13: '普通的铁剑',
    14: '布衣', 15: '粗布衣服', 16: '玉佩', 17: '一块玉佩', 18: '布帽', 19: '粗布帽子',
    20: '布鞋', 21: '粗布鞋子', 22: '剑谱', 23: '可习得横扫千军', 24: '信物', 25: '一件信物',
    30: '回春术', 31: '烈火掌', 32: '横扫千军', 33: '护体诀',          # skills
    40: '少侠你好。', 41: '前面有山贼出没,多加小心。', 42: '客官要买点什么?',
    43: '那一年+江湖风起', 44: '剧终+多谢游玩',
    248: '初入江湖', 249: '和村里的人说说话。', 250: '山贼', 251: '打败附近的山贼。',   # tasks 0 and 1
}
TEXT_COUNT = 2871                     # SpriteTable.entries2 uses text ids up to 2870


def texts():
    out = be('H', TEXT_COUNT)
    for i in range(TEXT_COUNT):
        s = TEXTS.get(i, '文本%d' % i)
        out += be('H', len(s)) + s.encode('utf-16-be')
    return out


# ---------------------------------------------------------------- sounds: tiny MIDI files

def midi(notes):
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0\x00'          # tempo 500000, piano
    for n in notes:
        track += b'\x00' + bytes([0x90, n, 80]) + b'\x60' + bytes([0x80, n, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', len(track)) + track


SOUND_LENGTHS = [2528, 3946, 7707, 9946, 3027, 753, 8135]         # GameMain.soundLengths


def sounds():
    out = be('Hi', len(SOUND_LENGTHS), 0)
    for k, length in enumerate(SOUND_LENGTHS):
        m = midi([60 + k, 64 + k, 67 + k, 72 + k])
        out += m + bytes(length - len(m))
    return out


# ---------------------------------------------------------------- maps

WALL = 10                             # layer 0: 10 is a wall (Hero.tileAt: stops x and y; no landing); 0 is free
ACTOR = 175                           # event actor type; its action (node subType) is its figure
A_PERSON, A_SHOP, A_EXIT, A_ENEMY, A_FOE = 1, 2, 3, 4, 5


def layer(image, w, h, tiles):
    return be('bhh', image, w, h) + bytes(tiles) + be('i', (2 * w * h + 31) // 32) + bytes(4 * ((2 * w * h + 31) // 32))


def node(action, x, y):
    return be('8h', 0x800 | ACTOR, action, x, y, x - 24, y - 32, x + 24, y + 8)


def scene_map(w, h, walls, exit_cells, nodes, layers):
    solid = [WALL if (c in (0, w - 1) or r in (0, h - 1) or (c, r) in walls) else 0 for r in range(h) for c in range(w)]
    floor = [T_EXIT if (c, r) in exit_cells else T_WOOD if layers == 2 else T_GRASS for r in range(h) for c in range(w)]
    out = be('b', layers) + layer(0, w, h, solid)
    if layers == 2:
        out += layer(IMG_TILES, w, h, [T_WALL if s else f for s, f in zip(solid, floor)])
    else:
        out += layer(IMG_TILES, w, h, floor) + layer(IMG_TILES, w, h, [T_WALL if s else EMPTY for s in solid])
    return out + be('h', len(nodes)) + b''.join(nodes)


def maps():
    # Scene 0 (battle map 22, so 3 layers), 24x30 tiles; hero starts at (138,203) = tile (8,12).
    # A wall runs along row 16, columns 3-9; the exit to scene 16 is tiles (11..12, 28); the story
    # foe stands below the wall's left end.
    write('/res/l0', scene_map(24, 30, {(c, 16) for c in range(3, 10)}, {(11, 28), (12, 28)},
                               [node(A_PERSON, 200, 200), node(A_SHOP, 72, 200),
                                node(A_EXIT, 192, 464), node(A_ENEMY, 264, 320), node(A_FOE, 72, 400)], 3))
    # Scene 16 (indoors), 30x40 tiles; hero starts at (381,574) = tile (23,35). Exit back: tiles (23..24, 38).
    # The person stands four tiles left of the start; the credits' other two actors above and right of it.
    write('/res/l16', scene_map(30, 40, set(), {(23, 38), (24, 38)},
                                [node(A_PERSON, 320, 574), node(A_EXIT, 384, 624),
                                 node(A_SHOP, 381, 500), node(A_ENEMY, 440, 574)], 2))
    # Battle overlay: one layer, larger than any scene's view, plus an empty node block.
    write('/res/l22', be('b', 1) + layer(IMG_TILES, 32, 40, [T_PATH] * (32 * 40)) + be('h', 0))


# ---------------------------------------------------------------- all files

def main():
    write('/res/cfg', cfg())
    write('/res/t', texts())
    write('/res/a', b''.join(sheets()))
    write('/res/snd', sounds())
    write('/res/i%d.png' % IMG_FONT, font_image())
    write('/res/i%d.png' % IMG_UI, ui_image())
    write('/res/i%d.png' % IMG_ACTORS, actors_image())
    write('/res/i%d.png' % IMG_TILES, tiles_image())
    maps()
    write('/res/splash.png', plain(240, 320, (40, 60, 100, 255)))
    write('/res/loadingB.png', plain(200, 10, (90, 60, 30, 255)))
    write('/res/loadingF.png', plain(200, 10, (230, 190, 60, 255)))
    write('/res/huaban.png', plain(20, 16, (240, 150, 180, 255)))
    for name, w, h in [('gameLogo', 160, 80), ('soundAsk', 240, 40), ('bg', 176, 208), ('logo13', 200, 20),
                       ('last', 176, 120), ('moregame', 120, 24), ('logo51', 40, 20), ('logo52', 40, 20)] + \
            [('logo%d' % k, 40, 40) for k in range(6)]:
        write('/logo/%s.png' % name, plain(w, h, (60, 60, 60, 255)))
    write('/logo/sound1.mid', midi([60, 64, 67, 72]))


if __name__ == '__main__':
    main()
