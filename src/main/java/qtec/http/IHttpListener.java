package qtec.http;

import android.os.Message;

/**
 * Receives the replies that QAppMgr hands on: msg.obj carries the reply text, proc says which
 * request it answers.
 */
public interface IHttpListener {
	/**
	 * msg.obj is null when the request failed.
	 */
	void onReceive(Message msg, Procedure proc);
}
