/*
 * Shows a disclaimer form as soon as the MIDlet is constructed. Only when that form's OK command
 * fires is the GameScreen built, the send number, send content and price copied from the
 * application properties into DataUtil's static fields, and the game screen made current.
 * destroyApp stops the game screen if one was created and then reports the MIDlet as destroyed.
 * startApp and pauseApp do nothing, so pausing leaves the game state untouched.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import game.core.DataUtil;

/* program name: GameMIDlet.java */
public class GameMIDlet extends MIDlet
{
    GameScreen form;

    public GameMIDlet()
    {
        Display di = Display.getDisplay( this );  
        di.setCurrent( new DisclaimerForm( this, this ) );
    }

    public void startApp()
    {
    }

    public void pauseApp()
    {
    }

    public void destroyApp( boolean unconditional )
    {
        // The game screen only exists once the disclaimer has been confirmed
        if( form != null )
        {
            form.stopGame();
        }
        notifyDestroyed();
    }

    /**
     * getAppProperty gives null for a property that is not set. This runs after the GameScreen
     * constructor, so code inside that constructor cannot rely on these values.
     */
    public void loadAppProperties()
    {
        DataUtil.sendNumber = getAppProperty("Send_Num");
        DataUtil.sendContent = getAppProperty("Send_C");
        DataUtil.price = getAppProperty("price");    
    }

    static class DisclaimerForm extends Form 
        implements CommandListener
    {
        private final GameMIDlet owner;
        GameMIDlet midlet;
        /**
         * Both arguments are the same MIDlet. owner receives the new game screen, and midlet is
         * handed to GameScreen and Display.
         */
        public DisclaimerForm( GameMIDlet owner, GameMIDlet midlet )
        {
            super( "訊息" );
            this.owner = owner;
            this.midlet = midlet;
         
            append(new StringItem ("", "Sony Ericsson 並不擁有此應用程式的著作權或智慧財產權。因此，對於本程式的任何一般使用者支援或功能，以及在本程式內所出現的資料，Sony Ericsson 恕不負責，同時 Sony Ericsson 亦無法為本程式提供任何保證。"));
                 
            confirmCommand = new Command("確定", Command.OK, 0);
            addCommand( confirmCommand );
            setCommandListener(this);
            
        }
        public void commandAction( Command command, Displayable screen )
        {
            if( command.equals( confirmCommand))
            {
                owner.form = new GameScreen( midlet );  
                owner.loadAppProperties();
                Display.getDisplay( midlet ).setCurrent( owner.form );
            }            
        }
        private Command confirmCommand;
    }
}
