#!/usr/bin/env python3
# Local stand-in for the Azure Service Bus *management* REST endpoint (Atom XML over HTTPS):
# create (PUT) and read (GET) queues, topics and subscriptions, kept in memory.
# Usage: servicebus.py [port]   (env SB_PORT, default 443; TLS cert/key from stubs/.run/tls/)
import os
import re
import ssl
import sys
import threading
import time
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
TLS = os.path.join(HERE, ".run", "tls")
SB_NS = "http://schemas.microsoft.com/netservices/2010/10/servicebus/connect"
ET.register_namespace("", SB_NS)
ET.register_namespace("i", "http://www.w3.org/2001/XMLSchema-instance")
KINDS = ("QueueDescription", "TopicDescription", "SubscriptionDescription")

lock = threading.Lock()
entities = {}       # lower-cased name -> (name, description xml)
subscriptions = {}  # (lower topic, lower sub) -> (sub name, description xml)


def find_description(body):
    """Return (kind, xml text) of the first Queue/Topic/SubscriptionDescription element in body."""
    try:
        root = ET.fromstring(body)
    except ET.ParseError:
        return None, None
    for el in root.iter():
        kind = el.tag.rsplit("}", 1)[-1]
        if kind in KINDS:
            return kind, ET.tostring(el, encoding="unicode")
    return None, None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle(self):
        try:
            super().handle()
        except (ssl.SSLError, OSError) as e:  # failed TLS handshakes, port probes, dropped clients
            self.log_message("connection from %s dropped: %s", self.client_address[0], e)

    def log_message(self, fmt, *args):
        sys.stderr.write("servicebus %s %s\n" % (self.log_date_time_string(), fmt % args))

    def reply(self, code, body="", ctype="application/atom+xml;type=entry;charset=utf-8"):
        data = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, code, detail):
        self.reply(code, "<Error><Code>%d</Code><Detail>%s</Detail></Error>" % (code, escape(detail)),
                   "application/xml;charset=utf-8")

    def entry(self, code, path, title, desc):
        now = time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())
        href = "https://%s%s" % (self.headers.get("Host", "localhost"), path)
        self.reply(code, '<?xml version="1.0" encoding="utf-8"?>'
                   '<entry xmlns="http://www.w3.org/2005/Atom">'
                   '<id>%s</id><title type="text">%s</title><published>%s</published><updated>%s</updated>'
                   '<author><name>localhost</name></author><link rel="self" href="%s"/>'
                   '<content type="application/xml">%s</content></entry>'
                   % (escape(href), escape(title), now, now, escape(href), desc))

    def parse(self):
        """Check auth, read the body; return (raw path, name, topic, sub) or None if answered."""
        body_len = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(body_len) if body_len else b""
        if not (self.headers.get("Authorization") or "").startswith("SharedAccessSignature "):
            self.error(401, "Missing or invalid SharedAccessSignature authorization")
            return None
        path = urlsplit(self.path).path
        m = re.match(r"^/(.+)/subscriptions/([^/]+)/?$", path, re.I)
        if m:
            return path, None, unquote(m.group(1)), unquote(m.group(2))
        name = unquote(path.strip("/"))
        if not name:
            self.error(400, "Missing entity name")
            return None
        return path, name, None, None

    def do_GET(self):
        p = self.parse()
        if not p:
            return
        path, name, topic, sub = p
        with lock:
            found = subscriptions.get((topic.lower(), sub.lower())) if topic else entities.get(name.lower())
        if found:
            self.entry(200, path, found[0], found[1])
        else:
            self.error(404, "Entity '%s' not found" % (("%s/subscriptions/%s" % (topic, sub)) if topic else name))

    def do_PUT(self):
        p = self.parse()
        if not p:
            return
        path, name, topic, sub = p
        kind, desc = find_description(self.body)
        if topic:
            if kind != "SubscriptionDescription":
                return self.error(400, "Body must hold a SubscriptionDescription")
            with lock:
                if topic.lower() not in entities:
                    code = 404
                elif (topic.lower(), sub.lower()) in subscriptions:
                    code = 409
                else:
                    code = 201
                    subscriptions[(topic.lower(), sub.lower())] = (sub, desc)
            if code == 404:
                return self.error(404, "Topic '%s' not found" % topic)
            if code == 409:
                return self.error(409, "Subscription '%s/subscriptions/%s' already exists" % (topic, sub))
            return self.entry(201, path, sub, desc)
        if kind not in ("QueueDescription", "TopicDescription"):
            return self.error(400, "Body must hold a QueueDescription or TopicDescription")
        with lock:
            exists = name.lower() in entities
            if not exists:
                entities[name.lower()] = (name, desc)
        if exists:
            return self.error(409, "Entity '%s' already exists" % name)
        self.entry(201, path, name, desc)


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("SB_PORT", "443"))
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(TLS, "cert.pem"), os.path.join(TLS, "key.pem"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    # handshake lazily, in the request's thread, so that one slow client can't block accept()
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    sys.stderr.write("servicebus stand-in listening on https://127.0.0.1:%d\n" % port)
    server.serve_forever()


if __name__ == "__main__":
    main()
