/*
 * Checks whether a UDP host and port answer a fixed probe datagram. runTest starts up to three
 * UdpTestRunnable threads 200 ms apart. Each one calls sendProbe and passes the result to
 * setReachable, which ORs it into the volatile flag and wakes the waiting monitor. Once all three
 * are started, runTest waits on this object up to three times, 3000 ms each, and returns true as
 * soon as any probe has succeeded.
 */
package drarania.connection.preflight;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

import drarania.util.Logger;

public final class UdpTester {
	
	private final Logger log;

	private List threads;

	private volatile boolean reachable = false;
	
	public final String host;
	public final int port;
	
	public UdpTester(String host, int port, Logger log) {
		this.log = log;
		this.host = host;
		this.port = port;
		threads = new LinkedList();
	}

	public final boolean runTest() {
		final int threadcount = 3;
		Thread thread = null;
		int i;
		
		for (i = 0; i < threadcount; i++) {
			Runnable runnable = new UdpTestRunnable(this);
			thread = new Thread(runnable, "UDPTest-" + i);
			
			threads.add(thread);
			
			thread.start();
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// This is checked after each 200 ms pause, so an early reply stops more threads from
			// being started.
			if (reachable) {
				return true;
			}
		}
		
		synchronized(this) {
			// Each wait ends on a notify from setReachable or after 3 s. A failing probe also
			// wakes it, so the flag is checked after every wait.
			for (i = 0; i < threadcount; i++) {
				try {
					this.wait(3000);
					log.info("attempts left: " + (threadcount - i));
				} catch (InterruptedException e) {
					log.info("Interrupted waiting for UDP test result");
					Thread.currentThread().interrupt();
				}
				
				if (this.reachable) {
					return true;
				}
			}
		}
		
		return this.reachable;
	}

	/**
	 * Once a probe reports success, the value stays true; a failing probe that reports later does
	 * not set it back.
	 */
	public final synchronized void setReachable(boolean reachable) {
		this.reachable = this.reachable || reachable;
		// Wakes the wait in runTest so it can check the flag again.
		this.notify();
	}

	/*
	 * Converts a hexadecimal String representation to a byte array
	 */
	private static byte[] hexToBytes(String hexString) {
		int len = hexString.length();
		byte[] bytes = new byte[len / 2];
		
		// Each pair of hex digits makes one byte: the first digit is shifted left four bits and
		// the second is added, so "4f" gives 4*16+15 = 79.
		for (int i = 0; i < len; i += 2) {
			bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
			        .digit(hexString.charAt(i + 1), 16));
		}
		
		return bytes;
	}
	
	/**
	 * Sends a probe packet to the given host and waits for any response.
	 * @param hostname
	 * @param port
	 * @return true if a response was received
	 */
	final boolean sendProbe(String hostname, int port) {
		DatagramSocket ds = null;

		try {
			log.info("Creating socket");
			ds = new DatagramSocket();
			InetAddress ia = InetAddress.getByName(hostname);
			byte[] rdata = new byte[1024];

			final String hex = "38:76:cd:a4:be:7c:12:56:2c:c9:dc:0d:f7:ed:f9:"
			        + "45:7d:46:51:80:31:26:7c:e0:f2:6e:43:c3:07:00:00:00:01:4f:f3:35:c7:00:00:00:00:00";
			
			// Removing the colons leaves only digit pairs for hexToBytes.
			final String strippedHex = hex.replace(":", "");
			
			final byte[] data = hexToBytes(strippedHex);
			
			// wait maximum 1 second for response
			ds.setSoTimeout(1000);
			
			DatagramPacket packet = new DatagramPacket(data, data.length, ia,
			        port);
			
			log.info("Sending packet (" + data.length + " bytes)");
			ds.send(packet);
			
			packet = new DatagramPacket(rdata, rdata.length);
			
			log.info("Receiving packet");
			// This blocks until the 1 s timeout. A timeout throws an IOException, so the probe
			// returns false. Any reply counts as success, whatever it contains.
			ds.receive(packet);

		} catch (IOException ioe) {
			log.error("Problem testing UDP for " + hostname + ":" + port, ioe);
			return false;
		} finally {
			// The socket is closed whether the probe succeeded or failed.
			if (ds != null)
				ds.close();
		}
		
		return true;
	}
	
}
