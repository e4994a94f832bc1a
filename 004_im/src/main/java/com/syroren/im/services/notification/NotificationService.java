/*
 * Declares the notification service contract: sending a NotificationMessage with a completion,
 * adding and removing listeners that are handed received messages, and a loadManually call.
 */
package com.syroren.im.services.notification;

import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im.shared.completion.Completion;

public
interface NotificationService extends HMR.Service {

	public
	interface Listener {
		/**
		 * 消息回调
		 *
		 * @param message 收到的消息
		 */
		void onReceiveNotificationMessages(NotificationMessage message);
	}

	void send(@NonNull NotificationMessage message, @NonNull Completion completion);

	void addListener(Listener listener);

	void removeListener(Listener listener);

	void loadManually();
}
