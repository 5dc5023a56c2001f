import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The record stores kept between two starts of the program: SYS (language, vibration), GAM (the
 * career) and LOK (the quick match's game types). The game's state is static, so each start is a
 * child JVM running SaveDriver with MicroEmulator's file record stores in a temporary user.home:
 * the first start sets the settings and plays the career, the second one reads them back.
 */
public class SaveTest
{
	private static Path home;
	private static Map<String, String> first, again;

	@BeforeClass
	public static void twoStarts() throws Exception
	{
		home = Files.createTempDirectory("savetest");
		first = run("first");
		again = run("again");
	}

	@AfterClass
	public static void dropHome() throws Exception
	{
		try (Stream<Path> files = Files.walk(home))
		{
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/** One start of the MIDlet doing the driver's step; returns what it printed. */
	private static Map<String, String> run(String step) throws Exception
	{
		File out = home.resolve(step + ".out").toFile();
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
				"SaveDriver", step).redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		if (!ended)
		{
			p.destroyForcibly();
		}
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(step + " did not finish:\n" + text, ended && p.exitValue() == 0);
		Map<String, String> seen = new HashMap<>();
		for (String line : text.split("\n"))
		{
			if (line.startsWith("SAVE "))
			{
				int eq = line.indexOf('=');
				seen.put(line.substring(5, eq), line.substring(eq + 1).trim());
			}
		}
		return seen;
	}

	@Test
	public void languageAndVibrationHold()
	{
		assertEquals("true", first.get("languageList"));
		assertEquals("false", first.get("vibrationSet"));
		assertEquals("the language list is not shown again", "false", again.get("languageList"));
		assertEquals("3", again.get("language"));
		assertEquals("false", again.get("vibration"));
	}

	@Test
	public void theCareerContinuesWithItsNameScoreRankRewardsStagesAndPlayTime()
	{
		assertEquals("true", again.get("continue"));
		for (String key : new String[] {"name", "score", "rank", "rewards", "stages"})
		{
			assertEquals(key, first.get(key), again.get(key));
		}
		assertEquals("AB CDEFG", again.get("name"));
		long played = Long.parseLong(first.get("playTime"));
		long shown = Long.parseLong(again.get("playTime"));
		assertTrue("the stats add the session to the saved time", played >= 5000000000L);
		assertTrue("play time " + shown + " after " + played, shown >= played && shown < played + 60000L);
	}

	@Test
	public void theGamesExitEndsItsLoopAndEachSaveLeavesOneRecord()
	{
		assertEquals("the loop ends after the host destroyed the MIDlet", "true", first.get("loopEnded"));
		assertEquals("GAM LOK SYS", "1 1 1", again.get("records"));
	}

	@Test
	public void aStageUnlockedInTheCareerAddsAQuickMatchType()
	{
		assertEquals("4", first.get("unlocked"));
		assertEquals("4", again.get("types"));
	}
}
