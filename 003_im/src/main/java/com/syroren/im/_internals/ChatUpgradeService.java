/*
 * A service whose open step runs the `ActChatUpgrade` action on the `DBService`. It hands over the
 * caller's completion, so the open step finishes when that action signals it. `serviceSort`
 * returns 4, which places it among the other services.
 */
package com.syroren.im._internals;

import androidx.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im._internals.utility.HMRCompletion;
import com.syroren.im._internals.utility.ServiceProvider;
import com.syroren.im.db.DBService;

public class ChatUpgradeService implements ServiceProvider.Service
{
  @Override
  public void initService()
  {

  }

  @Override
  public int serviceSort()
  {
    return 4;
  }

  @Override
  public void openService(@NonNull HMRCompletion completion)
  {
    DBService dbService = HMR.getService(DBService.class);
    dbService.execute(new ActChatUpgrade(completion));
  }

  @Override
  public void closeService()
  {

  }
}
