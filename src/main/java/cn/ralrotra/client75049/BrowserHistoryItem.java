/*
 * Holds one browser history entry: its URL plus two flags, all set by the constructor.
 */
package cn.ralrotra.client75049;

public class BrowserHistoryItem {
	public String Url ="";
	public boolean IsFirst = false;
	public boolean IsOrgURL=false;
	public BrowserHistoryItem(String url ,boolean isfirst,boolean isorg){
		Url = url;
		IsFirst =isfirst;
		IsOrgURL=isorg;
	}
}
