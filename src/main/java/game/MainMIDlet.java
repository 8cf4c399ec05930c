/*
 * Entry point for the MIDP application. The constructor builds one GameCanvas and reads the
 * URL_ECAP_GMG application property, and startApp shows that canvas and starts the game on the
 * first call only. changeCanvas_TOP switches to and from an upload/download state. Entering it
 * stops music, releases canvas resources, sets UD and saves the current scene id; leaving it
 * restores that scene and its music, so each true call should come before the matching false call.
 * exit clears the display and then notifies the platform that the application is destroyed.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet implements CommandListener{
    private boolean firstStart = true;
    public GameCanvas gamecanvas;
    public static MainMIDlet instance;
    public static boolean running = true; //程序运行开关
    public static boolean isCanUpLoad = true;
    private byte savedCanvasState = 0;
    public boolean isTop_run = false;
    public static final int act_DownLoad = 0; //下载
    public static final int act_UpLoad = 1; //上传

    /**
     * Set only by changeCanvas_TOP: act_DownLoad gives 1 and act_UpLoad gives 0.
     */
    public static byte UD = 1;//下载模式 0上传 1下载
    
	private static String ecapUrl = null; //ECAP外置页面地址

    public MainMIDlet() {
        try {
            // Assigned before the canvas is built, so code run by the GameCanvas constructor can
            // already reach this object through instance.
            instance = this;
           gamecanvas = new GameCanvas(this);
           
           // A missing property becomes "0" so later readers get a non-null string. If an
           // exception is thrown before this point, it is only printed and ecapUrl can stay null.
           if (getAppProperty("URL_ECAP_GMG") != null) {
               ecapUrl = getAppProperty("URL_ECAP_GMG");
           }
           if (ecapUrl == null) {
               ecapUrl = "0";
           }
        } catch (Exception exception) {
        	exception.printStackTrace();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    /**
     * With bool true and i = act_UpLoad, UD becomes 0 and the current scene id is saved; any other
     * i leaves UD and savedCanvasState unchanged.
     */
    public void changeCanvas_TOP(boolean bool, int i) {
        isTop_run = bool;
        if (isTop_run) {
            gamecanvas.stopMusic();
            GameCanvas.releaseResources();
            // The small text is loaded only when it is absent, so repeated entries do not reload
            // it.
            if (GameCanvas.smallText == null)
                GameCanvas.loadSmallText();
            switch (i) {
                case act_DownLoad:
                    UD = 1;
                    savedCanvasState = GameCanvas.sceneId;
                    break;
                case act_UpLoad:
                    UD = 0;
                    savedCanvasState = GameCanvas.sceneId;
                    break;
            }
        } else {
            GameCanvas.runGc();
            System.gc();
            // Once this flag is cleared on returning, nothing in this class sets it back to true.
            isCanUpLoad = false;
            GameCanvas.sceneId = savedCanvasState;
            // Scene id 2 resumes the scene music; every other restored scene stops it.
            switch (savedCanvasState) {
                case 2:
                    gamecanvas.playSceneMusic();
                    break;
                default:
                    gamecanvas.stopMusic();
                    break;
            }
        }
    }

    public void pauseApp() {
    }

    public void startApp() {
        // startApp may be called again after a pause, and this flag keeps the canvas from being
        // set again and the game from restarting.
        if (firstStart) {
            Display.getDisplay(this).setCurrent(gamecanvas);
            gamecanvas.startGame();
            firstStart = false;
        }
    }

    public void exit() {
        System.gc();
        Display.getDisplay(this).setCurrent(null);
        destroyApp(true);
    }

    public void destroyApp(boolean flag) {
        notifyDestroyed();
    }
	
	/**
     * 描述：读JAD参数
     */
    public String get_JAD_Property(String JADpropertyName)
    {
        // Both a null property and an exception give "0", so callers never receive null.
        String tempStr = "0";
        try
        {
            tempStr = this.getAppProperty(JADpropertyName);
            if (tempStr == null) {
                tempStr = "0";
            }
        }
        catch (Exception e)
        {
            tempStr = "0";
            e.printStackTrace();
        }
        return tempStr;
    }

    /**
     * 描述：取得URL参数
     */
    public void getURL()
    {
        try
        {
            // Repeats the constructor's lookup, including the "0" fallback, and also covers a
            // failed lookup.
            ecapUrl = this.getAppProperty("URL_ECAP_GMG");
            if (ecapUrl == null) {
                ecapUrl = "0";
            }
        }
        catch (Exception e)
        {
            ecapUrl = "0";
            e.printStackTrace();
        }
    }
}
