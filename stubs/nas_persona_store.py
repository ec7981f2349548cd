"""Stand-in for the persona store part of the app's backend, served by stubs/nas_server.py.
Worked out from each request and stubs/nas_persona_store.json:
  GET  /api/v1/persona-store/catalog            the store's personas; free ones count as owned, paid ones
                                                are never owned (no purchase is made here: billing answers unpaid)
  GET  /api/v1/persona-store/preview/<id>.wav   a short preview clip for that persona (a tone whose pitch
                                                follows the id)
  GET  /api/v1/voicepacks/<id>/<clipKey>     one prebaked clip of a persona's voice pack (owned personas only;
                                                a tone whose pitch follows the id and the clip key; an empty
                                                key or "preview" gives the preview clip)
  GET  /api/v1/persona-store/requests           the persona requests made so far, with their progress
  POST /api/v1/persona-store/request[s]         a new request {desiredTitle, prompt}: a prompt under 4
                                                characters is refused; the others are kept as "pending"
"""
import io
import json
import math
import os
import struct
import threading
import time
import wave

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "nas_persona_store.json"), encoding="utf-8"))
REQUESTS = []
LOCK = threading.Lock()


def catalog(handler, m, body):
    items = []
    for it in DATA["items"]:
        items.append(dict(it, previewUrl="/api/v1/persona-store/preview/%s.wav" % it["id"], owned=it["priceKrw"] <= 0))
    return 200, {"items": items}


def preview(handler, m, body, clip=""):
    if not any(it["id"] == m.group(1) for it in DATA["items"]):
        return 404, {"error": "unknown persona"}
    rate, freq = 16000, 300 + sum(map(ord, m.group(1) + clip)) % 500
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * i / rate))) for i in range(rate // 2)))
    return 200, buf.getvalue()


def voicepack_clip(handler, m, body):
    if not any(it["id"] == m.group(1) and it["priceKrw"] <= 0 for it in DATA["items"]):
        return 404, {"error": "no voice pack for " + m.group(1)}
    return preview(handler, m, body, m.group(2) if m.group(2) != "preview" else "")


def requests_get(handler, m, body):
    with LOCK:
        return 200, {"items": list(reversed(REQUESTS))}


def request_post(handler, m, body):
    req = json.loads(body or b"{}")
    prompt = str(req.get("prompt", "")).strip()
    if len(prompt) < 4:
        return 400, {"success": False, "error": "설명을 4자 이상 적어 주세요."}
    with LOCK:
        item = {
            "id": "req_%d_%d" % (int(time.time()), len(REQUESTS) + 1),
            "desiredTitle": str(req.get("desiredTitle", "")).strip()[:30],
            "prompt": prompt[:300],
            "status": "pending",
            "progress": {"done": 0, "total": 51},
        }
        REQUESTS.append(item)
    return 200, {"success": True, "id": item["id"]}


ROUTES = [
    ("GET", r"/api/v1/persona-store/catalog", catalog),
    ("GET", r"/api/v1/persona-store/preview/([a-z0-9_]+)\.wav", preview),
    ("GET", r"/api/v1/voicepacks/([a-z0-9_]+)/?([a-z0-9_]*)", voicepack_clip),
    ("GET", r"/api/v1/persona-store/requests", requests_get),
    ("POST", r"/api/v1/persona-store/requests?", request_post),
]
