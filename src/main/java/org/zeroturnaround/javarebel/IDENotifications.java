package org.zeroturnaround.javarebel;

/**
 * Interface for displaying notifications to the developer.
 */
public interface IDENotifications {
    /**
     * Displays new notification with message.
     *
     * @param title notice title
     * @param message notice body
     * @param level level of notice - information, warning, error etc
     * @param type one of available notification types - reload, update, etc
     */
    void notify(String title, String message, IDENotificationLevel level, IDENotificationType type);
    /**
     * Displays new private notification with message.
     * This is useful if the notification is not directly related to one of projects.
     *
     * @param title notice title
     * @param message notice body
     * @param level level of notice - information, warning, error etc
     * @param type one of available notification types - reload, update, etc
     */
    void consoleNotify(String title, String message, IDENotificationLevel level, IDENotificationType type);
    /**
     * Class for Notification levels
     */
    public final static class IDENotificationLevel {
        /**
         * Information - for some event that has completed.
         */
        public static final IDENotificationLevel INFO = new IDENotificationLevel("INFO");
        /**
         * A warning that something is not quite right
         */
        public static final IDENotificationLevel WARN = new IDENotificationLevel("WARN");
        /**
         * A warning that should not distract development trail
         */
        public static final IDENotificationLevel WARN_QUIET = new IDENotificationLevel("WARN");
        /**
         * A notice that something is definitely wrong. The developer should fix it.
         */
        public static final IDENotificationLevel ERROR = new IDENotificationLevel("ERROR");
        /**
         * Notification display is turned off
         */
        public static final IDENotificationLevel OFF = new IDENotificationLevel("OFF");
        /**
         * Name of the notification level
         */
        public final String name;
        /**
         * Instances are created only here, so each level is a unique object. No equals is
         * overridden, so compare levels by reference. WARN_QUIET shares the name "WARN" with WARN,
         * so the name cannot tell them apart.
         */
        private IDENotificationLevel(String name) {
            this.name = name;
        }
        /**
         * Return the name
         */
        @Override
        public String toString() {
            // WARN_QUIET prints as "WARN", the same as WARN. Do not parse this text back into a
            // level.
            return name;
        }
    }
    /**
     * Category (aka installation type, or origin) of notification. 
     *
     */
    public final static class IDENotificationType {
        /**
         * System - license server messages
         */
        public static final IDENotificationType LICENSE_SERVER = new IDENotificationType("licenseServer");
        /**
         * System - Failed to obtain a new lease for JRebel to work.
         */
        public static final IDENotificationType LICENSE_SERVER_LEASE_OBTAIN_FAILURE =
                new IDENotificationType("licenseServer", "leaseObtainFail");
        /**
         * System - Failed to update the lease for JRebel to work.
         */
        public static final IDENotificationType LICENSE_SERVER_LEASE_UPDATE_FAILURE =
                new IDENotificationType("licenseServer", "leaseUpdateFail");
        
        /**
         * System - notify about reload info.
         */
        public static final IDENotificationType RELOAD = new IDENotificationType("reload");
        /**
         * System - failing file system watcher
         */
        public static final IDENotificationType FSNOTIFY = new IDENotificationType("fsnotifyError", "fsnotify");
        /**
         * System - XML file error in the subtype category
         */
        public static final IDENotificationType REBEL_XML_ERROR_PARSE = new IDENotificationType("rebelXmlError", "parse");
        /**
         * System - XML file error in the subtype category
         */
        public static final IDENotificationType REBEL_XML_ERROR_IO = new IDENotificationType("rebelXmlError", "io");
        /**
         * System - XML file error in the subtype category
         */
        public static final IDENotificationType REBEL_XML_ERROR_INVALID_WAR_DIR = new IDENotificationType("rebelXmlError", "invalidWarDir");
        /**
         * System - XML file error in the subtype category
         */
        public static final IDENotificationType REBEL_XML_ERROR_INVALID_WAR_FILE = new IDENotificationType("rebelXmlError", "invalidWarFile");
        /**
         * System - XML file error in the subtype category
         */
        public static final IDENotificationType REBEL_XML_ERROR_INVALID_LINK_VALUE = new IDENotificationType("rebelXmlError", "invalidLinkValue");
        /**
         * System - XML file error in the subtype category
         */
        public static final IDENotificationType REBEL_XML_ERROR_INVALID_CLASSPATH_ELEMENT = new IDENotificationType("rebelXmlError", "invalidClasspathElement");
        /**
         * System - XML file error in the subtype category
         */
        public static final IDENotificationType REBEL_XML_ERROR_DUPLICATE_CLASSPATH_ELEMENT = new IDENotificationType("rebelXmlError", "duplicateClasspathElement");
        /**
         * System - XML file error in the subtype category
         */
        public static final IDENotificationType REBEL_XML_ERROR_INVALID_FALLBACK_VALUE = new IDENotificationType("rebelXmlError", "invalidFallbackValue");
        /**
         * System - XRebel promotion messages.
         */
        public static final IDENotificationType XREBEL_PROMOTION = new IDENotificationType("xRebelPromotion");
        /**
         * System - JRebel updates.
         */
        public static final IDENotificationType UPDATE = new IDENotificationType("update");
        /**
         * System - Licensing related messages
         */
        public static final IDENotificationType LICENSING_ERROR = new IDENotificationType("licensingError");
        /**
         * System - Messages called via Reload callback
         */
        public static final IDENotificationType RELOAD_CALLBACK = new IDENotificationType("reloadCallback");
        /**
         * System - Messages called via Started callback
         */
        public static final IDENotificationType STARTED_CALLBACK = new IDENotificationType("startedCallback");
        /**
         * System - Messages called via Configured callback
         */
        public static final IDENotificationType CONFIGURED_CALLBACK = new IDENotificationType("configuredCallback");
        /**
         * User - Print buildinfo to the IDE consoles.
         */
        public static final IDENotificationType BUILD_INFO_CONSOLE_MESSAGE = new IDENotificationType("buildInfoConsoleMessage");
        /**
         * Log - echoing the log to the IDE console
         */
        public static final IDENotificationType LOG_ECHO = new IDENotificationType("log", "echo");
        /**
         * Name of the category
         */
        public final String name;
        /**
         * Subcategory - may be null
         */
        public final String subtype;
        /**
         * The name is the category and the subtype narrows it. Several constants share a name:
         * "licenseServer" is used three times and "rebelXmlError" eight times. Only the reference,
         * or the name and subtype together, identifies a type.
         */
        private IDENotificationType(String name, String subtype) {
            this.name = name;
            this.subtype = subtype;
        }
        /**
         * Types built this way have a null subtype, so readers of subtype must handle null.
         */
        private IDENotificationType(String name) {
            this(name, null);
        }
        /**
         * Return the name of the type
         */
        @Override
        public String toString() {
            // The subtype is left out, so REBEL_XML_ERROR_PARSE and REBEL_XML_ERROR_IO both print
            // "rebelXmlError".
            return name;
        }
    }
}
