#!/usr/bin/env python3
"""Stand-in for the company's notification service, which can't be had on this bench.

It listens on localhost and takes the POST that util.EmailService sends to
/v1/notification/publishsmsemail. Each endpoint of the JSON body is delivered by writing its
message to a file named after the endpoint in the outbox folder, and its endpoint and subject
are printed. Usage: python3 stubs/notification_service.py [PORT] [OUTBOX]  (8025, outbox)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8025
OUTBOX = sys.argv[2] if len(sys.argv) > 2 else "outbox"


class NotificationHandler(BaseHTTPRequestHandler):

    def do_POST(self):
        if self.path != "/v1/notification/publishsmsemail":
            self.send_error(404)
            return
        request = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        os.makedirs(OUTBOX, exist_ok=True)
        for endpoint in request["endpoints"]:
            with open(os.path.join(OUTBOX, endpoint["endpoint"] + ".html"), "w", encoding="utf-8") as mail:
                mail.write(endpoint["message"])
            print(f"{request['region']} {endpoint['protocol']} to {endpoint['endpoint']}: {endpoint['subject']}", flush=True)
        self.send_response(200)
        self.end_headers()


HTTPServer(("localhost", PORT), NotificationHandler).serve_forever()
