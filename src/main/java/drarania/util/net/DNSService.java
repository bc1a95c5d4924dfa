/*
 * Sends DNS queries over UDP to an ordered list of name servers, with the configured server first
 * and the system resolvers after it. The public query tries each server in turn through one shared
 * socket with a 500 ms timeout. resolve and lookupAddress build a query, run it, and read the text
 * or the address of the first answer. lookupAddresses repeats address lookups to gather distinct
 * IPs.
 */
package drarania.util.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import drarania.config.ConfigurationManager;
import drarania.util.Logger;

import sun.net.dns.ResolverConfiguration;

public class DNSService {
    
	private List servers;
	private DatagramSocket socket;
	
	private static Logger logger = Logger.getInstance();

	/**
	 * Resolves each system name server string to an InetAddress, and returns null if the resolver
	 * reports no list.
	 */
	private static List getSystemServers() throws UnknownHostException
	{
		ResolverConfiguration rc = ResolverConfiguration.open();
		List servers = rc.nameservers();
		
		List dns = new LinkedList();

		if (servers == null)
			return null;
		
		for (Iterator i = servers.iterator(); i.hasNext();)
		{
			dns.add(InetAddress.getByName((String)i.next()));
		}
		
		return dns;
	}
	
	public DNSService() throws UnknownHostException {
		this(buildServerList());
	}
	
	/**
	 * The configured server is placed first, so it is tried before the system ones.
	 */
	private static List buildServerList() throws UnknownHostException
	{
		List servers = new LinkedList();
		
		/* Add the configured server first */
		servers.add(InetAddress.getByName(ConfigurationManager.getInstance().getDnsServer()));
		
		List systemServers = getSystemServers();
	    servers.addAll(systemServers);
	    
	    return servers;
	}
	
	private DNSService(List servers) 
	{
		socket = null;
		this.servers = servers;
		
		logger.info("DNS Servers:" + servers);
		if (null == socket) {
			try {
				socket = new DatagramSocket();
				// The receive timeout makes a silent server fail within 500 ms, so the next server
				// is tried.
				socket.setSoTimeout(500);
			} catch (IOException e) {
				System.err.println("exception: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Returns true only when a reply arrives within the timeout and parsing leaves answers
	 * non-null; send or receive errors, including the timeout, give false, and a reply longer than
	 * 512 bytes is cut to that length.
	 */
	private boolean query(final DnsMessage message, final InetAddress address) {
		if (null == address || null == message) {
			return false;
		}
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DatagramPacket packet;

		/* Write query into buffer */
		message.write(bs);
		byte[] sendBuffer = bs.toByteArray();

		/* Send packet */
		byte[] buffer = new byte[512];
		packet = new DatagramPacket(sendBuffer, bs.size(), address, 53);

		try {
			socket.send(packet);
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}

		/* Receive answer */
		try {

		    packet = new DatagramPacket(buffer, buffer.length);
		    socket.receive(packet);
			message.parse(packet.getData(), packet.getLength());
		}
		catch (IOException e)
		{
			return false;
		}

		if (message.answers != null)
			return true;
		
		return false;
	}
	
	/**
	 * Stops at the first server that answers; the same message object carries the parsed answers
	 * back to the caller.
	 */
	public final boolean query(final DnsMessage message) {
		for (Iterator i = servers.iterator(); i.hasNext();) {
			if (query(message, (InetAddress)i.next()))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Takes the low four bytes, highest first, as dotted decimal: 0xC0A80001 gives bytes 01, 00,
	 * A8, C0 for i = 0..3, printed as 192.168.0.1.
	 */
	private static String ipFromLong(final long iplong) {
		char[] ipChar = new char[4];
		for (int i = 0; i < 4; i++)
			ipChar[i] = (char) ((iplong >> (i << 3)) & 0xff);
		return "" + (int)ipChar[3] + "." + (int)ipChar[2] + "." + (int)ipChar[1] + "."
				+ (int)ipChar[0];
	}
	
	public final String resolve(String host) throws UnknownHostException {
		DnsMessage message = new DnsMessage(16, 1,
				host);
	
		if (query(message)) {
			if (message.answers == null) {
				throw new UnknownHostException(host);
			}
	
			// The loop returns on its first pass, so only the first answer is used; an empty
			// answers array falls through to null.
			for (int i = 0; i < message.answers.length; i++) {
				return (message.answers[i].text);
			}

		}

		return null;
	}

	private String lookupAddress(String host) throws UnknownHostException {
		DnsMessage message = new DnsMessage(1, 1,
				host);
	
		if (query(message)) {
			if (message.answers == null) {
				throw new UnknownHostException(host);
			}
	
			for (int i = 0; i < message.answers.length; i++) {
				return (ipFromLong(message.answers[i].address));
			}
		}
		return null;
	}

    /**
     * The TreeSet drops repeats, so a repeated IP costs a try without growing the set: with
     * minRequired 3 and maxTry 5, answers A, A, B, A, C stop after five tries with three IPs. A
     * null lookup or an interrupt ends the loop early with whatever was found.
     */
    public final Set lookupAddresses(final String directoryServer, final int minRequired, final int maxTry) throws UnknownHostException {
        Set ips = new TreeSet();
        int tries = 0;
        
        String ip;
        /* Call lookup up to maxTry times until we find minRequired addresses */
        while (tries < maxTry && ips.size() < minRequired) {
            ip = lookupAddress(directoryServer);
            if (ip != null) {
                ips.add(ip);

                try {
                    /* Wait briefly between requests */
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    logger.error("Interrupted waiting to retry DNS lookup", e);
                    break;
                }
            }
            else {
                break;
            }

            tries++;
        }   
        logger.info("Located " + ips.size() + " IP addresses");
        return ips;
	}
	
	public static void main(final String args[]) throws UnknownHostException
	{
		DNSService dns = new DNSService();
		String hostip = dns.lookupAddress("");
		System.out.println(hostip);
    }
}
