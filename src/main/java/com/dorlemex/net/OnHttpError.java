package com.dorlemex.net;

public interface OnHttpError {
	void onGetError(String error);
}
