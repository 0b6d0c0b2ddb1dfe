/*
 * Plain holder for one clinic's fields, including a raw icon image as a byte array. It implements
 * Serializable so instances, alone or inside ClinicSerializeData, can be passed between screens.
 */
package jp.co.dratenix.uclinic.data;

import java.io.Serializable;

/**
 * クリニック情報
 */
public class ClinicData implements Serializable {
	/**
	 * A fixed id keeps serialized instances readable after the class is recompiled, as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String nameKana;
	private int nameIdx;
	private String nameIdxKana;
	private String url;
	private int badge;
	private String imgName;
	private byte[] iconImgDataByte;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public void setNameKana(String nameKana) { this.nameKana = nameKana; }
	public void setNameIdx(int nameIdx) { this.nameIdx = nameIdx; }
	public void setNameIdxKana(String nameIdxKana) { this.nameIdxKana = nameIdxKana; }
	public void setUrl(String url) { this.url = url; }
	public int getBadge() { return badge; }
	public void setBadge(int badge) { this.badge = badge; }
	public String getImgName() { return imgName; }
	public void setImgName(String imgName) { this.imgName = imgName; }
	/**
	 * The getter returns the stored array itself, so changes the caller makes to it show up in
	 * this object.
	 */
	public byte[] getIconImgDataByte() { return iconImgDataByte; }
	public void setIconImgDataByte(byte[] iconImgDataByte) { this.iconImgDataByte = iconImgDataByte; }
}
