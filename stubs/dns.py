# Stand-in for the vendor's DNS (server lookup and flux domains): answers every A query with
# 127.0.0.1 and every TXT query with the VPN port(s) given on the command line; other types get an
# empty answer. Usage: dns.py PORT TXT_TEXT
import socket, struct, sys

PORT, TXT = int(sys.argv[1]), sys.argv[2].encode()


def answer(query):
	ident, flags = struct.unpack(">HH", query[:4])
	end = 12
	while query[end]:
		end += query[end] + 1
	qtype, qclass = struct.unpack(">HH", query[end + 1:end + 5])
	question = query[12:end + 5]
	if qtype == 1:
		rdata = socket.inet_aton("127.0.0.1")
	elif qtype == 16:
		rdata = b"".join(bytes([len(TXT[i:i + 255])]) + TXT[i:i + 255] for i in range(0, len(TXT), 255))
	else:
		rdata = None
	header = struct.pack(">HHHHHH", ident, 0x8180 | (flags & 0x7900), 1, 1 if rdata else 0, 0, 0)
	if rdata is None:
		return header + question
	return header + question + struct.pack(">HHHIH", 0xC00C, qtype, qclass, 0, len(rdata)) + rdata


if __name__ == "__main__":
	sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
	sock.bind(("127.0.0.1", PORT))
	while True:
		data, peer = sock.recvfrom(512)
		try:
			sock.sendto(answer(data), peer)
		except (IndexError, struct.error):
			pass
