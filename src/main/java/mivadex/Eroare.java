/*
 * Holds a failed check's result: one readable summary message, plus a list of technical detail
 * strings for diagnosis.
 */
package mivadex;

import java.util.List;

public class Eroare {
	private String eroareFrumoasa;
	private List<String> eroriReale;

	public String getEroareFrumoasa() {
		return eroareFrumoasa;
	}

	public void setEroareFrumoasa(String eroareFrumoasa) {
		this.eroareFrumoasa = eroareFrumoasa;
	}

	public List<String> getEroriReale() {
		return eroriReale;
	}

	public void setEroriReale(List<String> eroriReale) {
		this.eroriReale = eroriReale;
	}

}
