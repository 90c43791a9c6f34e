#!/usr/bin/env python3
"""Draws the placeholder pictures the local server hands out (stubs/data/images/): icons of the
map categories and main menu rows, the banner of the main JSON and one picture per place for the
place pages' galleries. Plain PNG written with zlib only. Run: python3 data/make_images.py"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'stubs', 'data', 'images')


def png(path, w, h, pixel):
    rows = bytearray()
    for y in range(h):
        rows.append(0)
        for x in range(w):
            rows.extend(pixel(x, y))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(bytes(rows), 9)) + chunk(b'IEND', b'')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def icon(path, colour):
    def pixel(x, y):
        d = ((x - 23.5) ** 2 + (y - 23.5) ** 2) ** 0.5
        if d < 9:
            return (255, 255, 255, 255)
        if d < 22:
            return colour + (255,)
        return (0, 0, 0, 0)
    png(path, 48, 48, pixel)


def scene(path, w, h, sky, ground, seed):
    # sky gradient, a row of gabled houses, a band of ground
    houses = []
    x = 0
    k = seed
    while x < w:
        k = (k * 1103515245 + 12345) & 0x7fffffff
        hw = w // 12 + k % (w // 10)
        hh = h // 5 + (k >> 8) % (h // 4)
        houses.append((x, x + hw, hh))
        x += hw + 2

    def pixel(px, py):
        base = h - h // 6
        if py >= base:
            return ground + (255,)
        for x0, x1, hh in houses:
            if x0 <= px < x1:
                top = base - hh
                mid = (x0 + x1) / 2.0
                roof = top - (x1 - x0) / 2.0 + abs(px - mid)
                if py >= top:
                    return (200 - (x0 * 7) % 60, 170 - (x0 * 3) % 50, 140, 255)
                if py >= roof:
                    return (150, 60, 50, 255)
        t = py / float(h)
        return (int(sky[0] + (255 - sky[0]) * t), int(sky[1] + (255 - sky[1]) * t), int(sky[2] + (255 - sky[2]) * t), 255)
    png(path, w, h, pixel)


ICONS = {
    'icons/sights.png': (200, 60, 50),
    'icons/museums.png': (60, 90, 170),
    'icons/food.png': (230, 140, 30),
    'menu/map.png': (40, 130, 90),
    'menu/categories.png': (110, 110, 110),
    'menu/search.png': (0, 96, 136),
    'menu/favorites.png': (220, 180, 0),
    'menu/route.png': (140, 70, 160),
    'menu/offers.png': (200, 80, 140),
    'menu/settings.png': (80, 80, 80),
    'menu/contact.png': (0, 140, 160),
}

if __name__ == '__main__':
    for name, colour in ICONS.items():
        icon(os.path.join(ROOT, name), colour)
    scene(os.path.join(ROOT, 'banner.png'), 720, 240, (90, 150, 210), (70, 120, 60), 7)
    for i, place in enumerate(range(5001, 5012)):
        scene(os.path.join(ROOT, 'places', '%d-1.png' % place), 480, 320,
              (60 + i * 15, 120 + i * 8, 200 - i * 5), (90, 110 - i * 3, 70), place)
    scene(os.path.join(ROOT, 'places', '5001-2.png'), 480, 320, (230, 140, 90), (80, 90, 60), 11)
