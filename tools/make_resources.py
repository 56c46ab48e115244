#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources.

uidata_ns60.bin: the menu layout, as MenuScreen.loadSpriteData reads it (big-endian shorts):
  sub-images: count, then per entry its length and values: {image, x, y, w, h} for a piece of an
  image, {negative id, 0, 0, 0, w, h} for a layout marker;
  frames: spriteFrames[id][state][frame] = parts (sub-image, dx, dy), each level length-prefixed.
  A frame's packed id is id<<16 | state<<8 | frame; dx, dy place a part's centre around (120,160).
ui_res.bin: the menu images, as MenuScreen.loadImages reads them: array length, count, then per
  image its id (short), byte length (int) and PNG bytes.
The art and sounds are blank placeholders: one-colour PNGs and silent WAVs.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(w, h, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def wav(samples=800, rate=8000):
    data = b"\x80" * samples
    return b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8) + b"data" + struct.pack("<I", len(data)) + data


subs = []  # sub-image entries
markers = {}  # (w, h) -> sub-image index


def sub(entry):
    subs.append(entry)
    return len(subs) - 1


def rect(x, y, w, h):
    """A layout rect at (x, y), w x h, as a marker part."""
    if (w, h) not in markers:
        markers[(w, h)] = sub([-1 - len(markers), 0, 0, 0, w, h])
    return [markers[(w, h)], x - 120 + (w >> 1), y - 160 + (h >> 1)]


def art(s, dx=0, dy=0):
    return [s, dx, dy]


# Images of ui_res.bin: 0 the menu art, 1 to 3 the heroes' portraits, 9 the number strip.
UI_IMAGES = {0: png(64, 64, (200, 170, 90)), 1: png(48, 48, (220, 90, 80)), 2: png(48, 48, (90, 180, 120)), 3: png(48, 48, (110, 120, 220)), 9: png(84, 11, (255, 255, 255))}
corner, arrow, hud, entry = sub([0, 0, 0, 16, 16]), sub([0, 0, 0, 8, 8]), sub([0, 0, 0, 64, 20]), sub([0, 0, 0, 28, 28])
big = [sub([1 + p, 0, 0, 48, 48]) for p in range(3)]
small = [sub([1 + p, 0, 0, 24, 24]) for p in range(3)]
plate = [sub([1 + p, 0, 0, 48, 12]) for p in range(3)]

TOP, BOTTOM = (0, 0, 240, 20), (0, 300, 240, 20)
PANEL = (4, 22, 232, 276)


def frame(*rects):
    parts = []
    for r in rects:
        parts += rect(*r)
    return [parts]


def three(f):
    return [f(i) for i in range(3)]


# id 0: the art frames drawn by id (portraits, corners, arrows, bars, menu entries).
id0 = [
    [art(big[p]) for p in range(3)] + [art(small[p]) for p in range(3)],  # 0+p, 3+p
    [art(plate[p]) for p in range(3)],  # 256+p
    [art(corner) for _ in range(4)] + [art(arrow, 0, -4), art(arrow, 0, 4), art(arrow, -4), art(arrow, 4)],  # 512..519
    [art(hud), art(hud)],  # 768, 769
    [],
    [art(entry) for _ in range(5)],  # 1280..1284
    [art(entry) for _ in range(6)],  # 1536..1541
    [],
    [art(corner) for _ in range(4)],  # 2048..2051
]
# id 1: the in-game menus, one frame each.
id1 = [
    frame(PANEL, (8, 128, 224, 166), TOP, BOTTOM, *three(lambda i: (14 + i * 76, 26, 60, 48)), *three(lambda i: (14 + i * 76, 76, 60, 14)),
          (16, 134, 100, 14), (124, 134, 100, 14), (16, 152, 208, 14), (16, 170, 100, 14), (124, 170, 100, 14), (16, 188, 100, 14), (124, 188, 100, 14),
          (16, 206, 100, 14), (124, 206, 100, 14), (16, 224, 100, 14), *three(lambda i: (14 + i * 76, 94, 60, 8)), *three(lambda i: (14 + i * 76, 106, 60, 8))),  # 65536 status
    frame(PANEL, TOP, BOTTOM, (8, 280, 224, 16), (16, 30, 60, 48), (16, 80, 60, 14), *[(140, 28 + k * 34, 40, 30) for k in range(5)], (8, 200, 224, 76)),  # 65792 equipment
    frame(PANEL, TOP, BOTTOM, (8, 26, 224, 134), (8, 184, 224, 110), *[(10 + c * 34, 30 + r * 32, 32, 30) for r in range(4) for c in range(6)], (214, 26, 14, 134), (120, 164, 112, 16)),  # 66048 inventory
    frame(PANEL, (8, 92, 224, 38), TOP, BOTTOM, *three(lambda i: (14 + i * 76, 26, 60, 48)), *three(lambda i: (14 + i * 76, 76, 60, 14)), *[(12 + k * 36, 96, 32, 30) for k in range(6)], (8, 196, 224, 98)),  # 66304 skills
    frame(PANEL, TOP, BOTTOM, (8, 26, 224, 110), *[(10, 28 + k * 22, 200, 20) for k in range(5)], (214, 26, 14, 110), (8, 144, 224, 150)),  # 66560 quests
    frame((20, 140, 200, 44), *[(28 + k * 38, 146, 32, 32) for k in range(5)]),  # 66816 info menu
    frame(PANEL, TOP, BOTTOM, *[(30, 28 + k * 24, 180, 22) for k in range(5)], (120, 150, 100, 16), *[(8, 28 + k * 24, 20, 22) for k in range(6)], (214, 26, 14, 118), (8, 172, 224, 120)),  # 67072 shop
    frame((60, 90, 120, 140), *[(64, 96 + k * 26, 112, 24) for k in range(5)]),  # 67328 game menu
]
# id 2: the battle panels, state 0, frames 0 to 6.
id2 = [[
    frame((4, 4, 232, 36), (4, 236, 232, 80))[0],  # 131072
    frame(*three(lambda i: (8 + i * 78, 240, 24, 24)), *three(lambda i: (8 + i * 78, 266, 24, 10)), *three(lambda i: (36 + i * 78, 242, 44, 8)), *three(lambda i: (36 + i * 78, 256, 44, 8)),
          *three(lambda i: (36 + i * 78, 270, 44, 4)), *three(lambda i: (36 + i * 78, 240, 44, 12)), *three(lambda i: (36 + i * 78, 254, 44, 12)))[0],  # 131073
    frame((20, 190, 200, 40), *[(26 + k * 32, 196, 28, 28) for k in range(6)])[0],  # 131074
    frame(*[(30 + c * 110, 176 + r * 22, 80, 20) for r in range(2) for c in range(2)], *[(8 + c * 110, 176 + r * 22, 20, 20) for r in range(2) for c in range(2)], (120, 152, 112, 20))[0],  # 131075
    frame((4, 120, 232, 112), *[(30, 124 + k * 20, 180, 18) for k in range(4)], (224, 124, 8, 8), (8, 206, 160, 24), (170, 206, 60, 16))[0],  # 131076
    frame((30, 100, 180, 120), (36, 106, 168, 18), (36, 128, 168, 18), (36, 150, 168, 18), (36, 172, 168, 18), (100, 128, 40, 18), (36, 194, 168, 18), TOP, BOTTOM, (150, 130, 8, 8), (150, 140, 8, 8))[0],  # 131077
    frame((20, 60, 200, 200), TOP, BOTTOM, (40, 80, 160, 26), (40, 110, 160, 26), (110, 150, 20, 12), (60, 230, 120, 16))[0],  # 131078
]]
# id 3: the message panel (196610), the result panel (196611) and the relic panel (196612).
message = frame((30, 130, 180, 60))[0]
id3 = [[message, message, message, frame((20, 90, 200, 140))[0], frame((60, 100, 120, 80), (100, 110, 40, 30), (110, 160, 20, 10))[0]]]


def shorts(values):
    return b"".join(struct.pack(">h", v) for v in values)


def main():
    os.makedirs(OUT, exist_ok=True)
    data = shorts([len(subs)]) + b"".join(shorts([len(s)] + s) for s in subs)
    ids = [id0, id1, id2, id3]
    data += shorts([len(ids)])
    for states in ids:
        data += shorts([len(states)])
        for frames in states:
            data += shorts([len(frames)])
            for parts in frames:
                data += shorts([len(parts)] + parts)
    with open(os.path.join(OUT, "uidata_ns60.bin"), "wb") as f:
        f.write(data)
    res = shorts([10, len(UI_IMAGES)])
    for i, img in sorted(UI_IMAGES.items()):
        res += shorts([i]) + struct.pack(">i", len(img)) + img
    with open(os.path.join(OUT, "ui_res.bin"), "wb") as f:
        f.write(res)
    pictures = {"title": png(240, 320, (200, 210, 230)), "cursor": png(12, 12, (255, 230, 0)), "number": png(84, 11, (255, 255, 255)),
                "icon1": png(16 * 32, 16, (230, 200, 60)), "icon2": png(16 * 32, 16, (200, 200, 220))}
    for i, color in enumerate([(70, 40, 30), (30, 60, 40), (50, 40, 70)]):
        pictures["BFBack_%d" % i] = png(240, 320, color)
    sizes = [(24, 40)] * 3 + [(32, 32)] * 3 + [(16, 16), (8, 8)]
    colors = [(230, 80, 70), (80, 200, 110), (100, 120, 240), (140, 100, 60), (150, 150, 150), (200, 90, 200), (255, 240, 160), (255, 160, 40)]
    for i, ((w, h), color) in enumerate(zip(sizes, colors)):
        pictures["anim%d" % i] = png(w, h, color)
    for name, content in pictures.items():
        with open(os.path.join(OUT, name + ".png"), "wb") as f:
            f.write(content)
    for i in range(3):
        with open(os.path.join(OUT, "sound%d.wav" % i), "wb") as f:
            f.write(wav())


main()
