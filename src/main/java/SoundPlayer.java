/*
 * Wraps one media Player built from a bundled resource, MIDI when type is 1 and WAV otherwise.
 * startPlayback rewinds it and starts it on a new thread, while stopPlayback and release stop or
 * deallocate it; each of these returns quietly when the player is null and ignores media errors.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer extends Thread {
	public Player player;
	public boolean looping = false;
	Thread playThread;
	static boolean enabled = true;

	public SoundPlayer(String url, int type) {
		player = createPlayer(url, type);
	}

	public void prefetch() {
		try {
			player.prefetch();
		} catch (MediaException e) {
		}
	}

	private Player createPlayer(String url, int type) {
		Player p = null;
		try {
			InputStream is = getClass().getResourceAsStream(url);
			if (type == 1) {
				p = Manager.createPlayer(is, "audio/midi");
			} else {
				p = Manager.createPlayer(is, "audio/x-wav");
			}
			// If realize fails, the unrealized player is still returned; only a failed creation
			// leaves it null.
			p.realize();
		} catch (MediaException e) {

		} catch (IOException e) {
		}
		return p;
	}

	protected void playPlayer(boolean loop) {
		if (player == null) {
			return;
		}
		try {

			if (loop) {
				player.setLoopCount(-1);
			} else if (player.getState() != Player.STARTED) {
				player.setLoopCount(1);
			}
			player.start();
		} catch (MediaException e) {
		}
	}

	public void run() {
		playPlayer(looping);
	}

	public void startPlayback(boolean loop) {
		if (player == null) {
			return;
		}
		try {
			player.setMediaTime(0);

		} catch (Exception e) {
		}
		looping = loop;
		playThread = new Thread(this);
		playThread.start();
	}

	public void stopPlayback() {
		if (player == null) {
			return;
		}

		try {
			player.stop();

		} catch (MediaException e) {
		}
	}

	public void release() {
		if (player == null) {
			return;
		}

		try {
			player.deallocate();

		} catch (Exception e) {

		}
	}

}
