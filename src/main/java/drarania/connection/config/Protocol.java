package drarania.connection.config;

/**
 * Transport of an OpenVPN server entry; the lower-case name is the openvpn "proto" value.
 */
public enum Protocol {
	UDP, TCP
}
