#!/usr/bin/env python3
"""Stand-in for the three sites the car book's web sync reads (the Hi-Pass toll history, the
Naver Pay payment history and the ev.or.kr charging card bills), on one loopback port. Each
source's history page answers with its rows from stubs/websync_data.json: as JSON for the direct
fetch (Accept: application/json), as an HTML table otherwise. Without a session cookie it
redirects to the login page; the login form sets the cookie. The keep-alive pages refresh it.

    python3 stubs/websync_server.py [--port 8767]   (prints "listening on PORT")

Point the app at it with DirectWebSyncClient.baseUrlOverride = "http://127.0.0.1:8767".
"""
import argparse
import html
import json
import os
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "websync_data.json"), encoding="utf-8"))
# history page path -> source key in the data file
HISTORY = {
    "/usepculr/InitUsePculrTabSearch.do": "HIPASS",
    "/pc/history": "NAVER_PAY",
    "/nportal/mngInqire/initBillSearchAction.do": "EV_OR_KR",
}
KEEPALIVE = {"/main.do"} | set(HISTORY)
LOGIN = {"/nidlogin.login", "/nportal/login.do", "/login"}
SESSIONS = set()


def session_of(headers):
    for part in headers.get("Cookie", "").split(";"):
        k, _, v = part.strip().partition("=")
        if k == "WEBSYNC_SESSION" and v in SESSIONS:
            return v
    return None


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype, extra=()):
        raw = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path in LOGIN:
            back = parse_qs(url.query).get("url", ["/"])[0]
            form = ('<form method="post" action="/login"><input name="id"><input name="pw" type="password">'
                    '<input type="hidden" name="url" value="%s"><button>로그인</button></form>' % html.escape(back))
            return self.send(200, "<html><body>%s</body></html>" % form, "text/html; charset=utf-8")
        sid = session_of(self.headers)
        if url.path in KEEPALIVE and sid is None:
            return self.send(302, "", "text/plain", [("Location", "/login?url=" + url.path)])
        if url.path in HISTORY:
            rows = DATA[HISTORY[url.path]]
            if "application/json" in self.headers.get("Accept", ""):
                return self.send(200, json.dumps(rows, ensure_ascii=False), "application/json; charset=utf-8",
                                 [("Set-Cookie", "WEBSYNC_SESSION=%s; Path=/" % sid)])
            cols = list(rows[0].keys()) if rows else []
            table = "<table><tr>%s</tr>%s</table>" % (
                "".join("<th>%s</th>" % c for c in cols),
                "".join("<tr>%s</tr>" % "".join("<td>%s</td>" % html.escape(str(r[c])) for c in cols) for r in rows))
            return self.send(200, "<html><body>%s</body></html>" % table, "text/html; charset=utf-8")
        if url.path in KEEPALIVE:
            return self.send(200, "<html><body>ok</body></html>", "text/html; charset=utf-8",
                             [("Set-Cookie", "WEBSYNC_SESSION=%s; Path=/" % sid)])
        self.send(404, "not found", "text/plain")

    def do_POST(self):
        url = urlsplit(self.path)
        if url.path != "/login":
            return self.send(404, "not found", "text/plain")
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8"))
        if form.get("id", [""])[0] != DATA["account"]["id"] or form.get("pw", [""])[0] != DATA["account"]["pw"]:
            return self.send(401, "<html><body>아이디 또는 비밀번호가 다릅니다.</body></html>", "text/html; charset=utf-8")
        sid = uuid.uuid4().hex
        SESSIONS.add(sid)
        self.send(302, "", "text/plain", [("Set-Cookie", "WEBSYNC_SESSION=%s; Path=/" % sid),
                                          ("Location", form.get("url", ["/"])[0])])

    def log_message(self, fmt, *args):
        sys.stderr.write("websync_server: " + (fmt % args) + "\n")


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8767)
    srv = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler)
    print("listening on %d" % srv.server_address[1], flush=True)
    srv.serve_forever()
