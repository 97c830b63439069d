#!/usr/bin/env python3
"""Writes the stages, their scripts, the strings and the animations.

Run from any directory: python3 make_stages.py
Output: /c.bin, /p0.bin, /a.bin, /ai.bin, /s.bin, /hint<N>.png and the tile sets (map/t<N>.png)
beside this script (src/main/resources/), and src/main/java/unnamed/ImageNames.java.
Standard library only; the output is deterministic.

Byte layouts (all big-endian; UTF = u16 length + modified UTF-8), as GameCanvas reads them:
- container (openPackedEntry): u16 N, N x {u32 end, s16 alias = -1}, then the data; entry k
  starts at end[k-1] (0 for k = 0) counted from the first byte after the table.
- /a.bin entry = u16 len + Animation.load body; /ai.bin entry = u16 len + PNG bytes. The
  sequential readers (loadAnimations, loadAnimImages) read the entries back to back.
- /c.bin entry (per stage): s8 T=0; u16 F, F x u16 animation ids; u16 S, S actor records;
  s8 G=0 (no groups); scripts: s8 count, count x {s16 id, s16 n, n x {u8 op, u8 argc, argc x s16}}.
- /p0.bin entry (per stage): u8 L=4, per layer {s8 dir, s16 cols, s16 rows, s8 tileW, s8 tileH,
  cells row by row}; layers 0-2 s16 cells (tile + 1, 0 = empty), layer 3 s8 cells (non-0 = wall).
- /s.bin: u16 count, count x UTF.
Ids of goods, equipment, tasks and enemies are those make_tables.py writes.
"""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

OUT = os.path.dirname(os.path.abspath(__file__))
JAVA = os.path.normpath(os.path.join(OUT, '..', 'java', 'unnamed', 'ImageNames.java'))


# The byte primitives, the container and PNG writers and write() are make_tables.py's.
from make_tables import u8, s8, s16, u16, u32, utf, container, png, write


# ---------------------------------------------------------------- animations (/a.bin, /ai.bin)
# Frame images are blank placeholders; every frame is its own /ai.bin entry (ImageNames.names).
FRAMES = []          # (w, h) per /ai.bin entry
FRAME_NAMES = []


def new_frames(count, w, h, tag):
    first = len(FRAMES)
    for k in range(count):
        FRAMES.append((w, h))
        FRAME_NAMES.append('ai/%s_%d.png' % (tag, k))
    return list(range(first, first + count))


def step(frame, dx, dy, duration, kind=-1):
    # u8 frame, s16 dx, s16 dy, u8 duration, s8 kind, s8 icon (-1 none), s16 iconDx, s16 iconDy
    return u8(frame) + s16(dx) + s16(dy) + u8(duration) + s8(kind) + s8(-1) + s16(0) + s16(0)


def anim_body(frames, bounds, actions, flags=0):
    b = u8(flags) + u8(len(frames)) + b''.join(u16(f) for f in frames)
    b += b''.join(s16(v) for v in bounds)
    b += u8(len(actions))
    for steps in actions:
        assert 1 <= len(steps) < 256
        b += u8(len(steps)) + b''.join(steps)
    return b


EMPTY = anim_body([], (0, 0, 0, 0), [[step(0, 0, 0, 1)]], flags=1)  # no frames, drawn by nobody

# Kind tag carried by one step of the cast pose (action 3) and of the skill actions 10-21: the
# skills' kind (make_tables.py: 99).
SKILL_KIND = 99

ANIMS = {}


def person(aid, tag, w=32, h=48):
    """Field actor: actions 0-3 stand (down, left, right, up), 4-7 walk."""
    f = new_frames(2, w, h, tag)
    dx, dy = -w // 2, -h
    stand = [[step(0, dx, dy, 8)] for _ in range(4)]
    walk = [[step(0, dx, dy, 4), step(1, dx, dy, 4)] for _ in range(4)]
    ANIMS[aid] = anim_body(f, (dx, dy, dx + w, 0), stand + walk)


def thing(aid, tag, w, h, actions=1, dur=8, steps_per_action=1):
    """Objects, icons, cursors, effects: each action loops steps_per_action steps of dur updates."""
    f = new_frames(min(steps_per_action, 2), w, h, tag)
    dx, dy = -w // 2, -h
    acts = [[step(k % len(f), dx, dy, dur) for k in range(steps_per_action)] for _ in range(actions)]
    ANIMS[aid] = anim_body(f, (dx, dy, dx + w, 0), acts)


def battle_hero(aid, tag, w=48, h=64):
    """Battle modes 0-21 (BattleScreen.updateHero); all finite so `finished` comes."""
    f = new_frames(3, w, h, tag)
    dx, dy = -w // 2, -h
    s = lambda fr, d, k=-1: step(fr, dx, dy, d, k)
    acts = [
        [s(0, 8), s(1, 8)],                 # 0 idle
        [s(2, 4), s(2, 4), s(0, 4)],        # 1 attack
        [s(2, 4), s(2, 6), s(0, 6)],        # 2 critical attack
        [s(2, 4), s(2, 4, SKILL_KIND), s(2, 4)],  # 3 cast
        [s(1, 3), s(0, 3)],                 # 4 hit
        [s(1, 3), s(0, 3)],                 # 5 dodge
        [s(1, 4), s(0, 4)],                 # 6 status
        [s(1, 8)],                          # 7 fallen
        [s(0, 4), s(2, 4)],                 # 8 wind-up
        [s(0, 4), s(0, 4)],                 # 9 return
    ]
    for _ in range(10, 22):                 # 10-21 skill actions: one 1-update tagged step
        acts.append([s(2, 4), s(2, 4), s(2, 1, SKILL_KIND), s(2, 4), s(0, 4)])
    ANIMS[aid] = anim_body(f, (dx, dy, dx + w, 0), acts)


def battle_enemy(aid, tag, w=48, h=48):
    """Enemy modes 0, 1, 4-8 (and 2, 3, 9 for safety); all finite."""
    f = new_frames(2, w, h, tag)
    dx, dy = -w // 2, -h
    s = lambda fr, d: step(fr, dx, dy, d)
    acts = [
        [s(0, 8), s(1, 8)],                 # 0 idle
        [s(1, 4), s(0, 4)],                 # 1 approach / melee
        [s(1, 4), s(0, 4)],                 # 2
        [s(1, 4), s(0, 4)],                 # 3
        [s(1, 3), s(0, 3)],                 # 4 hit
        [s(1, 3), s(0, 3)],                 # 5 miss
        [s(1, 4), s(0, 4)],                 # 6 status
        [s(0, 4), s(1, 4)],                 # 7 pre-attack
        [s(1, 4), s(1, 4), s(0, 4)],        # 8 attack
        [s(0, 4), s(0, 4)],                 # 9
    ]
    ANIMS[aid] = anim_body(f, (dx, dy, dx + w, 0), acts)


ANIM_TOTAL = 136  # ids 0..135; ids nobody uses hold EMPTY records


def build_anims():
    # field party (types 4-7 take these; loading runners use action 6; menus action 4)
    for aid, tag in ((4, 'lvyang'), (5, 'duhu'), (6, 'zhaocan'), (7, 'duanyue')):
        person(aid, tag)
    # field NPCs
    for aid in range(8, 16):
        person(aid, 'npc%d' % aid)
    thing(16, 'stone', 32, 32, actions=1, dur=8)              # 石碑 / 木箱
    thing(17, 'door', 32, 48, actions=1, dur=8)               # door
    thing(20, 'oneshot', 64, 64, actions=1, dur=5, steps_per_action=4)  # script op 37
    for k in range(4):                                        # battle heroes 31 + hero id
        battle_hero(31 + k, 'hero%d' % k)
    for aid in range(35, 65):                                 # enemies (tables use 35, 45, 55, 56)
        battle_enemy(aid, 'enemy%d' % aid)
    for aid in range(68, 77):                                 # battle icon sprites
        thing(aid, 'icon%d' % aid, 16, 16)
    thing(78, 'spark', 24, 16, actions=2, dur=4, steps_per_action=2)   # 0 single, 1 area
    # skill effects (make_tables.py: 80 single, 81 area, 82 party), mode 0, 24 updates: longer
    # than the caster's action 3 (12), so the cast's damage lands before the effect ends.
    for aid in (80, 81, 82):
        thing(aid, 'effect%d' % aid, 64, 64, actions=1, dur=6, steps_per_action=4)
    thing(96, 'menucursor', 24, 24, actions=1, dur=6, steps_per_action=2)
    thing(118, 'forge', 100, 10, actions=2, dur=4, steps_per_action=5)  # 1 = forging, 20 updates
    thing(120, 'boss', 48, 48, actions=1, dur=8, steps_per_action=2)
    thing(131, 'ring', 64, 64, actions=1, dur=6, steps_per_action=2)
    for aid in range(132, 136):                               # 修为境界 figures
        thing(aid, 'realm%d' % aid, 48, 64, actions=1, dur=8, steps_per_action=2)
    assert max(ANIMS) < ANIM_TOTAL


# ---------------------------------------------------------------- strings (/s.bin)
STRINGS = []


def S(text):
    if text not in STRINGS:
        STRINGS.append(text)
    return STRINGS.index(text)


# ---------------------------------------------------------------- scripts
class Script:
    """Commands with labels; a jump to label L stores index(L) - 1 (advance adds one)."""

    def __init__(self, sid):
        self.sid = sid
        self.cmds = []
        self.labels = {}

    def op(self, code, *args):
        self.cmds.append([code] + list(args))
        return self

    def label(self, name):
        self.labels[name] = len(self.cmds)
        return self

    def encode(self):
        out = s16(self.sid) + s16(len(self.cmds))
        for c in self.cmds:
            args = [self.labels[a] - 1 if isinstance(a, str) else a for a in c[1:]]
            out += u8(c[0]) + u8(len(args)) + b''.join(s16(a) for a in args)
        return out

    # helpers
    def dialog(self, name, text, portrait):     # op 9 mode 0: name, text, portrait 1..8
        return self.op(9, S(name), S(text), portrait, 0)

    def subtitle(self, text):                    # op 9 mode 1
        return self.op(9, 0, S(text), 0, 1)

    def notice(self, text):                      # op 9 mode 2 (full-screen text)
        return self.op(9, 0, S(text), 0, 2)

    def end(self):                               # the last command never runs: two op 7
        return self.op(7).op(7)


# op 1 / op 0 helpers
LT, LE, GT, GE, EQ, NE = 0, 1, 2, 3, 4, 5
SET, ADD = 0, 1


def if_var(sc, var, cmp, value, else_label):
    """Continue when itemTable[var] <cmp> value, else jump to else_label."""
    return sc.op(1, var, cmp, 0, value, else_label)


def set_var(sc, var, value):
    return sc.op(0, var, SET, 0, value)


# Variables (itemTable; 0 and 1 hold 1, j < task count are task flags, 99 is a random roll)
V_INTRO, V_DUHU, V_TASK0, V_HERB, V_TALES, V_COPY, V_SAGE, V_CHIEF = 10, 11, 12, 13, 15, 16, 17, 18

# Portraits (index p -> image portraitIds[p-1])
P_LV, P_DU, P_CHIEF, P_SHOP, P_FARMER, P_TAOIST, P_TELLER, P_BANDIT = 1, 2, 3, 4, 5, 6, 7, 8

# Ids from make_tables.py
G_JINCHUANG, G_HUISHEN, G_LINGCAO = 0, 1, 7
E_BUYI, E_YUPEI = 4, 11
T_FIRST, T_HERB = 0, 1
N_BANDIT, N_WOLF, N_BOSS = 0, 1, 3
TRACK_FIELD, TRACK_TOWN = 1, 3

# ---------------------------------------------------------------- actors and maps
# Actor record: (x, y, anim, type, action, flags, script, collision box, trigger box)
BOX = (-8, -8, 16, 8)            # 16 x 8 px at the feet
NOBOX = (0, 0, 0, 0)
LEADER_BOX = (-6, -6, 12, 6)
TRIG_N = (-12, -24, 24, 48)      # north-row actor: reaches down to the corridor (met facing up)
TRIG_S = (-12, -40, 24, 48)      # south-row actor: reaches up to the corridor (met facing down)
NORTH_Y, SOUTH_Y, CORRIDOR_Y = 64, 144, 96
START = (56, 96)


def actor(x, y, anim, typ, script, box=BOX, trig=NOBOX, flags=0, action=0):
    return (x, y, anim, typ, action, flags, script, box, trig)


def actor_record(a):
    x, y, anim, typ, action, flags, script, box, trig = a
    body = s16(x) + s16(y) + s16(anim) + u8(typ) + u8(action) + u16(flags) + s16(script)
    body += b''.join(s16(v) for v in box) + b''.join(s16(v) for v in trig)
    return u16(16) + body


def stage_entry(actors, scripts):
    anims = sorted(set(a[2] for a in actors))
    b = s8(0) + u16(len(anims)) + b''.join(u16(i) for i in anims)
    b += u16(len(actors)) + b''.join(actor_record(a) for a in actors)
    b += s8(0)
    assert len(scripts) < 128
    b += s8(len(scripts)) + b''.join(sc.encode() for sc in scripts)
    return b


COLS, ROWS, TILE = 30, 20, 16


def map_entry(walls):
    """4 layers of COLS x ROWS 16 px tiles; layer 3 holds the walls (border + given cells)."""
    grid = [[0] * COLS for _ in range(ROWS)]
    for r in range(ROWS):
        for c in range(COLS):
            if r in (0, ROWS - 1) or c in (0, COLS - 1) or (c, r) in walls:
                grid[r][c] = 1
    out = u8(4)
    for layer in range(4):
        out += s8(0) + s16(COLS) + s16(ROWS) + s8(TILE) + s8(TILE)
        for r in range(ROWS):
            for c in range(COLS):
                if layer == 0:
                    out += s16(1)                          # ground: tile 0 everywhere
                elif layer == 1:
                    out += s16(2 if grid[r][c] else 0)     # wall tops: tile 1
                elif layer == 2:
                    out += s16(0)                          # nothing over the sprites
                else:
                    out += s8(grid[r][c])
    return out


def block(c0, r0, c1, r1):
    return {(c, r) for c in range(c0, c1 + 1) for r in range(r0, r1 + 1)}


# Stage 0: a village. Start (56, 96) on the corridor y = 96; the wall cell (2, 5) is just left
# of the leader. North-row actors stand at y = 64, south-row actors at y = 144.
WALLS0 = {(2, 5)} | block(8, 13, 10, 15) | block(18, 13, 20, 15) | block(26, 12, 27, 16)
WALLS1 = {(2, 5)} | block(12, 12, 18, 16) | block(22, 3, 23, 4)


def chief_later(s):
    """村长 after the first talk: completes 初入江湖 once, then a reminder."""
    if_var(s, V_TASK0, EQ, 0, 'chief_done')
    s.dialog('村长', '好孩子，有你在，村里就放心了。', P_CHIEF)
    s.op(15, T_FIRST)                               # complete 初入江湖
    set_var(s, V_TASK0, 1)
    s.op(33, 200, 0, 0, 1, 0, 1)                    # money 200 (announced)
    s.op(2, 'chief_end')
    s.label('chief_done')
    s.dialog('村长', '灵草之事，就拜托你了。', P_CHIEF)
    s.label('chief_end')


def stage0():
    actors = [
        actor(START[0], START[1], 4, 4, 0, box=LEADER_BOX),                 # 0 leader 吕洋
        actor(96, NORTH_Y, 5, 5, 0),                                          # 1 杜浒 (party type 5)
        actor(96, NORTH_Y, 9, 0, 102, box=NOBOX, trig=TRIG_N, flags=16),      # 2 trigger at 杜浒
        actor(144, NORTH_Y, 8, 0, 103, trig=TRIG_N),                          # 3 村长
        actor(192, NORTH_Y, 9, 0, 104, trig=TRIG_N),                          # 4 药铺掌柜
        actor(240, NORTH_Y, 10, 0, 105, trig=TRIG_N),                         # 5 铁匠
        actor(288, NORTH_Y, 11, 0, 106, trig=TRIG_N),                         # 6 药农
        actor(336, NORTH_Y, 12, 0, 107, trig=TRIG_N),                         # 7 客栈老板
        actor(384, NORTH_Y, 16, 0, 108, trig=TRIG_N),                         # 8 石碑
        actor(432, NORTH_Y, 17, 0, 109, trig=TRIG_N),                         # 9 村口 (to stage 1)
        actor(120, SOUTH_Y, 13, 0, 110, trig=TRIG_S),                         # 10 山贼
        actor(168, SOUTH_Y, 14, 0, 111, trig=TRIG_S),                         # 11 黑风寨主
        actor(216, SOUTH_Y, 15, 0, 112, trig=TRIG_S),                         # 12 道士
        actor(264, SOUTH_Y, 15, 0, 113, trig=TRIG_S),                         # 13 仙人
        actor(312, SOUTH_Y, 16, 0, 114, trig=TRIG_S),                         # 14 木箱
        actor(360, SOUTH_Y, 8, 0, 115, trig=TRIG_S),                          # 15 说书人
    ]
    # Script k sits at list index k for actor k (op 8 acts on actor[index of running script]).
    sc = []
    # 0: stage script (id -1), runs on entry (not on the return from a battle)
    s = Script(-1)
    if_var(s, V_INTRO, EQ, 0, 'again')
    s.op(32, 0, 0)                                  # player control off
    s.op(22, TRACK_FIELD, 0)                        # music
    s.op(39, 0)                                     # letterbox on
    s.op(11, 1).op(11, 0)                           # fade out, fade in
    s.notice('清晨，青石村。^少年吕洋离家闯荡江湖的日子到了。')
    s.op(12, 9, 0)                                  # camera pans to the village gate
    s.subtitle('村口通往山外的大路。')
    s.op(12, 0, 1)                                  # camera back on the leader
    s.op(39, 1)                                     # letterbox off
    s.dialog('吕洋', '先去拜见村长，再做打算。', P_LV)
    set_var(s, V_INTRO, 1)
    s.op(32, 0, 1)                                  # player control on
    s.op(2, 'end')
    s.label('again')
    s.op(22, TRACK_FIELD, 0)
    s.label('end')
    s.end()
    sc.append(s)
    # 1: 杜浒 (party actor; met through actor 2)
    sc.append(Script(101).end())
    # 2: 杜浒 joins / leaves (toggle on variable V_DUHU)
    s = Script(102)
    if_var(s, V_DUHU, EQ, 0, 'leave')
    s.dialog('杜浒', '在下杜浒，久闻少侠之名，愿随少侠同行！', P_DU)
    s.op(27, 1, 2)                                  # hero 1 joins
    set_var(s, V_DUHU, 1)
    s.subtitle('杜浒加入了队伍。')
    s.op(2, 'end')
    s.label('leave')
    s.dialog('杜浒', '我先回村里歇息，少侠保重，后会有期。', P_DU)
    s.op(27, 1, 1)                                  # hero 1 leaves
    set_var(s, V_DUHU, 0)
    s.subtitle('杜浒离开了队伍。')
    s.label('end')
    s.end()
    sc.append(s)
    # 3: 村长, first talk: tasks, gifts, then op 8 points the actor at script 203. A loaded save
    # does not keep actor targets, so V_CHIEF also sends later talks to the same commands.
    s = Script(103)
    if_var(s, V_CHIEF, EQ, 0, 'later')
    s.dialog('村长', '吕洋，你来得正好。山外不太平，去村东找药农采些灵草回来吧。', P_CHIEF)
    s.op(14, T_FIRST, 0, 0)                         # accept 初入江湖 (manual)
    s.op(14, T_HERB, 1, G_LINGCAO)                  # accept 采集灵草 (collect goods 7)
    s.subtitle('村长赠你金创药三瓶、布衣一件。')
    s.op(16, G_JINCHUANG, 3)                        # goods
    s.op(17, E_BUYI)                                # equipment
    s.op(33, 500, 0, 50, 0, 100, 0)                 # money 500, exp 50, 修为 100 (announced)
    set_var(s, V_CHIEF, 1)
    s.op(8, 203)                                    # next talk: script 203
    s.op(2, 'end')
    s.label('later')
    chief_later(s)
    s.label('end')
    s.end()
    sc.append(s)
    # 4: 药铺掌柜: goods shop (type 0 goods, levels 1-2 = ids 0-4)
    s = Script(104)
    s.dialog('药铺掌柜', '客官，小店丹药齐全，请随便看看。', P_SHOP)
    s.op(18, 0, 1, 2)
    s.subtitle('欢迎再来。')
    s.end()
    sc.append(s)
    # 5: 铁匠: equipment shop (all slots, levels 1-3 = ids 0-8)
    s = Script(105)
    s.dialog('铁匠', '刀剑铠甲，都是我亲手打的。', P_SHOP)
    s.op(19, 3, 1, 3)
    s.subtitle('兵器要常磨才好使。')
    s.end()
    sc.append(s)
    # 6: 药农: 灵草 x3 once, then the level-0 goods shop (铁矿石, 兽皮, 灵草)
    s = Script(106)
    s.dialog('药农', '山里的灵草可是好东西。', P_FARMER)
    if_var(s, V_HERB, EQ, 0, 'shop')
    s.subtitle('药农送你三株灵草。')
    s.op(16, G_LINGCAO, 3)
    set_var(s, V_HERB, 1)
    s.label('shop')
    s.op(18, 1, 0, 0)
    s.end()
    sc.append(s)
    # 7: 客栈老板: save
    s = Script(107)
    s.dialog('客栈老板', '住店歇脚，顺便记下行程吧。', P_SHOP)
    s.op(29)
    s.end()
    sc.append(s)
    # 8: 石碑: hint with /hint0.png
    s = Script(108)
    s.op(30, 0, 0, S('石碑上刻着：^按左软键打开菜单，^可查看状态、物品与任务。'))
    s.end()
    sc.append(s)
    # 9: 村口: fade out, switch to stage 1
    s = Script(109)
    s.subtitle('出了村口，便是山道。')
    s.op(42, 0, 0)                                  # screen fades to black
    s.op(38, 1)                                     # stage 1
    s.end()
    sc.append(s)
    # 10: 山贼: battle (map 0, battle type 1) against 山贼 lv 2 and 野狼 lv 1
    s = Script(110)
    s.dialog('山贼', '此山是我开！留下买路钱！', P_BANDIT)
    s.op(23, 0, 1, 2, N_BANDIT, N_WOLF, 0, 2, 1, 0)
    s.end()
    sc.append(s)
    # 11: 黑风寨主: battle type 0 (defeat = game over; the actor is hidden) against the boss
    s = Script(111)
    s.dialog('黑风寨主', '小娃娃，也敢来黑风寨撒野？', P_BANDIT)
    s.op(13, 1, 8)                                  # screen shake
    s.op(23, 1, 0, 1, N_BOSS, 0, 0, 8, 0, 0)
    s.end()
    sc.append(s)
    # 12: 道士: effects
    s = Script(112)
    s.dialog('道士', '贫道略通法术，让你开开眼界。', P_TAOIST)
    s.op(13, 0, 6)                                  # flash
    s.op(31, 12, 4, 1)                              # play action 4 (twice)
    s.op(31, 12, 0, 0)                              # stand again
    s.op(25, 14, 1, 0)                              # 木箱 disabled and hidden
    s.op(40, 0, 10, 0, 2, 0)                        # stage wave effect on
    s.op(31, 12, 0, 2)                              # (wait three loops)
    s.op(40, 1, 10, 0, 0, 0)                        # off
    s.op(41, 0, 12, 4, 2, 1, 1)                     # sprite wave effect on the 道士
    s.op(31, 12, 0, 2)
    s.op(41, 1, 12)                                 # off
    s.op(25, 14, 0, 1)                              # 木箱 back
    s.op(36, 0, 0)                                  # camera offset
    s.op(37, 20, 0, 20)                             # one-shot animation over a black screen
    s.op(31, 12, 0, 3)                              # (the script waits while it plays)
    s.dialog('道士', '天机不可泄露，去吧。', P_TAOIST)
    s.end()
    sc.append(s)
    # 13: 仙人: all 宿 to the top level (op 43 mode 0), once
    s = Script(113)
    if_var(s, V_SAGE, EQ, 0, 'done')
    s.dialog('仙人', '你我有缘，老夫便助你打通周身星宿。', P_TAOIST)
    s.op(43, 0)
    set_var(s, V_SAGE, 1)
    s.subtitle('全队星宿修为大成。')
    s.op(2, 'end')
    s.label('done')
    s.dialog('仙人', '修行在个人。', P_TAOIST)
    s.label('end')
    s.end()
    sc.append(s)
    # 14: 木箱
    s = Script(114)
    s.subtitle('一只普通的木箱。')
    s.end()
    sc.append(s)
    # 15: 说书人: counter, no-ops, jumps (ops 5, 6), variable compare (mode 1), wait key
    s = Script(115)
    s.op(0, V_TALES, ADD, 0, 1)                     # V_TALES += 1
    s.op(3).op(4)                                   # no-ops
    s.dialog('说书人', '话说当年黑风寨……', P_TELLER)
    s.op(1, V_TALES, GT, 0, 1, 'first')             # told before?
    s.subtitle('这段你已经听过了。')
    s.op(5, 'wait')
    s.label('first')
    s.notice('黑风寨主占山为王，^专劫过往客商。^村里人都盼着有位少年英雄。')
    s.op(6, 'wait')
    s.label('wait')
    s.op(0, V_COPY, SET, 1, 0, V_TALES)             # V_COPY = V_TALES
    s.op(1, V_COPY, EQ, 1, 0, V_TALES, 'end')       # equal: continue
    s.subtitle('按确定键继续。')
    s.op(10, 4)                                     # wait for FIRE (key bit 16)
    s.label('end')
    s.end()
    sc.append(s)
    # 16: 村长, later talks (target set by op 8)
    s = Script(203)
    chief_later(s)
    s.end()
    sc.append(s)
    for i, a in enumerate(actors):
        if a[6] >= 100:
            assert sc[i].sid == a[6], (i, a[6])
    return actors, sc


def stage1():
    actors = [
        actor(56, 200, 4, 4, 0, box=LEADER_BOX),                          # 0 leader (op 26 moves it)
        actor(72, 200, 5, 5, 0),                                            # 1 杜浒 (party type 5)
        actor(96, NORTH_Y, 17, 0, 102, trig=TRIG_N),                        # 2 back to the village
        actor(144, NORTH_Y, 9, 0, 103, trig=TRIG_N),                        # 3 货郎
        actor(120, SOUTH_Y, 8, 0, 104, trig=TRIG_S),                        # 4 守关老人 (ending)
    ]
    sc = []
    s = Script(-1)
    s.op(26, START[0], START[1])                    # place the leader
    s.op(22, TRACK_TOWN, 0)
    s.subtitle('山道。')
    s.op(1, V_DUHU, NE, 0, 1, 'end')                # 杜浒 not in the party: hide him
    s.op(25, 1, 1, 0)
    s.label('end')
    s.end()
    sc.append(s)
    sc.append(Script(101).end())
    s = Script(102)
    s.subtitle('回青石村去。')
    s.op(21, 0, 432, CORRIDOR_Y, 3)                 # stage 0 at (432, 96), facing up
    s.end()
    sc.append(s)
    s = Script(103)
    s.dialog('货郎', '走南闯北，送你些小玩意儿。', P_FARMER)
    s.op(16, G_HUISHEN, 2)                          # announced on this stage
    s.op(17, E_YUPEI)
    s.end()
    sc.append(s)
    s = Script(104)
    s.dialog('守关老人', '少年，前路漫漫，今日就到这里吧。', P_TELLER)
    s.op(45, 1, 0, S('第一章 完^^多谢游玩'))      # hint /hint1.png, then the title
    s.end()
    sc.append(s)
    for i, a in enumerate(actors):
        if a[6] >= 100:
            assert sc[i].sid == a[6], (i, a[6])
    return actors, sc


# ---------------------------------------------------------------- ImageNames.java
TILESETS = ['map/t0.png', 'map/t1.png']   # 64 x 64: 4 x 4 tiles of 16 px
STAGE_IMAGES = [[0, 0, 0], [1, 1, 1]]     # per stage: layers 0-2 (layer 3 is never drawn)
HINTS = {0: (200, 100), 1: (200, 100)}


def java_strings(items, per_line=6):
    lines = []
    for k in range(0, len(items), per_line):
        lines.append('\t\t' + ', '.join('"%s"' % x for x in items[k:k + per_line]) + ',')
    return '\n'.join(lines)


def image_names_java():
    rows = ', '.join('{' + ', '.join(str(v) for v in r) + '}' for r in STAGE_IMAGES)
    return ('package unnamed;\n\n'
            '// Tile-set images per stage and layer, the tile-set files, and the animation frame files.\n'
            '// Written by src/main/resources/make_stages.py: run it again instead of editing.\n'
            'public class ImageNames {\n'
            '\tpublic static int[][] stageImages = {' + rows + '};\n'
            '\tpublic static String[] files = {' + ', '.join('"%s"' % f for f in TILESETS) + '};\n'
            '\t// One name per /ai.bin entry; frames are read from /ai.bin, these files do not exist.\n'
            '\tpublic static String[] names = {\n' + java_strings(FRAME_NAMES) + '\n\t};\n'
            '}\n')


# ---------------------------------------------------------------- main
def main():
    build_anims()
    a_entries = []
    for aid in range(ANIM_TOTAL):
        body = ANIMS.get(aid, EMPTY)
        a_entries.append(u16(len(body)) + body)
    write('/a.bin', container(a_entries))
    write('/ai.bin', container([u16(len(p)) + p for p in (png(w, h) for (w, h) in FRAMES)]))

    stages = [stage0(), stage1()]
    used = {c[0] for (_, scs) in stages for sc in scs for c in sc.cmds}
    handled = set(range(0, 20)) | {21, 22, 23, 25, 26, 27, 29, 30, 31, 32, 33} | set(range(36, 44)) | {45}
    assert used == handled, (sorted(handled - used), sorted(used - handled))
    write('/c.bin', container([stage_entry(a, s) for (a, s) in stages]))
    write('/p0.bin', container([map_entry(WALLS0), map_entry(WALLS1)]))
    write('/s.bin', u16(len(STRINGS)) + b''.join(utf(t) for t in STRINGS))

    for name in TILESETS:
        write('/' + name, png(64, 64))
    for n, (w, h) in HINTS.items():
        write('/hint%d.png' % n, png(w, h))
    with open(JAVA, 'w', encoding='utf-8') as f:
        f.write(image_names_java())


if __name__ == '__main__':
    main()
