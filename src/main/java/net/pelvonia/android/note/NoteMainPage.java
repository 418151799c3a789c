/*
 * Shows the saved notes as a list or a four-column grid, filtered by the search box, with sort
 * order, view mode and background colour read from and written back to ConfigHelper. onCreate
 * wires the buttons, then calls showItem, the one place that queries DBManager, builds a fresh
 * adapter and rebinds the item click handlers. The search watcher, the sort and mode toggles, the
 * title tap and the delete action all end by calling showItem again. Long-pressing a note stores
 * its id and title in s_id and s_title, which the delete pop-up then reads. Opening a note or
 * adding one starts NoteAdd and finishes this activity.
 */
package net.pelvonia.android.note;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.util.ArrayList;

import net.pelvonia.android.domain.NotesInfo;
import net.pelvonia.android.utilities.ColorPickerDialog;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;

public class NoteMainPage extends Activity {
	private ImageButton modeBtn;
	private ImageButton sortBtn;
	private ListView notesLis;
	private GridView notesGrd;
	private LinearLayout rlMain;
	private EditText searchTxt;
	private TextView titleTxt;

	/**
	 * Prefix of the title bar text; showItem appends a tab and the count of shown notes in
	 * brackets, so three matching notes give this text followed by a tab and [3].
	 */
	private String noteName = "我的记事本";
	private Button btnClear;
	/**
	 * Colour of the background and the search text. It is loaded from ConfigHelper in onCreate,
	 * updated whenever a skin is picked, and compared against to detect picking the skin already
	 * in use.
	 */
	private int currentSkinColor;
	private SparseIntArray idMap;

	private InputMethodManager imm;//软键盘管理器
	private static final String TAG = "NoteMainPage";
	private Dialog chooseSkinDialog;

	private ColorPickerDialog cpDialog;

	/**
	 * Id and title of the last long-pressed note, set by the long-click handlers in showItem and
	 * read by showPopMenu and its delete action.
	 */
	private int s_id;
	private String s_title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_main);
		 // Kept so hideSearch can close the soft keyboard from any touched view.
		 imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
          //隐藏软键盘，输入时平移窗口
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		rlMain = (LinearLayout) findViewById(R.id.rl_main);
		idMap = new SparseIntArray();
		currentSkinColor = ConfigHelper.getNotesSkinColor(this);
		rlMain.setBackgroundColor(currentSkinColor);
		titleTxt = (TextView) findViewById(R.id.title_main);
		ImageButton addBtn = (ImageButton) findViewById(R.id.add_btn);
		addBtn.setOnTouchListener(ToolHelper.TouchDark);
		ImageButton menuBtn = (ImageButton) findViewById(R.id.menu_btn);
		menuBtn.setOnTouchListener(ToolHelper.TouchDark);
		ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnTouchListener(ToolHelper.TouchDark);

		modeBtn = (ImageButton) findViewById(R.id.mode_btn);
		modeBtn.setOnTouchListener(ToolHelper.TouchDark);
		sortBtn = (ImageButton) findViewById(R.id.sort_btn);
		sortBtn.setOnTouchListener(ToolHelper.TouchDark);

		notesLis = (ListView) findViewById(R.id.notes_lis);
		notesLis.setVerticalScrollBarEnabled(true);

		notesGrd = (GridView) findViewById(R.id.notes_grd);
		notesGrd.setVerticalScrollBarEnabled(true);
		notesGrd.setNumColumns(4);

		searchTxt = (EditText) findViewById(R.id.et_search);
		// The search text takes the skin colour, and the skin handlers below update it together
		// with the background.
		searchTxt.setTextColor(currentSkinColor);
		// search is a field initialised before onCreate runs, so it is non-null here; from now on
		// every edit re-queries the notes.
		searchTxt.addTextChangedListener(search);
		btnClear = (Button) findViewById(R.id.clear_btn);

		// 在应用缓存目录下创建笔记文件夹
		String notesDirPath = ToolHelper.getAppCacheDirectoryPath(this)
				+ "/Notes/";
		File notesBackupDir = new File(notesDirPath);
		if (!notesBackupDir.exists()) {
			notesBackupDir.mkdir();
		}

		// Clearing the text fires the watcher, which hides this button and reloads the unfiltered
		// notes.
		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchTxt.setText("");
			}
		});
		// Tapping the title hides the keyboard, empties the search and reloads the notes.
		titleTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSearch(v);
				searchTxt.setText("");
				showItem();
			}
		});
		// Flips the stored sort flag and reloads; showItem reads the flag back, so the new order
		// and the new sort icon appear together.
		sortBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideSearch(v);
				boolean sortDesc = ConfigHelper.getNotesSortDesc(NoteMainPage.this);
				ConfigHelper.setNotesSortDesc(NoteMainPage.this, !sortDesc);
				showItem();
			}

		});
		// Flips the stored view mode the same way; showItem then swaps which of the list and grid
		// is visible.
		modeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideSearch(v);
				boolean listSlected = ConfigHelper.getNotesModeList(NoteMainPage.this);
				ConfigHelper.setNotesModeList(NoteMainPage.this, !listSlected);
				showItem();
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		
		//触摸时隐藏软键盘
		View.OnTouchListener onTouch = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSearch(v);
				return false;
			}
		};
		// The listener returns false, so hiding the keyboard does not consume the touch and
		// scrolling, clicks and long presses still reach these views.
		notesLis.setOnTouchListener(onTouch);
		notesGrd.setOnTouchListener(onTouch);
		rlMain.setOnTouchListener(onTouch);

		// The skin dialog is built once here and reused by chooseSkinColor; its two-column grid
		// holds one cell per entry of NotesSkins.colors.
		chooseSkinDialog = new Dialog(this,R.style.ChatPopMenuStyle);
		View view = View.inflate(NoteMainPage.this, R.layout.note_skin_menu,
				null);
		chooseSkinDialog.setContentView(view);
		chooseSkinDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The menu key closes the dialog; returning false leaves the key event unconsumed.
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					dialog.dismiss();
				}
				return false;
			}
		});
		GridView grid = (GridView) view.findViewById(R.id.grid);
		grid.setNumColumns(2);
		grid.setAdapter(new NotesSkinColorViewAdapter(NoteMainPage.this));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Compares the tapped cell's resource colour with the current colour, so tapping
				// the skin in use only shows a toast. This check also runs for the last cell: if
				// the current custom colour equals that cell's resource colour, the picker does
				// not open.
				int skinColor = NoteMainPage.this.getResources().getColor(
						NotesSkins.colors[position]);
				if (skinColor != currentSkinColor) {
					// Every cell but the last applies its resource colour directly; the last cell
					// opens ColorPickerDialog seeded with the current colour, and both dialogs
					// close only once a colour is chosen there.
					if (position < NotesSkins.colors.length - 1) {
						currentSkinColor = getResources().getColor(
								NotesSkins.colors[position]);
						ConfigHelper.setNotesSkinColor(NoteMainPage.this,
								currentSkinColor);
						rlMain.setBackgroundColor(currentSkinColor);
						searchTxt.setTextColor(currentSkinColor);
						chooseSkinDialog.dismiss();
					} else if (position == NotesSkins.colors.length - 1) {
						cpDialog = new ColorPickerDialog(NoteMainPage.this,
								currentSkinColor, "确定",
								new ColorPickerDialog.OnColorChangedListener() {
									public void colorChanged(int color) {
										currentSkinColor = color;
										ConfigHelper.setNotesSkinColor(
												NoteMainPage.this,
												currentSkinColor);
										rlMain.setBackgroundColor(currentSkinColor);
										searchTxt.setTextColor(currentSkinColor);
										cpDialog.dismiss();
										chooseSkinDialog.dismiss();
									}
								});
						cpDialog.getWindow().setBackgroundDrawableResource(
								R.drawable.list_focused);
						cpDialog.show();
					}
				} else {
					Toast.makeText(NoteMainPage.this, "您正在使用该皮肤",
							Toast.LENGTH_SHORT).show();
				}
			}

		});

		menuBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideSearch(v);
				chooseSkinColor();
			}
		});
		addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent addNotesPageIntent = new Intent(NoteMainPage.this,
						NoteAdd.class);
				// Extras from the intent that opened this page are forwarded to NoteAdd only when
				// they include a "title" entry.
				if (getIntent().hasExtra("title")) {
					addNotesPageIntent.putExtras(getIntent().getExtras());
				}
				startActivity(addNotesPageIntent);
				finish();
			}
		});

		showItem();
	}

	/**
	 * Hides the soft keyboard through the window token of the given view, so any view in this
	 * window will do.
	 */
	private void hideSearch(View v) {
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Shows the skin dialog; called by the menu button and when the options menu is opened.
	 */
	private void chooseSkinColor() {
		if (chooseSkinDialog == null) {
			chooseSkinDialog = new Dialog(this, R.style.ChatPopMenuStyle);
		}
		chooseSkinDialog.show();
	}

	private TextWatcher search = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// The clear button is visible only while the search box has text; every edit,
			// including clearing, reloads the notes.
			if (s.length() > 0) {
				btnClear.setVisibility(View.VISIBLE);
			} else {
				btnClear.setVisibility(View.GONE);
			}
			showItem();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Reloads the notes from the database using the stored sort flag, the stored view mode and the
	 * trimmed search text as criteria, then shows either the list or the grid with a new adapter
	 * over the result.
	 */
	private void showItem() {
		boolean sortDesc = ConfigHelper.getNotesSortDesc(NoteMainPage.this);
		boolean listSlected = ConfigHelper.getNotesModeList(NoteMainPage.this);
		String criteria = searchTxt.getText().toString().trim();
		// 获取记事条目数据集合
		final ArrayList<NotesInfo> mDataArrays = DBManager.getInstance(
				NoteMainPage.this).getNotesData(sortDesc, criteria);
		// 创建记事条目适配器
		NotesListItemViewAdapter noteAdapter = new NotesListItemViewAdapter(
				NoteMainPage.this, mDataArrays, listSlected);
		// Each toggle icon shows the state a tap would switch to: descending order shows the asc
		// icon, list mode shows the grid icon.
		sortBtn.setBackgroundResource(sortDesc ? R.drawable.asc
				: R.drawable.desc);
		modeBtn.setBackgroundResource(listSlected ? R.drawable.grid
				: R.drawable.list);
		// Only one of the two views is visible at a time; the hidden one keeps whatever adapter it
		// had.
		if (listSlected) {//列表显示
			notesLis.setVisibility(View.VISIBLE);
			notesGrd.setVisibility(View.GONE);
			notesLis.setAdapter(noteAdapter);
			// 点击事件处理
			notesLis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// mDataArrays is the same list the adapter was built from, so the clicked
					// position indexes the note that was shown.
					NotesInfo noteInfo = mDataArrays.get(position);
					Intent editIntent = new Intent(NoteMainPage.this,
							NoteAdd.class);
					// The whole note goes to NoteAdd as the "data" extra, and this page finishes.
					editIntent.putExtra("data", noteInfo);
					startActivity(editIntent);
					finish();
				}
			});
			// 记事条目长按弹出删除菜单
			notesLis.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					NotesInfo noteInfo = mDataArrays.get(position);
					s_id = noteInfo._id;
					s_title = noteInfo.title;
					showPopMenu();
					// Returning true consumes the long press so no ordinary click follows it.
					return true;
				}
			});
			// The count comes from the new adapter, that is, the number of notes matching the
			// current filter.
			titleTxt.setText(noteName + "	[" + notesLis.getCount() + "]");
		} else {
			// 网格显示
			notesGrd.setVisibility(View.VISIBLE);
			notesLis.setVisibility(View.GONE);
			
			notesGrd.setAdapter(noteAdapter);
			// 点击事件处理
			notesGrd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// Same open and long-press handling as the list branch, bound to the grid.
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {					
					NotesInfo noteInfo = mDataArrays.get(position);
					Intent editIntent = new Intent(NoteMainPage.this,
							NoteAdd.class);
					editIntent.putExtra("data", noteInfo);
					startActivity(editIntent);
					finish();
				}
			});
			// 记事条目长按处理
			notesGrd
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							NotesInfo noteInfo = mDataArrays.get(position);
							s_id = noteInfo._id;
							s_title = noteInfo.title;
							showPopMenu();
							return true;
						}
					});
			titleTxt.setText(noteName + "	[" + notesGrd.getCount() + "]");
		}
	}

	/**
	 * Builds a fresh pop-up on each long press showing s_title; its delete entry removes the note
	 * with id s_id from the database, closes the pop-up and reloads the notes.
	 */
	private void showPopMenu() {
		View view = View.inflate(NoteMainPage.this, R.layout.note_main_pop_menu, null);
		final Dialog popDialog = new Dialog(NoteMainPage.this,R.style.ChatPopMenuStyle);
		popDialog.setContentView(view);
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		LinearLayout delete = (LinearLayout) view.findViewById(R.id.ll_delete);
		title.setText(s_title);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DBManager.getInstance(NoteMainPage.this).deleteNotes(s_id);
				popDialog.dismiss();
				showItem();
			}
		});
		popDialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one item so the menu can open at all; onMenuOpened then shows the skin dialog
		// instead and returns false so the system menu itself does not appear.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		chooseSkinColor();
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
