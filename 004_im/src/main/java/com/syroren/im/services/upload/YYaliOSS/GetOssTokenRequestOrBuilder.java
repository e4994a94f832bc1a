package com.syroren.im.services.upload.YYaliOSS;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read-only view shared by the message and its builder, so callers can read fields from either one
 * without building.
 */
public
interface GetOssTokenRequestOrBuilder extends
    MessageLiteOrBuilder {

  /**
   * <code>int64 log_id = 1;</code>
   */
  long getLogId();

  /**
   * <code>int64 app_id = 2;</code>
   */
  long getAppId();

  /**
   * <code>int64 self_uid = 3;</code>
   */
  long getSelfUid();

  /**
   * <code>string bucket_prefix = 4;</code>
   */
  String getBucketPrefix();
  /**
   * <code>string bucket_prefix = 4;</code>
   */
  ByteString
      getBucketPrefixBytes();
}
