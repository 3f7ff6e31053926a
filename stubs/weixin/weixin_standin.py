#!/usr/bin/env python3
"""Stands in for the WeChat official-account API (api.weixin.qq.com) that 001_message's
WeixinService calls, which can't be reached here.

GET  /cgi-bin/token?grant_type=client_credential&appid=..&secret=..
     -> {"access_token", "expires_in": 7200} for the known appid/secret, else {"errcode", "errmsg"}.
POST /cgi-bin/message/template/send?access_token=..  JSON {touser, template_id, url, miniprogram, data}
     -> {"errcode": 0, "errmsg": "ok", "msgid"} with a token it issued (valid two hours),
        else errcode 40001 (token), 40003 (touser), 40037 (template_id), 47001 (data).

Usage: python3 weixin_standin.py [--port 18103] [--appid wx0000message] [--secret message-weixin-secret]
"""
import argparse
import itertools
import json
import secrets
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TOKEN_SECONDS = 7200
tokens = {}
msgids = itertools.count(1000)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path != "/cgi-bin/token":
            return self.reply({"errcode": 404, "errmsg": "not found"}, 404)
        if q.get("grant_type") != "client_credential":
            return self.reply({"errcode": 40002, "errmsg": "invalid grant_type"})
        if q.get("appid") != ARGS.appid:
            return self.reply({"errcode": 40013, "errmsg": "invalid appid"})
        if q.get("secret") != ARGS.secret:
            return self.reply({"errcode": 40001, "errmsg": "invalid credential, secret is wrong"})
        token = secrets.token_urlsafe(32)
        tokens[token] = time.time() + TOKEN_SECONDS
        self.reply({"access_token": token, "expires_in": TOKEN_SECONDS})

    def do_POST(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if url.path != "/cgi-bin/message/template/send":
            return self.reply({"errcode": 404, "errmsg": "not found"}, 404)
        token = parse_qs(url.query).get("access_token", [""])[0]
        if tokens.get(token, 0) < time.time():
            return self.reply({"errcode": 40001, "errmsg": "invalid credential, access_token is invalid or not latest"})
        try:
            msg = json.loads(body or b"null")
        except ValueError:
            msg = None
        if not isinstance(msg, dict):
            return self.reply({"errcode": 47001, "errmsg": "data format error"})
        if not msg.get("touser"):
            return self.reply({"errcode": 40003, "errmsg": "invalid openid"})
        if not msg.get("template_id"):
            return self.reply({"errcode": 40037, "errmsg": "invalid template_id"})
        if not isinstance(msg.get("data"), dict):
            return self.reply({"errcode": 47001, "errmsg": "data format error"})
        self.reply({"errcode": 0, "errmsg": "ok", "msgid": next(msgids)})

    def reply(self, obj, status=200):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=18103)
    ap.add_argument("--appid", default="wx0000message")
    ap.add_argument("--secret", default="message-weixin-secret")
    ARGS = ap.parse_args()
    ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler).serve_forever()
