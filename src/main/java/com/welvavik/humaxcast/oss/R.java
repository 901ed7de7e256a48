package com.welvavik.humaxcast.oss;

public final class R {
	public static final class attr {
		public static final int centered=0x7f010000;
		public static final int fillColor=0x7f01003a;
		public static final int minTextSize=0x7f01002d;
		public static final int pageColor=0x7f01003b;
		public static final int precision=0x7f01002e;
		public static final int radius=0x7f01003c;
		public static final int selectedColor=0x7f010005;
		public static final int sizeToFit=0x7f01002f;
		public static final int snap=0x7f01003d;
		public static final int strokeColor=0x7f01003e;
		public static final int strokeWidth=0x7f010006;
		public static final int unselectedColor=0x7f01000b;
		public static final int vpiCirclePageIndicatorStyle=0x7f010147;
	}
	public static final class bool {
		public static final int default_circle_indicator_centered=0x7f080007;
		public static final int default_circle_indicator_snap=0x7f080008;
	}
	public static final class color {
		public static final int background_tab_bg=0x7f0c000c;
		public static final int background_tab_pressed=0x7f0c000d;
		public static final int default_circle_indicator_fill_color=0x7f0c0018;
		public static final int default_circle_indicator_page_color=0x7f0c0019;
		public static final int default_circle_indicator_stroke_color=0x7f0c001a;
	}
	public static final class dimen {
		public static final int default_circle_indicator_radius=0x7f060053;
		public static final int default_circle_indicator_stroke_width=0x7f060054;
	}
	public static final class drawable {
		public static final int background_tab=0x7f02003f;
		public static final int ic_launcher=0x7f0200b2;
		public static final int fab__gradient=0x7f0200aa;
		public static final int fab__gradient_light=0x7f0200ab;
	}
	public static final class id {
		public static final int fab__container=0x7f0b00a8;
		public static final int fab__content_top_margin=0x7f0b00a9;
		public static final int fab__gradient=0x7f0b00a5;
		public static final int fab__header_container=0x7f0b00a4;
		public static final int fab__listview_background=0x7f0b00a6;
		public static final int fab__scroll_view=0x7f0b00a7;
	}
	public static final class integer {
		public static final int default_circle_indicator_orientation=0x7f090008;
	}
	public static final class layout {
		public static final int fab__header_container=0x7f030025;
		public static final int fab__listview_container=0x7f030026;
		public static final int fab__scrollview_container=0x7f030027;
		public static final int fab__webview_container=0x7f030028;
	}
	public static final class string {
		public static final int app_name=0x7f050040;
	}
	public static final class style {
		public static final int CustomCirclePageIndicator=0x7f0700a9;
		public static final int StyledIndicators=0x7f0700b0;
		public static final int Widget=0x7f0700fb;
		public static final int Widget_ActionBar=0x7f0700fc;
		public static final int Widget_ActionBar_Transparent=0x7f0700fd;
		public static final int Widget_Light=0x7f07013f;
		public static final int Widget_Light_ActionBar=0x7f070140;
		public static final int Widget_Light_ActionBar_Transparent=0x7f070141;
	}
	public static final class styleable {
		public static final int[] AutofitTextView={0x7f01002d,0x7f01002e,0x7f01002f};
		public static final int AutofitTextView_minTextSize=0;
		public static final int AutofitTextView_precision=1;
		public static final int AutofitTextView_sizeToFit=2;
		public static final int[] CirclePageIndicator={0x10100c4,0x10100d4,0x7f010000,0x7f010006,0x7f01003a,0x7f01003b,0x7f01003c,0x7f01003d,0x7f01003e};
		public static final int CirclePageIndicator_android_background=1;
		public static final int CirclePageIndicator_android_orientation=0;
		public static final int CirclePageIndicator_centered=2;
		public static final int CirclePageIndicator_fillColor=4;
		public static final int CirclePageIndicator_pageColor=5;
		public static final int CirclePageIndicator_radius=6;
		public static final int CirclePageIndicator_snap=7;
		public static final int CirclePageIndicator_strokeColor=8;
		public static final int CirclePageIndicator_strokeWidth=3;
		public static final int[] ViewPagerIndicator={0x7f010147};
		public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle=0;
	}
}
