/*
 * Lifecycle entry point: startApp builds and starts one shared GameState on its first call and
 * resumes it on every call, pauseApp pauses it, and destroyApp shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftWZMR extends MIDlet{
  public static GameState game=null;
  public static GloftWZMR instance=null; 
  
  public GloftWZMR(){
    GloftWZMR.instance=this;
  }
  
  public final void startApp(){
    if(GloftWZMR.game==null){
      GloftWZMR.game = new GameState(GloftWZMR.instance,Display.getDisplay(GloftWZMR.instance));
      (GloftWZMR.game ).start();
    }
    (GloftWZMR.game ).resume();
  }
  
   protected final void pauseApp(){
     (GloftWZMR.game ).pause();
   }
   
   public final void destroyApp(boolean unconditional){
     if(GloftWZMR.game != null){
       // The save runs only while exitHandled is false, and setting the flag afterwards stops a
       // second save.
       if(!GameState.exitHandled){
         GameLogic.saveZoo();
         GameState.exitHandled = true;
       }
       GameState.runState = -1;
     }   
     notifyDestroyed();
   }
}
