/*
 * Starts the controller node that the deploy goal connects to. It writes the repos file into the
 * local Maven repository, then runs a script that indexes and serves that repository, creates the
 * fabric and connects to it.
 */
package syvevio;

import java.io.File;
import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;

/**
 * Creates and starts a controller agent.
 */
@Mojo(name = "run-controller")
public class PSFRunControllerMojo extends AbstractPSFMojo
{
	public void execute()
			throws MojoExecutionException
	{
		System.out.println( "Running controller instance, the psf:deploy command needs one of these to be running to function." );

		init();
		printInitialDivision();

		try
		{
			final File mavenRepoDir = getMavenRepoDir();

			System.out.println("Local repo is "+mavenRepoDir);

			final String script =
					getRepoScript( mavenRepoDir ) +
							"echo Creating fabric.\n" +
							"fibre -I\n" +
							"echo Connecting to fabric.\n" +
							"fabric:connect\n" +
							"echo Controller running, ready for deployment using psf:deploy.\n";

			// The repos file is written before runScript, so it is already in the directory once
			// serving starts.
			createReposFile( mavenRepoDir );

			runScript( script, getPoshCommand() );

		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new MojoExecutionException( "Failed to create temporary file.", e );
		}

		try
		{
			// Keeps Maven alive for 100,000,000 ms, about 27.8 hours, after the shell session
			// returns. An interrupt clears the flag and returns without printing the shutdown
			// line.
			Thread.sleep( 100000000 );
		}
		catch (InterruptedException e)
		{
			Thread.interrupted();
			return;
		}
		System.out.println( "Controller Shutdown" );

	}

}
