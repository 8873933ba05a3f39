#!/usr/bin/env python3
"""Writes src/main/assets/hud.bin and the HUD placeholder images src/main/assets/hud/e<group>_<variant>.png.
Run from the project's root: python3 tools/hud.py

hud.bin (big-endian), read by com.app.map.HudData:
  short groupCount
  per group: byte onDemand (1: loaded by HudData.loadGroups only), short variantCount,
             per variant 8 shorts: x, y, w, h, imageIndex (-1: none), frame (action), altFrame, frameOffset
  short sheetCount, short imageCount
  per image: short group, int length, then one AnimData entry (the entry form of tools/anim.py;
             its sheet indices count in HudData.hudSet)
Each image is one sheet of two parts side by side: part 0 the normal state, part 1 the pressed / lit /
on state. Its animation has action 0 with two steps (step 0 shows part 0, step 1 part 1) and actions 1 to
ACTIONS - 1 of one step (part 1; the code picks them with setFrame, e.g. 1 for the tab shown), each drawn
centred on the element's rect (widgets anchor their image at the rect's centre). An option row (kind list) has
a part per option instead, with that option's cell lit: step i of action 0 shows part i (OptionList.select) and
action a part a (FrameSprite.setFrameIndex). Image 15 is the
spark effect of app.screen.ScreenEffects (two actions of four steps); image 21 the cards' action menu and the
ring on the card picked (see CARD).
The elements are every (group, variant) the code builds widgets with; the title, settings, help,
about, the shared menu bar and the pages that show several groups are placed by hand, the rest of a group is
tiled over the screen.
"""
import os, struct, zlib

from anim import entry, png  # the shared entry writer and PNG writer

ROOT = "src/main/assets"
# image 15 is not a widget's: app.screen.ScreenEffects draws it (HudData.sprites[15]) as sparks
EFFECT = 15
# actions of every other image
ACTIONS = 40
# image 21 is no element's either: the code takes it by its index for a card's action menu (com.app.map.OptionBar
# sets action 3 on a button, 4 on an empty slot, each on a card-sized rect beside the card) and for the ring on the
# card picked (FrameSprite(3, 21, 33) of the stores, the equipment bag and the skill page, on the card's rect)
CARD = 21
# the cards of the skill and equipment pages (the stores' 56 cards hold it inside)
CARD_SIZE = 48

# kinds: btn (HudSprite: normal/pressed), frame (FrameSprite: normal/lit), label (FrameSprite, one look), toggle (ToggleWidget: off/on),
# list (OptionList), rect (layout only, no image)
COLOURS = {
    "btn": (0x2F5FB0, 0xE0A020),
    "frame": (0x3A4450, 0x5A9A40),
    "label": (0x3A4450, 0x3A4450),
    "paper": (0xD8C8A0, 0xD8C8A0),
    "panel": (0x1C2430, 0x283848),
    "toggle": (0x707070, 0x30B040),
    "list": (0x504878, 0xE0A020),
    "row": (0xD8C8A0, 0xF0D880),  # a list row with dark text on it: light, and lighter when picked
}

# the words of the cells of each option row, one cell per option (kind list): the bag's tables (EquipPanel.applyBagFilter),
# the store's kinds (SellScreen.loadItems), the forge's lists, the quest log's lists and the key page's numbers
LISTS = {
    (3, 9): ("EQUIP", "POTIONS", "GEMS", "STONES", "CHESTS"),
    (45, 2): ("POTIONS", "GEMS", "STONES", "CHESTS"),
    (11, 3): ("EQUIP", "STONES", "GEMS"),
    (13, 2): ("MAIN", "SIDE"),
    (27, 2): ("1", "2", "3", "4", "5"),
    (27, 3): ("1", "2", "3", "4"),
    (27, 10): ("1", "2", "3", "4"),
}

# (group, variant): (kind, x, y, w, h, word)
PLACED = {
    # title screen: start/options/more on the left, help/about/exit on the right, the tap band below
    (24, 1): ("btn", 40, 140, 170, 44, "START"),
    (24, 2): ("btn", 40, 196, 170, 44, "OPTIONS"),
    (24, 3): ("btn", 40, 252, 170, 44, "MORE"),
    (24, 4): ("btn", 70, 306, 500, 40, "TOUCH TO START"),
    (24, 5): ("rect", 170, 16, 300, 100, ""),
    (43, 3): ("btn", 430, 140, 170, 44, "HELP"),
    (43, 1): ("btn", 430, 196, 170, 44, "ABOUT"),
    (43, 2): ("btn", 430, 252, 170, 44, "EXIT"),
    # the back / close button of every menu page, and the menu tab bar
    (1, 15): ("btn", 572, 6, 62, 36, "BACK"),
    (0, 2): ("btn", 6, 6, 88, 36, "STATUS"),
    (0, 3): ("btn", 100, 6, 88, 36, "EQUIP"),
    (0, 4): ("btn", 194, 6, 88, 36, "SKILL"),
    (1, 2): ("btn", 288, 6, 88, 36, "FORGE"),
    (1, 3): ("btn", 382, 6, 88, 36, "ITEMS"),
    (1, 4): ("btn", 476, 6, 88, 36, "SYSTEM"),
    # settings (group 9, shared with the in-game menu): a label, a switch and a volume bar per row. Toggle 8 is
    # musicOn (MUSIC row, with slider 11, the music volume); slider 12 is the effect volume (SOUND row); toggle 7 is
    # soundOn, the vibration (VIBRATE row). 9 and 10 mark the quiet and loud ends of the volume column.
    # the system page's outer backdrop, as wide as a centred part can be (its offset, -w/2, fits 9 bits) and the
    # frame's height: the page shown before it (help, with its page marks) leaves nothing on it
    (7, 1): ("panel", 65, 0, 510, 360, ""),
    (9, 4): ("label", 40, 56, 180, 32, "SETTINGS"),
    (9, 9): ("label", 300, 100, 28, 24, "-"),
    (9, 10): ("label", 572, 100, 28, 24, "+"),
    (9, 3): ("label", 40, 130, 120, 36, "MUSIC"),
    (9, 8): ("toggle", 176, 130, 90, 36, "ON"),
    (9, 11): ("rect", 300, 138, 300, 20, ""),
    (9, 5): ("label", 40, 186, 120, 36, "SOUND"),
    (9, 12): ("rect", 300, 194, 300, 20, ""),
    (9, 6): ("label", 40, 242, 120, 36, "VIBRATE"),
    (9, 7): ("toggle", 176, 242, 90, 36, "ON"),
    (9, 1): ("btn", 70, 296, 150, 40, "HELP"),
    (9, 2): ("btn", 245, 296, 150, 40, "TITLE"),
    (9, 13): ("btn", 420, 296, 150, 40, "TOWN"),
    # the status page (StatusPanel): gold and the gauges of HP, MP and experience (each under its x/y label) on the
    # left; attack, defence, speed, crit and its rate on the right; the five cooldowns in a row below; OK
    (0, 5): ("rect", 90, 60, 200, 30, ""),
    (0, 6): ("rect", 90, 100, 200, 30, ""),
    (0, 7): ("rect", 90, 140, 200, 30, ""),
    (0, 8): ("rect", 90, 180, 200, 30, ""),
    (1, 5): ("rect", 330, 60, 200, 30, ""),
    (1, 6): ("rect", 330, 100, 200, 30, ""),
    (1, 7): ("rect", 330, 140, 200, 30, ""),
    (1, 8): ("rect", 330, 180, 200, 30, ""),
    (1, 9): ("rect", 330, 220, 200, 30, ""),
    (1, 14): ("rect", 90, 256, 70, 30, ""), (1, 13): ("rect", 166, 256, 70, 30, ""),
    (1, 12): ("rect", 242, 256, 70, 30, ""), (1, 11): ("rect", 318, 256, 70, 30, ""),
    (1, 10): ("rect", 394, 256, 70, 30, ""),
    (0, 9): ("btn", 450, 292, 110, 36, "OK"),
    # help and about
    (21, 2): ("btn", 572, 6, 62, 36, "BACK"),
    # the page marks of a paged panel (help): one mark each, lit on the page shown, in a row centred at x 320
    (20, 2): ("frame", 312, 332, 16, 16, ""),
    (23, 1): ("paper", 90, 40, 460, 290, ""),  # about: a light sheet under its dark text
    (23, 2): ("rect", 110, 60, 420, 250, ""),
    # the script's two-way choice (app.scene.ChoiceScene): the panel, its text, the left and right answers
    (44, 1): ("paper", 160, 90, 320, 170, ""),  # a light sheet under its dark text
    (44, 2): ("rect", 176, 100, 288, 80, ""),
    (44, 3): ("btn", 180, 200, 120, 44, "YES"),
    (44, 4): ("btn", 340, 200, 120, 44, "NO"),
    # confirm / prompt dialogs
    (18, 11): ("btn", 255, 300, 130, 44, "OK"),
    # loading screen
    (49, 1): ("frame", 596, 316, 36, 36, "*"),
    (49, 2): ("frame", 116, 320, 408, 20, ""),
    (49, 3): ("rect", 120, 324, 400, 12, ""),
    (49, 4): ("frame", 70, 260, 500, 40, ""),
    # save slots: slot 1 above, slot 2 below; the new button of an empty slot stands where a used slot's does
    (17, 2): ("frame", 40, 56, 150, 40, "SLOT 1"),
    (17, 4): ("frame", 40, 100, 400, 56, ""),
    (17, 6): ("rect", 56, 118, 100, 20, ""),
    (17, 8): ("rect", 176, 118, 120, 20, ""),
    (17, 10): ("rect", 316, 118, 110, 20, ""),
    (17, 12): ("btn", 460, 56, 130, 44, "NEW"),
    (17, 14): ("btn", 460, 108, 130, 44, "LOAD"),
    (17, 16): ("btn", 460, 56, 130, 44, "NEW"),
    (18, 2): ("frame", 40, 196, 150, 40, "SLOT 2"),
    (18, 3): ("frame", 40, 240, 400, 56, ""),
    (18, 4): ("rect", 56, 258, 100, 20, ""),
    (18, 5): ("rect", 176, 258, 120, 20, ""),
    (18, 6): ("rect", 316, 258, 110, 20, ""),
    (18, 7): ("btn", 460, 196, 130, 44, "NEW"),
    (18, 8): ("btn", 460, 248, 130, 44, "LOAD"),
    (18, 9): ("btn", 460, 196, 130, 44, "NEW"),
    # the in-game menu's skill page (SkillPanel): twelve skill cards in four columns of three rows, in the order
    # of SkillPanel.skillSlots; a card's action menu opens above, right of, below and left of it
    (5, 2): ("frame", 130, 110, 48, 48, ""), (5, 3): ("frame", 230, 110, 48, 48, ""),
    (5, 4): ("frame", 330, 110, 48, 48, ""), (5, 5): ("frame", 430, 110, 48, 48, ""),
    (5, 6): ("frame", 130, 190, 48, 48, ""), (5, 9): ("frame", 230, 190, 48, 48, ""),
    (5, 8): ("frame", 330, 190, 48, 48, ""), (5, 7): ("frame", 430, 190, 48, 48, ""),
    (5, 10): ("frame", 130, 270, 48, 48, ""), (5, 13): ("frame", 230, 270, 48, 48, ""),
    (5, 11): ("frame", 330, 270, 48, 48, ""), (5, 12): ("frame", 430, 270, 48, 48, ""),
    (5, 14): ("rect", 20, 60, 90, 24, ""),
    (5, 18): ("frame", 20, 240, 90, 36, "UP"),
    # and its info column on the right: name, level, the skill's picture, its text, the reset button
    (6, 7): ("rect", 500, 90, 130, 24, ""),
    (6, 8): ("rect", 500, 116, 130, 24, ""),
    (6, 9): ("frame", 530, 150, 64, 64, ""),
    (6, 3): ("rect", 500, 220, 130, 60, ""),
    (6, 11): ("frame", 20, 290, 90, 36, "RESET"),
    # the bag of the equipment page (EquipPanel): 4 rows of 5 cards from (3, 5), its tabs, gold, scroll bar
    (3, 5): ("frame", 300, 110, 48, 48, ""),
    (3, 9): ("list", 300, 56, 250, 36, ""),
    (3, 6): ("rect", 545, 110, 12, 192, ""),
    (3, 7): ("rect", 480, 310, 80, 24, ""),
    # its stat labels between the slots and the bag, each value beside its change (attack, defence, speed, dodge,
    # crit), the hero's look below them, and the item name (1, 31)
    (2, 8): ("rect", 140, 60, 70, 28, ""), (2, 9): ("rect", 214, 60, 76, 28, ""),
    (2, 10): ("rect", 140, 94, 70, 28, ""), (2, 11): ("rect", 214, 94, 76, 28, ""),
    (2, 12): ("rect", 140, 128, 70, 28, ""), (2, 13): ("rect", 214, 128, 76, 28, ""),
    (2, 14): ("rect", 140, 162, 70, 28, ""), (2, 15): ("rect", 214, 162, 76, 28, ""),
    (2, 16): ("rect", 140, 196, 70, 28, ""), (2, 17): ("rect", 214, 196, 76, 28, ""),
    (2, 18): ("frame", 150, 232, 120, 80, ""),
    (1, 31): ("rect", 20, 232, 110, 24, ""),
    # the bag's sell panel over the page: the card and its price, the word, the count between - and +, OK, CANCEL
    (4, 2): ("frame", 170, 90, 300, 210, "SELL"),
    (4, 6): ("rect", 190, 100, 56, 56, ""),
    (4, 8): ("rect", 256, 116, 194, 24, ""),
    (4, 3): ("btn", 190, 214, 50, 36, "-"),
    (4, 7): ("rect", 250, 220, 140, 24, ""),
    (4, 4): ("btn", 400, 214, 50, 36, "+"),
    (4, 9): ("btn", 190, 256, 120, 36, "OK"),
    (4, 5): ("btn", 330, 256, 120, 36, "CANCEL"),
    # its equipped slots, left of the bag: weapon, armour, and the rest (EquipPanel columns[1])
    (2, 2): ("frame", 20, 56, 48, 48, ""),
    (2, 3): ("frame", 80, 56, 48, 48, ""),
    (2, 7): ("frame", 20, 110, 48, 48, ""),
    (2, 4): ("frame", 80, 110, 48, 48, ""),
    (2, 5): ("frame", 20, 164, 48, 48, ""),
    (2, 6): ("frame", 80, 164, 48, 48, ""),
    # the forge (ForgeScene): on the left the equipment, gem and rune slots, the frames, the value and result labels,
    # FORGE and the enhance button; on the right its three lists over 4 rows of 5 cards from (11, 9), scroll bar, gold
    (10, 12): ("rect", 90, 60, 48, 48, ""), (10, 13): ("rect", 170, 60, 48, 48, ""),
    (10, 11): ("rect", 250, 60, 48, 48, ""),
    (10, 2): ("frame", 90, 116, 208, 20, ""),
    (10, 3): ("frame", 90, 142, 64, 24, ""), (10, 4): ("frame", 162, 142, 64, 24, ""),
    (10, 5): ("frame", 234, 142, 64, 24, ""),
    (10, 15): ("frame", 90, 172, 64, 24, ""), (10, 16): ("frame", 162, 172, 64, 24, ""),
    (10, 17): ("frame", 234, 172, 64, 24, ""),
    (10, 7): ("rect", 90, 202, 100, 24, ""), (10, 6): ("rect", 198, 202, 100, 24, ""),
    (10, 19): ("frame", 90, 232, 100, 50, ""), (10, 20): ("frame", 198, 232, 100, 50, ""),
    (10, 14): ("btn", 90, 290, 100, 36, "FORGE"), (10, 18): ("frame", 198, 290, 100, 36, ""),
    (11, 3): ("list", 310, 56, 240, 36, ""),
    (11, 9): ("rect", 310, 100, 48, 48, ""),
    (11, 8): ("rect", 553, 100, 12, 192, ""),
    (11, 4): ("rect", 440, 300, 110, 24, ""),
    # the quest log (ItemListScreen): the main / side switch over five rows (each 9 below the last) and their scroll
    # bar on the left, the picked quest's description on the right
    (13, 2): ("list", 84, 56, 250, 36, ""),
    (13, 5): ("row", 84, 100, 250, 32, ""),
    (13, 4): ("rect", 338, 100, 12, 196, ""),
    (14, 2): ("rect", 360, 56, 200, 270, ""),
    # the achievement page (ItemPanel): (32, 2) is drawn first, under the backdrop (33, 1); six rows (each 11 below the
    # last) and their scroll bar on the left, the details on the right, CLOSE below them
    (32, 2): ("panel", 70, 46, 500, 290, ""),
    (32, 3): ("row", 84, 56, 250, 30, ""),
    (32, 10): ("rect", 338, 56, 12, 235, ""),
    (33, 2): ("rect", 360, 56, 200, 235, ""),
    (33, 7): ("frame", 460, 296, 100, 34, "CLOSE"),
    # the key page (TabMenuScene): the tab bar on the right, the fifth tab's rows and the fourth tab's suit rows on
    # the left under the suits' strip (17, 4), their panel and texts beside them
    (27, 2): ("list", 460, 60, 90, 200, ""),
    (27, 3): ("list", 84, 170, 90, 160, ""),
    (27, 10): ("list", 184, 170, 90, 160, ""),
    (27, 7): ("frame", 284, 170, 160, 40, ""),
    (27, 5): ("rect", 284, 220, 76, 110, ""),
    (27, 6): ("rect", 364, 220, 80, 110, ""),
    # the hero's page before a level (WarriorInfoScreen): the intro, the four skill cards (2 x 2 from (21, 5), 22 and
    # 21 apart), the picked skill's text below; the portrait hangs under the menu bar's (0, 3)
    (21, 4): ("rect", 84, 60, 280, 120, ""),
    (21, 5): ("rect", 400, 60, 48, 48, ""),
    (21, 6): ("rect", 84, 200, 470, 120, ""),
    # the shop hub (ShopScreen, top-level 39): the pages it opens on the first row (38 store, 40 suits,
    # 37 gifts), the paid actions below (gift pack 11, buy 1, upgrade 1/3, restart 2, items 7; exit raises
    # shouldExit, which closes the hub); 46/47/48 frame 1 are its backdrops, 46,7 and 46,8 its close frame and gold
    (46, 2): ("btn", 100, 76, 140, 44, "STORE"),
    (47, 4): ("btn", 250, 76, 140, 44, "SUITS"),
    (47, 2): ("btn", 400, 76, 140, 44, "GIFTS"),
    (52, 3): ("frame", 100, 136, 140, 44, "GIFT PACK"),
    (46, 5): ("btn", 250, 136, 140, 44, "BUY"),
    (46, 4): ("btn", 400, 136, 140, 44, "UPGRADE"),
    (46, 3): ("btn", 100, 196, 140, 44, "RESTART"),
    (47, 3): ("btn", 250, 196, 140, 44, "ITEMS"),
    (46, 6): ("btn", 400, 196, 140, 44, "EXIT"),
    (46, 7): ("frame", 400, 262, 140, 30, ""),
    (46, 8): ("rect", 100, 262, 200, 30, ""),
    # the category store (SellScreen, 38): category bar, 5x3 cards, gold, exit; the quantity panel (group 15)
    # is shared with the stage shop (PurchaseScreen, 35: 5x4 cards from 15,9) and covers the cards while open
    (45, 2): ("list", 220, 56, 300, 36, ""),
    (45, 4): ("rect", 220, 100, 56, 56, ""),
    (45, 5): ("rect", 100, 100, 100, 24, ""),
    (45, 6): ("rect", 100, 296, 120, 24, ""),
    (45, 3): ("btn", 440, 290, 110, 36, "EXIT"),
    (15, 9): ("rect", 90, 60, 56, 56, ""),
    (15, 10): ("rect", 440, 256, 110, 24, ""),
    (15, 11): ("rect", 440, 230, 110, 24, ""),
    (15, 12): ("btn", 440, 290, 110, 36, "EXIT"),
    (15, 2): ("frame", 180, 100, 280, 160, ""),
    (15, 3): ("rect", 260, 160, 120, 24, ""),
    (15, 4): ("rect", 200, 116, 240, 24, ""),
    (15, 5): ("btn", 200, 150, 50, 40, "-"),
    (15, 6): ("btn", 390, 150, 50, 40, "+"),
    (15, 7): ("btn", 200, 205, 110, 40, "OK"),
    (15, 8): ("btn", 330, 205, 110, 40, "CANCEL"),
    # the suit panel (EquipSuitPanel, 40) and the gift panel (GiftPanel, 37) share the backdrop 50,1:
    # their four choices on the left, the cards or contents on the right, OK at the bottom right
    (51, 2): ("frame", 70, 46, 120, 290, ""),
    (50, 2): ("btn", 80, 70, 100, 40, "SUIT 1"),
    (50, 3): ("btn", 80, 120, 100, 40, "SUIT 2"),
    (50, 4): ("btn", 80, 170, 100, 40, "SUIT 3"),
    (50, 5): ("btn", 80, 220, 100, 40, "SUIT 4"),
    (52, 1): ("frame", 200, 60, 360, 76, ""),
    (52, 4): ("rect", 210, 70, 56, 56, ""),
    (52, 8): ("rect", 280, 70, 56, 56, ""),
    (52, 5): ("rect", 350, 70, 56, 56, ""),
    (52, 6): ("rect", 420, 70, 56, 56, ""),
    (52, 7): ("rect", 490, 70, 56, 56, ""),
    (51, 3): ("frame", 200, 146, 150, 134, ""),
    (52, 2): ("frame", 206, 152, 138, 122, ""),
    (51, 5): ("rect", 360, 146, 200, 134, ""),
    (51, 6): ("btn", 440, 290, 110, 36, "OK"),
    (50, 6): ("btn", 80, 70, 100, 40, "GIFT 1"),
    (50, 7): ("btn", 80, 120, 100, 40, "GIFT 2"),
    (50, 8): ("btn", 80, 170, 100, 40, "GIFT 3"),
    (50, 9): ("btn", 80, 220, 100, 40, "GIFT 4"),
    (51, 4): ("frame", 200, 60, 360, 220, ""),
    (51, 9): ("rect", 210, 70, 340, 200, ""),
    (51, 8): ("frame", 80, 286, 100, 36, ""),
    (50, 10): ("frame", 86, 290, 88, 28, ""),
    (50, 11): ("rect", 90, 294, 52, 20, ""),
    (51, 7): ("btn", 440, 290, 110, 36, "OK"),
    # the scroll arrows of the level's mini map (GameCanvas.miniMap, viewport 524,48 108x72)
    (39, 2): ("frame", 570, 36, 16, 12, "^"),
    (39, 3): ("frame", 510, 76, 12, 16, "<"),
    (39, 4): ("frame", 632, 76, 8, 16, ">"),
    (39, 5): ("frame", 570, 122, 16, 12, "V"),
    # the skill slot overlay of the skill and equipment panels (GameCanvas.initQuickSlots): the slots of keys 1, 3, 7
    # and 9 (1-4, the alternate set 5-8 in the same places), the buttons that fill them (9-12), the set switch (13)
    (53, 1): ("rect", 150, 110, 64, 64, ""),
    (53, 2): ("rect", 240, 110, 64, 64, ""),
    (53, 3): ("rect", 330, 110, 64, 64, ""),
    (53, 4): ("rect", 420, 110, 64, 64, ""),
    (53, 5): ("rect", 150, 110, 64, 64, ""),
    (53, 6): ("rect", 240, 110, 64, 64, ""),
    (53, 7): ("rect", 330, 110, 64, 64, ""),
    (53, 8): ("rect", 420, 110, 64, 64, ""),
    (53, 9): ("btn", 150, 184, 64, 30, "KEY 1"),
    (53, 10): ("btn", 240, 184, 64, 30, "KEY 3"),
    (53, 11): ("btn", 330, 184, 64, 30, "KEY 7"),
    (53, 12): ("btn", 420, 184, 64, 30, "KEY 9"),
    (53, 13): ("btn", 510, 110, 80, 40, "SWAP"),
}

# every other (group, variant) the code builds, with its widget kind and a word for buttons
OTHERS = {
    0: [(0, "frame", ""), (1, "frame", ""), (3, "frame", ""), (5, "rect", ""), (6, "rect", ""), (7, "rect", ""),
        (8, "rect", ""), (9, "btn", "OK")],
    1: [(1, "frame", ""), (5, "rect", ""), (6, "rect", ""), (7, "rect", ""), (8, "rect", ""), (9, "rect", ""),
        (10, "rect", ""), (11, "rect", ""), (12, "rect", ""), (13, "rect", ""), (14, "rect", ""), (31, "rect", "")],
    2: [(1, "frame", ""), (2, "rect", ""), (3, "rect", ""), (4, "rect", ""), (5, "rect", ""), (6, "rect", ""),
        (7, "rect", ""), (8, "rect", ""), (9, "rect", ""), (10, "rect", ""), (11, "rect", ""), (12, "rect", ""),
        (13, "rect", ""), (14, "rect", ""), (15, "rect", ""), (16, "rect", ""), (17, "rect", ""), (18, "frame", ""),
        (19, "rect", ""), (20, "rect", ""), (21, "rect", ""), (22, "rect", ""), (26, "frame", ""), (27, "rect", ""),
        (28, "rect", "")],
    3: [(1, "frame", ""), (5, "rect", ""), (6, "rect", ""), (7, "rect", ""), (9, "list", ""), (21, "frame", "")],
    4: [(2, "frame", "SELL"), (3, "btn", "-"), (4, "btn", "+"), (5, "btn", "CANCEL"), (6, "rect", ""),
        (7, "rect", ""), (8, "rect", ""), (9, "btn", "OK"), (17, "rect", "")],
    5: [(1, "frame", "")] + [(v, "rect", "") for v in range(2, 15)] + [(18, "frame", "UP")],
    6: [(1, "frame", ""), (3, "rect", ""), (7, "rect", ""), (8, "rect", ""), (9, "frame", ""), (11, "frame", "RESET")],
    7: [(1, "frame", "")],
    8: [(1, "frame", "")],
    10: [(v, "frame", "") for v in (1, 2, 3, 4, 5)] + [(6, "rect", ""), (7, "rect", ""), (11, "rect", ""),
        (12, "rect", ""), (13, "rect", ""), (14, "btn", "FORGE")] + [(v, "frame", "") for v in range(15, 21)],
    11: [(1, "frame", ""), (3, "list", ""), (4, "rect", ""), (8, "rect", ""), (9, "rect", "")],
    12: [(1, "frame", "")],
    13: [(1, "frame", ""), (2, "list", ""), (4, "rect", ""), (5, "frame", "")],
    14: [(1, "frame", ""), (2, "toggle", "ON")],
    15: [(1, "frame", ""), (2, "frame", ""), (3, "rect", ""), (4, "rect", ""), (5, "btn", "-"), (6, "btn", "+"),
         (7, "btn", "OK"), (8, "btn", "CANCEL"), (9, "rect", ""), (10, "rect", ""), (11, "rect", ""),
         (12, "btn", "EXIT")],
    17: [(2, "frame", "SLOT 1"), (4, "frame", ""), (6, "rect", ""), (8, "rect", ""), (10, "rect", ""),
         (12, "btn", "NEW"), (14, "btn", "LOAD"), (16, "btn", "NEW")],
    18: [(2, "frame", "SLOT 2"), (3, "frame", ""), (4, "rect", ""), (5, "rect", ""), (6, "rect", ""),
         (7, "btn", "NEW"), (8, "btn", "LOAD"), (9, "btn", "NEW")],
    20: [(2, "frame", "")],
    21: [(1, "frame", ""), (4, "rect", ""), (5, "rect", ""), (6, "rect", "")],
    27: [(1, "panel", ""), (2, "frame", ""), (3, "frame", "TAB 1"), (5, "rect", ""), (6, "rect", ""),
         (7, "frame", ""), (10, "frame", "TAB 2")],
    28: [(1, "panel", "")],
    32: [(2, "frame", ""), (3, "frame", ""), (10, "rect", "")],
    33: [(1, "frame", ""), (2, "toggle", "ON"), (7, "frame", "CLOSE")],
    36: [(1, "frame", ""), (2, "rect", ""), (3, "btn", "TAB 1"), (4, "btn", "TAB 2"), (5, "btn", "TAB 3"),
         (6, "frame", "1"), (7, "frame", "2"), (8, "frame", "3"), (9, "rect", ""), (10, "rect", ""), (11, "rect", ""),
         (12, "frame", "+"), (13, "frame", "+"), (14, "frame", "+")],
    39: [(2, "frame", "^"), (3, "frame", "<"), (4, "frame", ">"), (5, "frame", "V")],
    40: [(1, "panel", ""), (2, "btn", "1"), (3, "btn", "3"), (4, "btn", "2"), (5, "btn", "CLOSE")],
    44: [(1, "frame", ""), (2, "rect", ""), (3, "btn", ""), (4, "btn", "")],
    45: [(1, "frame", ""), (2, "list", ""), (3, "btn", "EXIT"), (4, "rect", ""), (5, "rect", ""), (6, "rect", "")],
    46: [(1, "panel", ""), (2, "btn", "STORE"), (3, "btn", "RESTART"), (4, "btn", "UPGRADE"), (5, "btn", "BUY"),
         (6, "btn", "EXIT"), (7, "frame", "CLOSE"), (8, "rect", "")],
    47: [(1, "frame", ""), (2, "btn", "GIFTS"), (3, "btn", "ITEMS"), (4, "btn", "SUITS")],
    48: [(1, "panel", "")],
    50: [(1, "panel", ""), (2, "btn", "SUIT 1"), (3, "btn", "SUIT 2"), (4, "btn", "SUIT 3"), (5, "btn", "SUIT 4"),
         (6, "btn", "GIFT 1"), (7, "btn", "GIFT 2"), (8, "btn", "GIFT 3"), (9, "btn", "GIFT 4"),
         (10, "frame", ""), (11, "rect", "")],
    51: [(2, "frame", ""), (3, "frame", ""), (4, "frame", ""), (5, "toggle", "ON"), (6, "btn", "OK"),
         (7, "btn", "OK"), (8, "frame", ""), (9, "toggle", "ON")],
    52: [(1, "frame", ""), (2, "frame", ""), (3, "frame", "")] + [(v, "rect", "") for v in range(4, 9)],
}


def layout():
    """Every element: {(group, variant): (kind, x, y, w, h, word)}."""
    elements = dict(PLACED)
    for group, items in OTHERS.items():
        slot = 0
        for variant, kind, word in items:
            if (group, variant) in elements:
                continue
            if variant == 1 and kind in ("frame", "panel"):
                # the first frame of a page is its backdrop
                elements[(group, variant)] = ("panel", 70, 46, 500, 290, word)
                continue
            col, row = slot % 4, slot // 4
            slot += 1
            elements[(group, variant)] = (kind, 14 + col * 154, 50 + (row % 6) * 48, 146, 40, word)
    return elements


# 5x7 pixel font: each glyph is 7 rows of 5 bits (bit 4 = leftmost column)
FONT = {
    "A": "0E 11 11 1F 11 11 11", "B": "1E 11 11 1E 11 11 1E", "C": "0E 11 10 10 10 11 0E",
    "D": "1E 11 11 11 11 11 1E", "E": "1F 10 10 1E 10 10 1F", "F": "1F 10 10 1E 10 10 10",
    "G": "0E 11 10 17 11 11 0F", "H": "11 11 11 1F 11 11 11", "I": "0E 04 04 04 04 04 0E",
    "J": "07 02 02 02 02 12 0C", "K": "11 12 14 18 14 12 11", "L": "10 10 10 10 10 10 1F",
    "M": "11 1B 15 15 11 11 11", "N": "11 11 19 15 13 11 11", "O": "0E 11 11 11 11 11 0E",
    "P": "1E 11 11 1E 10 10 10", "Q": "0E 11 11 11 15 12 0D", "R": "1E 11 11 1E 14 12 11",
    "S": "0F 10 10 0E 01 01 1E", "T": "1F 04 04 04 04 04 04", "U": "11 11 11 11 11 11 0E",
    "V": "11 11 11 11 11 0A 04", "W": "11 11 11 15 15 15 0A", "X": "11 11 0A 04 0A 11 11",
    "Y": "11 11 0A 04 04 04 04", "Z": "1F 01 02 04 08 10 1F",
    "0": "0E 11 13 15 19 11 0E", "1": "04 0C 04 04 04 04 0E", "2": "0E 11 01 02 04 08 1F",
    "3": "1F 02 04 02 01 11 0E", "4": "02 06 0A 12 1F 02 02", "5": "1F 10 1E 01 01 11 0E",
    "6": "06 08 10 1E 11 11 0E", "7": "1F 01 02 04 08 08 08", "8": "0E 11 11 0E 11 11 0E",
    "9": "0E 11 11 0F 01 02 0C", " ": "00 00 00 00 00 00 00", "-": "00 00 00 1F 00 00 00",
    "+": "00 04 04 1F 04 04 00", "<": "02 04 08 10 08 04 02", ">": "08 04 02 01 02 04 08",
    "^": "04 0A 11 00 00 00 00", "*": "00 04 15 0E 15 04 00", "!": "04 04 04 04 04 00 04",
    "?": "0E 11 01 02 04 00 04", ".": "00 00 00 00 00 0C 0C",
}


def text_pixels(word, scale):
    """The set of (x, y) pixels of word in the pixel font, and its width and height."""
    pixels = set()
    for i, ch in enumerate(word):
        rows = [int(r, 16) for r in FONT.get(ch, FONT["?"]).split()]
        for y, bits in enumerate(rows):
            for x in range(5):
                if bits & (16 >> x):
                    for dy in range(scale):
                        for dx in range(scale):
                            pixels.add(((i * 6 + x) * scale + dx, y * scale + dy))
    return pixels, (len(word) * 6 - 1) * scale, 7 * scale


def fits(words, w, h):
    """The pixel font's scale at which every word fits a w x h box: 2 where they all fit, else 1."""
    return 2 if all((len(word) * 6 - 1) * 2 <= w - 8 for word in words) and 14 <= h - 6 else 1


def box(w, h, rgb, word, scale=None):
    """Rows of one state: a filled box with a lighter border and the word in white, centred."""
    light = tuple(min(255, c + 70) for c in ((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255))
    fill = ((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)
    scale = scale or fits([word], w, h)
    pixels, tw, th = text_pixels(word, scale) if word else (set(), 0, 0)
    ox, oy = (w - tw) // 2, (h - th) // 2
    rows = []
    for y in range(h):
        row = []
        for x in range(w):
            if (x - ox, y - oy) in pixels:
                row.append((255, 255, 255))
            elif x < 2 or y < 2 or x >= w - 2 or y >= h - 2:
                row.append(light)
            else:
                row.append(fill)
        rows.append(row)
    return rows


def effect(index):
    """Image EFFECT, the sparks that app.screen.ScreenEffects scatters: actions 0 and 1 of four
    steps, each a smaller, redder square."""
    sizes = (12, 10, 8, 6)
    tints = ((255, 240, 120), (255, 190, 60), (240, 120, 40), (200, 60, 30))
    rows = [[tints[i] if y < s else (0, 0, 0) for i, s in enumerate(sizes) for x in range(12)] for y in range(12)]
    name = "hud/effect"
    with open(os.path.join(ROOT, name + ".png"), "wb") as f:
        f.write(png(rows))
    parts = [(i * 12, 0, s, s) for i, s in enumerate(sizes)]
    steps = [(i, 1) for i in range(4)]
    data = entry(index, parts, [name], actions=[steps, steps],
                 frames=[[(i, -(s // 2), -(s // 2), 0)] for i, s in enumerate(sizes)])
    return struct.pack(">hi", 0, len(data)) + data


def card_menu(index):
    """Image CARD: a menu button (normal, pressed; the code writes its word on it), an empty slot, and a ring of
    four sides that leaves the picked card seen (action 33 and the actions the code does not use)."""
    s, t, h = CARD_SIZE, 3, CARD_SIZE // 2
    ring = [[(255, 220, 60) if x < t or y < t or x >= s - t or y >= s - t else (0, 0, 0) for x in range(s)]
            for y in range(s)]
    sheets = [box(s, s, COLOURS["btn"][0], ""), box(s, s, COLOURS["btn"][1], ""), box(s, s, 0x404850, ""), ring]
    name = "hud/card_menu"
    with open(os.path.join(ROOT, name + ".png"), "wb") as f:
        f.write(png([sum((sheet[y] for sheet in sheets), []) for y in range(s)]))
    parts = [(0, 0, s, s), (s, 0, s, s), (2 * s, 0, s, s),
             (3 * s, 0, s, t), (3 * s, s - t, s, t), (3 * s, t, t, s - 2 * t), (4 * s - t, t, t, s - 2 * t)]
    frames = [[(0, -h, -h, 0)], [(1, -h, -h, 0)], [(2, -h, -h, 0)],
              [(3, -h, -h, 0), (4, -h, h - t, 0), (5, -h, t - h, 0), (6, h - t, t - h, 0)]]
    actions = [[(3, 1)]] * ACTIONS
    actions[3] = [(0, 1), (1, 1)]
    actions[4] = [(2, 1)]
    data = entry(index, parts, [name], actions=actions, frames=frames)
    return struct.pack(">hi", 3, len(data)) + data


def option_row(w, h, words):
    """The parts of an option row (kind list), one per option, each w x h: a cell per word, side by side (one
    above the other where the row is taller than wide), the option's own cell lit."""
    count, across = len(words), w >= h
    edges = [i * (w if across else h) // count for i in range(count + 1)]
    size = edges[1]
    scale = fits(words, size, h) if across else fits(words, w, size)
    parts = []
    for lit in range(count):
        cells = [box(edges[i + 1] - edges[i] if across else w, h if across else edges[i + 1] - edges[i],
                     COLOURS["list"][int(i == lit)], word, scale) for i, word in enumerate(words)]
        parts.append([sum((cell[y] for cell in cells), []) for y in range(h)] if across else sum(cells, []))
    return parts


def main():
    elements = layout()
    groups = max(g for g, _ in elements) + 1
    images = []  # (group, variant, kind, w, h, word)
    table = {}
    for (g, v) in sorted(elements):
        kind, x, y, w, h, word = elements[(g, v)]
        index = -1
        if kind != "rect":
            while len(images) in (EFFECT, CARD):
                images.append(None)
            index = len(images)
            images.append((g, v, kind, w, h, word))
        table[(g, v)] = (x, y, w, h, index, 0 if index >= 0 else -1, 0 if index >= 0 else -1, 0)
    os.makedirs(os.path.join(ROOT, "hud"), exist_ok=True)
    out = bytearray(struct.pack(">h", groups))
    for g in range(groups):
        variants = max([v for (gg, v) in table if gg == g], default=-1) + 1
        out += struct.pack(">bh", 0, variants)
        for v in range(variants):
            out += struct.pack(">8h", *table.get((g, v), (0, 0, 0, 0, -1, -1, -1, 0)))
    out += struct.pack(">hh", len(images), len(images))
    for index, image in enumerate(images):
        if image is None:
            out += effect(index) if index == EFFECT else card_menu(index)
            continue
        g, v, kind, w, h, word = image
        normal, lit = COLOURS[kind]
        other = "OFF" if kind == "toggle" else word
        sheets = option_row(w, h, LISTS[(g, v)]) if kind == "list" else [box(w, h, normal, other), box(w, h, lit, word)]
        name = "hud/e%d_%d" % (g, v)
        with open(os.path.join(ROOT, name + ".png"), "wb") as f:
            f.write(png([sum((sheet[y] for sheet in sheets), []) for y in range(h)]))
        parts = [(i * w, 0, w, h) for i in range(len(sheets))]
        # action 0: step i draws part i (OptionList shows its option i as step i), each centred on the anchor;
        # action a draws part a (a FrameSprite shows its option a as action a), the last part past the parts
        last = len(sheets) - 1
        data = entry(index, parts, [name], actions=[[(i, 1) for i in range(len(sheets))]]
                     + [[(min(a, last), 1)] for a in range(1, ACTIONS)],
                     frames=[[(i, -(w // 2), -(h // 2), 0)] for i in range(len(sheets))])
        out += struct.pack(">hi", g, len(data)) + data
    with open(os.path.join(ROOT, "hud.bin"), "wb") as f:
        f.write(out)


if __name__ == "__main__":
    main()
