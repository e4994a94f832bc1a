package com.syroren.im.model.chat;

/**
 * Per-send options. Carries nothing yet.
 */
public class MessageOptions {
}
