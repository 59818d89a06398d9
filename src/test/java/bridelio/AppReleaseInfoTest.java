/*
 * Runs the release info program twice, once with -t while System.out is captured and once so that
 * it opens its window, and checks that each output holds every expected name and value.
 */
package bridelio;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

public class AppReleaseInfoTest
{
	private static void assertValues(String text)
	{
		// Entries ending at the colon check only the label, leaving the value free.
		for (String value : new String[] {"Project: BrideLio", "Version: TS-3.3.0-SNAPSHOT", "Build number: 1109",
			"Build timestamp: 20200917-1100", "Build revision: 0", "Build host: ", "Build date: ", "Company: ",
			"Copyright: ", "Mail: office@acme-software.example", "Home: http://www.acme-software.example"})
		{
			assertTrue(text.contains(value), value + " missing in\n" + text);
		}
	}

	@Test
	public void textPrintsEveryValue() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush is on so all printed text reaches the buffer, and the finally block restores
		// System.out even if main throws.
		System.setOut(new PrintStream(buffer, true));
		try
		{
			AppReleaseInfo.main(new String[] {"-t"});
		}
		finally
		{
			System.setOut(out);
		}
		assertValues(buffer.toString());
	}

	@Test
	public void viewerShowsTheValuesInAWindow() throws Exception
	{
		AppReleaseInfo.main(new String[0]);
		JFrame frame = null;
		// The window must already be showing when main returns, because the loop takes the last
		// showing JFrame found.
		for (Window window : Window.getWindows())
		{
			if (window instanceof JFrame && window.isShowing())
			{
				frame = (JFrame) window;
			}
		}
		assertNotNull(frame, "no window shown");
		assertValues(((JTextArea) frame.getContentPane().getComponent(0)).getText());
		frame.dispose();
	}
}
