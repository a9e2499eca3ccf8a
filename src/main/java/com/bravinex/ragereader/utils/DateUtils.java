/*
 * Turns date strings in several text forms into relative "ago" phrases or reformatted display and
 * storage strings. getDateDifference gets its Date from getDateFromString, which tries a
 * zone-bearing pattern and then a plain one. getNiceDate hands the elapsed-time wording to
 * Android's relative-time helper instead. getDisplayDate, getDBDate and parseThis each try their
 * patterns in order and reformat the first match. No state is shared between calls, since every
 * call builds its own formatters and calendars.
 */
package com.bravinex.ragereader.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils
{
	/**
	 * Sorts the elapsed time into minute, hour and day bands with truncating integer division, so
	 * 90 minutes gives minutes 90, which fails the first test, and hours 1, giving "1 hour ago".
	 */
	public static  String getDateDifference(String thenDate)
	{
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		now.setTime(new Date());
		Date parsed = getDateFromString(thenDate);
		// A date in neither pattern has no difference to tell.
		if (parsed == null)
		{
			return "";
		}
		then.setTime(parsed);


		long timeNow =now.getTimeInMillis();
		long oldTime=then.getTimeInMillis();
		// A date after the current time makes this negative, so it lands in the minutes band.
		long milliseconds = timeNow - oldTime;
		long minutes = milliseconds / (60 * 1000);
		long hours = milliseconds / (60 * 60 * 1000);
		// The largest divisor, 86,400,000, still fits in an int, so the constant expressions do
		// not overflow before widening to long.
		long days = milliseconds / (24 * 60 * 60 * 1000);

			if(minutes<60)
			{
				if(minutes==1)
				{
					return minutes + " minute ago";
				}
				else
				{
					return minutes + " minutes ago";
				}
			}
			else if(hours<24)
			{
				if(hours==1)
				{
					return hours + " hour ago";
				}
				else
				{
					return hours + " hours ago";
				}
			}
			else
			{
				// Thirty days or more collapses to one fixed phrase.
				if(days<30)
				{
					if(days==1)
					{
						return days+" day ago";
					}
					else
					{
						return days+" days ago";
					}
				}
				else
				{
				return "a long time ago..";
				}
			}
	}

	/**
	 * The first pattern uses English day and month names and a numeric zone; the second has no
	 * zone and is read in the device's default zone. Returns null when both fail.
	 */
	public static Date getDateFromString(String stringDate)
	{
		Date date=null;
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		try
		{
			date = format.parse(stringDate);
			System.out.println(date);
		}
		catch (ParseException e)
		{
		}
		// The plain pattern is only tried when the first parse threw.
		if(date==null)
		{
			SimpleDateFormat format2=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try
			{
				date = format2.parse(stringDate);
				System.out.println(date);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		return date;
	}

	/**
	 * Expects an ISO-style time with a literal T and a numeric zone offset. The Android helper
	 * rounds to whole minutes, so anything under a minute comes back as "0 minutes ago" in English
	 * and is reworded.
	 */
	public static  String getNiceDate(String originalDate)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
		Date gmt = null;
		try {
			gmt = formatter.parse(originalDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A date in another form has no relative text.
		if (gmt == null) {
			return "";
		}

		Date now = new Date();
		// The helper returns a CharSequence, hence the cast.
		String ago = (String) android.text.format.DateUtils
				.getRelativeTimeSpanString(gmt.getTime(), now.getTime(),
						android.text.format.DateUtils.MINUTE_IN_MILLIS);

		if(ago.equalsIgnoreCase("0 minutes ago"))
		{
			ago= "a few seconds ago";
		}
		return ago;
	}


	/**
	 * Output shows the month abbreviation, day, 12-hour time and AM/PM marker; that formatter uses
	 * the device locale for month names.
	 */
	public static String getDisplayDate(String strDate)
	{
		String sOut="";
		Calendar c= Calendar.getInstance();

		Date pDate;
		SimpleDateFormat df= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		try
		{
			pDate = df.parse(strDate);
			c.setTime(pDate);
			SimpleDateFormat df1= new SimpleDateFormat("MMM dd h:mm aa");
			String formattedDate1= df1.format(c.getTime());
			sOut=formattedDate1.toString();
		}
		catch (ParseException e)
		{
			Log.e("DATE PARSING NICE","Error parsing date.. attempt1");

		}

		// An empty result means the first parse failed, so the second pass runs only then.
		if(sOut.equals(""))
		{
			SimpleDateFormat df2= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
			try
			{
				pDate = df2.parse(strDate);
				c.setTime(pDate);
				SimpleDateFormat df3= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
				String formattedDate1= df3.format(c.getTime());
				sOut=formattedDate1.toString();
			}
			catch (Exception e)
			{
				Log.e("DBDate failed after 2 passes",""+e.getMessage());
			}
		}
		return sOut;
	}

	/**
	 * Reads an ISO-style time with a zone offset and writes it in the device's zone as 24-hour
	 * time followed by an AM/PM marker. Any failure returns the input unchanged.
	 */
	public static String getDBDate(String strDate)
	{
		String sOut="";
		Calendar c= Calendar.getInstance();
		Date pDate;
		SimpleDateFormat df= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.ENGLISH);
		try
		{
			pDate = df.parse(strDate);
			c.setTime(pDate);
			SimpleDateFormat df1= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aa",Locale.ENGLISH);
			String formattedDate1= df1.format(c.getTime());
			sOut=formattedDate1.toString();

		}
		catch (Exception e)
		{

		}
		if(sOut.equals(""))
		{
			sOut=strDate;
		}
		return sOut;
	}
	/**
	 * Tries four patterns in order and writes the first match as "yyyy-MM-dd HH:mm:ss.SSS" in the
	 * device's default zone.
	 */
	public static String parseThis(String pubDate)
	{
		String sOut="";
		Date pDate = null;
		Calendar c= Calendar.getInstance();



		Calendar cNow= Calendar.getInstance();
		int now = cNow.get(Calendar.SECOND);


		SimpleDateFormat df= new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
		try
		{
			pDate = df.parse(pubDate);
			c.setTime(pDate);

			// Dates in the future or given in CDT are moved back by one day
			long diff = c.getTimeInMillis() - cNow.getTimeInMillis();
			if(diff>0 || pubDate.contains("CDT") )
			{

				Log.d("FUTURE",diff+"");

				c.add(Calendar.DAY_OF_MONTH, -1);

			}

			SimpleDateFormat df1= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			String formattedDate1= df1.format(c.getTime());
			sOut=formattedDate1.toString();
		}
		catch (ParseException e)
		{
			Log.e("DATE PARSING","Error parsing date.. attempt1");
		}

		// pDate stays null when parse throws, so each later block runs only after every earlier
		// pattern failed.
		if(pDate==null)
		{
			SimpleDateFormat df2= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
			try
			{
				// Text without a zone is read here as UTC.
				df2.setTimeZone(TimeZone.getTimeZone("UTC"));
				pDate = df2.parse(pubDate);
				c.setTime(pDate);
				SimpleDateFormat df3= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String formattedDate1= df3.format(c.getTime());
				sOut=formattedDate1.toString();
			}
			catch (ParseException e)
			{
				Log.e("DATE PARSING","Error parsing date.. attempt2");
			}
		}

		if(pDate==null)
		{
			SimpleDateFormat df2= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
			try
			{

				pDate = df2.parse(pubDate);
				c.setTimeZone(TimeZone.getTimeZone("UTC"));
				c.setTime(pDate);
				SimpleDateFormat df3= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String formattedDate1= df3.format(c.getTime());
				sOut=formattedDate1.toString();
			}
			catch (ParseException e)
			{
				Log.e("DATE PARSING","Error parsing date.. attempt2");
			}
		}

		// This pattern matches this method's own output, so already converted strings pass through
		// unchanged.
		if(pDate==null)
		{
			SimpleDateFormat df2= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			try
			{

				pDate = df2.parse(pubDate);

				c.setTime(pDate);

				SimpleDateFormat df3= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String formattedDate1= df3.format(c.getTime());
				sOut=formattedDate1.toString();

			}
			catch (ParseException e)
			{
				Log.e("DATE PARSING","Error parsing date.. attempt3");
			}
		}


		// Empty when none of the patterns matched.
		return sOut;
	}
}
