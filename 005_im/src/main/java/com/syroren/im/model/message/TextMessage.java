package com.syroren.im.model.message;

/**
 * A message whose body is a text.
 */
public abstract class TextMessage extends BaseMessage {

    public abstract String getText();

}
