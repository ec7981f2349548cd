"""Stand-in for the backend's notice and feedback routes; nas_server.py serves them.
Notices come from stubs/nas_ops.json; feedback and crash reports are kept in memory per caller:
  GET  /api/v1/app/notices          the notices, newest first
  POST /api/v1/app/feedback         files a feedback item (category, title, content) for the caller
  GET  /api/v1/app/feedback/mine    the caller's feedback items, newest first
  POST /api/v1/app/crash-reports    keeps a crash report
  POST /api/v1/telemetry/usage      adds a batch of feature-tap counts to the sending install's totals
  GET  /api/v1/telemetry/usage      every install's totals, with the role and version it last sent
The caller is the bearer token's account, or "guest" without one; usage is kept per install ("anonId").
"""
import itertools
import json
import os
import threading
import time

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "nas_ops.json"), encoding="utf-8"))
FEEDBACK = []
CRASHES = []
USAGE = {}
IDS = itertools.count(1)
LOCK = threading.Lock()


def caller(handler):
    return handler.headers.get("Authorization", "").replace("Bearer ", "") or "guest"


def notices(handler, m, body):
    return 200, {"notices": sorted(DATA["notices"], key=lambda n: n["createdAt"], reverse=True)}


def feedback_post(handler, m, body):
    req = json.loads(body or b"{}")
    if not str(req.get("title", "")).strip() or not str(req.get("content", "")).strip():
        return 400, {"error": "title and content are required"}
    item = {"id": "f%d" % next(IDS), "owner": caller(handler), "category": req.get("category", "FEATURE"),
            "title": req["title"].strip(), "content": req["content"].strip(), "status": "RECEIVED", "adminReply": "",
            "createdAt": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())}
    with LOCK:
        FEEDBACK.append(item)
    return 200, {"ok": True, "id": item["id"], "message": "접수되었습니다."}


def feedback_mine(handler, m, body):
    with LOCK:
        mine = [f for f in FEEDBACK if f["owner"] == caller(handler)]
    return 200, {"feedbacks": list(reversed(mine))}


def crash_report(handler, m, body):
    with LOCK:
        CRASHES.append(json.loads(body or b"{}"))
    return 200, {"ok": True}


def usage_post(handler, m, body):
    req = json.loads(body or b"{}")
    events = req.get("events")
    if not str(req.get("anonId", "")).strip() or not isinstance(events, dict) or \
            not all(isinstance(v, int) and v > 0 for v in events.values()):
        return 400, {"error": "anonId and positive event counts are required"}
    with LOCK:
        u = USAGE.setdefault(req["anonId"], {"events": {}})
        u["phoneRole"], u["appVersion"] = req.get("phoneRole", ""), req.get("appVersion", "")
        u["versionCode"] = int(handler.headers.get("X-App-Version-Code") or 0)
        for k, v in events.items():
            u["events"][k] = u["events"].get(k, 0) + v
    return 200, {"ok": True, "counted": sum(events.values())}


def usage_get(handler, m, body):
    with LOCK:
        return 200, {"installs": json.loads(json.dumps(USAGE))}


ROUTES = [
    ("GET", r"/api/v1/app/notices", notices),
    ("POST", r"/api/v1/app/feedback", feedback_post),
    ("GET", r"/api/v1/app/feedback/mine", feedback_mine),
    ("POST", r"/api/v1/app/crash-reports", crash_report),
    ("POST", r"/api/v1/telemetry/usage", usage_post),
    ("GET", r"/api/v1/telemetry/usage", usage_get),
]
