/*
 * Music and sound effects. Track ids: 0 menu loop, 1 hub loop, 2 one-shot jingle, 3 mini-game
 * loop, 4 dart-landing effect. Each plays /snd/<id>.wav through the MIDP media Manager; the
 * files in the repository are silent placeholders. Nothing plays while enabled is false, and
 * media errors are ignored.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound
{
	/** Music and effects on/off (not saved). */
	public static boolean enabled;
	/** Id of the playing track, -1 when none. */
	public static int state = -1;

	/** The effect id; it plays on its own player so the music keeps going. */
	private static final byte EFFECT = 4;

	private static Player music;
	private static Player effect;

	/** Plays track id, looped or once; the last argument is not used. */
	public static synchronized void play(byte id, boolean loop, int unused)
	{
		if (!enabled)
		{
			return;
		}
		if (id == EFFECT)
		{
			close(effect);
			effect = start(id, loop);
			return;
		}
		close(music);
		music = start(id, loop);
		state = id;
	}

	private static Player start(byte id, boolean loop)
	{
		try
		{
			InputStream in = Sound.class.getResourceAsStream("/snd/" + id + ".wav");
			if (in == null)
			{
				return null;
			}
			Player p = Manager.createPlayer(in, "audio/x-wav");
			if (p == null)
			{
				return null;
			}
			p.realize();
			p.prefetch();
			// A player plays once by default. MicroEmulator passes the count straight to the
			// Java Sound clip, where 1 would mean one extra pass, so only looping sets it.
			if (loop)
			{
				p.setLoopCount(-1);
			}
			p.start();
			return p;
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	private static void close(Player p)
	{
		if (p == null)
		{
			return;
		}
		try
		{
			p.stop();
		}
		catch (Throwable t)
		{
		}
		try
		{
			p.close();
		}
		catch (Throwable t)
		{
		}
	}

	/** Stops and closes whatever is playing. */
	public static synchronized void stop()
	{
		close(music);
		music = null;
		close(effect);
		effect = null;
		state = -1;
	}

	/** Called once from the game thread before the game loop. */
	public static void init()
	{
		state = -1;
	}

	/** Called every unpaused frame; nothing needs servicing. */
	public static void tick()
	{
	}
}
