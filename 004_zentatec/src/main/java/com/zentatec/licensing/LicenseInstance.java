package com.zentatec.licensing;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Logger;

/**
 * Represents one license record: a feature/sub-feature with a value and
 * a period of validity.
 */
public class LicenseInstance implements Comparable {

	static private Logger logger = Logger.getLogger("com.zentatec.licensing.LicenseInstance");

	/**
	 * Warning period before, and grace period after, the expiry date.
	 */
	private final int licenseExpiryWarningPeriodDays;
	private final int licenseExpiryGracePeriodDays;

	/**
	 * The id of the license that generated this.
	 */
	private final String licenseId;

	/**
	 * The 'feature'
	 */
	private final String feature;
	private final String subFeature;

	/**
	 * Start date for a 'period of validity'
	 */
	private Date startDate;

	/**
	 * End date for a 'period of validity'
	 */
	private Date expiryDate;

	/**
	 * The licensed quantity.
	 */
	private int value;

	/**
	 * This is not used by the engine but is useful for logging
	 */
	private String file;

	/**
	 * Basic constructor
	 */
	public LicenseInstance (String licenseId, String feature,
	        String subFeature, int licenseExpiryWarningPeriodDays,
	        int licenseExpiryGracePeriodDays) {

		// A start of epoch 0 makes the license valid from any later date. An expiry of epoch 0
		// marks it perpetual, as isPerpetual tests.
		startDate = new Date(0); // dflt is 'perpetual'
		expiryDate = new Date(0);
		value = 0;

		this.licenseId = licenseId;
		this.feature = feature;
		this.subFeature = subFeature;
		this.licenseExpiryWarningPeriodDays = licenseExpiryWarningPeriodDays;
		this.licenseExpiryGracePeriodDays = licenseExpiryGracePeriodDays;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setFile(String file) {
		this.file = file;
	}

	/**
	 * @return int
	 */
	public int getValue() {
		return value;
	}

	/**
	 * @return String
	 */
	public String getID() {
		return licenseId;
	}

	/**
	 * Case-insensitive match on feature and sub-feature.
	 */
	public boolean matchesByName(String feature, String subFeature) {

	    // Both arguments must be non-null. Lower-casing uses the default locale.
	    return ((this.feature.toLowerCase().equals(feature.toLowerCase())) &&
                (this.subFeature.toLowerCase().equals(subFeature.toLowerCase())));
	}

    /**
	 * A license is perpetual IF
	 * 	- no 'expiry date'
	 *  - or, 'expiry date' is 0
	 */
	public boolean isPerpetual() {
	    // An expiry exactly at the epoch cannot be told apart from "no expiry".
	    return ((expiryDate == null) || (expiryDate.getTime() == 0));
	}

	/**
	 * @param d - date to check on
	 * @return boolean - true if 'd' is before 'start date'
	 */
	public boolean isBeforeValid(Date d) {
        return d.before(startDate);
	}

	/**
	 * @param d - date to check on
	 * @return boolean - true if 'd' is within the warning period before 'expiry date'
	 */
	public boolean isWarningPeriod(Date d) {
		// If 'perpetual' - return false

		if (isPerpetual()) {
			// Perpetual licenses never warn. The window below is exclusive at both ends, so d
			// exactly at expiry, or exactly at expiry minus the warning days, is outside it.
			return false;
		}

		// If no 'warning period' - return false

		if (licenseExpiryWarningPeriodDays == 0) {
			return false;
		}

		// Question is whether Date 'd' falls within:
		//     [expiry - warning, expiry]

		return (expiryDate.after(d)
				&& dateAddDays(expiryDate, -licenseExpiryWarningPeriodDays).before(d));
	}

	/**
	 * @param d - date to check on
	 * @return boolean - true if 'd' is within the grace period after 'expiry date'
	 */
	public boolean isGracePeriod(Date d) {
		// If 'perpetual' - return false
		if (isPerpetual())
			return false;

		// If no 'grace period' - return false
		if (licenseExpiryGracePeriodDays == 0) {
			// The window is exclusive at both ends. With an expiry of 10 March and 5 grace days, d
			// must lie strictly between 10 and 15 March.
			return false;
		}

		// Question is whether Date 'd' falls within:
		//     [expiry, expiry + grace]

		return (expiryDate.before(d) && dateAddDays(expiryDate, licenseExpiryGracePeriodDays).after(d));
	}

	/**
	 * @param d - date to check on
	 * @return bool
	 */
	public boolean isExpired(Date d) {

		// If 'perpetual' - return false
		if (isPerpetual())
			return false;

		return (dateAddDays(expiryDate, licenseExpiryWarningPeriodDays).before(d));
	}

	/**
	 * @param d - date to check on
	 * @return boolean - true if 'd' is not before start date and the license is not expired
	 */
	public boolean isValid(Date d) {
		// Begin/expiry dates
		return ((!isBeforeValid(d)) && (!isExpired(d)));
	}

    /**
     * Effective expiry date is getExpiryDate() + licenseExpiryGracePeriod
     *
     * For perpetual licenses, this is irrelevant.
     */
    public Date getEffectiveExpiryDate() {
		// For a perpetual license, expiryDate is the epoch, so this returns epoch plus the grace
		// days.
		return dateAddDays(expiryDate, licenseExpiryGracePeriodDays);
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    /**
     * @return the day after the expiration date
     */
    public Date getDayAfterExpiryDate() {
        return dateAddDays(expiryDate, 1);
    }

    /**
     * Adds whole calendar days in the default time zone, keeping the time of day across month ends
     * and DST changes. For example, 30 January plus 2 days gives 1 February. Returns a new Date
     * and leaves the input unchanged.
     */
    private Date dateAddDays(Date date, int days) {
    	Calendar newdate= new GregorianCalendar();
    	newdate.setTime(date);
    	newdate.add(Calendar.DAY_OF_MONTH, days);
    	return newdate.getTime();
    }

	/**
	 * Decides whether this license is better than 'other'.
	 *
	 * Order of precedence:
	 * - higher value
	 * - perpetual over non-perpetual
	 * - later expiry date
	 * - later start date
	 * Ties count as 'this' being better.
	 *
	 * @param other - license to compare with
	 *
	 * @return boolean
	 */
	public boolean isBetterThan (LicenseInstance other) {


		if (other == null) {

			// Nothing to compare with: 'this' is the better one.

			return true;
		}

		// Compare by value first.

		if (this.value > other.value) return true;
		// Value dominates: a higher value wins even over a perpetual license or a later expiry.
		if (this.value < other.value) return false;

		// If 'this' is perpetual and 'other' is not - this is better.

		if (this.isPerpetual() &&
		        ! other.isPerpetual()) return true;

		// If 'other' is perpetual and 'this' is not - 'other' is better

		if (! this.isPerpetual() &&
		        other.isPerpetual()) return false;

		// If both perpetual, the start date decides: select latest!

		if (this.isPerpetual() &&
		        other.isPerpetual()) return (this.compareTo(other) >= 0);

		// by guard, we know both are non-perpetual
		// so latest expiry is 'better'

		if (this.expiryDate.after(other.expiryDate)) return true;

		// Equal expiry times fall through to the start-date comparison.
		if (other.expiryDate.after(this.expiryDate)) return false;

		// Same value and same expiry date: use start-date as ultimate decider

		int comp = this.compareTo(other);

		// The later start date wins. Equal start dates also count as 'this' being better.
		if (comp > 0) return true;
		if (comp < 0) return false;

		// Can't differentiate! Conclude 'that <= this'

		return true;
	}

	/**
	 * Orders licenses by their start date.
	 */
	public int compareTo (Object obj) {

		// Throws ClassCastException for other types. A null startDate on either side throws
		// NullPointerException below.
		LicenseInstance lobj = (LicenseInstance) obj;

		/* Effectively: <Start dates are same> ? 0 :
		 * 	 <Other's start date is later> ? -1 : 1 ;
		 */

		if (startDate.before(lobj.startDate)) return -1;
		if (startDate.after (lobj.startDate)) return 1;
		return 0;
	}

	/**
	 * @return String
	 */
	@Override
	public String toString () {

		return "LicenseInstance: " + "licenseId: " + this.licenseId + " feature: " + this.feature
				+ " subFeature: " + this.subFeature + " startDate: " + this.startDate
				+ " expiryDate: " + this.expiryDate + " value: " + this.value + " file: "
				+ this.file;
	}
}
