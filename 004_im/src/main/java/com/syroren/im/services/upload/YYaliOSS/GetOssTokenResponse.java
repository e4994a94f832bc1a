/*
 * Holds a seven-field message (log id, code, msg, ak, sk, token, expiration) and converts it to
 * and from the protobuf binary format. Callers cannot change an instance directly, because the
 * setters are private and only Builder reaches them, after calling copyOnWrite. Parsing goes from
 * the static parseFrom methods into dynamicMethod, which creates a mutable instance and fills it
 * in MERGE_FROM_STREAM. writeTo and getSerializedSize emit only fields that hold non-default
 * values, using the field numbers declared as constants here.
 */
package com.syroren.im.services.upload.YYaliOSS;

import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;

public final class GetOssTokenResponse extends
        GeneratedMessageLite<GetOssTokenResponse, GetOssTokenResponse.Builder> implements
        GetOssTokenResponseOrBuilder {
  /**
   * Every string field starts as the empty string rather than null, so the isEmpty checks in
   * writeTo, getSerializedSize and VISIT work on a fresh instance.
   */
  private GetOssTokenResponse() {
    msg_ = "";
    ak_ = "";
    sk_ = "";
    token_ = "";
  }
  /**
   * These field numbers match the tags written in writeTo and read in MERGE_FROM_STREAM; changing
   * one makes data already encoded decode into the wrong field.
   */
  public static final int LOG_ID_FIELD_NUMBER = 1;
  private long logId_;
  public long getLogId() {
    return logId_;
  }
  /**
   * Private, so values change only through Builder, which copies the instance before its first
   * write.
   */
  private void setLogId(long value) {
    
    logId_ = value;
  }
  private void clearLogId() {
    
    logId_ = 0L;
  }

  public static final int CODE_FIELD_NUMBER = 2;
  private int code_;
  public int getCode() {
    return code_;
  }
  private void setCode(int value) {
    
    code_ = value;
  }
  private void clearCode() {
    
    code_ = 0;
  }

  public static final int MSG_FIELD_NUMBER = 3;
  private String msg_;
  public String getMsg() {
    return msg_;
  }
  /**
   * Encodes msg_ to UTF-8 on every call, so each call builds a new ByteString instead of returning
   * a cached one.
   */
  public ByteString getMsgBytes() {
    return ByteString.copyFromUtf8(msg_);
  }
  private void setMsg(
      String value) {
    // Null is rejected; a string field is unset by giving it the empty string, which writeTo then
    // omits.
    if (value == null) {
      throw new NullPointerException();
    }
    
    msg_ = value;
  }
  private void clearMsg() {
    
    // Resets to the default instance's value, which is the empty string set in the constructor.
    msg_ = getDefaultInstance().getMsg();
  }
  private void setMsgBytes(
      ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    // Rejects bytes that are not valid UTF-8 before decoding, matching the UTF-8 requirement that
    // parsing applies to the same field.
    checkByteStringIsUtf8(value);
    
    msg_ = value.toStringUtf8();
  }

  public static final int AK_FIELD_NUMBER = 4;
  private String ak_;
  public String getAk() {
    return ak_;
  }
  public ByteString getAkBytes() {
    return ByteString.copyFromUtf8(ak_);
  }
  private void setAk(
      String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    
    ak_ = value;
  }
  private void clearAk() {
    
    ak_ = getDefaultInstance().getAk();
  }
  private void setAkBytes(
      ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    // Uses the same UTF-8 check as setMsgBytes, so a bad ak value fails here rather than when the
    // message is read back.
    checkByteStringIsUtf8(value);
    
    ak_ = value.toStringUtf8();
  }

  public static final int SK_FIELD_NUMBER = 5;
  private String sk_;
  public String getSk() {
    return sk_;
  }
  public ByteString getSkBytes() {
    return ByteString.copyFromUtf8(sk_);
  }
  private void setSk(
      String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    
    sk_ = value;
  }
  private void clearSk() {
    
    sk_ = getDefaultInstance().getSk();
  }
  private void setSkBytes(
      ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    checkByteStringIsUtf8(value);
    
    sk_ = value.toStringUtf8();
  }

  public static final int TOKEN_FIELD_NUMBER = 6;
  private String token_;
  public String getToken() {
    return token_;
  }
  public ByteString getTokenBytes() {
    return ByteString.copyFromUtf8(token_);
  }
  private void setToken(
      String value) {
    if (value == null) {
      throw new NullPointerException();
    }
    
    token_ = value;
  }
  private void clearToken() {
    
    token_ = getDefaultInstance().getToken();
  }
  private void setTokenBytes(
      ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    checkByteStringIsUtf8(value);
    
    token_ = value.toStringUtf8();
  }

  public static final int EXPIRATION_FIELD_NUMBER = 7;
  private long expiration_;
  public long getExpiration() {
    return expiration_;
  }
  private void setExpiration(long value) {
    
    expiration_ = value;
  }
  private void clearExpiration() {
    
    expiration_ = 0L;
  }

  /**
   * Writes fields in ascending field-number order and skips each one that still holds its default
   * (0 or empty). A message with code 0 and an empty msg writes neither, and a reader gets those
   * same defaults back.
   */
  public void writeTo(com.google.protobuf.CodedOutputStream output)
      throws IOException {
    if (logId_ != 0L) {
      output.writeInt64(1, logId_);
    }
    if (code_ != 0) {
      output.writeInt32(2, code_);
    }
    // String fields are tested with isEmpty, which is why the constructor and setters keep them
    // non-null.
    if (!msg_.isEmpty()) {
      output.writeString(3, getMsg());
    }
    if (!ak_.isEmpty()) {
      output.writeString(4, getAk());
    }
    if (!sk_.isEmpty()) {
      output.writeString(5, getSk());
    }
    if (!token_.isEmpty()) {
      output.writeString(6, getToken());
    }
    if (expiration_ != 0L) {
      output.writeInt64(7, expiration_);
    }
  }

  /**
   * Every condition here must match writeTo field for field, or the reported size will disagree
   * with the bytes actually written.
   */
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    // A value of -1 means the size has not been computed yet; any other value is the cached
    // result.
    if (size != -1) return size;

    size = 0;
    if (logId_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt64Size(1, logId_);
    }
    if (code_ != 0) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt32Size(2, code_);
    }
    if (!msg_.isEmpty()) {
      size += com.google.protobuf.CodedOutputStream
        .computeStringSize(3, getMsg());
    }
    if (!ak_.isEmpty()) {
      size += com.google.protobuf.CodedOutputStream
        .computeStringSize(4, getAk());
    }
    if (!sk_.isEmpty()) {
      size += com.google.protobuf.CodedOutputStream
        .computeStringSize(5, getSk());
    }
    if (!token_.isEmpty()) {
      size += com.google.protobuf.CodedOutputStream
        .computeStringSize(6, getToken());
    }
    if (expiration_ != 0L) {
      size += com.google.protobuf.CodedOutputStream
        .computeInt64Size(7, expiration_);
    }
    // Cached so that later calls return at the early check above instead of recounting.
    memoizedSerializedSize = size;
    return size;
  }

  /**
   * Every parseFrom overload passes DEFAULT_INSTANCE as the prototype; the library then reaches
   * dynamicMethod for a new instance and for MERGE_FROM_STREAM to fill it, and malformed bytes
   * raise InvalidProtocolBufferException.
   */
  public static GetOssTokenResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static GetOssTokenResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static GetOssTokenResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static GetOssTokenResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static GetOssTokenResponse parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static GetOssTokenResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first, then exactly that many bytes as one message, so several
   * messages can follow one another in a single stream.
   */
  public static GetOssTokenResponse parseDelimitedFrom(InputStream input)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static GetOssTokenResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseDelimitedFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static GetOssTokenResponse parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static GetOssTokenResponse parseFrom(
      com.google.protobuf.CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  /**
   * Starts from the empty default; the builder copies it before its first change, so
   * DEFAULT_INSTANCE itself is not modified.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * The merge goes through VISIT, which copies only the prototype's non-default fields; because
   * the base holds all defaults, the result equals the prototype.
   */
  public static Builder newBuilder(GetOssTokenResponse prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }


  /**
   * Each setter and clear method calls copyOnWrite before touching instance, so a message already
   * built keeps its values if the builder is used again.
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        GetOssTokenResponse, Builder> implements
      GetOssTokenResponseOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    public long getLogId() {
      return instance.getLogId();
    }
    public Builder setLogId(long value) {
      copyOnWrite();
      instance.setLogId(value);
      return this;
    }
    public Builder clearLogId() {
      copyOnWrite();
      instance.clearLogId();
      return this;
    }

    public int getCode() {
      return instance.getCode();
    }
    public Builder setCode(int value) {
      copyOnWrite();
      instance.setCode(value);
      return this;
    }
    public Builder clearCode() {
      copyOnWrite();
      instance.clearCode();
      return this;
    }

    public String getMsg() {
      return instance.getMsg();
    }
    public ByteString getMsgBytes() {
      return instance.getMsgBytes();
    }
    public Builder setMsg(
        String value) {
      copyOnWrite();
      instance.setMsg(value);
      return this;
    }
    public Builder clearMsg() {
      copyOnWrite();
      instance.clearMsg();
      return this;
    }
    public Builder setMsgBytes(
        ByteString value) {
      copyOnWrite();
      instance.setMsgBytes(value);
      return this;
    }

    public String getAk() {
      return instance.getAk();
    }
    public ByteString getAkBytes() {
      return instance.getAkBytes();
    }
    public Builder setAk(
        String value) {
      copyOnWrite();
      instance.setAk(value);
      return this;
    }
    public Builder clearAk() {
      copyOnWrite();
      instance.clearAk();
      return this;
    }
    public Builder setAkBytes(
        ByteString value) {
      copyOnWrite();
      instance.setAkBytes(value);
      return this;
    }

    public String getSk() {
      return instance.getSk();
    }
    public ByteString getSkBytes() {
      return instance.getSkBytes();
    }
    public Builder setSk(
        String value) {
      copyOnWrite();
      instance.setSk(value);
      return this;
    }
    public Builder clearSk() {
      copyOnWrite();
      instance.clearSk();
      return this;
    }
    public Builder setSkBytes(
        ByteString value) {
      copyOnWrite();
      instance.setSkBytes(value);
      return this;
    }

    public String getToken() {
      return instance.getToken();
    }
    public ByteString getTokenBytes() {
      return instance.getTokenBytes();
    }
    public Builder setToken(
        String value) {
      copyOnWrite();
      instance.setToken(value);
      return this;
    }
    public Builder clearToken() {
      copyOnWrite();
      instance.clearToken();
      return this;
    }
    public Builder setTokenBytes(
        ByteString value) {
      copyOnWrite();
      instance.setTokenBytes(value);
      return this;
    }

    public long getExpiration() {
      return instance.getExpiration();
    }
    public Builder setExpiration(long value) {
      copyOnWrite();
      instance.setExpiration(value);
      return this;
    }
    public Builder clearExpiration() {
      copyOnWrite();
      instance.clearExpiration();
      return this;
    }
  }
  /**
   * Single entry point that the protobuf lite runtime calls for creation, merging, parsing and
   * parser lookup; arg0 and arg1 mean something different in each case.
   */
  protected final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new GetOssTokenResponse();
      }
      // The message has no required fields, so returning a non-null value reports it as
      // initialized.
      case IS_INITIALIZED: {
        return DEFAULT_INSTANCE;
      }
      // The message has no repeated or map fields, so there is nothing to freeze.
      case MAKE_IMMUTABLE: {
        return null;
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      // For each field, the visitor is told whether this instance and other each hold a
      // non-default value. The merge visitor keeps this instance's value unless other's is set:
      // merging code 0 into code 5 leaves 5, while merging code 7 gives 7.
      case VISIT: {
        Visitor visitor = (Visitor) arg0;
        GetOssTokenResponse other = (GetOssTokenResponse) arg1;
        logId_ = visitor.visitLong(logId_ != 0L, logId_,
            other.logId_ != 0L, other.logId_);
        code_ = visitor.visitInt(code_ != 0, code_,
            other.code_ != 0, other.code_);
        msg_ = visitor.visitString(!msg_.isEmpty(), msg_,
            !other.msg_.isEmpty(), other.msg_);
        ak_ = visitor.visitString(!ak_.isEmpty(), ak_,
            !other.ak_.isEmpty(), other.ak_);
        sk_ = visitor.visitString(!sk_.isEmpty(), sk_,
            !other.sk_.isEmpty(), other.sk_);
        token_ = visitor.visitString(!token_.isEmpty(), token_,
            !other.token_.isEmpty(), other.token_);
        expiration_ = visitor.visitLong(expiration_ != 0L, expiration_,
            other.expiration_ != 0L, other.expiration_);
        if (visitor == MergeFromVisitor.INSTANCE) {
        }
        return this;
      }
      // Reads tags until end of input (tag 0) or until skipField reports an end-group tag. Unknown
      // fields are skipped, so data carrying extra fields still parses, and if a field number
      // appears twice the last value read wins.
      case MERGE_FROM_STREAM: {
        com.google.protobuf.CodedInputStream input =
            (com.google.protobuf.CodedInputStream) arg0;
        com.google.protobuf.ExtensionRegistryLite extensionRegistry =
            (com.google.protobuf.ExtensionRegistryLite) arg1;
        try {
          boolean done = false;
          while (!done) {
            // tag = (field number << 3) | wire type
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
              }
              // Field 1 with wire type varint gives 1<<3 | 0 = 8; in the same way, code is 16 and
              // expiration is 56.
              case 8: {

                logId_ = input.readInt64();
                break;
              }
              case 16: {

                code_ = input.readInt32();
                break;
              }
              // Field 3 with wire type length-delimited gives 3<<3 | 2 = 26; invalid UTF-8 here
              // throws InvalidProtocolBufferException.
              case 26: {
                String s = input.readStringRequireUtf8();

                msg_ = s;
                break;
              }
              case 34: {
                String s = input.readStringRequireUtf8();

                ak_ = s;
                break;
              }
              case 42: {
                String s = input.readStringRequireUtf8();

                sk_ = s;
                break;
              }
              case 50: {
                String s = input.readStringRequireUtf8();

                token_ = s;
                break;
              }
              case 56: {

                expiration_ = input.readInt64();
                break;
              }
            }
          }
        } catch (InvalidProtocolBufferException e) {
          // dynamicMethod cannot throw checked exceptions, so the failure is wrapped, with this
          // partly filled instance attached.
          throw new RuntimeException(e.setUnfinishedMessage(this));
        } catch (IOException e) {
          // Plain I/O errors are first turned into InvalidProtocolBufferException, so both kinds
          // of failure reach the caller in the same form.
          throw new RuntimeException(
              new InvalidProtocolBufferException(
                  e.getMessage()).setUnfinishedMessage(this));
        } finally {
        }
      }
      // Also reached when MERGE_FROM_STREAM finishes, since that case has no return; the parsed
      // values stay in this instance.
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        // Double-checked locking on the volatile PARSER means only one parser is created, and a
        // thread reading outside the lock sees it fully built.
        if (PARSER == null) { synchronized (GetOssTokenResponse.class) {
          if (PARSER == null) {
            PARSER = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
          }
        }
        }
        return PARSER;
      }
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Shared empty message, used as the prototype for parsing and for builders, and as the source of
   * the cleared values.
   */
  private static final GetOssTokenResponse DEFAULT_INSTANCE;
  static {
    GetOssTokenResponse defaultInstance = new GetOssTokenResponse();


    DEFAULT_INSTANCE = defaultInstance;
    // Frozen before any other use, so builders must copy it before writing.
    DEFAULT_INSTANCE.makeImmutable();
  }

  public static GetOssTokenResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile Parser<GetOssTokenResponse> PARSER;

  /**
   * Goes through getParserForType, which reaches the GET_PARSER case above.
   */
  public static Parser<GetOssTokenResponse> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
