#!/usr/bin/env python3
"""Writes src/main/assets/animation.bin and its placeholder sheets src/main/assets/anim/a<id>.png.
Run from the project's root: python3 tools/anim.py

animation.bin (big-endian), read by com.engine.sprite.AnimData.load(file, ids, anims, sheets):
  short count                                  number of animation ids
  count x (int offset, int length)             where each id's entry starts in the file (length 0: none)
  the entries
An entry (AnimData.read; hud.bin uses the same form):
  short sheetCount, sheetCount x (short sheetIndex, sheet)   the sheets that come with the animation;
        sheetIndex is its place in the sheet set passed to load (AnimData.activeSet when drawn)
  a sheet (AnimationData.read): short partCount, partCount x (short x, y, w, h),
        byte imageCount, imageCount x UTF image name (image 0 the base, image n palette n)
  then arrays, each a short length and its items:
  actionOffsets (short)  start of each action in frameRefs
  actionLengths (short)  steps per action
  frameRefs (int)        two per step: frame index (bits 0-9) | duration (bits 10-14, x3 ticks); then
                         palette (0-3), alpha (4-7), layer (8-11), priority (12-15)
  frameCount, frameStart (short)  the parts of each frame in frameData
  frameData (int)        per placed part: partRef (bits 18-27) | x (9-17) | y (0-8), 9-bit signed | orientation (28-30)
  partRefs (int)         sheet index << 16 | part index in that sheet
  attachTable (byte)     per frame: row of tableA (body box), row of tableB (attack box)
  tableA, tableB (short) 4 per row: left, top, right, bottom
  paletteOffsets (short) per action, an index of 5 bytes in paletteBytes
  paletteBytes (byte)    5 per entry; the first 4 are the action's motion (velX, velY, accX, accY)
  partBase (short)       per swappable part, its sheet index; then per part a short array of alternatives
Placeholders: every id has ACTIONS actions of two steps; each step shows the sheet's one part, a
solid box in the id's own colour (a lighter one for step 2; the hero's skill actions a third colour, SKILL_COLOUR); step 2 is the key frame (KEY). Actors stand on the origin; the
icon and frame sets (23, 26) are centred on it. Id 4, the walking monster, moves 3 px a tick in action 6 (its chase). Id 0, the hero, has one part that
equipment may swap (Sprite.setSuitValue).
"""
import os, struct, zlib

ROOT = "src/main/assets"
COUNT = 100
ACTIONS = 256
CENTRED = (23, 26)
KEY = 0x11   # the last step of an action is its key frame (hit and event checks): hit type 1, hit frame 1
SKILL_ACTIONS = (24, 25, 28, 29, 30)   # the hero's actions of a cast skill (Player.useItem), shown in their own colour
SKILL_COLOUR = (96, 64, 224)


def png(rows):
    """PNG bytes of rows of (r, g, b) pixels."""
    h, w = len(rows), len(rows[0])
    raw = b"".join(b"\0" + bytes(c for px in row for c in px) for row in rows)
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def _shorts(values):
    return struct.pack(">H", len(values)) + b"".join(struct.pack(">h", v) for v in values)


def _ints(values):
    return struct.pack(">H", len(values)) + b"".join(struct.pack(">i", v) for v in values)


def _bytes(values):
    return struct.pack(">H", len(values)) + bytes(v & 255 for v in values)


def entry(sheet_index, parts, image_names, actions, frames, motion=None, swappable=()):
    """One animation entry with one sheet.
    parts: [(x, y, w, h)] in the image; actions: [[(frame, duration), ...]];
    frames: [[(part, x, y, orientation), ...]] with x, y the part's top-left from the origin;
    motion: {action: (velX, velY, accX, accY)} in whole pixels (the others stand still);
    swappable: the sheet index of each part that equipment may swap (Sprite.setSuitValue), none with alternatives."""
    motion = motion or {}
    out = struct.pack(">hh", 1, sheet_index)
    out += struct.pack(">h", len(parts)) + b"".join(struct.pack(">4h", *p) for p in parts)
    out += struct.pack(">b", len(image_names))
    for name in image_names:
        data = name.encode("utf-8")
        out += struct.pack(">H", len(data)) + data
    offsets, lengths, refs = [], [], []
    for steps in actions:
        offsets.append(len(refs))
        lengths.append(len(steps))
        for step, (frame, duration) in enumerate(steps):
            refs += [frame | duration << 10, KEY if step == len(steps) - 1 else 0]
    counts, starts, data, boxes = [], [], [], []
    for placed in frames:
        starts.append(len(data))
        counts.append(len(placed))
        left = top = 1 << 15
        right = bottom = -(1 << 15)
        for part, x, y, orient in placed:
            data.append(part << 18 | (x & 511) << 9 | (y & 511) | orient << 28)
            left, top = min(left, x), min(top, y)
            right, bottom = max(right, x + parts[part][2]), max(bottom, y + parts[part][3])
        boxes += [left, top, right, bottom]
    attach = []
    for f in range(len(frames)):
        attach += [f, f]
    out += _shorts(offsets) + _shorts(lengths) + _ints(refs) + _shorts(counts) + _shorts(starts)
    out += _ints(data) + _ints([sheet_index << 16 | p for p in range(len(parts))]) + _bytes(attach)
    moves = sorted(motion)
    out += _shorts(boxes) + _shorts(boxes) + _shorts([moves.index(a) + 1 if a in motion else 0 for a in range(len(actions))])
    out += _bytes([0] * 5 + [v for a in moves for v in list(motion[a]) + [0]])
    out += _shorts(list(swappable)) + _shorts([]) * len(swappable)
    return out


def colour(i):
    """A distinct colour per id."""
    import colorsys
    r, g, b = colorsys.hsv_to_rgb((i * 0.137) % 1.0, 0.7, 0.85)
    return int(r * 255), int(g * 255), int(b * 255)


def main():
    os.makedirs(os.path.join(ROOT, "anim"), exist_ok=True)
    entries = []
    for i in range(COUNT):
        w, h = (24, 24) if i in CENTRED else (40, 56)
        base = colour(i)
        light = tuple(min(255, c + 80) for c in base)
        skill = [SKILL_COLOUR] * w if i == 0 else []
        rows = [[base] * w + [light] * w + skill for _ in range(h)]
        name = "anim/a%d" % i
        with open(os.path.join(ROOT, name + ".png"), "wb") as f:
            f.write(png(rows))
        x, y = (-w // 2, -h // 2) if i in CENTRED else (-w // 2, -h)
        parts, frames = [(0, 0, w, h), (w, 0, w, h)], [[(0, x, y, 0)], [(1, x, y, 0)]]
        actions = [[(0, 2), (1, 2)]] * ACTIONS
        if i == 0:
            parts, frames = parts + [(2 * w, 0, w, h)], frames + [[(2, x, y, 0)]]
            actions = [[(2, 2), (2, 2)] if a in SKILL_ACTIONS else steps for a, steps in enumerate(actions)]
        entries.append(entry(i, parts, [name], actions=actions,
                             frames=frames, motion={6: (3, 0, 0, 0)} if i == 4 else None,
                             swappable=[0] if i == 0 else ()))
    out = bytearray(struct.pack(">h", COUNT))
    at = 2 + 8 * COUNT
    for e in entries:
        out += struct.pack(">ii", at, len(e))
        at += len(e)
    for e in entries:
        out += e
    with open(os.path.join(ROOT, "animation.bin"), "wb") as f:
        f.write(out)


if __name__ == "__main__":
    main()
