#!/usr/bin/env python3
"""Stand-in for the app's own backend ("NAS", reached through settings' activeBaseUrl).
Routes, each worked out from the request and stubs/nas_data.json:
  GET  /api/v1/tesla/charging-history   the linked Tesla account's Supercharger sessions
  GET  /api/v1/carbook/shared/<VIN>     the car book shared under that VIN (404 until one is stored)
  PUT  /api/v1/carbook/shared/<VIN>     stores the shared car book (kept in memory)
  GET  /api/v1/tesla/oauth/start        the Tesla login URL (GET /oauth/authorize on this server links the account)
  GET  /api/v1/tesla/status             account link, its vehicles and the commute schedules
  POST /api/v1/tesla/command            a remote command for a VIN (kept; the first one wakes the car)
  POST /api/v1/tesla/telemetry/enable   turns on streaming for a VIN
  GET|POST /api/v1/tesla/schedules      the commute schedules (kept in memory)
Start: python3 stubs/nas_server.py [--port 8780]   (prints "listening on PORT"; --port 0 = free port)
"""
import argparse
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "nas_data.json"), encoding="utf-8"))
SHARED_CARBOOKS = {}
TESLA = {"linked": False, "commands": [], "schedules": [], "streaming": []}
LOCK = threading.Lock()


def charging_history(handler, m, body):
    items = sorted(DATA["tesla_charging_history"], key=lambda i: i["endedAtMs"], reverse=True)
    return 200, {"items": items, "count": len(items)}


def shared_carbook_get(handler, m, body):
    with LOCK:
        book = SHARED_CARBOOKS.get(m.group(1).upper())
    return (200, book) if book is not None else (404, {"error": "no shared car book"})


def shared_carbook_put(handler, m, body):
    book = json.loads(body or b"{}")
    if not isinstance(book, dict):
        return 400, {"error": "car book must be an object"}
    with LOCK:
        SHARED_CARBOOKS[m.group(1).upper()] = book
    return 200, {"ok": True, "chargingRecords": len(book.get("chargingRecords", []))}


def tesla_oauth_start(handler, m, body):
    return 200, {"authorizeUrl": "http://%s/oauth/authorize" % handler.headers.get("Host", "127.0.0.1")}


def tesla_oauth_authorize(handler, m, body):
    TESLA["linked"] = True
    return 200, {"linked": True, "message": "Tesla 계정이 연결되었습니다. 앱으로 돌아가세요."}


def tesla_status(handler, m, body):
    vehicles = DATA["tesla_account"]["vehicles"] if TESLA["linked"] else []
    return 200, {"connected": TESLA["linked"], "vehicles": vehicles, "schedules": TESLA["schedules"]}


def tesla_command(handler, m, body):
    req = json.loads(body or b"{}")
    if len(req.get("vin", "")) != 17 or not req.get("command"):
        return 400, {"message": "vin/command 누락"}
    with LOCK:
        TESLA["commands"].append(req)
        woke = len(TESLA["commands"]) == 1
    return 200, {"ok": True, "wokeUp": woke, "message": "%s 전송 완료 (…%s)" % (req["command"], req["vin"][-4:])}


def tesla_telemetry_enable(handler, m, body):
    vin = json.loads(body or b"{}").get("vin", "")
    if len(vin) != 17:
        return 400, {"message": "VIN 이 올바르지 않습니다."}
    TESLA["streaming"].append(vin)
    return 200, {"message": "…%s 실시간 스트리밍 활성화 완료!" % vin[-4:]}


def tesla_schedules_get(handler, m, body):
    return 200, {"schedules": TESLA["schedules"]}


def tesla_schedules_post(handler, m, body):
    TESLA["schedules"] = json.loads(body or b"{}").get("schedules", [])
    return 200, {"ok": True, "count": len(TESLA["schedules"])}


ROUTES = [
    ("GET", r"/api/v1/tesla/oauth/start", tesla_oauth_start),
    ("GET", r"/oauth/authorize", tesla_oauth_authorize),
    ("GET", r"/api/v1/tesla/status", tesla_status),
    ("POST", r"/api/v1/tesla/command", tesla_command),
    ("POST", r"/api/v1/tesla/telemetry/enable", tesla_telemetry_enable),
    ("GET", r"/api/v1/tesla/schedules", tesla_schedules_get),
    ("POST", r"/api/v1/tesla/schedules", tesla_schedules_post),
    ("GET", r"/api/v1/tesla/charging-history", charging_history),
    ("GET", r"/api/v1/carbook/shared/([A-Za-z0-9]+)", shared_carbook_get),
    ("PUT", r"/api/v1/carbook/shared/([A-Za-z0-9]+)", shared_carbook_put),
]


class Handler(BaseHTTPRequestHandler):
    def route(self, method):
        path = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        for meth, pattern, fn in ROUTES:
            m = re.fullmatch(pattern, path)
            if m and meth == method:
                code, out = fn(self, m, body)
                break
        else:
            code, out = 404, {"error": "no route " + method + " " + path}
        raw = json.dumps(out, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        self.route("GET")

    def do_PUT(self):
        self.route("PUT")

    def do_POST(self):
        self.route("POST")

    def log_message(self, fmt, *args):
        sys.stderr.write("nas_server: " + (fmt % args) + "\n")


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8780)
    srv = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler)
    print("listening on %d" % srv.server_address[1], flush=True)
    srv.serve_forever()
