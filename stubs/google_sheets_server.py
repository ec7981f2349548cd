#!/usr/bin/env python3
"""Stand-in for the Google Drive v3 and Sheets v4 REST calls that the car book backup makes
(carbook.GoogleDriveSheetsSync): find a spreadsheet by id or name, create one with tabs, add
missing tabs, write/clear value ranges and read a range back. Spreadsheets live in memory and,
with --data FILE, are kept in that JSON file. Any non-blank Bearer token is accepted.

    python3 stubs/google_sheets_server.py [--port 8766] [--data sheets.json]

Point the app at it with GoogleDriveSheetsSync.apiBaseUrlOverride = "http://127.0.0.1:8766".
Prints "listening on PORT" once ready (--port 0 picks a free port).
"""
import argparse
import json
import re
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

LOCK = threading.Lock()
STORE = {}  # id -> {"title": str, "trashed": bool, "tabs": {title: {"hidden": bool, "rows": {row: [cells]}}}}
DATA_FILE = None


def save():
    if DATA_FILE:
        with open(DATA_FILE, "w", encoding="utf-8") as f:
            json.dump(STORE, f, ensure_ascii=False)


def col_index(letters):
    n = 0
    for ch in letters.upper():
        n = n * 26 + (ord(ch) - 64)
    return n - 1


def parse_range(rng):
    """'tab'!A2:A100 -> (tab, row0, col0, row1, col1); the end is open when absent."""
    m = re.fullmatch(r"(?:'((?:[^']|'')*)'|([^!]+))!([A-Z]+)(\d+)(?::([A-Z]+)(\d+))?", rng)
    if not m:
        raise ValueError("bad range " + rng)
    tab = (m.group(1) or m.group(2)).replace("''", "'")
    r0, c0 = int(m.group(4)) - 1, col_index(m.group(3))
    r1 = int(m.group(6)) - 1 if m.group(6) else None
    c1 = col_index(m.group(5)) if m.group(5) else None
    return tab, r0, c0, r1, c1


def cell_text(v):
    if isinstance(v, bool):
        return "TRUE" if v else "FALSE"
    if isinstance(v, float) and v.is_integer():
        return str(int(v))
    return "" if v is None else str(v)


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def authorized(self):
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer ") or not auth[7:].strip():
            self.reply(401, {"error": {"code": 401, "message": "Request had invalid authentication credentials."}})
            return False
        return True

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(n) or b"{}")

    def do_GET(self):
        if not self.authorized():
            return
        url = urlsplit(self.path)
        path, query = unquote(url.path), parse_qs(url.query)
        with LOCK:
            m = re.fullmatch(r"/drive/v3/files/([^/]+)", path)
            if m:
                s = STORE.get(m.group(1))
                return self.reply(200, {"id": m.group(1), "trashed": s["trashed"]}) if s else self.reply(404, {"error": {"code": 404}})
            if path == "/drive/v3/files":
                q = query.get("q", [""])[0]
                name = re.search(r"name='((?:[^'\\]|\\.)*)'", q)
                files = [{"id": i, "name": s["title"]} for i, s in STORE.items()
                         if (not name or s["title"] == name.group(1)) and not ("trashed=false" in q and s["trashed"])]
                return self.reply(200, {"files": files[: int(query.get("pageSize", ["100"])[0])]})
            m = re.fullmatch(r"/v4/spreadsheets/([^/]+)/values/(.+)", path)
            if m:
                s = STORE.get(m.group(1))
                if not s:
                    return self.reply(404, {"error": {"code": 404}})
                tab, r0, c0, r1, c1 = parse_range(m.group(2))
                rows = s["tabs"].get(tab, {}).get("rows", {})
                last = max([int(r) for r in rows] + [-1]) if r1 is None else min(r1, max([int(r) for r in rows] + [-1]))
                out = []
                for r in range(r0, last + 1):
                    cells = rows.get(str(r), [])
                    cells = cells[c0:(c1 + 1 if c1 is not None else None)]
                    while cells and cells[-1] in ("", None):
                        cells = cells[:-1]
                    out.append([cell_text(c) for c in cells])
                while out and not out[-1]:
                    out.pop()
                res = {"range": m.group(2), "majorDimension": "ROWS"}
                if out:
                    res["values"] = out
                return self.reply(200, res)
            m = re.fullmatch(r"/v4/spreadsheets/([^/:]+)", path)
            if m:
                s = STORE.get(m.group(1))
                if not s:
                    return self.reply(404, {"error": {"code": 404}})
                return self.reply(200, {"spreadsheetId": m.group(1), "sheets": [
                    {"properties": {"title": t, "hidden": v["hidden"]}} for t, v in s["tabs"].items()]})
        self.reply(404, {"error": {"code": 404, "message": "no route " + path}})

    def do_POST(self):
        if not self.authorized():
            return
        path = unquote(urlsplit(self.path).path)
        req = self.body()
        with LOCK:
            if path == "/v4/spreadsheets":
                sid = uuid.uuid4().hex
                tabs = {}
                for sh in req.get("sheets", []) or [{"properties": {"title": "Sheet1"}}]:
                    p = sh.get("properties", {})
                    tabs[p.get("title", "Sheet%d" % (len(tabs) + 1))] = {"hidden": bool(p.get("hidden")), "rows": {}}
                STORE[sid] = {"title": req.get("properties", {}).get("title", "Untitled"), "trashed": False, "tabs": tabs}
                save()
                return self.reply(200, {"spreadsheetId": sid, "spreadsheetUrl": "https://docs.google.com/spreadsheets/d/%s/edit" % sid})
            m = re.fullmatch(r"/v4/spreadsheets/([^/:]+)(?:/values)?:(batchUpdate|batchClear)", path)
            s = STORE.get(m.group(1)) if m else None
            if not s:
                return self.reply(404, {"error": {"code": 404, "message": "no route " + path}})
            if path.endswith("/values:batchUpdate"):
                for d in req.get("data", []):
                    tab, r0, c0, _, _ = parse_range(d["range"])
                    if tab not in s["tabs"]:
                        return self.reply(400, {"error": {"code": 400, "message": "Unable to parse range: " + d["range"]}})
                    rows = s["tabs"][tab]["rows"]
                    for i, vals in enumerate(d.get("values", [])):
                        cells = rows.setdefault(str(r0 + i), [])
                        cells.extend([""] * (c0 + len(vals) - len(cells)))
                        cells[c0:c0 + len(vals)] = vals
                save()
                return self.reply(200, {"spreadsheetId": m.group(1), "totalUpdatedRows": sum(len(d.get("values", [])) for d in req.get("data", []))})
            if path.endswith("/values:batchClear"):
                for rng in req.get("ranges", []):
                    tab, r0, c0, r1, c1 = parse_range(rng)
                    rows = s["tabs"].get(tab, {}).get("rows", {})
                    for r in list(rows):
                        if int(r) >= r0 and (r1 is None or int(r) <= r1):
                            cells = rows[r]
                            for c in range(c0, min(len(cells), (c1 + 1) if c1 is not None else len(cells))):
                                cells[c] = ""
                save()
                return self.reply(200, {"spreadsheetId": m.group(1), "clearedRanges": req.get("ranges", [])})
            for r in req.get("requests", []):
                p = r.get("addSheet", {}).get("properties")
                if p:
                    s["tabs"].setdefault(p["title"], {"hidden": bool(p.get("hidden")), "rows": {}})
            save()
            return self.reply(200, {"spreadsheetId": m.group(1), "replies": [{} for _ in req.get("requests", [])]})

    def log_message(self, fmt, *args):
        sys.stderr.write("google_sheets_server: " + (fmt % args) + "\n")


def main():
    global DATA_FILE
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8766)
    ap.add_argument("--data", default=None)
    a = ap.parse_args()
    DATA_FILE = a.data
    if DATA_FILE:
        try:
            with open(DATA_FILE, encoding="utf-8") as f:
                STORE.update(json.load(f))
        except FileNotFoundError:
            pass
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("listening on %d" % srv.server_address[1], flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
