/*
 * Lists the camera groups from GroupDao and lets the user add, rename or delete them. init shows a
 * progress dialog and queues a MethodTask that finds the list view and builds an EditGroupAdapter
 * over allGroups, with mitemClickListener for its edit and delete buttons. The task then posts
 * HANDLER_WHAT_INIT, on which the handler closes the dialog and attaches the adapter. Tapping a
 * row only calls adapter.showBtn, while the add view and the edit button share editGroup, where a
 * null group means a new one. Each change goes through GroupDao first and is then applied to the
 * in-memory list before notifyDataSetChanged.
 */
package com.renlator.videodetector.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.renlator.videodetector.R;
import com.renlator.videodetector.action.AdapterNotify;
import com.renlator.videodetector.action.LayoutInit;
import com.renlator.videodetector.action.ProgressDialog;
import com.renlator.videodetector.adapter.EditGroupAdapter;
import com.renlator.videodetector.adapter.ItemClickListener;
import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.back.info.MethodTask;
import com.renlator.videodetector.database.GroupDao;
import com.renlator.videodetector.info.CameraGroup;

import java.util.ArrayList;

public class EditGroupActivity extends BaseActivity {

	public static final String	ACTIVITY_ID			= "com.renlator.videodetector.activity.EditGroupActivity";
	/** handler_what **/
	public static final int		HANDLER_WHAT_INIT	= -1;
	/** 传递分组的Intent键名 **/
	public static final String	INTENT_GROUP_NAME	= "group";
	private ListView			mlistView;
	private EditGroupAdapter	adapter;
	/**
	 * Group list handed to the adapter in init; editGroup appends newly added groups to it.
	 */
	private ArrayList<CameraGroup>	allGroups;
	private ProgressDialog		dialog;
	private int					selet_position		= -1;

	/** handler **/
	private Handler				handler				= new Handler() {
														public void handleMessage(android.os.Message msg) {
															switch (msg.what) {
																// Closes the progress dialog opened in init and
																// attaches the adapter the task prepared.
																case HANDLER_WHAT_INIT:
																	dialog.close();
																	mlistView.setAdapter(adapter);
																	break;
															}
														};
													};

	private AdapterView.OnItemClickListener	mOnItemClick		= new AdapterView.OnItemClickListener() {

														@Override
														public void onItemClick(AdapterView<?> parent,
																View view, int position, long id) {
															// A row tap only passes its position to
															// adapter.showBtn; editing and deleting arrive
															// through mitemClickListener.
															show(position);
														}
													};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_group_list_ui);
		init();
	}

	private void init() {
		dialog = new ProgressDialog(this);
		dialog.show();
		MethodTask task = new MethodTask() {
			private Message	msg	= new Message();

			@Override
			public void start() {
				mlistView = (ListView) findViewById(R.id.mlist);
				mlistView.setOnItemClickListener(mOnItemClick);
				adapter = new EditGroupAdapter(EditGroupActivity.this);
				GroupDao dao = new GroupDao(EditGroupActivity.this);
				allGroups = dao.queryAllGroups();
				adapter.setAddItem(mitemClickListener);
				adapter.setGroupList(allGroups);
				msg.what = HANDLER_WHAT_INIT;
				super.start();
			}

			@Override
			public void afterTask() {
				handler.sendMessage(msg);
				super.afterTask();
			}
		};
		task.addToPool(ThreadPoolImpl.getThreadPoolInstance());
	}

	/**
	 * 按钮点击事件
	 */
	private ItemClickListener	mitemClickListener	= new ItemClickListener() {

														@SuppressWarnings("unchecked")
														public <T> void itemClickListener(View v,
																final ArrayList<T> groupList,
																final int position, final AdapterNotify adapter) {
															// Only the editImg and deleteImg views are handled;
															// clicks from any other view id do nothing.
															switch (v.getId()) {
																case R.id.editImg:
																	// groupList is the adapter's list, here holding
																	// CameraGroup items; position is the tapped row.
																	CameraGroup group = (CameraGroup) groupList
																			.get(position);
																	// Passing the existing group makes editGroup rename
																	// it instead of adding a new one.
																	editGroup(group,
																			getString(R.string.edit_group));
																	break;
																case R.id.deleteImg:
																	LayoutInit init = new LayoutInit();
																	init.setContext(EditGroupActivity.this);
																	init.showAlertDialog(
																			R.string.delete_alert_title,
																			R.string.delete_alert_msg,
																			new DialogInterface.OnClickListener() {
																				public void onClick(
																						DialogInterface dialog,
																						int which) {
																					// Only the positive button deletes; any other choice
																					// just dismisses the dialog.
																					if (which == DialogInterface.BUTTON_POSITIVE) {
																						try {
																							GroupDao dao = new GroupDao(
																									EditGroupActivity.this);
																							CameraGroup group = (CameraGroup) groupList
																									.get(position);
																							// The row leaves the list only after deleteGroup
																							// returns, so a failing delete keeps the list
																							// unchanged and toasts the exception message
																							// instead. position is the one captured when the
																							// delete button was tapped.
																							dao.deleteGroup(group);
																							groupList
																									.remove(position);
																							adapter.notifyDataSetChanged();
																							LayoutInit.toast(
																									EditGroupActivity.this,
																									R.string.delete_success);
																						} catch (Exception e) {
																							LayoutInit.toast(
																									EditGroupActivity.this,
																									String.valueOf(e
																											.getLocalizedMessage()));
																						}
																					}
																					dialog.dismiss();
																				}
																			});
																	break;
															}
														}
													};

	private void show(int position) {
		adapter.showBtn(position);
	}

	/**
	 * 编辑分组
	 * @param group
	 */
	public void editGroup(final CameraGroup group, final String title) {
		// 修改分组名称
		final EditText edit = new EditText(this);
		// With a null group, as passed by the add view, the field starts empty.
		if (group != null) {
			edit.setText("" + group.getName());
		}
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(title);
		adb.setView(edit);
		adb.setPositiveButton(R.string.ok,	// 保存
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						String value = edit.getText().toString().trim();
						// Emptiness is checked on the trimmed text, so input of only spaces counts
						// as empty. The dialog closes, opens again with the same group and title,
						// and the cant_empty alert shows over it.
						if ("".equals(value)) {
							dialog.dismiss();
							editGroup(group, title);
							LayoutInit init = new LayoutInit();
							init.setContext(EditGroupActivity.this).showConfirmDialog(R.string.tint_title, R.string.cant_empty);
						} else {
							GroupDao dao = new GroupDao(EditGroupActivity.this);
							if (group == null) {
								// 新增分组
								try {
									// New group: stored with addGroup, then appended to allGroups,
									// the list passed to the adapter in init; the name is taken
									// untrimmed here.
									CameraGroup mGroup = new CameraGroup();
									mGroup.setName(""+ edit.getText().toString());
									dao.addGroup(mGroup);
									allGroups.add(mGroup);
								} catch (Exception e) {
									LayoutInit.toast(EditGroupActivity.this, String.valueOf(e.getLocalizedMessage()));
								}
							} else {
								// 更新分组
								try {
									// Rename: a fresh CameraGroup holding only the id and the
									// trimmed name goes to dao.update with a ContentValues for the
									// name column. The listed group object is renamed only after
									// the update returns.
									CameraGroup mGroup = new CameraGroup();
									mGroup.setId(group.getId());
									mGroup.setName(""+ edit.getText().toString().trim());
									ContentValues values = new ContentValues();
									values.put("name", mGroup.getName());
									dao.update(mGroup, values);
									group.setName(mGroup.getName());
								} catch (Exception e) {
									LayoutInit.toast(EditGroupActivity.this, String.valueOf(e.getLocalizedMessage()));
								}
							}
							// Runs after both a successful and a failed database call, so the
							// dialog also closes after an error toast.
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					}
				});
		adb.setNegativeButton(R.string.cancell,	// 取消
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		adb.show();
	}


	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.backView:
				onBackPressed();
				break;
			case R.id.addView:
				// A null group tells editGroup to create a new group under the add_group title.
				editGroup(null,	getString(R.string.add_group));
				break;
		}
	}
}
