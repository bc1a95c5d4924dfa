package drarania.util.net;

import java.util.List;
import java.util.Set;

/**
 * A generated server domain with the addresses of its A records and the ports of its TXT record.
 */
public final class FluxDomain {
	private final String name;
	private final Set addresses;
	private final List ports;

	FluxDomain(String name, Set addresses, List ports) {
		this.name = name;
		this.addresses = addresses;
		this.ports = ports;
	}

	public final Set getAddresses() {
		return this.addresses;
	}

	/** The ports, as Integer, in TXT record order. */
	public final List getPorts() {
		return this.ports;
	}

	@Override
	public final String toString() {
		return this.name + " " + this.addresses + " " + this.ports;
	}
}
