/*
 * Shows a paged, pull-to-load list of workflow items for one flow, fetched by a multipart POST
 * whose reply is a "flag#JSON" string. Fragment arguments pick the work type, flow and
 * notification id. The first load starts in onCreateView, and typing in the search box or running
 * the optional query dialog restarts it. initData and downloadWorkData run on the shared pool and
 * report to initialDataHandler with codes 0 (loading), 1 (data) and 2 (failure), while
 * GetMoreWorkFlowDataTask appends later pages. lastChangedTime is shared by the watcher and
 * initData so that a superseded load posts nothing, and tapping an item opens WorkAuditDetails.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListWorkDataItemViewAdapter;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkFlowDataItem;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.audit.WorkAuditDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkFlowFragment extends Fragment {
    private final static String TAG = "WorkFlowFragment";

    private InputMethodManager imm;
    private EditText txtSearch;

    private PullToRefreshListView lstData;
    private ListView mActualListView;
    private ProgressBar iniProgress;
    private ArrayList<WorkFlowDataItem> mDataArrays;
    private ListWorkDataItemViewAdapter mAdapter;

    /**
     * One-based page number: initData resets it to 1, GetMoreWorkFlowDataTask advances it and
     * steps it back when a page fails.
     */
    private int currentPageIndex;
    /**
     * Handler date of the last item on the most recent non-empty page, parsed by getRefreshLabel
     * to build the footer label.
     */
    private String currentEarliestDate;
    /**
     * Cleared after a short first page or a failed first load; GetMoreWorkFlowDataTask then
     * returns an empty list without sending a request.
     */
    private boolean canPullData = true;

    private String workId;
    private String workType;
    private String flowId;
    private String flowName;
    private String flowNotifyId;

    /**
     * Set by the query dialog's search button; downloadWorkData reads and clears it, so only the
     * next request sends the four query fields instead of searchKey.
     */
    boolean searchMore = false;
    /**
     * Four query dialog fields, built only for the send or receive document flow; indices 2 and 3
     * hold start and end dates written by chooseDate.
     */
    EditText[] editTexts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.menu3_workflow_data_list, container, false);

        // Keeps the keyboard hidden on entry and pans the window instead of resizing it when the
        // keyboard opens.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        txtSearch = (EditText) rootView.findViewById(R.id.et_search);
        // The cursor stays hidden until the first touch; the listener returns false so the normal
        // touch handling (focus, keyboard) still runs.
        txtSearch.setCursorVisible(false);
        txtSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                txtSearch.setCursorVisible(true);
                return false;
            }
        });
        // onResume attaches the watcher, so text changes made while the view is being built don't
        // start a load.
        txtSearch.removeTextChangedListener(watcher);
        if (!ConfigHelper.showWorkFlowSearch(getActivity()))
            txtSearch.setVisibility(View.GONE);

        lstData = (PullToRefreshListView) rootView.findViewById(R.id.listview);
        ILoadingLayout endLoadingLayout = lstData.getLoadingLayoutProxy();
        // Footer labels for the pull gesture, which here loads older pages instead of refreshing.
        endLoadingLayout.setPullLabel("上拉查看更多工作记录...");
        endLoadingLayout.setRefreshingLabel("正在加载，请稍后...");
        endLoadingLayout.setReleaseLabel("放开加载更多...");
        // Set a listener to be invoked when the list should be refreshed.
        lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Each pull starts a new task for the next page; its onPostExecute calls
                // onRefreshComplete to end the spinner.
                new GetMoreWorkFlowDataTask().execute();
            }
        });
        mActualListView = lstData.getRefreshableView();

        mDataArrays = new ArrayList<>();

        iniProgress = (ProgressBar) rootView.findViewById(R.id.ini_progress);
        mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Click positions are offset by one from mDataArrays, so position 1 maps to index
                // 0.
                WorkFlowDataItem entity = mDataArrays.get(position - 1);
                viewWorkDetails(entity);
            }
        });

        // Arguments must be present; workId must be non-null because the handler compares it with
        // "" after every full load, and an empty value means no item opens automatically.
        Bundle args = getArguments();
        workType = args.getString("arg");
        flowId = args.getString("flowId");
        flowName = args.getString("flowName");
        flowNotifyId = args.getString("flowNotifyId");
        workId = args.getString("workId");

        // The first load passes the current lastChangedTime (0 until the user types), so
        // initData's staleness check lets it through unless a keystroke arrives meanwhile.
        canPullData = true;
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initData(lastChangedTime);
            }
        });

        try {
            // The query dialog is built only when the FDA setting holds and the host intent's
            // flowId is the send or receive document flow; any exception here, such as a missing
            // extra, skips the dialog without failing the view.
            if (ConfigHelper.getNotesIsFDA(getActivity())) {
                Button btnMore = (Button) rootView.findViewById(R.id.btn_more);
                final AlertDialog dlg;
                // This local flowId comes from the host activity's intent and hides the field read
                // from the arguments.
                String flowId = getActivity().getIntent().getStringExtra("flowId");
                View dlgLayout;
                if (flowId.equals(CurrentUser.getSendDocFlowId()) || flowId.equals(CurrentUser.getReceiveDocFlowId())) {
                    btnMore.setVisibility(View.VISIBLE);
                    dlgLayout = getLayoutInflater().inflate(R.layout.app_work_query, null);
                    editTexts = new EditText[4];
                    editTexts[0] = ((TextInputLayout) dlgLayout.findViewById(R.id.layout0)).getEditText();
                    editTexts[1] = ((TextInputLayout) dlgLayout.findViewById(R.id.layout1)).getEditText();
                    {
                        editTexts[2] = ((TextInputLayout) dlgLayout.findViewById(R.id.layout2)).getEditText();
                        // Both date fields open the picker on focus and on click, so a date can be
                        // chosen without typing.
                        editTexts[2].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                if (b) chooseDate(editTexts[2]);
                            }
                        });
                        editTexts[2].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                chooseDate(editTexts[2]);
                            }
                        });
                    }

                    {
                        editTexts[3] = ((TextInputLayout) dlgLayout.findViewById(R.id.layout3)).getEditText();
                        editTexts[3].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                if (b) chooseDate(editTexts[3]);
                            }
                        });
                        editTexts[3].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                chooseDate(editTexts[3]);
                            }
                        });
                    }

                    // For the send document flow the second field is hidden and the first is
                    // relabelled as the document number.
                    if (flowId.equals(CurrentUser.getSendDocFlowId())) {
                        dlgLayout.findViewById(R.id.layout1).setVisibility(View.GONE);
                        ((TextInputLayout) dlgLayout.findViewById(R.id.layout0)).setHint("发文文号");
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    // The positive button gets a null listener here and is rewired after show,
                    // because a listener passed to the builder would close the dialog before the
                    // dates are checked.
                    builder.setPositiveButton("查询", null).setNegativeButton("取消", null).setView(dlgLayout);
                    dlg = builder.create();
                    btnMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dlg.show();
                            // getButton returns null until the dialog is shown, so the listener is
                            // set after show() and again on each show.
                            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Validation and the whole search, network call included, run
                                    // on a pool thread; dismiss is called only after initData
                                    // returns.
                                    MainActivity.cachedThreadPool.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                String startTime = editTexts[2].getText().toString(), endTime = editTexts[3].getText().toString();
                                                // Dates are compared only when both are filled; a
                                                // start later than the end shows a toast and
                                                // returns, leaving the dialog open and searchMore
                                                // unchanged. Parse failures are swallowed and the
                                                // search goes ahead.
                                                if (!startTime.isEmpty() && !endTime.isEmpty()) {
                                                    Date sTime = ToolHelper.dayFormater.get().parse(startTime);
                                                    Date eTime = ToolHelper.dayFormater.get().parse(endTime);
                                                    if (sTime.after(eTime)) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast toast = Toast.makeText(getActivity(), "结束时间不能早于开始时间！", Toast.LENGTH_SHORT);
                                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                                toast.show();
                                                            }
                                                        });

                                                        return;
                                                    }
                                                }
                                            } catch (Exception ex) {
                                            }

                                            // Must be set before initData so downloadWorkData
                                            // sends the dialog fields instead of searchKey.
                                            searchMore = true;
                                            initData(lastChangedTime);
                                            dlg.dismiss();
                                        }
                                    });
                                }
                            });
                            editTexts[0].requestFocus();
                            // The keyboard is requested 300 ms after the focus request on the
                            // first field.
                            editTexts[0].postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    imm.showSoftInput(editTexts[0], 0);
                                }
                            }, 300);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Opens a date picker preset to today and writes the picked date into the field as
     * year-month-day with month and day zero-padded.
     */
    private void chooseDate(final EditText editText) {
        try {
            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    String m, d;
                    // monthOfYear is zero-based: 8 becomes "09" and 9 becomes "10".
                    if (monthOfYear > 8)
                        m = String.valueOf(monthOfYear + 1);
                    else
                        m = "0" + String.valueOf(monthOfYear + 1);
                    // Day 5 becomes "05"; day 10 stays "10".
                    if (dayOfMonth > 9)
                        d = String.valueOf(dayOfMonth);
                    else
                        d = "0" + String.valueOf(dayOfMonth);
                    editText.setText(year + "-" + m + "-" + d);
                }
            };
            Calendar cal = Calendar.getInstance();
            DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dateDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps repeated resumes from registering the same watcher twice.
        txtSearch.removeTextChangedListener(watcher);
        txtSearch.addTextChangedListener(watcher);
    }

    /**
     * Built with the no-argument constructor, it handles messages on the looper of the thread that
     * creates the fragment, so the pool threads post UI work through it.
     */
    private Handler initialDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    // Code 0 is sent at the start of every download, so the bar also appears
                    // during pull-to-load.
                    case 0:
                        iniProgress.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        iniProgress.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), "加载失败，请稍后重试", Toast.LENGTH_LONG).show();
                        break;
                    // Code 1 replaces the whole list with the first page and installs a new
                    // adapter.
                    case 1:
                        mDataArrays.clear();
                        mDataArrays.addAll((ArrayList<WorkFlowDataItem>) msg.obj);
                        mAdapter = new ListWorkDataItemViewAdapter(getActivity(), mDataArrays);
                        lstData.setAdapter(mAdapter);

                        iniProgress.setVisibility(View.GONE);

                        ILoadingLayout endLoadingLayout = lstData.getLoadingLayoutProxy();
                        // A page of fewer than 15 items is treated as the last one: pulling stops
                        // and the footer shows the all-loaded text. With 15 or more the footer
                        // shows the earliest handler date. An empty page also falls under the size
                        // check.
                        if ((mDataArrays.size() == 0) || (mDataArrays.size() < 15)) {
                            canPullData = false;
                            if (mDataArrays.size() < 15)
                                endLoadingLayout.setLastUpdatedLabel("工作已全部加载");
                        } else
                            endLoadingLayout.setLastUpdatedLabel(getRefreshLabel());

                        // When the fragment was opened for a specific work, the matching item is
                        // opened after every full load that contains it.
                        if (!workId.equals("")) {
                            WorkFlowDataItem entity = mAdapter.getItemByWorkId(workId);
                            if (entity != null)
                                viewWorkDetails(entity);
                        }
                        break;
                }
            }

            super.handleMessage(msg);
        }
    };

    private TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        // Stamps the change time, waits 200 ms on a pool thread, then loads with that stamp. If
        // another change lands inside the wait, the stamps differ and initData returns at once, so
        // a burst of keystrokes triggers one request. For example, changes at t and t+100 ms leave
        // only the second runnable loading.
        @Override
        public void afterTextChanged(Editable s) {
            lastChangedTime = System.currentTimeMillis();
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // wait 0.2s
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }

                    initData(lastChangedTime);
                }
            });
        }
    };

    /**
     * Written on the UI thread and compared by initData on pool threads to drop superseded loads.
     */
    private long lastChangedTime = 0;

    private void viewWorkDetails(WorkFlowDataItem entity) {
        //cancel related notification
        NotificationManager nManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // flowNotifyId must parse as an int, or this throws before the detail screen opens.
        nManager.cancel(Integer.parseInt(flowNotifyId));

        Intent it = new Intent(getActivity(), WorkAuditDetails.class);
        it.putExtra("title", flowName + "—" + entity.getCurrentNodeName());
        it.putExtra("flowId", flowId);
        it.putExtra("flowName", flowName);
        it.putExtra("flowNotifyId", flowNotifyId);
        it.putExtra("workId", entity.getWorkId());
        it.putExtra("workName", entity.getName());
        it.putExtra("currentNodeId", entity.getCurrentNodeId());
        it.putExtra("currentSignId", entity.getCurrentSignId());
        it.putExtra("currentNodeName", entity.getCurrentNodeName());
        it.putExtra("currentOpState", entity.getCurrentOpState());
        it.putExtra("chooseState", entity.getChooseState());
        it.putExtra("workCurrentState", entity.getCurrentStatus());
        it.putExtra("chooseData", entity.getChooseData());
        it.putExtra("canBack", entity.getCanBack());
        it.putExtra("canPass", entity.getCanPass());
        it.putExtra("steps", entity.getSteps());
        it.putExtra("canOp", entity.getCanOp());
        it.putExtra("chooseDep", entity.getChooseDep());
        if (entity.getDefaultUsers() != null && !entity.getDefaultUsers().isEmpty())
            it.putExtra("defaultUsers", entity.getDefaultUsers());

        // Request code 1001 is matched in onActivityResult.
        startActivityForResult(it, 1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On an OK result, flowInfo is split on '#' into name, flowId and notification id, and
        // WorkFlowData is reopened with autoStart and no workId. An empty flowInfo skips the
        // relaunch and the broadcasts.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            String flowInfo = ConfigHelper.getCurrentSelectedFlow(getActivity());
            if (!flowInfo.equals("")) {
                String[] arr = flowInfo.split("#");

                Intent it = new Intent(getActivity(), WorkFlowData.class);
                it.putExtra("workFlowName", arr[0]);
                it.putExtra("flowId", arr[1]);
                it.putExtra("flowNotifyId", arr[2]);
                it.putExtra("autoStart", true);
                it.putExtra("workId", "");
                startActivity(it);

                // With the YnUFEOA setting, two broadcasts tell the main frame and workflow window
                // that this flow changed, the second asking for a work reload.
                if(ConfigHelper.getIsYnUFEOA(getActivity())) {
                    Intent processedIntent = new Intent(ChatMsgEntity.RECEIVE_WORKFLOW_TASK_ONMAINFRAME_ACTION);
                    processedIntent.putExtra("flowId", arr[1]);
                    getActivity().sendBroadcast(processedIntent);

                    Intent taskProcessedIntent = new Intent(ChatMsgEntity.RECEIVE_WORKFLOW_TASK_ONWORKFLOWWINDOW_ACTION);
                    taskProcessedIntent.putExtra("flowId", arr[1]);
                    taskProcessedIntent.putExtra("reloadWork", true);
                    getActivity().sendBroadcast(taskProcessedIntent);

                    OfflineMsgHelper.updateHomePageNum(getActivity(), 4, 3);
                }
            }

            // The host activity finishes on any OK result, whether or not a flow was reopened.
            getActivity().finish();
        }
    }

    /**
     * Builds the footer text from currentEarliestDate. If parsing fails it uses the current time,
     * formatted with abbreviated date and time.
     */
    private String getRefreshLabel() {
        Date date = null;
        try {
            date = ToolHelper.dateTimeFormater.get().parse(currentEarliestDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long dateStamp = System.currentTimeMillis();
        if(date!=null)
            dateStamp = date.getTime();
        String dateTime = DateUtils.formatDateTime(getActivity(), dateStamp, DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        return "查看早于：" + dateTime + "的工作";
    }

    /**
     * The first check drops a stale call before any network work. The second drops the result when
     * a newer change arrived during the download, so an older search can't overwrite a newer one.
     */
    private void initData(long time) {
        if (time != lastChangedTime) return;

        // Every full load starts again from page 1 and re-enables pulling; a short page turns
        // pulling off again in the handler.
        currentPageIndex = 1;
        canPullData = true;

        ArrayList<WorkFlowDataItem> arrays = downloadWorkData(currentPageIndex);
        if (time != lastChangedTime) return;
        // A null result means a network or parse failure, not an empty page: pulling stops and
        // code 2 hides the bar and shows the failure toast.
        if (arrays == null) {
            canPullData = false;
            initialDataHandler.sendEmptyMessage(2);
            return;
        }
        if (arrays.size() > 0)
            currentEarliestDate = arrays.get(arrays.size() - 1).getHandlerDate();

        Message m = initialDataHandler.obtainMessage();
        m.what = 1;
        m.obj = arrays;
        m.sendToTarget();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Loads the next page in the background and appends it on the UI thread.
     */
    private class GetMoreWorkFlowDataTask extends AsyncTask<Void, Void, List<WorkFlowDataItem>> {
        @Override
        protected List<WorkFlowDataItem> doInBackground(
                Void... params) {
            // currentPageIndex is advanced before the request and stepped back on failure, so the
            // next pull asks for the same page again.
            if (canPullData) {
                currentPageIndex += 1;
                ArrayList<WorkFlowDataItem> result = downloadWorkData(currentPageIndex);
                if (result == null) {
                    currentPageIndex -= 1;
                    return null;
                }

                if (result.size() > 0)
                    currentEarliestDate = result.get(result.size() - 1).getHandlerDate();

                return result;
            } else
                return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(List<WorkFlowDataItem> result) {
            // Hides the bar that the code-0 message from downloadWorkData showed.
            iniProgress.setVisibility(View.GONE);

            lstData.onRefreshComplete();
            ILoadingLayout endLoadingLayout = lstData.getLoadingLayoutProxy();

            // null means the request failed; an empty list means nothing more to load or pulling
            // was already off.
            if (result == null)
                Toast.makeText(getActivity(), "加载失败，请稍后重试", Toast.LENGTH_LONG).show();
            else if (result.size() > 0) {
                mDataArrays.addAll(result);
                mAdapter.notifyDataSetChanged();
                // Scrolls to the last row so the newly appended items come into view.
                mActualListView.setSelection(mActualListView.getCount() - 1);
                // A page of fewer than 15 items shows the all-loaded toast and label, but
                // canPullData stays set.
                if (result.size() < 15) {
                    Toast.makeText(getActivity(), "工作已全部加载", Toast.LENGTH_LONG).show();
                    endLoadingLayout.setLastUpdatedLabel("工作已全部加载");
                } else
                    endLoadingLayout.setLastUpdatedLabel(getRefreshLabel());
            } else
                endLoadingLayout.setLastUpdatedLabel("工作已全部加载");

            super.onPostExecute(result);
        }
    }

    /**
     * Sends a multipart/form-data POST with boundary "+++++" to the server root plus the handler
     * path, with key and uid in the query string. The first part carries "workType#flowId#page",
     * e.g. page 3 ends in "#3". Returns null on any failure or a non-200 status, an empty list
     * when the reply flag is not true, and otherwise the parsed items.
     */
    private ArrayList<WorkFlowDataItem> downloadWorkData(int page) {
        // set initial progress bar to visible
        initialDataHandler.sendEmptyMessage(0);

        ArrayList<WorkFlowDataItem> arrays = new ArrayList<>();
        String boundary = "+++++";
        String requestServerUrl = null;
        try {
            HttpURLConnection urlConnection;
            requestServerUrl = ConfigHelper.getServerWebRoot(getActivity())
                    + getString(R.string.server_download_work_data_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() +
                    "&uid=" + CurrentUser.getMapUserId();
            URL url = new URL(requestServerUrl);
            if (ConfigHelper.getUseHttps(getActivity())) {
                if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    ToolHelper.trustAllHosts();
                HttpsURLConnection urlConnectionHttps = (HttpsURLConnection) url.openConnection();
                if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    urlConnectionHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                urlConnection = urlConnectionHttps;
            } else
                urlConnection = (HttpURLConnection) url.openConnection();

            // Timeout resources are in seconds and are converted to milliseconds here.
            urlConnection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            urlConnection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            String twoHyphens = "--";
            String lineEnd = "\r\n";
            String charSet = "UTF-8";
            StringBuilder textBuilderWorkType = new StringBuilder();
            textBuilderWorkType.append(twoHyphens).append(boundary).append(lineEnd);
            // Each part is a boundary line, a Content-Disposition header, a blank line and the
            // value.
            textBuilderWorkType.append("Content-Disposition: form-data; name=\"").append("workType").append("\";").append(lineEnd).append(lineEnd).append(workType + "#" + flowId + "#" + page);
            // With search enabled, a second part follows: the four dialog fields when searchMore
            // is set, otherwise searchKey from the search box.
            if (ConfigHelper.showWorkFlowSearch(getActivity())) {
                textBuilderWorkType.append(lineEnd).append(twoHyphens).append(boundary).append(lineEnd);
                if (searchMore) {
                    try {
                        // Cleared before the fields are read, so a dialog search applies to one
                        // request only; later pages and reloads fall back to searchKey.
                        searchMore = false;
                        textBuilderWorkType.append("Content-Disposition: form-data; name=\"").append("searchWH").append("\";").append(lineEnd).append(lineEnd).append(editTexts[0].getText().toString()).append(lineEnd);
                        textBuilderWorkType.append(twoHyphens).append(boundary).append(lineEnd);

                        textBuilderWorkType.append("Content-Disposition: form-data; name=\"").append("searchDW").append("\";").append(lineEnd).append(lineEnd).append(editTexts[1].getText().toString()).append(lineEnd);
                        textBuilderWorkType.append(twoHyphens).append(boundary).append(lineEnd);

                        textBuilderWorkType.append("Content-Disposition: form-data; name=\"").append("searchSTime").append("\";").append(lineEnd).append(lineEnd).append(editTexts[2].getText().toString()).append(lineEnd);
                        textBuilderWorkType.append(twoHyphens).append(boundary).append(lineEnd);

                        textBuilderWorkType.append("Content-Disposition: form-data; name=\"").append("searchETime").append("\";").append(lineEnd).append(lineEnd).append(editTexts[3].getText().toString());
                    } catch (Exception e) {
                    }
                } else {
                    textBuilderWorkType.append("Content-Disposition: form-data; name=\"").append("searchKey").append("\";").append(lineEnd).append(lineEnd).append(txtSearch.getText().toString());
                }
            }

            byte[] paramByte = textBuilderWorkType.toString().getBytes(charSet);
            // The closing boundary ends the body after the last part.
            byte[] endByte = (lineEnd + twoHyphens + boundary + twoHyphens + lineEnd).getBytes(charSet);

            urlConnection.connect();

            OutputStream output = null;
            try {
                output = urlConnection.getOutputStream();
                output.write(paramByte);
                output.write(endByte);
                output.flush();
            } finally {
                DownloadHelper.safeClose(output);
            }

            int status = urlConnection.getResponseCode();
            Log.d(TAG, "response code: " + status);
            Log.d(TAG, "response headers: " + urlConnection.getHeaderFields());
            InputStream instream = null;
            String result;
            try {
                instream = urlConnection.getInputStream();
                // getContentLength returns -1 when the length is unknown, so the buffer starts at
                // no less than 1024 bytes.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(1024, urlConnection.getContentLength()));
                byte[] temp = new byte[1024];
                int size;
                // read returns -1 at end of stream, which ends the loop.
                while ((size = instream.read(temp)) > 0) {
                    buffer.write(temp, 0, size);
                }
                result = buffer.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(instream);
            }

            Log.d(TAG, "got response from server");
            // Logs at most the first 256 characters of the reply.
            Log.d(TAG, result.substring(0, Math.min(256, result.length())));
            if (status != 200) return null;
            // Limit 2 splits only at the first '#', so '#' inside the JSON survives: "true#[...]"
            // gives ["true", "[...]"].
            String[] result0Arr = result.split("#", 2);
            // Any flag other than "true" (case-insensitive) leaves arrays empty, which callers
            // treat as an empty page.
            if (status == 200 && Boolean.parseBoolean(result0Arr[0])) {
                try {
                    JSONArray jsonArr = new JSONArray(result0Arr[1]);
                    for (int index = 0; index < jsonArr.length(); index++) {
                        JSONObject obj = jsonArr.getJSONObject(index);
                        WorkFlowDataItem entity = new WorkFlowDataItem();
                        entity.setWorkId(obj.getString("WORKID"));
                        entity.setName(obj.getString("WORKNAME"));
                        entity.setDate(obj.getString("CDATE"));
                        entity.setHandlerDate(obj.getString("PROCESSDATE"));
                        entity.setCurrentNodeName(obj.getString("CURRENTNODENAME"));
                        entity.setCurrentSignId(obj.getString("CURRENTSIGNID"));
                        entity.setCurrentNodeId(obj.getString("CURRENTNODEID"));
                        entity.setCurrentStatus(obj.getString("WORKSTATE"));
                        entity.setCurrentOpState(obj.getString("CURRENTOPSTATE"));
                        entity.setChooseState(obj.getString("CHOOSESTATE"));
                        entity.setChooseData(obj.getString("CHOOSEDATA"));
                        // Boolean fields arrive as strings; Boolean.parseBoolean maps anything but
                        // "true" to false.
                        entity.setCanBack(Boolean.parseBoolean(obj.getString("CANBACK")));
                        entity.setCanPass(obj.getString("CANPASS"));
                        entity.setSteps(obj.getString("STEPS"));
                        entity.setIsWaitForMe(Boolean.parseBoolean(obj.getString("ISWAITFORME")));

                        entity.setCanOp(Boolean.parseBoolean(obj.getString("CANOP")));
                        entity.setChooseDep(obj.getString("CHOOSEDEP"));

                        // DEFAULTUSERS is optional. Every other key is read with getString, which
                        // throws when it is missing, ending the loop while keeping the items
                        // already added.
                        if (obj.has("DEFAULTUSERS"))
                            entity.setDefaultUsers(obj.getString("DEFAULTUSERS"));

                        arrays.add(entity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Empty when the flag was false; partial when a JSON error stopped the loop.
        return arrays;
    }
}
