/*
 * Wraps a list of ClinicData so it can travel as one Serializable extra; this works only if the
 * List implementation stored in it is itself Serializable, such as ArrayList.
 */
package jp.co.dratenix.uclinic.data;

import java.io.Serializable;
import java.util.List;

/**
 * 画面間でクリニック一覧を渡すための入れ物
 */
public class ClinicSerializeData implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<ClinicData> clinicDataList;

	public List<ClinicData> getClinicDataList() { return clinicDataList; }
	public void setClinicDataList(List<ClinicData> clinicDataList) { this.clinicDataList = clinicDataList; }
}
