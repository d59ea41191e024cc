package qtec.http;

/**
 * Requests and events that reach an IHttpListener; QAppMgr.onReceive maps msg.what to the
 * ordinal, and HttpManager names the page after the procedure.
 */
public enum Procedure {
	/**
	 * Order is significant because ordinals travel as msg.what. Names are also page names, so
	 * renaming changes the URL.
	 */
	PROC_ORDER_REFRESH,
	PROC_LOCATION_ADDRESS,
	ie_OrderInsert2
}
