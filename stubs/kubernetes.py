#!/usr/bin/env python3
# Local stand-in for the AKS cluster's Kubernetes API server: only the calls that the job runner's
# io.kubernetes:client-java makes (jobs, their pods, services), kept in memory, over HTTPS.
# Returned objects hold only fields of the real Kubernetes API (client-java rejects unknown ones).
# Usage: kubernetes.py [port]   (env K8S_PORT, default 6443; TLS cert/key from stubs/.run/tls/)
import copy
import json
import os
import random
import re
import ssl
import string
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
TLS = os.path.join(HERE, ".run", "tls")
PATH_RE = re.compile(r"^/(?:api/v1|apis/batch/v1)/namespaces/([^/]+)/(jobs|pods|services)(?:/([^/]+))?/?$")
GROUP = {"jobs": "apis/batch/v1", "pods": "api/v1", "services": "api/v1"}
LIST = {"jobs": ("batch/v1", "JobList"), "pods": ("v1", "PodList"), "services": ("v1", "ServiceList")}

lock = threading.Lock()
store = {"jobs": {}, "pods": {}, "services": {}}  # kind -> {(ns, name): object}, in creation order


def now():
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())


def status(code, reason, message, details=None):
    s = {"kind": "Status", "apiVersion": "v1", "metadata": {}, "status": "Success" if code < 400 else "Failure"}
    if code >= 400:
        s.update(message=message, reason=reason, code=code)
    if details:
        s["details"] = details
    return s


def stamp(obj, ns):
    meta = obj.setdefault("metadata", {})
    meta.update(namespace=ns, uid=str(uuid.uuid4()), creationTimestamp=now(), resourceVersion="1")
    return meta


def make_pod(job):
    jmeta, tmpl = job["metadata"], job.get("spec", {}).get("template", {})
    tmeta = tmpl.get("metadata", {})
    name = jmeta["name"] + "-" + "".join(random.choices(string.ascii_lowercase + string.digits, k=5))
    labels = dict(tmeta.get("labels") or {}, **{"job-name": jmeta["name"], "controller-uid": jmeta["uid"]})
    pod = {"apiVersion": "v1", "kind": "Pod", "metadata": {"name": name, "labels": labels}}
    if tmeta.get("annotations"):
        pod["metadata"]["annotations"] = copy.deepcopy(tmeta["annotations"])
    stamp(pod, jmeta["namespace"])
    pod["metadata"]["ownerReferences"] = [{"apiVersion": "batch/v1", "kind": "Job", "name": jmeta["name"],
                                           "uid": jmeta["uid"], "controller": True, "blockOwnerDeletion": True}]
    pod["spec"] = copy.deepcopy(tmpl.get("spec", {}))
    pod["status"] = {"phase": "Running", "podIP": "127.0.0.1", "hostIP": "127.0.0.1", "startTime": now()}
    return pod


def owned_by(obj, job):
    return any(r.get("uid") == job["metadata"]["uid"] or (r.get("kind") == "Job" and r.get("name") == job["metadata"]["name"])
               for r in obj.get("metadata", {}).get("ownerReferences") or [])


def matches(obj, selector):
    labels = obj["metadata"].get("labels") or {}
    for term in filter(None, (selector or "").split(",")):
        key, _, value = term.partition("=")
        if labels.get(key.strip()) != value.lstrip("=").strip():
            return False
    return True


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle(self):
        try:
            super().handle()
        except (ssl.SSLError, OSError) as e:  # failed TLS handshakes, port probes, dropped clients
            self.log_message("connection from %s dropped: %s", self.client_address[0], e)

    def log_message(self, fmt, *args):
        sys.stderr.write("kubernetes %s %s\n" % (self.log_date_time_string(), fmt % args))

    def reply(self, code, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def fail(self, code, reason, message):
        self.reply(code, status(code, reason, message))

    def route(self):
        """Read the body and match the path; return (ns, kind, name, query, body) or None if answered."""
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        url = urlsplit(self.path)
        m = PATH_RE.match(url.path)
        if not m or not url.path.startswith("/" + GROUP[m.group(2)] + "/"):
            self.fail(404, "NotFound", "the server could not find the requested resource")
            return None
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            self.fail(400, "BadRequest", "invalid JSON body")
            return None
        name = unquote(m.group(3)) if m.group(3) else None
        return m.group(1), m.group(2), name, parse_qs(url.query), body

    def do_GET(self):
        r = self.route()
        if not r:
            return
        ns, kind, name, query, _ = r
        with lock:
            if name:
                obj = copy.deepcopy(store[kind].get((ns, name)))
            else:
                items = [copy.deepcopy(o) for (n, _), o in store[kind].items()
                         if n == ns and matches(o, query.get("labelSelector", [""])[0])]
        if name:
            if obj is None:
                return self.fail(404, "NotFound", '%s "%s" not found' % (kind, name))
            return self.reply(200, obj)
        try:
            start = int(query.get("continue", ["0"])[0] or 0)
            limit = int(query.get("limit", ["0"])[0] or 0)
        except ValueError:
            return self.fail(400, "BadRequest", "invalid continue or limit parameter")
        end = start + limit if limit > 0 else len(items)
        api_version, list_kind = LIST[kind]
        meta = {"resourceVersion": "1"}
        if end < len(items):
            meta["continue"] = str(end)
        self.reply(200, {"apiVersion": api_version, "kind": list_kind, "metadata": meta, "items": items[start:end]})

    def do_POST(self):
        r = self.route()
        if not r:
            return
        ns, kind, name, _, body = r
        if name or kind == "pods":
            return self.fail(405, "MethodNotAllowed", "POST is not supported here")
        name = body.get("metadata", {}).get("name")
        if not name:
            return self.fail(422, "Invalid", "metadata.name: Required value")
        with lock:
            if (ns, name) in store[kind]:
                return self.fail(409, "AlreadyExists", '%s "%s" already exists' % (kind, name))
            obj = copy.deepcopy(body)
            obj.setdefault("apiVersion", "batch/v1" if kind == "jobs" else "v1")
            obj.setdefault("kind", "Job" if kind == "jobs" else "Service")
            stamp(obj, ns)
            if kind == "jobs":
                obj["status"] = {"active": 1, "startTime": now()}
                pod = make_pod(obj)
                store["pods"][(ns, pod["metadata"]["name"])] = pod
            store[kind][(ns, name)] = obj
            obj = copy.deepcopy(obj)
        self.reply(201, obj)

    def do_DELETE(self):
        r = self.route()
        if not r:
            return
        ns, kind, name, _, _ = r
        if not name or kind == "pods":
            return self.fail(405, "MethodNotAllowed", "DELETE is not supported here")
        with lock:
            obj = store[kind].pop((ns, name), None)
            if obj is not None and kind == "jobs":
                for k in ("pods", "services"):
                    for key in [key for key, o in store[k].items() if key[0] == ns and owned_by(o, obj)]:
                        del store[k][key]
        if obj is None:
            return self.fail(404, "NotFound", '%s "%s" not found' % (kind, name))
        if kind == "services":
            # client-java 19's deleteNamespacedService() expects the deleted V1Service, as the real API returns
            return self.reply(200, obj)
        self.reply(200, status(200, None, None, {"name": name, "group": "batch", "kind": "jobs",
                                                 "uid": obj["metadata"]["uid"]}))


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("K8S_PORT", "6443"))
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(TLS, "cert.pem"), os.path.join(TLS, "key.pem"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    # handshake lazily, in the request's thread, so that one slow client can't block accept()
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    sys.stderr.write("kubernetes stand-in listening on https://127.0.0.1:%d\n" % port)
    server.serve_forever()


if __name__ == "__main__":
    main()
