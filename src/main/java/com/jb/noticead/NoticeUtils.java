/*
 * Shared helpers for a notification-ad feature: download and parse an XML ad record, fetch and
 * cache images, build request URLs, and format counts, sizes, grades and dates for display. Ad
 * data flows from getReaderForNet into parseNoticeAdData, normally run off the main thread by
 * AdDataTask, which hands the result to a Handler. Images go through getBitmap, which checks a
 * private cache directory before the network, and the icon and preview tasks call it in the
 * background. Timestamps, the statistics string, the device key and the uid are all kept in the
 * default SharedPreferences.
 */
package com.jb.noticead;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.text.format.Time;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NoticeUtils {

    /**
     * Base URL for the ad server; the "noticead.host" system property overrides the built-in
     * default.
     */
    public static final  String HOST = System.getProperty("noticead.host", "https://ads.example/adsys/");

    //上报服务器，获得服务器推送的消息
    public static final  String URL_PUSH_NOTIFY = HOST +"get_notify_id.php?";
    public static final  String REMOVEAD_PLUGIN_PACKAGENAME = "com.jb.gokeyboard.plugin.removeads";

    /**
     * Handler message code that AdDataTask sends with the parsed NoticeAdData, or with null, as
     * the object.
     */
    public final static int MSG_RECEIVE_NOTIFIAD_DATA = 3;

    public static final String key_uid = "uid";

	/**
	 * Preference keys shared by the getters and setters below; all of them live in the default
	 * SharedPreferences file.
	 */
	public static final String KEY_TIME_NOTICEAD = "key_time_noticead";
	public static final String KEY_NEXTTIME_NOTICEAD = "key_nexttime_noticead";
	public static final String KEY_FIRST_NOTICE_TIME = "key_first_notice_time";
	public static final String KEY_STATISTICES_NOTICEAD = "key_statistices_noticead";

	private static final String key_android_random = "android_random";
	private static final String REMOVE_AD_WITH_LOCAL_KEY = "Remove_Ad_With_Local";

	/**
     * 解析xml
     * @param url 数据地址
     * @return
     */
    public static NoticeAdData parseNoticeAdData(String url){
    	// Any exception from fetching or parsing, including a non-numeric ntime value, is caught
    	// at the end and turns into a null result.
    	try
		{
    		NoticeAdData noticeAdData = null;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(getReaderForNet(url));
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					// The record is created only at START_DOCUMENT, so tags are never read into a
					// null object.
					case XmlPullParser.START_DOCUMENT :
						noticeAdData = new NoticeAdData();
						break;
					case XmlPullParser.START_TAG :
						if (noticeAdData != null) {
	                        // Each known tag's text is copied into the matching field; tags not
	                        // listed here are skipped, and a repeated tag overwrites its earlier
	                        // value.
	                        if (xpp.getName().equals("id")) {
	                        	noticeAdData.setId(xpp.nextText());
	                        } else if (xpp.getName().equals("push_type")) {
	                        	noticeAdData.setPushType(xpp.nextText());
	                        } else if (xpp.getName().equals("package_name")) {
	                        	noticeAdData.setPackageName(xpp.nextText());
	                        } else if (xpp.getName().equals("url")) {
	                        	noticeAdData.setPushUrl(xpp.nextText());
	                        } else if (xpp.getName().equals("app_title")) {
	                        	noticeAdData.setAppTitle(xpp.nextText());
	                        } else if (xpp.getName().equals("app_content")) {
	                        	noticeAdData.setAppContent(xpp.nextText());
	                        } else if (xpp.getName().equals("notify_title")) {
	                        	noticeAdData.setNotifyTitle(xpp.nextText());
	                        } else if (xpp.getName().equals("notify_content")) {
	                        	noticeAdData.setNotifyContent(xpp.nextText());
	                        } else if (xpp.getName().equals("app_icon")) {
	                        	noticeAdData.setAppIcon(xpp.nextText());
	                        } else if (xpp.getName().equals("size")) {
	                        	noticeAdData.setSize(xpp.nextText());
	                        } else if (xpp.getName().equals("number")) {
	                        	noticeAdData.setNumber(xpp.nextText());
	                        } else if (xpp.getName().equals("update_time")) {
	                        	noticeAdData.setUpdateTime(xpp.nextText());
	                        } else if (xpp.getName().equals("is_enough")) {  
	                            noticeAdData.setEnough(Boolean.parseBoolean(xpp.nextText()));
	                        } else if (xpp.getName().equals("app_preview")) {  
	                        	noticeAdData.addAppPreviewUrls(xpp.nextText());
	                        } else if (xpp.getName().equals("grade")) {  
	                        	noticeAdData.setGrade(xpp.nextText());
	                        }else if (xpp.getName().equals("noad")) {
		                        noticeAdData.setInstallRemovePlugin(Boolean
		                                .parseBoolean(xpp.nextText()));
		                    }else if (xpp.getName().equals("ntime")) {  
	                            noticeAdData.setNextTime(Long.parseLong(xpp.nextText()));
	                        } else if (xpp.getName().equals("err")) {
	                        	return null;
	                        }     
	                    }
	                    break;

					default :
						break;
				}
				eventType = xpp.next();
			}
			return noticeAdData;
		}
		catch (Exception e)
		{
		}
		return null;
    }
    
    /**
     * 获取读取器
     * 
     * @param url
     *            有效url
     * @return
     */
    public static Reader getReaderForNet(String url)
    {
    	// Uses a new client for each call, so no connection state carries over between requests.
    	HttpGet request =new HttpGet(url);
		HttpClient client =new DefaultHttpClient();
		
		// The connect timeout is 5 s and the read timeout is 10 s, matching GetByteBufferFormNet.
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);// 连接超时
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);// 读取超时
	    try {  
	        HttpResponse response =client.execute(request);
	        // Only status 200 produces a reader; any other status and every caught exception fall
	        // through to return null.
	        if(response.getStatusLine().getStatusCode() ==200) {
				HttpEntity entity =response.getEntity();
				// The whole body is read into a String before returning, because the finally block
				// shuts down the connection manager and the returned StringReader must not depend
				// on the connection.
				String res = EntityUtils.toString(entity);
				Log.i(url, res);
				return new StringReader(res);
			}

	       
	    } catch (ClientProtocolException e) {  
	        e.printStackTrace();  
	    } catch (ConnectTimeoutException e){
  	        Log.i(url, "连接超时");
  		} catch (IOException e) {  
	        e.printStackTrace();  
	    } finally {
	        client.getConnectionManager().shutdown();
	    }
		return null;      
    }

    /**
     * Downloads the full response body into memory and returns null on a malformed URL or any I/O
     * error; the connection is always disconnected in finally.
     */
    public static byte[] GetByteBufferFormNet(String url_str) {
        // 打开一个HttpURLConnection连接
    	HttpURLConnection conn = null;
        try {
        	URL url = new URL(url_str);
            conn = (HttpURLConnection) url.openConnection();
            // 设置超时
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
             
            InputStream is =conn.getInputStream();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read reports end of stream (-1).
            while ((len = is.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            is.close();
            return outStream.toByteArray();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            
        }  catch (IOException e) {
            
            e.printStackTrace();
        }finally {
            if (conn != null)
                conn.disconnect();
        }
        return null;
    }

	/**
	 * 加载图片。
	 * 
	 * @param url
	 *            完整图片url路径
	 * @return bitmap如果返回null，则说明图片下载失败
	 */
	public static Bitmap getBitmap(Context context,String url) {
	    Bitmap bitmap = null;
	    byte[] buffer = null;
	    // Cached images live in the app's private "noticead" directory, named after the last URL
	    // path segment.
	    File dir = context.getDir("noticead", Context.MODE_PRIVATE);
	    String path = dir.getAbsolutePath();
	    // 图片名
	    int position = url.lastIndexOf("/");
	    // The substring keeps the leading "/", so path + imageName gives a valid file path; for
	    // example ".../a/b/icon.png" becomes "/icon.png".
	    String imageName = url.substring(position);
        
        boolean bIsFileExist = isFileExists(path + imageName);

        // A cached file is read from disk, and otherwise the image is downloaded.
        if (bIsFileExist) {
        	buffer = openFile(path + imageName);
        } else {
        	buffer = GetByteBufferFormNet(url);
        }

		if (buffer != null) {
		    bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length,
			    null);
		    // The bytes are saved only when they were freshly downloaded and also decode as a
		    // bitmap, so a broken download never enters the cache.
		    if (bitmap != null && !bIsFileExist) {
			// 保存图片
			saveFile(path + imageName, buffer);
		    }
		}
		
	    return bitmap;
	}
	
	/**
	 * 解析图片url
	 * @param preUrl url集合
	 * @return
	 */
	public static String[] parseBitmapUrl(String preUrl) {
	    // Returns null for a null or empty string; otherwise splits on "|", escaped because split
	    // takes a regex. For example "a.png|b.png" gives two entries.
	    String[] tmparray = null;
	    if (preUrl != null && preUrl.length() != 0) {
		tmparray = preUrl.split("\\|");
	    }
	    return tmparray;
	}
	
	/**
	 * Expects url to end ready for a query, such as URL_PUSH_NOTIFY ending in "?", because "pid="
	 * is appended directly; userid is the persisted device key from Get_WifiMac.
	 */
	public static String addParams(Context mContext, String url, String pid, String lang) {
		StringBuilder builder = new StringBuilder();
		builder.append(url);
		builder.append("pid="+pid);
		builder.append("&lang="+lang);
		builder.append("&userid="+Get_WifiMac(mContext));
		return builder.toString();
	}

	/**
	 * Builds the same query as the four-argument overload plus rp=1; picking this overload is what
	 * adds the flag.
	 */
	public static String addParams(Context mContext, String url, String pid, String lang,
			boolean hasRemovePlugin) {
		StringBuilder builder = new StringBuilder();
		builder.append(url);
		builder.append("pid="+pid);
		builder.append("&lang="+lang);
		builder.append("&userid="+Get_WifiMac(mContext));
		builder.append("&rp=1");
		return builder.toString();
	}
	
	public static String getLang() {
		// Only exact Locale equality counts, so zh_TW matches neither CHINESE (zh) nor CHINA
		// (zh_CN) and falls through to "en".
		if (Locale.getDefault().equals(Locale.CHINESE)
				|| Locale.getDefault().equals(Locale.CHINA)) {
			return "zh";
		} else if (Locale.getDefault().equals(Locale.JAPANESE)
				|| Locale.getDefault().equals(Locale.JAPAN)) {
			return "ja";
		} else if (Locale.getDefault().equals(Locale.KOREAN)
				|| Locale.getDefault().equals(Locale.KOREA)) {
			return "ko";
		} else {
			return "en";
		}
	}
	
	public static CharSequence formatDate(String updateTime) {
	    String format = "yyyy-MM-dd HH:mm:ss";
	    SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	    Date date = null;
	    try {
	    // A null or unparseable timestamp falls back to the current time instead of failing.
	    if (updateTime != null) {
	        date = dateFormat.parse(updateTime);
	    } else {
	        date = new Date();
	    }
	    } catch (ParseException e){
	        date = new Date();
	    }
	    // Chinese gets numeric year-month-day, and every other language gets the abbreviated month
	    // name first.
	    if(getLang().equals("zh")) {
            return DateFormat.format("yyyy-MM-dd", date); 
        }else {
            return DateFormat.format("MMM,dd,yyyy", date);
        }
	}
	
	public static float formatGrade(String grade) {
		// An empty or null grade shows as 4; a non-numeric grade throws NumberFormatException to
		// the caller.
		if (grade != null && grade.length() > 0) {
			return Float.parseFloat(grade);
		}
		return 4f;
	}
	
	public static String formatNumber(String numStr) {
	    // Values under six characters are raised to "100000", so the smallest shown figure is
	    // "100,000+downloads" (no space is added before the suffix).
	    if (numStr == null || numStr.length() < 6) {
	        numStr = "100000";
	    }
		if (getLang().equals("zh")) {
		    return formatTxt(Integer.parseInt(numStr)) + "下载";
		} else {
		    return formatTxt(Integer.parseInt(numStr)) + "downloads";
		}
	}
	
	/**
     * 格式化显示次数
     * 
     * @param count
     * @return
     */
    private static String formatTxt(int count) {
		String result = String.valueOf(count);
		// Keeps only the first digit and pads with zeros: 2,345,678 (7 digits) gives "2million+"
		// in English and "200万+" in Chinese, and 12,345,678 gives "10million+" or "1000万+".
		if (count > 1000000) {
			if (getLang().equals("zh")) {
				result = result.substring(0, 1) + filling(result.length() - 6) + "00" + "万+";
			} else {
				result = result.substring(0, 1) + filling(result.length() - 6) + "million+";
			}
		} else if (count > 1000) {
			// Example: 54,321 has 5 digits, so filling(2) adds one "0" and the result is
			// "50,000+"; 5,432 gives "5,000+".
			result = result.substring(0, 1) + filling(result.length() - 3) + ",000+";
		}

		return result;
	}
    
    /**
     * 格式化，填零
     * 
     * @param length
     * @return
     */
    private static String filling(int length) {
		String str = "";
		// Produces length-1 zeros, so a length of 1 or less gives an empty string.
		for (int i = 1; i < length; i++) {
			str += "0";
		}
		return str;
	}
    
    public static String formatFileSize(Context context, String size) {
        // Non-empty input must be a decimal byte count, otherwise Long.parseLong throws; a missing
        // size shows as "1M".
        if (size != null && size.length() > 0) {
            long sizeLong = Long.parseLong(size);
            return Formatter.formatFileSize(context, sizeLong);
        }
        return "1M";
    }
    
	public static String inputStream2String (InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {
			out.write(b, 0, n);
		}
		// Decodes the collected bytes with the platform default charset.
		return out.toString();

	}
	
	public static int getResourceId(Context context,String resourceName,String resourceType)
    {
    	// Looks up a resource ID by name in this app's own package; getIdentifier returns 0 when
    	// no such resource exists.
    	return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }
	
	/**
	 * 记录当前时间戳
	 * @param context
	 */
	public static void saveCurentTime(Context context) {
		// Sets the reference point that compareNoticTime later measures against.
		setTimeNoticead(context, System.currentTimeMillis());
	}
	
	/**
	 * 当前时间是否晚于上次保存日期的22:59:59，未保存过时返回true
	 * @param context
	 * @return
	 */
	public static boolean compareNoticTime(Context context) {
		long savedTime = getTimeNoticead(context);
		// A stored value of 0 is the preference default, meaning nothing has been saved yet, so
		// the check passes.
		if (savedTime == 0) {
			return true;
		}
		Time curTime = new Time();
		curTime.setToNow();
		Time lastTime = new Time();
		lastTime.set(savedTime);
		Time endTime = new Time();
		// Time.set takes second, minute and hour first, so this is 22:59:59 on the saved day. If
		// the save was at 10:00, then 22:30 that day returns false and 23:00 returns true.
		endTime.set(59, 59,22, lastTime.monthDay, lastTime.month,
				lastTime.year);
		return curTime.after(endTime);
	}

	public static long getTimeNoticead(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_TIME_NOTICEAD, 0);
	}
	
	public static void setTimeNoticead(Context context,long value) {
        SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so a read right after this call sees the new value.
        Sp.edit().putLong(KEY_TIME_NOTICEAD, value).commit();
    }
	
	public static long getNextTimeNoticead(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_NEXTTIME_NOTICEAD, 0);
	}
	
	public static void setNextTimeNoticead(Context context,long value) {
		SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(context);
		Sp.edit().putLong(KEY_NEXTTIME_NOTICEAD, value).commit();
	}

	/**
	 * 获得初次通知的时间
	 */

	public static long getFirstNoticead(Context context) {

		return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_FIRST_NOTICE_TIME,0);

	}

	/**
	 * 保存初次通知的时间
	 */

	public static void setFirstNoticead(Context context,long value) {
		SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(context);
		Sp.edit().putLong(KEY_FIRST_NOTICE_TIME, value).commit();
	}

	/**
	 * 获得需要统计的通知数据
	 */
	public static String getStatisticesNoticead(Context context) {

		// Returns an empty string when nothing has been stored yet.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_STATISTICES_NOTICEAD,"");

	}

	/**
	 * 保存需要统计的通知数据
	 */

	public static void setStatisticesNoticead(Context context,String value) {
		SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(context);
		Sp.edit().putString(KEY_STATISTICES_NOTICEAD, value).commit();
	}


    /**
     * 判断文件是否存在
     * 
     * @param filePath
     *            文件路径
     * @return true or false
     */
    public static boolean isFileExists(String filePath) {
        try {
            File f = new File(filePath);
            // Any exception from the File check is treated the same as a missing file.
            if (!f.exists())
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 读取文件
     * 
     * @param filePath
     *            文件路径
     * @return byte[]
     */
    public static byte[] openFile(String filePath) {
        // Returns null for a missing file, just as for a read error, so callers cannot tell the
        // two apart.
        if (!isFileExists(filePath)) {
            return null;
        }
        try {
        	FileInputStream fis = new FileInputStream(filePath);
		// The buffer is sized from available(), and the file is read with one read call.
		int bufLen = fis.available();
		byte[] buff = new byte[bufLen];
		fis.read(buff);
		fis.close();
		return buff;
        } catch (FileNotFoundException e) {
		e.printStackTrace();
            return null;
        } catch (IOException e) {
        	e.printStackTrace();
            return null;
        }
    }

	/**
	 * 保存文件
	 *
	 * @param filePath
	 *            文件路径
	 * @param data
	 * @return true保存成功，false 保存失败
	 */
	public static boolean saveFile(String filePath,byte[] data) {
		// A null array returns false without creating a file; an existing file is overwritten.
		if (data == null) {
			return false;
		}
		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			fos.write(data);
			fos.flush();
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

    /**
     * 确认是否安装对应包名的应用
     * @param c
     * @param installPackageName
     * @return
     */
    public static Context isInstallOuterPackage(Context c,
            String installPackageName) {
        // Returns null when no package of that name is installed, so a non-null result doubles as
        // an "installed" check.
        Context ctx = null;
        try {
            ctx = c.createPackageContext(installPackageName,
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ctx;
    }
	/**
	 * Builds a stable per-install identifier: a stored value is reused, otherwise one is created
	 * once and persisted so later calls return the same string.
	 */
	public static String Get_WifiMac(final Context mContext) {
		String wifiMac = GetAndroidRandom(mContext);
		if (wifiMac == null || TextUtils.equals(wifiMac, "")) {
			final String uid = GetUID(mContext);
			// With no stored uid the identifier is random; with a uid, ANDROID_ID is used unless
			// it is null or equals the literal checked below.
			if (uid.equals("")) {
				wifiMac = randomKey();
			} else {
				wifiMac = Settings.Secure.getString(mContext
						.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (wifiMac == null
						|| TextUtils.equals(wifiMac, "9774d56d682e549c")) {

					wifiMac = randomKey();
				}
			}
			// Persisting here means the random or ANDROID_ID choice is made only on the first call
			// with an empty stored value.
			SetAndroidRandom(mContext, wifiMac);
		}
		return wifiMac;
	}

	private static String randomKey() {

		// Hex string of a scaled nanosecond clock reading, so it changes from call to call but is
		// not cryptographic.
		return Long.toHexString(System.nanoTime() * 0x403);
	}


	public static String GetAndroidRandom(Context context) {

		return PreferenceManager.getDefaultSharedPreferences(context).getString(key_android_random,"");

	}

	public static void SetAndroidRandom(Context context,String value) {
		SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(context);
		Sp.edit().putString(key_android_random, value).commit();
	}
	
	public static boolean checkRemoveAdWithLocal(Context context) {
		// Defaults to false until addRemoveAdWithLocal has been called; nothing shown ever sets it
		// back to false.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(REMOVE_AD_WITH_LOCAL_KEY, false);
	}
	
	public static void addRemoveAdWithLocal(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(REMOVE_AD_WITH_LOCAL_KEY, true).commit();
	}

	public static String GetUID(Context context) {
		
		// The empty-string default is what Get_WifiMac tests to decide whether a uid exists.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key_uid,"");
	
	}
	
	public static void SetUID(Context context,String value) {
		SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(context);
		Sp.edit().putString(key_uid, value).commit();
	}
	
	public static class AdDataTask extends AsyncTask<String, Integer, NoticeAdData>{
		
		Handler handler;
		Context context;

		public AdDataTask(Context context,Handler handler) {
			this.handler = handler;
			this.context = context;
		}

		@Override
		protected NoticeAdData doInBackground(String... params) {
			// Only the first parameter is used, as the URL of the ad XML.
			return parseNoticeAdData(params[0]);
		}
		
		@Override
		protected void onPostExecute(NoticeAdData result) {
			super.onPostExecute(result);
			// The result, which may be null, goes to the Handler's thread; without a Handler it is
			// dropped.
			if (handler != null) {
				Message msg = Message.obtain();
				msg.what = MSG_RECEIVE_NOTIFIAD_DATA;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}
		
	}
	
	public static class LoadIconTask extends AsyncTask<String, Integer, Bitmap> {
		private Context context;
		public LoadIconTask(Context context) {
			this.context = context;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Fetches through getBitmap, so a downloaded icon is also written to the cache.
			return NoticeUtils.getBitmap(context, params[0]);

		}
		
	}
	
	public static class LoadPreviewTask extends AsyncTask<String, Integer, Boolean> {
		private Context context;
		private Handler handler;
		/**
		 * Stays -1 until doInBackground runs, then counts the images that have not loaded yet.
		 */
		int bitmapCount = -1;
		
		public LoadPreviewTask(Context context) {
			this.context = context;
		}
		
		public LoadPreviewTask(Context context, Handler handler) {
			this.context = context;
			this.handler = handler;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			int length = params.length;
			if (length == 0) {
				return false;
			} else {
				// Starts at the number of URLs and drops by one for each image that loads, so true
				// means every preview is now cached. For example, 3 URLs with 1 failure leave 1
				// and return false.
				bitmapCount = length;
				for (int i = 0; i < length; i++) {
					Bitmap bitmap = NoticeUtils.getBitmap(context, params[i]);
					if (bitmap != null) {
						bitmapCount--;
					} 
				}
				return bitmapCount == 0;
			}

		}
		
	}

}
