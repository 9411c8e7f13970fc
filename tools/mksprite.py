#!/usr/bin/env python3
"""Makes placeholder sprites and images for the game (plain single-colour art) in src/main/resources/.

Usage:
  tools/mksprite.py NAME SPEC        writes NAME.uspac + NAME.png; SPEC is a spec file or the spec text itself
                                     (lines, or ';' between lines)
  tools/mksprite.py --image NAME W H RRGGBB    writes NAME.png, a W x H image of one colour
  python: sys.path.insert(0, 'tools'); import mksprite; mksprite.make('NAME', 'spec text')
The specs of the game's sprites are tools/sprites/NAME.txt; this project's art is made by
  for f in tools/sprites/*.txt; do tools/mksprite.py $(basename $f .txt) $f; done
  tools/mksprite.py --image iplay 120 60 C02020; tools/mksprite.py --image splash 176 176 203080
  tools/mksprite.py --image licensor 120 80 208040

Spec lines (words; '#' starts a comment, ';' also ends a line):
  color RRGGBB              colour of the frames that follow (default FFFFFF)
  style solid|box|hlines    solid box / 1-pixel outline / top and bottom rows only (rest transparent)
  origin topleft|feet|center   where the (x, y) given to drawFrame lies on the frames that follow:
                            their top-left corner, their bottom centre, or their centre (drawOffX/Y = -w/2, -h ...)
  frame W H [MS]            one frame of W x H pixels (MS ms, default 100) outside any animation
  anim COUNT W H MS [NAME]  the next animation: COUNT frames of W x H, MS ms each (NAME is only a comment)
Frames are numbered in the order written; animations in the order written (animation i = i-th anim line).
Frames of the same size, colour and style share one region of the PNG.

The .uspac file (read by BitmapFont.loadAnimation): short n, then n big-endian shorts:
  per frame imgX, imgY, drawOffX, drawOffY, durationMs, width, height; per animation firstFrame, frameCount;
  then the animation count and the frame count.
"""
import os
import struct
import sys
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(width, height, pixels):
    """PNG bytes of an RGBA image; pixels[y][x] = (r, g, b, a)."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(c for p in row for c in p) for row in pixels)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rgb(text):
    value = int(text, 16)
    return (value >> 16 & 255, value >> 8 & 255, value & 255, 255)


def parse(spec):
    """Frames [(w, h, ms, colour, style, offx, offy)] and animations [(first, count)] of the spec text."""
    frames, anims = [], []
    colour, style, origin = 'FFFFFF', 'solid', 'topleft'
    for line in [part for row in spec.splitlines() for part in row.split('#')[0].split(';')]:
        words = line.split()
        if not words:
            continue
        key, args = words[0], words[1:]
        if key == 'color':
            colour = args[0]
        elif key == 'style':
            style = args[0]
            assert style in ('solid', 'box', 'hlines'), line
        elif key == 'origin':
            origin = args[0]
            assert origin in ('topleft', 'feet', 'center'), line
        elif key in ('frame', 'anim'):
            count = int(args.pop(0)) if key == 'anim' else 1
            w, h = int(args[0]), int(args[1])
            ms = int(args[2]) if len(args) > 2 else 100
            offx = {'topleft': 0, 'feet': -(w // 2), 'center': -(w // 2)}[origin]
            offy = {'topleft': 0, 'feet': -h, 'center': -(h // 2)}[origin]
            if key == 'anim':
                anims.append((len(frames), count))
            frames.extend([(w, h, ms, colour, style, offx, offy)] * count)
        else:
            raise SystemExit('mksprite: unknown spec line: ' + line)
    return frames, anims


def make(name, spec, out=OUT):
    frames, anims = parse(spec)
    # one region per distinct (w, h, colour, style), laid out in rows at most 256 pixels wide
    regions, x, y, row_h, sheet_w = {}, 0, 0, 0, 1
    for w, h, _, colour, style, _, _ in frames:
        key = (w, h, colour, style)
        if key in regions:
            continue
        if x and x + w > 256:
            x, y, row_h = 0, y + row_h, 0
        regions[key] = (x, y)
        x, row_h, sheet_w = x + w, max(row_h, h), max(sheet_w, x + w)
    sheet_h = max(1, y + row_h)
    pixels = [[(0, 0, 0, 0)] * sheet_w for _ in range(sheet_h)]
    for (w, h, colour, style), (rx, ry) in regions.items():
        c = rgb(colour)
        for j in range(h):
            for i in range(w):
                edge_row = j in (0, h - 1)
                if style == 'solid' or edge_row or (style == 'box' and i in (0, w - 1)):
                    pixels[ry + j][rx + i] = c
    shorts = []
    for w, h, ms, colour, style, offx, offy in frames:
        shorts += list(regions[(w, h, colour, style)]) + [offx, offy, ms, w, h]
    for first, count in anims:
        shorts += [first, count]
    shorts += [len(anims), len(frames)]
    with open(os.path.join(out, name + '.uspac'), 'wb') as f:
        f.write(struct.pack('>h%dh' % len(shorts), len(shorts), *shorts))
    with open(os.path.join(out, name + '.png'), 'wb') as f:
        f.write(png(sheet_w, sheet_h, pixels))


def image(name, width, height, colour, out=OUT):
    with open(os.path.join(out, name + '.png'), 'wb') as f:
        f.write(png(width, height, [[rgb(colour)] * width for _ in range(height)]))


if __name__ == '__main__':
    if len(sys.argv) == 6 and sys.argv[1] == '--image':
        image(sys.argv[2], int(sys.argv[3]), int(sys.argv[4]), sys.argv[5])
    elif len(sys.argv) == 3:
        text = sys.argv[2]
        if os.path.isfile(text):
            with open(text) as f:
                text = f.read()
        make(sys.argv[1], text)
    else:
        raise SystemExit(__doc__)
