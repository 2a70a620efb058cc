package com.eldevan.guard.parent;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int prayer_methods = 2130903041;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099757;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2131230888;

    public static int ic_notification = 2131230900;
  }

  public static final class id {
    private id() {}

    public static int btnAdd = 2131296346;

    public static int btnAddChild = 2131296347;

    public static int btnAllow = 2131296348;

    public static int btnAllowedSites = 2131296349;

    public static int btnAppLimits = 2131296350;

    public static int btnAppLock = 2131296351;

    public static int btnApps = 2131296352;

    public static int btnBedtimeEnd = 2131296353;

    public static int btnBedtimeStart = 2131296354;

    public static int btnBlockedSites = 2131296355;

    public static int btnBrowsing = 2131296356;

    public static int btnCalls = 2131296357;

    public static int btnEducational = 2131296358;

    public static int btnEndPass = 2131296359;

    public static int btnEndPause = 2131296360;

    public static int btnForgot = 2131296361;

    public static int btnKeepBlocked = 2131296362;

    public static int btnLocate = 2131296363;

    public static int btnMonth = 2131296364;

    public static int btnOpenMaps = 2131296365;

    public static int btnPair = 2131296366;

    public static int btnPass30 = 2131296367;

    public static int btnPass60 = 2131296368;

    public static int btnPause = 2131296369;

    public static int btnPin = 2131296370;

    public static int btnPlaces = 2131296371;

    public static int btnPrayerMethod = 2131296372;

    public static int btnPrayerPlace = 2131296373;

    public static int btnRefresh = 2131296374;

    public static int btnReport = 2131296375;

    public static int btnResend = 2131296376;

    public static int btnRing = 2131296377;

    public static int btnSave = 2131296378;

    public static int btnSend = 2131296379;

    public static int btnShowLocation = 2131296380;

    public static int btnSignOut = 2131296381;

    public static int btnStudyEnd = 2131296382;

    public static int btnStudyStart = 2131296383;

    public static int btnTasks = 2131296384;

    public static int btnUnlink = 2131296385;

    public static int btnUnlock = 2131296386;

    public static int btnVerify = 2131296387;

    public static int btnWeek = 2131296388;

    public static int content = 2131296415;

    public static int days = 2131296427;

    public static int etCode = 2131296465;

    public static int etEmail = 2131296466;

    public static int etLimit = 2131296467;

    public static int etPhone = 2131296468;

    public static int etPin = 2131296469;

    public static int etPrayerMinutes = 2131296470;

    public static int etServer = 2131296471;

    public static int etSite = 2131296472;

    public static int etWeekendLimit = 2131296473;

    public static int groupCode = 2131296498;

    public static int groupPending = 2131296499;

    public static int groupRequests = 2131296500;

    public static int list = 2131296533;

    public static int listApps = 2131296534;

    public static int listChildren = 2131296535;

    public static int listSites = 2131296537;

    public static int listTasks = 2131296538;

    public static int map = 2131296541;

    public static int pbDay = 2131296641;

    public static int pbLoading = 2131296642;

    public static int pbUsage = 2131296643;

    public static int pendingList = 2131296645;

    public static int rbFriSat = 2131296655;

    public static int rbSatSun = 2131296656;

    public static int requestsList = 2131296659;

    public static int swApproveNew = 2131296722;

    public static int swBedtime = 2131296723;

    public static int swBrowsing = 2131296724;

    public static int swCallLog = 2131296725;

    public static int swLocationAuto = 2131296726;

    public static int swLocationHistory = 2131296727;

    public static int swLocationSharing = 2131296728;

    public static int swPrayer = 2131296729;

    public static int swSafeBrowsing = 2131296730;

    public static int swSafeSearch = 2131296731;

    public static int swSettingsLock = 2131296732;

    public static int swStudy = 2131296733;

    public static int swYoutube = 2131296734;

    public static int tilServer = 2131296765;

    public static int tvAccount = 2131296785;

    public static int tvApp = 2131296786;

    public static int tvAverage = 2131296787;

    public static int tvDay = 2131296788;

    public static int tvEmpty = 2131296789;

    public static int tvMinutes = 2131296790;

    public static int tvName = 2131296791;

    public static int tvPass = 2131296792;

    public static int tvPause = 2131296793;

    public static int tvPrayerTimes = 2131296794;

    public static int tvSeen = 2131296795;

    public static int tvSentTo = 2131296796;

    public static int tvStatus = 2131296797;

    public static int tvTopApps = 2131296798;

    public static int tvTotal = 2131296799;

    public static int tvTrend = 2131296800;

    public static int tvUsage = 2131296801;

    public static int tvWarning = 2131296802;

    public static int tvWhen = 2131296803;
  }

  public static final class layout {
    private layout() {}

    public static int activity_account = 2131492892;

    public static int activity_app_picker = 2131492893;

    public static int activity_child = 2131492894;

    public static int activity_location = 2131492895;

    public static int activity_lock = 2131492896;

    public static int activity_log = 2131492897;

    public static int activity_main = 2131492898;

    public static int activity_pair = 2131492899;

    public static int activity_places = 2131492900;

    public static int activity_report = 2131492901;

    public static int activity_sites = 2131492902;

    public static int activity_tasks = 2131492903;

    public static int item_child = 2131492923;

    public static int item_day = 2131492924;

    public static int item_pending = 2131492925;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
  }

  public static final class string {
    private string() {}

    public static int account_intro = 2131820573;

    public static int account_title = 2131820574;

    public static int activity_hint = 2131820575;

    public static int activity_section = 2131820576;

    public static int add = 2131820577;

    public static int add_child = 2131820578;

    public static int alerts_channel = 2131820579;

    public static int allow = 2131820580;

    public static int allowed_sites_button = 2131820581;

    public static int allowed_sites_title = 2131820582;

    public static int app_limit_prompt = 2131820584;

    public static int app_limit_row = 2131820585;

    public static int app_limits_button = 2131820586;

    public static int app_limits_title = 2131820587;

    public static int app_lock = 2131820588;

    public static int app_lock_message = 2131820589;

    public static int app_lock_remove_message = 2131820590;

    public static int app_lock_title = 2131820591;

    public static int app_name = 2131820592;

    public static int app_pin_forgot = 2131820593;

    public static int app_pin_forgot_message = 2131820594;

    public static int app_pin_wrong = 2131820595;

    public static int approve = 2131820597;

    public static int approve_new_apps = 2131820598;

    public static int bedtime = 2131820601;

    public static int block = 2131820603;

    public static int blocked_apps_button = 2131820604;

    public static int blocked_sites_button = 2131820605;

    public static int blocked_sites_title = 2131820606;

    public static int browsing_block = 2131820613;

    public static int browsing_blocked = 2131820614;

    public static int browsing_button = 2131820615;

    public static int browsing_off = 2131820616;

    public static int browsing_row = 2131820617;

    public static int browsing_switch = 2131820618;

    public static int browsing_title = 2131820619;

    public static int call_detail = 2131820630;

    public static int call_incoming = 2131820631;

    public static int call_log_switch = 2131820632;

    public static int call_missed = 2131820633;

    public static int call_outgoing = 2131820641;

    public static int call_rejected = 2131820642;

    public static int call_row = 2131820643;

    public static int calls_button = 2131820644;

    public static int calls_off = 2131820645;

    public static int calls_title = 2131820646;

    public static int cancel = 2131820647;

    public static int choose_blocked_apps = 2131820651;

    public static int choose_educational_apps = 2131820652;

    public static int code_invalid = 2131820654;

    public static int code_sent_to = 2131820655;

    public static int code_wrong = 2131820656;

    public static int code_wrong_or_email = 2131820657;

    public static int daily_limit = 2131820678;

    public static int daily_time = 2131820679;

    public static int deny = 2131820680;

    public static int done = 2131820681;

    public static int educational_apps_button = 2131820682;

    public static int email = 2131820683;

    public static int email_invalid = 2131820684;

    public static int email_not_set_up = 2131820685;

    public static int email_send_failed = 2131820686;

    public static int emergency_channel = 2131820687;

    public static int end_pass = 2131820688;

    public static int end_pause = 2131820689;

    public static int extra_time = 2131820693;

    public static int extra_time_hint = 2131820694;

    public static int keep_blocked = 2131820719;

    public static int last_seen = 2131820720;

    public static int loading = 2131820721;

    public static int locate_now = 2131820722;

    public static int location_asking = 2131820723;

    public static int location_auto_switch = 2131820724;

    public static int location_history_hint = 2131820725;

    public static int location_history_switch = 2131820726;

    public static int location_no_answer = 2131820727;

    public static int location_none = 2131820728;

    public static int location_section = 2131820729;

    public static int location_sharing = 2131820730;

    public static int location_sharing_hint = 2131820731;

    public static int location_sharing_off = 2131820732;

    public static int location_title = 2131820733;

    public static int location_when = 2131820734;

    public static int log_empty = 2131820735;

    public static int login_code = 2131820736;

    public static int minutes_hint = 2131820780;

    public static int monthly_report_title = 2131820781;

    public static int most_used = 2131820782;

    public static int never_seen = 2131820846;

    public static int no_app_list = 2131820847;

    public static int no_children = 2131820848;

    public static int no_limit = 2131820849;

    public static int no_maps_app = 2131820850;

    public static int no_top_apps = 2131820851;

    public static int open_in_maps = 2131820853;

    public static int osm_credit = 2131820854;

    public static int pair = 2131820855;

    public static int pair_intro = 2131820856;

    public static int paired = 2131820857;

    public static int pairing_code = 2131820858;

    public static int parent_phone = 2131820859;

    public static int pass_30 = 2131820860;

    public static int pass_60 = 2131820861;

    public static int pass_active = 2131820862;

    public static int pass_none = 2131820863;

    public static int pause_active = 2131820869;

    public static int pause_for = 2131820870;

    public static int pause_hint = 2131820871;

    public static int pause_none = 2131820872;

    public static int pause_now = 2131820873;

    public static int pause_title = 2131820874;

    public static int pending_hint = 2131820875;

    public static int pending_title = 2131820876;

    public static int pin_invalid = 2131820877;

    public static int pin_message = 2131820878;

    public static int pin_mismatch = 2131820879;

    public static int pin_new = 2131820880;

    public static int pin_not_set = 2131820881;

    public static int pin_remove = 2131820882;

    public static int pin_repeat = 2131820883;

    public static int pin_set = 2131820884;

    public static int pin_title = 2131820885;

    public static int place_add = 2131820886;

    public static int place_default_name = 2131820887;

    public static int place_name_hint = 2131820888;

    public static int place_radius = 2131820889;

    public static int place_remove = 2131820890;

    public static int places_button = 2131820891;

    public static int places_full = 2131820892;

    public static int places_help = 2131820893;

    public static int places_hint = 2131820894;

    public static int places_title = 2131820895;

    public static int prayer_hint = 2131820896;

    public static int prayer_lock = 2131820897;

    public static int prayer_method = 2131820898;

    public static int prayer_method_title = 2131820899;

    public static int prayer_minutes = 2131820900;

    public static int prayer_need_place = 2131820901;

    public static int prayer_place = 2131820902;

    public static int prayer_place_none = 2131820903;

    public static int prayer_place_title = 2131820904;

    public static int prayer_saved_place = 2131820905;

    public static int prayer_today = 2131820906;

    public static int refresh = 2131820908;

    public static int remove = 2131820909;

    public static int report_average = 2131820910;

    public static int report_days = 2131820911;

    public static int report_less = 2131820912;

    public static int report_month = 2131820913;

    public static int report_more = 2131820914;

    public static int report_no_last_week = 2131820915;

    public static int report_same = 2131820916;

    public static int report_top_apps = 2131820917;

    public static int report_total = 2131820918;

    public static int report_total_month = 2131820919;

    public static int report_week = 2131820920;

    public static int request_task = 2131820921;

    public static int request_time_label = 2131820922;

    public static int requests_title = 2131820923;

    public static int resend_code = 2131820924;

    public static int ring_button = 2131820925;

    public static int ring_hint = 2131820926;

    public static int ring_requested = 2131820927;

    public static int rules = 2131820929;

    public static int safe_browsing = 2131820930;

    public static int safe_browsing_hint = 2131820931;

    public static int safe_search = 2131820932;

    public static int save = 2131820934;

    public static int saved = 2131820935;

    public static int send_code = 2131820940;

    public static int server_required = 2131820941;

    public static int settings_lock = 2131820946;

    public static int settings_lock_hint = 2131820947;

    public static int show_location = 2131820948;

    public static int sign_in = 2131820951;

    public static int sign_out = 2131820952;

    public static int sign_out_message = 2131820953;

    public static int signed_in_as = 2131820954;

    public static int site_add = 2131820955;

    public static int site_hint = 2131820956;

    public static int site_invalid = 2131820957;

    public static int site_remove = 2131820958;

    public static int sites_empty = 2131820959;

    public static int study_hint = 2131820963;

    public static int study_time = 2131820964;

    public static int task_add = 2131820965;

    public static int task_minutes_hint = 2131820966;

    public static int task_remove = 2131820967;

    public static int task_removed = 2131820968;

    public static int task_row = 2131820969;

    public static int task_title_hint = 2131820970;

    public static int tasks_button = 2131820971;

    public static int tasks_empty = 2131820972;

    public static int tasks_hint = 2131820973;

    public static int tasks_title = 2131820974;

    public static int time_from = 2131820975;

    public static int time_to = 2131820976;

    public static int today = 2131820977;

    public static int too_many_attempts = 2131820978;

    public static int unlink = 2131820981;

    public static int unlink_message = 2131820982;

    public static int unlink_title = 2131820983;

    public static int unlinked_message = 2131820984;

    public static int unlock = 2131820985;

    public static int used_no_limit = 2131820986;

    public static int used_of_limit = 2131820987;

    public static int warn_never_seen = 2131820988;

    public static int warn_offline = 2131820989;

    public static int warn_protection_off = 2131820990;

    public static int warn_unlinked = 2131820991;

    public static int weekend_days = 2131820992;

    public static int weekend_fri_sat = 2131820993;

    public static int weekend_limit = 2131820994;

    public static int weekend_sat_sun = 2131820995;

    public static int weekly_report = 2131820996;

    public static int weekly_report_title = 2131820997;

    public static int youtube_restricted = 2131820998;
  }

  public static final class style {
    private style() {}

    public static int Theme_FamilyGuard_Parent = 2131886636;
  }
}
