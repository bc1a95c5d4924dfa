package drarania;

/**
 * Class to represent the state of the user's account.
 * 
 * UNPAIRED
 * The user's account is not paired with this device.
 * 
 * FREE
 * The user's account is free (no premium access) 
 * and cannot be upgraded.
 * 
 * UPGRADEABLE
 * The user's account is free, but the user can still upgrade
 * 
 * PREMIUM
 * The user's account has premium access
 */
public enum AccountState {
	/**
	 * Constants run from no pairing up to full premium access.
	 */
	UNPAIRED,
	FREE,
	UPGRADEABLE,
	PREMIUM
}
