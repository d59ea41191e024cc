/*
 * Lets the user pick an address by drilling through three grid lists (top areas, then gu, then
 * dong), each fetched from the server. Every request goes through m_http with reply code 3010 to
 * EventHandler, which hands each reply to RecvLocationLev0. That method refills the ListLoc vector
 * the adapter reads directly, then raises nListLevel by one. Callers therefore leave nListLevel
 * one below the list they request. Picking a dong writes its ID, coordinates and joined address
 * into mApp.mObj.mSearch and closes the screen.
 */
package qtec.Boss;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qtec.manager.QObjMgr;
import qtec.network.QHttpManager;

public class QAddrFindView extends QBaseActivity implements View.OnClickListener {
    public GridView lv_list;
    ImageButton ibtn_exit;
    ImageButton ibtn_back;
    public ListItemAdapter m_ListAdapter = null;
    /**
     * Shared by reference with ListItemAdapter, so refilling it and calling drawList is all it
     * takes to change the grid.
     */
    public Vector<QObjMgr.objLocation> ListLoc = new Vector<QObjMgr.objLocation>(10);
    /**
     * Declared again here, so it is separate from the m_http that QBaseActivity.onCreate creates;
     * init fills this one.
     */
    public QHttpManager m_http = null;

    /**
     * The names picked at each level, joined with single spaces into the final address; a field
     * left empty still keeps its space.
     */
    public String m_strCity = "";
    public String m_strGu = "";
    public String m_strDong = "";
    public final int DLG_PROGRESS = 1;
    public Boolean m_bCity = false;
    public Boolean m_bGu = false;
    public Boolean m_bDong = false;

    /**
     * IDs used as parentid: nParentLev1 is what the back button reloads from level 3, and
     * nParentLev2 holds the picked gu.
     */
    public int nParentLev1 = 0;
    public int nParentLev2 = 0;
    // level of the list currently shown: 1 city, 2 gu, 3 dong
    public int nListLevel = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_addrfind);
        // init must follow setContentView because its findViewById calls need the inflated layout.
        init();

    }

    public void init() {
        // Created only when still null, so calling init again keeps the same manager.
        if (m_http == null)
            m_http = new QHttpManager();
        lv_list = (GridView) findViewById(R.id.gv_addrfind);
        ibtn_exit = (ImageButton) findViewById(R.id.ibtn_addrfind_exit);
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_addrfind_back);
        ibtn_exit.setOnClickListener(this);
        ibtn_back.setOnClickListener(this);
        m_ListAdapter = new ListItemAdapter(this, ListLoc);
        lv_list.setAdapter(m_ListAdapter);
    }

    @Override
    public void onClick(View vi) {
        switch (vi.getId()) {
            case R.id.ibtn_addrfind_exit:
                // Leaving the screen clears all three mApp address flags; onBackPressed does the
                // same.
                mApp.m_bCallAddrState = false;
                mApp.m_bCostDAddrState = false;
                mApp.m_bCostSAddrState = false;
                finish();
                break;
            case R.id.ibtn_addrfind_back:
                // Level 2 (gu list) goes back to the top list and level 3 (dong list) to the gu
                // list of nParentLev1; at level 1 or 0 nothing happens.
                if (nListLevel > 0) {
                    if (nListLevel == 2) {
                        m_strCity = "";
                        m_strGu = "";
                        m_strDong = "";
                        showDialog(DLG_PROGRESS);
                        sendLocationLev0();
                        // The reply's increment takes 0 to 1, the top list.
                        nListLevel = 0;
                    } else if (nListLevel == 3) {
                        m_strGu = "";
                        m_strDong = "";
                        showDialog(DLG_PROGRESS);
                        sendLocationLev1(nParentLev1);
                        // 1 becomes 2 once the gu list arrives.
                        nListLevel = 1;
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A nonzero m_AddrNum skips the top list: it serves as the top-level parent ID and its gu
        // list is requested directly, so after the reply the level is 2. This runs on every
        // resume, so returning to the screen reloads it.
        if (mApp.m_AddrNum != 0) {
            // The city part of the final address is fixed for this preset path.
            m_strCity = "대구";
            nListLevel = 1;
            nParentLev1 = mApp.m_AddrNum;
            showDialog(DLG_PROGRESS);
            sendLocationLev1(mApp.m_AddrNum);
        } else {
            // The top list starts again at level 0; its reply takes it to 1.
            nListLevel = 0;
            showDialog(DLG_PROGRESS);
            sendLocationLev0();
        }
    }

    /**
     * Handles the replies of all three requests, not only level 0. A null body leaves the progress
     * dialog up and the list unchanged. The body must be a JSON object whose Table array gives
     * LOCATEID, NAME, XPOS and YPOS per row. Bad JSON or a missing key throws JSONException after
     * the list is cleared. In that case neither the level increment nor drawList runs.
     */
    public void RecvLocationLev0(Message msg) {
        String strBody = (String) msg.obj;
        if (strBody != null) {
            QObjMgr.objLocation localitem;

            // Dismissed before parsing, so the dialog closes even if parsing fails.
            dismissDialog(DLG_PROGRESS);

            ListLoc.clear();

            JSONObject root;
            try {
                root = new JSONObject(strBody);
                JSONArray array = root.getJSONArray("Table");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    localitem = new QObjMgr.objLocation();
                    localitem.m_nID = obj.getInt("LOCATEID");
                    localitem.m_strName = obj.getString("NAME");
                    localitem.m_strXPOS = obj.getString("XPOS");
                    localitem.m_strYPOS = obj.getString("YPOS");
                    ListLoc.add(localitem);
                }

                // The only place the level rises. For example, a gu list requested at level 1 ends
                // at level 2.
                nListLevel++;
                drawList();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void drawList() {
        // The adapter reads ListLoc directly, so notifying it is enough to redraw the grid.
        m_ListAdapter.notifyDataSetChanged();
    }

    /**
     * Receives every reply of this screen from m_http.
     */
    Handler mHandler = new EventHandler();

    /**
     * Requests the top-level list. Without mobile or Wi-Fi it hides the progress dialog and shows
     * an alert that cannot be cancelled and whose button closes the screen.
     */
    public void sendLocationLev0() {
        if (isNetWork()) {
            String strUrl = String.format("version_1/GetLocateLev0.aspx?");
            // 3010 is the what code EventHandler routes to RecvLocationLev0.
            m_http.send(mHandler, strUrl,
                    3010);
        } else {
            dismissDialog(DLG_PROGRESS);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.popup_app_exit, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("안내");
            alert.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
            alert.setView(dialogView);
            alert.setCancelable(false);
            alert.setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            finish();
                        }
                    });

            alert.show();
        }
    }

    /**
     * Same flow for the children of nParent, sent as parentid; for example, 7 gives parentid=7.
     */
    public void sendLocationLev1(int nParent) {
        if (isNetWork()) {
            String strUrl = String.format("version_1/GetLocateLev1.aspx?parentid=%d", nParent);
            m_http.send(mHandler, strUrl,
                    3010);
        } else {
            dismissDialog(DLG_PROGRESS);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.popup_app_exit, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("안내");
            alert.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
            alert.setView(dialogView);
            alert.setCancelable(false);
            alert.setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            finish();
                        }
                    });

            alert.show();
        }
    }

    /**
     * Requests the dong list under gu nParent; its reply raises the level from 2 to 3.
     */
    public void sendLocationLev2(int nParent) {
        if (isNetWork()) {
            String strUrl = String.format("version_1/GetLocateLev2.aspx?parentid=%d", nParent);
            m_http.send(mHandler, strUrl,
                    3010);
        } else {
            dismissDialog(DLG_PROGRESS);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.popup_app_exit, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("안내");
            alert.setMessage("현재 데이터 네트워크 차단 상태입니다. 차단 해제 또는 WI-FI설정 후 사용해주세요.");
            alert.setView(dialogView);
            alert.setCancelable(false);
            alert.setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            finish();
                        }
                    });

            alert.show();
        }
    }

    /**
     * Holder cached in each row's tag so a recycled row skips findViewById.
     */
    private static class ViewItem {
        Button btnAddr;
    }

    /**
     * Supplies the address buttons of the grid.
     */
    private static class ListItemAdapter extends BaseAdapter {

        private final LayoutInflater mLayoutInflater;
        private final Vector<QObjMgr.objLocation> mList;
        /**
         * Back-reference the click listeners use to read nListLevel and start the next request.
         */
        private final QAddrFindView mContext;

        public ListItemAdapter(QAddrFindView context, Vector<QObjMgr.objLocation> msgList) {
            super();
            mLayoutInflater = LayoutInflater.from(context);
            mContext = context;
            mList = msgList;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewItem viewItem;

            // Generate ViewItem vector table
            if (convertView == null) {
                // Inflated with parent but not attached; the GridView adds the row itself.
                convertView = mLayoutInflater.inflate(R.layout.item_addr_footer, parent, false);

                viewItem = new ViewItem();
                viewItem.btnAddr = (Button) convertView.findViewById(R.id.btn_addr_value);
                convertView.setTag(viewItem);
            } else {
                viewItem = (ViewItem) convertView.getTag();
            }


            // bind the data with the vector table elements
            final QObjMgr.objLocation msg = getItem(position);

            final String name = msg.m_strName;
            final int index = msg.m_nID;

            viewItem.btnAddr.setText(msg.m_strName);
            // Rebound on every call, capturing this row's name and ID, because a recycled view may
            // have shown another row before.
            viewItem.btnAddr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vi) {
                    // Acts on the level at click time: 1 picks a top entry and loads its gu list,
                    // 2 picks a gu and loads its dongs, 3 finishes. Names below the picked level
                    // are cleared so no earlier pick stays in the address.
                    if (mContext.nListLevel == 1) {
                        mContext.nParentLev1 = 0;
                        mContext.m_strCity = name;
                        mContext.m_strGu = "";
                        mContext.m_strDong = "";
                        mContext.nParentLev1 = index;
                        mContext.showDialog(mContext.DLG_PROGRESS);
                        mContext.sendLocationLev1(index);
                    } else if (mContext.nListLevel == 2) {
                        mContext.nParentLev2 = 0;
                        mContext.m_strGu = name;
                        mContext.m_strDong = "";
                        mContext.nParentLev2 = index;
                        mContext.showDialog(mContext.DLG_PROGRESS);
                        mContext.sendLocationLev2(index);
                    } else if (mContext.nListLevel == 3) {
                        mContext.m_strDong = name;
                        mContext.mApp.mObj.mSearch.m_nID = msg.m_nID;
                        mContext.mApp.mObj.mSearch.m_strXPOS = msg.m_strXPOS;
                        mContext.mApp.mObj.mSearch.m_strYPOS = msg.m_strYPOS;
                        // For example, city A, gu B and dong C give "A B C".
                        mContext.mApp.mObj.mSearch.m_strAddr = mContext.m_strCity + " " + mContext.m_strGu + " " + mContext.m_strDong;
                        // No result intent is set; the caller reads the pick from
                        // mApp.mObj.mSearch.
                        mContext.finish();
                    }
                }
            });

            // Return the filled view
            return convertView;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public QObjMgr.objLocation getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row ID; the location ID is read from the item instead.
            return position;
        }

    }


    @Override
    protected Dialog onCreateDialog(int id) {/**< 미리 준비한 ID로 비교해가며 해당 다이얼로그를 생성해냅니다. */
        // A managed dialog: the Activity creates it once for this id and reuses it for later
        // showDialog and dismissDialog calls. It is cancelable, so the user can hide it while a
        // request is still pending.
        if (id == DLG_PROGRESS) {
            ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.call_loading));
            dlg.setIndeterminate(true);
            dlg.setCancelable(true);
            return dlg;
        }

        return super.onCreateDialog(id);
    }

    class EventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the screen is gone has no dialog left to dismiss.
            if (isDestroyed())
                return;
            switch (msg.what) {
                // 2001 shows a connection-trouble alert like the offline one, except that it can
                // be cancelled; only its button finishes the screen.
                case 2001:
                    dismissDialog(DLG_PROGRESS);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View dialogView = inflater.inflate(R.layout.popup_app_exit, null);
                    AlertDialog.Builder alert = new AlertDialog.Builder(QAddrFindView.this);
                    alert.setTitle("안내");
                    alert.setMessage("현재 인터넷이 원활하지 않습니다.");
                    alert.setView(dialogView);
                    alert.setPositiveButton("확인",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    finish();
                                }
                            });
                    alert.show();
                    break;
                case 3010:    // 지역정보 얻기
                    RecvLocationLev0(msg);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back key always closes the screen, unlike ibtn_back, which steps up one level.
        mApp.m_bCallAddrState = false;
        mApp.m_bCostDAddrState = false;
        mApp.m_bCostSAddrState = false;
        finish();
    }
}
