package jp.valdefen.api.docomo;

/** Whether the user still has to authorize the docomo location API, and where. */
public class ResultInfo {

	private final boolean needToAuthorize;
	private final boolean needToAuthorizeAll;
	private final String urlForAuthorize;

	public ResultInfo(boolean needToAuthorize, boolean needToAuthorizeAll, String urlForAuthorize) {
		this.needToAuthorize = needToAuthorize;
		this.needToAuthorizeAll = needToAuthorizeAll;
		this.urlForAuthorize = urlForAuthorize;
	}

	public boolean isNeedToAuthroize() {
		return needToAuthorize;
	}

	public boolean isNeedToAuthroizeAll() {
		return needToAuthorizeAll;
	}

	public String getUrlForAuthorize() {
		return urlForAuthorize;
	}
}
