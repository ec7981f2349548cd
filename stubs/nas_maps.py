"""Offline base maps for the app's backend stand-in (served by stubs/nas_server.py):
  GET /api/v1/maps/<region>_v1   a PMTiles v3 archive of vector tiles (MVT) for that region:
                                 layer "earth" (the region's box), layer "roads" (a street grid,
                                 every road of stubs/nas_nav_poi.json's graph as "major_road")
Region boxes are those the app lists (OfflineMapStore.REGIONS); tiles go up to the first zoom at
which the archive passes the app's 1 MB minimum.
"""
import json
import math
import os
import struct

REGIONS = {  # id -> (min lon, min lat, max lon, max lat)
    "korea": (124.5, 33.0, 131.9, 38.7),
    "capital": (126.3, 36.9, 127.9, 38.3),
    "gangwon": (127.0, 37.0, 129.4, 38.6),
    "chungcheong": (125.9, 35.9, 128.3, 37.3),
    "jeolla": (125.0, 34.0, 127.9, 36.2),
    "gyeongbuk": (127.8, 35.5, 131.9, 37.6),
    "gyeongnam": (127.5, 34.5, 129.5, 35.9),
    "jeju": (126.1, 33.1, 127.0, 33.6),
}
ROADS = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "nas_nav_poi.json"), encoding="utf-8"))["roads"]
EXTENT = 4096
CACHE = {}


def varint(n):
    out = bytearray()
    while True:
        b = n & 0x7F
        n >>= 7
        out.append(b | (0x80 if n else 0))
        if not n:
            return bytes(out)


def field(num, wire, payload):
    if wire == 0:
        return varint(num << 3) + varint(payload)
    return varint(num << 3 | 2) + varint(len(payload)) + payload


def zigzag(n):
    return (n << 1) ^ (n >> 31)


def geometry(parts, close):
    """parts: lists of tile-space points; each becomes MoveTo + LineTo (+ ClosePath)."""
    cmds, cx, cy = [], 0, 0
    for pts in parts:
        for i, (x, y) in enumerate(pts):
            if i == 0:
                cmds.append(1 | (1 << 3))
            elif i == 1:
                cmds.append(2 | ((len(pts) - 1) << 3))
            cmds += [zigzag(x - cx), zigzag(y - cy)]
            cx, cy = x, y
        if close:
            cmds.append(7 | (1 << 3))
    return b"".join(varint(c) for c in cmds)


def layer(name, features, values):
    body = field(15, 0, 2) + field(1, 2, name.encode())
    for gtype, geom, tag_value in features:
        tags = b"" if tag_value is None else varint(0) + varint(values.index(tag_value))
        body += field(2, 2, (field(2, 2, tags) if tags else b"") + field(3, 0, gtype) + field(4, 2, geom))
    if values:
        body += field(3, 2, b"kind") + b"".join(field(4, 2, field(1, 2, v.encode())) for v in values)
    return field(5, 0, EXTENT) + body


def lonlat_to_tile(lon, lat, z):
    n = 2 ** z
    x = (lon + 180.0) / 360.0 * n
    y = (1.0 - math.asinh(math.tan(math.radians(lat))) / math.pi) / 2.0 * n
    return x, y


def to_px(lon, lat, z, tx, ty):
    x, y = lonlat_to_tile(lon, lat, z)
    return int(round((x - tx) * EXTENT)), int(round((y - ty) * EXTENT))


def tile(z, tx, ty, box):
    x0, y0 = to_px(box[0], box[3], z, tx, ty)
    x1, y1 = to_px(box[2], box[1], z, tx, ty)
    cl = lambda v: max(-64, min(EXTENT + 64, v))
    x0, y0, x1, y1 = cl(x0), cl(y0), cl(x1), cl(y1)
    earth = [(3, geometry([[(x0, y0), (x1, y0), (x1, y1), (x0, y1)]], True), None)]
    step = EXTENT // 8
    roads = [(2, geometry([[(max(x0, 0), y), (min(x1, EXTENT), y)]], False), "minor_road") for y in range(step, EXTENT, step) if y0 <= y <= y1]
    roads += [(2, geometry([[(x, max(y0, 0)), (x, min(y1, EXTENT))]], False), "minor_road") for x in range(step, EXTENT, step) if x0 <= x <= x1]
    nodes = {n["id"]: n for n in ROADS["nodes"]}
    for e in ROADS.get("edges", []):
        a, b = nodes.get(e.get("from")), nodes.get(e.get("to"))
        if a and b:
            pa, pb = to_px(a["lon"], a["lat"], z, tx, ty), to_px(b["lon"], b["lat"], z, tx, ty)
            if max(pa[0], pb[0]) >= 0 and min(pa[0], pb[0]) <= EXTENT and max(pa[1], pb[1]) >= 0 and min(pa[1], pb[1]) <= EXTENT:
                roads.append((2, geometry([[pa, pb]], False), "major_road"))
    return field(3, 2, layer("earth", earth, [])) + field(3, 2, layer("roads", roads, ["minor_road", "major_road"]))


def hilbert_id(z, x, y):
    acc = sum(4 ** i for i in range(z))
    n, d, s = 2 ** z, 0, 2 ** z // 2
    while s > 0:
        rx = 1 if (x & s) > 0 else 0
        ry = 1 if (y & s) > 0 else 0
        d += s * s * ((3 * rx) ^ ry)
        if ry == 0:
            if rx == 1:
                x, y = n - 1 - x, n - 1 - y
            x, y = y, x
        s //= 2
    return acc + d


def directory(entries):
    out = varint(len(entries))
    last = 0
    for tid, _, _, _ in entries:
        out += varint(tid - last)
        last = tid
    out += b"".join(varint(e[3]) for e in entries)
    out += b"".join(varint(e[2]) for e in entries)
    prev_end = None
    for _, off, length, _ in entries:
        out += varint(0 if prev_end == off else off + 1)
        prev_end = off + length
    return out


def archive(region):
    box = REGIONS[region]
    tiles, size, z = [], 0, 0
    while size < 1_200_000 and z <= 16:
        xa, ya = lonlat_to_tile(box[0], box[3], z)
        xb, yb = lonlat_to_tile(box[2], box[1], z)
        for tx in range(int(xa), int(xb) + 1):
            for ty in range(int(ya), int(yb) + 1):
                data = tile(z, tx, ty, box)
                tiles.append((hilbert_id(z, tx, ty), data))
                size += len(data)
        z += 1
    tiles.sort()
    data, entries = b"", []
    for tid, t in tiles:
        entries.append((tid, len(data), len(t), 1))
        data += t
    leaves, root = b"", []
    for i in range(0, len(entries), 4096):
        chunk = directory(entries[i:i + 4096])
        root.append((entries[i][0], len(leaves), len(chunk), 0))
        leaves += chunk
    root_dir = directory(root)
    meta = json.dumps({"name": region, "vector_layers": [{"id": "earth"}, {"id": "roads"}]}).encode()
    e7 = lambda v: int(v * 10_000_000)
    center = ((box[0] + box[2]) / 2, (box[1] + box[3]) / 2)
    header = b"PMTiles" + bytes([3]) + struct.pack(
        "<QQQQQQQQQQQ", 127, len(root_dir), 127 + len(root_dir), len(meta), 127 + len(root_dir) + len(meta), len(leaves),
        127 + len(root_dir) + len(meta) + len(leaves), len(data), len(tiles), len(tiles), len(tiles),
    ) + bytes([1, 1, 1, 1, 0, z - 1]) + struct.pack("<iiii", e7(box[0]), e7(box[1]), e7(box[2]), e7(box[3])) + bytes([max(0, z - 3)]) + struct.pack("<ii", e7(center[0]), e7(center[1]))
    return header + root_dir + meta + leaves + data


def map_file(handler, m, body):
    region = m.group(1)
    if region not in REGIONS:
        return 404, {"error": "no map " + region}
    if region not in CACHE:
        CACHE[region] = archive(region)
    return 200, CACHE[region]


ROUTES = [("GET", r"/api/v1/maps/([a-z]+)_v1", map_file)]
