#!/usr/bin/env python3
"""Writes the game's data and placeholder art into src/main/resources/res/ (see DESIGN: Resources).
Every pack is blocks of a 2-byte big-endian length and that many bytes. Run: python3 tools/make_res.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "res")

def pack(blocks):
    return b"".join(struct.pack(">H", len(b)) + bytes(b) for b in blocks)

def sb(v):  # a signed byte
    return v & 255

# ---- images: RGBA pixels, written as PNG ----
class Img:
    def __init__(self, w, h, rgb=None):
        self.w, self.h = w, h
        self.px = [[(0, 0, 0, 0) if rgb is None else rgba(rgb)] * w for _ in range(h)]
    def rect(self, x, y, w, h, rgb):
        for j in range(max(0, y), min(self.h, y + h)):
            for i in range(max(0, x), min(self.w, x + w)):
                self.px[j][i] = rgba(rgb)
        return self
    def oval(self, x, y, w, h, rgb):
        for j in range(h):
            for i in range(w):
                if ((i + .5 - w / 2) / (w / 2)) ** 2 + ((j + .5 - h / 2) / (h / 2)) ** 2 <= 1:
                    self.rect(x + i, y + j, 1, 1, rgb)
        return self
    def text(self, s, x, y, sx, sy, rgb):
        for ch in s:
            for j, bits in enumerate(FONT[ch]):
                for i in range(3):
                    if int(bits) & (4 >> i):
                        self.rect(x + i * sx, y + j * sy, sx, sy, rgb)
            x += 4 * sx
        return self
    def png(self):
        raw = b"".join(b"\0" + bytes(c for p in row for c in p) for row in self.px)
        chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
        return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

def rgba(rgb):
    return (rgb >> 16, (rgb >> 8) & 255, rgb & 255, 255)

# 3x5 glyphs, a digit of bits (4 left, 2 middle, 1 right) a row
FONT = {"0": "75557", "1": "26227", "2": "71747", "3": "71717", "4": "55711", "5": "74717", "6": "74757",
        "7": "71122", "8": "75757", "9": "75717", "J": "11157", "O": "75557", "E": "74647", "F": "74644",
        "I": "72227", "G": "74557", "H": "55755", "T": "72222", "P": "75744", "!": "22202", " ": "00000"}

def fighter(w, h, body, pose):
    """A standing figure facing right; pose: stand walk attack hurt dead special."""
    i = Img(w, h)
    if pose == "dead":
        return i.rect(0, h - 6, w - 5, 5, body).oval(w - 6, h - 7, 6, 6, 0xf0c090)
    if pose == "hurt":
        body = 0xff6060
    head, legs = h // 4, h // 3
    i.oval(w // 2 - head // 2, 0, head, head, 0xf0c090)
    i.rect(w // 4, head, w // 2, h - head - legs, body)
    spread = 2 if pose == "walk" else 0
    i.rect(w // 4 - spread, h - legs, w // 5, legs, 0x303030).rect(3 * w // 4 - w // 5 + spread, h - legs, w // 5, legs, 0x303030)
    if pose == "attack":
        i.rect(w // 2, head + 2, w // 2, 3, body).rect(w - 3, head + 1, 3, 5, 0xf0c090)
    if pose == "special":
        i.rect(0, head, w // 4, 3, 0xffcc00).rect(3 * w // 4, head, w // 4, 3, 0xffcc00)
    return i

# ---- sprites: frames (bp), their images (si0) and the banks (sp) ----
POSES = ["stand", "walk", "attack", "hurt", "dead", "special"]
FRAMES = []  # (image, w, h, flags)
IMAGES = []

def frames(w, h, body, poses):
    ids = []
    for p in poses:
        ids.append(len(FRAMES))
        FRAMES.append((len(IMAGES), w, h, 1 if p == "hurt" else 0))
        IMAGES.append(fighter(w, h, body, p).png())
    return ids

hero = frames(16, 24, 0x3060e0, POSES)
grunt = frames(16, 24, 0x40a040, POSES[:5])
shooter = frames(16, 24, 0x9040c0, POSES[:5])
boss = frames(24, 32, 0xc02020, POSES)
dog = []
for p in ("stand", "walk"):
    dog.append(len(FRAMES))
    FRAMES.append((len(IMAGES), 16, 10, 0))
    IMAGES.append(Img(16, 10).oval(0, 2, 12, 6, 0xe0b030).oval(10, 0, 6, 6, 0xe0b030)
                  .rect(2 if p == "stand" else 0, 7, 2, 3, 0x805010).rect(8, 7, 2, 3, 0x805010).png())

def bank(flags, hp, speed, ids):
    return [flags, hp, speed, len(ids)] + ids

BANKS = {0: bank(0, 10, 3, hero[:5] + hero[:1] + hero[5:]),  # frame j for mode j; mode 5 stands
         1: bank(0, 3, 2, grunt), 2: bank(0, 2, 2, shooter), 3: bank(1, 20, 2, boss[:5] + boss[:1] + boss[5:]),
         4: bank(0, 5, 2, grunt), 5: bank(1, 30, 2, boss[:5] + boss[:1] + boss[5:]), 31: bank(0, 1, 1, dog)}

# ---- tiles: ti0 (16 tiles, id + 8 is the broken wall), ti1 (8 more, ids 16..23) and their flags (tl) ----
def tileset(cols, n):
    img = Img(20 * n, 10)
    for t, (rgb, deco) in enumerate(cols):
        img.rect(t * 20, 0, 20, 10, rgb)
        if deco:
            img.rect(t * 20 + deco[0], deco[1], deco[2], deco[3], deco[4])
    return img.png()

T0 = [(0x806040, (0, 9, 20, 1, 0x604020)), (0x907050, (10, 0, 1, 10, 0x604020)), (0x903020, (0, 4, 20, 1, 0x502010)),
      (0x903020, (6, 2, 8, 6, 0x80c0ff)), (0xa07030, (2, 1, 16, 8, 0x705020)), (0x806040, (4, 0, 12, 10, 0x208020)),
      (0x503010, (14, 5, 2, 2, 0xffcc00)), (0x80c0ff, None)]
T0 += T0[:2] + [(0x404040, (3, 3, 6, 4, 0x202020))] * 2 + T0[4:]  # 10, 11: rubble
FLAGS0 = [0, 0, 1, 1, 1, 0, 1, 1] * 2
T1 = [(0x404850, (0, 9, 20, 1, 0x303038)), (0x485058, (10, 0, 1, 10, 0x303038)), (0x707070, (0, 4, 20, 1, 0x505050)),
      (0x707070, (6, 2, 8, 6, 0xffee80)), (0x606030, (2, 1, 16, 8, 0x404020)), (0x404850, (0, 3, 20, 2, 0xa0a0a0)),
      (0x302010, (14, 5, 2, 2, 0xffcc00)), (0x101830, None)]
FLAGS1 = [0, 0, 1, 1, 1, 0, 1, 1]

def stage_map(cols, ts=0, door=None, crates=(), front=()):
    """16 rows: walls on rows 0..6, floor below; a door is a wall tile at row 6; front tiles on row 15."""
    base = 16 if ts else 0
    rows = []
    for r in range(16):
        if r < 7:
            rows.append([base + 2 + (c % 4 == 1 and r in (2, 3)) for c in range(cols)])
        else:
            rows.append([base + (r + c) % 2 for c in range(cols)])
    if door is not None:
        rows[6][door] = base + 6
    for r, c in crates:
        rows[r][c] = base + 4
    for c in front:
        rows[15][c] = (base + 5) | 0x80
    return [ts, cols, 16] + [t for row in rows for t in row]

# ---- enemies: [flags][row][column][type][kind][delay s][bank][spawn 4][scripts], nodes: action p1 p2 p3 p4 ----
def script(xr, pause, *nodes):
    return [sb(xr[0]), sb(xr[1]), sb(pause[0]), sb(pause[1]), len(nodes)] + [sb(v) for n in nodes for v in n + (0,) * (5 - len(n))]

WAIT, APPROACH, ATTACK, MOVE, WANDER = 0, 1, 2, 3, 4
MELEE = [script((0, 30), (6, 12), (APPROACH, 16, 15), (ATTACK,), (WAIT, 4)), script((31, 127), (0, 2), (APPROACH, 16, 40))]
SHOOT = [script((0, 127), (10, 20), (APPROACH, 60, 30), (ATTACK,), (MOVE, 0, 8))]
BOSS = [script((0, 40), (2, 6), (APPROACH, 18, 20), (ATTACK,), (WAIT, 3), (ATTACK,)), script((41, 127), (0, 3), (APPROACH, 18, 40)),
        script((0, 127), (5, 5), (WANDER,))]

def unit(row, col, typ, delay, bnk, boss=False):
    scripts = BOSS if boss else SHOOT if typ == 1 else MELEE
    return [3 if boss else 1, row, col, typ, 1, delay, bnk, sb(-8), 8, sb(-4), 4, len(scripts)] + sum(scripts, [])

def units(*us):
    return [len(us)] + sum(us, [])

# ---- texts and levels ----
UI = {1: "Resume", 2: "New game", 5: "Exit", 7: "Music %U", 8: "Sound %U", 9: "Level %U", 15: "ALARM! ALARM!", 16: "On",
      17: "Off", 18: "HI-SCORES", 19: "Punch", 20: "Kick", 21: "Pistol", 22: "Shotgun", 23: "Rifle", 24: "Blaster",
      25: "Rocket", 26: "HOW TO PLAY", 30: "2 4 6 8: walk", 32: "1 3 7 9: diagonal", 28: "5, fire: attack",
      34: "*: next weapon", 31: "#: special attack", 36: "Left soft: select", 37: "Right soft: pause", 39: "CREDITS",
      40: "Joe", 41: "A street fighting game", 42: "Placeholder art", 43: "Thanks for playing!", 44: "Level %U complete",
      45: "Kills %U", 46: "Combos %U", 47: "GAME OVER", 49: "Pause", 50: "Select", 52: "Total"}
HERO, PAN = 0x100, 0x200

# each level: unlocked weapons, texts, sequences (intro, last stage, boss, end) of (flags, text), stages
LEVELS = [
    (1 << 2, ["Joe: They took our street. Time to take it back!", "$0S", "Boss: Who dares walk into my yard?",
              "Joe: Their yard is just ahead.", "Boss: You again? Get him!", "$1A", "Joe: One yard cleared."],
     [[(HERO, 0), (0, 1), (PAN, 2)], [(HERO, 3)], [(PAN, 4), (PAN, 5)], [(HERO, 6)]], 0),
    (3 << 2, ["Joe: The docks are next.", "$0M", "Boss: Nobody leaves the docks.", "Joe: Then I will stay a while."],
     [[(HERO, 0), (0, 1)], [], [(PAN, 2)], [(HERO, 3)]], 0),
    (7 << 2, ["Joe: A warehouse. The boss hides inside.", "$0P", "Joe: The door is in the back room.",
              "Boss: You found the door. Too bad.", "$1A", "Joe: Nothing left to hide."],
     [[(HERO, 0), (0, 1)], [(HERO, 2)], [(PAN, 3), (PAN, 4)], [(HERO, 5)]], 1),
    (15 << 2, ["Joe: Quiet here. Too quiet.", "$0!", "Boss: Surprise!", "Joe: Not really."],
     [[(HERO, 0), (0, 1)], [], [(PAN, 2)], [(HERO, 3)]], 0),
    (31 << 2, ["Joe: The market. Alarms everywhere.", "$2L", "Boss: Sound the alarm!", "$1A", "Joe: Alarm over."],
     [[(HERO, 0), (PAN, 1)], [], [(PAN, 2), (PAN, 3)], [(HERO, 4)]], 0),
    (31 << 2, ["Joe: That wall is in my way.", "$2E", "Joe: Better.", "Boss: My wall!", "Joe: My street."],
     [[(HERO, 0), (PAN, 1), (HERO, 2)], [], [(PAN, 3)], [(HERO, 4)]], 0),
    (31 << 2, ["Joe: The big boss lives up here.", "$0S", "Joe: Last stop.", "Boss: Come and get me!", "$1A",
               "Joe: The street is ours again."],
     [[(HERO, 0), (0, 1)], [(HERO, 2)], [(PAN, 3), (PAN, 4)], [(HERO, 5)]], 1),
]

def level(n, unlocked, seqs, ts):
    """Stage 0 leads right to stage 1; the door level (2) goes on through a door to stage 2. The last stage holds the boss."""
    tough = 4 if n > 2 else 1
    first = units(unit(10, 9, 0, 0, 1), unit(13, 15, 1, 2, 2), unit(12, 20, 0, 4, tough), *[unit(9, 22, 0, 6, tough)] * (n // 3))
    bossu = units(unit(11, 14, 0, 1, 5 if n > 3 else 3, True), unit(13, 17, 1, 3, 2))
    stages = [(stage_map(24, ts, crates=[(8, 6)], front=[4, 11, 18]), first, [(-2, 1, 0)])]
    if n == 2:
        stages.append((stage_map(20, ts, door=8, front=[3]), units(unit(12, 14, 0, 0, 1)), [(-1, 0, 0), (8, 2, 0)]))
        stages.append((stage_map(20, ts, door=8, front=[5]), bossu, [(8, 1, 1)]))
    else:
        stages.append((stage_map(20, ts, front=[5, 12]), bossu, [(-1, 0, 0)]))
    pr = [0, unlocked, 0, 11, 2]
    for seq in seqs:
        pr += [len(seq)] + [v for f, t in seq for v in ((f >> 8), t)]
    pr.append(len(stages))
    for key, (_, _, exits) in enumerate(stages):
        pr += [0, key, 0, len(exits)] + [sb(v) for e in exits for v in (0,) + e]
    return pr, pack([b for m, u, _ in stages for b in (m, u)])

def loc(strings):
    return struct.pack(">H", len(strings)) + b"".join(struct.pack(">H", len(s.encode())) + s.encode() for s in strings)

# ---- HUD and title art ----
def hud():
    panel = Img(176, 48, 0x202838).rect(60, 12, 54, 20, 0).rect(95, 32, 9, 16, 0).rect(6, 29, 40, 10, 0x101418)
    panel.rect(124, 1, 44, 46, 0x101418).rect(167, 3, 9, 42, 0x101418).rect(168, 4, 7, 40, 0xe02020)
    for i in range(7):
        panel.rect(7 + i * 8, 41, 6, 6, 0x505868)
    digits = Img(50, 16)
    for d in range(10):
        digits.text(str(d), d * 5 + 1, 3, 1, 2, 0xffffff)
    face = lambda rgb: Img(40, 40, 0x101418).oval(6, 4, 28, 32, 0xf0c090).rect(6, 4, 28, 8, rgb).rect(12, 18, 4, 4, 0).rect(24, 18, 4, 4, 0).rect(14, 28, 12, 2, 0x803030)
    bubble = Img(14, 11).oval(0, 0, 14, 9, 0).oval(1, 1, 12, 7, 0xffffff).rect(3, 8, 3, 3, 0).rect(4, 4, 1, 1, 0).rect(7, 4, 1, 1, 0).rect(10, 4, 1, 1, 0)
    slots = [v for i in range(7) for v in (8 + i * 8, 42)]
    images = [panel, digits, Img(4, 6, 0xffcc00).rect(0, 0, 4, 2, 0xa06000), face(0x3060e0), bubble,
              Img(10, 12, 0x2040c0).text("P", 2, 1, 2, 2, 0xffffff), Img(1, 1), Img(8, 12, 0xe02020).text("!", 1, 1, 2, 2, 0xffffff),
              Img(1, 1), face(0xc02020)]
    return pack([slots, [6, 8, 5, 0x45, 0x47, 0x49, 0x4c]] + [i.png() for i in images])

def title():
    logo = Img(100, 44)
    logo.text("JOE", 4, 4, 8, 7, 0x000000).text("JOE", 0, 0, 8, 7, 0xff8800)
    fight = Img(82, 24).text("FIGHT", 2, 2, 4, 4, 0).text("FIGHT", 0, 0, 4, 4, 0xffee00)
    corner = Img(30, 46).rect(0, 2, 4, 40, 0xeecc44).rect(0, 2, 26, 3, 0xeecc44).rect(8, 10, 6, 6, 0xdd5500)
    line = Img(120, 5).rect(0, 2, 120, 1, 0xeecc44).rect(50, 0, 20, 5, 0xdd5500)
    left, right = Img(6, 9), Img(6, 9)
    for j in range(9):
        n = 5 - abs(4 - j)
        left.rect(6 - n, j, n, 1, 0xeecc44)
        right.rect(0, j, n, 1, 0xeecc44)
    return pack([i.png() for i in (logo, fight, corner, line, line, left, right)])

# ---- tunes: format-0 MIDI files ----
def midi(notes, tempo=400000):
    ev = struct.pack(">BBBB", 0, 0xFF, 0x51, 3) + tempo.to_bytes(3, "big")
    for n in notes:
        ev += bytes([0, 0x90, n, 100, 0x60, 0x80, n, 0])
    ev += bytes([0, 0xFF, 0x2F, 0])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev

def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"kj.png": Img(120, 60, 0xffffff).rect(0, 0, 120, 60, 0).rect(3, 3, 114, 54, 0xffffff).text("JOE", 14, 10, 8, 8, 0xff8800).png(),
             "m0.mid": midi([60, 64, 67, 72, 67, 64, 62, 65, 69, 72, 69, 65]), "m1.mid": midi([67, 72, 76, 79, 76, 79, 84]),
             "m4.mid": midi([72, 76, 79], 200000),
             "tl": pack([FLAGS0, FLAGS1]), "ti0": tileset(T0, 16), "ti1": tileset(T1, 8),
             "sp": pack([BANKS.get(i, []) for i in range(34)]), "bp": pack(FRAMES), "si0": pack(IMAGES),
             "aG": hud(), "aU": title()}
    texts, pr = [loc([UI.get(i, "") for i in range(53)])], []
    for n, (unlocked, lines, seqs, ts) in enumerate(LEVELS):
        texts.append(loc(lines))
        block, files["p%d" % n] = level(n, unlocked, seqs, ts)
        pr.append(block)
    files["en.loc"], files["pr"] = pack(texts), pack(pr)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)

main()
