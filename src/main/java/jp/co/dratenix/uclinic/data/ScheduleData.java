/*
 * Holds one row of the visit history: account id, shop name, treatment and date, all as strings.
 * The account id can be set but is never read back through this class.
 */
package jp.co.dratenix.uclinic.data;

/**
 * 来院(会計)履歴の1行
 */
public class ScheduleData {
	private String accountId;
	private String shopName;
	private String treatment;
	private String date;

	public void setAccountId(String accountId) { this.accountId = accountId; }
	public String getShopName() { return shopName; }
	public void setShopName(String shopName) { this.shopName = shopName; }
	public String getTreatment() { return treatment; }
	public void setTreatment(String treatment) { this.treatment = treatment; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
}
