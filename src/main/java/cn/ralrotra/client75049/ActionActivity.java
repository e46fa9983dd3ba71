/*
 * Builds and submits the form for the action passed in the intent. The form description is fetched
 * off the UI thread, and every result is posted back through mHandler so that views are only
 * touched on the UI thread. build creates one view per visible field. Select fields form a tree
 * through ParentName: build fills the top-level ones, and picking a value refills the selects that
 * depend on it. A file field starts a content picker, and onActivityResult reads the chosen file
 * into files. submit turns the current values into "&name=value" pairs and passes them, with the
 * files, to ActionHandle under a copy of the action with ActionType 4.
 */
package cn.ralrotra.client75049;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.ralrotra.client75049.api.Action;
import cn.ralrotra.client75049.api.FormFile;
import cn.ralrotra.client75049.api.Model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Shows the form of its action, fills cascading select lists, attaches picked files and submits
 * the form as the same action with ActionType 4.
 */
public class ActionActivity extends Activity {
	/**
	 * Request code for the file picker; onActivityResult ignores results that carry any other
	 * code.
	 */
	static final int REQUEST_FILE = 1;
	/**
	 * Read from the intent extra "ActionItem"; its ZID, ActionID, SourceID and ActionParam go into
	 * every server call here.
	 */
	Model.ActionItem ai;
	LinearLayout form;
	Handler mHandler = new Handler();
	/**
	 * Field name to its view, in insertion order. Hidden fields get no entry, so a lookup returns
	 * null and submit sends the server's Value for them. A repeated name replaces the earlier
	 * view.
	 */
	final LinkedHashMap<String, View> fields = new LinkedHashMap<String, View>();
	/**
	 * Every field in server order, hidden ones included; submit walks this list, and select
	 * listeners search it for child fields.
	 */
	final ArrayList<Model.ApiFormShow> formItems = new ArrayList<Model.ApiFormShow>();
	/**
	 * Field name to its picked file; picking again for the same field replaces the earlier file.
	 */
	final LinkedHashMap<String, FormFile> files = new LinkedHashMap<String, FormFile>();
	/**
	 * Set by a file button just before the picker starts, so the result can be stored under the
	 * field that asked for it.
	 */
	String pickingField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.action);
		setTitle("载入表单");
		ai = (Model.ActionItem) getIntent().getSerializableExtra("ActionItem");
		form = (LinearLayout) findViewById(R.id.actionll);
		((Button) findViewById(R.id.actionbtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
		// Show is a server call, so it runs on a worker thread; both success and failure are
		// posted to the UI thread.
		new Thread() {
			public void run() {
				try {
					final Model.ApiFormShowList list = Action.Show(ActionActivity.this, ai.ZID, ai.ActionID,
							ai.SourceID, ai.ActionParam);
					mHandler.post(new Runnable() {
						public void run() {
							build(list);
						}
					});
				} catch (final Exception e) {
					mHandler.post(new Runnable() {
						public void run() {
							message(e.getMessage());
						}
					});
				}
			}
		}.start();
	}

	void message(String text) {
		new AlertDialog.Builder(this).setIcon(R.drawable.icon32x32).setTitle("提示").setMessage(text)
				.setNegativeButton("关闭", null).show();
	}

	/**
	 * On a failed status only ReturnCode is shown and no fields are built, so submit would then
	 * send an empty parameter string.
	 */
	void build(Model.ApiFormShowList list) {
		if (!list.Status.Status) {
			message(list.Status.ReturnCode);
			return;
		}
		setTitle(list.Title);
		// Added to formItems before the hidden check, so hidden fields are still submitted with
		// their Value.
		for (final Model.ApiFormShow item : list.FormItems) {
			formItems.add(item);
			if (item.Type.equals("hidden")) {
				continue;
			}
			TextView label = new TextView(this);
			label.setText(item.Title);
			form.addView(label);
			View view;
			if (item.Type.equals("select")) {
				Spinner spinner = new Spinner(this);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
						String value = ((Model.ApiSelectItem) parent.getItemAtPosition(position)).Value;
						for (Model.ApiFormShow child : formItems) {
							// A child is any field whose ParentName equals this select's Name; for
							// example, if "city" names "province" as its parent, picking a
							// province refills "city" with the catalog for that province's Value.
							if (child.ParentName.equals(item.Name)) {
								fill(child, value);
							}
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				view = spinner;
			} else if (item.Type.equals("file")) {
				Button pick = new Button(this);
				pick.setText("选择文件");
				pick.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						pickingField = item.Name;
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("*/*");
						startActivityForResult(intent, REQUEST_FILE);
					}
				});
				view = pick;
			} else {
				EditText edit = new EditText(this);
				edit.setText(item.Value);
				view = edit;
			}
			fields.put(item.Name, view);
			form.addView(view);
		}
		// This runs as a second pass because fill looks its Spinner up in fields, which must
		// already hold every select. An empty ParentName marks a top-level select, which is filled
		// with a null parent value.
		for (Model.ApiFormShow item : formItems) {
			if (item.Type.equals("select") && item.ParentName.equals("")) {
				fill(item, null);
			}
		}
	}

	/** Fills the select list of item from its catalog, for the value of the field it depends on. */
	void fill(final Model.ApiFormShow item, final String parentValue) {
		// The new adapter replaces the Spinner's list and its earlier selection; the lookup is by
		// item.Name, so the field must be in fields as a Spinner.
		new Thread() {
			public void run() {
				try {
					final Model.ApiSelectLists lists = Action.Catalog(ActionActivity.this, ai.ZID, ai.ActionID,
							item.CataLogID, parentValue, ai.SourceID, ai.ActionParam);
					mHandler.post(new Runnable() {
						public void run() {
							ArrayAdapter<Model.ApiSelectItem> adapter = new ArrayAdapter<Model.ApiSelectItem>(
									ActionActivity.this, android.R.layout.simple_spinner_item, lists.SelectItems);
							((Spinner) fields.get(item.Name)).setAdapter(adapter);
						}
					});
				} catch (final Exception e) {
					mHandler.post(new Runnable() {
						public void run() {
							message(e.getMessage());
						}
					});
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, results without data and other request codes leave files unchanged.
		if (requestCode != REQUEST_FILE || resultCode != RESULT_OK || data == null) {
			return;
		}
		try {
			Uri uri = data.getData();
			// The whole file is copied into memory in 4096-byte chunks, because FormFile holds its
			// content as a byte array.
			InputStream in = getContentResolver().openInputStream(uri);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			// The resolver's type is used when it knows one; otherwise the file is sent as generic
			// binary.
			String type = getContentResolver().getType(uri);
			// The last segment of the URI serves as the file name sent and as the button's new
			// label.
			String name = uri.getLastPathSegment();
			files.put(pickingField, new FormFile(pickingField, name,
					type == null ? "application/octet-stream" : type, out.toByteArray()));
			((Button) fields.get(pickingField)).setText(name);
		} catch (Exception e) {
			// On failure only a message is shown; any file picked earlier for this field stays in
			// files.
			message(e.getMessage());
		}
	}

	/**
	 * Example: a text field "title" holding "a b" and a hidden field "id" with Value "7" give
	 * "&title=a+b&id=7", since URLEncoder turns a space into '+'.
	 */
	void submit() {
		StringBuilder params = new StringBuilder();
		try {
			for (Model.ApiFormShow item : formItems) {
				View view = fields.get(item.Name);
				String value;
				if (view instanceof EditText) {
					value = ((EditText) view).getText().toString();
				} else if (view instanceof Spinner) {
					Object selected = ((Spinner) view).getSelectedItem();
					value = selected == null ? "" : ((Model.ApiSelectItem) selected).Value;
				} else if (view == null) {
					value = item.Value;
				} else {
					// File fields are Buttons and add no parameter; their content travels in files
					// instead.
					continue;
				}
				params.append("&").append(item.Name).append("=").append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (Exception e) {
			message(e.getMessage());
			return;
		}
		// A copy, so that changing ActionType leaves ai as it is for this screen; every field of
		// ActionItem is a primitive or a String.
		Model.ActionItem submitItem = ai.clone();
		submitItem.ActionType = 4;
		// Passes null rather than an empty array when no file was picked.
		ActionHandle.GetOpenIntent(this, submitItem, params.toString(),
				files.isEmpty() ? null : files.values().toArray(new FormFile[0]));
	}
}
