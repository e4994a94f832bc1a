/*
 * Carries one notification between identities in one of two shapes. The first is a binary message
 * with a uuid, a timestamp, a payload and optional push content. The second is a plain text
 * message that has only a sender, a receiver and the text. Every field is final and is set once by
 * the chosen constructor, which fills the fields its shape does not use with fixed defaults. A
 * static map, filled through registerCustomMsgAdapt, keys message adapters by Identifiable
 * subclass and is shared by all instances.
 */
package com.syroren.im.services.notification;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im.HMR;
import com.syroren.im.channel.Channel;
import com.syroren.im.id.Identifiable;
import com.syroren.im.services.chat.PushContent;
import com.syroren.im.shared.MessageAdapt;
import com.syroren.im.shared.StringChain;
import com.syroren.im.shared.completion.Completion;

import java.util.HashMap;
import java.util.Map;

final
public class NotificationMessage implements HMR.Message {

	/**
	 * Shared by every instance and keyed by class, so registering a second adapter for the same
	 * class replaces the first one.
	 */
	public static final Map<Class<? extends Identifiable>, MessageAdapt<Channel.RPC, HMR.Message, Completion>> sharedAdapts = new HashMap<>();

	private final Identifiable sender;
	private final Identifiable receiver;
	private final String uuid;
	private final long timestamp;
	private final byte[] content;
	private final String message;
	private final PushContent pushContent;

	public Identifiable getSender() {
		return sender;
	}

	public Identifiable getReceiver() {
		return receiver;
	}

	public String getUUID() {
		return uuid;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public byte[] getContent() {
		return content;
	}

	public String getNotifyMessage() {
		return message;
	}

	public PushContent getPushContent() {
		return pushContent;
	}

	@Override
	public String toString() {
		return "NotificationMessage{" +
				new StringChain()
						.add("contentSize", content == null ? 0 : content.length)
						.add("from", sender)
						.add("to", receiver)
						.add("uuid", uuid)
						.add("ts", timestamp)
						.add("push", pushContent) +
				'}';
	}

	/**
	 * Binary shape: message is set to the empty string. time is unboxed into timestamp, so passing
	 * a null Long throws NullPointerException.
	 */
	public NotificationMessage(@Nullable Identifiable sender,
							   @Nullable Identifiable receiver,
							   @NonNull String uuid,
							   @NonNull Long time,
							   @NonNull byte[] content,
							   @Nullable PushContent pushContent) {
		this.sender = sender;
		this.receiver = receiver;
		this.uuid = uuid;
		this.content = content;
		this.timestamp = time;
		this.pushContent = pushContent;
		this.message = "";
	}

	/**
	 * Text-only shape: uuid is empty, timestamp is 0 and content is null, which toString reports
	 * as contentSize 0.
	 */
	public NotificationMessage(@Nullable Identifiable sender,
							   @NonNull Identifiable receiver,
							   @NonNull String message) {
		this.receiver = receiver;
		this.message = message;
		this.sender = sender;
		this.uuid = "";
		this.timestamp = 0;
		this.content = null;
		this.pushContent = null;
	}

	static
	public void registerCustomMsgAdapt(Class<? extends Identifiable> clazz, MessageAdapt<Channel.RPC, HMR.Message, Completion> adapt) {
		sharedAdapts.put(clazz, adapt);
	}
}
