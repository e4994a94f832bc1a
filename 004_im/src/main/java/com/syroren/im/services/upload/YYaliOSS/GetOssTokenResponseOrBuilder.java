/*
 * Read-only getters for the seven fields, shared by the message and its Builder so code can read
 * either one without knowing which it holds.
 */
package com.syroren.im.services.upload.YYaliOSS;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

public interface GetOssTokenResponseOrBuilder extends
    MessageLiteOrBuilder {

  long getLogId();

  int getCode();

  String getMsg();

  ByteString getMsgBytes();

  String getAk();

  ByteString getAkBytes();

  String getSk();

  ByteString getSkBytes();

  String getToken();

  ByteString getTokenBytes();

  long getExpiration();
}
