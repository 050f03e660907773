/*
 * Holds the string keys and module names used to pick out other modules' shared states and read
 * their values. ACPMediaState compares an incoming state name against the MODULE_NAME and
 * CONFIG_MODULE_NAME values, then reads only the keys grouped here for that module. The nested
 * classes have private constructors and serve only as namespaces.
 */
package com.adobe.marketing.mobile;

class ACPMediaConstants {
    /**
     * Access to the mobile configuration shared state
     */
    static final class Core {
        static final String STATE_OWNER_KEY            = "stateowner";
        static final String EVENT_TYPE                 = "com.adobe.eventType.hub";
        static final String EVENT_SHARED_STATE         = "com.adobe.eventSource.sharedState";
        /**
         * Configuration state name. The analytics and media CONFIG_ keys below are also read from
         * the state carrying this name, not from their own modules.
         */
        static final String CONFIG_MODULE_NAME         = "com.adobe.module.configuration";
        static final String CONFIG_EXPERIENCE_CLOUD_ORGID = "experienceCloud.org";
        static final String CONFIG_GLOBAL_PRIVACY      = "global.privacy";
        /**
         * ACPMediaState writes this key in getMediaConfig, but updateCopyWithStates never reads
         * it, so the reported ssl value stays at its default of true.
         */
        static final String CONFIG_GLOBAL_SSL          = "global.ssl";
        private Core() {};
    }
    /**
     * Access to the identity shared state
     */
    static final class Identity {
        static final String MODULE_NAME                 = "com.adobe.module.identity";
        static final String SHARED_STATE_MARKETING_VISITOR_ID = "mid";
        static final String SHARED_STATE_LOCATION_HINT        = "locationhint";
        static final String SHARED_STATE_BLOB                 = "blob";
        private Identity() {};
    }

    /**
     * Access to the analytics shared state.
     */
    static final class Analytics {
        static final String MODULE_NAME                   = "com.adobe.module.analytics";
        static final String SHARED_STATE_ANALYTICS_VISITOR_ID = "aid";
        static final String SHARED_STATE_VISITOR_ID         = "vid";
        static final String CONFIG_TRACKING_SERVER = "analytics.server";
        static final String CONFIG_RSID = "analytics.rsids";
        private Analytics() {};
    }

    static final class Audience {
        static final String MODULE_NAME                  = "com.adobe.module.audience";
        static final String SHARED_STATE_DPID                 = "dpid";
        static final String SHARED_STATE_DPUUID                = "dpuuid";
        private Audience() {};
    }
    /**
     * Access to the media shared state.
     */
    static final class Media {
        static final String MODULE_NAME                 = "com.adobe.module.media";
        /**
         * These media keys serve twice: updateCopyWithStates reads them from configuration, and
         * getMediaConfig writes them back as the keys of its output map.
         */
        static final String CONFIG_TRACKING_SERVER      = "media.trackingServer";
        static final String CONFIG_CHANNEL              = "media.channel";
        static final String CONFIG_OVP                  = "media.ovp";
        static final String CONFIG_PLAYER_NAME          = "media.playerName";
        static final String CONFIG_APP_VERSION          = "media.appVersion";
        static final String CONFIG_DEBUG_LOGGING        = "media.debugLogging";

        static final String VERSION                     = "0.1";
        private Media() {};
    }

}
