/*
 * Holds one menu item: its title, the type code listed in the class comment and a string param,
 * plus clinic_id and idx, which this class only sets and never returns.
 */
package jp.co.dratenix.uclinic.data;

/**
 * その他メニューの項目。type は 1:URL 2:メール・パスワード変更 3:クリニック変更 99:ログアウト
 */
public class MenuData {
	private int clinic_id;
	private int idx;
	private String param;
	private String title;
	private int type;

	public void setClinic_id(int clinic_id) { this.clinic_id = clinic_id; }
	public void setIdx(int idx) { this.idx = idx; }
	public String getParam() { return param; }
	public void setParam(String param) { this.param = param; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
}
