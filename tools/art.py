#!/usr/bin/env python3
"""Writes the placeholder images under src/main/assets: one solid shape each, in its own colour.
Run from the project's root: python3 tools/art.py"""
import os, struct, zlib

# name: (width, height, 0xRRGGBB)
ART = {
    "logo": (240, 120, 0xD08020),
    "mainmenu": (640, 360, 0x402818),
    "title": (320, 90, 0xC03010),
    "t_fire0": (64, 64, 0xFF6010),
    "t_fire1": (64, 64, 0xFF8020),
    "t_fire2": (64, 64, 0xFFA030),
    "ms_strip": (300, 20, 0x806040),
    "sound_bar": (14, 30, 0xE0C060),  # the knob of a volume bar, drawn at its value
    "combo": (80, 30, 0xFFD040),
    "num_font": (170, 42, 0xC020C0),  # the digits of panels and damage numbers: seen on the white map
    "skill_cold": (32, 32, 0x60A0FF),
    "fire0": (8, 8, 0xFF4000),
    "fire1": (10, 10, 0xFF5000),
    "fire2": (12, 12, 0xFF6000),
    "fire3": (14, 14, 0xFF7000),
    "fire4": (16, 16, 0xFF8000),
    "fire5": (18, 18, 0xFF9000),
    "rarity0": (16, 16, 0xFFFFFF),
    "rarity1": (16, 16, 0x40FF40),
    "rarity2": (16, 16, 0x4080FF),
    "rarity3": (16, 16, 0xC040FF),
    "rarity4": (16, 16, 0xFFA000),
    "rarity5": (16, 16, 0xFF4040),
    "combo_0": (20, 30, 0xFFE060),
    "combo_1": (20, 30, 0xFFE060),
    "combo_2": (20, 30, 0xFFE060),
    "combo_3": (20, 30, 0xFFE060),
    "combo_4": (20, 30, 0xFFE060),
    "combo_5": (20, 30, 0xFFE060),
    "combo_6": (20, 30, 0xFFE060),
    "combo_7": (20, 30, 0xFFE060),
    "combo_8": (20, 30, 0xFFE060),
    "combo_9": (20, 30, 0xFFE060),
    "help/1": (640, 360, 0x283848),
    "help/2": (640, 360, 0x304050),
    "help/3": (640, 360, 0x384858),
    "help/4": (640, 360, 0x405060),
    "help/5": (640, 360, 0x485868),
    "help/6": (640, 360, 0x506070),
    "help/7": (640, 360, 0x586878),
    "bubble0": (8, 8, 0xD0C090),
    "bubble1": (8, 8, 0xD0C090),
    "bubble2": (8, 8, 0xD0C090),
    "bubble3": (8, 8, 0xD0C090),
    "mark": (12, 12, 0xFF3030),
    "lock": (16, 16, 0xA0A0A0),
    "xiaoditu": (16, 16, 0x6080A0),
    "jt": (12, 12, 0xE0E040),
    "H": (10, 10, 0x40FF40),
    "B": (10, 10, 0xFF4040),
    "S": (10, 10, 0xFFA000),
    "load0": (64, 64, 0x806020),
    "load1": (64, 64, 0x907030),
    "load2": (64, 64, 0xA08040),
    "bgImg_a": (96, 200, 0x404860),
    "bgImg_b": (96, 200, 0x485068),
    "bgImg_c": (96, 200, 0x505870),
    "myarrow": (48, 24, 0xFFE040),
    "uihong": (140, 12, 0xD02020),  # the status page gauges: hp, rage, experience
    "uilan": (140, 12, 0x2060E0),
    "uilv": (140, 12, 0x30C040),
    "scrollbar": (12, 20, 0xC0C0C0),  # the knob of a list's scroll bar
    "strenging": (300, 16, 0xE08020),  # the forge's progress bar
    "bar1": (44, 9, 0x806040),  # the whirlwind's charge bar, charging and full
    "bar2": (44, 9, 0xFFD040),
    "particle/star/0": (2, 2, 0xFFF0A0),
    "particle/star/1": (4, 4, 0xFFF0A0),
    "particle/star/2": (6, 6, 0xFFF0A0),
    "particle/star/3": (8, 8, 0xFFF0A0),
    "particle/star/4": (10, 10, 0xFFF0A0),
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
