package org.zeroturnaround.javarebel;

/**
 * The keys for the different config files that JRebel reads.
 */
public interface LicensingConstants {
    String LICENSE_FILE_NAME = "jrebel.lic";
    String PREF_KEEP_LS_OFFLINE = "licensing.ls.keep-offline";
    String PROP_OFFLINE_LEASE_DURATION = "rebel.ide.offline_lease_duration"; 

    String COMPANY_NAME = "Example Vendor Ltd.";
    String SALES_EMAIL = "sales@vendor.example";
    String SUPPORT_EMAIL = "help@vendor.example";

    /**
     * This is a count of days, the same unit as the days argument of goOffline and goOfflineAuto.
     */
    int DEFAULT_OFFLINE_DAYS_DURATION = 7;
}
