#!/usr/bin/env python3
"""Writes the game's data into this directory: /logo.png, packs /1 .. /13 and GloftPP10.jad.
Pack, text, script and sprite formats: README "Resource packs" and "Sprite format".
Art is placeholder (solid shapes); texts, maps and scripts are real. Run: python3 make_packs.py"""
import os, struct, zlib, math
D = os.path.dirname(os.path.abspath(__file__))
def out(name, data): open(os.path.join(D, name), 'wb').write(data)
H = lambda *v: struct.pack('<%dh' % len(v), *v)

# ---- PNG canvas (RGBA, written with zlib) ----
class Img:
    def __init__(s, w, h): s.w, s.h, s.p = w, h, bytearray(w * h * 4)
    def rect(s, x, y, w, h, c, a=255):
        for j in range(max(0, y), min(s.h, y + h)):
            for i in range(max(0, x), min(s.w, x + w)):
                s.p[(j * s.w + i) * 4:(j * s.w + i) * 4 + 4] = bytes([c >> 16 & 255, c >> 8 & 255, c & 255, a])
    def box(s, x, y, w, h, c, edge):  # filled box with a 1-px darker edge
        s.rect(x, y, w, h, edge); s.rect(x + 1, y + 1, w - 2, h - 2, c)
    def png(s):
        ch = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        raw = b''.join(b'\0' + bytes(s.p[j * s.w * 4:(j + 1) * s.w * 4]) for j in range(s.h))
        return (b'\x89PNG\r\n\x1a\n' + ch(b'IHDR', struct.pack('>IIBBBBB', s.w, s.h, 8, 6, 0, 0, 0))
                + ch(b'IDAT', zlib.compress(raw, 9)) + ch(b'IEND', b''))

def sprite(mods, frames, anims, pals, chars=(), rects=None):  # rects[f]: rect 0 body, rect 1 attack
    b = struct.pack('<H', len(mods)) + b''.join(struct.pack('<4H', *m) for m in mods)
    b += struct.pack('<H', len(frames))
    for i, f in enumerate(frames):
        r = rects[i] if rects else ()
        b += bytes([len(f)]) + b''.join(struct.pack('<HhhB', *p) for p in f)
        b += bytes([len(r)]) + b''.join(struct.pack('<hhHH', *q) for q in r)
    b += struct.pack('<H', len(anims))
    for a in anims: b += bytes([len(a)]) + b''.join(struct.pack('<HB', *st) for st in a)
    b += bytes([len(chars)]) + b''.join(bytes(c) for c in chars)
    return b + bytes([len(pals)]) + b''.join(struct.pack('<I', len(p)) + p for p in pals)

def pack(entries):  # one bank; every entry = discarded tag byte + payload; None = empty entry
    n = len(entries); body = [b'' if e is None else b'\0' + e for e in entries]
    offs, o = [], 6 + 4 * (n + 1)
    for e in body: offs.append(o); o += len(e)
    return struct.pack('<HHH', n, 1, 0) + struct.pack('<%dI' % (n + 1), *(offs + [o])) + b''.join(body)

def textbank(strings):
    bs = [s.encode('ascii') for s in strings]
    return struct.pack('<I', len(bs)) + b''.join(struct.pack('<H', len(x)) for x in bs) + b''.join(bs)

# ---- /1: font, backgrounds, loading picture, progress bar ----
FONT = ('44444040aa000000aavavaa04fke5u40pp248jj0cik8lid044000000248884208422248004lel400044v440000000c48'
        '000v000000000cc0122488g0ehjlphe04c4444e0eh168gv0v2421he026aiv220vgu11he068guhhe0v1248880ehhehhe0'
        'ehhf12c00cc0cc000cc0c480248g842000v0v00084212480eh124040ehnlnge0ehhvhhh0uhhuhhu0ehggghe0sihhhis0'
        'vgguggv0vgguggg0ehgnhhf0hhhvhhh0e44444e072222ic0hikokih0ggggggv0hrllhhh0hhpljhh0ehhhhhe0uhhuggg0'
        'ehhhlid0uhhukih0fgge11u0v4444440hhhhhhe0hhhhha40hhhllla0hha4ahh0hha44440v1248gv0e88888e0g8842210'
        'e22222e04ah000000000000v8400000000e1fhf0ggmphhu000egghe011djhhf000ehvge0698s888000fhhf1eggmphhh0'
        '40c444e0206222icggikoki0c44444e000qllll000mphhh000ehhhe000uhhugg00fhhf1100mpggg000ege1u088s88960'
        '00hhhjd000hhha4000hhlla000ha4ah000hhhf1e00v248v0244844204444444084424480008l2000')  # 94 glyphs '!'..'~', 8 rows of 5 bits each, base 32
def font():
    glyph = {chr(33 + i): [int(FONT[i * 8 + r], 32) for r in range(8)] for i in range(94)}
    glyph[' '] = [0] * 8
    pals = []
    for col in (0xFFFFFF, 0x8C8C8C, 0xFFE040, 0x60F0FF):
        im = Img(96, 54)
        for k in range(95):
            x0, y0, g = k % 16 * 6, k // 16 * 9, glyph[chr(32 + k)]
            for sh, c in ((1, 0x000000), (0, col)):  # shadow then glyph
                for r in range(8):
                    for i in range(5):
                        if g[r] >> (4 - i) & 1: im.rect(x0 + i + sh, y0 + r + sh, 1, 1, c)
        pals.append(im.png())
    mods = [(k % 16 * 6, k // 16 * 9, 6, 9) for k in range(95)]
    return sprite(mods, [], [], pals, [(32 + k, k) for k in range(95)])

def backgrounds():
    pals = []
    for top, bot, hill in ((0x203878, 0xE08850, 0x284020), (0x102030, 0x204858, 0x183040)):
        im = Img(128, 160)
        for y in range(160):
            t = y / 159.0
            im.rect(0, y, 128, 1, sum(int((top >> s & 255) * (1 - t) + (bot >> s & 255) * t) << s for s in (16, 8, 0)))
        for x in range(128):  # rolling hills
            h = int(24 + 10 * math.sin(x / 13.0) + 6 * math.sin(x / 5.0 + 1))
            im.rect(x, 160 - h, 1, h, hill)
        pals.append(im.png())
    return sprite([(0, 0, 128, 160)], [[(0, 0, 0, 0)]], [[(0, 1)]], pals)

def emblem():  # title overlay / loading picture: a plain emblem
    im = Img(100, 44)
    im.box(0, 8, 100, 28, 0x3050C0, 0x101840)
    for i in range(22):
        im.rect(50 - i, 22 - i, 2 * i, 1, 0xF0C030); im.rect(50 - i, 22 + i, 2 * i, 1, 0xF0C030)
    im.box(40, 14, 20, 16, 0xC03020, 0x501010)
    for x in (8, 20, 74, 86): im.box(x, 16, 6, 12, 0xE0E0F0, 0x606080)
    return sprite([(0, 0, 100, 44)], [[(0, -50, -22, 0)]], [[(0, 1)]], [im.png()])

def bar():
    im = Img(128, 26)
    im.box(0, 0, 128, 10, 0x202838, 0x8090B0); im.box(0, 10, 128, 10, 0x40C060, 0xE0F0E0)
    im.rect(0, 12, 12, 14, 0); im.box(1, 12, 10, 14, 0xFFE040, 0x806000)
    mods = [(0, 0, 128, 10), (0, 10, 128, 10), (1, 12, 10, 14)]
    return sprite(mods, [[(0, 0, 0, 0)], [(1, 0, 0, 0)], [(2, 0, 0, 0)]], [[(0, 1)], [(1, 1)]], [im.png()])

# ---- /2: actor sprites (one coloured body per kind) and the HUD/menu sprite 2 ----
NANIM = 120  # states used by setState reach 115
ATTACK = {0: (53, 54, 55, 56, 103, 110), 16: (3, 4), 33: (3, 4), 40: (3, 4)}  # hero / enemy swing states
SIZE = {0: (12, 24), 16: (14, 22), 33: (18, 28), 40: (16, 26), 45: (4, 4), 17: (6, 6), 12: (10, 9),
        18: (24, 8), 29: (24, 8)}  # 18 and 29: the platform (kind 22) and lift (kind 31), wide slabs
def actor(sid):
    w, h = SIZE.get(sid, (12, 12))
    c = (sid * 0x9E3779B1 >> 8) & 0xFFFFFF | 0x303030
    if sid == 0: c = 0x3070F0
    if sid in (16, 33, 40): c = (0xE03030, 0x902020, 0x9030C0)[(16, 33, 40).index(sid)]
    L = sid in (16, 40)  # kinds 18, 50: art faces left, their code flips it (facingLeft set) to face right; kind 38 (33) faces the way facingLeft says
    pals = []
    for light in (0, 1):
        cc = sum(min(255, (c >> s & 255) + 60 * light) << s for s in (16, 8, 0))
        im = Img(2 * w + 12, h)
        for m in (0, 1):
            im.box(m * w, m, w, h - m, cc, 0x101010)
            if w > 5: im.rect(m * w + (2 if L else w - 4), m + 3, 2, 2, 0xFFFFFF)  # eye: facing
        im.box(2 * w, 0, 12, 4, 0xF0F0F0, 0x606060)               # m2: swing
        pals.append(im.png())
    if sid == 12:  # pickup gem, drawn in its box (x..x+10, y+8..y+17)
        return sprite([(0, 0, w, h), (w, 1, w, h - 1)], [[(0, 0, 8, 0)], [(1, 0, 9, 0)]],
                      [[(0, 4), (1, 4)]] * 8, pals)
    body = (-w // 2, -h, w, h)
    frames = [[(k % 2, -w // 2, -h + k % 2, 0)] for k in range(8)] + [[(0, -w // 2, -h, 0), (2, -w // 2 - 12 if L else w // 2, 8 - h, 0)]]
    rects = [[body]] * 8 + [[body, (-w // 2 - 22 if L else w // 2, 4 - h, 22, 12)]]
    anims = [[(0, 2), (8, 3), (1, 2)] if a in ATTACK.get(sid, ()) else [(0, 4), (1, 4)] for a in range(NANIM)]
    if sid == 45:  # kind 57: spawned hit effects (states 0, 1) play and end; the map's one (state 2) holds for kind 18's findByKind
        anims[2:] = [[(0, 0)]] * (NANIM - 2)
    return sprite([(0, 0, w, h), (w, 1, w, h - 1), (2 * w, 0, 12, 4)], frames, anims, pals, rects=rects)

def hud():
    im = Img(128, 72)
    im.box(0, 0, 128, 33, 0x283050, 0x90A0C0)         # m0 status bar panel
    im.rect(28, 16, 57, 6, 0x101010); im.rect(96, 12, 16, 14, 0x101010)
    im.box(3, 3, 22, 27, 0x3070F0, 0x101010); im.rect(17, 8, 3, 3, 0xFFFFFF)
    im.box(0, 34, 10, 9, 0x303030, 0xC0C0C0); im.rect(3, 36, 1, 5, 0xFFFFFF); im.rect(6, 36, 1, 5, 0xFFFFFF)  # m1 pause icon
    for i in range(5):                                  # m2/m3 arrows
        im.rect(14 + 4 - i, 36 + i, i + 1, 1, 0xFFE040); im.rect(14 + 4 - i, 44 - i, i + 1, 1, 0xFFE040)
        im.rect(22, 36 + i, i + 1, 1, 0xFFE040); im.rect(22, 44 - i, i + 1, 1, 0xFFE040)
    im.box(30, 34, 24, 28, 0xF0C8A0, 0x402010); im.rect(34, 34, 16, 6, 0x603010)   # m4 face A
    im.rect(37, 44, 3, 3, 0x000000); im.rect(45, 44, 3, 3, 0x000000); im.rect(38, 54, 8, 2, 0x802020)
    im.box(56, 34, 24, 28, 0xA0D080, 0x204010); im.rect(60, 34, 16, 4, 0x406020)   # m5 face B
    im.rect(62, 44, 3, 3, 0x000000); im.rect(71, 44, 3, 3, 0x000000); im.rect(64, 54, 8, 2, 0x000000)
    im.box(82, 34, 18, 9, 0xE02020, 0xFFFFFF); im.rect(86, 37, 10, 3, 0xFFFFFF)  # m15 "new" badge
    mods = [(0, 0, 128, 33), (0, 34, 10, 9), (14, 36, 5, 9), (22, 36, 5, 9), (30, 34, 24, 28), (56, 34, 24, 28)]
    mods += [(127, 71, 1, 1)] * 9 + [(82, 34, 18, 9)]
    F = lambda *p: list(p)
    frames = [F((0, 0, 0, 0)), F((1, -5, -9, 0)), F((1, -5, -9, 0)), F((2, -3, -4, 0)), F((3, -2, -4, 0)),
              F((2, -4, -4, 0)), F((3, -1, -4, 0)), F((4, 2, 0, 0)), F((5, 2, 0, 0)),
              F((4, 2, 0, 1), (1, 16, 18, 0)), F((15, -9, -4, 0)), F((5, 2, 0, 1), (1, 16, 18, 0))]
    anims = [[(11, 1)], [(0, 1)], [(7, 1)], [(3, 6), (5, 6)], [(4, 6), (6, 6)], [(0, 1)], [(0, 1)],
             [(0, 1)], [(0, 1)], [(8, 1)], [(9, 1)], [(10, 1)]]
    return sprite(mods, frames, anims, [im.png()])

# ---- /11: tile sprites, 12x12 modules: 0 ground top, 1 ground, 2 brick, 3 stone,
#      4 checkpoint flag, 5 door top, 6 door bottom, 7 bush, 8 sky. The back layer covers every
#      cell (sky where empty): drawMap's tile buffer keeps old pixels under an empty cell ----
THEMES = [(0x40A040, 0x805030, 0xB06040), (0x50B0D0, 0x406080, 0x7080A0), (0xC0A040, 0x504030, 0x806050)]
def tiles(k):
    g, d, b = THEMES[k // 2]
    if k % 2: g, d, b = [sum(((c >> s & 255) * 3 // 5) << s for s in (16, 8, 0)) for c in (g, d, b)]
    im = Img(108, 12)
    im.rect(48, 0, 60, 12, 0xA8D8F0 if k % 2 == 0 else 0x304060)
    im.rect(0, 0, 12, 12, d); im.rect(0, 0, 12, 4, g)
    im.rect(12, 0, 12, 12, d); im.rect(15, 4, 2, 2, 0x000000, 80)
    im.box(24, 0, 12, 6, b, 0x302010); im.box(24, 6, 6, 6, b, 0x302010); im.box(30, 6, 6, 6, b, 0x302010)
    im.box(36, 0, 12, 12, 0x909090, 0x404040)
    im.rect(49, 0, 2, 12, 0xE0E0E0); im.rect(51, 1, 8, 5, 0xE03030)
    im.box(60, 0, 12, 12, 0x603018, 0x201008); im.box(72, 0, 12, 12, 0x603018, 0x201008); im.rect(80, 5, 2, 2, 0xF0D040)
    im.rect(85, 5, 10, 7, 0x207020); im.rect(87, 3, 6, 2, 0x207020)
    return sprite([(12 * m, 0, 12, 12) for m in range(9)], [[(m, 0, 0, 0)] for m in range(9)], [[(0, 1)]], [im.png()])

# ---- /13: thirty WAV tones (8 kHz, 8-bit, mono) ----
def wav(i):
    notes = [i, i + 4, i + 7] if i in (0, 1, 6, 8, 10) else [i]
    smp = bytearray()
    for n in notes:
        f = 220 * 2 ** (n / 12.0)
        L = 1200 if len(notes) > 1 else 800
        smp += bytes(128 + int(40 * (1 - t / L) * (1 if math.sin(2 * math.pi * f * t / 8000) >= 0 else -1)) for t in range(L))
    return (b'RIFF' + struct.pack('<I', 36 + len(smp)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', len(smp)) + smp)

# ---- /10: texts ----
UI = {0: 'Main menu', 1: 'New game', 2: 'Continue', 3: 'Select level', 4: 'Options', 5: 'Records', 6: 'Help',
      7: 'Credits', 8: 'Exit', 9: 'Press 5', 12: 'Stage', 13: 'Resume', 14: 'Restart',
      15: 'Are you sure?^Progress will^be lost.', 16: 'Yes', 17: 'No', 18: 'OK', 19: 'Back', 20: 'Change',
      21: 'Skip', 22: 'Enable sound?', 23: 'On', 24: 'Off', 25: 'Sound', 27: 'Loading',
      28: 'Try again from the last checkpoint?', 29: 'More games', 30: 'Kai', 31: 'Mira', 32: 'Tor',
      33: 'Finish all stages with Kai to unlock Mira.', 34: 'Finish all stages with Mira to unlock Tor.',
      38: 'Loading pictures', 39: 'Loading sounds', 40: 'Almost ready', 42: 'Placeholder edition',
      44: 'Defeated!', 45: 'Controls', 46: 'About',
      47: '4 and 6 walk left and right. Tap twice quickly to run.',
      48: '2 or UP jumps. Jump at a ledge to climb onto it.',
      49: '8 or DOWN crouches and climbs down.',
      50: '5 or FIRE attacks. Hit an enemy until it falls.',
      51: 'The bar at the top is your health. Enemies and long falls hurt.',
      52: 'Collect the gems. The counter at the top right shows how many you have.',
      53: 'Touch a red flag to mark a checkpoint. After a defeat you can retry from there.',
      54: 'Walk through the door at the end of a stage to finish it.',
      55: 'The left soft key pauses the game.',
      56: 'During a scene, 5 shows the next line and the right soft key skips.',
      57: 'Your score counts defeated enemies, gems and a bonus for a fast time.',
      76: 'Three heroes set out across seven lands to bring the lost lights home.',
      77: 'Finish all seven stages to unlock the next hero. Each hero keeps its own records.',
      78: 'Progress is saved after every stage. Options can erase it.',
      79: 'See more games?', 80: 'Results', 81: 'Enemies', 82: 'Retries', 83: 'Gems', 84: 'Time',
      86: 'Score', 87: 'Menu', 90: 'Choose a hero', 91: 'Reset data', 92: 'Erase all^saved progress?',
      93: 'Saved data^erased.', 97: 'Select', 98: 'EN', 99: 'More games', 101: 'Extras'}
CREDITS = ('Version:X.X.X^^Game design^The team^^Programming^The team^^Art^Placeholder shapes^^'
           'Sound^Simple tones^^Thanks for playing!')
TITLES = ['Green Gate', 'River Run', 'Old Mines', 'Stone Bridge', 'Storm Chase', 'Night Market', 'Sky Tower']
STORIES = ['The lights of the valley went dark. Kai leaves home at dawn, past the green gate.',
           'A thief with a lantern runs along the river. Keep up with him!',
           'The trail leads down into the old mines, where the diggers never came back.',
           'A stone bridge crosses the gorge. Its keepers let no one pass.',
           'A storm breaks over the plains. Run before it catches you!',
           'At the night market every stall sells a secret. One of them is the way up.',
           'The lost lights burn at the top of the sky tower. Climb!']
DIALOG = [('1Quiet today. Too quiet.', '2The gate is open. Go on, and mind the beasts.',
           '1There is the door. The road goes on.', '2Well done. Rest, then follow the river.'),
          ('2He went that way, with the lantern!', '1Then I run.',
           '3You will never catch me!', '1We will see about that.'),
          ('1It is dark down here.', '2Follow the rails. They lead out.',
           '1Daylight at last.', '2The bridge is not far now.'),
          ('3Nobody crosses my bridge.', '1I only want to pass.',
           '3Go then. You fought well.', '1Thank you, keeper.'),
          ('4Thunder rolls across the plain.', '1No time to wait. Run!',
           '1Made it, just in time.', '2The market is beyond the hill.'),
          ('2Buy a map? Only one coin.', '1I have no coin, but I have gems.',
           '2A fair trade. The tower stair is behind the last stall.', '1Then up I go.'),
          ('3So you came all this way.', '1Give back the lights.',
           '3Take them. They were never mine.', '4The lights return to the valley.')]

# ---- /3../9: stages. cols x 11 rows of 12-px cells; collision 20 = solid ----
# per stage: width, solid blocks (col, width, top row), enemy cols, gem cols. A jump clears one
# row (top 8); a block of three (top 6) is climbed by the ledge grab, which needs two open rows
# under the ledge beside it: two rows high cannot be climbed.
STAGES = [(44, [(10, 2, 8), (17, 3, 6), (26, 2, 6), (33, 4, 8)], [8, 24, 31], [11, 18, 27, 35]),
          (48, [(9, 3, 8), (20, 2, 6), (28, 5, 8), (38, 2, 6)], [16, 33], [10, 21, 30, 39]),
          (48, [(8, 2, 8), (15, 2, 6), (22, 4, 8), (31, 2, 6), (39, 3, 8)], [13, 27, 36], [9, 16, 23, 40]),
          (52, [(10, 3, 8), (18, 2, 6), (24, 6, 8), (33, 3, 3)], [15, 29], [11, 19, 26, 43]),
          (52, [(12, 2, 8), (20, 3, 6), (30, 2, 8), (40, 3, 6)], [25, 45], [13, 21, 31, 41]),
          (56, [(9, 2, 8), (16, 3, 8), (24, 2, 6), (32, 4, 8), (41, 2, 8), (47, 2, 6)], [13, 21, 29, 44], [10, 17, 25, 34, 48]),
          (56, [(8, 2, 8), (14, 2, 6), (20, 2, 6), (28, 5, 8), (37, 2, 6), (44, 3, 8)], [18, 26, 35, 42], [9, 15, 21, 30, 45])]
# further objects per stage: (stage index, kind or (kind, id), x, y, params from the 5th on)
OBJECTS = [
    (2, 12, 66, 108, 0, 4),  # kind 12: spike trap (state 4, then 5) on the floor before the first block; takes 4 health each tick it is touched, jump over it
    (3, 35, 480, 60, 0, 40, 0, 0, 0, 12, 48, 0, 1),  # kind 35 state 40: touching it starts boss mode; the boss's yield runs script 1 (last words, results)
    (3, 38, 516, 108, 0, 0, 0, -54, 72),  # kind 38: the stage's final foe (bottom health bar); it teleports within x 462..534
    (3, 22, 383, 114, 1, 1, 0, 0, -72, 0, 72, 1, 20),  # kind 22: platform, rises and sinks 72 px by the high wall at col 33, 20-tick rests
    (3, 31, 444, 42, 0, 0, 0, 15),  # kind 31: lift flush with the wall top; 15 ticks after the hero steps on, sinks him to the floor
    (5, (29, 29), 552, 240, 1, 0, 0x10),  # kind 29 (id 29): rising hazard, idle below the floor until the trigger below starts it
    (5, 34, 552, 48, 0, 17, 0, 0, 240, 29, 5, 0, 12, 60),  # kind 34: hero at col 46 puts kind 29 (id 29) at y 240 in state 5; it rises 1 px a frame and kills the hero it passes
]
def rec(*p): p = list(p) + [0] * (16 - len(p)); return bytes([len(p)]) + H(*p)
def script(sid, keys):  # one camera track (kind 1); keys: [(time, [op bytes])]
    b = H(sid) + bytes([1, 0, 0]) + bytes([1, 0]) + H(len(keys))
    for t, ops in keys: b += H(t) + bytes([len(ops)]) + b''.join(ops)
    return b
op105 = lambda mode, a, z: bytes([105]) + H(mode, a, z)
op11 = lambda x, y: bytes([11]) + H(x, y)  # camera glides to (x, y) by the key's time
def stage(s):
    W, blocks, foes, gems = STAGES[s]; R = 11
    col = [0] * (W * R); front = [255] * (W * R); back = [8] * (W * R)
    def solid(c, w, top):
        for x in range(c, c + w):
            for y in range(top, R): col[y * W + x] = 20; front[y * W + x] = 1 if y > top else 0
    solid(0, W, 9); solid(0, 1, 0); solid(W - 1, 1, 0)
    for b in blocks: solid(*b)
    top = lambda c: min(y for y in range(R) if col[y * W + c] == 20) * 12
    # checkpoint near the middle, at least 4 columns from any enemy's start
    cp = min(range(W // 2 - 4, W // 2 + 5), key=lambda c: (min(abs(c - f) for f in foes) < 4, abs(c - W // 2 - 1)))
    door = W - 4
    back[(top(cp) // 12 - 1) * W + cp] = 4; back[7 * W + door] = 5; back[8 * W + door] = 6
    for x in range(3, W - 3, 7): back[8 * W + x] = 7 if back[8 * W + x] == 8 and col[8 * W + x] == 0 else back[8 * W + x]
    enemy = 50 if s in (1, 4) else 18  # stages 1 and 4 build sprite 40 (kind 50), not 16
    a = rec(0, 0, 24, 96)                                  # hero: kind 0 at x 24, dropped onto the floor
    a += rec(57, 0, 24, 96, 0, 2)                           # kind 57 (hit effect) in its held state 2: sprite 45 loaded, always found
    a += rec(34, 0, 40, 60, 0, 18, 0, 0, 0, 2, 0, 0, 24, 48)  # trigger: script 2 (title card, dialogue)
    for c in foes:  # flag bit 0 clear: these kinds sense and walk the way facingLeft is NOT set
        a += rec(enemy, 0, c * 12 + 6, top(c), 0, 0, 0, 1, 0, -36, 0, 72) if enemy == 50 else \
             rec(enemy, 0, c * 12 + 6, top(c), 0, 0, 0)
    for c in gems: a += rec(14, 0, c * 12 + 1, top(c) - 20)  # pickup event
    a += rec(33, 0, cp * 12 + 6, top(cp) - 12)                # checkpoint event
    a += rec(34, 0, cp * 12 - 6, 60, 0, 18, 0, 0, 0, 3, 0, 0, 24, 48)    # trigger: script 3 (fly-over)
    a += rec(34, 0, (door - 3) * 12, 60, 0, 18, 0, 0, 0, 1, 0, 0, 12, 48)  # trigger: script 1 (ending)
    a += rec(34, 0, door * 12, 60, 0, 4, 0, 0, 0, 0, 0, 0, 24, 48)       # door: straight to results
    for o in OBJECTS:
        if o[0] == s: a += rec(*(o[1] if type(o[1]) is tuple else (o[1], 0)), *o[2:])  # kind or (kind, id)
    # script 2: title card, then the opening dialogue. Script 3, the cut-scene at the checkpoint:
    # the camera glides to the door, rests, and glides back. Script 1: last words, then results.
    scr = bytes([3]) + script(2, [(0, [op105(1, 2 * s, 2 * s + 1)]), (1, [op105(2, 0, 1)])]) \
        + script(3, [(25, [op11(door * 12 - 52, 5)]), (40, []), (65, [op11(cp * 12 - 58, 5)])]) \
        + script(1, [(0, [op105(3, 2, 3)])])
    attr = bytes((W * R + 3) // 4); size = struct.pack('<HH', W, R)
    return pack([a, bytes(b & 255 for b in col), size, b'', bytes(front), size, attr,
                 bytes(back), size, attr, scr])

def main():
    logo = Img(96, 64); logo.box(0, 0, 96, 64, 0x202850, 0xF0C030)
    for i in range(20): logo.rect(48 - i, 12 + i, 2 * i, 1, 0xF0C030); logo.rect(48 - i, 52 - i, 2 * i, 1, 0xC03020)
    out('logo.png', logo.png())
    out('1', pack([font(), backgrounds(), emblem(), bar()]))
    out('2', pack([hud() if i == 2 else actor(i) for i in range(51)]))
    for s in range(7): out(str(3 + s), stage(s))
    banks = [textbank([UI.get(i, '') for i in range(102)]), textbank([CREDITS]), textbank(TITLES + STORIES),
             textbank(sum([['Stage %d' % (s + 1), t] for s, t in enumerate(TITLES)], []))]
    out('10', pack(banks + [textbank(list(d)) for d in DIALOG]))
    out('11', pack([tiles(k) for k in range(6)]))
    x, tab = 12345, b''
    for i in range(256): x = (x * 1103515245 + 12345) & 0xFFFFFFFF; tab += struct.pack('<I', x)
    out('12', pack([tab]))
    out('13', pack([wav(i) for i in range(30)]))
    out('GloftPP10.jad', b'MIDlet-Name: Action Platformer\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Placeholder\n'
        b'MIDlet-1: Action Platformer, /logo.png, GloftPP10\nMicroEdition-Profile: MIDP-2.0\n'
        b'MicroEdition-Configuration: CLDC-1.1\n')
main()
