/**
 * Polls the server for messages on a backoff schedule and dispatches each message returned. tick
 * sends at most one getMessages request at a time, guarded by the ready flag, which onResult
 * restores once the response is handled. Text and rich-text messages go to MessageStore, which
 * writes them to the record store the inbox form listens on. Commands from sender 10000 can
 * schedule a shutdown or show a system window or link. After a batch the timer is reset if
 * messages arrived and backed off if none did.
 */
public final class MessageReceiver implements Ticker, ResponseListener
{
  private static MessageReceiver instance = null;
  private BackoffTimer timer = new BackoffTimer(3000, 1800000);
  /**
   * False while a request is outstanding; tick does nothing until onResult or a failed send sets
   * it back.
   */
  private boolean ready = true;
  private MessageStore store = new MessageStore();
  
  public static MessageReceiver getInstance()
  {
    if (instance == null)
    {
      instance = new MessageReceiver();
    }
    return instance;
  }
  
  
  
  public final void resetPollInterval()
  {
    timer.reset();
  }
  
  public final void stop()
  {
  
  }
  
  public final void tick()
  {
    try
    {
      if (ready == false)
      {
        return;
      }
      if (!timer.checkDue())
      {
        return;
      }
      // When the timer is due but no user is logged in, nothing is sent and ready stays true.
      if (GameApp.userInfo.isLoggedIn())
      {
        ready = false;
        ServerApi.getMessages(0L, this);
      }
    }
    catch (Exception ex)
    {
      // A failed send must restore ready, or polling would stop for good.
      ready = true;
      GameApp.hookResume();
    }
  }
  
  public final void onResult(Request request)
  {
    try
    {
      if (request.sent)
      {
        boolean hasNewMessage = false;
        
        JsonItem response = request.getParsedResponse();
        // Element 0 of the response is a status; a negative value means the response carries an
        // error object instead of msgs.
        int status = response.getIntAt(0);
        if (status >= 0)
        {
          JsonItem messages = response.getItemByKey("msgs");
          EntrySource central = GameApp.getCurrentFrame();
          for (int i = 0; i < messages.size(); ++i)
          {
            JsonItem message = messages.getItemAt(i);
            String type = message.getItemByKey("type").getString();
            String sendDate = message.getItemByKey("sendDate").getString();
            int sender = message.getItemByKey("sender").getInt();
            JsonItem body = message.getItemByKey("body");
            
            if (type.equals("text"))
            {
              store.saveMessage(type, sendDate, sender, body);
              hasNewMessage = true;
            }
            if (type.equals("richtext"))
            {
              store.saveMessage(type, sendDate, sender, body);
              hasNewMessage = true;
            }
            else if (type.equals("cmd"))
            {
              if (sender == 10000)
              {
                if ("shutdown".equals(body.getStringByKey("action")))
                {
                  int delay = body.getIntByKey("elapse");
                  // The thread exits the app once elapse seconds have passed on
                  // GameApp.startMillis, and the message is shown for the same span given in
                  // milliseconds.
                  ShutdownThread thread = new ShutdownThread(this, GameApp.startMillis, delay);
                  thread.start();

                  String text = body.getStringByKey("message");
                  Utils.showMessageTimed(text, delay * 1000);
                }
                else if ("message".equals(body.getStringByKey("action")))
                {
                  // 显示一个窗口
                  String url = null;
                  // Defaults apply when the fields are absent: internal 1 opens a BrowserMidlet,
                  // and elapse 5 keeps the box up for 5000 ms.
                  int newWindowValue = 1;
                  int delay = 5;
                  
                  if (body.getItemByKey("internal") != null)
                  {
                    newWindowValue = body.getIntByKey("internal");
                  }
                  
                  if (body.getItemByKey("elapse") != null)
                  {
                    delay = body.getIntByKey("elapse");
                  }
                  
                  if (body.getItemByKey("url") != null)
                  {
                    url = body.getStringByKey("url").trim();
                    if (url.equals(""))
                    {
                      url = null;
                    }
                  }

                  // The media player name is appended as a query: "a/b" becomes "a/b?" plus the
                  // name, while "a?k=1" gets the name appended directly.
                  if (url != null)
                  {
                    if (url.indexOf('?') == -1)
                    {
                      url += "?";
                    }
                    url += GameApp.getMediaPlayer().getName();
                  }

                  JsonItem message2 = body.getItemByKey("message");
                  // With no message text, a link opens at once and errors in opening it are
                  // ignored. With text, a MessageBox shows it and attaches a LinkAction only when
                  // there is a link.
                  if (message2 == null || message2.getString().equals(""))
                  {
                    // 没有message
                    if (url != null)
                    {
                      try
                      {
                        if (newWindowValue == 1)
                        {
                          BrowserMidlet mid = new BrowserMidlet(GameApp.midlet);
                          mid.loadStartPage(url);
                        }
                        else
                        {
                          GameApp.midlet.platformRequest(url);
                        }
                      }
                      catch (Exception ex)
                      {
                      
                      }
                    }
                  }
                  else
                  {
                    String body2 = message2.getString();
                    LinkAction action = null;
                    if (url != null)
                    {
                      action = new LinkAction(this, newWindowValue, url);
                    }
                    MessageBox.show(null, "系统信息", body2, 0, delay * 1000, action);
                  }
                }
              }
            }
            else if (type.equals("image"))
            {
              // 暂未支持图片消息
            }
          }
          if (hasNewMessage)
          {
            // play the media first
            SoundManager.playFile("/res/message.mid");
            // The inbox is brought up with a five-second auto-advance unless a message page is
            // already current.
            if (!(GameApp.getCurrentPage() instanceof MessageForm) && !(GameApp.getCurrentPage() instanceof InboxForm))
            {
              InboxForm.show(5);
            }
          }
          if (messages.size() > 0)
          {
            timer.reset();
          }
          else
          {
            timer.backoff();
          }
        }
        else
        {
          JsonItem error = response.getItemByKey("error");
          int code = error.getItemByKey("code").getInt();
          String text = error.getItemByKey("msg").getString();
          Utils.showDialog("错误", String.valueOf(code) + ":" + text, 10000);
        }
      }
    }
    catch (Exception ex)
    {
      new StringBuffer("MessageReciever http:").append(ex).toString();
      GameApp.hookStop();
    }
    // Reached after every handled response, including failures and unsent requests, so the next
    // tick can poll again.
    ready = true;
  }
  
}
