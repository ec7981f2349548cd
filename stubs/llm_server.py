#!/usr/bin/env python3
"""Stand-in for the language model servers the AI copilot and the persona voice code call:
  POST /v1beta/models/<model>:generateContent?key=   Gemini text generation (a key is required)
  POST /v1beta/interactions?key=                     Gemini speech (interactions API, audio step out)
  POST [/v1]/chat/completions                        an OpenAI-compatible chat server
  POST [/v1]/audio/speech                            an OpenAI-compatible speech server (WAV out)
No model runs here: the answer is worked out from the prompt. For the copilot's context prompt it
reads the battery, the route and charger candidates and the driver's question, picks the charger
with the least detour (then the nearest) or the route with the least time, and answers in the JSON
reply format the system prompt asks for; a persona script JSON comes back with each line in the
persona's voice; speech is a 16-bit 24 kHz tone per spoken character, its pitch set by the voice.
Start: python3 stubs/llm_server.py [--port 8791]   (prints "listening on PORT"; --port 0 = free port)
"""
import argparse
import base64
import io
import json
import math
import re
import struct
import sys
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


def num(pattern, text, default=None):
    m = re.search(pattern, text)
    return float(m.group(1)) if m else default


def copilot_answer(system, prompt):
    question = prompt.split("[운전자 질문/명령]")[-1].strip()
    battery = num(r"배터리: (-?\d+)%", prompt)
    full_km = num(r"만충 주행거리: (\d+)km", prompt, 400)
    chargers = [dict(index=int(i), name=n, km=float(d), detour=float(x), parking=p)
                for i, n, p, d, x in re.findall(
                    r"- 후보(\d+): (.+?) \(.*?주차:(.*?), .*?내위치거리 ([\d.]+)km, 경로우회 ([\d.]+)km", prompt)]
    routes = [dict(index=int(i), label=l, km=float(d), min=int(t), arrive=int(b))
              for i, l, d, t, b in re.findall(r"- 후보(\d+) \[(.+?)\]: ([\d.]+)km, (\d+)분, .*?도착예상배터리 (-?\d+)%", prompt)]
    actions = []
    if chargers:
        c = min(chargers, key=lambda c: (c["detour"], c["km"]))
        actions.append({"type": "select_charger_candidate", "index": c["index"], "reason": "우회 %.1fkm로 가장 적음" % c["detour"]})
        reply = "%s을(를) 추천합니다. 내 위치에서 %.1f킬로미터, 우회 %.1f킬로미터이고 주차는 %s입니다." % (
            c["name"], c["km"], c["detour"], c["parking"] or "정보 없음")
    elif routes:
        r = min(routes, key=lambda r: (r["min"], r["km"]))
        actions.append({"type": "select_route_candidate", "index": r["index"], "reason": "%d분으로 가장 빠름" % r["min"]})
        reply = "%s 경로가 %d분으로 가장 빠르고 도착 예상 배터리는 %d%%입니다." % (r["label"], r["min"], r["arrive"])
    elif battery is not None and battery >= 0 and ("배터리" in question or "주행" in question):
        reply = "현재 배터리는 %d%%로 약 %d킬로미터를 더 갈 수 있습니다." % (battery, full_km * battery / 100)
    else:
        reply = "'%s'에 대해 확인했습니다." % question[:40]
    if "JSON" not in system:
        return reply
    return json.dumps({"ignore": False, "reply": reply, "actions": actions}, ensure_ascii=False)


def script_answer(prompt):
    """A persona script JSON: each line again, said in the named persona's voice."""
    seed = json.loads(prompt[prompt.index("{", prompt.index("JSON:")):].strip())
    m = re.search(r"페르소나: (.+?) \(", prompt)
    label = m.group(1) if m else seed.get("persona", "")
    lines = seed.get("clip_texts", seed)
    out = {k: "%s: %s" % (label, v) for k, v in lines.items()}
    return json.dumps({"clip_texts": out} if "clip_texts" in seed else out, ensure_ascii=False)


def answer(system, prompt):
    if re.search(r"(입력|참고 기준) JSON:", prompt):
        return script_answer(prompt)
    if prompt.strip() == "OK":
        return "OK"
    return copilot_answer(system, prompt)


def speech_pcm(text, voice):
    """One 60 ms tone per spoken character; the voice sets the base pitch."""
    rate, base = 24000, 140 + sum(map(ord, voice)) % 160
    out = bytearray()
    for ch in (c for c in text if not c.isspace()):
        freq = base + ord(ch) % 40 * 4
        out += b"".join(struct.pack("<h", int(6000 * math.sin(2 * math.pi * freq * i / rate))) for i in range(rate * 6 // 100))
    return bytes(out)


def wav(pcm):
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(24000)
        w.writeframes(pcm)
    return buf.getvalue()


def gemini_generate(model, req):
    system = " ".join(p.get("text", "") for p in req.get("systemInstruction", {}).get("parts", []))
    prompt = " ".join(p.get("text", "") for c in req.get("contents", []) for p in c.get("parts", []))
    text = answer(system, prompt)
    return 200, {"candidates": [{"content": {"role": "model", "parts": [{"text": text}]}, "finishReason": "STOP"}],
                 "modelVersion": model}


def gemini_speech(req):
    model = req.get("model", "")
    if "tts" not in model:
        return 400, {"error": {"message": "model %s does not produce audio" % model}}
    spoken = req.get("input", "").split("\n\n")[-1]
    voice = req.get("generation_config", {}).get("speech_config", {}).get("voice", "")
    data = base64.b64encode(speech_pcm(spoken, voice)).decode()
    return 200, {"model": model, "steps": [{"content": [{"type": "audio", "mime_type": "audio/pcm", "data": data}]}]}


def chat_completions(req):
    msgs = req.get("messages", [])
    system = " ".join(m.get("content", "") for m in msgs if m.get("role") == "system")
    prompt = " ".join(m.get("content", "") for m in msgs if m.get("role") == "user")
    text = answer(system, prompt)
    return 200, {"object": "chat.completion", "model": req.get("model", ""),
                 "choices": [{"index": 0, "message": {"role": "assistant", "content": text}, "finish_reason": "stop"}]}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        url = urlsplit(self.path)
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        key = parse_qs(url.query).get("key", [""])[0]
        m = re.fullmatch(r"/v1beta/models/(gemini-[\w.\-]+):generateContent", url.path)
        if url.path.startswith("/v1beta/") and not key:
            code, out = 400, {"error": {"message": "API key not valid. Please pass a valid API key."}}
        elif m:
            code, out = gemini_generate(m.group(1), req)
        elif url.path == "/v1beta/interactions":
            code, out = gemini_speech(req)
        elif re.fullmatch(r"(/v1)?/chat/completions", url.path):
            code, out = chat_completions(req)
        elif re.fullmatch(r"(/v1)?/audio/speech", url.path):
            code, out = 200, wav(speech_pcm(req.get("input", ""), req.get("voice", "")))
        else:
            code, out = 404, {"error": {"message": "no route " + url.path}}
        raw = out if isinstance(out, bytes) else json.dumps(out, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "audio/wav" if isinstance(out, bytes) else "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def log_message(self, fmt, *args):
        sys.stderr.write("llm_server: " + (fmt % args) + "\n")


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8791)
    srv = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler)
    print("listening on %d" % srv.server_address[1], flush=True)
    srv.serve_forever()
