/*
 * Holds a family member's user id and name, which can be read only through getters.
 */
package jp.co.dratenix.uclinic.data;

/**
 * 家族情報(家族変更の選択肢)
 */
public class FamilyData {
	private int user_id;
	private String name;

	public int getUser_id() { return user_id; }
	public String getName() { return name; }
}
