/*
 * Checks the player's time and status texts and how ScheduleParser picks rows; the applet here
 * records each showStatus text in shown so the status line can be compared.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

public class TextTest {
	String shown;

	StreamPlayer player() throws Exception {
		URL base = new URL("file:/clips/");
		Applet applet = new Applet() {
			public void showStatus(String status) { shown = status; }
		};
		// The footer argument reappears after the time in the status line checked below.
		return new StreamPlayer(applet, base, base, new Vector(), "test.vcs", null, null,
			0, 0, 320, 240, new ProgressListener(), true, 2, 1000, 2, false, 1, false, 2, "footer");
	}

	@Test
	public void timeAndStatusTextInTheBarAndTheStatusLine() throws Exception {
		assertEquals("1:05", StreamPlayer.formatTime(65));
		assertEquals("10:00", StreamPlayer.formatTime(600));
		StreamPlayer player = player();
		player.session = new MuLawEncodingInputStream(player);
		// 125000 is shown as 2:05, that is 125 s, so the bar gets 5 / 125 = 0.04.
		player.session.totalSamples = 125000;
		player.updateStatus(5);
		assertEquals("0:05 / 2:05", player.progressListener.label);
		assertEquals(0.04f, player.progressListener.progress, 0.001f);
		assertEquals("0:05 / 2:05 - footer", shown);
	}

	@Test
	public void statusTextForEachState() throws Exception {
		StreamPlayer player = player();
		assertEquals("Stopped", player.getStatusText());
		// An unstarted Thread is enough to count as a worker; the texts then follow paused, state
		// and readCount alone.
		player.worker = new Thread();
		player.session = new MuLawEncodingInputStream(player);
		player.paused = true;
		assertEquals("Click to play", player.getStatusText());
		player.state = 0;
		assertEquals("Unregistered copy - click to play", player.getStatusText());
		player.session.readCount = 1;
		assertEquals("Paused", player.getStatusText());
		player.paused = false;
		assertEquals("Playing", player.getStatusText());
	}

	@Test
	public void scheduleRowsByTimeLineWeekdayAndDate() throws Exception {
		File dir = Files.createTempDirectory("schedule").toFile();
		String[] days = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
		// Today's day name is dropped so that DAYS row cannot match, and the DATE row names
		// tomorrow.
		String otherDays = String.join(" ", days).replace(days[new Date().getDay()], "");
		String tomorrow = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 86400000L));
		Files.writeString(new File(dir, "untimed.txt").toPath(), String.join("\n",
			"# picked by line number", "VALUES=56 300", "LABELS=lo hi", "first.vcs", "second_*.vcs",
			"DAYS=" + otherDays, "0000 weekday.vcs", "DAYS=" + String.join(",", days), "DATE=" + tomorrow, "0000 dated.vcs"));
		Files.writeString(new File(dir, "timed.txt").toPath(), String.join("\n",
			"VALUES=56 300", "0000 \"news_\" # from midnight on", "2359 late_"));
		URL base = dir.toURI().toURL();

		ScheduleParser untimed = new ScheduleParser();
		// The asterisk in second_*.vcs is replaced by each label in turn.
		assertEquals(5, untimed.parseSchedule(base, "untimed.txt", 4));
		assertArrayEquals(new String[] { "second_lo.vcs", "second_hi.vcs" }, Arrays.copyOf(untimed.results, 2));

		ScheduleParser timed = new ScheduleParser();
		Date now = new Date();
		int second = (now.getHours() * 60 + now.getMinutes()) * 60 + now.getSeconds();
		// From 23:59 (second 86340) the later row applies, so the expected row, name and seconds
		// since its start all switch.
		boolean late = second >= 86340;
		assertEquals(late ? 3 : 2, timed.parseSchedule(base, "timed.txt", 0));
		// The quoted name gets the first value and .vcs appended.
		assertEquals(late ? "late_56.vcs" : "news_56.vcs", timed.results[0]);
		// timeDifference counts seconds since the chosen row's time, allowed to be 5 off.
		assertEquals(late ? second - 86340 : second, timed.timeDifference, 5);
	}
}
