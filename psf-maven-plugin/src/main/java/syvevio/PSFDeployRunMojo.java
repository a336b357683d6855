/*
 * Combines the controller setup and deployment in one shell session. It writes the repos file into
 * the local Maven repository, then indexes and serves that repository, configures logging and
 * deploys target/classes/system.xml.
 */
package syvevio;

import java.io.IOException;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "deploy-run")
public class PSFDeployRunMojo extends AbstractPSFMojo
{
	public void execute()
			throws MojoExecutionException
	{
		printInitialDivision();
		System.out.println( "Deploying project's system.xml and running Administration node. Add further nodes with:\n\n$ mvn psf:run\n" );
		printInitialDivision();
		init();

		try
		{
			createReposFile( getMavenRepoDir() );
			// getRepoScript must come first so that the URLs the deploy steps register are already
			// being served.
			String script = getRepoScript( getMavenRepoDir() ) + getLogConfigScript() + createDeployScript();
			runScript( script, getPoshCommand() );

		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new MojoExecutionException( "Failed to deploy.", e );
		}
	}
}
