/*
 * Sends one probe to the tester's host and port on a worker thread, then reports the result
 * through setReachable.
 */
package drarania.connection.preflight;

final class UdpTestRunnable implements Runnable {
	private UdpTester tester;

	UdpTestRunnable(UdpTester tester) {
		this.tester = tester;
	}

	@Override
	public final void run() {
		boolean reachable = tester.sendProbe(tester.host, tester.port);
		tester.setReachable(reachable);
	}
}
