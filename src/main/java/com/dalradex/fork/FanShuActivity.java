/*
 * Holds the integer codes that activities exchange when one starts another for a result; for
 * example, CollipseSeatActivity passes RESULTCODE_COLLIPSESEAT to setResult along with the chosen
 * seat id. Every value is distinct, including between request and result codes, so a code tells
 * which exchange it belongs to by value alone.
 */
package com.dalradex.fork;

/* Request and result codes passed between activities */
public class FanShuActivity {
	/**
	 * Two codes sit in the 0x1000 range and the rest in the 0x2000 range, not in declaration order
	 * (0x2007 comes before 0x2001), so check the whole list before adding a value.
	 */
	public static final int REQUESTCODE_FANSHU = 0x1001;
	public static final int RESULTCODE_FANSHU = 0x1002;
	public static final int REQUESTCODE_CHOOSELIST = 0x2007;
	public static final int RESULTCODE_SHOWLIST = 0x2001;
	public static final int RESULTCODE_CLOSEBILL = 0x2003;
	public static final int RESULTCODE_EXCHANGESEAT = 0x2006;
	public static final int RESULTCODE_CHOOSEDSEAT = 0x2005;
	public static final int RESULTCODE_MANAGER = 0x2004;
	public static final int RESULTCODE_MANAGER_DEVICE = 0x2030;
	public static final int REQUESTCODE_CHOOSECOUNTS = 0x2031;
	public static final int RESULTCODE_COUNTSPRACTICE = 0x2008;
	public static final int RESULTCODE_PAGERDIANCAI = 0x2009;
	public static final int REQUESTCODE_PAYMENT = 0x2012;
	public static final int RESULTCODE_PAYMENTCOMPLETED = 0x2010;
	public static final int RESULTCODE_PAYMENT = 0x2011;
	public static final int REQUESTCODE_SHOWBILL = 0x2013;
	public static final int RESULTCODE_CHANGESEAT = 0x2014;
	public static final int RESULTCODE_SUBMITASKING = 0x2015;
	public static final int RESULTCODE_SUBMITDATAS = 0x2016;
	public static final int RESULTCODE_COUNTSPRACTICE_DELETE = 0x2017;
	public static final int RESULTCODE_SELECTONE_HUIYUAN = 0x2018;
	public static final int REQUESTCODE_DYNAMIC_NEWFOOD = 0x2019;
	public static final int RESULTCODE_CHOOSETAOCHAN = 0x2027;
	public static final int RESULTCODE_SELECT_FOODITEM = 0x2029;
	public static final int RESULTCODE_CHOOSEGUIGE = 0x2028;
	public static final int RESULTCODE_WAIMAIFEE = 0x2026;
	public static final int RESULTCODE_COUNTSPRACTICE_TUI = 0x2024;
	public static final int RESULTCODE_COUNTSPRACTICE_SONG = 0x2025;
	public static final int REQUESTCODE_DYNAMIC_NEWSEAT = 0x2020;
	/**
	 * Returned by CollipseSeatActivity with the extra "coid" holding the chosen seat id.
	 */
	public static final int RESULTCODE_COLLIPSESEAT = 0x2021;
	public static final int REQUESTCODE_DYNAMIC_NEWFLOOR = 0x2023;
	public static final int REQUESTCODE_DYNAMIC_NEWFTYPE = 0x2022;
	public static final int RESULTCODE_BUSINESSMODEL = 0x2034;
	public static final int RESULTCODE_CHOOSECOUNTS = 0x2032;
	public static final int RESULTCODE_CHOOSEDT = 0x2033;
}
