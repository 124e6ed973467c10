/*
 * Static view helpers: hiding the soft keyboard, checking whether a service class is running,
 * wiring a duration spinner, colouring two-part text through HTML, and rewording a title into the
 * second person.
 */
package com.torletor.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvadex.R;

import java.util.ArrayList;
import java.util.Arrays;

public class UiUtils
{
	/**
	 * Does nothing if either argument is null.
	 */
	public static void closeKeyBoard(View view, Context context) {
		if(view!=null&&context!=null){
		    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	
	
	/**
	 * Compares the fully qualified class name against every running service that the
	 * ActivityManager reports.
	 */
	public static boolean isMyServiceRunning(Class<?> serviceClass,Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * The adapter is both the spinner's data source and its selection listener, and it is returned
	 * so the caller can use it.
	 */
	public static MySpinnerAdapter createDurationAdapter(Spinner spinner,Context context)
	{
		ArrayList<String> durationList = new ArrayList<String>(Arrays.asList(context.getResources().
						getStringArray(R.array.time_duration_array_minutes)));
		MySpinnerAdapter durationAdapter = new MySpinnerAdapter(context, R.layout.spinner_item,
				durationList);
		spinner.setAdapter(durationAdapter);
		spinner.setOnItemSelectedListener(durationAdapter);
		return durationAdapter;
	}
	
	
	/**
	 * Joins the two parts with a space, with text1 in #00A3E4 and text2 in white.
	 */
	public static void applyText(TextView tv,String text1,String text2)
	{
		String htmltext="<font color=#00A3E4>"+text1+"</font> <font color=#FFFFFF>"+text2+"</font>";
		tv.setText(Html.fromHtml(htmltext));
	}
	
	public static void applyGroupTitleCount(TextView tv,String text1,String text2)
	{
		String htmltext="<font color=#1d1d1d>"+text1+"</font> <font color=#00A3E4>"+text2+"</font>";
		tv.setText(Html.fromHtml(htmltext));
	}
	
	/**
	 * Drops the first two words and prefixes "You have ": "Someone has joined" becomes "You have
	 * joined", and a title of two words or fewer gives "You have".
	 */
	public static String convertToMe(String title)
	{
		String[] words = title.split(" ");
		StringBuffer buffer = new StringBuffer("You have ");
		for(int i=2;i<words.length;i++){
			buffer.append(words[i]+" ");
		}
		return buffer.toString().trim();
		
	}
}
