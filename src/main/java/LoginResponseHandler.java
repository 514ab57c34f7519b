public final class LoginResponseHandler implements ResponseListener {
	public ItemEventListener callback = null;

	private int loginState = 0;

	public static void startLogin(ItemCounter source, Request request, boolean pending) {
		LoginPage page = new LoginPage(source);
		page.lastResponse = request;
		page.autoLoginPending = pending;
		GameApp.showPageOnStack(page);
	}

	/**
	 * Only request id 0 is handled. The callback gets 0 on success, -1 when the request was never
	 * sent or its response could not be handled, and -2 with the server's text on a non-zero status.
	 */
	public final void onResult(Request request) {
		try {
			if (0 == request.id) {
				if (!request.sent) {
					this.callback.onItemEvent(0, -1,
							"连接失败,请重试！" + request.errorMessage,
							null);
					return;
				}

				JsonItem response;
				if ((response = request.getParsedResponse()).getIntAt(0) == 0) {
					// The auto-login flag is stored and saved only after a successful login.
					PrefsCache.putInt(
							"autoLogin",
							1);
					PrefsCache
							.save();
					GameApp.lowMemory = true;
					GameApp.setStatus(response.getStringAt(1));
					// Fields 2 to 4 are optional, so a shorter response leaves the previous values
					// in place.
					if (response.size() > 2) {
						GameApp.userInfo.userId = response
								.getIntAt(2);
					}

					if (response.size() > 3) {
						GameApp.userInfo.rights = response.getIntAt(3);
					}

					if (response.size() > 4) {
						String adTypeList;
						// A missing or empty list clears adTypes. A non-numeric entry throws into
						// the outer catch, which reports a failure to the callback.
						if ((adTypeList = response.getStringAt(4)) != null
								&& !"".equals(adTypeList)) {
							String[] parts = Utils.splitByChar(adTypeList, ',');
							AdBannerView.adTypes = new int[parts.length];

							for (int i = 0; i < parts.length; ++i) {
								AdBannerView.adTypes[i] = Integer
										.parseInt(parts[i]);
							}
						} else {
							AdBannerView.adTypes = null;
						}
					}

					JsonItem extInfo;
					if ((extInfo = response.getItemByKey("ext_info")) != null) {
						// Errors reading map_ad are swallowed, so the login still reports success.
						try {
							JsonItem mapAd;
							if ((mapAd = extInfo.getItemByKey("map_ad")) != null) {
								GameApp.userInfo.dirty = mapAd
										.getInt() != 0;
							}
						} catch (Exception ignored) {
						}
					}

					this.callback.onItemEvent(0, 0, null,
							null);
					return;
				}

				this.callback.onItemEvent(0, -2, response.getStringAt(1),
						null);
			}
		} catch (Exception e) {
			(new StringBuffer()).append("Login onHttprequestCommplete:")
					.append(e.toString()).toString();
			GameApp.hookStop();
			if (this.callback != null) {
				this.callback.onItemEvent(0, -1,
						"连接失败,请重试！" + e.toString(),
						null);
			}
		}

	}
}
