"""Stand-in for the backend's automation routes; nas_server.py serves them. Kept in memory per caller
(the bearer token's account, as nas_server.py names it, or "guest" without one), nothing preset:
  GET  /api/v1/automations                       the caller's saved places, rules and logs
  POST /api/v1/automations                       replaces the caller's places and rules
  POST /api/v1/automations/logs                  appends a run log (newest first, at most 50)
  POST /api/v1/automations/parse-natural         a Korean sentence -> one rule. Stands in for the LLM with
                                                  plain word rules: time (평일/주말, N시 M분), trip start
                                                  (출발), arrival at home/work (집/회사 도착), outside
                                                  temperature (영하, N도 이하/이상), battery (N% 이하),
                                                  and the actions (공조, 열선, 성에, 브리핑, 알려줘/알림)
  GET  /api/v1/automations/shared?sort=&filter=  the shared recipes (likes|latest|oldest; all|mine|liked)
  POST /api/v1/automations/shared                publishes a recipe {title, useCase, recipe} under the
                                                  caller's username and account name
  POST /api/v1/automations/shared/<id>/like      toggles the caller's like
  POST /api/v1/automations/shared/<id>/apply     counts an apply
  POST /api/v1/automations/shared/<id>/delete    deletes the caller's own recipe
  POST /api/v1/automations/shared/<id>/report    records a report
"""
import itertools
import json
import re
import threading
import time
from urllib.parse import parse_qs, urlsplit

STATES = {}
SHARED = []
REPORTS = []
IDS = itertools.count(1)
LOCK = threading.Lock()
ACCOUNT_OF = None  # set by nas_server.py: the bearer token's account, or None


def account(handler):
    return ACCOUNT_OF(handler) if ACCOUNT_OF else None


def caller(handler):
    a = account(handler)
    return a["username"] if a else "guest"


def state_get(handler, m, body):
    with LOCK:
        s = STATES.get(caller(handler), {"places": [], "rules": [], "logs": []})
    return 200, s


def state_post(handler, m, body):
    req = json.loads(body or b"{}")
    with LOCK:
        s = STATES.setdefault(caller(handler), {"places": [], "rules": [], "logs": []})
        s["places"], s["rules"] = req.get("places", []), req.get("rules", [])
    return 200, {"ok": True}


def log_post(handler, m, body):
    with LOCK:
        s = STATES.setdefault(caller(handler), {"places": [], "rules": [], "logs": []})
        s["logs"] = ([json.loads(body or b"{}")] + s["logs"])[:50]
    return 200, {"ok": True}


def parse_natural(handler, m, body):
    text = json.loads(body or b"{}").get("text", "").strip()
    trigger, conditions, actions, said = None, [], [], []
    t = re.search(r"(\d{1,2})\s*시(?:\s*(\d{1,2})\s*분)?", text)
    if t:
        days = [6, 7] if "주말" in text else [1, 2, 3, 4, 5, 6, 7] if "매일" in text else [1, 2, 3, 4, 5]
        hour = int(t.group(1)) + (12 if ("오후" in text or "저녁" in text) and int(t.group(1)) < 12 else 0)
        trigger = {"type": "TIME", "hourKst": hour, "minuteKst": int(t.group(2) or 0), "daysOfWeek": days}
        said.append("%02d:%02d" % (trigger["hourKst"], trigger["minuteKst"]))
    elif "도착" in text:
        place = "HOME" if "집" in text else "WORK" if "회사" in text else "ANY"
        trigger = {"type": "TRIP_END", "placeType": place}
        said.append("도착")
    elif "출발" in text:
        trigger = {"type": "TRIP_START"}
        said.append("출발")
    if "영하" in text:
        conditions.append({"type": "temp_below", "value": 0})
    c = re.search(r"(-?\d+)\s*도\s*(이하|이상)", text)
    if c:
        conditions.append({"type": "temp_below" if c.group(2) == "이하" else "temp_above", "value": int(c.group(1))})
    b = re.search(r"배터리\D*(\d{1,3})\s*%\s*(이하|이상)?", text)
    if b:
        conditions.append({"type": "battery_above" if b.group(2) == "이상" else "battery_below", "value": int(b.group(1))})
    if "공조" in text or "에어컨" in text or "히터" in text:
        actions.append({"type": "CLIMATE_ON"})
    if "열선" in text:
        actions.append({"type": "SEAT_HEATER_DRIVER", "level": 2})
    if "성에" in text:
        actions.append({"type": "DEFROST_ON"})
    if "브리핑" in text or ("날씨" in text and "알려" in text):
        actions.append({"type": "TTS_START_BRIEFING"})
    elif "알려" in text or "알림" in text:
        actions.append({"type": "LOCAL_NOTIFY", "title": text[:20]})
    if trigger is None or not actions:
        return 200, {"ok": False, "message": "언제, 무엇을 할지 알 수 없습니다. 예: 평일 7시 50분에 영하면 공조 켜줘"}
    rule = {"id": "rule_nl_%d" % next(IDS), "name": text[:30], "enabled": True, "trigger": trigger,
            "conditions": conditions, "actions": actions, "cooldownMin": 60}
    return 200, {"ok": True, "rule": rule, "engine": "stand_in_rules", "explanation": " · ".join(said)}


def shared_view(item, who):
    return dict(item, likeCount=len(item["likes"]), likedByMe=who in item["likes"], isMine=item["owner"] == who, likes=None, owner=None)


def shared_list(handler, m, body):
    q = {k: v[0] for k, v in parse_qs(urlsplit(handler.path).query).items()}
    who = caller(handler)
    with LOCK:
        items = list(SHARED)
    if q.get("filter") == "mine":
        items = [i for i in items if i["owner"] == who]
    elif q.get("filter") == "liked":
        items = [i for i in items if who in i["likes"]]
    if q.get("sort") == "latest":
        items.reverse()
    elif q.get("sort") != "oldest":
        items.sort(key=lambda i: len(i["likes"]), reverse=True)
    mine = [i for i in SHARED if i["owner"] == who]
    return 200, {"items": [shared_view(i, who) for i in items],
                 "myStats": {"sharedCount": len(mine), "totalLikesReceived": sum(len(i["likes"]) for i in mine),
                             "totalAppliesReceived": sum(i["applyCount"] for i in mine)}}


def shared_publish(handler, m, body):
    req = json.loads(body or b"{}")
    if len(req.get("title", "").strip()) < 2 or not isinstance(req.get("recipe"), dict):
        return 200, {"ok": False, "message": "제목과 레시피가 필요합니다."}
    who, a = caller(handler), account(handler)
    item = {"id": "s%d" % next(IDS), "owner": who, "authorUsername": who, "authorName": (a or {}).get("name") or who,
            "title": req["title"].strip(),
            "useCase": req.get("useCase", ""), "recipe": req["recipe"], "likes": set(), "applyCount": 0,
            "createdAt": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())}
    with LOCK:
        SHARED.append(item)
    return 200, {"ok": True, "item": shared_view(item, who)}


def find(sid):
    return next((i for i in SHARED if i["id"] == sid), None)


def shared_like(handler, m, body):
    who = caller(handler)
    with LOCK:
        item = find(m.group(1))
        if item is None:
            return 200, {"ok": False, "message": "없는 공유 자동화입니다."}
        liked = who not in item["likes"]
        (item["likes"].add if liked else item["likes"].discard)(who)
        return 200, {"ok": True, "liked": liked, "likeCount": len(item["likes"])}


def shared_apply(handler, m, body):
    with LOCK:
        item = find(m.group(1))
        if item is None:
            return 404, {"ok": False}
        item["applyCount"] += 1
        return 200, {"ok": True, "applyCount": item["applyCount"]}


def shared_delete(handler, m, body):
    with LOCK:
        item = find(m.group(1))
        if item is None or item["owner"] != caller(handler):
            return 200, {"ok": False, "message": "본인이 공유한 자동화만 삭제할 수 있습니다."}
        SHARED.remove(item)
    return 200, {"ok": True}


def shared_report(handler, m, body):
    with LOCK:
        REPORTS.append(m.group(1))
    return 200, {"ok": True}


ROUTES = [
    ("GET", r"/api/v1/automations", state_get),
    ("POST", r"/api/v1/automations", state_post),
    ("POST", r"/api/v1/automations/logs", log_post),
    ("POST", r"/api/v1/automations/parse-natural", parse_natural),
    ("GET", r"/api/v1/automations/shared", shared_list),
    ("POST", r"/api/v1/automations/shared", shared_publish),
    ("POST", r"/api/v1/automations/shared/([a-z0-9]+)/like", shared_like),
    ("POST", r"/api/v1/automations/shared/([a-z0-9]+)/apply", shared_apply),
    ("POST", r"/api/v1/automations/shared/([a-z0-9]+)/delete", shared_delete),
    ("POST", r"/api/v1/automations/shared/([a-z0-9]+)/report", shared_report),
]
