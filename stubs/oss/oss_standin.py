#!/usr/bin/env python3
"""Stand-in for Aliyun OSS (Object Storage Service), for local runs of 001_message and 002_sylero.

It answers the object requests the Aliyun OSS Java SDK 3.18.x sends for the calls the project makes
(OssService in 001_message, OssObjects in 002_sylero): PutObject, GetObject (whole or one Range, incl.
x-oss-range-behavior: standard), HeadObject (getObjectMetadata), DeleteObject, and GET through presigned
URLs (V1 "Expires" or V4 "x-oss-date"+"x-oss-expires"; expiry is checked, the signature is not). The SDK
addresses buckets path-style for IP/loopback endpoints, so requests arrive as /<bucket>/<key>.
Buckets exist implicitly. Errors are OSS-shaped XML (<Error><Code>NoSuchKey</Code>...), on HEAD also as the
base64 "x-oss-err" header; every reply has an x-oss-request-id.

Object bytes live in <root>/<bucket>/<key>; metadata (Content-Type, ETag, Last-Modified, CRC64,
x-oss-meta-*, Content-Disposition, ...) as JSON in <root>/.meta/<bucket>/<key>.json.

Usage: python3 stubs/oss/oss_standin.py --port 18101 --root <dir>
"""
import argparse, base64, email.utils, hashlib, json, os, re, secrets, tempfile, threading, time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

BUCKET = re.compile(r"[a-z0-9][a-z0-9-]{1,61}[a-z0-9]")
STORED = ("content-type", "content-disposition", "content-encoding", "content-language", "cache-control", "expires")
LOCK = threading.Lock()

CRC_TABLE = []
for i in range(256):
    c = i
    for _ in range(8):
        c = (c >> 1) ^ 0xC96C5795D7870F42 if c & 1 else c >> 1
    CRC_TABLE.append(c)


def crc64(data, crc=0):
    """CRC-64/ECMA as OSS sends it in x-oss-hash-crc64ecma (unsigned decimal); chainable."""
    crc ^= 0xFFFFFFFFFFFFFFFF
    for b in data:
        crc = CRC_TABLE[(crc ^ b) & 0xFF] ^ (crc >> 8)
    return crc ^ 0xFFFFFFFFFFFFFFFF


class OssError(Exception):
    def __init__(self, status, code, message, headers=None):
        super().__init__(message)
        self.status, self.code, self.message, self.headers = status, code, message, headers or {}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    # Headers and body go out in separate writes; without this a kept-alive connection waits
    # on the client's delayed ACK for every reply.
    disable_nagle_algorithm = True
    root = "."

    def version_string(self):
        return "AliyunOSS"

    def log_message(self, fmt, *args):
        print("%s %s" % (self.log_date_time_string(), fmt % args), flush=True)

    # --- plumbing -------------------------------------------------------------------------
    def dispatch(self, action):
        self.request_id, self.body_read = secrets.token_hex(12).upper(), False
        try:
            url = urlsplit(self.path)
            self.query = parse_qs(url.query, keep_blank_values=True)
            parts = unquote(url.path).lstrip("/").split("/", 1)
            self.bucket, self.key = parts[0], (parts[1] if len(parts) > 1 else "")
            if not BUCKET.fullmatch(self.bucket):
                raise OssError(400, "InvalidBucketName", "The specified bucket is not valid.")
            if not self.key or len(self.key.encode()) > 1023 or any(s in ("", ".", "..") for s in self.key.split("/")):
                raise OssError(400, "InvalidObjectName", "The specified object is not valid.")
            self.data_path = os.path.join(self.root, self.bucket, *self.key.split("/"))
            self.meta_path = os.path.join(self.root, ".meta", self.bucket, *self.key.split("/")) + ".json"
            action()
        except OssError as e:
            self.error(e)
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True
        except Exception as e:  # answer like OSS would, keep serving
            self.log_message("internal error: %r", e)
            self.error(OssError(500, "InternalError", "We encountered an internal error. Please try again."))

    def reply(self, status, headers, body=b"", length=None):
        self.send_response(status)
        self.send_header("x-oss-request-id", self.request_id)
        for name, value in headers.items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body) if length is None else length))
        self.end_headers()
        if body and self.command != "HEAD":
            self.wfile.write(body)

    def error(self, e):
        xml = ('<?xml version="1.0" encoding="UTF-8"?>\n<Error>\n  <Code>%s</Code>\n  <Message>%s</Message>\n'
               '  <RequestId>%s</RequestId>\n  <HostId>%s</HostId>\n</Error>\n'
               % (e.code, e.message, self.request_id, self.headers.get("Host", ""))).encode()
        if self.command == "PUT" and not self.body_read:
            self.close_connection = True  # unread request body: do not reuse the connection
        headers = {"Content-Type": "application/xml", **e.headers}
        if self.command == "HEAD":
            headers["x-oss-err"] = base64.b64encode(xml).decode()
        self.reply(e.status, headers, xml)

    def load_meta(self):
        try:
            with open(self.meta_path, encoding="utf-8") as f:
                meta = json.load(f)
            return meta, open(self.data_path, "rb")
        except (FileNotFoundError, NotADirectoryError):
            raise OssError(404, "NoSuchKey", "The specified key does not exist.")

    # --- operations -----------------------------------------------------------------------
    def do_PUT(self):
        self.dispatch(self.put_object)

    def do_GET(self):
        self.dispatch(self.get_object)

    def do_HEAD(self):
        self.dispatch(self.get_object)

    def do_DELETE(self):
        self.dispatch(self.delete_object)

    def do_POST(self):
        self.dispatch(self.not_implemented)

    def not_implemented(self):
        raise OssError(501, "NotImplemented", "This stand-in serves only Put/Get/Head/DeleteObject.")

    def put_object(self):
        if self.query:
            self.not_implemented()
        if self.headers.get("Content-Length") is None:
            raise OssError(411, "MissingContentLength", "You must provide the Content-Length HTTP header.")
        remaining = int(self.headers["Content-Length"])
        tmp_dir = os.path.join(self.root, ".tmp")
        os.makedirs(tmp_dir, exist_ok=True)
        md5, crc = hashlib.md5(), 0
        fd, tmp = tempfile.mkstemp(dir=tmp_dir)
        try:
            with os.fdopen(fd, "wb") as out:
                while remaining > 0:
                    chunk = self.rfile.read(min(remaining, 1 << 20))
                    if not chunk:
                        raise ConnectionResetError("short body")
                    remaining -= len(chunk)
                    md5.update(chunk); crc = crc64(chunk, crc); out.write(chunk)
            self.body_read = True
            sent_md5 = self.headers.get("Content-MD5")
            if sent_md5 is not None and sent_md5 != base64.b64encode(md5.digest()).decode():
                raise OssError(400, "InvalidDigest", "The Content-MD5 you specified is not valid.")
            meta = {k: v for k, v in self.headers.items() if k.lower() in STORED or k.lower().startswith("x-oss-meta-")}
            meta = {k.lower() if k.lower().startswith("x-oss-meta-") else k.title(): v for k, v in meta.items()}
            meta.setdefault("Content-Type", "application/octet-stream")
            meta.update({"ETag": '"%s"' % md5.hexdigest().upper(), "Last-Modified": email.utils.formatdate(usegmt=True),
                         "x-oss-hash-crc64ecma": str(crc), "Content-MD5": base64.b64encode(md5.digest()).decode()})
            with LOCK:
                if self.headers.get("x-oss-forbid-overwrite", "").lower() == "true" and os.path.exists(self.meta_path):
                    raise OssError(409, "FileAlreadyExists", "The object you specified already exists and can not be overwritten.")
                for path in (self.data_path, self.meta_path):
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(self.meta_path + ".tmp", "w", encoding="utf-8") as f:
                    json.dump(meta, f)
                os.replace(tmp, self.data_path)
                os.replace(self.meta_path + ".tmp", self.meta_path)
        finally:
            if os.path.exists(tmp):
                os.unlink(tmp)
        self.reply(200, {k: meta[k] for k in ("ETag", "x-oss-hash-crc64ecma", "Content-MD5")})

    def check_presigned(self):
        """Presigned URLs carry their expiry in the query; the signature itself is not checked."""
        q = {k: v[0] for k, v in self.query.items()}
        if "Expires" in q:
            deadline = int(q["Expires"])
        elif "x-oss-expires" in q and "x-oss-date" in q:
            start = datetime.strptime(q["x-oss-date"], "%Y%m%dT%H%M%SZ").replace(tzinfo=timezone.utc)
            deadline = start.timestamp() + int(q["x-oss-expires"])
        else:
            return
        if time.time() > deadline:
            raise OssError(403, "AccessDenied", "Request has expired.")

    def get_object(self):
        self.check_presigned()
        with LOCK:
            meta, data = self.load_meta()
        with data:
            size = os.fstat(data.fileno()).st_size
            status, start, end = 200, 0, size - 1
            headers = {**meta, "Accept-Ranges": "bytes", "x-oss-object-type": "Normal", "x-oss-storage-class": "Standard"}
            m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
            if m and m.group(1) + m.group(2):
                standard = self.headers.get("x-oss-range-behavior", "").lower() == "standard"
                if m.group(1):
                    first, last = int(m.group(1)), int(m.group(2)) if m.group(2) else size - 1
                else:
                    first, last = max(size - int(m.group(2)), 0), size - 1
                if first >= size or first > last:
                    if standard:
                        raise OssError(416, "InvalidRange", "The requested range cannot be satisfied.",
                                       {"Content-Range": "bytes */%d" % size})
                elif last < size or standard:
                    status, start, end = 206, first, min(last, size - 1)
                    headers["Content-Range"] = "bytes %d-%d/%d" % (start, end, size)
                    headers.pop("Content-MD5", None)
            length = max(end - start + 1, 0)
            self.reply(status, headers, length=length)
            if self.command == "HEAD":
                return
            data.seek(start)
            while length > 0:
                chunk = data.read(min(length, 1 << 20))
                if not chunk:
                    break
                self.wfile.write(chunk)
                length -= len(chunk)

    def delete_object(self):
        if self.query:
            self.not_implemented()
        with LOCK:
            for path in (self.data_path, self.meta_path):
                try:
                    os.unlink(path)
                except (FileNotFoundError, NotADirectoryError):
                    pass
        self.reply(204, {})


def main():
    parser = argparse.ArgumentParser(description="Aliyun OSS stand-in")
    parser.add_argument("--port", type=int, default=18101)
    parser.add_argument("--root", required=True)
    args = parser.parse_args()
    Handler.root = os.path.abspath(args.root)
    os.makedirs(Handler.root, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("OSS stand-in on http://127.0.0.1:%d, root %s" % (args.port, Handler.root), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
