/*
 * Checks the WAR goals on an exploded WAR that explodeWar lays out under target: the written
 * bundle's manifest, failure when that folder is absent, and the posh scripts of test-war and
 * deploy-run-war. package-war is run straight on the mojo rather than through execute, as its
 * tests read no posh script.
 */
package syvevio;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;

import org.apache.maven.plugin.MojoExecutionException;
import org.codehaus.plexus.util.FileUtils;

/**
 * The goals that turn the exploded WAR into a bundle and load it.
 */
public class WarGoalsTest extends GoalTestCase
{
	private void explodeWar()
			throws IOException
	{
		File webInf = new File( target, "hello-1.0-SNAPSHOT/WEB-INF" );
		webInf.mkdirs();
		// A web.xml holding only an empty web-app element is all the exploded WAR contains.
		FileUtils.fileWrite( new File( webInf, "web.xml" ).getPath(), "<web-app/>" );
	}

	private void assertBundle()
			throws IOException
	{
		Attributes manifest = manifest( new File( target, "hello-1.0-SNAPSHOT.jar" ) );
		assertEquals( "demo.hello", manifest.getValue( "Bundle-SymbolicName" ) );
		// The project version 1.0-SNAPSHOT is expected as 1.0.SNAPSHOT, with a dot where the dash
		// was.
		assertEquals( "1.0.SNAPSHOT", manifest.getValue( "Bundle-Version" ) );
		assertEquals( "hello", manifest.getValue( "Web-ContextPath" ) );
	}

	public void testPackageWarWritesTheBundle()
			throws Exception
	{
		explodeWar();
		lookupConfiguredMojo( session, newMojoExecution( "package-war" ) ).execute();
		assertBundle();
	}

	public void testPackageWarFailsWithoutTheExplodedWar()
			throws Exception
	{
		try
		{
			lookupConfiguredMojo( session, newMojoExecution( "package-war" ) ).execute();
			fail( "packaged a WAR that is not there" );
		}
		catch (MojoExecutionException e)
		{
			// Only the message is compared, not any cause.
			assertEquals( "Failed to package.", e.getMessage() );
		}
	}

	public void testTestWarAddsTheBundleAtItsOSGiVersion()
			throws Exception
	{
		explodeWar();
		String script = execute( "test-war" );
		assertBundle();
		// The first three script lines are matched as one prefix, so their order is fixed.
		assertTrue( script.startsWith( "cd " + target.getAbsolutePath() + "\nindex  hello .\nrepos -l hello.xml\n" ) );
		assertTrue( script.contains( "nim add -tpv osgi.active.bundle/demo.hello:1.0.SNAPSHOT\n" ) );
	}

	public void testDeployRunWarDeploysTheRenderedSystem()
			throws Exception
	{
		explodeWar();
		String script = execute( "deploy-run-war" );
		assertBundle();
		String system = FileUtils.fileRead( new File( target, "system.xml" ) );
		assertTrue( system.contains( "<system name=\"hello\">" ) && system.contains( "osgi.active.bundle/demo.hello<" ) );
		// Here the served folder is target itself under war_repo, and deploying the system named
		// hello must come right after the import line.
		assertTrue( script.contains( "poshx:sfs 9085 war_repo " + target.getAbsolutePath() + "\n" ) );
		assertTrue( script.contains( "fabric:import -f " + new File( target, "system.xml" ).getAbsolutePath() + "\nfabric:deploy hello\n" ) );
	}
}
