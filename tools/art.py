#!/usr/bin/env python3
"""Writes the placeholder images under src/main/assets: one solid shape each, in its own colour.
Run from the project's root: python3 tools/art.py"""
import os, struct, zlib

# name: (width, height, 0xRRGGBB)
ART = {
    "logo": (240, 120, 0xD08020),
}

def png(w, h, rgb):
    row = b"\0" + bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)) * w
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))

for name, (w, h, rgb) in ART.items():
    path = os.path.join("src/main/assets", name + ".png")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(png(w, h, rgb))
