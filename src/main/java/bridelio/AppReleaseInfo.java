/*
 * Supplies fixed release metadata for the application by overriding the base release-info getters,
 * each returning a value held in a private static field. Nothing reassigns those fields, so every
 * instance reports the same values. The main method hands this class to a viewer and picks text or
 * viewer output from its first argument.
 */
package bridelio;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * Implementation of ReleaseInfo for this application.
 */
public class AppReleaseInfo extends ReleaseInfo
{
	/**
	 * Held as milliseconds since the epoch and shared by all instances.
	 */
	private static Date buildDate = new Date(1600333209042L);
	@Override
	public Date getBuildDate() { return buildDate; }

	private static String project = "BrideLio";
	@Override
	public String getProject() {return project;}

	/**
	 * Held as its own literal, not computed from buildDate.
	 */
	private static String buildTimeStamp = "20200917-1100";
	@Override
	public String getBuildTimeStamp() {return buildTimeStamp;}

	private static String copyright = "Acme Software Ltd.";
	@Override
	public String getCopyright() {return copyright;}

	private static String mail = "office@acme-software.example";
	@Override
	public String getMail() {return mail;}

	private static String version = "TS-3.3.0-SNAPSHOT";
	@Override
	public String getVersion() {return version;}

	private static String buildRevision = "0";
	@Override
	public String getBuildRevision() {return buildRevision;}

	private static String company = "Acme Software Ltd.";
	@Override
	public String getCompany() {return company;}

	private static String buildHost = "jenkins 10.10.8.68";
	@Override
	public String getBuildHost() { return buildHost; }

	/**
	 * Build number and revision are strings, so callers get them as text.
	 */
	private static String buildNumber = "1109";
	@Override
	public String getBuildNumber() { return buildNumber; }

	private static String home = "http://www.acme-software.example";
	@Override
	public String getHome() {return home;}

	/** Shows the release info, as text with "-t", otherwise in the viewer. */
	public static void main(String[] args) throws Exception
	{
		// The length check comes first, so with no arguments args[0] is never read and control
		// goes to the viewer branch; any first argument other than "-t" goes there too.
		if ((args.length != 0) && args[0].equals("-t"))
		{
			// The viewer is given the class object, not an instance.
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showText();
		}
		else
		{
			JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
			view.showInfo();
		}
	}
}
