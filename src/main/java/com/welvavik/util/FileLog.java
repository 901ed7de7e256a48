/*
 * Appends timestamped pairing events to a log file in a fixed folder on external storage, creating
 * the folder when it is missing. Each public method builds one entry, and writePairingLog opens
 * the file in append mode, writes the entry with a line break and closes it, so separate calls add
 * lines rather than overwrite them.
 */
package com.welvavik.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class FileLog
{
	private static final String PolderName = "/humaxcast/";
	private static final String FileName = "pairing.log";

	private static File makeDirectory(String dir_path){
		File dir = new File(dir_path);
		if (!dir.exists()) {
			// mkdir creates only the last folder and its result is not checked; if it fails, the
			// problem surfaces as an IOException when the file is opened.
			dir.mkdir();
		}

		return dir;
	}

	private static String getPairingLogFileName(){

		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + PolderName + FileName;

		return filePath;
	}

	public static void startPairingLog(){

		// The divider and the start line go out in one write, so each session begins with the
		// divider directly above its start entry.
		String data =  "====================================\r\n";

		data += ">> " + getTime() + " Pairing Start";
		writePairingLog(data);
	}

	public static void endPairingLog(String deviceName){

		String data = ">> " + getTime() + " Pairing End" + " (" + deviceName + ")";
		writePairingLog(data);
	}

	public static void errorPairingLog(String message){

		String data = ">> " + getTime() + " Pairing Error" + " (" + message + ")";
		writePairingLog(data);
	}

	private static String getTime()
	{
		String TimeStamp = "";

		Calendar c = Calendar.getInstance();
		int Year = c.get(Calendar.YEAR);
		int Month = c.get(Calendar.MONTH) + 1;	//jan = 0
		int Day = c.get(Calendar.DAY_OF_MONTH);
		int Hour = c.get(Calendar.HOUR_OF_DAY);
		int Minute = c.get(Calendar.MINUTE);
		int Second = c.get(Calendar.SECOND);

		// The year is unpadded and the other fields take two digits, so a minute of 7 prints as
		// 07.
		TimeStamp = String.format("%d-%02d-%02d %02d:%02d:%02d", Year, Month, Day, Hour, Minute, Second);

		return TimeStamp;
	}

	private static void writePairingLog(String data){

		makeDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + PolderName);

		BufferedWriter writer;
		try {
			writer = new BufferedWriter(new FileWriter(getPairingLogFileName(), true/* append = true */));

			writer.write(data);
			writer.newLine();

			writer.close();

		} catch (IOException e) {
			// Write failures are printed and swallowed, so callers get no error back.
			e.printStackTrace();
		}

	}
}
