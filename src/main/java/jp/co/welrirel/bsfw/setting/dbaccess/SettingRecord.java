/*
 * Plain mutable holder for one settings-database row, keeping its flags, key name, string value
 * and group exactly as passed in, with a getter and setter for each.
 */
package jp.co.welrirel.bsfw.setting.dbaccess;

/**
 * 設定データベース上のレコードに対応するクラス。
 * それぞれのフィールドには各列の該当した値を取り扱う
 *
 */
public class SettingRecord {

	private String value;
	private String keyName;
	private int flags;
	private String group;

	/**
	 * The constructor order is flags, key, value, group, which differs from the field declaration
	 * order, so call sites must follow the constructor.
	 */
	public SettingRecord(int flags, String key, String value, String group) {
		this.flags = flags;
		this.keyName = key;
		this.value = value;
		this.group = group;
	}

	public String getKeyName() {
		return this.keyName;
	}

	public String getValue() {
		return this.value;
	}

	public int getFlags() {
		return flags;
	}

	public String getGroup() {
		return group;
	}

	public void setKeyName(String key) {
		this.keyName = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setGroup(String group) {
		this.group = group;
	}
}
