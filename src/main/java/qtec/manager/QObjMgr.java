/*
 * Keeps shared in-memory data in one lazily created instance: a list of orders, a map of order
 * states keyed by integer, a searched location and a DataLocate. The nested classes are plain
 * field holders, and every caller of getInstance sees the same collections.
 */
package qtec.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import qtec.object.DataLocate;

public class QObjMgr {

	private static QObjMgr mThis = null;
	
	public static class LocationInfo
	{
    	public int XPos = 0;
    	public int YPos = 0;
    	public String Name = "";
    	public int Acc = 0;
    	public int loctype = 0;
	}

	public static class objMilage
	{
		public String m_strID = "";
		public String m_strCash = "";
		public String m_strTime = "";
		public String m_strMemo = "";
	}

	public static class objLocation
	{
		public int m_nID;
		public String m_strName;
		public String m_strAddr;
		public String m_strXPOS;
		public String m_strYPOS;
	}

	public static class objOrder
	{
		public String m_strSMemo = "";
		public String m_strDMemo = "";
		public String m_strCost = "";
		public String m_strState = "";
		public String m_strID = "";
		public String m_strTime = "";		
	}
	public static class objOrderState
	{
		public int m_iOrderid = 0;
		public int m_iState = 0;
		public String m_strSmemo = "";
		public String m_strDmemo = "";
	}
	
	public static class objRider
	{
		public String m_strId = "";
		public int m_iXpos = 0;
		public int m_iYpos = 0;	
	}
	
	/**
	 * Starts with room for ten orders and grows as needed; Vector locks each single call, unlike
	 * the HashMap below.
	 */
	public Vector<objOrder> ListOrder = new Vector<objOrder>(10);
	
	public Map<Integer, objOrderState> map = new HashMap<Integer, objOrderState>();
	
	public objLocation mSearch = new objLocation();
	public DataLocate Locate = new DataLocate();
	
	public static QObjMgr getInstance()
	{
		if(mThis == null) mThis = new QObjMgr();
		return mThis;
	}
}
