# Stand-in for the vendor's web servers: the web API (/device/*.php, /account/state.php), the IP
# check URL, the banner images, the analytics URL, the pairing and account pages, and the filter
# service (reached as an HTTP proxy: the client runs with -Dhttp.proxyHost pointing here).
# Answers the free tier: an account is premium only where its device record says so, which only
# tests write. Usage: webapi.py PORT STATE_DIR
import json, os, secrets, struct, subprocess, sys, threading, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

PORT, STATE = int(sys.argv[1]), sys.argv[2]
DEVICES = os.path.join(STATE, "devices.json")
lock = threading.Lock()
devices = json.load(open(DEVICES)) if os.path.exists(DEVICES) else {}
tokens = {}
filters = {"scheme": None}


def save():
	with open(DEVICES, "w") as f:
		json.dump(devices, f)


def blank_png(w, h):
	def chunk(kind, data):
		return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
	rows = b"".join(b"\0" + b"\xff" * 3 * w for _ in range(h))
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
			+ chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def issue_certificate(cn):
	"""Makes a new key and a certificate for it, signed by the test CA; returns (cert, key)."""
	out = subprocess.run(["openssl", "req", "-config", os.path.join(STATE, "leaf.cnf"), "-newkey", "ec",
			"-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes", "-keyout", "-", "-subj", "/CN=" + cn,
			"-CA", os.path.join(STATE, "ca.crt"), "-CAkey", os.path.join(STATE, "ca.key"), "-days", "365"],
			capture_output=True, text=True, check=True).stdout
	key = out[:out.index("-----BEGIN CERTIFICATE")]
	return out[len(key):], key


class Handler(BaseHTTPRequestHandler):
	def reply(self, body, ctype="application/json", code=200):
		if isinstance(body, dict):
			body = json.dumps(body)
		if isinstance(body, str):
			body = body.encode()
		self.send_response(code)
		self.send_header("Content-Type", ctype)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_POST(self):
		self.do_GET()

	def do_GET(self):
		url = urlsplit(self.path)
		q = {k: v[0] for k, v in parse_qs(url.query).items()}
		if self.command == "POST":
			body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode(errors="replace")
			q.update({k: v[0] for k, v in parse_qs(body).items()})
		route = url.path.rstrip("/")
		with lock:
			handler = ROUTES.get(route) or (banner if route.startswith("/resources/desktop/banners/") else None)
			if handler is None:
				return self.reply("Not found\n", "text/plain", 404)
			answer = handler(self, q)
		if isinstance(answer, dict) and "success" not in answer:
			answer = dict(answer, success=True)
		self.reply(*answer) if isinstance(answer, tuple) else self.reply(answer)


def failed(reason):
	return {"success": False, "error": reason}


def device(q, password=False):
	d = devices.get(q.get("id", ""))
	return d if d and (not password or d["password"] == q.get("password")) else None


def register(h, q):
	if not all(q.get(k) for k in ("id", "token", "password")):
		return failed("missing arguments")
	devices[q["id"]] = dict(token=q["token"], password=q["password"], name=q.get("name"),
			platform=q.get("platform"), version=q.get("version"), paired=False)
	save()
	return {"id": q["id"]}


def authconfig(h, q):
	if not device(q):
		return failed("unknown device")
	cert, key = issue_certificate(q["id"])
	return {"certificate": cert, "key": key}


def account_state(h, q):
	d = device(q)
	if not d:
		return failed("unknown device")
	tier = d.get("tier", "free")
	premium = tier == "premium"
	return {"is_paired": d["paired"] or premium, "user": d.get("user"), "tier": tier,
			"has_credit": premium, "days_remaining": 30 if premium else -1}


def start_pairing(h, q):
	if not device(q, True):
		return failed("unknown device or wrong password")
	token = secrets.token_urlsafe(16)
	tokens[token] = q["id"]
	return {"token": token}


def pair(h, q):
	d = devices.get(tokens.pop(q.get("pt", ""), ""))
	if not d:
		return ("<html><body>Unknown pairing token</body></html>", "text/html", 404)
	d.update(paired=True, user="user-%s@example.test" % q["pt"][:6])
	save()
	return ("<html><body>Device paired with %s</body></html>" % d["user"], "text/html")


def analytics(h, q):
	with open(os.path.join(STATE, "analytics.log"), "a") as f:
		f.write(json.dumps(q) + "\n")
	return ("OK\n", "text/plain")


def apply_filter(h, q):
	if q.get("filter", "").isdigit():
		filters["scheme"] = int(q["filter"])
		return ("Success\n", "text/plain")
	return ("Unknown filter\n", "text/plain")


def disable_filters(h, q):
	filters["scheme"] = None
	return ("Success\n", "text/plain")


def banner(h, q):
	return (blank_png(300, 60), "image/png")


ROUTES = {
	"/device/register.php": register,
	"/device/authconfig.php": authconfig,
	"/device/ip.php": lambda h, q: {"ip": h.client_address[0]},
	"/device/startpairing.php": start_pairing,
	"/account/state.php": account_state,
	"/ip": lambda h, q: (h.client_address[0], "text/plain"),
	"/pair": pair,
	"/account": lambda h, q: ("<html><body>Account page</body></html>", "text/html"),
	"/analytics": analytics,
	"/service/filter.php": apply_filter,
	"/service/disable.php": disable_filters,
}

if __name__ == "__main__":
	ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
