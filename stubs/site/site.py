#!/usr/bin/env python3
# Stand-in for the chat network's web site (room list, profile photos, media uploads), written
# for this project from the app's callers. Python 3 standard library only; loopback only.
#   SITE_PORT (default 8765), SITE_DATA (default target/site-data); rooms from rooms.json here.
import os
import re
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.environ.get("SITE_DATA", "target/site-data")
EXT = {"foto": "jpg", "fotohd": "jpg", "video": "mp4", "audio": "m4a"}
TYPES = {"jpg": "image/jpeg", "mp4": "video/mp4", "m4a": "audio/mp4"}


def safe(name):
    """A file name without path separators or other odd characters."""
    return re.sub(r"[^A-Za-z0-9._@~\[\]{}^|`-]", "_", name)


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, ctype="text/plain; charset=utf-8"):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_file(self, path):
        if not os.path.isfile(path):
            return self.answer(404, "not found")
        with open(path, "rb") as f:
            self.answer(200, f.read(), TYPES.get(path.rsplit(".", 1)[-1], "application/octet-stream"))

    def do_GET(self):
        url = urlsplit(self.path)
        path, query = unquote(url.path), parse_qs(url.query)
        if path == "/rooms.json":
            with open(os.path.join(HERE, "rooms.json"), encoding="utf-8") as f:
                return self.answer(200, f.readline().strip(), "application/json; charset=utf-8")
        if path.startswith("/chat/u/") and path.endswith(".jpg"):
            nick = safe(path[len("/chat/u/"):-len(".jpg")].lower())
            return self.send_file(os.path.join(DATA, "chat", "u", nick + ".jpg"))
        if path.startswith("/m/"):
            return self.send_file(os.path.join(DATA, "m", safe(path[len("/m/"):])))
        if path == "/mv9.php":
            old = os.path.join(DATA, "masks", safe(query.get("antigo", [""])[0]) + ".jpg")
            new = os.path.join(DATA, "masks", safe(query.get("novo", [""])[0]) + ".jpg")
            if os.path.isfile(old):
                os.replace(old, new)
            return self.answer(200, "1")
        self.answer(404, "not found")

    def do_POST(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        if url.path != "/upload.php":
            return self.answer(404, "not found")
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        tipo = query.get("tipo", [""])[0]
        if tipo == "perfil":
            nick = safe(query.get("remetente", [""])[0].lower())
            self.store(os.path.join(DATA, "chat", "u", nick + ".jpg"), body)
            if query.get("mascara"):
                self.store(os.path.join(DATA, "masks", safe(query["mascara"][0]) + ".jpg"), body)
            return self.answer(200, "https://chat-site.example/chat/u/%s.jpg" % nick)
        if tipo in EXT:
            name = "%s.%s" % (uuid.uuid4().hex, EXT[tipo])
            self.store(os.path.join(DATA, "m", name), body)
            return self.answer(200, "https://midias.example/m/" + name)
        self.answer(400, "tipo desconhecido")

    @staticmethod
    def store(path, body):
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(body)


if __name__ == "__main__":
    os.makedirs(DATA, exist_ok=True)
    port = int(os.environ.get("SITE_PORT", "8765"))
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
