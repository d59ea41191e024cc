/*
 * Sends a request built from the server base URL, a caller parameter string and the app code, runs
 * it on an AsyncTask, and delivers the first line of the reply to a Handler as a message whose
 * what is the caller's code, or an empty 2001 message on failure. The handler and code live in
 * fields that each send overwrites, so one instance delivers to whichever target was set last.
 */
package qtec.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class QHttpManager {


	private static String TAG = QHttpManager.class.getSimpleName();
	private static String URL = "https://api.example/dgc/";
	/** The system property that points the app at another server; URL when unset. */
	public static final String KEY_SERVER = "qtec.server";
	public static String APP_CODE = "YOUR_APP_CODE";
	/**
	 * Built once when the class loads, so later changes to APP_CODE do not reach requests.
	 */
	private static final String strAppCode = "&appcode=" + APP_CODE;
	
	private Handler m_Handler = null;
    private int mWhat = 0;

    public void send(Handler handler, String strParam, int what)
	{
		mWhat = what;
		m_Handler = handler;
		
		try
	    {
			String strFullUrl = getServerUrl() + strParam + strAppCode;
			new HttpTask().execute(new URL(strFullUrl));
		}
		catch(MalformedURLException e)
		{
			// 2001: connection error
			m_Handler.sendEmptyMessage(2001);
		}
	}

	/**
	 * Read on every send, so setting the property redirects later requests without a restart.
	 */
	public static String getServerUrl()
	{
		return System.getProperty(KEY_SERVER, URL);
	}

	private class HttpTask extends AsyncTask<URL, Integer, String>
	{
		protected String doInBackground(URL... urls)
		{
			int nCount = 0;
			String strResponse = "";
			
			// Up to five attempts, with a two-second pause after each failure, including the last.
			while(nCount++ < 5)
			{
				try
				{
					HttpURLConnection httpConnection = (HttpURLConnection) urls[0].openConnection();
					httpConnection.setDoOutput(true);
					httpConnection.setConnectTimeout(10 * 1000);
					httpConnection.setReadTimeout(5 * 1000);
					httpConnection.connect();

					BufferedReader bufReader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), "UTF-8"));
					// Only the first line is kept; an empty body gives null, which onPostExecute
					// reports as 2001.
					strResponse = bufReader.readLine();
					bufReader.close(); 
					
					return strResponse;

				} 
				catch(IOException e)
				{
					Log.e(TAG, "================> IOException : " + strResponse + ", Error : " + e.getMessage());
				}
				catch(Exception err)
				{
					Log.e(TAG, "================> Exception : " + strResponse + ", Error : " + err.getMessage());
				}
				
				try
				{
					Thread.sleep(2000);
				}
				catch(InterruptedException e)
				{
					
				}

			}
			return null;
		}

		/**
		 * Runs on the main thread after the background work.
		 */
		protected void onPostExecute(String result)
		{
			if(m_Handler != null)
			{
				if(result != null)
				{
					Message msg = new Message();
					msg.what = mWhat;
					msg.obj = result;
					m_Handler.sendMessage(msg);
				}
				else
				{
					m_Handler.sendEmptyMessage(2001);
				}
			}
		}
	}
}
