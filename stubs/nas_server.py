#!/usr/bin/env python3
"""Stand-in for the app's own backend ("NAS", reached through settings' activeBaseUrl).
Routes, each worked out from the request and stubs/nas_data.json:
  GET  /api/v1/tesla/charging-history   the linked Tesla account's Supercharger sessions
  GET  /api/v1/carbook/shared/<VIN>     the car book shared under that VIN (404 until one is stored)
  PUT  /api/v1/carbook/shared/<VIN>     stores the shared car book (kept in memory)
  GET  /api/esp32/firmware/version       the ESP32 display's latest firmware: version, size, SHA-256 of the image
  GET  /api/esp32/firmware/bin           that image (a placeholder ESP32 app image built from "esp32_firmware")
Start: python3 stubs/nas_server.py [--port 8780]   (prints "listening on PORT"; --port 0 = free port)
"""
import argparse
import hashlib
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "nas_data.json"), encoding="utf-8"))
SHARED_CARBOOKS = {}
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


def esp32_image():
    fw = DATA["esp32_firmware"]
    # ESP32 app images start with the magic byte 0xE9; the rest is a repeatable byte pattern.
    return bytes([0xE9]) + bytes((i * 31 + fw["versionCode"]) % 256 for i in range(1, fw["sizeBytes"]))


def esp32_firmware_version(handler, m, body):
    fw, image = DATA["esp32_firmware"], esp32_image()
    return 200, {"versionCode": fw["versionCode"], "versionName": fw["versionName"],
                 "releaseNotes": fw["releaseNotes"], "binUrl": "/api/esp32/firmware/bin",
                 "sha256": hashlib.sha256(image).hexdigest(), "sizeBytes": len(image)}


def esp32_firmware_bin(handler, m, body):
    return 200, esp32_image()


ROUTES = [
    ("GET", r"/api/v1/tesla/charging-history", charging_history),
    ("GET", r"/api/v1/carbook/shared/([A-Za-z0-9]+)", shared_carbook_get),
    ("PUT", r"/api/v1/carbook/shared/([A-Za-z0-9]+)", shared_carbook_put),
    ("GET", r"/api/esp32/firmware/version", esp32_firmware_version),
    ("GET", r"/api/esp32/firmware/bin", esp32_firmware_bin),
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
        binary = isinstance(out, bytes)
        raw = out if binary else json.dumps(out, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/octet-stream" if binary else "application/json; charset=utf-8")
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
