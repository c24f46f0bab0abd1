package small.fanyi;

public final class R {
	public static final class anim {
		public static final int end_in=0x7f040000;
		public static final int right_in=0x7f040001;
	}
	public static final class attr {
	}
	public static final class color {
		public static final int app_color=0x7f050000;
	}
	public static final class drawable {
		public static final int btn_bg=0x7f020000;
		public static final int icon=0x7f020001;
	}
	public static final class id {
		public static final int btAbout=0x7f070020;
		public static final int btChat=0x7f070002;
		public static final int btChatSend=0x7f070005;
		public static final int btChooseApi=0x7f07000f;
		public static final int btChooseApi2=0x7f07002f;
		public static final int btCleanEt=0x7f070012;
		public static final int btColorCode=0x7f07002a;
		public static final int btDonate=0x7f070001;
		public static final int btFanyi=0x7f070013;
		public static final int btSettings=0x7f070015;
		public static final int btTheme=0x7f07001f;
		public static final int btTips=0x7f070021;
		public static final int btUpdate=0x7f07001e;
		public static final int btUpdateDict=0x7f070031;
		public static final int btUse=0x7f07002b;
		public static final int cbCleanEt=0x7f07001d;
		public static final int cbFloatBall=0x7f07001a;
		public static final int cbHuaci=0x7f070017;
		public static final int cbHuaciOnly=0x7f070018;
		public static final int cbHuaciStatusbar=0x7f070019;
		public static final int cbInputMethod=0x7f07001c;
		public static final int cbIsStatusbar=0x7f07001b;
		public static final int cbTransparent=0x7f070029;
		public static final int etChatMsg=0x7f070004;
		public static final int etFont=0x7f070028;
		public static final int etMsg=0x7f070010;
		public static final int etUserName=0x7f07000c;
		public static final int ivFloatBall=0x7f070007;
		public static final int llBtAndEt=0x7f07000e;
		public static final int llHuaci=0x7f070008;
		public static final int llMain=0x7f07000d;
		public static final int llToolsEnd=0x7f070011;
		public static final int llTv=0x7f070022;
		public static final int pbLoading=0x7f070014;
		public static final int settingsLinearLayout=0x7f070016;
		public static final int tv1=0x7f07002c;
		public static final int tvAbout=0x7f070000;
		public static final int tvChat=0x7f070003;
		public static final int tvCopy=0x7f07000a;
		public static final int tvDialogMsg=0x7f070006;
		public static final int tvHuaci=0x7f070009;
		public static final int tvInput=0x7f070023;
		public static final int tvInputMsg2=0x7f07002d;
		public static final int tvLoginMsg=0x7f07000b;
		public static final int tvResult=0x7f070027;
		public static final int tvResult2=0x7f07002e;
		public static final int tvUpdateMsg=0x7f070030;
		public static final int tvVoice1=0x7f070025;
		public static final int tvVoice2=0x7f070026;
		public static final int tvVoice3=0x7f070024;
	}
	public static final class layout {
		public static final int about=0x7f030000;
		public static final int chat=0x7f030001;
		public static final int dialog=0x7f030002;
		public static final int floatwindow=0x7f030003;
		public static final int login=0x7f030004;
		public static final int main=0x7f030005;
		public static final int theme=0x7f030006;
		public static final int translation=0x7f030007;
		public static final int update=0x7f030008;
	}
	public static final class style {
		public static final int AppTheme=0x7f060000;
		public static final int AppTheme2=0x7f060001;
		public static final int bt=0x7f060003;
		public static final int cb=0x7f060006;
		public static final int input_tv=0x7f060005;
		public static final int small_bt=0x7f060004;
		public static final int widget=0x7f060002;
	}
}
