/*
 * Records a status message with the time it first occurred, how often it has occurred, and the
 * time of the latest repeat; times come back as 12-hour clock strings.
 */
package com.calretro.epvweb.epvlib.view;

import java.util.Date;

class StatusMsg
{
	private Date date;
	private Date last_date;
	private String msg;
	private int   cnt;

	public StatusMsg(String message, Date when) {
		msg   = message;
		cnt   = 1;
		date  = when;
	}

	public String Date() {
		return formatDate(date);
	}

	/**
	 * Takes the HH:mm:ss text around the first colon in Date.toString and converts the hour, so
	 * 14:05:09 becomes 2:05:09 PM and 00:30:00 becomes 12:30:00 AM.
	 */
	private String formatDate(Date d) {
		String ret = d.toString();
		ret = ret.substring( ret.indexOf( ":" ) - 2 );
		ret = ret.substring( 0, 8 );
		int h = Integer.parseInt( ret.substring( 0, 2 ) );
		if ( h > 12 )
			ret = (h-12) + ( ret.substring( 2 ) ) + " PM";
		else if ( h == 12 )
			ret += " PM";
		else if ( h == 0 )
			ret = 12 + ( ret.substring( 2 ) ) + " AM";
		else
			ret += " AM";
		return ret;
	}

	public String LastDate() {
		// Stays null until inc has been called at least once.
		if (last_date == null) {
			return null;
		}
		return formatDate(last_date);
	}

	public String Msg() {
		return msg;
	}

	public int Cnt() {
		return cnt;
	}

	public void  inc() {
		last_date = new Date();
		cnt++;
	}
}
