/*
 * Runs bundle goals through execute against the demo hello project and checks the script the
 * recording posh got on standard input, the arguments it got, and files the goals leave behind.
 * Each test adds only what its goal needs beyond setUp: other standard input, another fabric home,
 * or a built jar with the real local repository. Scripts are mostly matched by substring, prefix
 * or suffix, so line order is checked only where a test compares indexes.
 */
package syvevio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.codehaus.plexus.util.FileUtils;

/**
 * The goals that run, deploy and validate a bundle project.
 */
public class BundleGoalsTest extends GoalTestCase
{
	public void testConsoleFeedsTheTerminalToPlainPosh()
			throws Exception
	{
		// Kept so the finally block can put the real standard input back for later tests; the
		// script must equal this one line that the goal reads from System.in.
		InputStream terminal = System.in;
		System.setIn( new ByteArrayInputStream( "fabric:status -V\n".getBytes( "UTF-8" ) ) );
		try
		{
			assertEquals( "fabric:status -V\n", execute( "console" ) );
		}
		finally
		{
			System.setIn( terminal );
		}
		// poshArguments trims the newline that echo writes, so a posh started with no arguments
		// reads as an empty string.
		assertEquals( "", poshArguments() );
	}

	public void testRunStartsAFabricInstance()
			throws Exception
	{
		assertEquals( "fibre -d \necho Fabric instance ready.", execute( "run" ) );
		assertEquals( "--noshutdown", poshArguments() );
		// Shutdown is reported once the wait that follows posh has ended.
		assertFalse( printedAtLastHold.contains( "Shutdown" ) );
		assertTrue( printed.toString().contains( "Shutdown" ) );
	}

	public void testFabricHomeIsUsedWhenPsfHomeIsUnset()
			throws Exception
	{
		// With psf.home gone the goal has to find posh under FABRIC_HOME, and reassigning posh
		// makes execute read the script written there; new File(null) throws NullPointerException,
		// so the environment must set FABRIC_HOME.
		session.getUserProperties().remove( "psf.home" );
		posh = writePosh( new File( System.getenv( "FABRIC_HOME" ) ) );
		assertTrue( execute( "run" ).startsWith( "fibre -d" ) );
	}

	public void testRunControllerServesTheLocalRepository()
			throws Exception
	{
		String script = execute( "run-controller" );
		assertTrue( script.contains( "poshx:sfs 9085 maven_repo " + repository.getAbsolutePath() + "\n" ) );
		assertTrue( script.contains( "fabric:connect\n" ) );
		// The goal also writes fabric-maven.repos into the goals' own local repository, pointing
		// at the port and path it serves.
		assertTrue( FileUtils.fileRead( new File( repository, "fabric-maven.repos" ) ).contains( "http://localhost:9085/maven_repo/" ) );
	}

	public void testDeployImportsTheProjectsSystem()
			throws Exception
	{
		String script = execute( "deploy" );
		assertTrue( script.contains( "fabric:import -f " + new File( target, "classes/system.xml" ).getAbsolutePath() + "\n" ) );
		assertTrue( script.contains( "fabric:deploy hello.system\n" ) );
		// Plain deploy serves nothing; deploy-run, below, does.
		assertFalse( script.contains( "poshx:sfs" ) );
	}

	public void testDeployRunServesTheLocalRepositoryBeforeDeploying()
			throws Exception
	{
		String script = execute( "deploy-run" );
		int served = script.indexOf( "poshx:sfs 9085 maven_repo " + repository.getAbsolutePath() + "\n" );
		// served >= 0 is needed because indexOf returns -1 for a missing line, and -1 is below any
		// found index.
		assertTrue( served >= 0 && served < script.indexOf( "fabric:deploy hello.system\n" ) );
		assertTrue( new File( repository, "fabric-maven.repos" ).isFile() );
	}

	public void testValidateAddsTheBundleBySymbolicName()
			throws Exception
	{
		String script = execute( "validate" );
		assertTrue( script.contains( "nim:index -b http://localhost:9085/maven_repo/ -i maven_repo:1 " + repository.getAbsolutePath() + "\n" ) );
		assertTrue( script.endsWith( "nim add -dtpv demo.hello\n" ) );
	}

	public void testRunBundleServesTheAssembledDependencies()
			throws Exception
	{
		File jar = new File( target, "hello-1.0-SNAPSHOT.jar" );
		target.mkdirs();
		// An empty jar with an empty manifest is enough to give the project artifact a file.
		new JarOutputStream( new FileOutputStream( jar ), new Manifest() ).close();
		project.getArtifact().setFile( jar );
		// The assembly plugin resolves the project's dependencies itself, from the local repository.
		session.getRequest().setLocalRepository( mavenRepository );

		String script = execute( "run-bundle" );
		File dependencies = new File( target, "hello-1.0-SNAPSHOT-dependencies" );
		// Compared as sets, so listing order is ignored but a missing or extra file fails: the
		// folder holds exactly the project jar and its one declared dependency.
		assertEquals( new HashSet<>( Arrays.asList( "hello-1.0-SNAPSHOT.jar", "plexus-utils-3.5.1.jar" ) ),
				new HashSet<>( Arrays.asList( dependencies.list() ) ) );
		assertTrue( script.contains( "poshx:sfs 9085 maven_repo " + dependencies.getAbsolutePath() + "\n" ) );
		assertTrue( script.endsWith( "nim add demo.hello@active\n" ) );
	}
}
