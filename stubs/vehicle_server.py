#!/usr/bin/env python3
"""Stand-in for the outside vehicle servers the app talks to, on one loopback port:
Tessie's cloud API (GET /vehicles, POST /<vin>/command/share: a destination shared to the car), a TeslaMate API server (GET /api/v1/cars/...) and the VIN
decoding service (GET /api/vehicles/DecodeVinValues/<vin>). Answers are worked out from the request
and stubs/vehicle_data.json.
Start: python3 stubs/vehicle_server.py [--port 8790]   (prints "listening on PORT"; --port 0 = free port)"""
import argparse
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "vehicle_data.json"), encoding="utf-8"))
SHARED = {}  # vin -> destinations shared to the car


def tessie_vehicles(key):
    vins = DATA["tessie"]["keys"].get(key)
    if vins is None:
        return 401, {"error": "invalid api key"}
    results = []
    for vin in vins:
        v = DATA["tessie"]["vehicles"][vin]
        results.append({"vin": vin, "last_state": {"display_name": v["display_name"], "charge_state": {
            "battery_level": v["battery_level"], "battery_range": v["battery_range"]}}})
    return 200, {"results": results}


def tessie_share(key, vin, value):
    if vin not in DATA["tessie"]["keys"].get(key, []):
        return 401, {"error": "invalid api key for " + vin}
    if not value:
        return 400, {"error": "nothing to share"}
    SHARED.setdefault(vin, []).append(value)
    return 200, {"result": True}


def decode_vin(vin):
    vin = vin.strip().upper()
    ok = len(vin) == 17
    make = DATA["vin_wmi"].get(vin[:3], "") if ok else ""
    model = DATA["vin_model"].get(vin[3], "") if ok and make == "TESLA" else ""
    year = DATA["vin_year"].get(vin[9], "") if ok else ""
    return 200, {"Count": 1, "Results": [{"VIN": vin, "Make": make, "Model": model, "ModelYear": str(year),
                                          "ErrorCode": "0" if make else "1"}]}


def teslamate(path, query, auth):
    tm = DATA["teslamate"]
    if tm["token"] and auth != "Bearer " + tm["token"]:
        return 401, {"error": "unauthorized"}
    parts = path.strip("/").split("/")  # api v1 cars [id] [what]
    if len(parts) == 3:
        return 200, {"data": {"cars": [{"car_id": c["car_id"], "name": c["name"],
                                         "car_details": {"vin": c["vin"], "model": c["model"]},
                                         "car_exterior": {"exterior_color": c["exterior_color"]}} for c in tm["cars"]]}}
    car = next((c for c in tm["cars"] if str(c["car_id"]) == parts[3]), None)
    if car is None:
        return 404, {"error": "car not found"}
    what = parts[4] if len(parts) > 4 else ""
    if what == "status":
        return 200, {"data": {"car": {"car_name": car["name"]}, "status": {
            "display_name": car["name"], "state": car["state"], "odometer": car["odometer"],
            "car_details": {"model": car["model"], "trim_badging": car["trim_badging"]},
            "car_exterior": {"exterior_color": car["exterior_color"], "wheel_type": car["wheel_type"]},
            "car_status": {"locked": car["locked"], "is_user_present": car["is_user_present"]},
            "car_geodata": {"latitude": car["latitude"], "longitude": car["longitude"]},
            "car_versions": {"version": car["firmware"]},
            "driving_details": {"shift_state": car["shift_state"], "speed": car["speed"], "power": car["power"]},
            "climate_details": {"inside_temp": car["inside_temp"], "outside_temp": car["outside_temp"]},
            "battery_details": {"battery_level": car["battery_level"], "usable_battery_level": car["usable_battery_level"],
                                "rated_battery_range": car["rated_battery_range_km"]},
            "charging_details": {"charging_state": car["charging_state"]}}}}
    if what == "battery-health":
        return 200, {"data": {"battery_health": {"battery_health_percentage": car["battery_health"]}}}
    if what == "drives":
        show = int(query.get("show", ["1"])[0])
        return 200, {"data": {"drives": [{"duration_min": d["duration_min"], "consumption_net": d["consumption_net"],
                                          "odometer_details": {"odometer_distance": d["odometer_distance"]}}
                                         for d in car["drives"][:show]]}}
    if what == "charges":
        page = int(query.get("page", ["1"])[0])
        show = int(query.get("show", ["100"])[0])
        rows = car["charges"][(page - 1) * show: page * show]
        return 200, {"data": {"charges": [dict(c, battery_details={
            "start_battery_level": c["start_battery_level"], "end_battery_level": c["end_battery_level"]}) for c in rows]}}
    return 404, {"error": "unknown path"}


class Handler(BaseHTTPRequestHandler):
    def _answer(self, method):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        auth = self.headers.get("Authorization", "")
        path = url.path
        if path == "/vehicles":
            code, out = tessie_vehicles(auth[len("Bearer "):] if auth.startswith("Bearer ") else "")
        elif method == "POST" and path.endswith("/command/share"):
            code, out = tessie_share(auth[len("Bearer "):], path.split("/")[1], query.get("value", [""])[0])
        elif path.startswith("/api/vehicles/DecodeVinValues/"):
            code, out = decode_vin(path.rsplit("/", 1)[1])
        elif path.startswith("/api/v1/cars"):
            code, out = teslamate(path, query, auth)
        else:
            code, out = 404, {"error": "unknown path"}
        data = json.dumps(out, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self._answer("GET")

    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length") or 0))
        self._answer("POST")

    def log_message(self, fmt, *args):
        sys.stderr.write("vehicle_server: " + fmt % args + "\n")


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8790)
    server = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()
