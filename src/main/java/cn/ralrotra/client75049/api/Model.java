/*
 * Defines the reply types built from parsed JSON objects. Constructors delegate to list,
 * actionItems and child, so nested objects and arrays are built by the same constructors all the
 * way down. Most replies carry a StatusInfo read from the nested "Status" object; the screens
 * shown check Status.Status before they use any other field. ActionItem is Serializable so it can
 * travel in intent extras, and Encode writes it back as JSON. The no-argument constructors keep
 * the field initializers.
 */
package cn.ralrotra.client75049.api;

import cn.ralrotra.client75049.json.JSONArray;
import cn.ralrotra.client75049.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.function.Function;

/**
 * The server's replies. Each class reads its fields from the JSON under the same key names; a
 * missing key leaves the field at its default.
 */
public class Model {

	/** The objects of the array under key, each read by make. */
	static <T> ArrayList<T> list(JSONObject json, String key, Function<JSONObject, T> make) {
		// A missing key or a value that is not an array gives an empty list, never null; items
		// keep the array's order.
		ArrayList<T> items = new ArrayList<T>();
		JSONArray a = json.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) {
			items.add(make.apply(a.optJSONObject(i)));
		}
		return items;
	}

	static ArrayList<ActionItem> actionItems(JSONObject json, String key) {
		// Shared by every reply that has an ActionItems-style array, so each one is read by the
		// ActionItem JSON constructor.
		return list(json, key, ActionItem::new);
	}

	/**
	 * A missing or non-object value becomes an empty object, so nested constructors still run and
	 * fill their fields from it instead of failing on null.
	 */
	static JSONObject child(JSONObject json, String key) {
		JSONObject o = json.optJSONObject(key);
		return o == null ? new JSONObject() : o;
	}

	/** Whether a call worked, the server's message, and what may be done next. */
	public static class StatusInfo {
		/**
		 * The no-argument default reports failure, so a fresh StatusInfo reads as an unsuccessful
		 * call.
		 */
		public boolean Status = false;
		public String ReturnCode = "";
		/**
		 * Read from the reply alongside Status; no screen shown here reads it.
		 */
		public boolean NoRetry = false;
		/**
		 * Actions the server offers with this status, such as next steps after a call.
		 */
		public ArrayList<ActionItem> ActionItems = new ArrayList<ActionItem>();

		public StatusInfo() {
		}

		public StatusInfo(JSONObject json) {
			Status = json.optBoolean("Status");
			ReturnCode = json.optString("ReturnCode");
			NoRetry = json.optBoolean("NoRetry");
			ActionItems = actionItems(json, "ActionItems");
		}
	}

	/** A reply that carries only its status. */
	public static class APIStatus {
		public StatusInfo Status;

		public APIStatus(JSONObject json) {
			Status = new StatusInfo(child(json, "Status"));
		}
	}

	/** One thing the user can do: ActionType picks the screen, UIControl its layout. */
	public static class ActionItem implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		/**
		 * ZID and ActionID together pick the icon in ActionICON and identify the action in server
		 * calls.
		 */
		public int ZID = 0;
		public int ActionID = 0;
		/**
		 * ActionActivity submits its form as a copy of the action with this set to 4.
		 */
		public int ActionType = 0;
		public int UIControl = 0;
		public String SourceID = "";
		public String ActionParam = "";
		public String ActionName = "";
		public String Description = "";
		public String IMG = "";
		public int ImgVer = 0;
		public boolean UIBack = false;
		public boolean UIWindows = false;
		public boolean DefaultAction = false;

		public ActionItem() {
		}

		public ActionItem(JSONObject json) {
			ZID = json.optInt("ZID");
			ActionID = json.optInt("ActionID");
			ActionType = json.optInt("ActionType");
			UIControl = json.optInt("UIControl");
			SourceID = json.optString("SourceID");
			ActionParam = json.optString("ActionParam");
			ActionName = json.optString("ActionName");
			Description = json.optString("Description");
			IMG = json.optString("IMG");
			ImgVer = json.optInt("ImgVer");
			UIBack = json.optBoolean("UIBack");
			UIWindows = json.optBoolean("UIWindows");
			DefaultAction = json.optBoolean("DefaultAction");
		}

		/**
		 * A shallow copy is enough, since every field is a primitive or an immutable String.
		 */
		@Override
		public ActionItem clone() {
			try {
				return (ActionItem) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

		/** The action as JSON text, under the keys the constructor reads. */
		public String Encode() {
			// Writes every field the JSON constructor reads, so passing this text to that
			// constructor gives back an equal action.
			return new JSONObject().put("ZID", ZID).put("ActionID", ActionID)
					.put("ActionType", ActionType).put("UIControl", UIControl)
					.put("SourceID", SourceID).put("ActionParam", ActionParam)
					.put("ActionName", ActionName).put("Description", Description)
					.put("IMG", IMG).put("ImgVer", ImgVer).put("UIBack", UIBack).put("UIWindows", UIWindows)
					.put("DefaultAction", DefaultAction).toString();
		}
	}

	/** A channel and its actions. */
	public static class ZIDInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public int ZID = 0;
		public String ZName = "";
		public String ZComment = "";
		public String ZIMG = "";
		public int ImgVer = 0;
		public ArrayList<ActionItem> ActionItems = new ArrayList<ActionItem>();

		public ZIDInfo() {
		}

		public ZIDInfo(JSONObject json) {
			ZID = json.optInt("ZID");
			ZName = json.optString("ZName");
			ZComment = json.optString("ZComment");
			ZIMG = json.optString("ZIMG");
			ImgVer = json.optInt("ImgVer");
			ActionItems = actionItems(json, "ActionItems");
		}
	}

	/** The home screen: the channels, the bottom bar and what the menu hides. */
	public static class ZIDList {
		/**
		 * Filled from the nested "Status" object, or from an empty one when that is absent.
		 */
		public StatusInfo Status;
		public ArrayList<ZIDInfo> ZIDInfos;
		public ArrayList<ActionItem> MenuActionItems;
		public String OrgHTML;
		public int UIControl;
		public String MoreURL;
		public boolean HideMore, HideNew, HideDZ, HideOption, HideAccount;

		public ZIDList(JSONObject json) {
			Status = new StatusInfo(child(json, "Status"));
			ZIDInfos = list(json, "ZIDInfos", ZIDInfo::new);
			MenuActionItems = actionItems(json, "MenuActionItems");
			OrgHTML = json.optString("OrgHTML");
			UIControl = json.optInt("UIControl");
			MoreURL = json.optString("MoreURL");
			HideMore = json.optBoolean("HideMore");
			HideNew = json.optBoolean("HideNew");
			HideDZ = json.optBoolean("HideDZ");
			HideOption = json.optBoolean("HideOption");
			HideAccount = json.optBoolean("HideAccount");
		}
	}

	/** Which page of how many. */
	public static class PageInfo {
		/**
		 * The defaults of 1 hold only for the no-argument constructor; the JSON constructor takes
		 * whatever optInt returns.
		 */
		public int CurrentPage = 1;
		public int TotalPages = 1;

		public PageInfo() {
		}

		public PageInfo(JSONObject json) {
			CurrentPage = json.optInt("CurrentPage");
			TotalPages = json.optInt("TotalPages");
		}
	}

	/** A content item of a list. */
	public static class CItem {
		public String Title = "";
		public String Summary = "";
		public String ImgUrl = "";
		public String AddDate = "";
		public ArrayList<ActionItem> ActionItems = new ArrayList<ActionItem>();

		public CItem() {
		}

		public CItem(JSONObject json) {
			Title = json.optString("Title");
			Summary = json.optString("Summary");
			ImgUrl = json.optString("ImgUrl");
			AddDate = json.optString("AddDate");
			ActionItems = actionItems(json, "ActionItems");
		}
	}

	/** A category of a list, opening the level below with its ActionParam. */
	public static class LItem {
		public String CataName = "";
		public String ImgUrl = "";
		public String ActionParam = "";

		public LItem() {
		}

		public LItem(JSONObject json) {
			CataName = json.optString("CataName");
			ImgUrl = json.optString("ImgUrl");
			ActionParam = json.optString("ActionParam");
		}
	}

	/** One page of a list. */
	public static class ListInfo {
		/**
		 * Every field starts non-null, so a ListInfo made without JSON can be shown as an empty
		 * first page.
		 */
		public StatusInfo Status = new StatusInfo();
		public ArrayList<CItem> CItems = new ArrayList<CItem>();
		public ArrayList<LItem> LItems = new ArrayList<LItem>();
		public PageInfo CurrentPageInfo = new PageInfo();
		public String Title = "";
		public String Comment = "";
		public ArrayList<ActionItem> ActionItems = new ArrayList<ActionItem>();
		public boolean HasBack = false;
		public String BackParam = "";

		public ListInfo() {
		}

		public ListInfo(JSONObject json) {
			Status = new StatusInfo(child(json, "Status"));
			CItems = list(json, "CItems", CItem::new);
			LItems = list(json, "LItems", LItem::new);
			// A missing "CurrentPageInfo" still yields a PageInfo, built from an empty object.
			CurrentPageInfo = new PageInfo(child(json, "CurrentPageInfo"));
			Title = json.optString("Title");
			Comment = json.optString("Comment");
			ActionItems = actionItems(json, "ActionItems");
			HasBack = json.optBoolean("HasBack");
			BackParam = json.optString("BackParam");
		}
	}

	/** A content page: its title, HTML and actions. */
	public static class HtmlPageInfo {
		public StatusInfo Status;
		public String Title;
		public String HTML;
		public ArrayList<ActionItem> ActionItems;

		public HtmlPageInfo(JSONObject json) {
			Status = new StatusInfo(child(json, "Status"));
			Title = json.optString("Title");
			HTML = json.optString("HTML");
			ActionItems = actionItems(json, "ActionItems");
		}
	}

	/** How many items are newer than the last one seen, and the newest ID. */
	public static class NewCheck {
		public StatusInfo Status;
		public String NewLastID;
		public int NewCount;

		public NewCheck(JSONObject json) {
			Status = new StatusInfo(child(json, "Status"));
			NewLastID = json.optString("NewLastID");
			NewCount = json.optInt("NewCount");
		}
	}

	/** The URL under which a shared action can be found again. */
	public static class Share2AIID {
		public StatusInfo Status;
		public String URL;

		public Share2AIID(JSONObject json) {
			Status = new StatusInfo(child(json, "Status"));
			URL = json.optString("URL");
		}
	}

	/** The action a share stands for. */
	public static class Share2ActionItem {
		public StatusInfo Status;
		public ActionItem ActionItem;

		public Share2ActionItem(JSONObject json) {
			Status = new StatusInfo(child(json, "Status"));
			JSONObject item = json.optJSONObject("ActionItem");
			// Stays null when the reply has no "ActionItem" object, so callers must check it
			// before use.
			ActionItem = item == null ? null : new ActionItem(item);
		}
	}

	/** A notice from the server. */
	public static class NotifyItem {
		public int NotifyID;
		public String NotifyTxt;
		public String DownURL;

		public NotifyItem(JSONObject json) {
			NotifyID = json.optInt("NotifyID");
			NotifyTxt = json.optString("NotifyTxt");
			DownURL = json.optString("DownURL");
		}
	}

	public static class NotifyInfo {
		public StatusInfo Status;
		public ArrayList<NotifyItem> NotifyItems;

		public NotifyInfo(JSONObject json) {
			Status = new StatusInfo(child(json, "Status"));
			NotifyItems = list(json, "NotifyItems", NotifyItem::new);
		}
	}

	/** The newest version; Status is false when this one is current. */
	public static class UpdateInfo {
		public StatusInfo Status;
		public String VersionName;
		public String Comment;
		public String DownURL;

		public UpdateInfo(JSONObject json) {
			Status = new StatusInfo(child(json, "Status"));
			VersionName = json.optString("VersionName");
			Comment = json.optString("Comment");
			DownURL = json.optString("DownURL");
		}
	}

	public static class LoginStatusInfo {
		public StatusInfo Status;
		public String LoginStr;

		public LoginStatusInfo(JSONObject json) {
			Status = new StatusInfo(child(json, "Status"));
			LoginStr = json.optString("LoginStr");
		}
	}

	public static class AutoRegStatusInfo {
		public StatusInfo Status;
		public String LoginStr;
		public String UserName;
		public String PassWord;

		public AutoRegStatusInfo(JSONObject json) {
			Status = new StatusInfo(child(json, "Status"));
			LoginStr = json.optString("LoginStr");
			UserName = json.optString("UserName");
			PassWord = json.optString("PassWord");
		}
	}

	/** A form field; a select names its CataLogID and the field it depends on. */
	public static class ApiFormShow {
		public String Name;
		public String Title;
		public String Type;
		public String Value;
		/**
		 * Names the catalog that ActionActivity's fill asks for when it fills this select.
		 */
		public String CataLogID;
		/**
		 * Empty for a top-level select; otherwise the Name of the field whose selected Value
		 * drives this field's list.
		 */
		public String ParentName;

		public ApiFormShow(JSONObject json) {
			Name = json.optString("Name");
			Title = json.optString("Title");
			Type = json.optString("Type");
			Value = json.optString("Value");
			CataLogID = json.optString("CataLogID");
			ParentName = json.optString("ParentName");
		}
	}

	/** A form: its title and fields. */
	public static class ApiFormShowList {
		public StatusInfo Status;
		public String Title;
		public ArrayList<ApiFormShow> FormItems;

		public ApiFormShowList(JSONObject json) {
			Status = new StatusInfo(child(json, "Status"));
			Title = json.optString("Title");
			FormItems = list(json, "FormItems", ApiFormShow::new);
		}
	}

	public static class ApiSelectItem {
		public String Text;
		public String Value;

		public ApiSelectItem(JSONObject json) {
			Text = json.optString("Text");
			Value = json.optString("Value");
		}

		/**
		 * ArrayAdapter shows toString, so a Spinner displays Text while submit sends Value.
		 */
		@Override
		public String toString() {
			return Text;
		}
	}

	/** The values of a select list. */
	public static class ApiSelectLists {
		public StatusInfo Status;
		public ArrayList<ApiSelectItem> SelectItems;

		public ApiSelectLists(JSONObject json) {
			Status = new StatusInfo(child(json, "Status"));
			// Becomes the Spinner's adapter data in ActionActivity, in server order.
			SelectItems = list(json, "SelectItems", ApiSelectItem::new);
		}
	}

	/** What a submitted action gave, and what may follow. */
	public static class ActionResult {
		public StatusInfo Status;
		public ArrayList<ActionItem> ActionItems;

		public ActionResult(JSONObject json) {
			// A failed Status comes with ActionItems read in the same way as a successful one.
			Status = new StatusInfo(child(json, "Status"));
			ActionItems = actionItems(json, "ActionItems");
		}
	}
}
