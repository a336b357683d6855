package syvevio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionRequestPopulator;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.internal.aether.DefaultRepositorySystemSessionFactory;
import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.testing.AbstractMojoTestCase;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectBuilder;
import org.apache.maven.repository.RepositorySystem;
import org.codehaus.plexus.util.FileUtils;
import org.eclipse.aether.RepositorySystemSession;

/**
 * Runs a goal as Maven joins it: the mojo is configured from the generated plugin descriptor for a
 * small project that the test writes into a temporary folder. The fabric's posh is a script that
 * keeps its arguments (posh.args) and its standard input (posh.script), then exits.
 */
public abstract class GoalTestCase extends AbstractMojoTestCase
{
	protected File base;
	protected File target;
	protected File repository;
	protected File posh;
	protected MavenProject project;
	protected MavenSession session;
	/** The real local repository, from which plugins and dependencies come. */
	protected ArtifactRepository mavenRepository;
	/** What the goal printed in all, and what it had printed when its last hold began. */
	protected ByteArrayOutputStream printed;
	protected String printedAtLastHold;

	@Override
	protected void setUp()
			throws Exception
	{
		super.setUp();
		base = Files.createTempDirectory( "psf" ).toFile();
		target = new File( base, "target" );
		repository = new File( base, "repository" );
		repository.mkdirs();
		posh = writePosh( new File( base, "fabric" ) );
		FileUtils.fileWrite( new File( base, "pom.xml" ).getPath(),
				"<project><modelVersion>4.0.0</modelVersion><groupId>demo</groupId><artifactId>hello</artifactId>" +
						"<version>1.0-SNAPSHOT</version><dependencies><dependency><groupId>org.codehaus.plexus</groupId>" +
						"<artifactId>plexus-utils</artifactId><version>3.5.1</version></dependency></dependencies></project>" );

		RepositorySystem repositorySystem = lookup( RepositorySystem.class );
		MavenExecutionRequest request = new DefaultMavenExecutionRequest();
		mavenRepository = repositorySystem.createLocalRepository( new File( System.getProperty( "maven.repo.local" ) ) );
		request.setLocalRepository( mavenRepository );
		lookup( MavenExecutionRequestPopulator.class ).populateDefaults( request );
		request.setSystemProperties( System.getProperties() );
		request.getUserProperties().setProperty( "psf.home", posh.getParentFile().getParent() );
		RepositorySystemSession repositorySession = lookup( DefaultRepositorySystemSessionFactory.class ).newRepositorySession( request );
		project = lookup( ProjectBuilder.class ).build( new File( base, "pom.xml" ),
				request.getProjectBuildingRequest().setRepositorySession( repositorySession ).setResolveDependencies( true ) ).getProject();
		// The goals' own local repository folder is new.
		request.setLocalRepository( repositorySystem.createLocalRepository( repository ) );
		session = new MavenSession( getContainer(), repositorySession, request, new DefaultMavenExecutionResult() );
		session.setCurrentProject( project );
		session.setProjects( Collections.singletonList( project ) );
	}

	protected static File writePosh(File home)
			throws IOException
	{
		File posh = new File( home, "bin/posh" );
		posh.getParentFile().mkdirs();
		FileUtils.fileWrite( posh.getPath(), "#!/bin/sh\necho \"$@\" > \"$0.args\"\ncat > \"$0.script\"\n" );
		posh.setExecutable( true );
		return posh;
	}

	/**
	 * Runs the goal on a thread of its own and interrupts each hold (Thread.sleep) that follows
	 * posh. Returns the script that posh received.
	 */
	protected String execute(String goal)
			throws Exception
	{
		final Mojo mojo = lookupConfiguredMojo( session, newMojoExecution( goal ) );
		final Exception[] failure = new Exception[1];
		Thread thread = new Thread( () -> {
			try
			{
				mojo.execute();
			}
			catch (Exception e)
			{
				failure[0] = e;
			}
		} );
		PrintStream console = System.out;
		printed = new ByteArrayOutputStream();
		System.setOut( new PrintStream( printed, true ) );
		try
		{
			thread.start();
			while (thread.isAlive())
			{
				StackTraceElement[] stack = thread.getStackTrace();
				if (stack.length > 0 && stack[0].getClassName().equals( "java.lang.Thread" ) && stack[0].getMethodName().startsWith( "sleep" ))
				{
					printedAtLastHold = printed.toString();
					thread.interrupt();
				}
				thread.join( 50 );
			}
		}
		finally
		{
			System.setOut( console );
			console.print( printed );
		}
		if (failure[0] != null)
		{
			throw failure[0];
		}
		return FileUtils.fileRead( posh.getPath() + ".script" );
	}

	protected String poshArguments()
			throws IOException
	{
		return FileUtils.fileRead( posh.getPath() + ".args" ).trim();
	}

	protected Attributes manifest(File jar)
			throws IOException
	{
		try (JarFile file = new JarFile( jar ))
		{
			return file.getManifest().getMainAttributes();
		}
	}
}
