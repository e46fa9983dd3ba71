package cn.ralrotra.client75049;

public class ActionICON {
	/**
	 * Picks a button icon from the ZID, the ActionID and the action name. The order matters:
	 * "分享到微博" is checked before "分享", and "回复所有人" before "回复". ActionIDs 401 and 800 win whatever
	 * the name. name must not be null.
	 */
	public static int GetICONRes(int lZID,int lActionID,String name){
		if (lActionID==401){
			return R.drawable.button_icon_dz;
		}else if (lZID==5&&lActionID==1&&name.indexOf("附件")!=(-1)){
			return R.drawable.button_icon_attach;
		}else if (lActionID==500&&name.indexOf("分享到微博")!=(-1)){
			return R.drawable.button_icon_twitter;
		}else if (lActionID==500&&name.indexOf("分享")!=(-1)){
			return R.drawable.button_icon_fenxiang;
		}else if (lActionID==800){
			return R.drawable.button_icon_fav;
		}else if (lActionID==500&&name.indexOf("回复所有人")!=(-1)){
			return R.drawable.button_icon_replyall;
		}else if (lActionID==500&&name.indexOf("回复")!=(-1)){
			return R.drawable.button_icon_reply;
		}else if (lActionID==500&&name.indexOf("转发")!=(-1)){
			return R.drawable.button_icon_fw;
		}else if (name.indexOf("购买")!=(-1)||name.indexOf("参团")!=(-1)){
			return R.drawable.button_icon_buy;
		}else if (name.indexOf("评价")!=(-1)){
			return R.drawable.button_icon_pingjia;
		}else if (name.indexOf("旺旺")!=(-1)){
			return R.drawable.button_icon_wangwang;
		}else if (name.indexOf("店铺")!=(-1)){
			return R.drawable.button_icon_view;	
		}else if (lActionID==500){
			return R.drawable.button_icon_write;
		}else{
			return R.drawable.button_icon_basic;
		}
	}
}
