package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Licensing API provides methods that manage client licensing (activation from file or key,
 * online/offline leases, etc.).
 */
public interface Licensing {

    /**
     * @return SDKLicenseInfo object, which contains all of the details about the current license (if present)
     */
    SDKLicenseInfo getCurrentLicense() throws ActivationException;

    /**
     * Given provided key string and email, asks License Server for the license.
     * This method does activate JRebel as it may return either License or confirmation link via email.
     * @param key string for activation
     * @param email Email
     * @return For successful activation provides an License Server license object.  
     * For pending activation an exception is thrown and the explanation is returned via its details.
     * @throws ActivationException when activation failed
     * @throws ExpiredLicenseException If valid license but expired
     */
    SDKLicenseInfo activateFromKey(final String key, String email) throws ActivationException, ExpiredLicenseException;

    /**
     * Given File object, activates JRebel with that license. 
     * @param file File to activate JRebel with
     * @return SDKLicenseInfo license object extracted from given file
     * @throws ActivationException is thrown for:
     * <ul>
     * <li>File not present
     * <li>Invalid license file
     * <li>Valid license but expired
     * <li>Any other failure
     * </ul>
     */
    SDKLicenseInfo activateFromFile(File file) throws ActivationException;

    /**
     * Initializes lease pinging if JRebel is licensed via LicenseServer and doesn't have stored lease.
     * Should be called every time JRebel is starting up, so that on every start new lease is obtained.
     * <br><b>NOTE:</b> should be called only when JRebel is licensed via License Server.
     * @throws ActivationException is thrown by any fault, get cause for details.
     */
    void goOnline() throws ActivationException;

    /** 
     * For offline lease -- requests new lease from LicenseServer for given days. 
     * <br><b>NOTE:</b> Should only be called when JRebel is licensed via License Server.
     * @param days number of days required for offline activation
     */
    void goOffline(final int days) throws ActivationException;
    
    /**
     * The same as {@link Licensing#goOffline(int)}, but it just tries to get an offline lease.
     * Doesn't inform users if it fails, just keeps lease for the next use.
     * @param days
     * @throws ActivationException
     */
    void goOfflineAuto(final int  days) throws ActivationException;
    
    /**
     * Get the status explaining why previous activation required
     * It is possible to provide several steps of activation.
     * We need to go step by step.
     * @return Status explaining why previous activation required
     */
    ActivationException getPendingStatus();
    
    /**
     * Adds info to storage that there was event that JRebel is used. Till the event JRebel is not a real trial.
     * It is expected that should be called once evaluation login mode has been used.
     */
    void wasEvalHere() throws ActivationException;
    void getTrialEnd() throws ActivationException;

    /**
     * @return GUID for current license manager
     */
    String getGuid();

    /**
     * Sometimes is required to ensure that JRebel can connect to the LicenseServer.
     */
    void checkLicenseServerAvailability();

    void stopLeaseManager();


    /* Exceptions and confirmation */

    class ActivationException extends Exception {

        /**
         * Keep this fixed so that the serialized form of the exception stays compatible.
         */
        private static final long serialVersionUID = 642L;

        /** Error saving temporary file */
        public final static int TEMP_FILE_WRITE = 1;
        /** Error saving license file */
        public final static int LICENSE_FILE_WRITE = 2;
        /** Invalid license */
        public final static int INVALID_LICENSE = 3;
        /** jrebel.properties not writable */
        public final static int PROPERTIES_FILE_WRITE = 4;
        /** Error connection to license server */
        public final static int LS_CONNECT_FAILURE = 5;
        /** License Server not configured */
        public final static int LS_NOT_CONFIGURED = 6;
        /** Invalid license key */
        public final static int INVALID_KEY_STRING = 7;
        /** License has expired */
        public final static int LICENSE_EXPIRED = 9;
        /** Provided license file does not exist or is unreadable. */
        public final static int FILE_DOES_NOT_EXIST = 11;

        /**
         * Codes 12 to 17 describe the email-confirmation flow. Only 12, 13, 14 and 16 count as
         * pending in isManagedLicensePendingCode; 15 and 17 do not.
         */
        public final static int REBEL_CLIENT_PENDING = 12;
        public final static int REBEL_CLIENT_CONFIRMED = 13;
        public final static int REBEL_CLIENT_TIMED_OUT = 14;
        public final static int CONFIRMATION_EMAIL_FAILED = 15;
        public final static int REBEL_CLIENT_ACTIVATED = 16;
        /**
         * No translateFaultCode case exists for this code, so without a message it gets the
         * default text.
         */
        public final static int REBEL_CLIENT_NEW = 17;
        public final static int TRIAL_LICENSE_EXPIRED = 18;
        public final static int TRIAL_RECORD_FOUND = 19;
        public static final int LS_CONNECT_FAILURE_GO_ONLINE_FAILED = 20;
        public static final int LS_OFFLINE_SEAT_EXISTS = 21;
        public static final int LS_ACTIVATION_WITHIN_LIMIT = 22;
        public static final int REBEL_USER_BLOCKED = 23;
        /**
         * Like 17, this has no case in translateFaultCode and falls to the default text. The
         * numbers 8, 10 and 24 are unused.
         */
        public static final int OFFLINE_LEASES_FORBIDDEN = 25;

        /**
         * This is left non-final so that ExpiredLicenseException can replace the code after the
         * super constructor has run.
         */
        protected int faultCode;
        protected SDKLicenseInfo licenseInfo;

        private final LicensingMessage message;

        /**
         * info must be non-null because it is dereferenced here. If its error message is null or
         * blank, the text becomes "Invalid license." from the code.
         */
        public ActivationException(SDKLicenseInfo info) {
            this(INVALID_LICENSE, null, info.getErrorMessage(), info);
        }
        
        public ActivationException(int faultCode, Exception cause) {
            this(faultCode, cause, null);
        }

        public ActivationException(int faultCode, Exception cause, LicensingMessage message) {
            this(faultCode, cause, message, null);
        }

        public ActivationException(int faultCode, Exception cause, LicensingMessage message, SDKLicenseInfo info) {
            // The exception text is worked out by a static helper because nothing may run before
            // super(). An explicit, non-blank message wins over the code's translation.
            super(getMessage(message, faultCode, info), cause);
            this.faultCode = faultCode;
            this.licenseInfo = info;
            // This calls Throwable.getMessage(), not the static helper. It wraps the already
            // computed text, so getErrorMessage and getErrorText never see a null message.
            this.message = message == null ? new LicensingMessage(getMessage()) : message;
        }

        public LicensingMessage getErrorMessage() {
            return this.message;
        }

        public String getErrorText() {
            return this.message.getText();
        }

        private static String getMessage(LicensingMessage message, int faultCode, SDKLicenseInfo info) {
            // A null or blank message falls back to the fault-code text. For example, code 5 with
            // no message gives "Error connecting to License Server."
            return (message == null || message.isBlank()) ? translateFaultCode(faultCode, info) : message.getText();
        }

        public int getFaultCode() {
            return faultCode;
        }

        public SDKLicenseInfo getLicenseInfo() {
            return licenseInfo;
        }

        public static boolean isManagedLicensePendingException(ActivationException e) {
            // This tolerates null and treats it as not pending.
            if(e == null) return false;
            return isManagedLicensePendingCode(e.getFaultCode());
        }

        public static boolean isManagedLicensePendingCode(int faultCode) {
            // Codes 12, 13, 14 and 16 mean the activation is still in the email-confirmation flow
            // and is not a final failure.
            switch (faultCode) {
                case REBEL_CLIENT_PENDING:
                case REBEL_CLIENT_CONFIRMED:
                case REBEL_CLIENT_TIMED_OUT:
                case REBEL_CLIENT_ACTIVATED:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * This method checks if asking for new activation without waiting to 1 hour since last activation is possible
         * @param ae exception that was received
         * @return if activation is allowed within one hour or if we can't activate yet and need to wait.
         */
        public static boolean isWithinPreviousActivationLimit(ActivationException ae) {
            // ae must be non-null. Unlike isManagedLicensePendingException, this dereferences it
            // without a check.
            return ae.getFaultCode() == LS_ACTIVATION_WITHIN_LIMIT;
        }

        private static String translateFaultCode(final int faultCode, SDKLicenseInfo info) {
            switch (faultCode) {
                case TEMP_FILE_WRITE:
                    return "Error saving temporary file.";
                case LICENSE_FILE_WRITE:
                    return "Error saving license file.";
                case INVALID_LICENSE:
                    return "Invalid license.";
                case PROPERTIES_FILE_WRITE:
                    return "Activation failed: jrebel.properties not writable.";
                case LS_CONNECT_FAILURE:
                    return "Error connecting to License Server.";
                case LS_NOT_CONFIGURED:
                    return "License Server not configured?";
                case INVALID_KEY_STRING:
                    return "Invalid license code.";
                case LICENSE_EXPIRED:
                    return "The license has expired.";
                case FILE_DOES_NOT_EXIST:
                    return "The provided License file does not exist or is unreadable.";
                case REBEL_CLIENT_PENDING:
                    return "Validation link sent to email provided. Click it to activate.";
                case REBEL_CLIENT_CONFIRMED:
                    return "License activated successfully.";
                case REBEL_CLIENT_TIMED_OUT:
                    return "Activation expired. Please re-activate JRebel.";
                case CONFIRMATION_EMAIL_FAILED:
                    return "Sending validation email failed. Contact License Server administrator.";
                case REBEL_CLIENT_ACTIVATED:
                    return "Email confirmed. You can now activate JRebel.";
                case TRIAL_LICENSE_EXPIRED:
                    return "The trial license has expired.";
                case TRIAL_RECORD_FOUND:
                    return "Found trial license footstep.";
                case LS_CONNECT_FAILURE_GO_ONLINE_FAILED:
                    // This text alone carries HTML markup, so a plain-text display will show the
                    // anchor tag.
                    return "Failed to contact License Server. Offline seat not removed. " +
                        "Refer to License Server manual for <a href=\"https://docs.vendor.example/license-server/configuration.html#delete-offline\">forced offline seat deletion</a>.";
                case LS_OFFLINE_SEAT_EXISTS:
                    return "Cannot reactivate JRebel with an active offline seat. "
                            + "Deactivate offline seat (go online) to return it to the License Server.";
                case LS_ACTIVATION_WITHIN_LIMIT:
                    return "Activation failed. Previous activation less than 1h ago.";
                case REBEL_USER_BLOCKED:
                    return "User blocked. Contact License Server administrator.";
                default:
                    // This is reached only for codes without a case, such as 17 or 25. When an
                    // evaluation license's end date has passed, it reports the used-up trial
                    // instead of the generic text. getValidUntil must then be non-null.
                    if (info != null && info.getLicenseType() == LicenseType.EVALUATION){
                        if (info.getValidUntil().before(Calendar.getInstance()))
                                return "You have already used up your 14-day JRebel trial period. \nTo extend the period, please contact "+ LicensingConstants.SALES_EMAIL;
                    }
                    // For example, code 25 gives "An internal license error(25) occurred".
                    return "An internal license error("+faultCode+") occurred";
            }
        }
    }

    /**
     * The exception text is built with INVALID_LICENSE during super(licInfo). Reassigning
     * faultCode afterwards does not change that text.
     */
    class ExpiredLicenseException extends ActivationException {

        private static final long serialVersionUID = 642L;

        public ExpiredLicenseException(SDKLicenseInfo licInfo) {
            // licInfo must be non-null, because the parent constructor reads its error message.
            super(licInfo);
            this.faultCode = ActivationException.LICENSE_EXPIRED;
        }

    }

    /**
     * Implementations must be serializable, because ActivationException keeps a reference to this
     * info.
     */
    interface SDKLicenseInfo extends Serializable {
        /**
         * Returns the source of the license.
         * FILE - if the license was supplied by an external file
         * SERVER - if the license was supplied by JRebel License Server
         * @return  the license source
         */
        LicenseSource getLicenseSource();

        /**
         * Returns the type of license JRebel is running under.
         * Value is acquired from License Server or license file.
         * @return the license type
         */
        LicenseType getLicenseType();

        /**
         * Is the license valid
         * @return license validation status
         */
        boolean isValid();
        /**
         *
         * @return starting date for licence to be valid
         */
        Calendar getValidFrom();
        /**
         *
         * @return end date for licence to be valid
         */
        Calendar getValidUntil();

        /**
         * @return  full name of the licensee (user)
         */
        String getLicenseeName();
        /**
         * @return first name of the licensee (user)
         */
        String getFirstName();
        /**
         * @return last name of the licensee (user)
         */
        String getLastName();

        /** 
         * @return name of the licensed organization/company
         */
        String getLicenseeOrganization();
        /**
         * @return School/Group
         */
        String getAdditionalInfo();
        /**
         * @return email of the licensee (user)
         */
        String getEMail();

        /**
         * @return whether this license is an offline lease
         */
        boolean isOfflineLease();
        /**
         * Returns the URL to which to ping for lease renewal. Null if JRebel is not licensed from License Server or current lease is offline lease.
         * @return location of the license
         */
        URI getLicenseLocation();
        /**
         * @return license file if used
         */
        File getLicenseFile();
        /**
         * Returns the message object containing text meant to be displayed to the developer.
         *
         * @return message object or null if none
         */
        LicensingMessage getErrorMessage();
        /**
         * if extra is not set - uid = guid
         * @return UID of the this installation.
         */
        String getUid();
        /**
         * @return GUID of the License depending on LicenseServer
         */
        String getGuid();

        /**
         * @return the order id of the license
         */
        String getOrderId();

        /**
         * Method for application specific field retrieval
         *
         * @param key
         * @return Value for given key name
         */
        String getExtra(String key);
        /**
         * Store application developer specific data
         * @param extra properties list containing key/value pairs
         */
        void setExtra(Properties extra);
        /**
         * Store application developer specific key/value
         * @param key name of the parameter
         * @param value of the parameter
         */
        void setExtra(String key, String value);


        // License Server information:
        /**
         * @return true if seats count is unlimited
         */
        boolean areSeatsUnlimited();
        /**
         * @return overall number of seats
         */
        int getNumberOfSeats();

        /**
         * @return the IDE of the license
         */
        String getIde();
        /**
         * @return if License source is remoting then true
         */
        boolean isLicenseSourceRemoting();
        /**
         *
         * @return Activation moment
         */
        String getActivationTimestamp();

        /**
         * @return version of License Server
         */
        String getLicenseServerVersion();
        /**
         * @return the GUID of License Server
         */
        String getLicenseServerGuid();

        /**
         * @return List of available zero Ids (ids have been given to self service account)
         */
        List<String> getZeroIds();

        /**
         * @return List of available selfServiceAccountIds
         */
        List<String> getAccountIds();

        /**
         *
         * @return tag or empty list
         */
        List<String> getTags();

        /**
         * @return the name of the License Server seat pool type
         */
        String getLicenseServerSeatPoolType();
        /**
         *
         * @return true for the trial license at LS
         */
        boolean isLicenseServerIsEvaluationLicense();
        //dates
        Calendar getLicenseServerLicenseValidFrom();
        Calendar getLicenseServerLicenseValidUntil();
        /*
         * Returns min/max range for licenses, found at LS
         */
        Calendar getLicenseServerLicenseValidFromShortest();
        Calendar getLicenseServerLicenseValidUntilShortest();


    }

}
