/*
 * Immutable pair of a `Chat` and a flag telling whether that chat was added (`true`) or not.
 */
package com.syroren.im._internals;

import com.syroren.im.model.Chat;

public class ChatFlag
{
  private final Chat chat;
  private final boolean isAdd;

  public ChatFlag(Chat chat, boolean isAdd)
  {
    this.chat = chat;
    this.isAdd = isAdd;
  }

  public Chat getChat()
  {
    return chat;
  }

  public boolean isAdd()
  {
    return isAdd;
  }
}
