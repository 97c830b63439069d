#!/usr/bin/env python3
"""Writes the game's tables, texts, music and placeholder images.

Run from any directory: python3 make_tables.py
Output goes beside this script (src/main/resources/). Standard library only, deterministic.

Byte orders follow the loaders in GameCanvas.java (loadEquipTable, loadGoodsTable,
loadTaskTable, loadSkills, loadNpcs, loadRoles, loadForgeRecipes, readTextLines,
openPackedEntry/entryLength). All numbers are big-endian; UTF = u16 length + modified UTF-8.
Every table starts with the header: u8 n = 0 (no skipped bytes), u16 record count.
"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


# ---------------------------------------------------------------- primitives
def u8(v):
    return struct.pack('>B', v)


def s8(v):
    return struct.pack('>b', v)


def s16(v):
    return struct.pack('>h', v)


def u16(v):
    return struct.pack('>H', v)


def s32(v):
    return struct.pack('>i', v)


def u32(v):
    return struct.pack('>I', v)


def utf(s):
    # Java modified UTF-8: identical to UTF-8 for BMP text without NUL.
    b = s.encode('utf-8')
    assert '\0' not in s and len(b) < 65536
    return u16(len(b)) + b


def container(entries):
    """The packed-file format openPackedEntry reads: u16 N, N x {u32 end, s16 alias = -1}, data."""
    head = u16(len(entries))
    end = 0
    for e in entries:
        end += len(e)
        head += u32(end) + s16(-1)
    return head + b''.join(entries)


def table(records):
    return u8(0) + u16(len(records)) + b''.join(records)


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- /goods.bin
# (name, description, price, type, effect, rangeType, level, hpRestore, mpRestore)
# type 0 usable on a hero (item tab 0, battle, goods shop mode 0); 1 material; 2 task item.
# effect: 0 heal the living, 1 also revive, 2 cure poison (status 1). rangeType: 0 one, 1 party.
# level: goods shop mode 0 lists type 0 with level in [min,max]; mode 1 lists every level 0.
GOODS = [
    ('金创药', '外伤良药，恢复一人生命150。', 50, 0, 0, 0, 1, 150, 0),
    ('回神丹', '凝神之丹，恢复一人法力60。', 80, 0, 0, 0, 1, 0, 60),
    ('大还丹', '恢复全队生命300、法力50。', 300, 0, 0, 1, 2, 300, 50),
    ('还魂香', '可使倒下的同伴复活，并恢复生命200。', 500, 0, 1, 0, 2, 200, 0),
    ('解毒草', '解除一人所中之毒。', 30, 0, 2, 0, 1, 0, 0),
    ('铁矿石', '寻常矿石，可用于锻造。', 20, 1, 0, 0, 0, 0, 0),
    ('兽皮', '结实的兽皮，可用于锻造。', 30, 1, 0, 0, 0, 0, 0),
    ('灵草', '山间灵草，药铺常年收购。', 10, 2, 0, 0, 0, 0, 0),
    ('龙鳞', '传说中的龙鳞，坚不可摧。', 2000, 1, 0, 0, 9, 0, 0),
    ('玄铁', '天外玄铁，极为罕见。', 1500, 1, 0, 0, 9, 0, 0),
]


def goods_bin():
    recs = []
    for (name, desc, price, typ, effect, rng, level, hp, mp) in GOODS:
        recs.append(utf(name) + utf(desc) + s16(price) + s8(typ) + s8(0) + s8(effect)
                    + s8(rng) + s8(level) + s16(hp) + s16(mp)
                    + s8(0) + s8(1) + s8(1))  # icon, sellable, stackable (unread)
    return table(recs)


# ---------------------------------------------------------------- /Equip.bin
# slot 0 weapon, 1 armour, 2 head, 3 feet, 4 charm.
# bonuses (file order): attack, intellect, agility, spirit, hp, mp, strength, dexterity, luck
# icon: weapon icon kind 0..8 (BattleScreen.weaponIconIds; 0 = none).
EQUIP = [
    # name, desc, price, slot, roles, onSale, level, bonuses, icon
    ('青铜剑', '寻常青铜长剑。攻击+10', 200, 0, [0], 1, 1, (10, 0, 0, 0, 0, 0, 0, 0, 0), 1),
    ('开山斧', '沉重的大斧。攻击+16', 300, 0, [1], 1, 1, (16, 0, 0, 0, 0, 0, 0, 0, 0), 2),
    ('柳叶刀', '轻巧的短刀。攻击+8 速度+2', 250, 0, [2], 1, 1, (8, 0, 0, 0, 0, 0, 0, 2, 0), 3),
    ('桃木杖', '驱邪的木杖。心法+4', 250, 0, [3], 1, 1, (2, 4, 0, 0, 0, 0, 0, 0, 0), 4),
    ('布衣', '粗布衣裳。生命+30', 100, 1, [0, 1, 2, 3], 1, 1, (0, 0, 0, 0, 30, 0, 0, 0, 0), 0),
    ('皮甲', '兽皮制成的护甲。生命+80 技巧+2', 400, 1, [0, 1, 2], 1, 3, (0, 0, 2, 0, 80, 0, 0, 0, 0), 0),
    ('头巾', '青色头巾。精神+2', 80, 2, [0, 1, 2, 3], 1, 1, (0, 0, 0, 2, 0, 0, 0, 0, 0), 0),
    ('草鞋', '走山路的草鞋。速度+2', 60, 3, [0, 1, 2, 3], 1, 1, (0, 0, 0, 0, 0, 0, 0, 2, 0), 0),
    ('护身符', '平安护身符。运气+3 法力+20', 150, 4, [0, 1, 2, 3], 1, 2, (0, 0, 0, 0, 0, 20, 0, 0, 3), 0),
    ('玄铁剑', '以青铜剑重铸的利剑。攻击+30 力量+3', 1200, 0, [0], 0, 5, (30, 0, 0, 0, 0, 0, 3, 0, 0), 1),
    ('龙鳞甲', '龙鳞缀成的宝甲。生命+300 技巧+8', 3000, 1, [0, 1, 2, 3], 0, 10, (0, 0, 8, 0, 300, 0, 0, 0, 0), 0),
    ('玉佩', '温润的玉佩。心法+3 精神+3', 500, 4, [3, 2], 0, 1, (0, 3, 0, 3, 0, 0, 0, 0, 0), 0),
]


def equip_bin():
    recs = []
    for (name, desc, price, slot, roles, onsale, level, bon, icon) in EQUIP:
        r = utf(name) + utf(desc) + s32(price) + s8(slot) + s8(len(roles))
        r += b''.join(s8(x) for x in roles)
        r += s8(onsale) + s8(0) + s8(0) + s8(level)  # onSale, equipFlag, skipped, level
        r += b''.join(s16(x) for x in bon)
        r += s8(0) + s8(icon)  # element, icon
        recs.append(r)
    return table(recs)


# ---------------------------------------------------------------- /task.bin
TASKS = [
    # title, description, goal
    ('初入江湖', '去村中拜见村长，^听听他有何吩咐。', 1),
    ('采集灵草', '药铺掌柜需要三株灵草，^采齐后交给他。', 3),
]


def task_bin():
    return table([utf(t) + utf(d) + utf('') + s8(g) for (t, d, g) in TASKS])


# ---------------------------------------------------------------- /Skill.bin
# Effect animation ids (Skill.effectAnimId, played in mode 0 by BattleScreen.applySkill):
ANIM_HIT, ANIM_AREA, ANIM_PARTY = 80, 81, 82
# kind 99: the tag of one step of the battle heroes' cast pose (action 3) and skill actions
# (make_stages.py); a cast makes its effect and charges its mana once all the same.
SKILL_KIND = 99


def sk(name, desc, power=0, mana=0, target=0, rng=0, amount=0, duration=0, living_only=1,
       effect=0, finish=1, hits=1, anim_mode=0, clear=0, atk=0, dfn=0, icon=ANIM_HIT,
       shake=1, flash=1, tint='0', branch=0):
    return dict(name=name, desc=desc, power=power, mana=mana, target=target, rng=rng,
                amount=amount, duration=duration, living_only=living_only, effect=effect,
                finish=finish, hits=hits, anim_mode=anim_mode, clear=clear, atk=atk, dfn=dfn,
                icon=icon, shake=shake, flash=flash, tint=tint, branch=branch)


def enemy1(name, desc, power, mana):
    return sk(name, desc, power=power, mana=mana, icon=ANIM_HIT)


def enemyall(name, desc, power, mana):
    return sk(name, desc, power=power, mana=mana, rng=1, icon=ANIM_AREA)


def heal1(name, desc, amount, mana, **kw):
    return sk(name, desc, mana=mana, target=1, amount=amount, icon=ANIM_PARTY, **kw)


def healall(name, desc, amount, mana):
    return sk(name, desc, mana=mana, target=1, rng=1, amount=amount, icon=ANIM_PARTY)


def buffall(name, desc, atk, dfn, mana):
    return sk(name, desc, mana=mana, target=1, rng=1, atk=atk, dfn=dfn, duration=3,
              icon=ANIM_PARTY)


SKILLS = [
    sk('无', '无'),                                                         # 0 inert placeholder
    enemy1('剑气', '以剑气伤敌一人。', 40, 10),                                # 1 hero 0 lv1
    enemyall('横扫千军', '横剑一扫，伤及全体敌人。', 30, 25),                    # 2 hero 0 lv2
    enemy1('裂石斩', '力劈而下，重创敌人一人。', 60, 15),                       # 3 hero 1 lv1
    buffall('虎啸', '一声长啸，全队攻击与防御提升三回合。', 20, 10, 20),           # 4 hero 1 lv2
    sk('飞针', '暗器伤敌一人，使其中毒。', power=20, mana=12, effect=1, duration=3,
       icon=ANIM_HIT),                                                      # 5 hero 2 lv1
    enemyall('疾风', '身法如风，伤及全体敌人。', 35, 30),                        # 6 hero 2 lv2
    heal1('回春术', '恢复同伴一人生命200。', 200, 15),                          # 7 hero 3 lv1
    healall('清心咒', '恢复全队生命120。', 120, 40),                            # 8 hero 3 lv2
    heal1('还魂咒', '使倒下的同伴复活，恢复生命150。', 150, 60, living_only=0),     # 9 hero 3 lv2
    sk('天罡剑阵', '合众人之力布下剑阵，威力惊人，耗费法力极多。', power=300, mana=300,
       rng=1, icon=ANIM_AREA, shake=0),                                     # 10 all heroes lv2
    # 11-18: skills of the eight 宿 (branch 1..8), learned at 宿 level 3
    enemy1('破军', '破军宿之技，伤敌一人。', 80, 30) | dict(branch=1),
    enemy1('贪狼', '贪狼宿之技，伤敌一人。', 90, 35) | dict(branch=2),
    enemyall('武曲', '武曲宿之技，伤及全体敌人。', 70, 45) | dict(branch=3),
    heal1('文曲', '文曲宿之技，恢复同伴一人生命400。', 400, 40) | dict(branch=4),
    buffall('廉贞', '廉贞宿之技，全队攻防提升。', 40, 20, 40) | dict(branch=5),
    healall('巨门', '巨门宿之技，恢复全队生命250。', 250, 60) | dict(branch=6),
    enemyall('禄存', '禄存宿之技，伤及全体敌人。', 90, 60) | dict(branch=7),
    enemy1('七杀', '七杀宿之技，重创敌人一人。', 160, 70) | dict(branch=8),
    # 19-21: enemy skills (NpcList skillEntries)
    sk('撕咬', '野兽的撕咬。', power=30, mana=5, icon=ANIM_HIT, finish=0),      # 19
    sk('妖火', '妖狐吐出的火焰。', power=50, mana=20, rng=1, icon=ANIM_AREA),     # 20
    sk('山崩', '震动山石，伤及全体。', power=80, mana=40, rng=1, icon=ANIM_AREA,
       shake=0),                                                            # 21
    # 22-33: later hero skills (level 8 / 15 / 25)
    enemy1('流星剑', '剑光如流星，伤敌一人。', 120, 40),                        # 22 hero 0 lv8
    enemyall('剑舞', '剑影纷飞，伤及全体敌人。', 100, 60),                      # 23 hero 0 lv15
    enemy1('一剑封喉', '必杀之剑，重创敌人一人。', 260, 90),                    # 24 hero 0 lv25
    enemy1('开山', '开山裂石，重创敌人一人。', 140, 40),                        # 25 hero 1 lv8
    buffall('金刚身', '全队防御大幅提升。', 0, 40, 50),                         # 26 hero 1 lv15
    enemyall('地裂', '震裂大地，伤及全体敌人。', 150, 80),                      # 27 hero 1 lv25
    sk('毒雾', '散出毒雾，伤及全体敌人并使其中毒。', power=40, mana=45, rng=1,
       effect=1, duration=3, icon=ANIM_AREA),                               # 28 hero 2 lv8
    enemy1('影袭', '如影随形，伤敌一人。', 180, 60),                            # 29 hero 2 lv15
    enemyall('万刃', '万刃齐发，伤及全体敌人。', 200, 100),                     # 30 hero 2 lv25
    healall('甘霖', '恢复全队生命300。', 300, 70),                              # 31 hero 3 lv8
    enemy1('雷咒', '引雷击敌一人。', 200, 60),                                  # 32 hero 3 lv15
    heal1('回天', '使倒下的同伴复活，恢复生命600。', 600, 120, living_only=0),     # 33 hero 3 lv25
    sk('灭', '耗费金钱两千，重创全体敌人。', power=500, mana=0, rng=1, icon=ANIM_AREA,
       shake=0),                                                            # 34 BattleScreen 灭
]
assert len(SKILLS) == 35


def skill_bin():
    recs = []
    for i, s in enumerate(SKILLS):
        kind = 0 if i == 0 else SKILL_KIND
        r = utf(s['name']) + utf(s['desc'])
        r += s8(0) + s8(kind) + s16(s['power']) + s16(s['mana'])
        r += s8(s['target']) + s8(s['rng']) + s16(s['amount']) + s16(s['duration'])
        r += s16(s['living_only']) + s16(0) * 4
        r += s8(s['effect']) + s8(i) + s16(s['finish']) + s8(s['hits'])
        r += s8(s['anim_mode']) + s8(s['clear']) + s16(s['atk']) + s16(s['dfn'])
        r += s8(s['icon']) + s16(s['shake']) + s16(s['flash']) + utf(s['tint'])
        r += s8(s['branch'])
        recs.append(r)
    return table(recs)


# ---------------------------------------------------------------- /RoleList.bin
# Realm record per hero id 0..3: 16 x {skill, level}; level = hero level for branch-0 skills,
# Hero.levels[branch-1] (宿 level) otherwise. Rows past the list are {0,0}.
BRANCH_ROWS = [(11 + b, 3) for b in range(8)]
ROLES = [
    ('吕洋', [(1, 1), (2, 2), (10, 2), (22, 8), (23, 15), (24, 25)] + BRANCH_ROWS),
    ('杜浒', [(3, 1), (4, 2), (10, 2), (25, 8), (26, 15), (27, 25)] + BRANCH_ROWS),
    ('赵灿', [(5, 1), (6, 2), (10, 2), (28, 8), (29, 15), (30, 25)] + BRANCH_ROWS),
    ('段月儿', [(7, 1), (8, 2), (9, 2), (10, 2), (31, 8), (32, 15), (33, 25)] + BRANCH_ROWS),
]
REALM_ROWS = 16
MAX_LEVEL = 9  # highest 宿 level (Realm.maxLevel)


def role_bin():
    recs = []
    for (name, rows) in ROLES:
        assert len(rows) <= REALM_ROWS
        rows = rows + [(0, 0)] * (REALM_ROWS - len(rows))
        r = utf(name) + utf('') + s8(0) + s8(0) + s8(0) + s16(0)
        r += b''.join(s8(a) + s8(b) for (a, b) in rows)
        r += s8(MAX_LEVEL)  # no label/value pairs (Realm.labels has length 0)
        recs.append(r)
    return table(recs)


# ---------------------------------------------------------------- /NpcList.bin
# (name, kind 0 normal/1 elite/2 boss, animId = battle animation id, skill rows {skill, level})
NPCS = [
    ('山贼', 0, 55, [(19, 1)]),
    ('野狼', 0, 56, [(19, 1)]),
    ('妖狐', 1, 45, [(19, 1), (20, 3)]),
    ('黑风寨主', 2, 35, [(19, 1), (21, 5)]),
]
NPC_ROWS = 4


def npc_bin():
    recs = []
    for (name, kind, anim, rows) in NPCS:
        rows = rows + [(0, 0)] * (NPC_ROWS - len(rows))
        r = utf(name) + utf('') + s8(kind) + s16(anim) + s16(0)
        r += b''.join(s8(a) + s8(b) for (a, b) in rows)
        recs.append(r)
    return table(recs)


# ---------------------------------------------------------------- /Forge.bin
FORGE = [
    # name, desc, input equipment, result equipment, material1, count1, material2, count2
    ('玄铁剑', '以青铜剑加铁矿石两块、兽皮一张，^重铸为玄铁剑。', 0, 9, 5, 2, 6, 1),
    ('龙鳞甲', '以皮甲加龙鳞三片、玄铁两块，^锻成龙鳞甲。', 5, 10, 8, 3, 9, 2),
]


def forge_bin():
    recs = []
    for (name, desc, eq, res, m1, c1, m2, c2) in FORGE:
        recs.append(utf(name) + utf(desc) + s8(eq) + s8(res) + s16(m1) + s8(c1)
                    + s16(m2) + s8(c2))
    return table(recs)


# ---------------------------------------------------------------- /help.txt
HELP = ('游戏帮助^^方向键：行走、选择^确定键或5键：对话、确认^左软键：打开菜单^右软键：返回^^'
        '战斗中可选择攻击、防御、法术、物品等指令。^击败敌人可获得经验、金钱与修为点。^'
        '修为点可在修为境界中提升各宿段位，领悟新的技能。^锻造需要装备与材料。^记得随时存档。')
ABOUT = ('关于^^本游戏为回合制角色扮演游戏。^^游戏制作：制作组^版本：1.0^^感谢游玩！')


def help_txt():
    text = HELP + '\r\n' + ABOUT + '\r\n'
    return b'\xfe\xff' + text.encode('utf-16-be')


# ---------------------------------------------------------------- /sd.bin (MIDI per track)
def vlq(n):
    out = [n & 0x7f]
    n >>= 7
    while n:
        out.insert(0, (n & 0x7f) | 0x80)
        n >>= 7
    return bytes(out)


def midi(notes, program, tempo_us):
    """Format 0 SMF, 96 ticks per quarter; notes = [(pitch, ticks)], pitch 0 = rest."""
    ev = b''
    ev += vlq(0) + b'\xff\x51\x03' + tempo_us.to_bytes(3, 'big')
    ev += vlq(0) + bytes([0xc0, program])
    delay = 0
    for (pitch, ticks) in notes:
        if pitch == 0:
            delay += ticks
            continue
        ev += vlq(delay) + bytes([0x90, pitch, 90])
        ev += vlq(ticks) + bytes([0x80, pitch, 0])
        delay = 0
    ev += vlq(delay) + b'\xff\x2f\x00'
    return (b'MThd' + u32(6) + u16(0) + u16(1) + u16(96)
            + b'MTrk' + u32(len(ev)) + ev)


Q = 96
TRACKS = [
    # 0 title
    midi([(60, Q), (64, Q), (67, Q), (72, 2 * Q), (67, Q), (64, Q), (60, 2 * Q)], 0, 600000),
    # 1 field / village
    midi([(62, Q), (64, Q), (67, Q), (69, Q), (67, Q), (64, Q), (62, 2 * Q)], 73, 550000),
    # 2 battle
    midi([(57, Q // 2), (57, Q // 2), (60, Q // 2), (62, Q // 2), (64, Q), (62, Q), (60, Q)], 30, 400000),
    # 3 town / shop
    midi([(67, Q), (69, Q), (72, Q), (69, Q), (67, 2 * Q)], 11, 600000),
    # 4 sad / tense
    midi([(57, 2 * Q), (60, 2 * Q), (59, 2 * Q), (55, 2 * Q)], 48, 800000),
    # 5 victory
    midi([(72, Q // 2), (72, Q // 2), (72, Q // 2), (76, 3 * Q // 2), (79, 2 * Q)], 56, 500000),
]


def sd_bin():
    return container(TRACKS)


# ---------------------------------------------------------------- images
def png(w, h):
    """Fully transparent RGBA PNG (colour type 6)."""
    def chunk(tag, data):
        c = tag + data
        return u32(len(data)) + c + u32(zlib.crc32(c) & 0xffffffff)
    raw = (b'\x00' + b'\x00\x00\x00\x00' * w) * h
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))


# id -> (width, height). Strips are frame width x count.
IMAGES = {
    0: (24, 16),      # battle target cursor (whole)
    1: (320, 240),    # title background
    2: (320, 120),    # title drifting layer (Scene)
    3: (320, 40),     # title bottom strip
    4: (200, 60),     # title logo
    6: (180, 20),     # title sliding strip
    7: (114, 40),     # title plate
    8: (23, 7),       # title arrow, 1 frame 23x7
    9: (74, 105),     # title menu labels, 7 frames 74x15 (vertical)
    28: (20, 10),     # up/down marker, 2 frames 10x10
    29: (180, 54),    # loading picture
    54: (320, 240),   # game-over background
    55: (126, 21),    # icons, 6 frames 21x21
    56: (28, 28), 57: (28, 28), 59: (28, 28), 60: (28, 28), 61: (28, 28), 108: (28, 28),  # menu tabs
    62: (12, 12), 63: (12, 12), 64: (12, 12),  # frame pieces (2x2 corners / 3x3 nine-slice)
    65: (63, 75),     # page titles, 5 frames 63x15 (vertical)
    66: (220, 30), 67: (220, 30),  # sound page: off / on
    68: (20, 12),     # coin icon
    69: (13, 9),      # "Lv"
    70: (40, 40),     # menu highlight
    71: (132, 13),    # hero names, 4 frames 33x13
    72: (68, 51),     # battle hero names, 4 frames 17x51
    73: (36, 19),     # menu bar end
    74: (10, 9),      # page arrow
    76: (72, 9),      # digits "0123456789/[", 6x9
    79: (320, 16),    # menu bottom bar
    80: (117, 11),    # list headers, 3 frames 39x11
    81: (63, 75),     # system menu labels, rows 15 px (row 0 unused)
    82: (49, 14),     # 修为 label
    83: (55, 72),     # hero names, 4 frames 55x18 (vertical)
    86: (20, 12),     # volume bar
    87: (135, 13),    # equipment slot names, 5 frames 27x13
    91: (84, 14),     # stat icons, 6 frames 14x14
    92: (18, 28),     # battle HP/MP labels
    93: (120, 15),    # stat icons, 8 frames 15x15
    94: (112, 14),    # tab labels, 4 frames 28x14
    95: (186, 15),    # menu labels, 6 frames 31x15
    97: (84, 14),     # HP/MP/EXP labels, 3 frames 28x14
    109: (99, 17),    # battle status icons, 3 frames 33x17
    110: (320, 69),   # battle bottom bar
    111: (216, 36), 112: (216, 36),  # battle command icons, 6 frames 36x36
    113: (320, 20),   # battle top bar
    114: (416, 13),   # 宿 icons, 32 frames 13x13
    115: (16, 13),
    116: (14, 6),     # small arrows, 2 frames 7x6
    117: (216, 13),   # 宿 names, 8 frames 27x13
    118: (116, 15),   # 修为 page titles, 4 frames 29x15
    120: (8, 13), 121: (16, 13),
    122: (150, 60),   # 修为 page picture
}
for _i in range(10, 14):
    IMAGES[_i] = (320, 151)   # battle backgrounds (BattleScreen.mapIds)
for _i in range(15, 23):
    IMAGES[_i] = (104, 120)   # portraits (portraitIds / iconIds; region 14..26+75, 3+86)
for _i in (23, 24, 25):
    IMAGES[_i] = (8, 8)       # game-over particles
for _i in (101, 102, 103, 104, 105, 106, 107):
    IMAGES[_i] = (24, 14)     # small labels
for _i in range(46, 54):
    IMAGES[_i] = (32, 32)     # weapon icons (BattleScreen.weaponIconIds)
PATHS_LENGTH = 123


def image_path(i):
    return '/img/%d.png' % i


def main():
    write('/goods.bin', goods_bin())
    write('/Equip.bin', equip_bin())
    write('/task.bin', task_bin())
    write('/Skill.bin', skill_bin())
    write('/RoleList.bin', role_bin())
    write('/NpcList.bin', npc_bin())
    write('/Forge.bin', forge_bin())
    write('/help.txt', help_txt())
    write('/sd.bin', sd_bin())
    for i, (w, h) in sorted(IMAGES.items()):
        assert i < PATHS_LENGTH
        write(image_path(i), png(w, h))
    write('/logo/last.png', png(320, 240))


if __name__ == '__main__':
    main()
