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
  GET  /api/v1/tesla/telemetry?vin=     the car's cloud telemetry ("tesla_telemetry"; 404 for an unknown VIN)
  GET  /api/esp32/firmware/version       the ESP32 display's latest firmware: version, size, SHA-256 of the image
  GET  /api/esp32/firmware/bin           that image (a placeholder ESP32 app image built from "esp32_firmware")
  GET  /api/app/version                  the app's latest build ("app_release"): version, notes, size, SHA-256 of the APK
  GET  /api/app/apk                      that APK (a placeholder archive built from "app_release"); any other call from a
                                        build below the minimum version code (X-App-Version-Code) gets HTTP 426
  POST /api/v1/auth/login|google|session|logout|consent|marketing|profile|withdraw
                                        accounts from nas_data.json "accounts": password check, status,
                                        expiry and app checks, one active device per account, bearer
                                        tokens, consent version "consent_version" (kept in memory)
  GET  /api/v1/admin/remote-test         the admin's remote test state (admin session only; "enabled" false until set)
  POST /api/v1/admin/remote-test         sets it, as the admin console does (merged into the state, "updatedAt" stamped)
  POST /api/v1/admin/remote-test/reset   ends the remote test
  + nas_nav_poi.py (stubs/nas_nav_poi.json): points of interest, weather, health, nav geocode and routes
  + nas_maps.py: offline base maps, GET /api/v1/maps/<region>_v1 (a PMTiles archive built for the region)
  + nas_persona_store.py (stubs/nas_persona_store.json): the persona store's catalog, previews and requests
  + nas_chargers.py (stubs/nas_chargers.json): charger recommendations, apartment complex status, rest areas, comments
  + nas_ops.py (stubs/nas_ops.json): notices, feedback, crash reports, usage counts
  + nas_automations.py: automation rules, run logs, sentence parsing, shared recipes
Start: python3 stubs/nas_server.py [--port 8780] [--min-version-code N]   (prints "listening on PORT"; --port 0 = free port)
"""
import argparse
import hashlib
import io
import json
import os
import re
import secrets
import sys
import threading
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

import nas_automations
import nas_chargers
import nas_maps
import nas_nav_poi
import nas_persona_store
import nas_ops

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "nas_data.json"), encoding="utf-8"))
SHARED_CARBOOKS = {}
TESLA = {"linked": False, "commands": [], "schedules": [], "streaming": []}
ACCOUNTS = {a["username"]: a for a in DATA["accounts"]}
ACTIVE_DEVICE = {}  # username -> the one device whose session is current
TOKENS = {}  # bearer token -> username
LOCK = threading.Lock()
APP_ID = "kr.velvabex.cluster"
MIN_VERSION_CODE = DATA["app_release"]["minVersionCode"]  # --min-version-code overrides it
REMOTE_TEST = {"enabled": False}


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


def tesla_telemetry(handler, m, body):
    vin = (parse_qs(urlsplit(handler.path).query).get("vin") or [""])[0].upper()
    cars = DATA["tesla_telemetry"]
    data = cars.get(vin) if vin else next(iter(cars.values()))
    if data is None:
        return 404, {"error": "unknown vin"}
    return 200, dict(data, updatedAtMs=int(time.time() * 1000))


def tesla_schedules_get(handler, m, body):
    return 200, {"schedules": TESLA["schedules"]}


def tesla_schedules_post(handler, m, body):
    TESLA["schedules"] = json.loads(body or b"{}").get("schedules", [])
    return 200, {"ok": True, "count": len(TESLA["schedules"])}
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


def app_apk():
    rel = DATA["app_release"]
    # A placeholder APK: a zip archive whose one entry names the build; the same bytes every time.
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr(zipfile.ZipInfo("META-INF/release.txt", (2026, 1, 1, 0, 0, 0)),
                   "%s %d %s\n" % (APP_ID, rel["versionCode"], rel["versionName"]))
    return buf.getvalue()


def app_version(handler, m, body):
    rel, apk = DATA["app_release"], app_apk()
    return 200, dict(rel, minVersionCode=MIN_VERSION_CODE, apkUrl="/api/app/apk", apkFileName="velvabex-latest.apk",
                     sizeBytes=len(apk), sha256=hashlib.sha256(apk).hexdigest())


def app_apk_get(handler, m, body):
    return 200, app_apk()


def public_user(a):
    return {k: v for k, v in a.items() if k != "password"}


def account_problem(a, app_id):
    if a["status"] != "active":
        return "ACCOUNT_DISABLED"
    if a.get("expiresAt") and a["expiresAt"] < time.strftime("%Y-%m-%d"):
        return "ACCOUNT_EXPIRED"
    if a.get("apps") and app_id not in a["apps"]:
        return "APP_NOT_ALLOWED"
    return None


def start_session(a, req, is_new=False):
    token = secrets.token_hex(16)
    TOKENS[token] = a["username"]
    ACTIVE_DEVICE[a["username"]] = req.get("deviceId")
    return 200, {"success": True, "user": public_user(a), "token": token, "isNewUser": is_new,
                 "requiredConsentVersion": DATA["consent_version"]}


def auth_login(handler, m, body):
    req = json.loads(body or b"{}")
    with LOCK:
        a = ACCOUNTS.get(req.get("username", ""))
        if a is None or a.get("password") != req.get("password"):
            return 200, {"success": False, "code": "INVALID_CREDENTIALS"}
        problem = account_problem(a, req.get("appId"))
        if problem:
            return 200, {"success": False, "code": problem}
        return start_session(a, req)


def auth_google(handler, m, body):
    # The ID token of the Google sign-in stand-in is the account's e-mail address.
    req = json.loads(body or b"{}")
    email = req.get("idToken", "")
    if "@" not in email:
        return 200, {"success": False, "code": "INVALID_CREDENTIALS"}
    with LOCK:
        is_new = email not in ACCOUNTS
        if is_new:
            ACCOUNTS[email] = {"username": email, "name": email.split("@")[0], "role": "user",
                               "status": "active", "authProvider": "google"}
        a = ACCOUNTS[email]
        problem = account_problem(a, req.get("appId"))
        if problem:
            return 200, {"success": False, "code": problem}
        return start_session(a, req, is_new)


def auth_session(handler, m, body):
    req = json.loads(body or b"{}")
    with LOCK:
        a = ACCOUNTS.get(req.get("username", ""))
        if a is None:
            return 200, {"valid": False, "code": "ACCOUNT_DISABLED"}
        problem = account_problem(a, req.get("appId"))
        if problem:
            return 200, {"valid": False, "code": problem}
        active = ACTIVE_DEVICE.get(a["username"])
        if not a.get("allowMultiDevice") and active != req.get("deviceId"):
            return 200, {"valid": False, "code": "DUPLICATE_LOGIN", "activeDeviceId": active}
        return 200, {"valid": True, "user": public_user(a), "requiredConsentVersion": DATA["consent_version"]}


def token_account(handler):
    token = (handler.headers.get("Authorization") or "").removeprefix("Bearer ")
    return ACCOUNTS.get(TOKENS.get(token, ""))


nas_automations.ACCOUNT_OF = token_account


def auth_logout(handler, m, body):
    req = json.loads(body or b"{}")
    with LOCK:
        if ACTIVE_DEVICE.get(req.get("username")) == req.get("deviceId"):
            ACTIVE_DEVICE.pop(req.get("username"))
    return 200, {"ok": True}


def auth_consent(handler, m, body):
    req = json.loads(body or b"{}")
    with LOCK:
        a = token_account(handler)
        if a is None:
            return 401, {"error": "no session"}
        a["consentVersion"] = req.get("version", "")
        a["marketingAgreed"] = bool(req.get("items", {}).get("marketing"))
        a["marketingUpdatedAt"] = time.strftime("%Y-%m-%dT%H:%M:%S")
        return 200, {"ok": True, "consentVersion": a["consentVersion"],
                     "marketingAgreed": a["marketingAgreed"], "marketingUpdatedAt": a["marketingUpdatedAt"]}


def auth_marketing(handler, m, body):
    req = json.loads(body or b"{}")
    with LOCK:
        a = token_account(handler)
        if a is None:
            return 401, {"error": "no session"}
        a["marketingAgreed"] = bool(req.get("agreed"))
        a["marketingUpdatedAt"] = time.strftime("%Y-%m-%dT%H:%M:%S")
        return 200, {"ok": True, "marketingAgreed": a["marketingAgreed"], "marketingUpdatedAt": a["marketingUpdatedAt"]}


def auth_profile(handler, m, body):
    req = json.loads(body or b"{}")
    with LOCK:
        a = ACCOUNTS.get(req.get("username", ""))
        if a is None or ACTIVE_DEVICE.get(a["username"]) != req.get("deviceId"):
            return 200, {"ok": False, "message": "세션이 없습니다."}
        a["name"] = req.get("displayName", a.get("name", ""))
        return 200, {"ok": True, "user": public_user(a)}


def auth_withdraw(handler, m, body):
    req = json.loads(body or b"{}")
    with LOCK:
        a = ACCOUNTS.get(req.get("username", ""))
        if a is None or ACTIVE_DEVICE.get(a["username"]) != req.get("deviceId"):
            return 200, {"ok": False, "message": "세션이 없습니다."}
        del ACCOUNTS[a["username"]]
        ACTIVE_DEVICE.pop(a["username"], None)
        return 200, {"ok": True, "message": "회원탈퇴가 완료되었습니다."}


def admin_account(handler):
    a = token_account(handler)
    return a if a is not None and a.get("role") == "admin" else None


def remote_test_get(handler, m, body):
    if admin_account(handler) is None:
        return 401, {"error": "admin only"}
    with LOCK:
        return 200, dict(REMOTE_TEST)


def remote_test_set(handler, m, body):
    if admin_account(handler) is None:
        return 401, {"error": "admin only"}
    with LOCK:
        REMOTE_TEST.update(json.loads(body or b"{}"))
        REMOTE_TEST["updatedAt"] = int(time.time() * 1000)
        return 200, dict(REMOTE_TEST)


def remote_test_reset(handler, m, body):
    if admin_account(handler) is None:
        return 401, {"error": "admin only"}
    with LOCK:
        REMOTE_TEST.clear()
        REMOTE_TEST.update({"enabled": False, "updatedAt": int(time.time() * 1000)})
        return 200, dict(REMOTE_TEST)


ROUTES = [
    ("GET", r"/api/v1/tesla/oauth/start", tesla_oauth_start),
    ("GET", r"/oauth/authorize", tesla_oauth_authorize),
    ("GET", r"/api/v1/tesla/status", tesla_status),
    ("POST", r"/api/v1/tesla/command", tesla_command),
    ("POST", r"/api/v1/tesla/telemetry/enable", tesla_telemetry_enable),
    ("GET", r"/api/v1/tesla/telemetry", tesla_telemetry),
    ("GET", r"/api/v1/tesla/schedules", tesla_schedules_get),
    ("POST", r"/api/v1/tesla/schedules", tesla_schedules_post),
    ("GET", r"/api/v1/tesla/charging-history", charging_history),
    ("GET", r"/api/v1/carbook/shared/([A-Za-z0-9]+)", shared_carbook_get),
    ("PUT", r"/api/v1/carbook/shared/([A-Za-z0-9]+)", shared_carbook_put),
    ("GET", r"/api/esp32/firmware/version", esp32_firmware_version),
    ("GET", r"/api/esp32/firmware/bin", esp32_firmware_bin),
    ("GET", r"/api/app/version", app_version),
    ("GET", r"/api/app/apk", app_apk_get),
    ("POST", r"/api/v1/auth/login", auth_login),
    ("POST", r"/api/v1/auth/google", auth_google),
    ("POST", r"/api/v1/auth/session", auth_session),
    ("POST", r"/api/v1/auth/logout", auth_logout),
    ("POST", r"/api/v1/auth/consent", auth_consent),
    ("POST", r"/api/v1/auth/marketing", auth_marketing),
    ("POST", r"/api/v1/auth/profile", auth_profile),
    ("POST", r"/api/v1/auth/withdraw", auth_withdraw),
    ("GET", r"/api/v1/admin/remote-test", remote_test_get),
    ("POST", r"/api/v1/admin/remote-test", remote_test_set),
    ("POST", r"/api/v1/admin/remote-test/reset", remote_test_reset),
] + nas_nav_poi.ROUTES + nas_chargers.ROUTES + nas_ops.ROUTES + nas_automations.ROUTES + nas_persona_store.ROUTES + nas_maps.ROUTES


class Handler(BaseHTTPRequestHandler):
    def route(self, method):
        path = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        build = self.headers.get("X-App-Version-Code")
        if build and int(build) < MIN_VERSION_CODE and not path.startswith("/api/app/"):
            return self.reply(426, {"error": "upgrade required", "minVersionCode": MIN_VERSION_CODE})
        for meth, pattern, fn in ROUTES:
            m = re.fullmatch(pattern, path)
            if m and meth == method:
                code, out = fn(self, m, body)
                break
        else:
            code, out = 404, {"error": "no route " + method + " " + path}
        self.reply(code, out)

    def reply(self, code, out):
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

    def do_DELETE(self):
        self.route("DELETE")

    def log_message(self, fmt, *args):
        sys.stderr.write("nas_server: " + (fmt % args) + "\n")


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8780)
    ap.add_argument("--min-version-code", type=int, default=MIN_VERSION_CODE)
    args = ap.parse_args()
    MIN_VERSION_CODE = args.min_version_code
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on %d" % srv.server_address[1], flush=True)
    srv.serve_forever()
