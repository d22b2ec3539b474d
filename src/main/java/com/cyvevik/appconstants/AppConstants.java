/*
 * Holds app-wide values: server endpoints for the XMPP chat connection and the Solr location
 * search, string keys for intents and message extras, and integer codes for message types,
 * delivery states, screens, tabs and request states. Nearly every member is a static final
 * primitive or String set from a literal, so the compiler inlines these values into the classes
 * that use them. DEVICE_TOKEN, mCurrentPage and COLOR_ARRAY are the only non-final fields, and
 * they act as process-wide shared state. Numbers repeat across groups: 2 is MT_IMAGE, MS_FILE_SENT
 * and REQUEST_REJECTED. An int code therefore only has meaning together with the group it came
 * from.
 */
package com.cyvevik.appconstants;

public class AppConstants {

    //=============== xmpp connections ===========================//
    public static final String NEW_MESSAGE_RECEIVED = "new_message_received";
    /**
     * If this is used as a NotificationManager id, posting again with the same id replaces the
     * existing notification instead of adding another one.
     */
    public static final int NOTIFICATION_ID_MESSAGE_RECEIVED = 20;
    /**
     * XMPP_HOST_NAME and XMPP_SERVER_HOST_IP hold the same host string. XMPP_USER_SUFFIX and
     * GROUP_SUFFIX also embed that host as plain text, so all four must change together.
     */
    public static final String XMPP_HOST_NAME = "xmpp-server.example";
    public static final String XMPP_SERVER_HOST_IP = "xmpp-server.example";
    /**
     * 5222 is the standard XMPP client-to-server port.
     */
    public static final int XMPP_SERVER_PORT = 5222;
    public static final int DEFAULT_PING_INTERVAL = 10000;
    /**
     * This is "@" followed by the host name, so appending it to a bare user id such as 42 gives
     * the full address 42@xmpp-server.example. GROUP_SUFFIX follows the same pattern with a "muc."
     * subdomain for group rooms.
     */
    public static final String XMPP_USER_SUFFIX = "@xmpp-server.example";
    /**
     * Solr core holding one document per user: id and location "lat,lng".
     */
    public static final String SOLR_URL = "http://solr.example:8983/solr/users";
    /**
     * Nearby search radius in km (Solr geofilt d).
     */
    public static final int NEARBY_RADIUS_KM = 50;

    /**
     * A standard charset name, accepted by String.getBytes and URLEncoder.encode.
     */
    public static final String DEFAULT_ENCODING = "UTF-8";
    //=============== users constants ===========================//

    public static final String XMP_CONTACT_NAME = "contact_name";
    public static final String XMP_CONTACT_PIN = "contact_pin";
    public static final String XMP_GROUP_TYPE = "type";
    public static final String XMP_CONTACT_ID = "contact_id";
    public static final String XMP_CONTACT_IMAGE_URL = "contact_image_url";
    public static final String XMP_SENT_TIME = "sent_time";
    public static final String XMP_READ_STATUS = "is_read";
    public static final String XMP_MESSAGE_ID_FOR_READ = "message_id_for_read";
    public static final String XMP_THUMB_IMAGE = "thumb_image";
    /**
     * XMP_MT and TAG_MESSAGE_TYPE hold the same key text, so wherever both are used they refer to
     * the same entry.
     */
    public static final String XMP_MT = "message_type";
    public static final String XMP_MEDIA_DURATION = "media_duration";
    /**
     * Not final, so this is process-wide state that any class can overwrite, and each reader sees
     * whatever was last assigned.
     */
    public static String DEVICE_TOKEN = "";

    public static final String TAG_FILE_PATH = "file_path";
    public static final String TAG_CLICKED_FILE_PATH = "clicked_path";
    public static final String TAG_GALLERY_PATH_LIST = "gallery_path_list";
    public static final String TAG_LAT_LONG = "lat_long";


    /**
     * Limits of five items per send, one for images and one for contacts.
     */
    public static final int MAX_IMAGE_SEND = 5;
    public static final int MAX_CONTACT_SEND = 5;
    /**
     * Mutable shared page index that starts at 0 and can be changed by any class.
     */
    public static int mCurrentPage = 0;
    /**
     * Codes for how the chat screen was opened; a notification uses 0 and the three in-app sources
     * use 1 to 3.
     */
    public static final int CHAT_FROM_CHAT_LIST = 1;
    public static final int CHAT_FROM_CONTACTS = 2;
    public static final int CHAT_FROM_NEARBY = 3;
    public static final int CHAT_FROM_NOTIFICATION = 0;
    public static final String TAG_CHAT_ACTIVITY_FROM = "chat_activity_from";
    //Presence types (getPresenceType)
    public static final int PT_AVAILABLE = 1;
    /**
     * Availability is a single 0/1 flag, with 1 meaning available.
     */
    public static final int PT_UNAVAILABLE = 0;

    public static final int TIME_AUTO_DEL_MESSAGE = 30; // in seconds

    //XMPP/getMessageType in presence
    public static final int XEP_MT_IQ = 1;
    /**
     * Stanza kinds are numbered 1 to 4, so 0 is never one of them.
     */
    public static final int XEP_MT_MESSAGE = 2;
    public static final int XEP_MT_PRESENCE = 3;
    public static final int XEP_MT_READ_STATUS_MESSAGE = 4;
    //============= INTENT SERVICE BROAD CAST FILTER REFERENCES ====================//

    public static final String IF_CONTACT_UPDATED = "intent_filter_contact_updated";
    public static final String IF_PRESENCE_UPDATED = "intent_filter_presence_updated";
    public static final String IF_UNREAD_MESSAGE = "intent_filter_unread_message";
    public static final String IF_UPLOAD_FILE = "intent_filter_upload_file";
    //============ Default Message types When user push XMPP the message ===============//
    public static final int MT_CHAT = 1;
    /**
     * Message types run from 1 to 9 with no gaps. The auto-delete variants 7 and 8 mirror chat (1)
     * and image (2).
     */
    public static final int MT_IMAGE = 2;
    public static final int MT_AUDIO = 3;
    public static final int MT_VIDEO = 4;
    public static final int MT_CONTACT = 5;
    public static final int MT_LOCATION = 6;
    /**
     * Combined with TIME_AUTO_DEL_MESSAGE, messages of these two types are tied to a 30-second
     * window.
     */
    public static final int MT_CHAT_AUTO_DEL = 7;
    public static final int MT_IMAGE_AUTO_DEL = 8;
    public static final int MT_GROUP_CHAT = 9;
    //============ Message delivery/read/upload status =================//
    public static final int MS_FILE_UPLOADING_FAILED = 0;
    /**
     * Status codes run from 0 to 12, each distinct. Changing an existing number would change the
     * meaning of any value already stored or sent with the old one.
     */
    public static final int MS_FILE_UPLOADING = 1;
    public static final int MS_FILE_SENT = 2;
    public static final int MS_WAITING = 3;
    public static final int MS_SENT = 4;
    public static final int MS_DELIVERED = 5;
    public static final int MS_FILE_DOWNLOADING = 6;
    public static final int MS_FILE_DOWNLOADING_FAILED = 7;
    public static final int MS_FILE_DOWNLOADED = 8;
    public static final int MS_READ_NOT_SENT = 9;
    public static final int MS_READ_AND_SENT = 10;
    public static final int MS_FILE_DELETED = 11;
    public static final int MS_FILE_LINK_RECEIVED = 12;
    /**
     * Marks where a read was recorded: 0 for the service and 1 for the view.
     */
    public static final int READ_FROM_SERVICE = 0;
    public static final int READ_FROM_VIEW = 1;
    //============ Screen name constants =================//
    public static final int SCREEN_LOCK_SCREEN = 220;
    /**
     * Screen codes 0 to 6 and 8 are consecutive apart from 7, which is unassigned.
     * SCREEN_LOCK_SCREEN (220) and SCREEN_OTHER (-1) sit well outside that range.
     */
    public static final int SCREEN_REGISTRATION_VIEW = 0;
    public static final int SCREEN_ALREADY_PIN_VIEW = 1;
    public static final int SCREEN_FORGOT_PIN_VIEW = 2;
    public static final int SCREEN_PROFILE_VIEW = 3;
    public static final int SCREEN_VALIDATION_VIEW_REGISTRATION = 4;
    public static final int SCREEN_VALIDATION_VIEW_ALREADY_PIN = 5;
    public static final int SCREEN_TAB_ACTIVITY = 6;
    public static final int SCREEN_ADD_ATTACHMENT = 8;
    public static final int SCREEN_OTHER = -1;
    public static final int TYPE_REGISTERED = 1;
    public static final int TYPE_UNREGISTERED = 0;
    //=========== Download file directory declaration ==============//
    public static final String DOWNLOAD_DIR = "PinMsg";
    /**
     * Readable network state labels, compared as exact strings wherever they are used.
     */
    public static final String NO_NETWORK_CONNECTION = "not connected";
    public static final String WIFI_CONNECTED = "wifi enabled";
    public static final String MOBILE_DATA = "mobile data enabled";
    /**
     * Request states run from 0 to 4; a freshly created request is 4, not 0.
     */
    public static final int REQUEST_SEND = 0;
    public static final int REQUEST_ACCEPTED = 1;
    public static final int REQUEST_REJECTED = 2;
    public static final int REQUEST_BLOCKED = 3;
    public static final int REQUEST_FRESH = 4;
    public static final int STATUS = 3;
    public static final int SETTING = 5;
    public static final int DEVICE_TYPE = 2;
    public static final int PUSH_NEW_USER = 1;
    public static final int PUSH_NEW_REQUEST = 2;
    public static final String PROJECT_ID = "YOUR_PROJECT_ID";
    public static final String TAG_FRIEND_ID = "friendId";
    public static final String TAG_MESSAGE_TYPE = "message_type";
    public static final String TAG_SHOW_NAME = "show_name";
    public static final String TAG_PRESENCE = "presence";
    //============== Group reference for group chat ==========//
    public static final String GROUP_SUFFIX = "@muc.xmpp-server.example";
    public static final String TAG_ID = "_id";
    public static final int NOT_NEW = 0;
    public static final int NEW = 1;
    public static final int NOT_DELETED = 0;
    public static final int DELETED = 1;
    public static final int DIRECT = 1;
    public static final int INDIRECT = 0;

    public static final int GROUP = 1;

    //================ tab reference ======================//

    public static final int TAB_CHAT = 0;
    /**
     * Tab indices 0 to 3 follow the order chat, contacts, profile, more.
     */
    public static final int TAB_CONTACT = 1;
    public static final int TAB_PROFILE = 2;
    public static final int TAB_MORE = 3;
    public static final int MAX_CHAT_VIEWS = 17;

    //========================Tab fragment reference===============================//

    public static final String TAG_CHAT_FRAGMENT = "chat";
    public static final String TAG_CONTACTS_FRAGMENT = "contacts";
    public static final String TAG_PROFILE_FRAGMENT = "profile";
    public static final String TAG_MORE_FRAGMENT = "more";
    public static final String USER_PROFILE = "user_profile";

    //======================other constants==========================================//
    public static final int FROM_PUSH_NOTIFICATION = 7;
    public static final String TAG_REMAINING_COUNT = "remaining_count";
    public static final String TAG_WHICH_OPTION = "which_option";

    //============== favorite ================================//
    public static final int FAVORITE = 1;
    /**
     * Favourite is a 1/0 flag.
     */
    public static final int NOT_FAVORITE = 0;

    //==============Group add ================================//
    public static final String FROMBRODCAST = "from_broadcast";
    public static final String FROMGROUP = "from_group";
    public static final String GROUP_ID = "group_id";
    public static final String GROUP_NAME = "group_name";
    public static final String GROUP_IMAGE = "group_image";
    public static final String GROUP_TITLE = "group_title";
    public static final int INTENT_CHECK_GPS = 1;
    public static final int CROSS = 0;

    //================ image width height ===================//
    public static final int WIDTH_THUMB_IMAGE = 100;
    /**
     * Thumbnails are square, 100 by 100.
     */
    public static final int HEIGHT_THUMB_IMAGE = 100;


    //====================PIN Screen ================//
    public static final int MIN_PIN_LENGTH = 4;

    /**
     * Text size selectors 0 to 2 for the list, profile and contact list.
     */
    public static final int TEXT_SIZE_LIST = 0;
    public static final int TEXT_SIZE_PROFILE = 1;
    public static final int TEXT_SIZE_LIST_CONTACT = 2;

    //=================Image crop ====================//
    public static final int CROP_FROM_CAMERA = 12;

    //================ Audio duration ===========//
    public static final int MAX_AUDIO_DURATION_SECONDS = 30;
    /**
     * Must equal MAX_AUDIO_DURATION_SECONDS × 1000 (30 × 1000 = 30000). The two are separate
     * literals, so changing one means changing the other.
     */
    public static final int MAX_AUDIO_DURATION_MILLIS = 30000;

    //============ Contact message ==================//
    public static final int ACCEPT = 1;
    public static final int REJECT = 2;
    public static final int BROADCAST = 2;

    /**
     * Six "#RRGGBB" strings in a format Color.parseColor accepts. The array is public and
     * non-final, so both the array and its elements can be replaced by any caller.
     */
    public static String[] COLOR_ARRAY = {
            "#71c1fb",
            "#75eb9a",
            "#fc6b66",
            "#b485c8",
            "#f6e372",
            "#efa35f"

    };
    /**
     * String forms of the chat kinds, separate from the integer MT_GROUP_CHAT code.
     */
    public static final String TYPE_CHAT = "chat";
    public static final String TYPE_GROUP_CHAT = "group_chat";
    /**
     * Direction of a message: 0 for sent, 1 for received.
     */
    public static final int CT_SENT = 0;
    public static final int CT_RECEIVED = 1;
}
