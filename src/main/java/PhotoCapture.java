/*
 * Camera snapshot for GameScreen: start() returns at once and takes one still picture from
 * "capture://video" on its own thread; GameScreen polls finished, then reads succeeded/failed
 * and getImage(), and calls close().
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class PhotoCapture implements Runnable
{
	/** The one reusable capture object. */
	public static PhotoCapture session = new PhotoCapture();

	/** Set last, after exactly one of succeeded/failed. */
	public volatile boolean finished;
	public volatile boolean succeeded;
	public volatile boolean failed;

	private volatile Image image;
	private Player player;
	private VideoControl video;

	public void start()
	{
		finished = false;
		succeeded = false;
		failed = false;
		image = null;
		new Thread(this).start();
	}

	public void run()
	{
		try
		{
			player = Manager.createPlayer("capture://video");
			player.realize();
			video = (VideoControl) player.getControl("VideoControl");
			video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, Device.canvas);
			video.setVisible(true);
			player.start();
			// Lets the preview run before taking the picture.
			Thread.sleep(1000);
			byte[] bytes = video.getSnapshot(null);
			image = Image.createImage(bytes, 0, bytes.length);
			succeeded = true;
		}
		catch (Throwable t)
		{
			image = null;
			failed = true;
		}
		finished = true;
	}

	public Image getImage()
	{
		return image;
	}

	/** Hides the video and stops and closes the player. */
	public void close()
	{
		try
		{
			if (video != null)
			{
				video.setVisible(false);
			}
		}
		catch (Throwable t)
		{
		}
		video = null;
		if (player != null)
		{
			try
			{
				player.stop();
			}
			catch (Throwable t)
			{
			}
			try
			{
				player.close();
			}
			catch (Throwable t)
			{
			}
			player = null;
		}
	}
}
