/*
 * Shows, creates or edits one destitute family record, with the mode chosen by the "type" extra: 0
 * creates a record, 1 browses one and any other value edits one. initView fills the form from the
 * passed DestituteFamilyModel and wires the buttons and grids. unlockView requests the community
 * and attribute lists, which DetailHttpTask.onPostExecute loads into the two spinners. submit
 * checks the fields and sends the JSON that getParam builds from the spinners, the text fields and
 * the chosen helpers. The picture grid holds the record's images and, outside browse mode, a
 * trailing add button that the file chooser inserts new photos in front of.
 */
package net.pelvonia.android.work.destitutefamilies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garvetec.filechooser.controller.FileChooserLaunch;
import com.garvetec.filechooser.controller.FileChooserResultListener;
import com.garvetec.filechooser.model.FileInfo;

import gov.melvono.dx.oa.demo.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class DestituteFamilyDetailActivity extends Activity implements
        OnItemSelectedListener {
    private InputMethodManager imm;
    private EditText numberText, nameText, phoneText, infoText;
    private ImageView personsImage, smsImage, phoneImage;
    private TextView titleText, communityText, personsText, attrText;
    /**
     * checkedPersons takes map user ids from the chooser. checkedPersonsIntStr takes user ids,
     * each followed by a comma; it starts as the record's uid and is sent as "uid".
     */
    private String checkedPersons = "", checkedPersonsIntStr = ""; // 选中人员的Id，以","分隔
    private Button btnRight;
    private LinearLayout tableLayout, pictureLayout;
    private GridView tablesGrid, pictureGrid;
    private TablesAdapt mAdapter;
    private PicturesGridAdapter mPictureAdapter;
    private List<String> mListData;
    private Spinner attrSpinner, communitySpinner;
    private List<DestituteFamilyResultSet.Attribute> attrList;
    private List<DestituteFamilyResultSet.Community> communityList;
    private DestituteFamilyModel destituteFamilyDetail;
    /**
     * Read from the "FamilyInfoType" extra and passed unchanged to the forms screen as "isSee".
     */
    private int mType;
    private ProgressDialog mainPd;
    /**
     * 0 means new, 1 means browse and 2 means edit, as the titles and button handling in initView
     * show.
     */
    public int state; // 创建/编辑/查看状态
    /**
     * Outside browse mode the last entry is the add button, so every real photo comes before it.
     */
    public List<ImageInfo> mPictureListData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_destitute_family_info);
        initView();
    }


    private void initView() {
        // Defaults to 0 when the extra is absent.
        mType = getIntent().getIntExtra("FamilyInfoType", 0);
        // Keeps the keyboard hidden when the screen opens, and pans the window rather than
        // resizing it when the keyboard appears.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // 返回
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Shown only while a "Save" task runs and not cancelable, so the user cannot change the
        // form during an upload.
        mainPd = new ProgressDialog(this, 3);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("正在上传数据，请稍候...");
        mainPd.setCancelable(false);

        titleText = (TextView) findViewById(R.id.tv_title);
        numberText = (EditText) findViewById(R.id.tv_number);
        nameText = (EditText) findViewById(R.id.tv_name);
        attrText = (TextView) findViewById(R.id.tv_attr);
        phoneText = (EditText) findViewById(R.id.tv_phone);
        communityText = (TextView) findViewById(R.id.tv_community);
        personsText = (TextView) findViewById(R.id.tv_persons);
        infoText = (EditText) findViewById(R.id.tv_info);
        personsImage = (ImageView) findViewById(R.id.iv_persons);
        smsImage = (ImageView) findViewById(R.id.iv_sms);
        phoneImage = (ImageView) findViewById(R.id.iv_phone);
        btnRight = (Button) findViewById(R.id.right_btn);
        tablesGrid = (GridView) findViewById(R.id.gv_tables);
        attrSpinner = (Spinner) findViewById(R.id.sp_attr);
        communitySpinner = (Spinner) findViewById(R.id.sp_community);
        tableLayout = (LinearLayout) findViewById(R.id.ll_tables);
        pictureLayout = (LinearLayout) findViewById(R.id.ll_tables_pictures);
        pictureGrid = (GridView) findViewById(R.id.gv_tables_pictures);

        // Passes the current user id string so the chooser can mark who is already picked; the
        // selection returns under request 1001 in onActivityResult.
        OnClickListener chooseListener = new OnClickListener() {
            public void onClick(View view) {
                // 跳转到选择帮扶人员界面
                Intent intent;
                intent = new Intent(DestituteFamilyDetailActivity.this,
                        ChoosePersonOrGroup.class);
                ConfigHelper.setCurrentUserChoosePersonRenderMethod(DestituteFamilyDetailActivity.this);
                intent.putExtra("checkPerson", checkedPersonsIntStr);
                startActivityForResult(intent, 1001);
            }
        };
        personsText.setOnClickListener(chooseListener);
        personsImage.setOnClickListener(chooseListener);

        btnRight.setOnTouchListener(ToolHelper.TouchDark);
        btnRight.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // States 0 and 2 both submit. State 1 opens another copy of this activity in edit
                // mode (type 2) with the same record, and its result comes back under request
                // 1002.
                switch (state) {
                    case 0:
                        submit();
                        break;
                    case 1:
                        // 编辑
                        Intent intent = new Intent(DestituteFamilyDetailActivity.this,
                                DestituteFamilyDetailActivity.class);
                        intent.putExtra("type", 2);
                        intent.putExtra("DestituteFamilyDetail",
                                destituteFamilyDetail);
                        startActivityForResult(intent, 1002);
                        break;
                    case 2:
                        submit();
                        break;
                    default:
                        break;
                }
            }
        });

        // The grid adapter is built from formNames, so position indexes formIds and formNames in
        // parallel.
        tablesGrid.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(DestituteFamilyDetailActivity.this,
                        DestituteFamiliesForms.class);
                intent.putExtra("workId", destituteFamilyDetail.id);
                intent.putExtra("formId", destituteFamilyDetail.formIds.get(position));
                intent.putExtra("formName", destituteFamilyDetail.formNames.get(position));
                intent.putExtra("isSee", mType);
                startActivity(intent);
            }
        });

        // Read only after the listeners are set, because the listeners read state when clicked,
        // not when they are created.
        state = getIntent().getIntExtra("type", 0);
        mPictureListData = new ArrayList<ImageInfo>();
        // A new record has no forms and no detail object, so destituteFamilyDetail stays null and
        // getParam leaves out "ID".
        if (state == 0) {
            // 新建
            tableLayout.setVisibility(View.GONE);
            unlockView();
            titleText.setText("新建贫困户");
        } else {
            destituteFamilyDetail = (DestituteFamilyModel) getIntent()
                    .getSerializableExtra("DestituteFamilyDetail");
            if (destituteFamilyDetail != null) {
                // Seeds the helper ids from the stored record, so the helpers stay the same after
                // an edit unless the chooser is used.
                checkedPersonsIntStr = destituteFamilyDetail.uid;
                numberText.setText(destituteFamilyDetail.serialNum);
                nameText.setText(destituteFamilyDetail.houseHolder);
                attrText.setText(destituteFamilyDetail.hoseAttr);
                phoneText.setText(destituteFamilyDetail.phone);
                communityText.setText(destituteFamilyDetail.communityName);
                personsText.setText(destituteFamilyDetail.uname);
                smsImage.setOnTouchListener(ToolHelper.TouchDark);
                smsImage.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Uses the phone stored in the record, not the text currently in
                        // phoneText.
                        Uri smsToUri = Uri.parse("smsto:" + destituteFamilyDetail.phone);
                        Intent intent = new Intent(Intent.ACTION_SENDTO,
                                smsToUri);
                        startActivity(intent);
                    }
                });
                phoneImage.setOnTouchListener(ToolHelper.TouchDark);
                phoneImage.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Asks for confirmation before placing the call; the "否" button closes the
                        // dialog and does nothing.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(
                                DestituteFamilyDetailActivity.this);
                        builder.setIcon(R.drawable.question);
                        builder.setTitle("提示");
                        builder.setMessage("是否确定给 " + destituteFamilyDetail.houseHolder + " 拨打电话？");
                        builder.setPositiveButton("是",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int i) {
                                        Intent intent = new Intent(
                                                Intent.ACTION_CALL, Uri
                                                .parse("tel:" + destituteFamilyDetail.phone));
                                        startActivity(intent);
                                    }
                                });
                        builder.setNegativeButton("否",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int i) {
                                    }
                                });
                        builder.show();
                    }
                });

                mListData = destituteFamilyDetail.formNames;
                // Sizes the forms grid after its adapter is set, using the two-per-row overload.
                mAdapter = new TablesAdapt(this,
                        R.layout.app_destitute_family_detail_grid_item,
                        mListData);
                tablesGrid.setAdapter(mAdapter);
                setListViewHeightBasedOnChildren(tablesGrid);
                mPictureListData.addAll(destituteFamilyDetail.imgUrls);
            }
            // Only state 1 locks the form; every other nonzero state is treated as editing.
            if (state == 1) {
                // 浏览
                lockView();
                titleText.setText("贫困户信息");
            } else {
                // 编辑
                unlockView();
                titleText.setText("编辑贫困户信息");
            }
        }
        // Adds the add button last, so photo positions run from 0 to size-2.
        if (state != 1) {
            mPictureListData.add(new ImageInfo(R.drawable.add2, true));
        }
        // The list can only be empty when browsing a record that has no images, so the section is
        // hidden.
        if (mPictureListData.size() == 0) {
            pictureLayout.setVisibility(View.GONE);
        }
        mPictureAdapter = new PicturesGridAdapter(this, R.layout.app_destitute_family_detail_picture_grid_item, mPictureListData);
        pictureGrid.setAdapter(mPictureAdapter);
        // The picture grid is laid out three items per row.
        setListViewHeightBasedOnChildren(pictureGrid, 3);
        pictureGrid.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (mPictureListData.get(position).isAddButton) {
                    Intent intent = new Intent();
                    intent.putExtra("FilePathType", 0);
                    FileChooserLaunch.show(DestituteFamilyDetailActivity.this, intent, new FileChooserResultListener() {
                        @Override
                        public void onFileChooserResult(List<FileInfo> files) {
                            // 新选的照片插在添加按钮之前
                            for (FileInfo f : files) {
                                // Inserting at size-1 keeps the add button last. For example, [a,
                                // add] has size 2, so f goes in at 1, giving [a, f, add].
                                mPictureListData.add(mPictureListData.size() - 1, new ImageInfo(f.filePath));
                            }
                            mPictureAdapter.notifyDataSetChanged();
                            // Recomputes the height because new photos may have added a row.
                            setListViewHeightBasedOnChildren(pictureGrid, 3);
                        }
                    });
                } else {
                    int urlCount;
                    // urlCount drops the add button when it is present. For example, 3 photos plus
                    // the button gives size 4 and urlCount 3, and position still points at the
                    // right photo because photos come first.
                    if (state == 1) {
                        // 浏览状态无添加照片按钮
                        urlCount = mPictureListData.size();
                    } else {
                        // 新建/编辑状态有添加照片按钮
                        urlCount = mPictureListData.size() - 1;
                    }
                    String[] imageUrls = new String[urlCount];
                    for (int i = 0; i < imageUrls.length; i++) {
                        // Builds file URIs from each entry's localPath.
                        imageUrls[i] = "file://" + mPictureListData.get(i).localPath;
                    }
                    ToolHelper.viewLargeImageList(DestituteFamilyDetailActivity.this, imageUrls, position);
                }
            }
        });
    }


    // 锁定界面
    private void lockView() {
        // Browse mode: text fields are disabled, the spinners are replaced by plain text views,
        // the SMS and call icons are shown, and the submit button is hidden.
        numberText.setEnabled(false);
        numberText.setHint("无序号");
        nameText.setEnabled(false);
        attrText.setVisibility(View.VISIBLE);
        phoneText.setEnabled(false);
        communityText.setVisibility(View.VISIBLE);
        personsText.setEnabled(false);
        personsImage.setVisibility(View.GONE);
        smsImage.setVisibility(View.VISIBLE);
        phoneImage.setVisibility(View.VISIBLE);
        attrSpinner.setVisibility(View.GONE);
        communitySpinner.setVisibility(View.GONE);
        btnRight.setText("编辑");
        btnRight.setVisibility(View.GONE);
    }

    // 解锁界面
    private void unlockView() {
        // Reverses lockView for create and edit, then requests the spinner contents.
        numberText.setEnabled(true);
        numberText.setHint("请填写序号");
        nameText.setEnabled(true);
        attrText.setVisibility(View.GONE);
        phoneText.setEnabled(true);
        communityText.setVisibility(View.GONE);
        personsText.setEnabled(true);
        personsImage.setVisibility(View.VISIBLE);
        smsImage.setVisibility(View.GONE);
        phoneImage.setVisibility(View.GONE);
        attrSpinner.setVisibility(View.VISIBLE);
        communitySpinner.setVisibility(View.VISIBLE);
        btnRight.setText("提交");
        btnRight.setVisibility(View.VISIBLE);
        // Neither task object is kept, so nothing here can cancel it. Its result is handled in
        // onPostExecute under result code 3 (communities) or 4 (attributes).
        new DetailHttpTask(
                this,
                "CommunityList",
                getString(R.string.server_poor_get_community_list_handler)
                        + "?key="
                        + ConfigHelper.getAppClientAccessServerKey()
                        + "&uid="
                        + CurrentUser.getMapUserId()
        );
        new DetailHttpTask(
                this,
                "AttributeList",
                getString(R.string.server_poor_get_hose_attr_list_handler)
                        + "?key="
                        + ConfigHelper.getAppClientAccessServerKey()
                        + "&uid=" + CurrentUser.getMapUserId()
        );
    }


    private void submit() {
        // getCurrentFocus may return null; the exception is caught so that validation still runs.
        try {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fields are checked in order, and the first empty one shows a toast and stops. Only exact
        // empty text fails, so a field holding spaces passes.
        if (numberText.getText().toString().equals("")) {
            Toast.makeText(this, "请填写序号！", Toast.LENGTH_SHORT).show();
            imm.showSoftInput(numberText, 0);
            return;
        }
        if (nameText.getText().toString().equals("")) {
            Toast.makeText(this, "请填写户主姓名！", Toast.LENGTH_SHORT).show();
            imm.showSoftInput(nameText, 0);
            return;
        }
        if (phoneText.getText().toString().equals("")) {
            Toast.makeText(this, "请填写户主手机号！", Toast.LENGTH_SHORT).show();
            imm.showSoftInput(phoneText, 0);
            return;
        }
        // personsText is filled only by the chooser result, so an empty value means no helper has
        // been chosen.
        if (personsText.getText().toString().equals("")) {
            Toast.makeText(this, "请填写帮扶人员！", Toast.LENGTH_SHORT).show();
            imm.showSoftInput(personsText, 0);
            return;
        }

        // 执行操作
        new DetailHttpTask(this, "Save", "AddPoorHouseParam", getParam(),
                getString(R.string.server_poor_save_poor_house_handler)
                        + "?key="
                        + ConfigHelper.getAppClientAccessServerKey()
                        + "&uid="
                        + CurrentUser.getMapUserId()
        );
    }


    // 生成json参数
    private String getParam() {
        try {
            JSONObject object = new JSONObject();
            // ID is sent only in edit mode, and only when a record was passed in.
            if (state == 2 && destituteFamilyDetail != null) {
                object.put("ID", destituteFamilyDetail.id);
            }
            object.put("serialnum", numberText.getText().toString());
            object.put("householder", nameText.getText().toString());
            object.put("phone", phoneText.getText().toString());

            // Falls back to an empty id when the list has not loaded, for example when its
            // download failed, or when the selection lies outside it. The spinner position maps
            // back to the id through attrList.
            if (attrList != null && attrList.size() > attrSpinner.getSelectedItemPosition()) {
                object.put("hoseattr", attrList.get(attrSpinner.getSelectedItemPosition()).id);
            } else {
                object.put("hoseattr", "");
            }
            // Same fallback as for the attribute, using communityList.
            if (communityList != null && communityList.size() > communitySpinner.getSelectedItemPosition()) {
                object.put("communityid", communityList.get(communitySpinner.getSelectedItemPosition()).id);
            } else {
                object.put("communityid", "");
            }

            // Strips one trailing comma. For example "12,15," becomes "12,15"; a stored uid with
            // no trailing comma is left unchanged.
            String uidStr = checkedPersonsIntStr;
            if (uidStr.endsWith(",")) {
                uidStr = uidStr.substring(0, uidStr.length() - 1);
            }
            object.put("uid", uidStr);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns an empty parameter string if building the JSON fails.
            return "";
        }
    }


    // 下载社区、属性列表及保存贫困户信息的任务
    class DetailHttpTask extends HttpTask {

        /**
         * Used for the list downloads, which send no parameters.
         */
        public DetailHttpTask(Context context, String kindI, String urlI) {
            super(context, kindI, urlI);
        }

        /**
         * Used for the save, which sends paramI under the action name actionNameI.
         */
        public DetailHttpTask(Context context, String kindI, String actionNameI,
                              String paramI, String urlI) {
            super(context, kindI, actionNameI, paramI, urlI);
        }

        @Override
        protected void onPreExecute() {
            // Only the save shows the blocking dialog and marks the picture adapter as uploading;
            // the list downloads run without any UI.
            if (kind.equals("Save")) {
                mPictureAdapter.isUploading = true;
                mPictureAdapter.notifyDataSetChanged();
                mainPd.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            try {
                // values[0] is a child index in the picture grid and values[1] is a progress
                // value. A negative value marks that item as done: its check box is ticked and its
                // bar hidden. getChildAt counts only attached children, so a missing child causes
                // an exception, which is caught.
                ProgressBar progress_bar = (ProgressBar) pictureGrid.getChildAt(values[0]).findViewById(R.id.pb_progress);
                if (values[1] < 0) {
                    ((CheckBox) pictureGrid.getChildAt(values[0]).findViewById(R.id.cb_upload)).setChecked(true);
                    progress_bar.setVisibility(View.GONE);

                } else {
                    progress_bar.setProgress(values[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(DestituteFamilyResultSet resultSet) {
            // The dialog closes before the result is handled, so the toasts below are not hidden
            // behind it.
            if (kind.equals("Save")) {
                mPictureAdapter.isUploading = false;
                mainPd.dismiss();
            }
            // -1 and 0 are failures. 4 carries attributes and 3 carries communities, and an empty
            // list counts as a failed download. 5 and 6 are the save outcomes.
            switch (resultSet.resultCode) {
                case -1:
                    Toast.makeText(DestituteFamilyDetailActivity.this,
                            "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    Toast.makeText(DestituteFamilyDetailActivity.this,
                            "服务器异常，操作失败！", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    if (resultSet.attrList == null
                            || resultSet.attrList.size() == 0) {
                        Toast.makeText(DestituteFamilyDetailActivity.this,
                                "贫困户属性列表下载失败！", Toast.LENGTH_SHORT).show();
                    } else {
                        // Kept so getParam can turn the selected position back into an id; the
                        // spinner shows each attribute's value.
                        attrList = resultSet.attrList;
                        List<String> listData = new ArrayList<String>();
                        for (DestituteFamilyResultSet.Attribute hoseAttr : resultSet.attrList) {
                            listData.add(hoseAttr.value);
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                DestituteFamilyDetailActivity.this,
                                android.R.layout.simple_spinner_item,
                                listData);
                        adapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item
                        );
                        attrSpinner.setAdapter(adapter);
                        attrSpinner.setOnItemSelectedListener(DestituteFamilyDetailActivity.this);
                        // Preselects the entry whose value equals the stored hoseAttr. The loop
                        // does not break, so if several match, the last one wins.
                        if (state != 0 && destituteFamilyDetail != null) {
                            for (int i = 0; i < resultSet.attrList.size(); i++) {
                                if (resultSet.attrList.get(i).value.equals(destituteFamilyDetail.hoseAttr)) {
                                    attrSpinner.setSelection(i);
                                }
                            }
                        }
                    }

                    break;
                case 3:
                    if (resultSet.communityList == null
                            || resultSet.communityList.size() == 0) {
                        Toast.makeText(DestituteFamilyDetailActivity.this,
                                "社区列表下载失败！", Toast.LENGTH_SHORT).show();
                    } else {
                        // Kept for getParam; entries are matched to the stored record by community
                        // name, not by id.
                        communityList = resultSet.communityList;
                        List<String> listData = new ArrayList<String>();
                        for (DestituteFamilyResultSet.Community community : resultSet.communityList) {
                            listData.add(community.name);
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                DestituteFamilyDetailActivity.this,
                                android.R.layout.simple_spinner_item,
                                listData);
                        adapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item
                        );
                        communitySpinner.setAdapter(adapter);
                        communitySpinner.setOnItemSelectedListener(DestituteFamilyDetailActivity.this);
                        if (state != 0 && destituteFamilyDetail != null) {
                            for (int i = 0; i < resultSet.communityList.size(); i++) {
                                if (resultSet.communityList.get(i).name.equals(destituteFamilyDetail.communityName)) {
                                    communitySpinner.setSelection(i);
                                }
                            }
                        }
                    }
                    break;
                case 5:
                    Toast.makeText(DestituteFamilyDetailActivity.this,
                            "保存成功！", Toast.LENGTH_SHORT).show();
                    // Returns RESULT_OK so a browse instance that opened this one with request
                    // 1002 also finishes.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case 6:
                    Toast.makeText(DestituteFamilyDetailActivity.this,
                            "保存失败！", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Sets the selected item's text to black in both spinners, since both use this activity as
     * their listener.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        ((TextView) view).setTextColor(Color.BLACK);
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    // 获取Intent传回的值
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The chooser returns "chooseList" as an object array. Names are joined with "、" and the
        // trailing one is cut off. The two id strings each keep a trailing comma. For example, A
        // with user id 5 and B with user id 9 give "A、B" and "5,9,".
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                StringBuilder name = new StringBuilder();
                StringBuilder userId = new StringBuilder();
                StringBuilder intUserId = new StringBuilder();
                for (Object item : (Object[])data.getSerializableExtra("chooseList")) {
                    ColleagueListItem colleague = ((ColleagueListItem) item);
                    name.append(colleague.getName()).append("、");
                    userId.append(colleague.getMapUserId()).append(",");
                    intUserId.append(colleague.getUserId()).append(",");
                }
                checkedPersons = userId.toString();
                checkedPersonsIntStr = intUserId.toString();
                // An empty selection clears the text, so submit will then reject the form.
                personsText.setText(name.length() > 0 ? name.toString().substring(0, name.length() - 1) : "");
            }
        }

        // Passes the edit screen's result on to this screen's caller. On RESULT_OK the browse
        // screen, which still shows the old data, closes as well.
        if (requestCode == 1002) {
            setResult(resultCode);
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }


    /**
     * 给自定义的GridView设置高度，每行2个item
     *
     * @param gridView GridView的实例
     */
    public void setListViewHeightBasedOnChildren(GridView gridView) {
        setListViewHeightBasedOnChildren(gridView, 2);
    }


    /**
     * 给自定义的GridView设置高度
     *
     * @param gridView   GridView的实例
     * @param itemPerRow 每行item数量
     */
    public void setListViewHeightBasedOnChildren(GridView gridView, int itemPerRow) {
        // Sets the grid's layout height to fit every row, so the grid does not scroll on its own;
        // an empty adapter leaves the height unchanged.
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        // Rounds up. For example, 7 items at 3 per row gives (7-1+3)/3 = 3 rows.
        int rows = (adapter.getCount() - 1 + itemPerRow) / itemPerRow;
        // Measures only the first item unconstrained and assumes every row has that height.
        View listItem = adapter.getView(0, null, gridView);
        listItem.measure(0, 0);
        int totalHeight = listItem.getMeasuredHeight() * rows;
        try {
            // Reads GridView's private spacing field by reflection and adds it once for each gap
            // between rows, so 3 rows add two spacings. If the read fails, the height is set
            // without any spacing.
            Field mRequestedHorizontalSpacing = gridView.getClass().getDeclaredField(
                    "mRequestedHorizontalSpacing");
            mRequestedHorizontalSpacing.setAccessible(true);
            totalHeight += (Integer) mRequestedHorizontalSpacing.get(gridView) * (rows - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Writes the computed height into the existing layout params and reapplies them so the
        // grid is laid out again.
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);
    }
}
