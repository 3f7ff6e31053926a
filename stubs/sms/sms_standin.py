#!/usr/bin/env python3
"""Stands in for the SMS provider that 001_message's HttpSmsSender posts to (an outside service
that can't be had here).

POST /sms/send with JSON {"mobile", "templateCode", "templateParam": "<JSON object as a string>"}.
It checks the mobile number, that the template exists and that the parameters are exactly the
template's, and answers {"code": "OK", "message": "OK", "bizId": ...}, or a refusal
{"code": "<reason>", "message": ...}. Templates: SMS_LOGIN_CODE(code), SMS_NOTICE(name, time).

Usage: python3 sms_standin.py [--port 18102]
"""
import argparse
import json
import re
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TEMPLATES = {"SMS_LOGIN_CODE": {"code"}, "SMS_NOTICE": {"name", "time"}}
MOBILE = re.compile(r"^1[3-9]\d{9}$")


def check(req):
    if not isinstance(req, dict) or not MOBILE.match(str(req.get("mobile") or "")):
        return "MOBILE_ILLEGAL", "mobile number is not valid"
    names = TEMPLATES.get(req.get("templateCode"))
    if names is None:
        return "TEMPLATE_MISSING", "unknown template code"
    try:
        params = json.loads(req.get("templateParam") or "null")
    except ValueError:
        params = None
    if not isinstance(params, dict) or set(params) != names:
        return "PARAM_MISMATCH", "template parameters must be " + ",".join(sorted(names))
    return "OK", "OK"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/sms/send":
            return self.reply(404, {"code": "NOT_FOUND", "message": self.path})
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            req = json.loads(body or b"null")
        except ValueError:
            return self.reply(400, {"code": "BAD_REQUEST", "message": "body is not JSON"})
        code, message = check(req)
        answer = {"code": code, "message": message}
        if code == "OK":
            answer["bizId"] = uuid.uuid4().hex
        self.reply(200, answer)

    def reply(self, status, obj):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=18102)
    ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), Handler).serve_forever()
