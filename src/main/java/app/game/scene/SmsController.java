/*
 * Runs a confirm-and-send dialog for one SMS. start resets the dialog and marks it waiting.
 * handleKeys reads the pressed-key bits to send or dismiss, and refresh has the owner's canvas
 * draw the dialog for the current stage. The message itself goes out through SmsSender on its own
 * thread, which reports back through onSent. A successful send makes the owner save a record.
 */
package app.game.scene;

import app.sms.SendListener;
import app.sms.SmsSender;
import game.core.DataUtil;

/* program name: SmsController.java */
public class SmsController
    implements SendListener
{
    public SmsController(GameCanvas gameCanvas)
    {
        sent = false;
        sender = null;
        targetKey = -1;
        stage = 0;
        waiting = false;
        owner = gameCanvas;
        // Without the messaging API the exception is ignored and sender stays null.
        try
        {
            sender = new SmsSender(this);
            sender.setPrefix("sms://");
        }
        catch(ClassNotFoundException exception)
        {
        }
    }

    /**
     * keyList[0] is tested as the pressed-key set: slot 6 sends and slot 7 clears waiting. Stage 1
     * ignores keys until the send reports back.
     */
    public void handleKeys(int keyList[])
    {
        switch(stage)
        {
        case 0: // '\0'
            if((keyList[0] & KeyState.bitMasks[6]) != 0)
            {
                // Stage becomes 1 before the send starts, so that onSent, which may come at once
                // on the sending thread, moves it on to 2 for failure or 3 for success.
                stage = 1;
                sendCode();
            } else
            if((keyList[0] & KeyState.bitMasks[7]) != 0)
                waiting = false;
            break;

        case 3: // '\003'
        case 2: // '\002'
            if((keyList[0] & KeyState.bitMasks[7]) != 0)
                waiting = false;
            break;

        case 1: // '\001'
        default:
            break;
        }
    }

    public void update()
    {
    }

    public void refresh()
    {
        owner.canvas.drawSmsDialog(targetKey, stage, owner.sprites, owner.enemyDefs);
    }

    public void start(int ti, int price)
    {
        waiting = true;
        targetKey = ti;
        targetCount = price;
        stage = 0;
    }

    public boolean isSent()
    {
        return sent;
    }

    final void sendCode()
    {
        // No port is passed, so the address has no port part.
        sender.submit(DataUtil.sendNumber, DataUtil.sendContent, null);
    }

    /**
     * Called on SmsSender's thread, not on the thread that calls handleKeys or refresh.
     */
    public void onSent(String number, String text, String port, boolean success)
    {
        if(success)
        {
            stage = 3;
            owner.saveRecord();
        } else
        {
            stage = 2;
        }
    }

    GameCanvas owner;
    boolean sent;
    SmsSender sender;
    int targetKey;
    byte stage;
    int targetCount;
    boolean waiting;
}
