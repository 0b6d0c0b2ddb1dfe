/*
 * Holds one shop as filled by ShopListActivity from the shop list reply, with every field a
 * string, including latitude and longitude. It is Serializable so the list screen can pass a whole
 * shop to ShopDetailActivity as an intent extra.
 */
package jp.co.dratenix.uclinic.data;

import java.io.Serializable;

/**
 * 店舗情報。メールや座標のない店舗もある。
 */
public class ShopData implements Serializable {
	/**
	 * A fixed id lets a ShopData serialized into an intent be read back while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String zip;
	private String address;
	private String address2;
	private String tel;
	private String mail;
	/**
	 * Coordinates stay as text, so any code that needs numbers must parse them.
	 */
	private String lat;
	private String lon;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getZip() { return zip; }
	public void setZip(String zip) { this.zip = zip; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getAddress2() { return address2; }
	public void setAddress2(String address2) { this.address2 = address2; }
	public String getTel() { return tel; }
	public void setTel(String tel) { this.tel = tel; }
	public String getMail() { return mail; }
	public void setMail(String mail) { this.mail = mail; }
	public String getLat() { return lat; }
	public void setLat(String lat) { this.lat = lat; }
	public String getLon() { return lon; }
	public void setLon(String lon) { this.lon = lon; }
}
