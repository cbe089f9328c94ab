package com.telvelix.model.util;

/**
 * How a referrer's commission on an item is given.
 */
public enum ReferralCommissionType {
	/**
	 * Passed to calculateReferrerCommissionRate to choose how the rate is worked out.
	 */
	PERCENTAGE, FIXED_AMOUNT
}
