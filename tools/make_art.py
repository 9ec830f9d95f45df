"""Writes the placeholder art and the generated sounds of the screens brought into the build.

Each placeholder is one solid shape on a transparent ground; each sound is a short sine tone.
Usage: python3 tools/make_art.py 103498 [103499 ...]   (no argument: the shared icons only)
"""
import math, os, struct, sys, wave, zlib

RES = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'res', 'drawable')
ASSETS = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'assets')


def png(path, size, color, shape):
    w, h = size
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            cx, cy = (x + 0.5) / w - 0.5, (y + 0.5) / h - 0.5
            inside = {'square': True,
                      'circle': cx * cx + cy * cy <= 0.2,
                      'ring': 0.08 <= cx * cx + cy * cy <= 0.2,
                      'bar': abs(cy) <= 0.12,
                      'triangle': cx >= -0.4 and abs(cy) <= (0.4 - cx) / 2}[shape]
            row += bytes(color + (255,)) if inside else bytes(4)
        rows.append(bytes(row))
    raw = zlib.compress(b''.join(rows), 9)

    def chunk(kind, data):
        c = kind + data
        return struct.pack('>I', len(data)) + c + struct.pack('>I', zlib.crc32(c) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', raw) + chunk(b'IEND', b''))


def tone(path, freq, seconds=0.4, rate=8000):
    with wave.open(path, 'wb') as f:
        f.setnchannels(1)
        f.setsampwidth(1)
        f.setframerate(rate)
        f.writeframes(bytes(int(128 + 100 * math.sin(2 * math.pi * freq * i / rate))
                            for i in range(int(seconds * rate))))


os.makedirs(RES, exist_ok=True)
png(os.path.join(RES, 'ic_launcher_icon.png'), (48, 48), (255, 152, 0), 'circle')
png(os.path.join(RES, 'ic_indicator_shuffle_on.png'), (32, 32), (76, 175, 80), 'bar')
png(os.path.join(RES, 'ic_indicator_shuffle_off.png'), (32, 32), (120, 120, 120), 'bar')
png(os.path.join(RES, 'ic_indicator_repeat_off.png'), (32, 32), (120, 120, 120), 'ring')
png(os.path.join(RES, 'ic_indicator_repeat_one.png'), (32, 32), (33, 150, 243), 'circle')
png(os.path.join(RES, 'ic_indicator_repeat_all.png'), (32, 32), (33, 150, 243), 'ring')
for n, screen in enumerate(sys.argv[1:]):
    hue = [(63, 81, 181), (0, 121, 107), (121, 85, 72), (96, 125, 139)][n % 4]
    png(os.path.join(RES, 'audio%s_background_image.png' % screen), (64, 64), hue, 'square')
    folder = os.path.join(ASSETS, 'Audio%s' % screen, 'playlist_551595_495624_%s' % screen)
    os.makedirs(folder, exist_ok=True)
    for i, freq in enumerate((440, 660, 880)):
        tone(os.path.join(folder, 'sound%d.wav' % (i + 1)), freq)
