#!/usr/bin/env python3
"""Stand-in for the app's server API: serves stubs/servers.json and a download for the speed test.

Usage: python3 stubs/api_server.py [port]   (8765 by default)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "servers.json")) as f:
    SERVERS = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = self.path.strip("/").split("/")
        if parts == ["servers"]:
            self.send_json(200, {"success": True, "data": {"servers": SERVERS}})
        elif len(parts) == 2 and parts[0] == "servers":
            found = [s for s in SERVERS if str(s["id"]) == parts[1]]
            if found:
                self.send_json(200, {"success": True, "data": {"server": found[0]}})
            else:
                self.send_json(404, {"success": False})
        elif parts == ["speedtest"]:
            self.send_body(200, "application/octet-stream", bytes(2000000))
        else:
            self.send_json(404, {"success": False})

    def send_json(self, status, body):
        self.send_body(status, "application/json", json.dumps(body).encode())

    def send_body(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
