#!/usr/bin/env python3
"""Stand-in for the family server that the parents' app talks to.

The children's phones are played by seed.json (beside this file): each phone's
name, pairing code, status report, installed apps, pending apps, requests,
usage history, browsing, calls, locations and events.  Times in the seed are
written as minutes / days before now, so the data is always current; an event
may instead give minutes after its phone is first paired, and is raised then.
All else (accounts, sessions, device tokens, rule changes) is kept in memory only.

    python3 stubs/family_server.py [port]      # 127.0.0.1, port 8080 by default

Sign-in codes are printed on this console in place of an e-mail.
"""
import copy
import hashlib
import json
import os
import random
import re
import secrets
import sys
import threading
import time
import traceback
from datetime import date, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json")
MAX_TRIES = 5        # wrong sign-in codes, or pairing misses in a row, before 429
PAIR_LOCK_S = 60     # pairing stays refused this long after MAX_TRIES misses
EMAIL = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")

# Mirrors the defaults of com.eldevan.guard.common.RulesData.
DEFAULT_RULES = {
    "dailyLimitMinutes": 120, "weekendLimitMinutes": 180, "weekendDays": [5, 6],
    "bedtimeEnabled": True, "bedtimeStart": 21 * 60, "bedtimeEnd": 7 * 60,
    "studyEnabled": False, "studyStart": 16 * 60, "studyEnd": 18 * 60,
    "blockedApps": [], "educationalApps": [], "appLimits": {},
    "approveNewApps": True, "pendingApps": [],
    "safeBrowsing": True, "locationSharing": False, "locationAuto": False,
    "locationHistory": False, "safeSearch": True, "youtubeRestricted": True,
    "blockedSites": [], "allowedSites": [], "places": [], "tasks": [],
    "bonus": {"date": "", "minutes": 0},
    "settingsLock": False, "pinSalt": "", "pinHash": "",
    "callLog": False, "browsingHistory": False, "parentPhone": "",
    "passUntil": 0, "pauseUntil": 0,
    "prayer": {"enabled": False, "minutes": 15, "method": "umm_al_qura",
               "place": "", "lat": 0.0, "lng": 0.0},
}
MERGED = ("bonus", "prayer")           # objects whose sent keys merge into the old ones
NOT_SETTABLE = ("pinSalt", "pinHash")  # set only through "pin"

LOCK = threading.Lock()
CHILDREN = {}     # deviceId -> the phone's state
TOKENS = {}       # device token -> deviceId
SESSIONS = {}     # session token -> e-mail
SEEN = {}         # session token -> {deviceId: the phone's newest event id when the session first had it}
ACCOUNTS = {}     # e-mail -> {deviceId: device token}
CODES = {}        # e-mail -> {"code", "tries"}
PAIR_MISSES = {}  # client address -> [misses in a row, refused until (epoch s)]


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def now_ms():
    return int(time.time() * 1000)


def ago(minutes):
    return now_ms() - int(minutes * 60_000)


def day(days_ago):
    return (date.today() - timedelta(days=days_ago)).isoformat()


def merge_rules(rules, changes):
    for key, value in changes.items():
        rules[key] = {**rules[key], **value} if key in MERGED else copy.deepcopy(value)


# ---- the phones, from the seed ----

def load_seed(path):
    with open(path, encoding="utf-8") as f:
        seed = json.load(f)
    events = []  # (time, child, event) across all phones, to number them in time order
    for s in seed["children"]:
        c = {
            "id": s["id"], "name": s["name"], "code": str(s["code"]),
            "lastSeen": ago(s["lastSeenMinutesAgo"]) if "lastSeenMinutesAgo" in s else 0,
            "home": s.get("home", {"lat": 24.7136, "lng": 46.6753}),
            "status": None, "apps": s.get("apps", []), "requests": s.get("requests", []),
            "events": [], "push": {}, "pairedAt": 0, "later": [],
        }
        c["rules"] = copy.deepcopy(DEFAULT_RULES)
        merge_rules(c["rules"], s.get("rules", {}))
        c["rules"]["pendingApps"] = list(s.get("pendingApps", c["rules"]["pendingApps"]))
        history = {day(h["daysAgo"]): {"minutes": h["minutes"], "topApps": h.get("topApps", [])}
                   for h in s.get("history", [])}
        if s.get("status"):
            st = dict(s["status"])
            c["status"] = {"date": day(st.pop("daysAgo", 0)), **st}
            # The latest report also counts as that day's history.
            history.setdefault(c["status"]["date"], {"minutes": st.get("usedMinutes", 0),
                                                     "topApps": st.get("topApps", [])})
        c["history"] = sorted(({"date": d, **h} for d, h in history.items()),
                              key=lambda h: h["date"], reverse=True)
        c["browsing"] = sorted(({"date": day(b["daysAgo"]), "domain": b["domain"], "count": b["count"]}
                                for b in s.get("browsing", [])),
                               key=lambda b: (b["date"], b["count"]), reverse=True)
        c["calls"] = sorted(({"kind": k["kind"], "name": k.get("name", ""), "number": k.get("number", ""),
                              "time": ago(k["minutesAgo"]), "duration": k.get("duration", 0)}
                             for k in s.get("calls", [])), key=lambda k: k["time"], reverse=True)
        c["locations"] = sorted(({"lat": p["lat"], "lng": p["lng"], "time": ago(p["minutesAgo"]),
                                  "accuracy": p.get("accuracy", 20)} for p in s.get("locations", [])),
                                key=lambda p: p["time"])
        for e in s.get("events", []):
            data = {"title": e.get("title", ""), "body": e.get("body", "")}
            if "lat" in e and "lng" in e:
                data.update(lat=e["lat"], lng=e["lng"])
            if "minutesAfterPairing" in e:
                c["later"].append({"after": int(e["minutesAfterPairing"] * 60_000), "kind": e["kind"], "data": data})
                continue
            events.append((ago(e["minutesAgo"]), c, {"kind": e["kind"], "time": ago(e["minutesAgo"]), "data": data}))
        CHILDREN[c["id"]] = c
    # Ids are unique across phones (the app uses them as notification ids) and ascend per phone.
    for number, (_, c, e) in enumerate(sorted(events, key=lambda t: t[0]), start=1):
        c["events"].append({"id": number, **e})


def last_event_id(c):
    return c["events"][-1]["id"] if c["events"] else 0


def raise_due():
    """Raises the events that are due some minutes after their phone was first paired."""
    due = sorted(((c["pairedAt"] + e["after"], c, e) for c in CHILDREN.values() if c["pairedAt"]
                  for e in c["later"] if c["pairedAt"] + e["after"] <= now_ms()), key=lambda t: t[0])
    for at, c, e in due:
        c["later"].remove(e)
        number = max(last_event_id(k) for k in CHILDREN.values()) + 1  # above every id given so far
        c["events"].append({"id": number, "kind": e["kind"], "time": at, "data": e["data"]})


def account_children(session_token):
    # The app counts the listed lastEventId as shown at every refresh, so it stays where the session
    # first had the phone: an event raised since then is left to the app's event check.
    seen = SEEN.setdefault(session_token, {})
    return [{"deviceId": d, "name": CHILDREN[d]["name"], "token": token,
             "lastEventId": seen.setdefault(d, last_event_id(CHILDREN[d]))}
            for d, token in ACCOUNTS.get(SESSIONS[session_token], {}).items()]


# ---- routes ----

ROUTES = {}


def route(method, path):
    def add(fn):
        ROUTES[(method, path)] = fn
        return fn
    return add


def need(body, key, kind):
    value = body.get(key)
    if not isinstance(value, kind) or (kind is int and isinstance(value, bool)):
        raise ApiError(400, f"'{key}' missing or of the wrong type")
    return value


def session(req):
    email = SESSIONS.get(req.bearer())
    if not email:
        raise ApiError(401, "no such session")
    return email


def device(req):
    device_id = TOKENS.get(req.bearer())
    if not device_id:
        raise ApiError(401, "unknown or unlinked device token")
    return CHILDREN[device_id]


@route("POST", "/api/account/request-code")
def request_code(req, body, query):
    email = need(body, "email", str).strip().lower()
    if not EMAIL.match(email):
        raise ApiError(400, "malformed e-mail")
    code = f"{secrets.randbelow(1_000_000):06d}"
    CODES[email] = {"code": code, "tries": 0}
    print(f"code for {email}: {code}", flush=True)
    return {}


@route("POST", "/api/account/verify")
def verify(req, body, query):
    email = need(body, "email", str).strip().lower()
    code = str(body.get("code", "")).strip()
    pending = CODES.get(email)
    if not pending:
        raise ApiError(400, "no code was requested for this e-mail")
    if pending["tries"] >= MAX_TRIES:
        raise ApiError(429, "too many wrong codes; request a new one")
    if not secrets.compare_digest(code, pending["code"]):
        pending["tries"] += 1
        raise ApiError(400, "wrong code")
    del CODES[email]
    token = secrets.token_urlsafe(24)
    SESSIONS[token] = email
    ACCOUNTS.setdefault(email, {})
    return {"sessionToken": token, "email": email, "children": account_children(token)}


@route("GET", "/api/account/children")
def children(req, body, query):
    session(req)
    return {"children": account_children(req.bearer())}


@route("POST", "/api/account/attach")
def attach(req, body, query):
    email = session(req)
    tokens = need(body, "tokens", list)
    for token in tokens:
        if isinstance(token, str) and token in TOKENS:
            ACCOUNTS[email][TOKENS[token]] = token
    return {"children": account_children(req.bearer())}


@route("POST", "/api/account/logout")
def logout(req, body, query):
    session(req)
    del SESSIONS[req.bearer()]
    SEEN.pop(req.bearer(), None)
    return {}


@route("POST", "/api/parent/pair")
def pair(req, body, query):
    misses = PAIR_MISSES.setdefault(req.client_address[0], [0, 0])
    if misses[1] > time.time():
        raise ApiError(429, "too many wrong codes; wait a minute")
    if misses[1]:
        misses[:] = [0, 0]  # the wait is over
    code = str(body.get("code", "")).strip()
    child = next((c for c in CHILDREN.values() if c["code"] == code), None)
    if not child:
        misses[0] += 1
        if misses[0] >= MAX_TRIES:
            misses[1] = time.time() + PAIR_LOCK_S
        raise ApiError(404, "no phone shows this code")
    misses[:] = [0, 0]
    child["pairedAt"] = child["pairedAt"] or now_ms()
    token = secrets.token_urlsafe(24)
    TOKENS[token] = child["id"]
    email = SESSIONS.get(req.bearer())
    if email:
        ACCOUNTS[email][child["id"]] = token
        SEEN.setdefault(req.bearer(), {})[child["id"]] = last_event_id(child)
    return {"deviceId": child["id"], "token": token, "name": child["name"], "lastEventId": last_event_id(child)}


@route("GET", "/api/parent/child")
def snapshot(req, body, query):
    c = device(req)
    requests = [{k: r.get(k, d) for k, d in (("id", 0), ("kind", "time"), ("taskId", ""), ("minutes", 0), ("reason", ""))}
                for r in c["requests"]]
    return {"name": c["name"], "rules": c["rules"], "lastSeen": c["lastSeen"], "serverTime": now_ms(),
            "status": c["status"], "apps": c["apps"], "requests": requests}


@route("PUT", "/api/parent/rules")
def put_rules(req, body, query):
    rules = device(req)["rules"]
    changes = {}
    for key, value in body.items():  # everything is checked before anything changes
        if key == "pin" or key not in DEFAULT_RULES or key in NOT_SETTABLE:
            continue
        default = DEFAULT_RULES[key]
        if type(value) is not type(default):
            raise ApiError(400, f"'{key}' has the wrong type")
        changes[key] = value
    if "pin" in body:
        pin = need(body, "pin", str)
        if pin and not re.fullmatch(r"\d{4,8}", pin):
            raise ApiError(400, "the PIN is 4 to 8 digits")
        salt = secrets.token_hex(16) if pin else ""
        changes["pinSalt"] = salt
        changes["pinHash"] = hashlib.sha256((salt + pin).encode()).hexdigest() if pin else ""
    merge_rules(rules, changes)
    return {"rules": rules}


@route("POST", "/api/parent/pending")
def pending(req, body, query):
    rules = device(req)["rules"]
    pkg, approve = need(body, "pkg", str), need(body, "approve", bool)
    if pkg not in rules["pendingApps"]:
        raise ApiError(404, "no such pending app")
    rules["pendingApps"].remove(pkg)
    if approve and pkg in rules["blockedApps"]:
        rules["blockedApps"].remove(pkg)
    elif not approve and pkg not in rules["blockedApps"]:
        rules["blockedApps"].append(pkg)
    return {"rules": rules}


@route("POST", "/api/parent/request")
def decide_request(req, body, query):
    c = device(req)
    rid, approve = need(body, "id", int), need(body, "approve", bool)
    request = next((r for r in c["requests"] if r.get("id") == rid), None)
    if not request:
        raise ApiError(404, "no such request")
    c["requests"].remove(request)
    if approve:
        today, bonus = date.today().isoformat(), c["rules"]["bonus"]
        earlier = bonus.get("minutes", 0) if bonus.get("date") == today else 0
        c["rules"]["bonus"] = {"date": today, "minutes": earlier + int(request.get("minutes", 0))}
    return {"rules": c["rules"]}


@route("POST", "/api/parent/ring")
def ring(req, body, query):
    print(f"** {device(req)['name']}'s phone is ringing **", flush=True)
    return {}


@route("DELETE", "/api/parent/child")
def unlink(req, body, query):
    device(req)
    token = req.bearer()
    del TOKENS[token]
    for devices in ACCOUNTS.values():
        for device_id in [d for d, t in devices.items() if t == token]:
            del devices[device_id]
    return {}


@route("PUT", "/api/parent/push")
def push(req, body, query):
    device(req)["push"][req.bearer()] = need(body, "token", str)
    return {}


def number(query, key, default):
    try:
        return int(query.get(key, [default])[0])
    except ValueError:
        raise ApiError(400, f"'{key}' should be a number")


@route("GET", "/api/parent/events")
def events(req, body, query):
    after = number(query, "after", 0)
    return {"events": [e for e in device(req)["events"] if e["id"] > after]}


@route("GET", "/api/parent/browsing")
def browsing(req, body, query):
    c = device(req)
    return {"enabled": c["rules"]["browsingHistory"], "sites": c["browsing"]}


@route("GET", "/api/parent/calls")
def calls(req, body, query):
    c = device(req)
    return {"enabled": c["rules"]["callLog"], "calls": c["calls"]}


@route("GET", "/api/parent/location")
def location(req, body, query):
    c = device(req)
    answer = {"sharing": c["rules"]["locationSharing"]}
    if c["locations"]:
        answer["latest"] = c["locations"][-1]
    return answer


@route("POST", "/api/parent/locate")
def locate(req, body, query):
    c = device(req)
    near = c["locations"][-1] if c["locations"] else c["home"]
    fix = {"lat": round(near["lat"] + random.uniform(-0.0008, 0.0008), 6),  # within ~90 m
           "lng": round(near["lng"] + random.uniform(-0.0008, 0.0008), 6),
           "time": now_ms(), "accuracy": random.randint(5, 30)}
    c["locations"].append(fix)
    print(f"{c['name']}'s phone reports {fix['lat']}, {fix['lng']}", flush=True)
    return {}


@route("GET", "/api/parent/history")
def history(req, body, query):
    days = min(max(number(query, "days", 7), 1), 366)
    oldest = day(days - 1)
    return {"days": [h for h in device(req)["history"] if h["date"] >= oldest]}


# ---- HTTP ----

class Handler(BaseHTTPRequestHandler):
    def bearer(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:].strip() if auth.startswith("Bearer ") else None

    def serve(self):
        url = urlsplit(self.path)
        try:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            fn = ROUTES.get((self.command, url.path))
            if not fn:
                known = any(path == url.path for _, path in ROUTES)
                raise ApiError(405 if known else 404, "no such endpoint")
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                raise ApiError(400, "malformed JSON")
            if not isinstance(body, dict):
                raise ApiError(400, "the body should be a JSON object")
            with LOCK:  # the answer is written out under the lock too: it shares live state
                raise_due()
                status, out = 200, json.dumps(fn(self, body, parse_qs(url.query)))
        except ApiError as e:
            status, out = e.status, json.dumps({"error": str(e)})
        except Exception:
            traceback.print_exc()
            status, out = 500, json.dumps({"error": "server error"})
        out = out.encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    do_GET = do_POST = do_PUT = do_DELETE = serve

    def log_request(self, code="-", size="-"):
        sys.stderr.write(f"  {self.command} {self.path} {code}\n")

    def log_message(self, fmt, *args):
        sys.stderr.write("  " + (fmt % args) + "\n")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    load_seed(SEED)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"family server stand-in on http://127.0.0.1:{port}", flush=True)
    for c in CHILDREN.values():
        print(f"  {c['name']}'s phone shows pairing code {c['code']}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
