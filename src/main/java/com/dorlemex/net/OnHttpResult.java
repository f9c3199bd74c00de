package com.dorlemex.net;

import java.io.InputStream;

public interface OnHttpResult {
	void onGetResult(InputStream stream);
}
