package qtec.http;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import qtec.common.Utils;
import qtec.manager.QAppMgr;
import qtec.network.QHttpManager;

/**
 * Sends one request per call to version_1/&lt;procedure&gt;.aspx on the server of QHttpManager and
 * hands the first reply line to QAppMgr.onReceive on the main thread (msg.what is the procedure's
 * ordinal, msg.obj the line, or null when the request failed).
 */
public class HttpManager {

	private static String TAG = HttpManager.class.getSimpleName();
	private static HttpManager mThis = null;

	public static HttpManager getInstance()
	{
		if(mThis == null) mThis = new HttpManager();
		return mThis;
	}

	/**
	 * Each parameter is "key=value"; the value is URL-encoded here. bPost sends them as a form
	 * body, otherwise as the query.
	 */
	public void send(Procedure proc, boolean bPost, String... params)
	{
		// Parameters are joined with "&", with none before the first.
		String strQuery = "";
		for(String strParam : params)
		{
			// Only the part after the first "=" is encoded. A parameter with no "=" gives iPos -1,
			// so it goes out whole as an encoded value with no key.
			int iPos = strParam.indexOf('=');
			// Example: "smemo=대구 동인동" becomes "smemo=" followed by the UTF-8 percent-encoded
			// value, with the space sent as "+".
			strQuery += (strQuery.length() == 0 ? "" : "&") + strParam.substring(0, iPos + 1) + Utils.enCode(strParam.substring(iPos + 1));
		}
		// Each call runs its own task, so replies can come back in any order.
		new HttpTask(proc, bPost, strQuery).execute();
	}

	private static class HttpTask extends AsyncTask<Void, Void, String>
	{
		private final Procedure mProc;
		private final boolean mPost;
		private final String mQuery;

		HttpTask(Procedure proc, boolean bPost, String strQuery)
		{
			mProc = proc;
			mPost = bPost;
			mQuery = strQuery;
		}

		protected String doInBackground(Void... v)
		{
			try
			{
				String strUrl = QHttpManager.getServerUrl() + "version_1/" + mProc.name() + ".aspx";
				// With no parameters, a GET URL still ends in "?".
				HttpURLConnection conn = (HttpURLConnection) new URL(mPost ? strUrl : strUrl + "?" + mQuery).openConnection();
				// Connect and read timeouts throw, land in the catch, and the listener gets a null
				// reply.
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(5 * 1000);
				if(mPost)
				{
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					// The body is already percent-encoded, so these bytes are plain ASCII.
					out.write(mQuery.getBytes("UTF-8"));
					out.close();
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				// Only the first line is read; anything after it is dropped. The line is null when
				// the body is empty.
				String strResponse = reader.readLine();
				reader.close();
				return strResponse;
			}
			catch(Exception e)
			{
				// Any failure ends here, including an error status, since getInputStream throws
				// for those.
				Log.e(TAG, mProc + " : " + e.getMessage());
				return null;
			}
		}

		protected void onPostExecute(String result)
		{
			Message msg = new Message();
			// The ordinal is the receiver's only key, so reordering Procedure changes which
			// handler a reply reaches.
			msg.what = mProc.ordinal();
			msg.obj = result;
			QAppMgr.getInstance().onReceive(msg);
		}
	}
}
