package gr.zalratro.forecast.widget;

public final class R {
    public static final class drawable {
        public static final int alert_cloud_fog=2130771968;
        public static final int alert_cloud_lightning=2130771969;
        public static final int alert_cloud_rain=2130771970;
        public static final int alert_droplets=2130771971;
        public static final int alert_flame=2130771972;
        public static final int alert_mountain_snow=2130771973;
        public static final int alert_snowflake=2130771974;
        public static final int alert_thermometer_snowflake=2130771975;
        public static final int alert_thermometer_sun=2130771976;
        public static final int alert_triangle_alert=2130771977;
        public static final int alert_waves=2130771978;
        public static final int alert_wind=2130771979;
        public static final int ic_nav_calendar=2130771980;
        public static final int ic_nav_globe=2130771981;
        public static final int ic_nav_map=2130771982;
        public static final int ic_nav_menu=2130771983;
        public static final int ic_place_bell=2130771984;
        public static final int ic_place_delete=2130771985;
        public static final int ic_place_heart=2130771986;
        public static final int ic_refresh65=2130771987;
        public static final int ic_search=2130771988;
        public static final int ic_stat_alert67=2130771989;
        public static final int ic_stat_cloud35=2130771990;
        public static final int ic_stat_fog35=2130771991;
        public static final int ic_stat_moon67=2130771992;
        public static final int ic_stat_partly_day35=2130771993;
        public static final int ic_stat_partly_night35=2130771994;
        public static final int ic_stat_rain67=2130771995;
        public static final int ic_stat_snow67=2130771996;
        public static final int ic_stat_storm67=2130771997;
        public static final int ic_stat_zalratro=2130771998;
        public static final int ic_stat_weather67=2130771999;
        public static final int ic_umbrella97=2130772000;
        public static final int zalratro_icon=2130772001;
        public static final int widget_background=2130772002;
        public static final int widget_preview0=2130772003;
        public static final int widget_preview1=2130772004;
        public static final int widget_preview10=2130772005;
        public static final int widget_preview2=2130772006;
        public static final int widget_preview3=2130772007;
        public static final int widget_preview4=2130772008;
        public static final int widget_preview5=2130772009;
        public static final int widget_preview6=2130772010;
        public static final int widget_preview7=2130772011;
        public static final int widget_preview8=2130772012;
        public static final int widget_preview9=2130772013;
    }
    public static final class font {
        public static final int google=2130837504;
    }
    public static final class id {
        public static final int calendar_day=2130903040;
        public static final int calendar_day_icon=2130903041;
        public static final int calendar_day_marker=2130903042;
        public static final int calendar_day_number=2130903043;
        public static final int calendar_next=2130903044;
        public static final int calendar_previous=2130903045;
        public static final int calendar_title=2130903046;
        public static final int calendar_week=2130903047;
        public static final int calendar_weeks=2130903048;
        public static final int calendar_weekday0=2130903054;
        public static final int calendar_weekday1=2130903055;
        public static final int calendar_weekday2=2130903056;
        public static final int calendar_weekday3=2130903057;
        public static final int calendar_weekday4=2130903058;
        public static final int calendar_weekday5=2130903059;
        public static final int calendar_weekday6=2130903060;
        public static final int widget_canvas=2130903049;
        public static final int widget_clock_date=2130903050;
        public static final int widget_clock_time=2130903051;
        public static final int widget_refresh=2130903052;
        public static final int widget_root=2130903053;
    }
    public static final class layout {
        public static final int weather_widget=2130968576;
        public static final int weather_widget_calendar=2130968577;
        public static final int weather_widget_calendar_day=2130968578;
        public static final int weather_widget_calendar_week=2130968579;
        public static final int weather_widget_clock_pill=2130968580;
        public static final int weather_widget_clock_tall=2130968581;
        public static final int weather_widget_clock_wide=2130968582;
    }
    public static final class raw {
        public static final int alert_notification305=2131034112;
        public static final int alert_notification91=2131034113;
        public static final int precip91_rain=2131034114;
        public static final int precip91_snow=2131034115;
        public static final int precip_rain=2131034116;
        public static final int precip_snow=2131034117;
        public static final int zalratro_intro72=2131034118;
        public static final int weather_alert310=2131034119;
        public static final int weather_change310=2131034120;
        public static final int weather_notification=2131034121;
        public static final int rain=2131034122;
    }
    public static final class string {
        public static final int widget_0=2131099648;
        public static final int widget_1=2131099649;
        public static final int widget_2=2131099650;
        public static final int widget_3=2131099651;
        public static final int widget_4=2131099652;
        public static final int widget_clock=2131099653;
        public static final int widget_description=2131099654;
        public static final int widget_lock65=2131099655;
    }
    public static final class style {
        public static final int AppTheme=2131165184;
    }
    public static final class xml {
        public static final int weather_widget=2131230720;
        public static final int weather_widget0=2131230721;
        public static final int weather_widget1=2131230722;
        public static final int weather_widget10=2131230723;
        public static final int weather_widget11=2131230724;
        public static final int weather_widget2=2131230725;
        public static final int weather_widget3=2131230726;
        public static final int weather_widget4=2131230727;
        public static final int weather_widget5=2131230728;
        public static final int weather_widget6=2131230729;
        public static final int weather_widget7=2131230730;
        public static final int weather_widget8=2131230731;
        public static final int weather_widget9=2131230732;
    }
}
