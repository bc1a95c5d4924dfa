package drarania.util.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A DNS query for one name (RFC 1035 wire format) and the answers of its reply. A (1) and TXT
 * (16) records are read; answers stays null until a reply with at least one answer of the asked
 * type is parsed.
 */
public final class DnsMessage {

	public static final class Answer {
		/** A record: the IPv4 address, first octet in the highest byte. */
		public long address;
		/** TXT record: its character strings joined. */
		public String text;
	}

	public Answer[] answers = null;

	private final int id;
	private final int type;
	private final int qclass;
	private final String name;

	public DnsMessage(int type, int qclass, String name) {
		this.id = new Random().nextInt(0x10000);
		this.type = type;
		this.qclass = qclass;
		this.name = name;
	}

	/** Writes the query: header with recursion desired, then the question. */
	public final void write(OutputStream out) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		writeShort(b, id);
		writeShort(b, 0x0100);
		writeShort(b, 1);
		writeShort(b, 0);
		writeShort(b, 0);
		writeShort(b, 0);
		for (String label : name.split("\\.")) {
			if (label.length() == 0) {
				continue;
			}
			byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
			b.write(bytes.length);
			b.write(bytes, 0, bytes.length);
		}
		b.write(0);
		writeShort(b, type);
		writeShort(b, qclass);
		try {
			b.writeTo(out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void writeShort(ByteArrayOutputStream b, int value) {
		b.write((value >> 8) & 0xff);
		b.write(value & 0xff);
	}

	/** Reads the reply in data[0..length); a reply that is not for this query throws. */
	public final void parse(byte[] data, int length) throws IOException {
		this.answers = null;
		try {
			if (length < 12 || readShort(data, 0) != id || (data[2] & 0x80) == 0) {
				throw new IOException("Not a reply to this query");
			}
			int rcode = data[3] & 0x0f;
			int qdcount = readShort(data, 4);
			int ancount = readShort(data, 6);
			int pos = 12;
			for (int i = 0; i < qdcount; i++) {
				pos = skipName(data, pos, length) + 4;
			}
			if (rcode != 0) {
				return;
			}
			List<Answer> found = new ArrayList<Answer>();
			for (int i = 0; i < ancount; i++) {
				pos = skipName(data, pos, length);
				int rtype = readShort(data, pos);
				int rdlength = readShort(data, pos + 8);
				int rdata = pos + 10;
				pos = rdata + rdlength;
				if (pos > length) {
					throw new IOException("Truncated answer");
				}
				if (rtype != type) {
					continue;
				}
				Answer answer = new Answer();
				if (rtype == 1 && rdlength == 4) {
					answer.address = ((long) (data[rdata] & 0xff) << 24) | ((data[rdata + 1] & 0xff) << 16)
							| ((data[rdata + 2] & 0xff) << 8) | (data[rdata + 3] & 0xff);
				} else if (rtype == 16) {
					StringBuilder text = new StringBuilder();
					int p = rdata;
					while (p < pos) {
						int len = data[p] & 0xff;
						text.append(new String(data, p + 1, Math.min(len, pos - p - 1), StandardCharsets.UTF_8));
						p += len + 1;
					}
					answer.text = text.toString();
				} else {
					continue;
				}
				found.add(answer);
			}
			if (!found.isEmpty()) {
				this.answers = found.toArray(new Answer[0]);
			}
		} catch (IndexOutOfBoundsException e) {
			throw new IOException("Malformed DNS reply", e);
		}
	}

	private static int readShort(byte[] data, int pos) {
		return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
	}

	/** Returns the position after the (possibly compressed) name that starts at pos. */
	private static int skipName(byte[] data, int pos, int length) throws IOException {
		while (true) {
			if (pos >= length) {
				throw new IOException("Truncated name");
			}
			int len = data[pos] & 0xff;
			if (len == 0) {
				return pos + 1;
			}
			if ((len & 0xc0) == 0xc0) {
				return pos + 2;
			}
			pos += len + 1;
		}
	}
}
