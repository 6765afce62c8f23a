package com.ixmevex.yaochen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040002;
        public static final int item_time=0x7f040001;
        public static final int white=0x7f040000;
    }
    public static final class drawable {
        public static final int angry=0x7f020000;
        public static final int bb_org=0x7f020001;
        public static final int bg=0x7f020002;
        public static final int boot_img=0x7f020003;
        public static final int bs2_org=0x7f020004;
        public static final int bz_org=0x7f020005;
        public static final int cj_org=0x7f020006;
        public static final int content_bg=0x7f020007;
        public static final int cool_org=0x7f020008;
        public static final int crazy=0x7f020009;
        public static final int cry=0x7f02000a;
        public static final int cz_org=0x7f02000b;
        public static final int d_org=0x7f02000c;
        public static final int dizzy=0x7f02000d;
        public static final int gz_org=0x7f02000e;
        public static final int hate=0x7f02000f;
        public static final int hei_org=0x7f020010;
        public static final int hs_org=0x7f020011;
        public static final int ic_def_app=0x7f020012;
        public static final int icon=0x7f020013;
        public static final int jiantou=0x7f020014;
        public static final int k_org=0x7f020015;
        public static final int kbs_org=0x7f020016;
        public static final int laugh=0x7f020017;
        public static final int love=0x7f020018;
        public static final int mb_org=0x7f020019;
        public static final int money_org=0x7f02001a;
        public static final int nm_org=0x7f02001b;
        public static final int pic_bg_scaleable=0x7f02001c;
        public static final int pig=0x7f02001d;
        public static final int qq_org=0x7f02001e;
        public static final int reload_bg=0x7f02001f;
        public static final int ret_item=0x7f020020;
        public static final int sad=0x7f020021;
        public static final int sb_org=0x7f020022;
        public static final int shame_org=0x7f020023;
        public static final int sk_org=0x7f020024;
        public static final int sleepy=0x7f020025;
        public static final int sleepy_org=0x7f020026;
        public static final int smile=0x7f020027;
        public static final int sun=0x7f020028;
        public static final int sw_org=0x7f020029;
        public static final int sweat=0x7f02002a;
        public static final int t_org=0x7f02002b;
        public static final int time_bg=0x7f02002c;
        public static final int title=0x7f02002d;
        public static final int title_reload=0x7f02002e;
        public static final int title_reload_selected=0x7f02002f;
        public static final int toolbar_comment=0x7f020030;
        public static final int toolbar_forward=0x7f020031;
        public static final int tooth=0x7f020032;
        public static final int tz_org=0x7f020033;
        public static final int v=0x7f020034;
        public static final int wg_org=0x7f020035;
        public static final int ws_org=0x7f020036;
        public static final int x_org=0x7f020037;
        public static final int ye_org=0x7f020038;
        public static final int yhh_org=0x7f020039;
        public static final int yw_org=0x7f02003a;
        public static final int z2_org=0x7f02003b;
        public static final int zhh_org=0x7f02003c;
    }
    public static final class id {
        public static final int bigImg=0x7f060014;
        public static final int btn_more=0x7f060005;
        public static final int item_content=0x7f06000c;
        public static final int item_forward=0x7f060013;
        public static final int item_pic=0x7f060008;
        public static final int item_reply=0x7f060012;
        public static final int item_ret_content=0x7f06000f;
        public static final int item_ret_layout=0x7f06000e;
        public static final int item_ret_thumbnail=0x7f060010;
        public static final int item_source=0x7f060011;
        public static final int item_thumbnail=0x7f06000d;
        public static final int item_time=0x7f06000b;
        public static final int loading=0x7f060016;
        public static final int pbar=0x7f060007;
        public static final int proBar=0x7f060015;
        public static final int profile_pic=0x7f060001;
        public static final int refreshLayout=0x7f060018;
        public static final int reload=0x7f060003;
        public static final int reloadLayout=0x7f060006;
        public static final int requestFailTv=0x7f060017;
        public static final int time_layout=0x7f06000a;
        public static final int titleLayout=0x7f060000;
        public static final int user_name=0x7f060002;
        public static final int verifie=0x7f060009;
        public static final int webView=0x7f060004;
    }
    public static final class layout {
        public static final int detail=0x7f030000;
        public static final int itemmore=0x7f030001;
        public static final int itemview=0x7f030002;
        public static final int loadbigimg=0x7f030003;
        public static final int main=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int bottom_loading=0x7f05000b;
        public static final int loading=0x7f050008;
        public static final int more_app=0x7f05000c;
        public static final int net_error=0x7f050003;
        public static final int new_weibo=0x7f050005;
        public static final int nextData=0x7f05000a;
        public static final int no_data_tips=0x7f050009;
        public static final int no_weibo=0x7f050006;
        public static final int requestFail=0x7f050007;
        public static final int title=0x7f050001;
        public static final int user_account=0x7f050002;
        public static final int you=0x7f050004;
    }
}
