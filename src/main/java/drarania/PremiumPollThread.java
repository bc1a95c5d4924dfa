package drarania;

/**
 * Polling thread - checks every 5 seconds for a premium subscription for this user.
 */
final class PremiumPollThread extends Thread {
	
	/** tray icon manager that checks the account */
	private ConnectionController owner;
	
	PremiumPollThread(ConnectionController tOwner) {
		super();
		owner = tOwner;
	}
	
	@Override
	public final void run() {
		int count = 0;
		//poll every 5 seconds for 20 minutes
		while (count < 240) {
			
			// Stops as soon as the account is found premium.
			if (owner.refreshAccountType()) {
				return; //die if yes
			}
			try {
				//wait 5 seconds to continue poll, otherwise
				Thread.sleep(5 * 1000);
				count++;
			} catch (InterruptedException e) {
				//if interrupted stop polling
				ConnectionController.log.error("Interrupted checking premium status",e);
				return;
			}
		}
	}
}
