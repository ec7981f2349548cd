"""Stand-in for the backend's EV charger routes; nas_server.py serves them.
Worked out from each request and stubs/nas_chargers.json (chargers, apartment complexes, rest areas):
  GET    /api/v1/ev-chargers/recommend               chargers of the asked types within reach of the start,
                                                      nearest first (detour measured against the end when given)
  GET    /api/v1/ev-chargers/complex-status          the apartment complex named near lat,lon: totals and stations
  GET    /api/v1/ev-chargers/rest-areas-along-route  rest areas within maxDetourKm of the start-end line
  GET    /api/v1/ev-chargers/comments?stationId=     a charger's comments, newest first, less the blocked authors
  POST   /api/v1/ev-chargers/comments                posts a comment (kept in memory)
  DELETE /api/v1/ev-chargers/comments/<id>?username= deletes the comment when username wrote it
  POST   /api/v1/ev-chargers/comments/<id>/report    records a report of a comment
  POST   /api/v1/ev-chargers/users/block             hides the target's comments from the caller
  POST   /api/v1/ev-chargers/users/report            records a report of a user
"""
import itertools
import json
import math
import os
import threading
import time
from urllib.parse import parse_qs, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "nas_chargers.json"), encoding="utf-8"))
COMMENTS = []
BLOCKS = {}  # caller token -> blocked usernames
REPORTS = []
IDS = itertools.count(1)
LOCK = threading.Lock()


def km(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 2 * 6371.0 * math.asin(math.sqrt(min(1.0, a)))


def q(handler):
    return {k: v[0] for k, v in parse_qs(urlsplit(handler.path).query).items()}


def caller(handler):
    return handler.headers.get("Authorization", "")


def recommend(handler, m, body):
    a = q(handler)
    lat, lon = float(a["startLat"]), float(a["startLon"])
    reach = float(a.get("maxReachKm", 30))
    types = set(t for t in a.get("types", "").split(",") if t)
    end = (float(a["endLat"]), float(a["endLon"])) if "endLat" in a and "endLon" in a else None
    items = []
    for c in DATA["chargers"]:
        matched = [t for t in c["types"] if not types or t in types]
        d = km(lat, lon, c["lat"], c["lon"])
        if not matched or d > reach:
            continue
        detour = d + km(c["lat"], c["lon"], *end) - km(lat, lon, *end) if end else 0.0
        items.append(dict(c, matchedTypes=matched, distanceFromStartKm=round(d, 2), detourKm=round(max(detour, 0.0), 2),
                          naverPlaceUrl="", kakaoPlaceUrl=""))
    items.sort(key=lambda i: i["distanceFromStartKm"])
    return 200, {"items": items[: int(a.get("limit", 5))]}


def complex_status(handler, m, body):
    a = q(handler)
    lat, lon = float(a["lat"]), float(a["lon"])
    radius_km = float(a.get("radiusM", 300)) / 1000.0
    name = a.get("name", "")
    for cx in DATA["complexes"]:
        if km(lat, lon, cx["lat"], cx["lon"]) <= radius_km and (not name or name in cx["name"] or cx["name"] in name):
            st = cx["stations"]
            stations = [dict(s, distanceM=int(km(lat, lon, cx["lat"], cx["lon"]) * 1000)) for s in st]
            fast_a, fast_t = sum(s["fastAvailable"] for s in st), sum(s["fastTotal"] for s in st)
            slow_a, slow_t = sum(s["slowAvailable"] for s in st), sum(s["slowTotal"] for s in st)
            return 200, {"name": cx["name"], "zscode": cx["zscode"], "totalChargers": fast_t + slow_t,
                         "availableChargers": fast_a + slow_a, "chargingChargers": sum(s["chargingCount"] for s in st),
                         "fastAvailable": fast_a, "fastTotal": fast_t, "slowAvailable": slow_a, "slowTotal": slow_t,
                         "stations": stations}
    return 404, {"error": "no complex named %s near %s,%s" % (name, lat, lon)}


def rest_areas(handler, m, body):
    a = q(handler)
    s = (float(a["startLat"]), float(a["startLon"]))
    e = (float(a["endLat"]), float(a["endLon"]))
    direct = km(*s, *e)
    out = []
    for r in DATA["rest_areas"]:
        from_start = km(*s, r["lat"], r["lon"])
        detour = from_start + km(r["lat"], r["lon"], *e) - direct
        if detour <= float(a.get("maxDetourKm", 4)):
            out.append(dict(r, distanceFromStartKm=round(from_start, 1), detourKm=round(detour, 1)))
    out.sort(key=lambda r: r["distanceFromStartKm"])
    return 200, {"items": out[: int(a.get("limit", 8))]}


def comments_get(handler, m, body):
    sid = q(handler).get("stationId", "")
    with LOCK:
        hidden = BLOCKS.get(caller(handler), set())
        items = [c for c in COMMENTS if c["stationId"] == sid and c["username"] not in hidden]
    return 200, {"items": sorted(items, key=lambda c: c["createdAtMs"], reverse=True)}


def comments_post(handler, m, body):
    req = json.loads(body or b"{}")
    if not req.get("stationId") or not req.get("username") or not str(req.get("text", "")).strip():
        return 400, {"error": "stationId, username and text are required"}
    c = {"id": "c%d" % next(IDS), "stationId": req["stationId"], "username": req["username"],
         "displayName": req.get("displayName") or "익명 오너", "tag": req.get("tag") or "일반제보",
         "text": req["text"].strip(), "createdAtMs": int(time.time() * 1000)}
    with LOCK:
        COMMENTS.append(c)
    return 200, {"ok": True, "item": c}


def comments_delete(handler, m, body):
    user = q(handler).get("username", "")
    with LOCK:
        c = next((c for c in COMMENTS if c["id"] == m.group(1)), None)
        if c is None:
            return 404, {"error": "no such comment"}
        if c["username"] != user:
            return 403, {"error": "only the author may delete"}
        COMMENTS.remove(c)
    return 200, {"ok": True}


def comment_report(handler, m, body):
    with LOCK:
        if not any(c["id"] == m.group(1) for c in COMMENTS):
            return 404, {"error": "no such comment"}
        REPORTS.append({"commentId": m.group(1), "reason": json.loads(body or b"{}").get("reason", "")})
    return 200, {"ok": True}


def user_block(handler, m, body):
    target = json.loads(body or b"{}").get("targetUsername", "")
    if not target:
        return 400, {"error": "targetUsername is required"}
    with LOCK:
        BLOCKS.setdefault(caller(handler), set()).add(target)
    return 200, {"ok": True}


def user_report(handler, m, body):
    req = json.loads(body or b"{}")
    if not req.get("targetUsername"):
        return 400, {"error": "targetUsername is required"}
    with LOCK:
        REPORTS.append({"username": req["targetUsername"], "reason": req.get("reason", "")})
    return 200, {"ok": True}


ROUTES = [
    ("GET", r"/api/v1/ev-chargers/recommend", recommend),
    ("GET", r"/api/v1/ev-chargers/complex-status", complex_status),
    ("GET", r"/api/v1/ev-chargers/rest-areas-along-route", rest_areas),
    ("GET", r"/api/v1/ev-chargers/comments", comments_get),
    ("POST", r"/api/v1/ev-chargers/comments", comments_post),
    ("DELETE", r"/api/v1/ev-chargers/comments/([A-Za-z0-9]+)", comments_delete),
    ("POST", r"/api/v1/ev-chargers/comments/([A-Za-z0-9]+)/report", comment_report),
    ("POST", r"/api/v1/ev-chargers/users/block", user_block),
    ("POST", r"/api/v1/ev-chargers/users/report", user_report),
]
