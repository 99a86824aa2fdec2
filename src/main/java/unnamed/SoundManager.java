/*
 * Plays a table of sound clips through MMAPI players and can trigger device vibration. setSounds
 * stores resource ids with their default loop counts and builds one player per entry. play stops
 * whichever sound is current and starts the new one, and stop halts it. The player callbacks in
 * playerUpdate clear currentIndex and playing when the current sound ends. currentIndex and
 * playing are shared between these calls and the listener thread.
 */
package unnamed;

import com.ixvovio.game.GameMIDletJUDGE;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener
{
	public SoundManager(GameMIDletJUDGE midlet, GameContext context) {
		playing = false;
		soundEnabled = true;
		vibrationEnabled = true;
		// The order matches the extension list in createPlayer, so entry k pairs a file suffix
		// with its content type.
		mimeTypes = (new String[] {
			"audio/x-wav", "audio/midi", "audio/mpeg"
		});
		this.midlet = midlet;
	}

	public final void setSounds(int ids[], int loops[])
	{
		soundIds = ids;
		soundLoops = loops;
		createPlayers();
	}

	public final void createPlayers()
	{
		int count = soundIds.length;
		players = new Player[count];
		// Walking backwards means any later entry with the same id already has a player to share.
		for (int index = count - 1; index >= 0; index--)
		{
			// sounds sharing a resource id share one player
			for (int other = index + 1; other < count; other++)
				if (soundIds[other] == soundIds[index])
					players[index] = players[other];

			if (players[index] == null)
			{
				players[index] = createPlayer(index);
				if (players[index] != null)
					try
					{
						players[index].addPlayerListener(this);
					}
					catch (Exception exception)
					{
						System.out.println((new StringBuffer()).append("SoundMgr.reset(): Exception in creating clip ").append(index).toString());
						System.out.println(exception.getMessage());
						exception.printStackTrace();
					}
			}
		}

		// No sound is current after a rebuild.
		currentIndex = -1;
	}

	private Player createPlayer(int index)
	{
		int formatIds[] = {
			10, 2, 9
		};
		String extensions[] = {
			".wav", ".mid", ".mp3"
		};
		int id = soundIds[index];
		Player player = null;
		// Formats are tried from .mp3 down to .wav and the first player created is kept. For id 3
		// the path is "/3.mp3". A missing resource is skipped.
		for (int k = formatIds.length - 1; k >= 0; k--)
		{
			if (player != null)
				continue;
			String s = (new StringBuffer()).append("/").append(id).append(extensions[k]).toString();
			try
			{
				java.io.InputStream in = getClass().getResourceAsStream(s);
				if (in != null)
					player = Manager.createPlayer(in, mimeTypes[k]);
			}
			catch (Exception ex)
			{

			}
		}

		return player;
	}

	public final void play(int index, int loops)
	{
		// Slots whose player could not be built are skipped silently, and nothing plays at all
		// while soundEnabled is false.
		if (players[index] == null)
			return;
		if (soundEnabled)
		{
			if (currentIndex >= 0 && playing == true)
			{
				try
				{
					players[currentIndex].stop();
				}
				catch (Exception exception)
				{
					System.out.println("PLAYMIDI: Exception in stopping sound");
				}
			}
			try
			{
				currentIndex = index;
				// A count of 0 takes the sound table's count for this index.
				players[index].setLoopCount(loops != 0 ? loops : soundLoops[index]);
				players[index].prefetch();
				playing = true;
				players[index].start();
			}
			catch (Exception exception)
			{
				// A failed start closes and rebuilds the player. If the rebuild yields null, the
				// listener call throws and the catch builds it once more, leaving null if that
				// also fails.
				try
				{
					players[index].close();
					players[index] = null;
					players[index] = createPlayer(index);
					players[index].addPlayerListener(this);
				} catch (Exception x) {
					players[index] = null;
					players[index] = createPlayer(index);
					if (players[index] != null)
						players[index].addPlayerListener(this);
				}
				playing = false;
			}
		}
	}

	public final void stop()
	{
		try {
			// Exceptions are ignored, and currentIndex is left for the listener to clear.
			if (currentIndex != -1) {
				players[currentIndex].stop();
				playing = false;
			}
		} catch (Exception x) {

		}
	}

	public final void vibrate(int duration)
	{
		if (vibrationEnabled) {
			try {
				// The duration is in milliseconds as Display.vibrate defines it.
				Display.getDisplay(midlet).vibrate(duration);
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * End of media deallocates the player but keeps it usable. A stop closes it, so play() later
	 * fails on it and rebuilds it. Events of a player that a later play call has replaced leave
	 * the current sound's state alone.
	 */
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		boolean current = currentIndex < 0 || players[currentIndex] == player;
		// Events are matched by reference, which relies on the player passing the PlayerListener
		// string constants.
		if (event == STOPPED || event == "stoppedAtTime" || event == END_OF_MEDIA) {
			try {
				if (event == END_OF_MEDIA) {
					player.deallocate();
				} else {
					player.close();
				}
				if (current)
					currentIndex = -1;
			} catch (Exception ex) {
				System.out.println("Exception in player update");
				System.out.println(ex.getMessage());
				ex.printStackTrace();
			}
		} else if (event == ERROR) {
			System.out.println("Error in player update");
		}
		// Any event other than STARTED from the current player clears playing.
		if (current && event != STARTED)
			playing = false;
	}

	private final GameMIDletJUDGE midlet;
	private int soundIds[];
	private int soundLoops[];
	private Player players[];
	private boolean playing;
	public boolean soundEnabled;
	public boolean vibrationEnabled;
	private int currentIndex;
	public final String mimeTypes[];
}
