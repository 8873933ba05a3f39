#!/usr/bin/env python3
"""Writes the boot data files under src/main/assets (formats: shared notes 05 and the readers named below).
Run from the project's root: python3 tools/data.py"""
import glob, io, os, re, struct

OUT = "src/main/assets"
DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"       # Debian's fonts-dejavu-core
DEJAVU_BOLD = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"
WQY = "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc"           # Debian's fonts-wqy-microhei

class W:
    def __init__(s): s.b = bytearray()
    def byte(s, v): s.b += struct.pack('>b', v); return s
    def ubyte(s, v): s.b += struct.pack('>B', v); return s
    def short(s, v): s.b += struct.pack('>h', v); return s
    def int(s, v): s.b += struct.pack('>i', v); return s
    def utf(s, t): d = t.encode('utf-8'); s.b += struct.pack('>H', len(d)) + d; return s
    def raw(s, d): s.b += bytes(d); return s
    def shorts(s, vals):
        for v in vals: s.short(v)
        return s
    def blist(s, v): s.byte(len(v)); return s.shorts(v)
    def bpairs(s, v): s.byte(len(v) // 2); return s.shorts(v)
    def slist(s, v): s.short(len(v)); return s.shorts(v)
    def spairs(s, v): s.short(len(v) // 2); return s.shorts(v)
    def strings(s, v):
        s.short(len(v))
        for t in v: s.utf(t)
        return s

# equipment rows (skillStats: 1 sell price, a third of the buy price; 5 and 6 a socketed gem's power and effect; 8 the type):
# 0 and 1 weapons (type 0, kind 10), 2 a gem (type 8, kind 8: the forge sockets it) that adds 10 to the item drop chance (effect 19),
# 3 a cursed weapon (its aux column 9 1000, the damnation tag: the bag purifies it, the forge refuses it until then);
# the pairs are aux columns over the defaults
EQUIPMENT = [('e0', [0] * 9, []), ('e1', [0] * 9, []), ('宝石', [0, 50, 0, 0, 0, 10, 19, 0, 8], []), ('诅咒之剑', [0] * 9, [(9, 1000)])]
# goods rows: name, type (equipStats[7]: 1 kind 1, 3 kind 9, 4 kind 4), effect columns (copied to the item's stats).
# 0 the purifying stone (stageInfo[0][1], EquipPanel's categoryTable); 1 a potion healing 30 % of the max HP
# (BuffCache.applyBuffEffects); 3 a chest whose 开启 gives an item of drop table 1 (its column 0, EquipPanel.update);
# 13 the enhancing stone (column 0 effect 0: Equipment.tryUpgrade enhances; 2 its price), whose icon getDisplayName
# draws after "+N"; 14-18 the star stones (column 0 effect 1-5: tryUpgrade raises the star level of slot type 0, 1, 4,
# 2, 3), whose icons the item texts draw on the star lines of those slot types; the rest filler of no type
FILLER = ('', -1, [])
GOODS = ([('净化石', 1, []), ('药水', 1, [(0, 30)]), FILLER, ('宝箱', 3, [(0, 1)])] + [FILLER] * 9 + [('强化石', 4, [(2, 100)])]
         + [(n + '升星石', 4, [(0, e), (2, 100)]) for n, e in (('攻击', 1), ('防御', 2), ('必杀', 5), ('闪避', 4), ('命中', 3))])

def game_data(E=len(EQUIPMENT), G=len(GOODS), M=1, STAGES=90, TEXTS=12, U=12):
    """com.game.buff.GameData.load"""
    w = W().byte(0).int(0).byte(0).byte(TEXTS)
    for i in range(TEXTS): w.utf('t%d' % i)
    w.byte(0).byte(0).byte(STAGES)
    for i in range(STAGES): w.utf('s%d' % i).shorts([0, 37 if i == 26 else 0, 0, E if i == 15 else 0])   # row 26: the big map, level 37
    w.byte(U)   # skills (kind 2): Player.reset builds the 12 skill templates from rows 0-11
    for i in range(U):
        # unitAux = the skill's stats (Equipment.tryTriggerSkill, Player.useItem): 0 one point a level, 1 its attack
        # (1 and 2 in turn), 3 up to level 5, 11 no prerequisite skill (-1)
        aux = [0] * 12; aux[0] = 1; aux[1] = 1 + i % 2; aux[3] = 5; aux[11] = -1
        w.utf('u%d' % i).utf('').utf('').shorts([0] * 12).blist([]).blist(aux).bpairs([])
    w.byte(E)
    for name, st, columns in EQUIPMENT:
        aux = [0] * 12; aux[8] = 10
        for k, v in columns: aux[k] = v
        w.utf(name).utf('').utf('').shorts(st).blist([]).blist(aux)
    w.byte(G)
    for name, kind, effect in GOODS:
        st = [0] * 8; st[1] = 50; st[7] = kind; eff = [0] * 12; eff[8] = 10   # goods sell for 50 gold and cost 100 (Equipment.getBuyPrice: twice equipStats[1])
        for k, v in effect: eff[k] = v
        w.utf(name).utf('').utf('').shorts(st).blist(eff).bpairs([])
    w.byte(0)
    w.byte(M)
    for i in range(M):
        w.utf('x%d' % i).utf('').shorts([0] * 15)
        # row 0 = GameData.growthCurves[0] (Sprite.curveValue: c0 L^3 + c1 L^2 + c2 L + c3, each /100): 1 max hp 100+20L,
        # 4 attack 30+5L, 10 hit 90+L, 11 exp to the next level 10 a level; the others 10+L
        hb = [[0, 0, 2000, 10000] if k == 1 else [0, 0, 500, 3000] if k == 4 else [0, 0, 100, 9000] if k == 10
              else [0, 0, 1000, 0] if k == 11 else [0, 0, 100, 1000] for k in range(TEXTS)] if i == 0 else []
        w.short(len(hb))
        for h in hb: w.shorts(h)
        w.shorts([0] * 5).spairs([]).blist([])
    # drop tables: 0 every row but the filler, the monsters' drops and the store's cards (stageInfo row 69); 1 the chest's loot, the weapons and the cursed one
    w.ubyte(2).utf('d0').utf('').shorts([0, 0]).slist([]).slist(list(range(E))).slist([i for i in range(G) if GOODS[i] != FILLER])
    w.utf('d1').utf('').shorts([0, 0]).slist([]).slist([0, 1, 3]).slist([])
    w.ubyte(M)
    for i in range(M):
        ms = [0] * 16; ms[2] = 10; ms[4] = -1; ms[6] = -1; ms[7] = 50
        mods = [0] * 12; mods[0] = 100; mods[4] = 30; mods[5] = 5; mods[10] = 100; mods[11] = 20   # 4 attack: a strike takes 16-19 of a new hero's 120 hp
        w.utf('m%d' % i).utf('').shorts(ms).blist([]).blist(mods)
    return bytes(w.b)

def map_section(wd, ht):
    """one map of com.game.world.map.TileMap.load: empty draw layers, a wall round the edge"""
    w = W().short(wd).short(ht).byte(16).byte(16).byte(0).byte(0)
    w.raw(b'\xff' * (wd * ht)).raw(b'\xff' * (wd * ht))
    w.raw(bytes(1 if x in (0, wd - 1) or y in (0, ht - 1) else 0 for y in range(ht) for x in range(wd)))
    return bytes(w.b)

def map_file(nmaps, wd=80, ht=23):   # two screens wide: the camera scrolls
    secs = [map_section(wd, ht) for _ in range(nmaps)]
    slab0 = W().byte(0).ubyte(0).ubyte(0).b
    entry_table = W().byte(0).int(0).byte(0).byte(0).byte(0).b
    secs.append(bytes(W().ubyte(1).int(0).int(len(slab0)).raw(slab0).raw(entry_table).b))
    w, off = W().byte(0).int(0).ubyte(len(secs) - 1), 0
    for s in secs: w.int(off); off += len(s)
    for s in secs: w.raw(s)
    return bytes(w.b)

def font_file(size=12):
    """com.game.text.BitmapFont: each character the game's strings use, rendered 1-bit from the machine's fonts
    (ASCII from DejaVu Sans, the rest from WenQuanYi Micro Hei)"""
    from PIL import Image, ImageDraw, ImageFont
    chars = {chr(c) for c in range(0x20, 0x7f)} | set(open(__file__, encoding='utf-8').read())
    for path in glob.glob('src/main/java/**/*.java', recursive=True):
        for lit in re.findall(r'"(?:[^"\\\n]|\\.)*"', open(path, encoding='utf-8').read()):
            chars |= set(re.sub(r'\\u([0-9a-fA-F]{4})', lambda m: chr(int(m.group(1), 16)), lit))
    codes = sorted({struct.unpack('>h', struct.pack('>H', ord(c)))[0] for c in chars if 0x20 <= ord(c) < 0x10000 and ord(c) != 0x7f})
    latin, cjk = ImageFont.truetype(DEJAVU, size - 2), ImageFont.truetype(WQY, size)
    bpr = ((size - 1) >> 3) + 1
    w = W().byte(size).short(len(codes)).shorts(codes)
    for c in codes:
        ascii = 0 <= c < 0x7f
        wd = (size >> 1) + 1 if ascii else size
        img = Image.new('1', (wd, size))
        ImageDraw.Draw(img).text((wd / 2, size - 2) if ascii else (wd / 2, size / 2), chr(c & 0xffff),
                                 fill=1, font=latin if ascii else cjk, anchor='ms' if ascii else 'mm')
        for row in range(size):
            bits = sum(1 << (bpr * 8 - 1 - col) for col in range(wd) if img.getpixel((col, row)))
            w.raw(bits.to_bytes(bpr, 'big'))
    return bytes(w.b)

def digits_png(cells, cw, ch, size, colours):
    """com.game.text.GlyphRenderer's sheet (num_font: 17 cells a row, one row per colour: plain, glowing, critical) and
    the combo digits, in DejaVu Sans Bold with a dark outline that shows on any ground"""
    from PIL import Image, ImageDraw, ImageFont
    img = Image.new('RGBA', (cw * len(cells), ch * len(colours)))
    draw, font = ImageDraw.Draw(img), ImageFont.truetype(DEJAVU_BOLD, size)
    for r, rgb in enumerate(colours):
        for i, t in enumerate(cells):
            draw.text((cw * i + cw / 2, ch * r + ch / 2), t, fill=rgb, font=font, anchor='mm', stroke_width=1, stroke_fill=(32, 0, 0))
    out = io.BytesIO(); img.save(out, 'PNG')
    return out.getvalue()

TIPS = ['按住方向键可以移动角色', '技能可以放在快捷栏中', '装备可以在铁匠处强化']
NAMES = ['英雄', '怪物']

def sprites_file(levels):
    """app.Assets.loadSprites: counts, special anim ids, the class tables, the ids loaded at boot"""
    w = W().short(100).short(100).short(0).short(94).short(-1).shorts([0, 99, 2, 3])   # tools/anim.py: 100 ids, sheet i with id i; emotes 94, portraits 99
    # classes 0 hero, 1 monster, 2 pickup (gold and item piles) (app.player: GameCanvas.createActor by stateTable)
    for table in CLASSES: w.slist(table)
    return bytes(w.slist([26, 65, 68, 78, 86, 87, 88, 94, 99]).b)

#          classIds stateTable jumpFlags typeTable typeIds typeCodes typeFlags
CLASSES = list(zip([0, 0, 0, 0, 0, 0, 0], [1, 20, 137, 20, 1, 20, 1], [2, 45, 0, 45, 2, 45, 0],
                   [3, 1, 0, 1, 3, 1, 0], [4, 20, 137, 20, 4, 20, 1], [5, 51, 0, 51, 5, 51, 0]))
# jump flags 1 enemy, 8 tile moves, 128 rewards; class 3 a projectile (a plain actor); class 4 a monster that walks (tools/anim.py);
# class 5 a plain actor whose motion tracks play their events (state table 51)

def row(cls, x, y, extra=(), flags=0, data_id=0):
    """one level data slot (Sprite.initSlot, readStat keys): 0 class, 2 flags, 6 motion group, 8-9 x y, 14 dataId; 15- by class"""
    r = [0] * 56
    r[0], r[2], r[5], r[6], r[8], r[9], r[14] = cls, flags, -1, -1, x, y, data_id   # 5 script id: -1 none
    for k, v in extra: r[k] = v
    return r

def level_file(scripts=(), extra_rows=(), monster=(), cls=1, tracks=()):
    """app.Assets.loadLevel: the data slots (hero, a monster, the pickup template of gold and item drops), the motion tracks of
    group 0 (a row's field 6 names its group; keys of 9 bytes, Sprite.followTrack: time, event, 0, x, y shorts, flags 8 the end).
    Hero: 16 facing, 18 the drop template slot. Monster (MonsterAi.update): 16 script -1, 18 ai mode 6 (active at once),
    22 reach, 34 roam and 36 chase chance, 39 attack delay, 51 rank 1 (always drops); flag 8: a target from the start.
    monster: more fields, e.g. 25-26 range and chance of its strike; a boss: 51 rank 2, 52 = 1001, 53 the stage its fall
    leads to (0: the level ends)."""
    rows = [row(0, 200, 250, [(16, 2), (18, 2)]),
            row(cls, 420, 250, [(16, -1), (18, 6), (22, 400), (34, 100), (36, 100), (39, 10), (47, 4), (51, 1)] + list(monster),
                flags=8),
            row(2, -300, -300)] + list(extra_rows)   # the template stands off the map
    w = W().short(len(rows))
    for r in rows: w.slist(r)
    w.short(1 if tracks else 0)
    if tracks: w.short(len(tracks))
    for t in tracks: w.short(len(t)).raw(t)
    w.short(len(scripts))   # the scripts (com.engine.script.ScriptManager) by id
    for c in scripts: w.short(len(c)).raw(c)
    return bytes(w.b)

# com.engine.script.ScriptManager commands
SAY, ASK, IF_CHOICE, CAPTION, PAN, WALK, QUEST_TAKE, QUEST_DONE, QUEST_REWARD, END_LEVEL, WAIT, IF_QUEST, SHOP, STAGE = 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15
PANEL, EMOTE, IF_FLAG, ACT, TRACK, PATROL = 16, 17, 18, 19, 20, 21
def script_opening():
    """level 37's opening script (a villager, slot 3, carries script 0), played while quest 1 is not taken: a speech, the
    choice of dialog 0; yes takes quest 1, the villager answers in the bottom panel with its portrait, paging by itself, and
    the quest is done; no pans the camera right and back, walks the hero to x 300 and shows a caption with animation 3; then
    the hero swings (action 9, twice), the watchman (slot 5) follows its motion track, the guard (slot 4, a monster that
    waits for its ai mode 0) patrols to the watchman and, if it saw the hero, shows emote 1 and the villager warns; then the
    village's stage shop, the taken quest's reward, the stage panel, and the level ends"""
    yes = [QUEST_TAKE, 1, PANEL, 1, 0, 1, 1, 3, QUEST_DONE, 1]
    no = [PAN, 2, 88, 0, 180, PAN, 1, 64, 0, 180, WALK, 0, 1, 44, 0, 250, CAPTION, 2, 3, 1]   # x 600 and 320 (shorts), hero slot 0 to x 300
    seen = [EMOTE, 4, 1, SAY, 3, 3]
    c = ([SAY, 0, 3, ASK, 0, IF_CHOICE, 0, 0, len(yes)] + yes + [IF_CHOICE, 0, 1, len(no)] + no
         + [ACT, 0, 9, 2, TRACK, 5, 0, PATROL, 4, 5, 20, IF_FLAG, 1, 1, len(seen)] + seen
         + [WAIT, 20, SHOP, IF_QUEST, 1, 99, 2, QUEST_REWARD, 1, STAGE, END_LEVEL])
    c = [IF_QUEST, 1, 0, len(c)] + c
    return bytes(v & 0xff for v in c)
def key(t, x, y, event=0, flags=0): return struct.pack('>hBBhhB', t, event, 0, x, y, flags)
TRACK_0 = key(0, 120, 160, 3) + key(6, 330, 250) + key(10, 330, 250, flags=8)   # a shake (event 3), a walk to x 330 y 250, the end
SPEECH = ['勇士,村子被怪物包围了!', '谢谢你,这是给你的奖励。', '真遗憾,那你走吧。', '小心,怪物看见你了!']
CHOICE = ('你愿意帮助村子吗?', ['愿意', '拒绝'])
QUEST = ('保护村子', '帮助村民赶走怪物', '接受村民的请求', '和村民说话')

def stage_file():
    """ItemData.load: the stage panel's rows (StageData), 27 shorts each; stage 0 (every level's items file names it):
    its label 0, quest 1 on the first tab with goods 0 (the purifying stone, 100 gold) for its options, no second or third tab"""
    r = [0] * 27
    r[14] = r[15] = r[20] = r[21] = -1
    r[8] = 1
    return bytes(W().short(1).shorts(r).b)

def items_file(texts=()):
    """ItemData.loadItems: stage shop row 0 (the one item row), the speech texts (no signs), no item bytes"""
    w = W().short(0).short(len(texts))
    for t in texts: w.utf(t).short(0)
    return bytes(w.short(0).b)

def quest_file():
    """com.game.dialog.QuestTask.load: quest 1 (main, category 0): 500 gold (type 14) and 50 experience (type 7), no items"""
    w = W().short(1).byte(1).byte(0)
    for t in QUEST: w.utf(t)
    return bytes(w.byte(1).short(14).byte(0).short(500).byte(1).short(7).byte(0).short(50).byte(0).byte(0).b)

def maps_file(levels):
    """app.Assets.loadMaps: chunk count, each level's animation ids"""
    w = W().short(0).short(levels)
    for i in range(levels): w.slist(list(CLASSES[0]))   # the level's animation ids: one per class
    return bytes(w.b)

def text_file():
    """app.Assets.loadText: tips, names, name labels, stage labels, dialogs (none)"""
    return bytes(W().strings(TIPS).strings(NAMES).strings(NAMES).strings(['第一关']).short(1).utf(CHOICE[0]).slist([]).strings(CHOICE[1]).b)

flyer = bytes(10)                                                       # BootLoadingThread: five empty sections
def minimap(n):
    """com.app.map.MiniMap.load, v100: node i (level i) at grid cell (2*(i%10), 2*(i//10)), linked to the next one on
    its row and, first of a row, to the first of the next; one region holding every node"""
    w = W().short(100).int(n)
    for i in range(n):
        links = [j for j in (i + 1 if (i + 1) % 10 else -1, i + 10 if i % 10 == 0 else -1) if 0 <= j < n]
        w.int(0).int(0).int(0).int(0).int(2 * (i % 10)).int(2 * (i // 10)).int(len(links))
        for j in links: w.int(j)
        w.int(0)
    w.int(1).int(0).int(0).int(18).int(2 * ((n - 1) // 10)).int(n)
    for i in range(n): w.int(i)
    return bytes(w.b)

texts = {'heroinfo.txt': '第一行|第二行|end'.encode('gbk'), 'levelend.txt': '完|end'.encode('gbk')}  # TextResource, GBK

def wav(ms=50, rate=8000):
    n = rate * ms // 1000
    data = b'\x80' * n                                                  # 8-bit mono silence
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', n) + data)

def mp3(frames=4):
    return (b'\xff\xfb\x90\xc4' + bytes(413)) * frames                  # MPEG-1 layer III 128 kbit/s 44.1 kHz mono, silent

SOUNDS = ('axe1 axe2 axe3 axe4 hit1 hit2 hit3 hitbreak streng axe5 axe6 hit4 hit5 skill1 xuanfeng herocry equip drug '
          'jewel levelup behit getup1 getgold quest_finish getitem openchest loadingfly levelcomplete usedrug').split()
MP3S = ('symbol posion yun blood fire ui_move achievement_finish button lighting enemy_defend '
        'mainmenu 1 2 3 4 5 6 7 8').split()

def put(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f: f.write(data)

LEVELS = 39
put('gameData.bin', game_data())
put('map/map.m', map_file(LEVELS))
put('font.bin', font_file())
put('num_font.png', digits_png('123456789' + '0+-/%?.:', 10, 14, 12, [(255, 255, 255), (255, 224, 64), (255, 48, 48)]))
for d in range(10): put('combo_%d.png' % d, digits_png(str(d), 20, 30, 26, [(255, 224, 96)]))
put('flyer.bin', flyer)
put('SmallMapInfo.bin', minimap(LEVELS))
put('sprites.bin', sprites_file(LEVELS))
put('maps.bin', maps_file(LEVELS))
put('text.bin', text_file())
# the village: the villager (named by its flag 1 in a panel), the guard, the watchman on track 0; its monster stands aside (y 330)
VILLAGE = [row(2, 300, 250, [(5, 0)], flags=1), row(1, 520, 250, [(16, -1), (18, 0)]), row(5, 120, 160, [(6, 0)])]
for i in range(LEVELS): put('level/%d.bin' % i, level_file() if i != 37 else level_file([script_opening()], VILLAGE, [(9, 330)], tracks=[TRACK_0]))
# a new game's path (level 38 first, SaveSlotScreen.loadGame): each monster is a boss whose fall leads on, 38 34 33 32 31 35 36
def boss(stage): return [(51, 2), (52, 1001), (53, stage)]
put('level/38.bin', level_file(monster=boss(34)))
put('level/33.bin', level_file(extra_rows=[row(3, -300, -300)], monster=[(24, 1), (25, 300), (26, 100), (43, 3)] + boss(32)))  # it fires slot 3 within 300 px
put('level/34.bin', level_file(monster=[(25, 60), (26, 100), (46, 20)] + boss(33)))  # the monster strikes within 60 px, 20 ticks apart (46): a hero who stands there dies
put('level/32.bin', level_file(monster=boss(31), cls=4))                        # the monster walks up to the hero
put('level/31.bin', level_file([[SAY, 0, 1, 0]], monster=[(16, 0), (18, 1), (10, 370), (11, 150), (12, 470), (13, 300)] + boss(35)))  # the hero enters its area (10-13; ai 1): the monster's action script speaks
put('level/35.bin', level_file(monster=boss(36)))   # a boss whose fall leads to the next stage, 36
put('level/36.bin', level_file(monster=[(51, 2), (52, 1001)]))             # the last boss: the level ends
for i in range(LEVELS): put('items/%d.bin' % i, items_file(SPEECH if i in (31, 37) else ()))
put('quest.bin', quest_file())
put('stage.bin', stage_file())
for k, v in texts.items(): put(k, v)
for s in SOUNDS: put('sound/%s.wav' % s, wav())
for s in MP3S: put('sound/%s.mp3' % s, mp3())
put('sound/ice.ogg', wav())   # no tiny Ogg Vorbis can be written by hand; Android's players sniff the content
