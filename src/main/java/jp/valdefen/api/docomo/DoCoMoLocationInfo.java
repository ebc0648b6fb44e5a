/*
 * Holds one ResultInfo, fixed at construction and returned unchanged by getResultInfo.
 */
package jp.valdefen.api.docomo;

/** A docomo location API answer. */
public class DoCoMoLocationInfo {

	private final ResultInfo resultInfo;

	public DoCoMoLocationInfo(ResultInfo resultInfo) {
		this.resultInfo = resultInfo;
	}

	public ResultInfo getResultInfo() {
		return resultInfo;
	}
}
