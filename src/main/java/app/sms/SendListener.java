package app.sms;

/* program name: SendListener.java */
public interface SendListener
{
    /**
     * Called on the sending thread, never the UI thread. number has any leading "+86" or "+"
     * already removed.
     */
    void onSent(String number, String text, String port, boolean success);
}
