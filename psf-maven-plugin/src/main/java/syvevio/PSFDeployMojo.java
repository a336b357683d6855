/*
 * Deploys into a fabric that is already running by joining the logging prefix and the deploy steps
 * into one shell session. It neither writes the repos file nor starts the repository server, so
 * both must already be in place, as the run-controller goal arranges.
 */
package syvevio;

import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;

/**
 * Deploys the project's system.xml, which must already exist.
 */
@Mojo(name = "deploy")
public class PSFDeployMojo extends AbstractPSFMojo
{

	public void execute()
			throws MojoExecutionException
	{
		System.out.println( "Deploying." );

		init();

		printInitialDivision();
		try
		{
			String script = getLogConfigScript() + createDeployScript();
			runScript( script, getPoshCommand() );


		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new MojoExecutionException( "Failed to deploy.", e );
		}
		printDivision();

	}

}
