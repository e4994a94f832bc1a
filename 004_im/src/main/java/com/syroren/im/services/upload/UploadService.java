/*
 * Declares uploads of a local file or image given by path, with progress, result or Error reported
 * through one UploadCallback; an image upload yields a pair of strings.
 */
package com.syroren.im.services.upload;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.syroren.im.HMR;

public
interface UploadService extends HMR.Service {

	void uploadFile(@NonNull String path, @NonNull UploadCallback<String> callback);

	void uploadImage(@NonNull String path, @NonNull UploadCallback<Pair<String, String>> callback);

	public
	interface UploadCallback<T> {
		void onProgress(float progress);

		void onSuccess(T url);

		void onFailed(com.syroren.im.Error error);
	}
}
