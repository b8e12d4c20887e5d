/*
 * Creates and shows the GameCanvas on the first startApp, then forwards later starts, pauses and
 * destruction to that canvas as showNotify, hideNotify and event 3.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class YJHDMIDlet extends MIDlet
{
	private BaseCanvas canvas;

	@Override
	public void startApp()
	{
		if(canvas == null)
		{
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		}
		else canvas.showNotify();
	}

	@Override
	public void destroyApp(boolean unconditional)
	{
		canvas.postEvent(3);
	}

	@Override
	public void pauseApp(){ canvas.hideNotify(); }
}
