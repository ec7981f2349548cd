"""Stand-in for the backend's points-of-interest, weather and navigation routes; nas_server.py serves them.
Worked out from each request and stubs/nas_nav_poi.json (points, weather stations, places, a small road graph):
  GET  /api/health                       service status
  GET  /api/v1/pois/meta                 data version and a count per type
  GET  /api/v1/pois/nearby               points within radius (m) of lat,lon, of the listed types
  GET  /api/v1/weather                   the nearest weather station's reading
  GET  /api/v1/nav/geocode?q=            places whose name holds q
  GET  /api/v1/nav/route                 shortest road route start -> (via) -> end: steps, polyline, traffic,
                                         the toll of its road pieces
  GET  /api/v1/nav/ai-route-candidates   the fastest and the shortest route as candidates, each with its
                                         arrival battery; one that arrives below minArrivalPct carries the
                                         charger nas_chargers recommends nearest the start
  POST /api/v1/nav/ai-pick-route         picks the candidate with the least time (stands in for the LLM)
  GET  /route/v1/driving/<lon,lat;...>   the public road router's reply (GeoJSON line through the waypoints),
                                         for the admin mock route drive in LOCAL_DEV mode
The app reads the success flag of the nav replies under the empty key "", so the replies carry it there.
"""
import heapq
import nas_chargers
import json
import math
import os
import time
from urllib.parse import parse_qs, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "nas_nav_poi.json"), encoding="utf-8"))
NODES = {n["id"]: n for n in DATA["roads"]["nodes"]}
EDGES = {}
for e in DATA["roads"]["edges"]:
    for a, b in ((e["from"], e["to"]), (e["to"], e["from"])):
        EDGES.setdefault(a, []).append((b, e))


def dist_m(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(min(1.0, a)))


def bearing(a, b):
    p1, p2 = math.radians(a["lat"]), math.radians(b["lat"])
    dl = math.radians(b["lon"] - a["lon"])
    y = math.sin(dl) * math.cos(p2)
    x = math.cos(p1) * math.sin(p2) - math.sin(p1) * math.cos(p2) * math.cos(dl)
    return math.degrees(math.atan2(y, x)) % 360


def query(handler):
    return {k: v[0] for k, v in parse_qs(urlsplit(handler.path).query).items()}


def health(handler, m, body):
    return 200, {"ok": True, "service": "nas", "version": DATA["dataVersion"]}


def meta(handler, m, body):
    counts = {}
    for p in DATA["pois"]:
        counts[p["type"]] = counts.get(p["type"], 0) + 1
    return 200, {"dataVersion": DATA["dataVersion"], "counts": counts, "sourceDate": DATA["sourceDate"]}


def nearby(handler, m, body):
    q = query(handler)
    lat, lon, radius = float(q["lat"]), float(q["lon"]), float(q.get("radius", "5000"))
    types = set(filter(None, q.get("types", "").split(",")))
    items = [p for p in DATA["pois"]
             if (not types or p["type"] in types) and dist_m(lat, lon, p["lat"], p["lon"]) <= radius]
    return 200, {"success": True, "dataVersion": DATA["dataVersion"],
                 "generatedAt": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()), "items": items}


def weather(handler, m, body):
    q = query(handler)
    lat, lon = float(q["lat"]), float(q["lon"])
    st = min(DATA["weather"], key=lambda w: dist_m(lat, lon, w["lat"], w["lon"]))
    out = {k: v for k, v in st.items() if k not in ("lat", "lon")}
    out["ok"] = True
    out["icyRisk"] = st["tempC"] <= 1.0 and st.get("rainMm", 0) > 0
    return 200, out


def geocode(handler, m, body):
    q = query(handler).get("q", "").strip()
    items = [p for p in DATA["places"] if q and (q in p["name"] or p["name"] in q)]
    return 200, {"items": items}


def nearest_node(lat, lon):
    return min(NODES.values(), key=lambda n: dist_m(lat, lon, n["lat"], n["lon"]))["id"]


def shortest(a, b, cost):
    """Dijkstra over the road graph; returns [(node, edge-into-node)]."""
    best, prev, heap = {a: 0.0}, {}, [(0.0, a)]
    while heap:
        c, n = heapq.heappop(heap)
        if n == b:
            break
        if c > best.get(n, math.inf):
            continue
        for nb, e in EDGES.get(n, []):
            nc = c + cost(e)
            if nc < best.get(nb, math.inf):
                best[nb], prev[nb] = nc, (n, e)
                heapq.heappush(heap, (nc, nb))
    path = [(b, None)]
    while path[-1][0] != a:
        n, e = prev[path[-1][0]]
        path[-1] = (path[-1][0], e)
        path.append((n, None))
    return list(reversed(path))


def edge_len(e):
    if "len" in e:
        return e["len"]
    return dist_m(NODES[e["from"]]["lat"], NODES[e["from"]]["lon"], NODES[e["to"]]["lat"], NODES[e["to"]]["lon"])


def edge_sec(e):
    return edge_len(e) / (e.get("speedKmh", 40) / 3.6)


def maneuver(turn):
    if abs(turn) > 150:
        return "UTURN"
    if turn > 30:
        return "RIGHT"
    if turn < -30:
        return "LEFT"
    return "STRAIGHT"


def build_route(q, cost, label):
    pts = [(float(q["startLat"]), float(q["startLon"]))]
    if q.get("viaLat") and q.get("viaLon"):
        pts.append((float(q["viaLat"]), float(q["viaLon"])))
    pts.append((float(q["endLat"]), float(q["endLon"])))
    ids = [nearest_node(*p) for p in pts]
    path = []
    for a, b in zip(ids, ids[1:]):
        leg = shortest(a, b, cost)
        path += leg if not path else leg[1:]
    # A start (end) lying between the first (last) two nodes joins the road there, not at the node behind it.
    if len(path) > 2 and dist_m(*pts[0], NODES[path[1][0]]["lat"], NODES[path[1][0]]["lon"]) < edge_len(path[1][1]):
        path = [(path[1][0], None)] + path[2:]
    if len(path) > 2 and dist_m(*pts[-1], NODES[path[-2][0]]["lat"], NODES[path[-2][0]]["lon"]) < edge_len(path[-1][1]):
        path = path[:-1]
    nodes = [NODES[n] for n, _ in path]
    edges = [e for _, e in path[1:]]
    toll = sum(e.get("toll", 0) for e in edges)  # the toll of each road piece ("toll" in the data) on the route
    # The route starts and ends at the asked points, joined to the road graph by a short piece of the nearest road.
    start, end = {"lat": pts[0][0], "lon": pts[0][1]}, {"lat": pts[-1][0], "lon": pts[-1][1]}
    if edges and dist_m(start["lat"], start["lon"], nodes[0]["lat"], nodes[0]["lon"]) > 20:
        nodes.insert(0, start)
        edges.insert(0, dict(edges[0], **{"from": None}))
    if edges and dist_m(end["lat"], end["lon"], nodes[-1]["lat"], nodes[-1]["lon"]) > 20:
        nodes.append(end)
        edges.append(dict(edges[-1], **{"to": None}))
    for e, a, b in zip(edges, nodes, nodes[1:]):
        e["len"] = dist_m(a["lat"], a["lon"], b["lat"], b["lon"])
    steps = [{"maneuver": "STRAIGHT", "instruction": (edges[0]["road"] + " 방면 출발") if edges else "출발",
              "roadName": edges[0]["road"] if edges else "", "lat": nodes[0]["lat"], "lon": nodes[0]["lon"],
              "stepDistanceM": 0, "lanes": ""}]
    for i in range(1, len(nodes) - 1):
        turn = (bearing(nodes[i], nodes[i + 1]) - bearing(nodes[i - 1], nodes[i]) + 540) % 360 - 180
        if maneuver(turn) == "STRAIGHT" and edges[i]["road"] == edges[i - 1]["road"]:
            continue
        steps.append({"maneuver": maneuver(turn), "instruction": edges[i]["road"] + " 방면", "roadName": edges[i]["road"],
                      "lat": nodes[i]["lat"], "lon": nodes[i]["lon"], "stepDistanceM": 0,
                      "lanes": nodes[i].get("lanes", {}).get(maneuver(turn), "")})
    steps.append({"maneuver": "ARRIVE", "instruction": "목적지 도착", "roadName": "", "lat": nodes[-1]["lat"],
                  "lon": nodes[-1]["lon"], "stepDistanceM": 0, "lanes": ""})
    for s, nxt in zip(steps, steps[1:]):
        s["stepDistanceM"] = round(dist_m(s["lat"], s["lon"], nxt["lat"], nxt["lon"]))
    total_m = sum(edge_len(e) for e in edges)
    total_s = sum(edge_sec(e) for e in edges)
    polyline = [[n["lat"], n["lon"]] for n in nodes]
    segs = [{"level": e["level"], "roadName": e["road"], "speedKmh": e["speedKmh"],
             "coords": [[a["lat"], a["lon"]], [b["lat"], b["lon"]]]} for e, a, b in zip(edges, nodes, nodes[1:])]
    # 12 columns of traffic over the route's length, each the level of the edge under it.
    bar, acc, cum = "", 0.0, []
    for e in edges:
        acc += edge_len(e)
        cum.append((acc, e["level"]))
    for k in range(12):
        at = total_m * (k + 0.5) / 12
        bar += next((lvl for c, lvl in cum if c >= at), cum[-1][1] if cum else "G")
    incidents = [i for i in DATA["incidents"]
                 if any(dist_m(i["lat"], i["lon"], n["lat"], n["lon"]) < 400 for n in nodes)]
    cameras = [p for p in DATA["pois"] if p["type"] == "speed_camera"
               and any(dist_m(p["lat"], p["lon"], n["lat"], n["lon"]) < 400 for n in nodes)]
    return {"label": label, "steps": steps, "polyline": polyline, "trafficSegments": segs, "trafficBar": bar,
            "totalDistanceM": round(total_m), "totalDurationSec": round(total_s),
            "distanceKm": round(total_m / 1000, 1), "durationMin": max(1, round(total_s / 60)),
            "tollFareWon": toll, "signalCount": sum(1 for n in nodes if n.get("signal")),
            "cameraCount": len(cameras), "incidentCount": len(incidents), "routeIncidents": incidents}


def route(handler, m, body):
    r = build_route(query(handler), edge_len, "최단 경로")
    r[""] = True
    return 200, r


def ai_candidates(handler, m, body):
    q = query(handler)
    fast = build_route(q, edge_sec, "최소 시간")
    short = build_route(q, edge_len, "최단 거리")
    cands = [fast] if fast["polyline"] == short["polyline"] else [fast, short]
    full_km = float(q.get("fullRangeKm", "500"))
    for i, c in enumerate(cands):
        c["index"] = i + 1
        c["estArrivalBatteryPct"] = max(0, round(float(q.get("batteryPct", "80")) - c["distanceKm"] / full_km * 100))
        c["needsCharge"] = c["estArrivalBatteryPct"] < float(q.get("minArrivalPct", "10"))
        if c["needsCharge"]:
            c["recommendedCharger"] = (nas_chargers.recommend(handler, None, body)[1]["items"] or [None])[0]
    return 200, {"": True, "candidates": cands, "weather": None}


def ai_pick(handler, m, body):
    cands = json.loads(body or b"{}").get("candidates", [])
    if not cands:
        return 400, {"": False, "error": "no candidates"}
    best = min(cands, key=lambda c: (c.get("durationMin", 0), c.get("distanceKm", 0)))
    return 200, {"": True, "pick": best["candidateNumber"], "reason": best.get("label", "") + " 경로가 가장 빠릅니다."}


def osrm_route(handler, m, body):
    pts = [tuple(float(v) for v in p.split(",")) for p in m.group(1).split(";")]
    ids = [nearest_node(lat, lon) for lon, lat in pts]
    path = []
    for a, b in zip(ids, ids[1:]):
        leg = shortest(a, b, edge_len)
        path += leg if not path else leg[1:]
    coords = [[pts[0][0], pts[0][1]]] + [[NODES[n]["lon"], NODES[n]["lat"]] for n, _ in path] + [[pts[-1][0], pts[-1][1]]]
    meters = sum(edge_len(e) for _, e in path if e)
    return 200, {"code": "Ok", "routes": [{"distance": meters, "geometry": {"type": "LineString", "coordinates": coords}}]}


ROUTES = [
    ("GET", r"/api/health", health),
    ("GET", r"/api/v1/pois/meta", meta),
    ("GET", r"/api/v1/pois/nearby", nearby),
    ("GET", r"/api/v1/weather", weather),
    ("GET", r"/api/v1/nav/geocode", geocode),
    ("GET", r"/api/v1/nav/route", route),
    ("GET", r"/api/v1/nav/ai-route-candidates", ai_candidates),
    ("POST", r"/api/v1/nav/ai-pick-route", ai_pick),
    ("GET", r"/route/v1/driving/([-0-9.,;]+)", osrm_route),
]
