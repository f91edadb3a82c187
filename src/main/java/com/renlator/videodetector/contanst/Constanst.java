/*
 * Gathers the app's shared constants: preference and intent keys with their integer values,
 * activity request and result codes, device URL paths, default HTTP headers and, in the nested SQL
 * class, table names, column lists and create statements for device parameters, logs, photos,
 * recordings, devices and device groups. Some fields are static but not final (MAX_WIDTH,
 * MAX_HEIGHT, scale, several COLUMNS arrays and LOG.TABLE_NAME), so they are process-wide state
 * any code can change.
 */
package com.renlator.videodetector.contanst;

public class Constanst {
    public static final String MAIN_SHARED = "main_constant";
    public static final String SHARED_DDNS_IP = "";
    public static final String SHARED_DDNS_PORT = "";
    public static final String SHARED_DDNS_USERID = "ddns_userid";
    public static final String SHARED_DDNS_PWD = "";
    public static final String FIRST_ACCESS = "first_access";
    public static final String APPICATION_LANGUAGE = "sys_language";
    public static final String LANGUAGE_CHINCES = "";
    public static final String LANGUAGE_USA = "English(United States)";
    public static final String SERVER_IPORHOST = "http://";
    public static final String DDNS_SERVER = "http://www.ddns-service.example";
    /**
     * Both are negative and distinct, so either can be told apart by its value alone.
     */
    public static final int HANDLER_WHAT_ERROR = -2;
    public static final int HANDLER_WHAT_INIT = -1;
    public static final String INTENT_KEY_DDNS = "";
    public static final String INTENT_KEY_PATH = "path";
    public static final String INTENT_KEY_DEVICELIST = "devicelist";
    public static final String INTENT_KEY_POSITION = "position";
    public static final String CURRENT_IMAGE = "";
    public static final String INTENT_VALUE_ACTION_RECORD = "record";
    public static final String INTENT_VALUE_ACTION_DETECT = "detect";
    /**
     * REQUEST_CODE and RESULTCODE_OK share the value 1 but belong to different namespaces, one
     * sent with a request and one returned as a result.
     */
    public static final int REQUEST_CODE = 1;
    /**
     * The result codes 1 to 5 are distinct, so a caller can switch on them.
     */
    public static final int RESULTCODE_OK = 1;
    public static final int RESULTCODE_CANCELL = 2;
    public static final int RESULTCODE_EDITED = 3;
    public static final int RESULTCODE_NOCHANGED = 4;
    public static final int RESULTCODE_DELELTE = 5;
    public static final String ACTIVITY_ID_NAME = "activity_id";
    public static final String INTENT_KEY_PERMITION = "premition";
    public static final String INTENT_KEY_DEVICE = "device";
    public static final String INTENT_KEY_MEDIA = "media";
    public static final String INTENT_KEY_ACTION = "action";
    public static final String INTENT_TYPE_KEY = "type";
    public static final int INTENT_VALUE_PERMITION_WRITABLE = 1;
    public static final int INTENT_VALUE_PERMITION_READONLY = 2;
    public static final int INTENT_VALUE_SETTING_TYPE_DEVICE = 1;
    public static final int INTENT_VALUE_SETTING_TYPE_DDNS = 2;
    public static final int INTENT_VALUE_SETTING_TYPE_NO_GROUP = 3;
    public static final int INTENT_VALUE_TYPE_PIC = 1;
    public static final int INTENT_VALUE_TYPE_RECORD = 2;
    /**
     * Ends in "?" so query parameters can be appended directly, as with the other paths ending in
     * "?".
     */
    public static final String CONTROL_PROTOCAL = "/control/control?";
    public static final String TALK_PROTOCAL = "/raw/talk?";
    /**
     * With SimpleDateFormat, hh is the 12-hour clock, so 14:05 formats as "02:05" with no AM/PM
     * marker.
     */
    public static final String USUAL_DATE_FORMAT = "yyyy-MM-dd hh:mm:ss";
    public static final String DEFAULT_DDNS_USER = "admin";
    public static final String DEFAULT_DDNS_PWD = "admin";
    /**
     * Not final, so any code may change this and MAX_HEIGHT for the whole process.
     */
    public static int MAX_WIDTH = 480;
    public static int MAX_HEIGHT = 800;
    public static final String HORIZONTAL_WHEN_DETECT = "horizontal_when_detect";
    public static final int MAX_VIDEOS_COUNT = 4;
    public static final String APP_DIR = "app_dir";
    public static final String DEFAULT_RECORD_PATH = "/record";
    public static final String DEFAULT_CAMPERA_PATH = "/campera";
    public static final String SHARED_PICTURE_STORAGE = "picture_storage";
    public static final String SHARED_RECORD_STORAGE = "record_storage";
    public static final String SETTING = "/rom/private";
    public static final String SETTING_SYS = "";
    public static final String SETTING_IO = "/rom/private/event.asp?";
    public static final String SETTING_MSN = "/rom/private/immsn.asp?";
    public static final String SETTING_USER = "/rom/private/user.asp?";
    public static final String RESETTING = "/rom/private/saveenv?";
    public static final String AUTO_HIDE_TOOLS = "auto_hide_tools";
    /**
     * A mutable static float shared by all readers; a change is seen everywhere afterwards.
     */
    public static float scale = 1.5F;
    public static final char[] KEYS_SHA1 = {};
    public static final byte[] KEYS_SHA1_byte = {};
    /**
     * Each inner array is one header as a name, value pair.
     */
    public static final String[][] HTTP_DEFAULT_HEADER = {{"Accept", "*/*"}, {"Connection", "Remain"}, {"User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0; .NET CLR 2.0.50727; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022)"}};

    public static class SQL {
        public static final String DETECTOR_DATABASE = "detector_database";

        public static class PARAMTER {
            public static final String TABLENAME = "params";
            public static final String _COUNT = "count";
            public static final String _ID = "";
            public static final String CONNTECT_METHOD = "connect_method";
            public static final String LEVEL = "level";
            public static final String FPS = "fps";
            public static final String KPBYTES = "";
            public static final String AUDIO_ENABLE = "audio_enable";
            public static final String AUTO_NET = "auto_net";
            public static final String MOVING_ALERT = "moving_alert";
            public static final String MOVING_DETECT_ = "moving_detector";
            public static final String MOVING_ALERT_VIDEO_TIME = "moving_av_time";
            public static final String MOVING_VIDEO = "moving_vidoe";
            public static final String DEVICE_ID = "device_id";
            /**
             * Creates a params table with one row of stream and alert settings per device_id.
             */
            public static final String CREATE_SQL = "create table params (id integer primary key autoincrement,device_id integer , connect_method integer, level integer,fps integer , kpb integer , audio_enable integer , auto_net integer , moving_alert integer , moving_av_time integer , moving_detector integer , moving_vidoe integer  )";

            /**
             * Lists auto_net before audio_enable, the reverse of the create statement, so code
             * reading by index must follow this array's order.
             */
            public static String[] COLUMNS = {"id", "device_id", "connect_method", "level", "fps", "kpb", "auto_net", "audio_enable", "moving_alert", "moving_av_time", "moving_detector", "moving_vidoe"};
        }

        public static class LOG {
            public static final String _COUNT = "count";
            public static final String _ID = "";
            public static final String DEVICE_ID = "device_id";
            public static final String DEVICE_NAME = "device_name";
            public static final String EVENT_TIME = "event_time";
            public static final String EVENT = "event";
            /**
             * Not final, but CREATE_SQL below is built from it during class initialisation, so a
             * later change to TABLE_NAME does not alter CREATE_SQL.
             */
            public static String TABLE_NAME = "log";
            public static final String CREATE_SQL = "create table " + TABLE_NAME + " (id integer primary key autoincrement," + "device_id text , device_name text , event text , event_time text  )";
            public static final String[] COLUMNS = {"id", "device_id", "device_name", "event", "event_time"};
        }

        /**
         * Shared by PHOTO and RECORD, whose tables have the same columns, so code can work on
         * either table through getTableName and the common COLUMNS.
         */
        public static abstract interface MEDIA_BASECOLUMNS {
            public static final String DEVICE_ID = "device_id";
            public static final String MODIFY_TIME = "modify_date";
            public static final String NAME = "name";
            public static final String DATA = "data";
            public static final String _ID = "";
            public static final String _COUNT = "count";
            public static final String[] COLUMNS = {"id", "device_id", "name", "data", "modify_date"};


            public abstract String getTableName();
        }

        public static class PHOTO implements MEDIA_BASECOLUMNS{
            public static final String TABLE_NAME = "photo";
            public static final String CREATE_SQL = "create table photo (id integer primary key autoincrement,device_id integer , name text , data text , modify_date long  )";

            /**
             * Returns a new instance on each call; the instance carries no state beyond its table
             * name.
             */
            public static MEDIA_BASECOLUMNS getInstance() {
                return new PHOTO();
            }

            @Override
            public String getTableName() {
                return "photo";
            }
        }

        /**
         * The same schema as PHOTO, in a separate table; modify_date is declared long in both.
         */
        public static class RECORD implements MEDIA_BASECOLUMNS{
            public static final String TABLE_NAME = "record";
            public static final String CREATE_SQL = "create table record (id integer primary key autoincrement,device_id integer , name text , data text , modify_date long  )";

            @Override
            public String getTableName() {
                return "record";
            }

            public static MEDIA_BASECOLUMNS getInstance() {
                return new RECORD();
            }
        }

        public static class DEVICE {
            public static final String TABLENAME = "device";
            public static final String _COUNT = "count";
            public static final String _ID = "";
            public static final String NAME = "name";
            public static final String IP = "";
            public static final String PORT = "port";
            public static final String USERID = "userid";
            public static final String PWD = "";
            public static final String REMEMBER = "remember";
            public static final String GROUP_ID = "group_id";
            public static final String CAMERA = "camera";
            public static final String IDSTRING = "id_str";
            public static final String MODULE = "module";
            public static final String UDP_PORT = "udp_port";
            public static final String LAN_PORT = "";
            public static final String TYPE = "type";
            public static final String IP_ADDRACT = "ip_addract";
            public static final String ONLINE_STATUES = "online_status";
            public static final String DOMAIN = "domain";
            public static final String VSIZE0_2 = "vsize0_2";
            /**
             * Creates the device table. Several values that look numeric, such as udp_port and
             * lan_port, are stored as text, while port is stored as integer.
             */
            public static final String CREATE_SQL = "create table device (id integer primary key autoincrement,name text  ,group_id integer ,ip text  ,port integer  ,remember integer  ,userid text  ,pwd text  ,camera integer,id_str text  ,module text  ,udp_port text  ,lan_port text  ,type integer  ,ip_addract text  ,online_status text  ,domain text  ,vsize0_2 text  )";
            /**
             * Orders columns differently from the create statement (camera comes before userid,
             * and remember after pwd), so code reading cursor fields by index must follow this
             * array.
             */
            public static String[] COLUMNS = {"id", "name", "group_id", "ip", "port", "camera", "userid", "pwd", "remember", "id_str", "module", "udp_port", "lan_port", "type", "ip_addract", "online_status", "domain", "vsize0_2"};
        }

        public static class GROUP {
            public static final String TABLENAME = "devicegroup";
            public static final String _COUNT = "count";
            public static final String _ID = "";
            public static final String NAME = "name";
            /**
             * Creates a table with only an id and a name. Devices refer to a group through their
             * group_id column.
             */
            public static final String CREATE_SQL = "create table devicegroup (id integer primary key autoincrement,name text  )";
            public static String[] COLUMNS = {"id", "name"};
        }
    }
}
