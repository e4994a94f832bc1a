/*
 * Represents the token request as a protobuf lite message with four fields: three int64 values
 * (log_id, app_id, self_uid) and the string bucket_prefix. From outside the class, changes go
 * through Builder, which copies its working instance before each setter call and then uses the
 * private setters. Serialization writes only fields that differ from their defaults and remembers
 * the computed size. Parsing and merging run through dynamicMethod, whose stream case reads tags
 * until it meets zero. One frozen DEFAULT_INSTANCE seeds every builder, the shared parser and
 * every parseFrom helper.
 */
package com.syroren.im.services.upload.YYaliOSS;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;

public  final class GetOssTokenRequest extends
    GeneratedMessageLite<GetOssTokenRequest, GetOssTokenRequest.Builder> implements
    GetOssTokenRequestOrBuilder {
  /**
   * Private, so instances come only from the default instance, builders and parsing. bucketPrefix_
   * starts as the empty string, so the isEmpty checks in writeTo and getSerializedSize do not meet
   * null.
   */
  private GetOssTokenRequest() {
    bucketPrefix_ = "";
  }
  /**
   * Field numbers fix the wire tags read in MERGE_FROM_STREAM: tag = number * 8 + wire type, so
   * field 1 sent as a varint (type 0) has tag 8.
   */
  public static final int LOG_ID_FIELD_NUMBER = 1;
  private long logId_;
  /**
   * <code>int64 log_id = 1;</code>
   */
  @Override
  public long getLogId() {
    return logId_;
  }
  /**
   * <code>int64 log_id = 1;</code>
   */
  private void setLogId(long value) {

    // Reached only through Builder.setLogId, after copyOnWrite has run.
    logId_ = value;
  }
  /**
   * <code>int64 log_id = 1;</code>
   */
  private void clearLogId() {

    // Zero is the default value, so a cleared log id is left out by writeTo.
    logId_ = 0L;
  }

  public static final int APP_ID_FIELD_NUMBER = 2;
  private long appId_;
  /**
   * <code>int64 app_id = 2;</code>
   */
  @Override
  public long getAppId() {
    return appId_;
  }
  /**
   * <code>int64 app_id = 2;</code>
   */
  private void setAppId(long value) {

    appId_ = value;
  }
  /**
   * <code>int64 app_id = 2;</code>
   */
  private void clearAppId() {

    appId_ = 0L;
  }

  public static final int SELF_UID_FIELD_NUMBER = 3;
  private long selfUid_;
  /**
   * <code>int64 self_uid = 3;</code>
   */
  @Override
  public long getSelfUid() {
    return selfUid_;
  }
  /**
   * <code>int64 self_uid = 3;</code>
   */
  private void setSelfUid(long value) {

    selfUid_ = value;
  }
  /**
   * <code>int64 self_uid = 3;</code>
   */
  private void clearSelfUid() {

    selfUid_ = 0L;
  }

  /**
   * Field 4 is length-delimited (wire type 2), which gives tag 4 * 8 + 2 = 34.
   */
  public static final int BUCKET_PREFIX_FIELD_NUMBER = 4;
  private String bucketPrefix_;
  /**
   * <code>string bucket_prefix = 4;</code>
   */
  @Override
  public String getBucketPrefix() {
    return bucketPrefix_;
  }
  /**
   * <code>string bucket_prefix = 4;</code>
   */
  @Override
  public ByteString
      getBucketPrefixBytes() {
    // Encodes the stored string as UTF-8 again on each call; nothing is cached.
    return ByteString.copyFromUtf8(bucketPrefix_);
  }
  /**
   * <code>string bucket_prefix = 4;</code>
   */
  private void setBucketPrefix(
      String value) {
    // Null is rejected, so the empty string stays the only "unset" value.
    if (value == null) {
      throw new NullPointerException();
    }

    bucketPrefix_ = value;
  }
  /**
   * <code>string bucket_prefix = 4;</code>
   */
  private void clearBucketPrefix() {

    // Resets to the default instance's value, which is the empty string set by the constructor.
    bucketPrefix_ = getDefaultInstance().getBucketPrefix();
  }
  /**
   * <code>string bucket_prefix = 4;</code>
   */
  private void setBucketPrefixBytes(
      ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    // Throws if the bytes are not valid UTF-8, before the field is touched.
    checkByteStringIsUtf8(value);

    bucketPrefix_ = value.toStringUtf8();
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields equal to their defaults are skipped. A request holding only bucket_prefix "cim-x"
    // writes just tag 34, a length byte of 5 and the five characters, 7 bytes in all.
    if (logId_ != 0L) {
      output.writeInt64(1, logId_);
    }
    if (appId_ != 0L) {
      output.writeInt64(2, appId_);
    }
    if (selfUid_ != 0L) {
      output.writeInt64(3, selfUid_);
    }
    if (!bucketPrefix_.isEmpty()) {
      output.writeString(4, getBucketPrefix());
    }
  }

  @Override
  public int getSerializedSize() {
    // -1 means not yet computed. The first call sums the field sizes and stores the total, and
    // later calls return the stored value without summing again.
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    // Example: logId_ = 1 costs one tag byte plus one varint byte, 2 bytes; adding bucket_prefix
    // "cim-x" at 7 bytes gives a total of 9.
    if (logId_ != 0L) {
      size += CodedOutputStream.computeInt64Size(1, logId_);
    }
    if (appId_ != 0L) {
      size += CodedOutputStream.computeInt64Size(2, appId_);
    }
    if (selfUid_ != 0L) {
      size += CodedOutputStream.computeInt64Size(3, selfUid_);
    }
    if (!bucketPrefix_.isEmpty()) {
      size += CodedOutputStream.computeStringSize(4, getBucketPrefix());
    }
    memoizedSerializedSize = size;
    return size;
  }

  /**
   * Each parseFrom overload hands its source to the library with DEFAULT_INSTANCE as the
   * prototype. Malformed input surfaces as InvalidProtocolBufferException or IOException.
   */
  public static GetOssTokenRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static GetOssTokenRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }

  public static GetOssTokenRequest parseFrom(
      byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static GetOssTokenRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static GetOssTokenRequest parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static GetOssTokenRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then exactly that many bytes, so several requests can follow
   * one another on one stream.
   */
  public static GetOssTokenRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static GetOssTokenRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static GetOssTokenRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static GetOssTokenRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  /**
   * The builder starts with every field at its default value.
   */
  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Merges, through the VISIT case, each field of prototype that differs from its default onto a
   * fresh builder.
   */
  public static Builder newBuilder(GetOssTokenRequest prototype) {
    return (Builder) DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }

  /**
   * Wraps a working instance. Each setter calls copyOnWrite first, so a message already returned
   * by build is not changed by later setter calls.
   */
  public static final class Builder extends
      GeneratedMessageLite.Builder<
        GetOssTokenRequest, Builder> implements
      GetOssTokenRequestOrBuilder {
    /**
     * Private; a Builder is obtained through newBuilder or the NEW_BUILDER case.
     */
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <code>int64 log_id = 1;</code>
     */
    @Override
    public long getLogId() {
      return instance.getLogId();
    }
    /**
     * <code>int64 log_id = 1;</code>
     */
    public Builder setLogId(long value) {
      // copyOnWrite must come before the private setter; without it the change could reach an
      // instance already handed out.
      copyOnWrite();
      instance.setLogId(value);
      return this;
    }
    /**
     * <code>int64 log_id = 1;</code>
     */
    public Builder clearLogId() {
      copyOnWrite();
      instance.clearLogId();
      return this;
    }

    /**
     * <code>int64 app_id = 2;</code>
     */
    @Override
    public long getAppId() {
      return instance.getAppId();
    }
    /**
     * <code>int64 app_id = 2;</code>
     */
    public Builder setAppId(long value) {
      copyOnWrite();
      instance.setAppId(value);
      return this;
    }
    /**
     * <code>int64 app_id = 2;</code>
     */
    public Builder clearAppId() {
      copyOnWrite();
      instance.clearAppId();
      return this;
    }

    /**
     * <code>int64 self_uid = 3;</code>
     */
    @Override
    public long getSelfUid() {
      return instance.getSelfUid();
    }
    /**
     * <code>int64 self_uid = 3;</code>
     */
    public Builder setSelfUid(long value) {
      copyOnWrite();
      instance.setSelfUid(value);
      return this;
    }
    /**
     * <code>int64 self_uid = 3;</code>
     */
    public Builder clearSelfUid() {
      copyOnWrite();
      instance.clearSelfUid();
      return this;
    }

    /**
     * <code>string bucket_prefix = 4;</code>
     */
    @Override
    public String getBucketPrefix() {
      return instance.getBucketPrefix();
    }
    /**
     * <code>string bucket_prefix = 4;</code>
     */
    @Override
    public ByteString
        getBucketPrefixBytes() {
      return instance.getBucketPrefixBytes();
    }
    /**
     * <code>string bucket_prefix = 4;</code>
     */
    public Builder setBucketPrefix(
        String value) {
      // A null value passes through to the private setter, which throws NullPointerException.
      copyOnWrite();
      instance.setBucketPrefix(value);
      return this;
    }
    /**
     * <code>string bucket_prefix = 4;</code>
     */
    public Builder clearBucketPrefix() {
      copyOnWrite();
      instance.clearBucketPrefix();
      return this;
    }
    /**
     * <code>string bucket_prefix = 4;</code>
     */
    public Builder setBucketPrefixBytes(
        ByteString value) {
      // Invalid UTF-8 is rejected by the private setter after copyOnWrite, leaving the copied
      // instance unchanged.
      copyOnWrite();
      instance.setBucketPrefixBytes(value);
      return this;
    }
  }
  /**
   * Single entry point that the protobuf lite runtime calls to create, check, merge, parse and
   * find the parser. Most cases return directly. A method value with no case ends in
   * UnsupportedOperationException.
   */
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      // A fresh mutable instance with every field at its default, used as the working copy for
      // builders and parsing.
      case NEW_MUTABLE_INSTANCE: {
        return new GetOssTokenRequest();
      }
      // A non-null answer counts as initialized; none of the four fields is required.
      case IS_INITIALIZED: {
        return DEFAULT_INSTANCE;
      }
      // Nothing to freeze, because the fields hold only longs and a String.
      case MAKE_IMMUTABLE: {
        return null;
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      // Copies or compares field by field, depending on the visitor passed in.
      case VISIT: {
        Visitor visitor = (Visitor) arg0;
        GetOssTokenRequest other = (GetOssTokenRequest) arg1;
        // visitLong gets a has-flag (value != 0) for each side. With the merge visitor, a zero in
        // other leaves this field unchanged: merging logId 0 onto 5 keeps 5.
        logId_ = visitor.visitLong(logId_ != 0L, logId_,
            other.logId_ != 0L, other.logId_);
        appId_ = visitor.visitLong(appId_ != 0L, appId_,
            other.appId_ != 0L, other.appId_);
        selfUid_ = visitor.visitLong(selfUid_ != 0L, selfUid_,
            other.selfUid_ != 0L, other.selfUid_);
        // Same rule for the string: an empty other.bucketPrefix_ does not overwrite a set one.
        bucketPrefix_ = visitor.visitString(!bucketPrefix_.isEmpty(), bucketPrefix_,
            !other.bucketPrefix_.isEmpty(), other.bucketPrefix_);
        if (visitor == GeneratedMessageLite.MergeFromVisitor
            .INSTANCE) {
        }
        return this;
      }
      // Reads tag and value pairs into this instance. When a field repeats, the later value
      // overwrites the earlier one.
      case MERGE_FROM_STREAM: {
        CodedInputStream input = (CodedInputStream) arg0;
        ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              // Tag 0 marks the end of the input.
              case 0:
                done = true;
                break;
              default: {
                // Unknown fields are skipped and dropped. skipField returns false only for an
                // end-group tag, which also stops the loop.
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
              }
              // Tag 8 = field 1 (8 / 8) with wire type 0, a varint.
              case 8: {
                logId_ = input.readInt64();
                break;
              }
              // Tag 16 = field 2, a varint.
              case 16: {

                appId_ = input.readInt64();
                break;
              }
              // Tag 24 = field 3, a varint.
              case 24: {

                selfUid_ = input.readInt64();
                break;
              }
              case 34: {
                // Invalid UTF-8 throws InvalidProtocolBufferException, which the first catch below
                // handles.
                String s = input.readStringRequireUtf8();

                bucketPrefix_ = s;
                break;
              }
            }
          }
        } catch (InvalidProtocolBufferException e) {
          // The error is wrapped in RuntimeException with the partly filled message attached.
          throw new RuntimeException(e.setUnfinishedMessage(this));
        } catch (IOException e) {
          // Other I/O errors become InvalidProtocolBufferException with the same text first, and
          // are then wrapped the same way.
          throw new RuntimeException(
              new InvalidProtocolBufferException(
                  e.getMessage()).setUnfinishedMessage(this));
        }
      }
      // After a stream merge finishes without error, control falls through from the case above
      // into this one and returns DEFAULT_INSTANCE.
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        // Double-checked locking: PARSER is created at most once even when several threads ask at
        // the same time, and later calls skip the lock.
        if (PARSER == null) {    synchronized (GetOssTokenRequest.class) {
            if (PARSER == null) {
              PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
            }
          }
        }
        return PARSER;
      }
    }
    // Reached for any method value that has no case above.
    throw new UnsupportedOperationException();
  }


  private static final GetOssTokenRequest DEFAULT_INSTANCE;
  static {
    // Built once at class load and frozen by makeImmutable, so one instance serves every builder
    // and parse call.
    DEFAULT_INSTANCE = new GetOssTokenRequest();
    DEFAULT_INSTANCE.makeImmutable();
  }

  /**
   * Returns the shared frozen instance, with every field at its default.
   */
  public static GetOssTokenRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * volatile, so a parser created inside the lock is seen fully built by threads that read it
   * outside the lock.
   */
  private static volatile Parser<GetOssTokenRequest> PARSER;

  public static Parser<GetOssTokenRequest> parser() {
    // Goes through dynamicMethod's GET_PARSER case, which creates the shared parser on first use.
    return DEFAULT_INSTANCE.getParserForType();
  }
}
