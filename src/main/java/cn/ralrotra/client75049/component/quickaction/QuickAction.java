/*
 * Inflates one popup layout and adds an inflated row to its track container for each item, showing
 * the item's icon and title. A click on a row closes the popup and passes that row's index to the
 * listener. Items are added before show, and clearActionItem empties both the list and the rows,
 * so numbering restarts at zero.
 */
package cn.ralrotra.client75049.component.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ralrotra.client75049.R;
import cn.ralrotra.client75049.api.Func;

import java.util.ArrayList;

/**
 * A popup of QuickActionItems shown at a view; a click reports the item's position.
 */
public class QuickAction {
	public interface OnActionItemClickListener {
		void onItemClick(int pos);
	}

	/**
	 * addActionItem and clearActionItem keep this equal to items.size().
	 */
	public int ItemCount = 0;
	private final Context context;
	private final ArrayList<QuickActionItem> items = new ArrayList<QuickActionItem>();
	private final PopupWindow window;
	private final ViewGroup tracks;
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		this.context = context;
		View root = LayoutInflater.from(context).inflate(R.layout.quickaction_popup, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		// The popup is focusable and sized to its content; the transparent background set next
		// lets touches outside dismiss it.
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(QuickActionItem item) {
		// pos is read before the add, so the first item gets 0; the click handler below captures
		// it.
		final int pos = items.size();
		items.add(item);
		ItemCount = items.size();
		View view = LayoutInflater.from(context).inflate(R.layout.quickaction_item, tracks, false);
		ImageView icon = (ImageView) view.findViewById(R.id.iv_icon);
		if (item.getIcon() != null) {
			icon.setImageDrawable(item.getIcon());
		}
		// A non-empty icon URL loads into the same ImageView after any drawable set above, so the
		// loaded image replaces that drawable.
		if (item.getIconURL() != null && !item.getIconURL().equals("")) {
			Func.setViewImage(context, icon, item.getIconURL());
		}
		((TextView) view.findViewById(R.id.tv_title)).setText(item.getTitle());
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The popup closes first; only then does the listener, if one is set, get the
				// position.
				window.dismiss();
				if (listener != null) {
					listener.onItemClick(pos);
				}
			}
		});
		tracks.addView(view);
	}

	public void clearActionItem() {
		items.clear();
		ItemCount = 0;
		tracks.removeAllViews();
	}

	public QuickActionItem getActionItem(int index) {
		return items.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}
