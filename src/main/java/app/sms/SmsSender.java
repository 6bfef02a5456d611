/*
 * Sends text messages from one background thread that the constructor starts, using a single
 * request slot guarded by the object's lock. submit fills the slot and wakes the thread. run waits
 * for a request, strips a leading "+86" or "+" from the number, builds the address from the
 * prefix, the number and an optional port, sends the message, tells the listener the result and
 * then frees the slot. Both constructors first check that the messaging classes can be loaded, so
 * construction fails with ClassNotFoundException on devices without them.
 */
package app.sms;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/* program name: SmsSender.java */
/* 
The SmsSender class sends text messages on a background thread 
that is started by the constructor. 
It holds at most one request: submit() returns false while 
a request is still being sent.
The listener, if any, is told the result of every send.
*/

public class SmsSender implements Runnable
{
    private SendListener listener = null;
    private boolean pending = false; // Whether there is currently a request
    private String number;            // Request phone number
    private String text;              // Request message
    private String port; // Request port
    private String prefix; // URL scheme used to construct addresses
    private Thread sendThread = null;
    public SmsSender() 
            throws ClassNotFoundException
    {
        Class.forName("javax.wireless.messaging.Message");
        listener = null;
        // sendThread is still null at this point, so each instance starts exactly one thread.
        if (sendThread == null) 
        {
            sendThread = new Thread(this);
            sendThread.start();
        }
    }
    
    public SmsSender(SendListener l) 
            throws ClassNotFoundException
    {
        Class.forName("javax.wireless.messaging.Message");
        listener = l;
        if (sendThread == null) 
        {
            sendThread = new Thread(this);
            sendThread.start();
        }
    }
    
    /**
     * This must be set before the first send, because the address is built by string concatenation
     * and a null prefix becomes the text "null".
     */
    public synchronized void setPrefix(String p)
    {
        prefix = p;
    }

    /**
     * e is the port, and null leaves the port out of the address.
     */
    public synchronized boolean submit(String n, String t, String e)
    {
        if (!pending) 
        { // Judge whether there is currently a request
            number = n;
            text = t;
            pending = true;
            port = e;
            // The waiting thread resumes only after submit returns and releases the lock.
            notify(); // Wake running thread
            return true;
        }
        return false;
    }
    
    // The specific task of sending a message is done in run()
    public void run() 
    {
        // dead loop
        for (;;) 
        {
            // The lock is held for the whole send, so a submit from another thread blocks until
            // the send and the listener call finish.
            synchronized (this) 
            {
                if (!pending) 
                {
                    try 
                    {
                        wait();
                    } 
                    catch (Exception e) 
                    {
                    }
                }
                String phone = number;
                int len = number.length();
                // Example: "+86123" becomes "123", "+123" becomes "123", and "123" stays as it is.
                if ((len >= 3) && (number.substring(0, 3).equals("+86"))) 
                {
                    phone = number.substring(3);
                }
                else if ((len >= 1) &&
                        (number.substring(0, 1).equals("+"))) 
                {
                    phone = number.substring(1);
                }
                else 
                {
                    phone = number;
                }
                MessageConnection conn = null;
                try 
                {
                    String url;
                    if (port != null) 
                    {
                        url = prefix + phone + ":" + port;
                    }
                    else 
                    {
                        url = prefix + phone;
                    }
                    {
                        boolean result = false;
                        try 
                        {
                            conn = (MessageConnection) 
                                    Connector.open(url);
                            TextMessage msg = (TextMessage) 
                                    conn.newMessage(MessageConnection.TEXT_MESSAGE);
                            // The message address repeats the connection URL, port included.
                            msg.setAddress(url);
                            msg.setPayloadText(text);
                            conn.send(msg);
                            result = true;
                        } 
                        catch (Exception e) 
                        {
                            System.out.println(e.getMessage());
                        } 
                        finally 
                        {
                            if (conn != null) 
                            {
                                conn.close();
                            }
                            if (listener != null) 
                            {
                                // This runs on the sending thread with the lock held and before
                                // pending is cleared, so a submit made from inside onSent returns
                                // false.
                                listener.onSent(phone,text,port,result);
                            }
                        }
                    }
                } 
                catch (IOException e) 
                {
                    System.out.println(e.getMessage());
                } 
                catch (Exception e) 
                {
                    System.out.println(e.getMessage());
                }
                finally 
                {
                    // Freeing the slot in finally means a failed URL or send still lets the next
                    // submit through.
                    pending = false;
                }
            }
        }
    }
}
