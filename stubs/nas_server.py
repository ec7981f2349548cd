#!/usr/bin/env python3
"""Stand-in for the app's own backend ("NAS", reached through settings' activeBaseUrl).
Routes, each worked out from the request and a data file next to it:
  nas_nav_poi.py (nas_nav_poi.json)     points of interest, weather, health, geocode and routes
Start: python3 stubs/nas_server.py [--port 8780]   (prints "listening on PORT"; --port 0 = free port)
"""
import argparse
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

import nas_nav_poi

ROUTES = []
ROUTES += nas_nav_poi.ROUTES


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
