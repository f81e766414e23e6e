#!/usr/bin/env python3
"""Stand-in for the dispatch service's mobile API (the real server can't be had here).

A small working server for the app's MobileApiClient and CallRecordingClient: it keeps users, routes
and tickets in memory, seeded from data.json beside it, and computes every answer from that state.
  POST /mobile/session/bootstrap   the connection code (ConnectionCodeCodec + ConnectionCodeCrypto) -> session
  GET  /mobile/sync                snapshot, delta after the cursor it handed out, archive pages
  POST /mobile/actions             JSON or multipart; applies the action to its tickets
  GET  /mobile/call-recordings/<ticket>/<n>, /mobile/files/<ticket>/<n>   audio and photos, with Range
HTTPS on 127.0.0.1:443; the JVM reaches it through a hosts file and a trust store (see stubs/prepare.sh).
Usage: api_server.py --cert F --key F [--data F] [--port N] [--session-ttl S] [--archive-page N] [--android-version V]
"""
import argparse, base64, gzip, hashlib, hmac, io, json, math, re, ssl, struct, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SECRET = b"CONNECTION_CODE_SECRET_PLACEHOLDER"   # ConnectionCodeCrypto's key (its version prefix is empty)
API_BASE = "https://api.service.example"
# The text an event carries when the user typed none (the app drops events with a blank body).
ACTION_TEXT = {"TAKEN": "Заявка принята", "ARRIVED": "Прибыл на место", "DONE": "Заявка устранена",
               "TRANSFER_UK": "Передано в УК", "TRANSFER_RSO": "Передано в РСО", "COMMENT": "Фото"}


def b64url(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def read_connection_code(code):
    """The user id ("uid") inside a code made by the app's ConnectionCodeCodec.encode."""
    packed = b64url(code.strip())
    nonce, tag, cipher = packed[:16], packed[16:32], packed[32:]
    if len(packed) <= 32 or not hmac.compare_digest(tag, hmac.new(SECRET, nonce + cipher, hashlib.sha256).digest()[:16]):
        raise ValueError("bad code")
    return str(json.loads(b64url(keystream_xor(cipher, nonce).decode()))["uid"])


def keystream_xor(data, nonce):
    """ConnectionCodeCrypto's cipher: data XOR SHA-256(secret + nonce + counter) blocks."""
    out = bytearray()
    for counter in range(math.ceil(len(data) / 32)):
        block = hashlib.sha256(SECRET + nonce + struct.pack(">i", counter)).digest()
        out += bytes(c ^ k for c, k in zip(data[counter * 32:(counter + 1) * 32], block))
    return bytes(out)


def connection_code(user):
    """A code as the service issues it, in the app's ConnectionCodeCodec format (its blank keys included)."""
    payload = {"uid": user["id"], "": user["company_name"],
               "routes": [{"": rid, "tt": rid} for rid in user["routes"]]}
    inner = base64.urlsafe_b64encode(json.dumps(payload, ensure_ascii=False).encode())
    nonce = uuid.uuid4().bytes
    cipher = keystream_xor(inner, nonce)
    tag = hmac.new(SECRET, nonce + cipher, hashlib.sha256).digest()[:16]
    return base64.urlsafe_b64encode(nonce + tag + cipher).decode()


def tone_wav(seconds=2, rate=8000):
    """The recording the server holds: a 440 Hz tone, 8-bit mono PCM."""
    samples = bytes(int(128 + 100 * math.sin(2 * math.pi * 440 * i / rate)) for i in range(seconds * rate))
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt " +
            struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8) + b"data" + struct.pack("<I", len(samples)) + samples)


class State:
    def __init__(self, data, session_ttl, archive_page):
        self.lock = threading.Lock()
        self.android_version = data.get("android_version", "")
        self.users = {u["id"]: u for u in data["users"]}
        self.routes = {r["rid"]: r for r in data["routes"]}
        self.tickets = {t["ticket_id"]: dict(t, revision=0) for t in data["tickets"]}
        self.changes = [dict(c, revision=0) for c in data.get("changes", [])]
        self.files = {}                      # (ticket_id, n) -> (content type, bytes)
        for change in self.changes:
            for a in change.get("attachments", []):
                key = tuple(a["download_url"].split("/")[-2:])
                if a.get("tone"):
                    self.files[key] = (a["content_type"], tone_wav())
                elif a.get("file"):                  # a file beside this script
                    with open(f"{__file__.rsplit('/', 1)[0]}/{a['file']}", "rb") as f:
                        self.files[key] = (a["content_type"], f.read())
        self.recording = tone_wav()
        self.revision = 0
        self.sessions = {}                   # token -> (user id, expires at)
        self.applied = set()                 # client message ids already applied
        self.session_ttl, self.archive_page = session_ttl, archive_page

    def bump(self):
        self.revision += 1
        return self.revision


def now_ms():
    return int(time.time() * 1000)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    state = None

    def log_message(self, fmt, *args):
        sys.stderr.write("api-stub: " + fmt % args + "\n")

    # ---- plumbing
    def send_json(self, status, body):
        raw = json.dumps(body, ensure_ascii=False).encode()
        headers = {"Content-Type": "application/json; charset=utf-8"}
        if "gzip" in self.headers.get("Accept-Encoding", ""):
            raw, headers["Content-Encoding"] = gzip.compress(raw), "gzip"
        self.send_response(status)
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def send_bytes(self, content_type, data):
        match = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range", ""))
        if not match:
            start, end, status = 0, len(data) - 1, 200
        else:
            start = int(match.group(1))
            end = min(int(match.group(2)) if match.group(2) else len(data) - 1, len(data) - 1)
            if start >= len(data):
                self.send_response(416)
                self.send_header("Content-Range", f"bytes */{len(data)}")
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            status = 206
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Accept-Ranges", "bytes")
        if status == 206:
            self.send_header("Content-Range", f"bytes {start}-{end}/{len(data)}")
        self.send_header("Content-Length", str(end - start + 1))
        self.end_headers()
        self.wfile.write(data[start:end + 1])

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def user(self):
        """The signed-in user of a request, or None after sending 401."""
        auth = self.headers.get("Authorization", "")
        token = auth[7:] if auth.startswith("Bearer ") else self.headers.get("X-EADS-Mobile-Session", "")
        entry = self.state.sessions.get(token)
        if entry is None or entry[1] <= now_ms():
            self.send_json(401, {"error": "mobile_api_v2_unauthorized"})
            return None
        self.session_expiry = entry[1]
        return self.state.users[entry[0]]

    # ---- documents
    def profile(self, user):
        return {"user_id": user["id"], "full_name": user["full_name"], "company_name": user["company_name"],
                "can_send_uk": user.get("can_send_uk", False)}

    def route_list(self, user):
        return [self.state.routes[r] for r in user["routes"]]

    def ticket_json(self, t):
        out = {k: v for k, v in t.items() if k not in ("revision", "recordings")}
        out["call_recordings"] = [{"download_path": f"/mobile/call-recordings/{t['ticket_id']}/{n}", "content_type": "audio/wav",
                                   "name": "Запись звонка с заявителем"} for n in range(t.get("recordings", 0))]
        return out

    def change_list(self, tickets, since=-1):
        ids = {t["ticket_id"] for t in tickets}
        return [{k: v for k, v in c.items() if k != "revision"} for c in self.state.changes
                if c["ticket_id"] in ids and c["revision"] > since]

    # ---- endpoints
    def do_POST(self):
        path = urlsplit(self.path).path
        with self.state.lock:
            if path == "/mobile/session/bootstrap":
                return self.bootstrap()
            if path == "/mobile/actions":
                return self.action()
        self.send_json(404, {"error": "not_found"})

    def do_HEAD(self):
        self.send_response(200 if urlsplit(self.path).path == "/" else 404)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def do_GET(self):
        url = urlsplit(self.path)
        with self.state.lock:
            if url.path == "/":
                return self.send_json(200, {"status": "ok"})
            if url.path == "/mobile/sync":
                return self.sync(parse_qs(url.query))
            match = re.fullmatch(r"/mobile/(call-recordings|files)/(\d+)/(\d+)", url.path)
            if match:
                user = self.user()
                if user is None:
                    return
                kind, ticket_id, n = match.groups()
                ticket = self.state.tickets.get(ticket_id)
                if ticket is None or ticket["route_id"] not in user["routes"]:
                    return self.send_json(404, {"error": "not_found"})
                if kind == "call-recordings":
                    if int(n) >= ticket.get("recordings", 0):
                        return self.send_json(404, {"error": "recording_not_found"})
                    return self.send_bytes("audio/wav", self.state.recording)
                found = self.state.files.get((ticket_id, n))
                if found is None:
                    return self.send_json(404, {"error": "file_not_found"})
                return self.send_bytes(*found)
        self.send_json(404, {"error": "not_found"})

    def bootstrap(self):
        try:
            request = json.loads(self.body() or b"{}")
            user = self.state.users[read_connection_code(request.get("connection_code") or request.get("code", ""))]
        except (ValueError, KeyError, TypeError):
            return self.send_json(401, {"error": "Код подключения не принят"})
        token = uuid.uuid4().hex
        expires = now_ms() + self.state.session_ttl * 1000
        self.state.sessions[token] = (user["id"], expires)
        self.send_json(200, {"api_base": API_BASE, "session": {"token": token, "expires_at_epoch_millis": expires},
                             "profile": self.profile(user), "routes": self.route_list(user),
                             "app_policy": {"android_version": self.state.android_version}})

    def sync(self, query):
        user = self.user()
        if user is None:
            return
        arg = lambda name: query.get(name, [""])[0]
        route_id = arg("route_id")
        if route_id and route_id not in user["routes"]:
            return self.send_json(404, {"error": "route_not_found"})
        out = {"routes": self.route_list(user), "profile": self.profile(user),
               "app_policy": {"android_version": self.state.android_version},
               "session": {"readonly": False, "expires_at_epoch_millis": self.session_expiry}}
        in_route = [t for t in self.state.tickets.values() if t["route_id"] == route_id]
        scope = f"{user['id']}:{route_id}"
        if arg("archive_only") == "true":
            done = sorted((t for t in in_route if t["status"] == "DONE"), key=lambda t: (-t["created_at_epoch_millis"], t["ticket_id"]))
            offset = int(arg("archive_cursor") or 0)
            limit = min(int(arg("archive_limit") or 300), self.state.archive_page)
            page = done[offset:offset + limit]
            more = offset + limit < len(done)
            out.update(archive_tickets=[self.ticket_json(t) for t in page], archive_changes=self.change_list(page),
                       archive_state={"requested": True, "has_more": more, "cursor_next": str(offset + limit) if more else "",
                                      "total_count": len(done)})
            return self.send_json(200, out)
        cursor = arg("cursor")
        delta = (cursor.isdigit() and int(cursor) <= self.state.revision and arg("sync_scope") == scope
                 and arg("sync_state") == "live")
        active = [t for t in in_route if t["status"] != "DONE"]
        if delta:
            since = int(cursor)
            changed = [t for t in in_route if t["revision"] > since]
            out.update(sync_mode="delta", tickets=[self.ticket_json(t) for t in changed],
                       changes=self.change_list(changed, since))
        else:
            out.update(sync_mode="snapshot", tickets=[self.ticket_json(t) for t in active], changes=self.change_list(active))
        out.update(cursor_next=str(self.state.revision), sync_scope=scope, sync_state="live")
        self.send_json(200, out)

    def action(self):
        user = self.user()
        if user is None:
            return
        fields, files = self.form()
        key = fields.get("client_message_id", "")
        if key and key in self.state.applied:
            return self.send_json(200, {"status": "duplicate"})
        kind = fields.get("action", "")
        if kind == "SHIFT_HANDOFF":
            if not fields.get("next_name", "").strip():
                return self.send_json(400, {"error": "Укажите ФИО дежурного"})
            user["full_name"] = fields["next_name"].strip()
            return self.send_json(200, {"status": "ok"})
        ticket = self.state.tickets.get(fields.get("ticket_id", ""))
        if ticket is None or ticket["route_id"] not in user["routes"]:
            return self.send_json(404, {"error": "Заявка не найдена"})
        if kind not in ("TAKEN", "ARRIVED", "DONE", "TRANSFER_UK", "TRANSFER_RSO", "COMMENT"):
            return self.send_json(400, {"error": "Неизвестное действие"})
        if kind == "TRANSFER_UK" and not user.get("can_send_uk"):
            return self.send_json(403, {"error": "Нет права передачи в УК"})
        owner = ticket.get("owner_user_id")
        if owner and owner != user["id"]:
            return self.send_json(409, {"error": f"Заявка в работе у {ticket.get('owner_name')}"})
        revision = self.state.bump()
        if kind in ("TAKEN", "ARRIVED", "TRANSFER_UK", "TRANSFER_RSO") or kind == "COMMENT" and ticket["status"] == "NEW":
            ticket.update(status="IN_PROGRESS")
        if kind == "TAKEN":
            ticket.update(owner_user_id=user["id"], owner_name=user["full_name"])
        if kind == "DONE":
            ticket.update(status="DONE")
        ticket["revision"] = revision
        change = {"change_id": f"srv-{revision}", "ticket_id": ticket["ticket_id"], "event_type": kind,
                  "actor_name": user["full_name"], "happened_at_epoch_millis": now_ms(), "revision": revision,
                  "body": fields.get("comment") or ACTION_TEXT.get(kind, "")}
        if files:
            change["attachments"] = []
            for name, content_type, data in files:
                n = str(sum(1 for k in self.state.files if k[0] == ticket["ticket_id"]))
                self.state.files[(ticket["ticket_id"], n)] = (content_type, data)
                change["attachments"].append({"download_url": f"/mobile/files/{ticket['ticket_id']}/{n}",
                                              "content_type": content_type, "name": name})
        self.state.changes.append(change)
        self.state.applied.add(key)
        self.send_json(200, {"status": "ok"})

    def form(self):
        """The request's fields and its files [(name, type, bytes)], from JSON or multipart."""
        content_type, raw = self.headers.get("Content-Type", ""), self.body()
        if content_type.startswith("application/json"):
            return {k: str(v) for k, v in json.loads(raw or b"{}").items()}, []
        boundary = re.search(r"boundary=(\S+)", content_type).group(1).encode()
        fields, files = {}, []
        for part in raw.split(b"--" + boundary)[1:-1]:
            head, _, data = part.strip(b"\r\n").partition(b"\r\n\r\n")
            head = head.decode()
            name = re.search(r'name="([^"]*)"', head).group(1)
            filename = re.search(r'filename="([^"]*)"', head)
            if filename:
                files.append((filename.group(1), re.search(r"Content-Type: (\S+)", head).group(1), data))
            else:
                fields[name] = data.decode()
        return fields, files


def main():
    here = __file__.rsplit("/", 1)[0]
    parser = argparse.ArgumentParser()
    parser.add_argument("--data", default=f"{here}/data.json")
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--session-ttl", type=int, default=3600, help="seconds a session lives")
    parser.add_argument("--archive-page", type=int, default=300, help="most archive tickets in one page")
    parser.add_argument("--android-version", help="the app version the service requires (default: the data file's)")
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        Handler.state = State(json.load(f), args.session_ttl, args.archive_page)
    if args.android_version:
        Handler.state.android_version = args.android_version
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    for user in Handler.state.users.values():
        print(f"api-stub: connection code of {user['id']} ({user['full_name']}): {connection_code(user)}")
    print(f"api-stub: listening on 127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
