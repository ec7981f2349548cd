#!/usr/bin/env python3
"""Stand-in for the map SDK's map data server (it can't be had here).

Serves the map meshes over the paths the SDK's KN_MAP_*_PATH functions make, built at start from a
small data set: a few meshes around Seoul (KATEC metres) per level, each a polyline encoded the way
MeshGeometryDecoder reads it (per point one varint of the paired zigzag x/y deltas).
Every data answer carries its version and MD5 in the headers `version` and `md5`; a mesh asked for
at an older version is answered with a 302 to its current version. HEAD answers the same headers
(the SDK asks for a resource's URL and MD5 that way before it downloads it).
  GET /map/geometry/<level>/<meshCode>/<version>      mesh geometry
  GET /map/text/<ko|en>/<level>/<meshCode>/<version>  mesh labels (UTF-8 lines)
  GET /map/traffic/<level>/<meshCode>                 traffic states of the mesh's links
  GET /map/versions                                   {path: {"version", "md5", "size"}}
  GET /poly/poly.info                                 the mesh grids (scale, extent, levels) and parking lots as JSON
  GET /map/download/list/<level>                      offline files [{name, url, path, size}]
  GET /map/download/<level>/<name>.zip                one level's meshes as a zip of map database rows
                                                      (entries <table>/<id>/<version>)
  GET /map/parking/<lot>                              a parking lot's mesh (floors, spots) as JSON
  GET /poly/poly_default.style                        the default map style as JSON
  POST /map/parking/<lot>/status                      spot states of the lot's floors asked for in the
                                                      JSON body's parkingSpotIds (all floors without one)
  GET /poi/detail?ids=<id>,<id>                       POI details from stubs/knpoi_data.json:
                                                      {"detailList": [{"info": {...} or null}]}
  GET /network.info, /indoor.metadata                 the link server's road grid and indoor floors
  GET /link/network/<tile>, /link/indoor/<floor>      road and indoor link tiles (see build_links)
  GET /geocode?x=<katec x>&y=<katec y>                the reverse geocoder: {"province", "city", "local"} of the
                                                      first area of stubs/knmap_areas.json holding the point ("" outside)
Start: python3 stubs/knmap_server.py --port 0   (prints "listening on <port>")
"""
import argparse, hashlib, io, json, os, struct, zipfile
from urllib.parse import parse_qs
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

VERSION = 3
ORIGIN = (309000, 552000)  # central Seoul in KATEC
MESH_SIZE = {1: 2000, 2: 8000}
EXTENT = 800000  # the map's grids start at KATEC (0, 0) as the SDK takes them: a cell's box is its column and row times its size
PARKING = {1: {"B1": {"A1": True, "A2": False}, "B2": {"C1": False}}}  # lot -> floor -> spot -> occupied


def varint(v):
    out = bytearray()
    while True:
        b = v & 0x7F
        v >>= 7
        out.append(b | (0x80 if v else 0))
        if not v:
            return bytes(out)


def zigzag(n):
    return (n << 1) ^ (n >> 31)


def encode_line(points):
    out, px, py = bytearray(), 0, 0
    for x, y in points:
        t, a = zigzag(x - px), zigzag(y - py)
        w = t + a
        out += varint(w * (w + 1) // 2 + t)
        px, py = x, y
    return bytes(out)


def cells(size):
    """The level's 2 x 2 meshes from the cell holding ORIGIN: (column, row) on the map's grid."""
    return [(ORIGIN[0] // size + col, ORIGIN[1] // size + row) for row in range(2) for col in range(2)]


def build():
    files = {}
    for level, size in MESH_SIZE.items():
        for col, row in cells(size):
            code = level * 1000 + row * 10 + col
            x0, y0 = col * size, row * size
            line = [(x0 + i * size // 4, y0 + (i % 2) * size // 8) for i in range(5)]
            files[f"map/geometry/{level}/{code}/{VERSION}"] = encode_line(line)
            files[f"map/text/ko/{level}/{code}/{VERSION}"] = f"도로{code}\n".encode()
            files[f"map/text/en/{level}/{code}/{VERSION}"] = f"Road{code}\n".encode()
            files[f"map/traffic/{level}/{code}"] = bytes([(code + i) % 4 for i in range(4)])
    # the map's grids as MapDataManager reads poly/poly.info: level id, cell size, columns x rows, coarsest first as the levels
    grid = [{"id": level, "cellWidth": size, "cellHeight": size, "columns": EXTENT // size, "rows": EXTENT // size} for level, size in reversed(MESH_SIZE.items())]
    extent = [0, 0, EXTENT, EXTENT]
    levels = [{"minScale": 16.0, "maxScale": 2000.0}, {"minScale": 0.16, "maxScale": 16.0}]  # camera scales, coarsest first
    # each lot of PARKING: a 200 m square near ORIGIN, its floors B1, B2, ... (refIdx 0, 1, ...)
    lots = [{"id": lot, "name": f"Parking {lot}", "mbr": [ORIGIN[0] + 200, ORIGIN[1] + 200, ORIGIN[0] + 400, ORIGIN[1] + 400],
             "outline": [ORIGIN[0] + 200, ORIGIN[1] + 200, ORIGIN[0] + 400, ORIGIN[1] + 200, ORIGIN[0] + 400, ORIGIN[1] + 400, ORIGIN[0] + 200, ORIGIN[1] + 400],
             "floors": [{"floorIdx": -1 - i, "refIdx": i, "name": name} for i, name in enumerate(floors)]} for lot, floors in PARKING.items()]
    ranges = [{"minScale": 0.16, "maxScale": 16.0, "lod": 0}]
    files["poly/poly.info"] = json.dumps({"scale": 1.0, "mbr": extent, "geometry": grid, "text": grid, "traffic": grid, "levels": levels,
                                          "parkingLots": lots, "parkingRanges": ranges}).encode()
    # a lot's mesh as ParkingMeshDecoder reads it: per floor its spots, each one 2.5 x 5 m area
    for lot, floors in PARKING.items():
        mesh = [{"refIdx": i, "spots": [{"styleKey": "spot", "areas": [{"id": spot, "type": 0, "vertices": [j * 3, 0, j * 3 + 2.5, 0, j * 3 + 2.5, 5, j * 3, 5]}]}
                                        for j, spot in enumerate(spots)]} for i, spots in enumerate(floors.values())]
        files[f"map/parking/{lot}"] = json.dumps({"floors": mesh}).encode()
    # the default (drive) style MapDataManager loads: background colours and the style items by layer id
    item = lambda primary: {"minLevel": 0, "maxLevel": 30, "display": 2, "primary": primary}
    files["poly/poly_default.style"] = json.dumps({"dayColor": [0.95, 0.94, 0.91, 1], "nightColor": [0.12, 0.13, 0.16, 1], "items": {
        "1": item({"type": "polygon", "fill": [0.95, 0.94, 0.91, 1]}), "0": item({"type": "line", "color": [1, 1, 1, 1], "width": 4})}}).encode()
    return files


# The network link server (same stand-in): the road network tiles and the indoor floor tiles the
# SDK's NetworkLinkCache reads, laid out as route.RouteParser, route.LinkGrid and
# route.RouteDataBytes read them. A road east from ORIGIN in 500 m links 101..106 (each continues
# straight into the next, 103 also turns right into 201) with a section camera: start camera 1 on
# link 102, end camera 2 on link 105, one path 102-105 of 1500 m, limit 80.
LINK_VERSION = 1
CELL = 2000
GRID = 400


def i32(*v): return b"".join(struct.pack("<i", x) for x in v)
def i64(*v): return b"".join(struct.pack("<q", x) for x in v)
def i16(*v): return b"".join(struct.pack("<h", x) for x in v)
def u8(*v): return bytes(v)


def road_link(lid, pts, nexts, safety_ids=()):
    out = i64(lid, -1, lid * 10, -1) + u8(1, 0, 0, 0, 0, 0, 1) + i16(len(pts)) + i32(*[c for p in pts for c in p])
    out += u8(len(nexts)) + b"".join(i64(n) + i16(rg) for n, rg in nexts)
    out += u8(0)  # no reverse direction
    out += u8(len(safety_ids)) + i32(*safety_ids)
    return out + u8(0)


def section_camera(sid, lid, code, pos, role):
    path = i32(1500) + u8(4) + i64(102, 103, 104, 105)
    return i32(sid) + i64(lid) + u8(7) + i16(code, 0) + i32(*pos) + i16(80) + u8(role) + u8(1) + i32(2) + u8(1) + path


def build_links():
    files, tiles = {}, {}
    x0, y0 = ORIGIN[0], ORIGIN[1] + 500
    for i in range(6):
        lid = 101 + i
        nexts = [(lid + 1, 3)] if i < 5 else []
        if lid == 103:
            nexts.append((201, 5))
        tiles.setdefault((x0 + i * 500) // CELL * GRID + y0 // CELL, []).append(
            (lid, [(x0 + i * 500, y0), (x0 + i * 500 + 250, y0), (x0 + i * 500 + 500, y0)], nexts))
    tiles.setdefault((x0 + 1500) // CELL * GRID + y0 // CELL, []).append((201, [(x0 + 1500, y0), (x0 + 1500, y0 + 400)], []))
    cameras = {102: section_camera(1, 102, 92, (x0 + 700, y0), 1), 105: section_camera(2, 105, 93, (x0 + 2200, y0), 2)}
    for tile, links in tiles.items():
        body = i32(1, len(links)) + b"".join(road_link(l, p, n, [1 if l == 102 else 2] if l in cameras else []) for l, p, n in links)
        secs = [cameras[l] for l, _, _ in links if l in cameras]
        files[f"link/network/{tile}"] = body + i32(len(secs)) + b"".join(secs)
    files["network.info"] = i32(0, 0, CELL * GRID, CELL * GRID, CELL, CELL, GRID, GRID)
    floors = ["B1", "1F"]
    files["indoor.metadata"] = i32(len(floors)) + b"".join(i16(len(f)) + f.encode() for f in floors)
    for floor, name in enumerate(floors):
        other = 1 - floor
        link = i64(900 + floor) + u8(5) + i16(len(name)) + name.encode() + i16(2) + i32(x0, y0, x0 + 60, y0) + u8(1) + i64(900 + other) + i16(0)
        files[f"link/indoor/{floor}"] = i32(1, 1, other, 1) + link
    return files


FILES = build()
FILES.update(build_links())
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "knpoi_data.json")) as f:
    POIS = json.load(f)
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "knmap_areas.json")) as f:
    AREAS = json.load(f)  # [{province, city, local, mbr: [min x, min y, max x, max y]}] in KATEC


def level_zip(level):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        size = MESH_SIZE[level]
        for col, row in cells(size):  # as map database rows <table>/<id>/<version>, id = level * 1000000 + rows * col + row
            data = FILES[f"map/geometry/{level}/{level * 1000 + row * 10 + col}/{VERSION}"]
            z.writestr(f"geometry/{level * 1000000 + EXTENT // size * col + row}/{VERSION}", data)
    return buf.getvalue()


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/octet-stream", headers=None):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        path = self.path.split("?")[0].strip("/")
        host = f"http://{self.headers.get('Host')}"
        if path in FILES:
            data = FILES[path]
            return self.send(200, data, headers={"version": str(VERSION), "md5": hashlib.md5(data).hexdigest()})
        if path == "poi/detail":
            ids = [i for i in parse_qs(self.path.partition("?")[2]).get("ids", [""])[0].split(",") if i]
            body = {"detailList": [{"info": POIS.get(i)} for i in ids]}
            return self.send(200, json.dumps(body).encode(), "application/json")
        if path == "geocode":
            q = parse_qs(self.path.partition("?")[2])
            try:
                x, y = float(q["x"][0]), float(q["y"][0])
            except (KeyError, ValueError):
                return self.send(400, b"x and y wanted", "text/plain")
            area = next((a for a in AREAS if a["mbr"][0] <= x < a["mbr"][2] and a["mbr"][1] <= y < a["mbr"][3]), {})
            return self.send(200, json.dumps({k: area.get(k, "") for k in ("province", "city", "local")}).encode(), "application/json")
        if path == "map/versions":
            body = {p: {"version": VERSION, "md5": hashlib.md5(d).hexdigest(), "size": len(d)} for p, d in FILES.items()}
            return self.send(200, json.dumps(body).encode(), "application/json")
        parts = path.split("/")
        if parts[:2] in (["map", "geometry"], ["map", "text"]) and parts[-1].isdigit():
            current = "/".join(parts[:-1] + [str(VERSION)])
            if current in FILES:
                return self.send(302, b"", "text/plain", {"Location": f"{host}/{current}"})
        if parts[:3] == ["map", "download", "list"] and len(parts) == 4 and parts[3].isdigit():
            level = int(parts[3])
            if level not in MESH_SIZE:
                return self.send(404, b"[]", "application/json")
            p = f"/map/download/{level}/geometry.zip"
            body = [{"name": f"geometry{level}", "url": host + p, "path": p, "size": len(level_zip(level))}]
            return self.send(200, json.dumps(body).encode(), "application/json")
        if parts[:2] == ["map", "download"] and len(parts) == 4 and parts[2].isdigit() and int(parts[2]) in MESH_SIZE:
            data = level_zip(int(parts[2]))
            return self.send(200, data, "application/zip", {"md5": hashlib.md5(data).hexdigest()})
        self.send(404, b"not found", "text/plain")

    def do_POST(self):
        parts = self.path.split("?")[0].strip("/").split("/")
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        if len(parts) == 4 and parts[:2] == ["map", "parking"] and parts[3] == "status" and parts[2].isdigit() \
                and int(parts[2]) in PARKING:
            wanted = [f.get("floor") for f in body.get("parkingSpotIds", []) if f.get("floor")]
            floors = {f: s for f, s in PARKING[int(parts[2])].items() if not wanted or f in wanted}
            return self.send(200, json.dumps({"floors": floors}).encode(), "application/json")
        self.send(404, b"not found", "text/plain")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    args = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"listening on {server.server_address[1]}", flush=True)
    server.serve_forever()
